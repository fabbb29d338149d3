/*
 * Sends a status-only response with no body. Content-Length is always 0, writeBody writes nothing
 * and bodySize reports 0, so the header matches what is sent.
 */
package arc.http.response;

import arc.http.HttpOutputStream;
import arc.http.HttpResponse;

/** 
 * A body less response with the given status
 */
public class HttpStatusResponse extends HttpResponse {
    public HttpStatusResponse(Status status) {
        super(status);
    }

    //-------------------------------------------------
    // HttpResponse Overrides
    //-------------------------------------------------

    protected void addControls() {
        addControl("Content-Length", "0");
    }

    protected void writeBody(HttpOutputStream out) throws Throwable {
        // no-op
    }

    protected long bodySize() throws Throwable {
        return 0;
    }
}
