/*
 * Sends a 404 response with a small HTML page naming the requested URL. The URL is escaped through
 * safeValue, and the raw string is used if escaping throws.
 */
package arc.http.response;

import arc.streams.StringInputStream;
import arc.xml.XmlStringWriter;

/**
 * A Not Found HTTP response
 */
public class HttpNotFoundResponse extends HttpContentResponse {
    public HttpNotFoundResponse(String url) {
        super(STATUS_NOT_FOUND, new StringInputStream(bodyFor(url)), "text/html;charset=UTF-8");
    }

    private static String bodyFor(String url) {
        try {
            url = XmlStringWriter.safeValue(url);
        } catch (Throwable t) {
            // no-op
        }
        // The code shown in the page comes from STATUS_NOT_FOUND, so it always matches the status
        // that is sent.
        return "<HTML><HEAD><TITLE>Page not found</TITLE></HEAD><BODY  bgcolor=\"#ffffff\" leftmargin=\"16\" marginheight=\"16\" marginwidth=\"16\" topmargin=\"16\"><p style=\"font-family: Arial,Helvetica,Geneva,Swiss,SunSans-Regular; color: #003388;font-weight: bold;font-size: 18\">HTTP " + STATUS_NOT_FOUND.code() + " - Not Found:</p><p style=\"font-family: Arial,Helvetica,Geneva,Swiss,SunSans-Regular; color: #333355;font-size: 14\">The url: " + url + " not found</P></BODY></HTML>";
    }
}
