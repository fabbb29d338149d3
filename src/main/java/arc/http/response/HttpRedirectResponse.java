/*
 * Sends a 301 response with a Location header and a short HTML body that both carry the given url.
 */
package arc.http.response;

import arc.streams.LongInputStream;
import arc.streams.StringInputStream;

/**
 * An HTTP redirect response
 */
public class HttpRedirectResponse extends HttpContentResponse {
    public HttpRedirectResponse(String url) {
        super(STATUS_MOVED_PERMANENTLY, content(url), "text/html;charset=UTF-8");
        addControl("Location", url);
    }

    private static LongInputStream content(String url) {
        String html = "<HTML><BODY>Please redirect to the url " + url + "</BODY></HTML>";
        return new StringInputStream(html);
    }
}
