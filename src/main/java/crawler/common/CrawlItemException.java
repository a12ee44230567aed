package crawler.common;

/**
 * An error of one item in one phase; componentNumber is the index of the failing component
 * within its phase (e.g. the n-th emitter).
 */
public class CrawlItemException extends Exception {

    private static final long serialVersionUID = Version.CURRENT.getMajorVersion();

    private final CrawlPhase phase;
    private final int componentNumber;

    public CrawlItemException(String msg, Throwable cause, CrawlPhase phase) {
        this(msg, cause, phase, 0);
    }

    public CrawlItemException(String msg, CrawlPhase phase, int componentNumber) {
        this(msg, null, phase, componentNumber);
    }

    public CrawlItemException(String msg, Throwable cause, CrawlPhase phase, int componentNumber) {
        super(msg, cause);
        this.phase = phase;
        this.componentNumber = componentNumber;
    }

    public CrawlPhase getPhase() {
        return phase;
    }

    public int getComponentNumber() {
        return componentNumber;
    }
}
