/*
 * Sends the first packet of an OutMessage as a 200 OK XML body. addControls takes Content-Length
 * from that packet and adds its charset to text/xml when it has one, and writeBody copies the same
 * packet to the output stream.
 */
package arc.http.message;

import arc.http.HttpOutputStream;
import arc.http.HttpResponse;
import arc.message.OutMessage;
import arc.message.Packet;

public class HttpXmlResponse extends HttpResponse {
    public static final String TEXT_XML = "text/xml";

    private OutMessage _om;

    public HttpXmlResponse(OutMessage om) {
        super(HttpResponse.STATUS_OK);
        _om = om;
    }

    //-------------------------------------------------
    // HttpResponse Overrides
    //-------------------------------------------------

    protected void addControls() {
        Packet op = _om.packet(0);
        addControl("Content-Length", Long.toString(op.length()));
        String type = TEXT_XML;
        if (op.characterEncoding() != null) {
            // For example, an encoding of UTF-8 yields "text/xml; charset=UTF-8".
            type += "; charset=" + op.characterEncoding();
        }
        addControl("Content-Type", type);
    }

    protected void writeBody(HttpOutputStream out) throws Throwable {
        Packet p = _om.packet(0);
        p.copyTo(out.stream(), null);
    }
}
