/*
 * Runs the last stage: it pulls emitted batches, clears their content in the CrawlDB and hands the
 * unlinked items to the crawler's delete.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Takes emitted batches, records them in the CrawlDB and deletes the items that are gone.
 */
public class EmitConsumer extends RunnerThread {

    private volatile boolean stopped;

    public EmitConsumer(Crawler crawler, CrawlDB crawlDB) {
        super(crawler, crawlDB);
    }

    @Override
    public void stopCleanly() {
        stopped = true;
    }

    @Override
    public void run() {
        while (!stopped) {
            // The 100 ms poll makes the loop recheck the stop flag even when the queue stays
            // empty.
            Future<Collection<CrawlItem>> f = Utils.dequeue(emitQueue, 100L);
            if (null != f) {
                try {
                    List<CrawlItem> deletes = crawlDB.processEmittedItems(Utils.getFuture(f));
                    if (!deletes.isEmpty()) {
                        crawler.doDelete(deletes);
                    }
                } finally {
                    // The counter drops even when the batch failed, so the fetch producer's idle
                    // check can still reach zero.
                    emitCounter.decrementAndGet();
                }
            }
        }
    }
}
