/*
 * Runs the fetch, parse and emit stages of a crawl for one config, each on its own fixed pool of
 * daemon threads sized by the global properties declared here. doFetch, doParse and doEmit submit
 * a batch as one task and pass its Future to Utils.enqueue with the caller's queue, while doDelete
 * runs on the calling thread. Item state carries across stages: once an item has an error, is
 * discarded or has no content, isEmittable keeps later parse, transform and emit steps away from
 * it. The Counters and the volatile stop flag are shared by all pool threads, and shutdown sets
 * that flag before stopping pools and components.
 */
package crawler;

import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.CrawlItemException;
import crawler.common.CrawlPhase;
import crawler.common.DeleteItem;
import crawler.common.DeleteItemException;
import crawler.common.FetchItem;
import crawler.common.config.CrawlConfig;
import crawler.common.config.annotations.Property;
import crawler.common.util.Utils;
import crawler.control.CrawlController;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;
import crawler.parse.Parser;
import crawler.transform.Transformer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A crawler built from a {@link CrawlConfig}: its components and counters. Its global properties
 * are the {@code @Property} fields below.
 */
public class Crawler {

    private static final Logger LOG = LoggerFactory.getLogger(Crawler.class);

    /**
     * The annotations matter as well as the constants. AndaType reads every property declared on
     * this class to build a data source's schema, taking the defaultValue strings as defaults. A
     * global property added here therefore appears there, with its type mapped from the
     * annotation.
     */
    @Property(title = "Fetch threads", type = Property.Type.INTEGER, defaultValue = "5")
    public static final String FETCH_THREADS = "fetchThreads";

    @Property(title = "Parse threads", type = Property.Type.INTEGER, defaultValue = "2")
    public static final String PARSE_THREADS = "parseThreads";

    @Property(title = "Emit threads", type = Property.Type.INTEGER, defaultValue = "2")
    public static final String EMIT_THREADS = "emitThreads";

    @Property(title = "Embedded items per chunk", type = Property.Type.INTEGER, defaultValue = "100")
    public static final String CHUNK_SIZE = "chunkSize";

