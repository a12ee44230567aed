/*
 * Base type for the crawl pipeline's worker threads. It holds the thread limits, counters and
 * queues that Runner assigns to every worker after construction. Subclasses implement stopCleanly
 * and can call throttle to wait until each stage has spare capacity before admitting more work.
 */
package crawler.control.impl.local.run;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.util.Utils;
import crawler.control.impl.local.crawldb.CrawlDB;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RunnerThread extends Thread {
    
    private static final Logger LOG = LoggerFactory.getLogger(RunnerThread.class);
    
    
    protected Crawler crawler;
    
    protected CrawlDB crawlDB;
    
    protected int fetchThreads;
    
    protected int parseThreads;
    
    protected int emitThreads;
    
    protected boolean parsingEnabled;
    
    protected boolean diagnosticMode;
    
    protected AtomicInteger fetchCounter;
    
    protected AtomicInteger containerCounter;
    
    protected AtomicInteger parseCounter;
    
    protected AtomicInteger emitCounter;
    
    protected BlockingQueue<Future<Collection<FetchItem>>> fetchQueue;
    
    protected BlockingQueue<EmbeddedContentContainer> containerQueue;
    
    protected BlockingQueue<Future<Collection<CrawlItem>>> parseQueue;
    
    protected BlockingQueue<Future<Collection<CrawlItem>>> emitQueue;
    
    
    /**
     * Runner calls this to request a graceful end and then joins the thread; during an abort, an
     * interrupt follows it.
     */
    public abstract void stopCleanly();
    
    /**
     * Only crawler and crawlDB are set here. The protected limits, counters and queues stay zero
     * or null until Runner's constructor fills them.
     */
    public RunnerThread(Crawler crawler, CrawlDB crawlDB) {
        this.crawler = crawler;
        this.crawlDB = crawlDB;
    }
    
    /**
     * throttle repeats the capacity check until it passes or timeoutMS has elapsed since start,
     * returning whether work may proceed. Each failed check sleeps 100 ms, so a timeout of 250
     * allows roughly three checks before false is returned.
     */
    public final boolean throttle(int timeoutMS, boolean checkContainers) {
        boolean proceed = false;
        long start = System.nanoTime();
        while (!proceed && !Utils.timeout(start, timeoutMS))
            proceed = doThrottle(checkContainers);
        return proceed;
    }
    
    /**
     * Stages are checked in the order fetch, containers, parse, emit, and the first full one
     * causes a 100 ms sleep and false. Fetch, parse and emit count as full at a count >= their
     * thread limit. Containers use > fetchThreads: with fetchThreads 8, a count of 8 passes and 9
     * throttles.
     */
    private boolean doThrottle(boolean checkContainers) {
        int f = this.fetchCounter.get();
        if (f >= this.fetchThreads) {
            if (this.diagnosticMode)
                LOG.info("In-flight fetch batches: {}; throttling for 100ms...", f);
            Utils.sleep(100);
            return false;
        } else if (checkContainers) {
            int c = this.containerCounter.get();
            if (c > this.fetchThreads) {
                if (this.diagnosticMode)
                    LOG.info("In-flight containers: {}; throttling for 100ms...", c);
                Utils.sleep(100);
                return false;
            }
        }
        // The parse check is skipped when parsing is disabled, since parseCounter is then null.
        if (this.parsingEnabled) {
            int p = this.parseCounter.get();
            if (p >= this.parseThreads) {
                if (this.diagnosticMode)
                    LOG.info("In-flight parse batches: {}; throttling for 100ms...", p);
                Utils.sleep(100);
                return false;
            }
        }
        int e = this.emitCounter.get();
        if (e >= this.emitThreads) {
            if (this.diagnosticMode)
                LOG.info("In-flight emit batches: {}; throttling for 100ms...", e);
            Utils.sleep(100);
            return false;
        }
        return true;
    }
    
}
