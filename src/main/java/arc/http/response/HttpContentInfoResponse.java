package arc.http.response;

import arc.http.HttpOutputStream;

/**
 * A body less 200 OK response that still carries the content headers
 */
public class HttpContentInfoResponse extends HttpContentResponse {

    //-------------------------------------------------
    // HttpResponse Overrides
    //-------------------------------------------------

    protected void addControls() {
        super.addControls();
    }

    protected void writeBody(HttpOutputStream out) throws Throwable {
        // no-op
    }

    protected long bodySize() throws Throwable {
        return 0;
    }
}
