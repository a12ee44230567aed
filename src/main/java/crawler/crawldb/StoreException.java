/*
 * Checked error that store implementations raise, with a message and, where there is one, the
 * underlying cause.
 */
package crawler.crawldb;

public class StoreException extends Exception {

    private static final long serialVersionUID = 1L;

    public StoreException(String msg) {
        super(msg);
    }

    public StoreException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
