/*
 * Contract for expanding containers: shouldSplit decides from the ID and MIME type, and split
 * builds a container that callers then open().
 */
package crawler.common.splitter;

import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;

import java.io.InputStream;
import java.util.concurrent.Callable;

public interface Splitter {
    boolean shouldSplit(String id, String mimeType);
    EmbeddedContentContainer split(String id, String mimeType, Callable<InputStream> is, CrawlConfig config) throws Exception;
}
