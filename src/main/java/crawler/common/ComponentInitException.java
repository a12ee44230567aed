package crawler.common;

/**
 * Thrown when a component cannot be created or initialized.
 */
public class ComponentInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public ComponentInitException(String msg) {
        super(msg);
    }

    public ComponentInitException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
