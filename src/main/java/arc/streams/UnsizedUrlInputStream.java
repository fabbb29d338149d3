package arc.streams;

import java.io.InputStream;
import java.net.URL;

/**
 * The content of a URL whose length the server did not give.
 */
public class UnsizedUrlInputStream extends UnsizedInputStream {

    public UnsizedUrlInputStream(InputStream in, URL url) {
        super(in);
        _url = url;
    }

    public String toString() {
        return _url.toString();
    }

    private URL _url;
}
