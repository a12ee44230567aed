/*
 * A checked exception for script-run failures, always built with a message and a cause.
 */
package crawler.common.script;

public class ScriptRunnerException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptRunnerException(String message, Throwable cause) {
        super(message, cause);
    }
}
