/*
 * Presents an HTTP request as a sequence of MIME packets for the message layer. The XML body is
 * always the first packet. For form requests, an optional "attachment" form variable comes next as
 * an in-memory string, followed by one packet for each form part pulled from the request. The
 * constructor fixes the packet count, and _pidx is a cursor that next() advances. A progress
 * monitor, if set before next() reaches the form parts, wraps only those part streams.
 */
package arc.http.message;

import arc.http.HttpRequest;
import arc.message.InMessage;
import arc.message.Packet;
import arc.streams.LongInputStream;
import arc.streams.ProgressMonitoredInputStream;
import arc.streams.StringInputStream;
import arc.utils.ProgressMonitor;

import java.util.Collection;

public class HttpXmlInputMessage implements InMessage {
    private LongInputStream _is;
    private String _data;
    private String _dataMimeType;
    private HttpRequest _r;
    private int _pidx;
    private int _nbPackets;
    private String _encoding;
    private ProgressMonitor _pm;

    public HttpXmlInputMessage(LongInputStream is, HttpRequest request, String enc) throws Throwable {
        // The count starts at 1 for the XML body itself.
        _nbPackets = 1;
        _data = null;
        _dataMimeType = null;
        // Only form requests add packets beyond the XML body; for example, a form with an
        // attachment and 2 parts gives 1 + 1 + 2 = 4.
        if (request.isAForm()) {
            _data = request.variableValue("attachment");
            if (_data != null) {
                _nbPackets++;
                _dataMimeType = request.variableValue("attachment-type");
                // An attachment without an "attachment-type" variable is sent as text/plain.
                if (_dataMimeType == null) {
                    _dataMimeType = "text/plain";
                }
            }
            _nbPackets += request.numberOfFormParts();
        }
        // The length check runs before any field is assigned, so an oversized stream leaves no
        // usable instance.
        if (is.remaining() >= Integer.MAX_VALUE) {
            throw new Exception("XML content is too big: " + is.remaining());
        }
        _is = is;
        _r = request;
        _pidx = 0;
        _encoding = enc;
        _pm = null;
    }
    
    @Override
    public void associateMetaWithPackets(Collection meta) throws Throwable {
    }

    @Override
    public boolean closeAfterExecute() {
        // Always false; setCloseAfterExecute does not change it.
        return false;
    }

    @Override
    public void discard() throws Throwable {
    }

    @Override
    public boolean hasNext() {
        // The test uses the remaining count, so it turns false once the cursor has consumed every
        // counted packet.
        if (nbOfPackets() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public Object meta(int i) throws Throwable {
        // No packet carries metadata, so this returns null for every index.
        return null;
    }

    @Override
    public int nbOfPackets() {
        // Returns the remaining count, not the total; with 4 packets after two next() calls it
        // returns 2.
        return _nbPackets - _pidx;
    }

    @Override
    public Packet next() throws Throwable {
        // An exhausted message returns null rather than throwing.
        if (!hasNext()) {
            return null;
        }
        // Index 0 is always the XML body, tagged text/xml with the constructor's encoding.
        if (_pidx == 0) {
            _pidx++;
            Packet p = new Packet(Packet.TYPE_MIME, "text/xml", _is);
            p.setCharacterEncoding(_encoding);
            return p;
        }
        // Index 1 is the attachment only when one was found; otherwise index 1 falls through to
        // the first form part.
        if ((_pidx == 1) && (_data != null)) {
            _pidx++;
            StringInputStream si = new StringInputStream(_data, _encoding);
            Packet p = new Packet(Packet.TYPE_MIME, _dataMimeType, si);
            p.setCharacterEncoding(_encoding);
            return p;
        }
        _pidx++;
        // Each later call pulls the next part from the request in order, so the calls line up with
        // numberOfFormParts counted in the constructor.
        LongInputStream is = _r.next();
        String type = is.type();
        if (type == null) {
            type = "content/unknown";
        }
        // Only form parts get monitored; the XML body and the attachment are returned unwrapped.
        if (_pm != null) {
            is = new ProgressMonitoredInputStream(_pm, is, true);
        }
        return new Packet(Packet.TYPE_MIME, type, is);
    }

    @Override
    public void setCloseAfterExecute(boolean close) {
    }

    /**
     * The count set in the constructor stays in force; this call does not alter it.
     */
    @Override
    public void setNbOfPackets(int nb) {
    }

    @Override
    public void setIoMonitor(ProgressMonitor pm) {
        _pm = pm;
    }
}
