/*
 * Answers OPTIONS requests with a response that has no body. The options are joined with ", ". A
 * plain request gets an Allow header, while a CORS preflight gets Access-Control headers that echo
 * the request's Origin and requested headers.
 */
package arc.http.response;

import arc.http.HttpRequest;

/**
 * An HTTP OPTIONS response
 */
public class HttpOptionsResponse extends HttpStatusResponse {
    public static final String TEXT_XML = "text/xml";

    public HttpOptionsResponse(HttpRequest request, String[] options) {
        super(STATUS_OK);
        StringBuffer sb = new StringBuffer();
        for (String o : options) {
            // The separator goes only between entries; for example, {"GET","POST"} gives "GET,
            // POST", and an empty array gives "".
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(o);
        }
        String opts = sb.toString();
        String method = request.controlValue("Access-Control-Request-Method");
        // The presence of Access-Control-Request-Method is what marks a request as a CORS
        // preflight.
        if (method == null) {
            addControl("Allow", opts);
        } else {
            // This is a request for CORS support
            String origin = request.controlValue("Origin");
            String headers = request.controlValue("Access-Control-Request-Headers");

            addControl("Access-Control-Allow-Origin", origin);
            addControl("Access-Control-Allow-Methods", opts);
            // Allow-Headers is sent only when the request listed headers.
            if (headers != null) {
                addControl("Access-Control-Allow-Headers", headers);
            }
            addControl("Access-Control-Max-Age", "1728000");
            addControl("Content-Type", TEXT_XML);
        }
    }
}
