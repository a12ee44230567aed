package crawler.common.filesystem;

import java.io.InputStream;

/**
 * An FS that can stream a file instead of reading it whole.
 */
public interface StreamableFS extends FS {

    InputStream getInputStream(String path) throws FSException;
}
