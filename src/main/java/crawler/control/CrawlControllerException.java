/*
 * Checked exception for a failure to control a crawl, with or without a cause.
 */
package crawler.control;

public class CrawlControllerException extends Exception {

    private static final long serialVersionUID = 1L;

    public CrawlControllerException(String msg) {
        super(msg);
    }

    public CrawlControllerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
