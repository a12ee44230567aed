/*
 * Runs a crawl as a pipeline of worker threads: a fetch producer feeds the fetch, container,
 * optional parse and emit consumers. The constructor reads the thread limits from the global
 * config and builds one in-flight counter and one queue per stage. It hands the same objects to
 * every worker, so all stages share one state. run starts the workers and polls until the producer
 * ends or a stop or abort is requested; on a natural finish it drains the stages, persists the
 * crawl DB and marks the shared status finished.
 */
package crawler.control.impl.local.run;

import crawler.Crawler;
import crawler.common.CrawlItem;
import crawler.common.EmbeddedContentContainer;
import crawler.common.FetchItem;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.control.impl.local.LocalCrawlController;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.consumer.ContainerConsumer;
import crawler.control.impl.local.run.consumer.EmitConsumer;
import crawler.control.impl.local.run.consumer.FetchConsumer;
import crawler.control.impl.local.run.consumer.ParseConsumer;
import crawler.control.impl.local.run.producer.FetchProducer;
import crawler.crawldb.StoreException;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Runner extends Thread {
    
    private static final Logger LOG = LoggerFactory.getLogger(RunnerThread.class);
    
    
    private Crawler crawler;
    
    private CrawlDB crawlDB;
    
    private AtomicReference<CrawlController.Status> status;
    
    private AtomicLong endTime;
    
    private AtomicBoolean stopped;
    
    private AtomicBoolean aborted;
    
    private int fetchThreads;
    
    private int parseThreads;
    
    private int emitThreads;
    
    private boolean parsingEnabled;
    
    private boolean diagnosticMode;
    
    private AtomicInteger fetchCounter;
    
    private AtomicInteger containerCounter;
    
    private AtomicInteger parseCounter;
    
    private AtomicInteger emitCounter;
    
    private RunnerThread[] runnerThreads;
    
    private FetchProducer fetchProducer;
    
    private FetchConsumer fetchConsumer;
    
    private ContainerConsumer containerConsumer;
    
    private ParseConsumer parseConsumer;
    
    private EmitConsumer emitConsumer;
    
    private BlockingQueue<Future<Collection<FetchItem>>> fetchQueue;
    
    private BlockingQueue<EmbeddedContentContainer> containerQueue;
    
    private BlockingQueue<Future<Collection<CrawlItem>>> parseQueue;
    
    private BlockingQueue<Future<Collection<CrawlItem>>> emitQueue;
    
    
    /**
     * status and endTime come from the caller, so updates made here are visible to it. When the
     * crawler has no parser, parseThreads stays 0 and parseCounter and parseQueue stay null, so
     * workers must check parsingEnabled before using them.
     */
    public Runner(Crawler crawler, CrawlDB crawlDB, AtomicReference<CrawlController.Status> status, AtomicLong endTime) {
        this.crawler = crawler;
        this.crawlDB = crawlDB;
        this.status = status;
        this.endTime = endTime;
        this.stopped = new AtomicBoolean(false);
        this.aborted = new AtomicBoolean(false);
        this.fetchThreads = crawler.getConfig().getGlobalInteger("fetchThreads");
        this.fetchCounter = new AtomicInteger(0);
        this.fetchQueue = new LinkedBlockingQueue<>();
        this.containerCounter = new AtomicInteger(0);
        this.containerQueue = new LinkedBlockingQueue<>();
        this.parsingEnabled = crawler.hasParser();
        if (parsingEnabled) {
            this.parseThreads = crawler.getConfig().getGlobalInteger("parseThreads");
            this.parseCounter = new AtomicInteger(0);
            this.parseQueue = new LinkedBlockingQueue<>();
        }
        this.emitThreads = crawler.getConfig().getGlobalInteger("emitThreads");
        this.emitCounter = new AtomicInteger(0);
        this.emitQueue = new LinkedBlockingQueue<>();
        this.diagnosticMode = crawler.getConfig().getGlobalBoolean("diagnosticMode");
        this.setName(crawler.getID() + "-" + getClass().getSimpleName());
        // Any throwable escaping this thread is reported through fatalError, with the thread name
        // in the message; the cast requires the crawler's controller to be a LocalCrawlController.
        this.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                ((LocalCrawlController) crawler.getCrawlController()).fatalError("Failed inside " + t.getName(), e);
            }
        });
        // The producer sits at index 0, the fetch and container consumers at 1 and 2, and the emit
        // consumer always last. With parsing, the size is 5 and the parse consumer takes index 3;
        // without it, the size is 4 and emit takes index 3.
        this.runnerThreads = new RunnerThread[parsingEnabled ? 5 : 4];
        this.runnerThreads[0] = this.fetchProducer = new FetchProducer(crawler, this.crawlDB);
        this.runnerThreads[1] = this.fetchConsumer = new FetchConsumer(crawler, this.crawlDB);
        this.runnerThreads[2] = this.containerConsumer = new ContainerConsumer(crawler, this.crawlDB);
        if (parsingEnabled)
            this.runnerThreads[3] = this.parseConsumer = new ParseConsumer(crawler, this.crawlDB);
        this.runnerThreads[this.runnerThreads.length - 1] = this.emitConsumer = new EmitConsumer(crawler, this.crawlDB);
        // Each worker gets references to the same counters and queues. This shared state is how
        // stages hand work along and how throttle sees load across the whole pipeline.
        for (RunnerThread rt : this.runnerThreads) {
            rt.fetchThreads = this.fetchThreads;
            rt.fetchCounter = this.fetchCounter;
            rt.fetchQueue = this.fetchQueue;
            rt.containerCounter = this.containerCounter;
            rt.containerQueue = this.containerQueue;
            rt.parsingEnabled = this.parsingEnabled;
            rt.parseThreads = this.parseThreads;
            rt.parseCounter = this.parseCounter;
            rt.parseQueue = this.parseQueue;
            rt.emitThreads = this.emitThreads;
            rt.emitCounter = this.emitCounter;
            rt.emitQueue = this.emitQueue;
            rt.diagnosticMode = this.diagnosticMode;
            // Rt naming/error handling
            rt.setName(crawler.getID() + "-" + rt.getClass().getSimpleName());
            // Workers reuse the Runner's handler, so a failure in any stage also reaches
            // fatalError.
            rt.setUncaughtExceptionHandler(getUncaughtExceptionHandler());
        }
    }
    
    /**
     * compareAndSet lets only the first caller run the shutdown; later calls return at once, even
     * while the first is still draining. The producer stops first so no new work enters. Each
     * consumer is then stopped only after the matching in-flight counter is polled down to zero
     * every 100 ms. Each wait also ends once aborted is set, so an abort during a clean stop
     * cannot hang here.
     */
    public void stopCleanly() {
        if (this.stopped.compareAndSet(false, true)) {
            
            // Stop fetchProducer
            if (this.fetchProducer.isAlive()) {
                this.fetchProducer.stopCleanly();
                LOG.info("Waiting on {}...", this.fetchProducer.getClass().getSimpleName());
                Utils.doThreadJoin(this.fetchProducer);
            }
            // Stop fetching
            this.crawler.stopFetching();
            // await in-flight fetches finish
            while (0 != this.fetchCounter.get() && !this.aborted.get())
                Utils.sleep(100);
            // Stop fetchConsumer
            this.fetchConsumer.stopCleanly();
            LOG.info("Waiting on {}...", this.fetchConsumer.getClass().getSimpleName());
            Utils.doThreadJoin(this.fetchConsumer);
            // Stop containerConsumer
            this.containerConsumer.stopCleanly();
            LOG.info("Waiting on {}...", this.containerConsumer.getClass().getSimpleName());
            Utils.doThreadJoin(this.containerConsumer);
            // Stop parsing, if necessary
            if (this.parsingEnabled) {
                // await in-flight parses finish
                while (0 != this.parseCounter.get() && !this.aborted.get())
                    Utils.sleep(100);
                // Stop parseConsumer
                this.parseConsumer.stopCleanly();
                LOG.info("Waiting on {}...", this.parseConsumer.getClass().getSimpleName());
                Utils.doThreadJoin(this.parseConsumer);
            }
            // await in-flight emits finish
            while (0 != this.emitCounter.get() && !this.aborted.get())
                Utils.sleep(100);
            // Stop emitConsumer
            this.emitConsumer.stopCleanly();
            LOG.info("Waiting on {}...", this.emitConsumer.getClass().getSimpleName());
            Utils.doThreadJoin(this.emitConsumer);
        }
    }
    
    /**
     * abort also runs only once because of compareAndSet, and setting aborted releases any counter
     * wait in stopCleanly. Unlike stopCleanly, it interrupts each worker and does not wait for
     * in-flight counters. The producer goes first, then fetching is halted, then every remaining
     * worker from index 1 is stopped, interrupted and joined in array order.
     */
    public void abort() {
        if (this.aborted.compareAndSet(false, true)) {
            
            LOG.info("Aborting {}...", this.fetchProducer.getClass().getSimpleName());
            // Stop fetchProducer
            this.fetchProducer.stopCleanly();
            this.fetchProducer.interrupt();
            // Stop fetching
            this.crawler.stopFetching();
            Utils.doThreadJoin(this.fetchProducer);
            
            for (int i = 1; i < this.runnerThreads.length; i++) {
                RunnerThread rt = this.runnerThreads[i];
                LOG.info("Aborting {}...", rt.getClass().getSimpleName());
                rt.stopCleanly();
                rt.interrupt();
                Utils.doThreadJoin(rt);
            }
        }
    }
    
    /**
     * status becomes RUNNING before any worker starts. The loop polls every 100 ms and exits when
     * a stop or abort is requested or the producer thread is no longer alive.
     */
    @Override
    public void run() {
        status.set(CrawlController.Status.RUNNING);
        
        for (RunnerThread rt : runnerThreads)
            rt.start();
        
        while (!stopped.get() && !aborted.get() && this.fetchProducer.isAlive())
            Utils.sleep(100);
        
        // Only the natural-finish path drains, persists and changes status. After an external stop
        // or abort, run returns without touching the DB or the status.
        if (!stopped.get() && !aborted.get()) { // fetchProducer finished on its own
            stopCleanly();
            // This only proceeds if status is still RUNNING after the drain. If something else
            // changed it meanwhile, persistence, endTime and FINISHED are all skipped.
            if (status.compareAndSet(CrawlController.Status.RUNNING, CrawlController.Status.FINISHING)) {
                try {
                    this.crawlDB.updateInfoMap();
                    this.crawlDB.persist();
                } catch (StoreException e) {
                    // The unchecked rethrow reaches the uncaught handler and is reported as fatal,
                    // and endTime and FINISHED are then never set.
                    throw new RuntimeException(e);
                }
                endTime.set(System.currentTimeMillis());
                status.set(CrawlController.Status.FINISHED);
                // With shutdownOnFinish set, the controller is shut down right after FINISHED is
                // recorded; otherwise the finish is only logged.
                if (crawler.getConfig().getGlobalBoolean("shutdownOnFinish"))
                    crawler.getCrawlController().shutdown();
                else
                    LOG.info("status=FINISHED");
            }
        }
    }
}
