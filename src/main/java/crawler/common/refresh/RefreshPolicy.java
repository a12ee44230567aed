/*
 * Contract for deciding whether a crawl item should be refreshed.
 */
package crawler.common.refresh;

import crawler.common.CrawlItem;

public interface RefreshPolicy {
    boolean shouldRefresh(CrawlItem ci);
}
