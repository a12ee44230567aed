package crawler.common;

/**
 * Rewrites a link; returns the link itself when nothing changes.
 */
public interface LinkRewriter {
    String rewriteLink(String link);
}
