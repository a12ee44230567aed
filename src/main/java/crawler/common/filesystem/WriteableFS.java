package crawler.common.filesystem;

/**
 * An FS that can also be written to.
 */
public interface WriteableFS extends FS {

    String getParent(String path) throws FSException;

    /**
     * Creates the directory and any missing parents.
     */
    void makeDirectory(String path) throws FSException;

    /**
     * Creates or overwrites the file.
     */
    void write(String path, byte[] data, boolean fsync) throws FSException;

    /**
     * Deletes a file, or a directory with everything in it.
     */
    void delete(String path) throws FSException;
}
