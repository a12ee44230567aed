/*
 * Reports a failed filesystem operation; being an IOException, it is caught along with other IO
 * failures and keeps the underlying error as its cause.
 */
package crawler.common.filesystem;

import java.io.IOException;

/**
 * Thrown when a filesystem operation fails.
 */
public class FSException extends IOException {

    private static final long serialVersionUID = 1L;

    public FSException(String msg) {
        super(msg);
    }

    public FSException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
