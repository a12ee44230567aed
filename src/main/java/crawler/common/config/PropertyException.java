/*
 * A checked exception for a failed property operation, carrying a message and an optional cause.
 */
package crawler.common.config;

public class PropertyException extends Exception {

    private static final long serialVersionUID = 1L;

    public PropertyException(String msg) {
        super(msg);
    }

    public PropertyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
