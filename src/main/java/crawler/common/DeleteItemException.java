package crawler.common;

/**
 * A failed delete of one item by one emitter, tracked apart from the item's crawl error.
 */
public class DeleteItemException extends Exception {

    private static final long serialVersionUID = Version.CURRENT.getMajorVersion();

    private final int componentNumber;

    public DeleteItemException(String msg, Throwable cause, int componentNumber) {
        super(msg, cause);
        this.componentNumber = componentNumber;
    }

    public int getComponentNumber() {
        return componentNumber;
    }
}
