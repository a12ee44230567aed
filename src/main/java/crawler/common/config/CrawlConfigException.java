/*
 * A checked exception for configuration errors that keeps, besides a combined message, a map from
 * each failing property's name to its error message.
 */
package crawler.common.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A configuration error, carrying an error message per property.
 */
public class CrawlConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> propToError;

    public CrawlConfigException(String propName, String msg) {
        this(propName, msg, null);
    }

    public CrawlConfigException(String propName, String msg, Throwable cause) {
        super(propName + ": " + msg, cause);
        // The single-entry map is immutable, so this variant's property errors cannot be added to
        // later.
        this.propToError = Collections.singletonMap(propName, msg);
    }

    public CrawlConfigException(Map<String, String> propToError) {
        super(propToError.toString());
        // A copy, so later changes to the caller's map don't reach this exception, and the
        // caller's order is kept.
        this.propToError = new LinkedHashMap<>(propToError);
    }

    public Map<String, String> getPropertyErrors() {
        return propToError;
    }
}
