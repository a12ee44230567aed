package crawler.common.filesystem;

import java.util.Map;

/**
 * A filesystem the crawler reads from. Instances come from FSFactory unopened; close() allows a
 * later open().
 */
public interface FS extends AutoCloseable {

    /**
     * One metadata value of a file.
     */
    class Metadata {
        private final Object value;

        public Metadata(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Called once by FSFactory before open(). properties holds the FS class's @Property defaults
     * overlaid with the configured values; startLinks are the crawl's start links, or null.
     */
    void configure(Map<String, Object> properties, String[] startLinks);

    void open() throws FSException;

    @Override
    void close() throws FSException;

    boolean isOpen() throws FSException;

    boolean exists(String path) throws FSException;

    byte[] read(String path) throws FSException;

    /**
     * Returns the absolute paths of the children of a directory.
     */
    String[] getDirectoryListing(String path) throws FSException;

    boolean isDirectory(String path) throws FSException;

    String getFileSeparator();

    /**
     * Returns the path with aliases (such as symlinks) resolved, or null if it does not exist.
     */
    String getAbsolutePath(String path) throws FSException;

    /**
     * Returns the last-modified time in epoch milliseconds, 0 if unknown.
     */
    long getLastModified(String path) throws FSException;

    int getLength(String path) throws FSException;

    Map<String, Metadata> getMetadata(String path) throws FSException;
}
