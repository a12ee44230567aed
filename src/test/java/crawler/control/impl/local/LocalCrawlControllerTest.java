/*
 * Runs LocalCrawlController end to end over temporary local folders, using FSFetcher with LocalFS
 * and a Recorder emitter that keeps ids in static lists. config builds a crawl config for a docs
 * folder, a store class and an optional DB directory. start builds the crawler, registers the
 * controller for tearDown and starts it; await polls until the status is no longer running; crawl
 * runs start and await, then shuts down. The tests cover the engine example, incremental recrawls
 * on both stores, a refresh script, stop, abort, errors, shutdownOnFinish and reading crawl maps
 * back.
 */
package crawler.control.impl.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import crawler.Crawler;
import crawler.common.Content;
import crawler.common.CrawlItem;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.impl.LocalFS;
import crawler.control.CrawlController;
import crawler.crawldb.impl.MapDBStore;
import crawler.crawldb.impl.RAMStore;
import crawler.emit.Emitter;
import crawler.fetch.impl.fs.FSFetcher;
import example.EngineExample;

import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalCrawlControllerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every started controller is kept here so tearDown shuts it down even after a failed
     * assertion; tests also shut controllers down themselves, so a second shutdown must be
     * harmless.
     */
    private final List<CrawlController> controllers = new ArrayList<>();

    /** Records what it is handed; can be slowed down or made to fail with an Error. */
    public static class Recorder implements Emitter {
        /**
         * Static because the crawler creates Recorder from its class name, so the test never holds
         * the instance; copy-on-write lists let emit threads add while the test thread reads.
         */
        static final List<String> emitted = new CopyOnWriteArrayList<>();
        static final List<String> deleted = new CopyOnWriteArrayList<>();
        static final AtomicInteger shutdowns = new AtomicInteger();
        /**
         * volatile so emit threads see changes the test thread makes between phases.
         */
        static volatile long sleepMs;
        static volatile boolean fail;

        /**
         * Called before each test and between crawls, so each assertion sees only the latest
         * crawl.
         */
        static void reset() {
            emitted.clear();
            deleted.clear();
            shutdowns.set(0);
            sleepMs = 0;
            fail = false;
        }

        public void init(CrawlConfig.View<Emitter> config) {
        }

        public void validateConfig(CrawlConfig.View<Emitter> testConfig) {
        }

        public void emit(List<Content> contentList) throws Exception {
            if (fail) {
                // An Error, not an Exception, to test that errors thrown inside a component are
                // caught and reported.
                throw new AssertionError("emitter broke");
            }
            for (Content c : contentList) {
                // The delay per item slows emitting so that stop and abort land in the middle of a
                // crawl.
                Thread.sleep(sleepMs);
                emitted.add(c.getID());
            }
        }

        public void delete(List<String> ids) {
            deleted.addAll(ids);
        }

        public void shutdown() {
            shutdowns.incrementAndGet();
        }
    }

    @Before
    public void setUp() {
        Recorder.reset();
    }

    @After
    public void tearDown() {
        for (CrawlController cc : controllers) {
            cc.shutdown();
        }
    }

    @Test
    public void engineExampleCrawlsSampleFolder() throws Exception {
        File out = tmp.newFolder("out");
        // The sample's DB and output paths are redirected into the temporary folder.
        String xml = new String(Files.readAllBytes(Paths.get("examples/engine/sample-crawl.xml")), StandardCharsets.UTF_8)
                .replace("target/example-crawldb", tmp.newFolder("db").getPath())
                .replace("target/example-output", out.getPath());
        File config = tmp.newFile("crawl.xml");
        Files.write(config.toPath(), xml.getBytes(StandardCharsets.UTF_8));

        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // EngineExample prints its status to stdout, which is captured here and restored in
        // finally.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            EngineExample.main(new String[] { config.getPath() });
        } finally {
            System.setOut(stdout);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text, text.contains("sample: FINISHED"));
        Matcher m = Pattern.compile("sample: \\{fetchedItems=(\\d+), newItems=(\\d+), failedItems=(\\d+), "
                + "emittedItems=(\\d+), discardedItems=(\\d+), deletedItems=(\\d+)\\}").matcher(text);
        assertTrue(text, m.find());
        // 3 folders, 3 files, the CSV and the zip, 2 rows and 2 zip entries; folders and containers are discarded
        assertEquals(Arrays.asList("12", "12", "0", "7", "5", "0"),
                Arrays.asList(m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6)));

        // toRealPath resolves links, so the expected ids match the ones the crawler writes.
        String docs = Paths.get("examples/engine/docs").toRealPath().toString();
        Set<String> expected = new HashSet<>();
        for (String id : new String[] { "readme.txt", "sub/page.html", "sub/deeper/notes.txt", "people.csv#0",
                "people.csv#1", "archive.zip#dir/a.txt", "archive.zip#b.txt" }) {
            expected.add(docs + "/" + id);
        }
        List<String> ids = new ArrayList<>();
        // The output holds sub-folders of JSON files; the "id" field of each file is collected.
        for (File sub : out.listFiles()) {
            for (File f : sub.listFiles()) {
                String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                ids.add(JsonParser.parseString(json).getAsJsonObject().get("id").getAsString());
            }
        }
        assertEquals(7, ids.size());
        assertEquals(expected, new HashSet<>(ids));
    }

    @Test
    public void laterCrawlSkipsUnmodifiedAndDeletesVanished() throws Exception {
        // Runs the same scenario on both store types.
        for (String store : new String[] { RAMStore.class.getName(), MapDBStore.class.getName() }) {
            Recorder.reset();
            String docs = docs(tmp.newFolder(), 0, "a.txt", "b.txt", "c.txt");
            String db = tmp.newFolder().getPath();
            CrawlStatus first = crawl(config(docs, store, db));
            assertTrue(store, first.isFinished());
            assertEquals(store, set(docs, "a.txt", "b.txt", "c.txt"), new HashSet<>(Recorder.emitted));

            File a = new File(docs, "a.txt");
            Files.write(a.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
            // Moving the time forward by 60 s makes the change visible even with coarse file
            // timestamps.
            assertTrue(a.setLastModified(a.lastModified() + 60_000));
            write(new File(docs, "d.txt"));
            assertTrue(new File(docs, "c.txt").delete());
            Recorder.reset();

            // Uses start and await rather than crawl, so the controller is still open for the
            // getMapEntry checks.
            CrawlController cc = start(config(docs, store, db));
            CrawlStatus second = await(cc);
            assertTrue(store, second.isFinished());
            assertEquals(store, set(docs, "a.txt", "d.txt"), new HashSet<>(Recorder.emitted));
            // The vanished c.txt is passed to delete and nothing else is.
            assertEquals(store, Arrays.asList(docs + "/c.txt"), Recorder.deleted);
            assertEquals(store, 1L, (long) second.getCounts().get("deletedItems"));
            // d.txt is the one new item.
            assertEquals(store, 1L, (long) second.getCounts().get("newItems"));
            assertEquals(store, 2L, (long) second.getCounts().get("discardedItems")); // the folder and b.txt
            // b.txt stays in the DB, marked Unmodified, while the entry for c.txt is removed.
            CrawlItem b = cc.getMapEntry("crawlItems", String.class, CrawlItem.class, docs + "/b.txt").getValue();
            assertTrue(store, b.toString().contains("discardMessage: Unmodified"));
            assertNull(store, cc.getMapEntry("crawlItems", String.class, CrawlItem.class, docs + "/c.txt"));
            cc.shutdown();
        }
    }

    @Test
    public void refreshScriptKeepsItemsFromBeingFetched() throws Exception {
        String docs = docs(tmp.newFolder(), 0, "keep1.txt", "keep2.txt", "skip1.txt", "skip2.txt");
        String db = tmp.newFolder().getPath();
        // depth 0 is the start folder, which always refreshes so its listing is read again; a file
        // whose id contains "skip" does not refresh.
        String script = "function shouldRefresh(id, depth, lastModified, fetchedDate, emittedDate, error) {"
                + " return depth == 0 || id.indexOf('skip') < 0; }";
        CrawlConfig config = config(docs, RAMStore.class.getName(), db);
        config.set(config.getGlobalConfigKey(), Crawler.REFRESH_POLICY_SCRIPT, script);
        // 5 fetched means the folder plus all four files, so on the first crawl the script does
        // not keep never-seen items from being fetched.
        assertEquals(5L, (long) crawl(config).getCounts().get("fetchedItems"));
        assertEquals(4, Recorder.emitted.size());

        // Every file changes, so a file left out next time is left out by the script, not by the
        // unmodified check.
        for (File f : new File(docs).listFiles()) {
            Files.write(f.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
            assertTrue(f.setLastModified(f.lastModified() + 60_000));
        }
        Recorder.reset();
        config = config(docs, RAMStore.class.getName(), db);
        config.set(config.getGlobalConfigKey(), Crawler.REFRESH_POLICY_SCRIPT, script);
        CrawlStatus status = crawl(config);
        assertTrue(status.isFinished());
        assertEquals(3L, (long) status.getCounts().get("fetchedItems")); // the folder and the keep files
        assertEquals(set(docs, "keep1.txt", "keep2.txt"), new HashSet<>(Recorder.emitted));
        // Items the script skipped are not treated as vanished.
        assertEquals(Collections.emptyList(), Recorder.deleted);
    }

    @Test
    public void stopAbortErrorAndShutdownOnFinish() throws Exception {
        // stop: STOPPED with the DB persisted; the next crawl goes on from it
        String docs = docs(tmp.newFolder(), 100);
        String db = tmp.newFolder().getPath();
        Recorder.sleepMs = 20;
        // One fetch thread and one emit thread at 20 ms per item make 100 items take at least 2 s,
        // leaving time to stop.
        CrawlController cc = start(slow(config(docs, RAMStore.class.getName(), db)));
        // Waiting for the first emit makes stop land in the middle of the crawl.
        waitFor(() -> !Recorder.emitted.isEmpty(), "first emit");
        cc.stop();
        assertTrue(cc.getStatus().isStopped());
        cc.shutdown();
        List<String> before = new ArrayList<>(Recorder.emitted);
        assertTrue(before.size() < 100);
        Recorder.reset();
        assertTrue(crawl(config(docs, RAMStore.class.getName(), db)).isFinished());
        Set<String> after = new HashSet<>(Recorder.emitted);
        // The next crawl emits exactly the rest: if 30 came before, 70 come now, and the union is
        // all 100, so none is repeated or lost.
        assertEquals(100 - before.size(), Recorder.emitted.size());
        after.addAll(before);
        assertEquals(100, after.size());

        // abort: ends promptly, without draining
        Recorder.reset();
        Recorder.sleepMs = 100;
        // With a null db no DB directory is set, because this phase needs nothing to persist.
        cc = start(slow(config(docs, RAMStore.class.getName(), null)));
        waitFor(() -> !Recorder.emitted.isEmpty(), "first emit");
        long t0 = System.nanoTime();
        cc.abort();
        long ms = (System.nanoTime() - t0) / 1_000_000;
        assertTrue(cc.getStatus().isStopped());
        assertTrue(cc.getExceptions().isEmpty());
        // At 100 ms per item, draining the remaining files would take about 10 s, so a bound of 3
        // s and fewer than 50 emitted show that abort does not drain.
        assertTrue("abort took " + ms + " ms", ms < 3000);
        assertTrue(Recorder.emitted.size() < 50);
        cc.shutdown();

        // an Error inside a component ends the crawl in ERROR
        Recorder.reset();
        Recorder.fail = true;
        cc = start(config(docs, RAMStore.class.getName(), null));
        assertTrue(await(cc).isError());
        assertFalse(cc.getExceptions().isEmpty());
        // The controller reports the Error wrapped, as the cause of the first recorded exception.
        assertTrue(String.valueOf(cc.getExceptions().get(0).getCause()),
                cc.getExceptions().get(0).getCause() instanceof AssertionError);
        cc.shutdown();

        // shutdownOnFinish: the controller shuts the components down by itself
        Recorder.reset();
        CrawlConfig config = config(docs, RAMStore.class.getName(), null);
        config.set(config.getGlobalConfigKey(), Crawler.SHUTDOWN_ON_FINISH, true);
        cc = start(config);
        assertTrue(await(cc).isFinished());
        // Polls because the components may shut down after the status already reads finished.
        waitFor(() -> 1 == Recorder.shutdowns.get(), "emitter shutdown");
        assertEquals(100, Recorder.emitted.size());
        cc.shutdown();
        // Still 1, so the explicit shutdown after the automatic one does not shut the emitter down
        // again.
        assertEquals(1, Recorder.shutdowns.get());
    }

    @Test
    public void mapReadOutsReadCrawlItems() throws Exception {
        for (String store : new String[] { RAMStore.class.getName(), MapDBStore.class.getName() }) {
            String docs = docs(tmp.newFolder(), 0, "a.txt", "b.txt", "c.txt");
            CrawlController cc = start(config(docs, store, tmp.newFolder().getPath()));
            assertTrue(await(cc).isFinished());

            // Four entries: the folder plus the three files.
            assertEquals(store, 4, cc.getAccessibleMapSize("crawlItems"));
            Map.Entry<String, CrawlItem> a = cc.getMapEntry("crawlItems", String.class, CrawlItem.class, docs + "/a.txt");
            assertEquals(store, docs + "/a.txt", a.getKey());
            assertEquals(store, docs + "/a.txt", a.getValue().getID());
            assertTrue(store, a.getValue().isEmitted());
            assertNull(store, cc.getMapEntry("crawlItems", String.class, CrawlItem.class, docs + "/none.txt"));
            // Counters are read from the crawlInfo map as Long values.
            assertEquals(store, 3L, (long) cc.getMapEntry("crawlInfo", String.class, Long.class, "emittedItems").getValue());

            // The arguments are an offset and a count; 0 and 10 return all four entries.
            List<Map.Entry<String, CrawlItem>> all = cc.getMapEntries("crawlItems", String.class, CrawlItem.class, 0, 10);
            Set<String> keys = new HashSet<>();
            for (Map.Entry<String, CrawlItem> e : all) {
                keys.add(e.getKey());
            }
            Set<String> expected = set(docs, "a.txt", "b.txt", "c.txt");
            expected.add(docs);
            assertEquals(store, expected, keys);
            // Offset 1 with count 2 gives entries 1 and 2 of the full listing, so the order is the
            // same between calls; offset 3 with count 10 returns only the one remaining entry.
            assertEquals(store, all.subList(1, 3), cc.getMapEntries("crawlItems", String.class, CrawlItem.class, 1, 2));
            assertEquals(store, all.subList(3, 4), cc.getMapEntries("crawlItems", String.class, CrawlItem.class, 3, 10));
            cc.shutdown();
        }
    }

    private CrawlConfig config(String docs, String store, String db) throws Exception {
        CrawlConfig config = new CrawlConfig("ctl");
        config.setCrawlController(LocalCrawlController.class.getName());
        config.setCrawlDBStore(store);
        if (null != db) {
            // The DB directory is set only when db is non-null.
            config.set(config.getCrawlDBStoreConfigKey(), "directory", db);
        }
        config.setFetcher(FSFetcher.class.getName());
        config.setMap(config.getFetcherConfigKey(), FSFetcher.FS_PROP,
                Collections.singletonMap("class", LocalFS.class.getName()));
        config.setEmitters(Recorder.class.getName());
        // The docs folder is the single start link.
        config.set(config.getGlobalConfigKey(), Crawler.START_LINKS, new String[] { docs });
        return config;
    }

    private static CrawlConfig slow(CrawlConfig config) {
        config.set(config.getGlobalConfigKey(), Crawler.FETCH_THREADS, 1);
        config.set(config.getGlobalConfigKey(), Crawler.EMIT_THREADS, 1);
        return config;
    }

    private CrawlController start(CrawlConfig config) throws Exception {
        // The controller is registered before start, so tearDown still shuts it down if start
        // throws.
        CrawlController cc = config.buildCrawler().getCrawlController();
        controllers.add(cc);
        cc.start();
        return cc;
    }

    /** Builds, runs to the end and shuts down. */
    private CrawlStatus crawl(CrawlConfig config) throws Exception {
        CrawlController cc = start(config);
        CrawlStatus status = await(cc);
        cc.shutdown();
        return status;
    }

    private static CrawlStatus await(CrawlController cc) throws InterruptedException {
        // Waits at most 60 s; see waitFor.
        waitFor(() -> !cc.getStatus().isRunning(), "end of crawl");
        return cc.getStatus();
    }

    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 10 ms, and after 60 s fails with a message naming what was awaited.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Writes the named files, or n numbered ones, and returns the folder's real path. */
    private static String docs(File dir, int n, String... names) throws Exception {
        for (String name : names) {
            write(new File(dir, name));
        }
        for (int i = 0; i < n; i++) {
            write(new File(dir, "f" + i + ".txt"));
        }
        // Returns the real path so ids built by set() match the ids the crawler produces.
        return dir.toPath().toRealPath().toString();
    }

    private static void write(File f) throws Exception {
        // Each file's content includes its own name, so files differ from one another.
        Files.write(f.toPath(), ("text of " + f.getName()).getBytes(StandardCharsets.UTF_8));
    }

    private static Set<String> set(String docs, String... names) {
        Set<String> s = new HashSet<>();
        for (String name : names) {
            s.add(docs + "/" + name);
        }
        return s;
    }
}
