/*
 * Drives one local crawl through a status held in an atomic reference. setCrawlerAndStore loads
 * the crawl DB and makes the crawl READY, and start seeds the DB and launches the runner. Stop or
 * abort then moves a RUNNING crawl through STOPPING to STOPPED, and only stop persists the DB. The
 * runner gets the same status and end-time references. Errors from any thread go through
 * fatalError, which records them and aborts on a new thread, and the map readers look straight
 * into the store.
 */
package crawler.control.impl.local;

import crawler.Crawler;
import crawler.common.ComponentInitException;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.control.CrawlControllerException;
import crawler.control.impl.local.crawldb.CrawlDB;
import crawler.control.impl.local.run.Runner;
import crawler.crawldb.Store;
import crawler.crawldb.StoreException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a crawl in this JVM: a {@link Runner} and its stages over a {@link CrawlDB} kept in the
 * crawler's {@link Store}.
 */
public class LocalCrawlController implements CrawlController {

    private static final Logger LOG = LoggerFactory.getLogger(LocalCrawlController.class);

    /**
     * Moves only by compareAndSet at each step of the lifecycle, so a second start, or a stop
     * racing an abort, finds the status already changed and backs off.
     */
    private final AtomicReference<Status> status = new AtomicReference<>(Status.INACTIVE);
    private final AtomicLong endTime = new AtomicLong();
    /**
     * Written by fatalError on stage threads while getExceptions copies it, so a copy-on-write
     * list keeps both sides from locking.
     */
    private final List<CrawlControllerException> exceptions = new CopyOnWriteArrayList<>();
    private final AtomicBoolean shutdown = new AtomicBoolean();
    private Crawler crawler;
    private Store store;
    private CrawlDB crawlDB;
    private volatile Runner runner;
    /**
     * Lets fatalError tell errors from stages that an abort interrupted apart from real failures.
     */
    private volatile boolean aborting;

    @Override
    public void init(CrawlConfig.View<CrawlController> config) {
    }

    @Override
    public void validateConfig(CrawlConfig.View<CrawlController> testConfig) throws CrawlConfigException {
    }

    @Override
    public void setCrawlerAndStore(Crawler crawler, Store store) throws ComponentInitException {
        this.crawler = crawler;
        this.store = store;
        this.crawlDB = new CrawlDB(crawler, store);
        status.set(Status.READY);
    }

    @Override
    public void start() throws CrawlControllerException {
        // Fails when setCrawlerAndStore has not run (INACTIVE) or a crawl was already started.
        if (!status.compareAndSet(Status.READY, Status.STARTING)) {
            throw new CrawlControllerException("Cannot start a crawl in status " + status.get());
        }
        // Seeding comes before the runner exists, so the start links are marked seen and due
        // before any stage runs.
        crawlDB.seed();
        runner = new Runner(crawler, crawlDB, status, endTime);
        status.set(Status.RUNNING);
        runner.start();
    }

    /**
     * Drains the stages and persists the crawl DB.
     */
    @Override
    public void stop() throws CrawlControllerException {
        // In any status but RUNNING the call has no effect, so a repeat or a stop after an abort
        // does nothing.
        if (status.compareAndSet(Status.RUNNING, Status.STOPPING)) {
            runner.stopCleanly();
            // The runner is joined before persisting, so no stage changes the items while they are
            // written to the store.
            Utils.doThreadJoin(runner);
            try {
                crawlDB.updateInfoMap();
                crawlDB.persist();
            } catch (StoreException e) {
                // This sets the status to ERROR, so the crawl does not end as STOPPED.
                fatalError("Failed to persist the crawl DB", e);
                throw new CrawlControllerException("Failed to persist the crawl DB", e);
            }
            endTime.set(System.currentTimeMillis());
            status.set(Status.STOPPED);
        }
    }

