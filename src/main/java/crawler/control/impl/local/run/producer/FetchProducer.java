package crawler.control.impl.local.run.producer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.FetchItem;
import crawler.common.util.NoOpFuture;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.Collection;
import java.util.List;

/**
 * Hands due items from the CrawlDB to the crawler's fetch stage in batches. When nothing is due
 * and nothing is in flight, it passes the items the crawl no longer reached on for deletion, and
 * ends once those are through: the normal end of a crawl.
 */
public class FetchProducer extends RunnerThread {

    private static final int BATCH_SIZE = 10;

    private volatile boolean stopped;

    public FetchProducer(Crawler crawler, CrawlDB crawlDB) {
        super(crawler, crawlDB);
    }

    @Override
    public void stopCleanly() {
        stopped = true;
    }

    @Override
    public void run() {
        boolean unreachedRemoved = false;
        while (!stopped) {
            if (!throttle(500, true)) {
                continue;
            }
            List<FetchItem> batch = crawlDB.getDueItems(BATCH_SIZE);
            if (!batch.isEmpty()) {
                fetchCounter.incrementAndGet();
                crawler.doFetch(batch, fetchQueue);
            } else if (isIdle()) {
                if (unreachedRemoved) {
                    break;
                }
                unreachedRemoved = true;
                Collection<CrawlItem> unreached = crawlDB.removeUnreachedItems();
                if (!unreached.isEmpty()) {
                    emitCounter.incrementAndGet();
                    Utils.enqueue(emitQueue, new NoOpFuture<>(unreached));
                }
            } else {
                Utils.sleep(100);
            }
        }
    }

    /**
     * The counters are read before the due items: work in flight adds its new items before its
     * counter drops.
     */
    private boolean isIdle() {
        return 0 == fetchCounter.get() && 0 == containerCounter.get()
                && (null == parseCounter || 0 == parseCounter.get()) && 0 == emitCounter.get()
                && !crawlDB.hasDueItems();
    }
}
