package crawler.common;

import java.io.InputStream;

/**
 * Iterates over the items embedded in a container (archive entries, CSV rows, ...). Embedded IDs
 * are "<container>#<entry>".
 */
public abstract class EmbeddedContentContainer {

    private FetchItem containerInfo;

    public abstract void open() throws Exception;

    public abstract void close();

    public abstract boolean hasNext();

    public abstract String peekNextID();

    public abstract EmbeddedContent next() throws Exception;

    /**
     * @return true if the embedded items are numbered rather than named
     */
    public boolean useIntegerIDs() {
        return false;
    }

    /**
     * Skips the current item.
     */
    public void advance() throws Exception {
        next();
    }

    /**
     * @return a stream over the current item, for nested splitting
     */
    public InputStream getInputStream() throws Exception {
        throw new UnsupportedOperationException(getClass().getName() + " has no input stream");
    }

    public void setContainerInfo(FetchItem containerInfo) {
        this.containerInfo = containerInfo;
    }

    public FetchItem getContainerInfo() {
        return containerInfo;
    }

    public String getContainerFetchedID() {
        return null == containerInfo.getFetchedID() ? containerInfo.getID() : containerInfo.getFetchedID();
    }
}
