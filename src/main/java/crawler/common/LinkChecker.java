package crawler.common;

/**
 * Decides whether a link may be crawled.
 */
public interface LinkChecker {
    boolean isLegalLink(String link);
}
