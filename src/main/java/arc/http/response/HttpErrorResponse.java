/*
 * Builds an HTML error page as the body of a content response with the given status. bodyFor
 * assembles a fixed banner table, then adds rows for the URL, the error and the cause. Each value
 * passes through XmlStringWriter.safeValue, and if that escaping throws, the raw value is used.
 * The Throwable constructor shows the exception class name as the error and the full printed stack
 * trace as the cause.
 */
package arc.http.response;

import arc.streams.StringInputStream;
import arc.xml.XmlStringWriter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An Error Page
 */
public class HttpErrorResponse extends HttpContentResponse {
    public HttpErrorResponse(Status status, String url, Throwable t) {
        super(status, new StringInputStream(bodyFor(url, t.getClass().getName(), exceptionCause(t))), "text/html;charset=UTF-8");
    }

    public HttpErrorResponse(Status status, String url, String details) {
        // A details string replaces the exception, so the page has no cause row.
        super(status, new StringInputStream(bodyFor(url, details, null)), "text/html;charset=UTF-8");
    }

    public HttpErrorResponse(Status status, String details) {
        // Without a URL, the page shows only the error row.
        super(status, new StringInputStream(bodyFor(null, details, null)), "text/html;charset=UTF-8");
    }

    private static String exceptionCause(Throwable t) {
        StringWriter exOut = new StringWriter();
        // printStackTrace also prints any chained causes, so the cause row shows the whole chain.
        t.printStackTrace(new PrintWriter(exOut));
        return exOut.toString();
    }

    private static String bodyFor(String url, String error, String cause) {
        String doc = "<html><head><style> p { font-family: sans-serif; } td { font-family: sans-serif; font-size: 14 } pre { font-family: sans-serif; font-size: 14 } </style></head><body>";
        doc += "<table border=\"0\" style=\"width: 100%\"><tr><td style=\"border: 4px solid #444444; width: 40; height: 40; font-size: 36; color: red; background: #aaaaaa; text-align: center\"><b>!</b></td><td style=\"font-size: 24; padding-left: 16; color: #666666\">Server Error</td></tr></table>";
        doc += "<br/>";
        doc += "<table border=\"0\" style=\"width: 100%; border: 1px solid grey;\">";
        // The URL row is left out entirely when no URL is given.
        if (url != null) {
            try {
                url = XmlStringWriter.safeValue(url);
            } catch (Throwable t) {
                // no-op
            }
            doc += "<tr><td valign=\"top\"><b>URL:</b></td><td>" + url + "</td></tr>";
        }
        try {
            error = XmlStringWriter.safeValue(error);
        } catch (Throwable t) {
            // no-op
        }
        doc += "<tr><td valign=\"top\"><b>Error:</b></td><td>" + error + "</td></tr>";
        if (cause != null) {
            try {
                cause = XmlStringWriter.safeValue(cause);
            } catch (Throwable t) {
                // no-op
            }
            // The pre block keeps the stack trace's line breaks in the rendered page.
            doc += "<tr><td valign=\"top\"><b>Cause:</b></td><td><pre>" + cause + "</pre></td></tr>";
        }
        doc += "</table></body></html>";
        return doc;
    }
}