    @Property(title = "Diagnostic mode?", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String DIAGNOSTIC_MODE = "diagnosticMode";

    @Property(title = "Shut down when finished?", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String SHUTDOWN_ON_FINISH = "shutdownOnFinish";

    @Property(title = "Start links", type = Property.Type.STRING_ARRAY)
    public static final String START_LINKS = "startLinks";

    @Property(title = "Legal URI schemes (* for any)", type = Property.Type.STRING_ARRAY, defaultValue = { "http", "https", "file" })
    public static final String LEGAL_URI_SCHEMES = "legalURISchemes";

    @Property(title = "Restrict to tree: allow subdomains?", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String RESTRICT_TO_TREE_ALLOW_SUBDOMAINS = "restrictToTreeAllowSubdomains";

    @Property(title = "Restrict to tree: use host and path?", type = Property.Type.BOOLEAN, defaultValue = "true")
    public static final String RESTRICT_TO_TREE_USE_HOST_AND_PATH = "restrictToTreeUseHostAndPath";

    /**
     * When AndaType builds its schema, Property.EMPTY as a default becomes a null default.
     */
    @Property(title = "Restrict to tree: ignored host prefixes", type = Property.Type.STRING_ARRAY, defaultValue = Property.EMPTY)
    public static final String RESTRICT_TO_TREE_IGNORED_HOST_PREFIXES = "restrictToTreeIgnoredHostPrefixes";

    @Property(title = "Split archives?", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String SPLIT_ARCHIVES = "splitArchives";

    @Property(title = "Split CSV files?", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String SPLIT_CSV = "splitCSV";

    @Property(title = "CSV format", type = Property.Type.STRING, defaultValue = "default",
              allowedValues = { "default", "excel", "mysql", "rfc" })
    public static final String CSV_FORMAT = "csvFormat";

    @Property(title = "CSV has a header?", type = Property.Type.BOOLEAN, defaultValue = "false")
    public static final String CSV_WITH_HEADER = "csvWithHeader";

    @Property(title = "CSV delimiter override", type = Property.Type.STRING, defaultValue = Property.EMPTY)
    public static final String CSV_DELIMETER_OVERRIDE = "csvDelimeterOverride";

    @Property(title = "CSV comment marker override", type = Property.Type.STRING, defaultValue = Property.EMPTY)
    public static final String CSV_COMMENT_OVERRIDE = "csvCommentOverride";

    @Property(title = "CSV character set override", type = Property.Type.STRING, defaultValue = Property.EMPTY)
    public static final String CSV_CHARACTER_SET_OVERRIDE = "csvCharacterSetOverride";

    @Property(title = "Refresh policy script", type = Property.Type.SCRIPT, defaultValue = Property.EMPTY,
              desc = "JavaScript with a function shouldRefresh(id, depth, lastModified, fetchedDate, emittedDate, error)")
    public static final String REFRESH_POLICY_SCRIPT = "refreshPolicyScript";

    /**
     * Named counters of a crawl, created on demand.
     */
    public static final class Counters {
        /**
         * toMap reports exactly these names in this order, with zero for any never incremented.
         * Counters kept under other names still count but are not reported.
         */
        public static final String[] NAMES = { "fetchedItems", "newItems", "failedItems", "emittedItems", "discardedItems", "deletedItems" };

        /**
         * computeIfAbsent on a ConcurrentHashMap yields one AtomicLong per name even when several
         * pool threads ask for a new name at once, so no increment is lost.
         */
        private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

        public void inc(String name) {
            getCounter(name).incrementAndGet();
        }

        public AtomicLong getCounter(String name) {
            return counters.computeIfAbsent(name, n -> new AtomicLong());
        }

        public Map<String, Long> toMap() {
            Map<String, Long> m = new LinkedHashMap<>();
            for (String name : NAMES) {
                m.put(name, getCounter(name).get());
            }
            return m;
        }
    }

    private final CrawlConfig config;
    private final CrawlController crawlController;
    private final Fetcher fetcher;
    private final Parser parser;
    private final List<Transformer> transformers;
    private final List<Emitter> emitters;
    private final Counters counters = new Counters();
    private final ExecutorService fetchExec;
    private final ExecutorService parseExec;
    private final ExecutorService emitExec;
    /**
     * stopFetching writes this on any thread and fetch tasks read it between items, so it must be
     * volatile for those threads to see the change.
     */
    private volatile boolean stopFetching;

    public Crawler(CrawlConfig config, CrawlController crawlController, Fetcher fetcher, Parser parser,
                   List<Transformer> transformers, List<Emitter> emitters) {
        this.config = config;
        this.crawlController = crawlController;
        this.fetcher = fetcher;
        this.parser = parser;
        // These are read-only views over the caller's lists. Emit tasks index into them by
        // position, and that position is also the component number in error reports.
        this.transformers = Collections.unmodifiableList(transformers);
        this.emitters = Collections.unmodifiableList(emitters);
        // makePool raises a thread count of zero or less to one, so a bad setting still yields a
        // working pool.
        this.fetchExec = makePool("fetch", config.getGlobalInteger(FETCH_THREADS));
        this.parseExec = makePool("parse", config.getGlobalInteger(PARSE_THREADS));
        this.emitExec = makePool("emit", config.getGlobalInteger(EMIT_THREADS));
    }

    public String getID() {
        return config.getID();
    }

    public CrawlConfig getConfig() {
        return config;
    }

    public CrawlController getCrawlController() {
        return crawlController;
    }

    public boolean hasParser() {
        return null != config.getParserConfigKey();
    }

    public Counters getCounters() {
        return counters;
    }

    /**
     * Fetches a batch on the fetch pool and queues the future of the fetched items. Once fetching
     * is stopped, the rest of a batch is left out.
     */
    public void doFetch(final Collection<FetchItem> batch, BlockingQueue<Future<Collection<FetchItem>>> fetchQueue) {
        // The task builds its own result list. With a batch of 10 and stopFetching called while
        // the fourth item is fetched, the future yields 4 items and the last 6 reach no stage.
        Utils.enqueue(fetchQueue, fetchExec.submit(() -> {
            Collection<FetchItem> fetched = new ArrayList<>(batch.size());
            for (FetchItem fi : batch) {
                if (stopFetching) {
                    break;
                }
                fetch(fi);
                fetched.add(fi);
            }
            return fetched;
        }));
    }

    private void fetch(FetchItem fi) {
        CrawlItem ci = fi.getCrawlItem();
        ci.reset();
        // Only an item that was processed before may come back unmodified
        boolean known = ci.isEmitted() || ci.hasEmbeddedIDs() || ci.hasIntegerEmbeddedIDs() || ci.hasDiscardedEmbeddedIDs();
        try {
            // A new item gets 0 and null, so the fetcher has no earlier date or signature to
            // compare with.
            Content c = fetcher.fetch(fi.getID(), known ? ci.getLastModified() : 0L, known ? ci.getContentSignature() : null);
            fi.setFetchedID(c.getID());
            fi.setContent(c);
            fi.setLinks(c.getLinks());
            fi.setFetched(true);
        } catch (Exception e) {
            LOG.warn("Failed to fetch [ {} ]: {}", fi.getID(), e.toString());
            fi.setFetchedID(fi.getID());
            fi.setError(new CrawlItemException("Fetch failure", e, CrawlPhase.FETCH));
        }
    }

    /**
     * Parses the items that have raw content on the parse pool.
     */
    public void doParse(final Collection<CrawlItem> items, BlockingQueue<Future<Collection<CrawlItem>>> parseQueue) {
        Utils.enqueue(parseQueue, parseExec.submit(() -> {
            for (CrawlItem ci : items) {
                // Discarded items, failed fetches and items without raw bytes skip the parser. A
                // parse failure is recorded on the item with component index 0, and the item stays
                // in the returned collection.
                if (isEmittable(ci) && ci.getContent().hasRawContent()) {
                    try {
                        parser.parse(ci.getContent());
                    } catch (Exception e) {
                        fail(ci, new CrawlItemException("Parse failure", e, CrawlPhase.PARSE, 0));
                    }
                }
            }
            return items;
        }));
    }

    /**
     * Runs the transformers, then every emitter, on the emit pool. An item that fails in one
     * component goes no further.
     */
    public void doEmit(final Collection<CrawlItem> items, BlockingQueue<Future<Collection<CrawlItem>>> emitQueue) {
        Utils.enqueue(emitQueue, emitExec.submit(() -> {
            // Transformer t sees the whole batch before t+1 does. fail records an error that
            // isEmittable checks, so an item failing in t is skipped by every later transformer
            // and emitter.
            for (int t = 0; t < transformers.size(); t++) {
                for (CrawlItem ci : items) {
                    if (isEmittable(ci)) {
                        try {
                            transformers.get(t).transform(ci.getContent());
                        } catch (Exception e) {
                            fail(ci, new CrawlItemException("Transform failure", e, CrawlPhase.TRANSFORM, t));
                        }
                    }
                }
            }
            // The two lists stay parallel: emittable[i] owns contents[i], so an emit failure is
            // charged to exactly the items that were handed over.
            List<CrawlItem> emittable = new ArrayList<>();
            List<Content> contents = new ArrayList<>();
            for (CrawlItem ci : items) {
                if (isEmittable(ci)) {
                    emittable.add(ci);
                    contents.add(ci.getContent());
                }
            }
            // All emitters get the same list. If emitter 1 of 3 throws, every item in the list is
            // marked failed with index 1, both lists are cleared and emitter 2 is never called.
            // Emitter 0 has already received those items.
            for (int e = 0; e < emitters.size() && !contents.isEmpty(); e++) {
                try {
                    emitters.get(e).emit(contents);
                } catch (Exception ex) {
                    LOG.error("Emitter #{} failed on {} item(s)", e, contents.size(), ex);
                    for (CrawlItem ci : emittable) {
                        ci.markAsFailedEmit();
                        fail(ci, new CrawlItemException("Emit failure", ex, CrawlPhase.EMIT, e));
                    }
                    emittable.clear();
                    contents.clear();
                }
            }
            // One timestamp covers the batch, and only items that got past every emitter are dated
            // and counted as emitted.
            long now = System.currentTimeMillis();
            for (CrawlItem ci : emittable) {
                ci.setEmittedDate(now);
                counters.inc("emittedItems");
            }
            return items;
        }));
    }

    /**
     * Hands the items' IDs to every emitter's delete; an item that every emitter deleted counts
     * as deleted.
     */
    public List<DeleteItem> doDelete(Collection<CrawlItem> items) {
        // Unlike the other stages, this runs on the calling thread and returns only once every
        // emitter has been asked.
        List<DeleteItem> deleteItems = new ArrayList<>(items.size());
        List<String> ids = new ArrayList<>(items.size());
        for (CrawlItem ci : items) {
            deleteItems.add(new DeleteItem(ci));
            ids.add(ci.getID());
        }
        for (int e = 0; e < emitters.size(); e++) {
            try {
                emitters.get(e).delete(ids);
            } catch (Exception ex) {
                LOG.error("Emitter #{} failed to delete {} item(s)", e, ids.size(), ex);
                for (DeleteItem di : deleteItems) {
                    di.setDeleteError(new DeleteItemException("Delete failure", ex, e));
                }
            }
        }
        // An item counts as deleted only when no emitter threw, so one failure among several
        // emitters leaves the whole batch unmarked.
        for (DeleteItem di : deleteItems) {
            if (!di.isDeleteError()) {
                di.markAsDeleted();
                counters.inc("deletedItems");
            }
        }
        return deleteItems;
    }

    public void stopFetching() {
        stopFetching = true;
    }

    /**
     * Shuts the pools and the components down.
     */
    public void shutdown() {
        // The flag is set before the pools stop, so a fetch task still running breaks out at its
        // next item. shutdownNow then interrupts running tasks and drops queued ones.
        stopFetching();
        for (ExecutorService exec : new ExecutorService[] { fetchExec, parseExec, emitExec }) {
            exec.shutdownNow();
        }
        fetcher.shutdown();
        // The parser may be null, so only it is checked. The fetcher and every transformer and
        // emitter are shut down unconditionally.
        if (null != parser) {
            parser.shutdown();
        }
        for (Transformer t : transformers) {
            t.shutdown();
        }
        for (Emitter e : emitters) {
            e.shutdown();
        }
    }

    /**
     * Content must exist and be neither discarded nor failed; parse, transform and emit all gate
     * on this.
     */
    private static boolean isEmittable(CrawlItem ci) {
        return ci.hasContent() && !ci.isDiscarded() && !ci.isError();
    }

    private void fail(CrawlItem ci, CrawlItemException e) {
        // Every caller passes an exception with a cause, which this log line reads.
        LOG.warn("{} of [ {} ]: {}", e.getMessage(), ci.getID(), e.getCause().toString());
        ci.setError(e);
        counters.inc("failedItems");
    }

    private ExecutorService makePool(final String stage, int threads) {
        final AtomicInteger n = new AtomicInteger();
        // Threads are named ID-stage-n, so an ID of crawl1 gives crawl1-fetch-0, crawl1-fetch-1
        // and so on. Daemon threads do not keep the JVM alive on their own.
        return Executors.newFixedThreadPool(Math.max(1, threads), r -> {
            Thread t = new Thread(r, getID() + "-" + stage + "-" + n.getAndIncrement());
            t.setDaemon(true);
            return t;
        });
    }
}