    /**
     * Interrupts the stages without draining them.
     */
    @Override
    public void abort() throws CrawlControllerException {
        if (status.compareAndSet(Status.RUNNING, Status.STOPPING)) {
            // Set before the interrupt, so errors raised by the interrupted stages are logged at
            // debug level and not recorded.
            aborting = true;
            runner.abort();
            Utils.doThreadJoin(runner);
            // An aborted crawl is not persisted; the store keeps what was last committed.
            endTime.set(System.currentTimeMillis());
            status.set(Status.STOPPED);
        }
    }

    /**
     * Records the error and aborts the crawl on another thread, since the caller may be one of
     * the threads that an abort joins. Stages that an abort interrupts are not errors.
     */
    public void fatalError(String msg, Throwable t) {
        if (aborting) {
            LOG.debug("{} while aborting", msg, t);
            return;
        }
        LOG.error(msg, t);
        exceptions.add(new CrawlControllerException(msg, t));
        // ERROR replaces any status, so a later stop finds no RUNNING crawl and neither drains nor
        // persists.
        status.set(Status.ERROR);
        endTime.set(System.currentTimeMillis());
        // The volatile field is read once, so the null check and the abort act on the same runner.
        final Runner r = runner;
        if (null != r) {
            new Thread(r::abort, crawler.getID() + "-abort").start();
        }
    }

    /**
     * Stops a running crawl, waits until it is quiet, then shuts the components and the store
     * down; never joins the calling thread.
     */
    @Override
    public void shutdown() {
        if (shutdown.compareAndSet(false, true)) {
            try {
                // A RUNNING crawl is drained and persisted here; in other statuses this returns
                // without effect.
                stop();
            } catch (CrawlControllerException e) {
                LOG.error("Failed to stop the crawl", e);
            }
            Runner r = runner;
            if (null != r) {
                // After an error stop does nothing, so the runner is aborted here before the join
                // instead of being waited on to drain.
                if (Status.ERROR == status.get()) {
                    r.abort();
                }
                // The join returns at once when shutdown runs on the runner's own thread.
                Utils.doThreadJoin(r);
            }
            // These null checks cover a shutdown before setCrawlerAndStore.
            if (null != crawler) {
                crawler.shutdown();
            }
            if (null != store) {
                store.shutdown();
            }
        }
    }

    @Override
    public CrawlStatus getStatus() {
        return new CrawlStatus(status.get(), crawler.getCounters().toMap());
    }

    @Override
    public List<CrawlControllerException> getExceptions() {
        return new ArrayList<>(exceptions);
    }

    @Override
    public int getAccessibleMapSize(String mapName) throws CrawlControllerException {
        return getMap(mapName).size();
    }

    @Override
    public <K, V> Map.Entry<K, V> getMapEntry(String mapName, Class<K> keyClass, Class<V> valueClass, K key)
            throws CrawlControllerException {
        Object value = getMap(mapName).get(key);
        // A missing key gives null, and a value of another type throws ClassCastException.
        return null == value ? null : new AbstractMap.SimpleImmutableEntry<>(key, valueClass.cast(value));
    }

    @Override
    public <K, V> List<Map.Entry<K, V>> getMapEntries(String mapName, Class<K> keyClass, Class<V> valueClass,
                                                      int offset, int limit) throws CrawlControllerException {
        List<Map.Entry<K, V>> entries = new ArrayList<>();
        int i = 0;
        for (Map.Entry<Object, Object> e : getMap(mapName).entrySet()) {
            // Pages follow the map's iteration order: with offset 2 and limit 3 over six entries,
            // entries 0 and 1 are skipped, 2 to 4 are added, and the loop breaks at the next
            // entry. A limit of 0 gives an empty list.
            if (entries.size() >= limit) {
                break;
            }
            if (i++ >= offset) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(keyClass.cast(e.getKey()), valueClass.cast(e.getValue())));
            }
        }
        return entries;
    }

    private Map<Object, Object> getMap(String mapName) throws CrawlControllerException {
        try {
            // An unknown name fails here rather than being passed on to the store.
            if (!store.getMapNames().contains(mapName)) {
                throw new CrawlControllerException("No such map: " + mapName);
            }
            return store.getMap(mapName);
        } catch (StoreException e) {
            throw new CrawlControllerException("Failed to read map " + mapName, e);
        }
    }
}
