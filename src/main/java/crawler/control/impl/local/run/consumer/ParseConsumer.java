/*
 * Runs the middle stage: it waits for each parsed batch and starts its emit.
 */
package crawler.control.impl.local.run.consumer;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.RunnerThread;

import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Takes parsed batches and forwards them to the emit stage.
 */
public class ParseConsumer extends RunnerThread {

    private volatile boolean stopped;

    public ParseConsumer(Crawler crawler, CrawlDB crawlDB) {
        super(crawler, crawlDB);
    }

    @Override
    public void stopCleanly() {
        stopped = true;
    }

    @Override
    public void run() {
        while (!stopped) {
            Future<Collection<CrawlItem>> f = Utils.dequeue(parseQueue, 100L);
            if (null != f) {
                try {
                    Collection<CrawlItem> c = Utils.getFuture(f);
                    // The emit counter rises before the parse counter falls in the finally block,
                    // so the fetch producer never sees both at zero while this batch is in flight.
                    emitCounter.incrementAndGet();
                    crawler.doEmit(c, emitQueue);
                } finally {
                    parseCounter.decrementAndGet();
                }
            }
        }
    }
}
