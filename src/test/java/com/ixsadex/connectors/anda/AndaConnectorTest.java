/*
 * Exercises the anda connector against real temporary folders, an embedded HTTP server and, when
 * system properties name one, a WebDAV share. Tests register data sources through ds, run jobs
 * through the Run helper on a worker thread, and then inspect the pipeline's documents and deletes
 * and the job's state and counters. A static block points the data directory property at a fresh
 * temporary folder before any test runs; the HTTP server is started on first use by url and
 * stopped after each test. Crawl DB and container folders are checked under DATA, which is deleted
 * after the class.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsadex.Constants;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.schema.ArrayType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaType;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.DataSourceEvent;
import com.ixsadex.connectors.anda.type.FileAndaType;
import com.ixsadex.connectors.anda.type.WebAndaType;
import com.ixsadex.connectors.anda.type.WebDavAndaType;
import com.sun.net.httpserver.HttpServer;

import crawler.common.LinkChecker;
import crawler.common.config.CrawlConfigException;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the anda plug-in as the host does: types registered by reflection, events through the
 * listener, jobs through AndaFetcher.init/start on a worker thread, stop/abort from another thread.
 */
public class AndaConnectorTest {
    private static final File DATA;

    static {
        try {
            // Set in the static initializer so the data directory is fixed before any test or
            // connector code runs.
            System.setProperty(Constants.DATA_DIR_PROPERTY, Files.createTempDirectory("anda-data").toString());
        } catch (Exception e) {
            // A failure here fails class loading, so no test runs without its temporary data
            // directory.
            throw new ExceptionInInitializerError(e);
        }
        // DATA is where the tests look for crawldb and container subfolders, and what deleteData
        // removes after the class.
        DATA = new File(Constants.CONNECTORS_DATA_DIR);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AndaConnector connector;
    private HttpServer server;
    /**
     * Page bodies served by request path; a path with no entry is answered with 404.
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Counts requests under /slow/; the stop and abort test waits on it to know the crawl is under
     * way.
     */
    private final AtomicInteger slowRequests = new AtomicInteger();

    @AfterClass
    public static void deleteData() {
        FileUtils.deleteQuietly(DATA);
    }

    @Before
    public void setUp() throws Exception {
        connector = new AndaConnector();
        // The types are built through newType, which makes their no-argument constructors
        // accessible first; each key is the type name that ds passes.
        connector.getDataSourceTypes().put("web", newType(WebAndaType.class));
        connector.getDataSourceTypes().put("file", newType(FileAndaType.class));
        connector.getDataSourceTypes().put("webdav", newType(WebDavAndaType.class));
    }

    @After
    public void tearDown() {
        if (null != server) {
            // stop(0) does not wait for running exchanges; the executor is then shut down so its
            // threads do not outlive the test.
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
        }
    }

    private static AndaType newType(Class<? extends AndaType> type) throws Exception {
        java.lang.reflect.Constructor<? extends AndaType> c = type.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /**
     * props alternate key and value, e.g. ds("x", "file", "startLinks", "/d") gives the property
     * map {startLinks=/d}; an odd count throws ArrayIndexOutOfBoundsException.
     */
    private DataSource ds(String id, String type, Object... props) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < props.length; i += 2) {
            m.put((String) props[i], props[i + 1]);
        }
        // The third argument c-<id> is the name that appears in the crawl DB and container paths,
        // as crawldb/c-events/events in the event test shows.
        DataSource ds = new DataSource(id, type, "c-" + id, m);
        connector.getDataSourceManager().register(ds);
        return ds;
    }

    /** One job on a worker thread, as the host runs it. */
    private final class Run {
        final Pipeline pipeline = new Pipeline();
        final ConnectorJob job;
        final AndaFetcher fetcher = new AndaFetcher();
        final Thread worker;

        Run(DataSource ds) throws ConnectorException {
            job = new ConnectorJob(connector, ds, pipeline, "context");
            // init runs on the calling thread, so an invalid config throws from this constructor
            // before any worker exists.
            fetcher.init(job);
            worker = new Thread(() -> {
                try {
                    fetcher.start(null);
                } catch (Exception e) {
                    // Any exception from start marks the job failed; finished then shows it
                    // through getException in its assertion message.
                    job.getJobStatus().failed(e);
                }
            }, "worker-" + ds.getId());
            worker.start();
        }

        JobStatus await() throws InterruptedException {
            // Waits at most 60 s; a worker still alive after that fails the test instead of
            // hanging it.
            worker.join(60000);
            assertFalse("job still running", worker.isAlive());
            return job.getJobStatus();
        }

        Map<String, Map<String, Object>> docs() {
            Map<String, Map<String, Object>> m = new HashMap<>();
            for (Map<String, Object> d : pipeline.getDocuments()) {
                // Documents are keyed by their id field; a later document with the same id
                // replaces an earlier one.
                m.put((String) d.get("id"), d);
            }
            return m;
        }
    }

    /** Runs a job to its end; it must finish with these counters. */
    private Run finished(DataSource ds, String counters) throws Exception {
        Run r = new Run(ds);
        JobStatus s = r.await();
        assertEquals(String.valueOf(s.getException()), JobStatus.State.FINISHED, s.getState());
        if (null != counters) {
            // Counters are compared as the map's string form, so the key order must match the
            // string that counters builds.
            assertEquals(counters, s.getCounters().toString());
        }
        return r;
    }

    /**
     * failed is always 0 here, e.g. counters(5, 5, 3, 2, 0) gives {input=5, new=5, failed=0,
     * output=3, skipped=2, deleted=0}.
     */
    private static String counters(long input, long nw, long output, long skipped, long deleted) {
        return "{input=" + input + ", new=" + nw + ", failed=0, output=" + output + ", skipped=" + skipped + ", deleted=" + deleted + "}";
    }

    private File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Missing parents are created so names such as sub/c.txt work.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File folder(String... names) throws Exception {
        // toRealPath resolves symbolic links in the temporary path, so the paths compared with
        // document ids are the resolved ones.
        File dir = tmp.newFolder().toPath().toRealPath().toFile();
        for (String name : names) {
            // Each file holds its own name in upper case, e.g. a.txt holds A.TXT, which is 5
            // bytes.
            file(dir, name, name.toUpperCase());
        }
        return dir;
    }

    /** Pages by path; under /slow/ an endless chain of pages, each after 300 ms. */
    private String url(String path) throws Exception {
        if (null == server) {
            // Port 0 lets the system pick a free port; the return statement reads it back from
            // getAddress.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Eight threads let several fetches be served while slow requests sleep.
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.createContext("/", x -> {
                String requestPath = x.getRequestURI().getPath();
                String body = pages.get(requestPath);
                if (requestPath.startsWith("/slow/")) {
                    slowRequests.incrementAndGet();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag, which shutdownNow sets, and still answers
                        // the request.
                        Thread.currentThread().interrupt();
                    }
                    int n = Integer.parseInt(requestPath.substring("/slow/".length(), requestPath.length() - ".html".length()));
                    body = "<html><body><a href=\"" + (n + 1) + ".html\">a</a> <a href=\"" + (n + 2) + ".html\">b</a></body></html>";
                }
                // Unknown paths get a plain-text 404; known and slow paths get UTF-8 HTML with
                // status 200.
                byte[] b = (null == body ? "not found" : body).getBytes(StandardCharsets.UTF_8);
                x.getResponseHeaders().set("Content-Type", null == body ? "text/plain" : "text/html; charset=UTF-8");
                x.sendResponseHeaders(null == body ? 404 : 200, b.length);
                x.getResponseBody().write(b);
                x.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void addAndRemoveEventsCreateAndDeleteTheFolders() throws Exception {
        DataSource ds = ds("events", "file");
        File crawlDB = new File(DATA, "crawldb/c-events/events");
        File container = new File(DATA, "container/c-events/events");
        AndaConnectorListener listener = new AndaConnectorListener();

        // A non-OK ADD event must create neither folder.
        listener.filteredEvent(failed(ds, DataSourceEvent.Type.ADD));
        assertFalse(crawlDB.exists() || container.exists());

        listener.filteredEvent(new DataSourceEvent(ds, DataSourceEvent.Status.OK, DataSourceEvent.Type.ADD));
        assertTrue(crawlDB.isDirectory() && container.isDirectory());
        // A file inside the crawl DB folder checks that removal deletes contents as well as the
        // folders.
        file(crawlDB, "crawldb.ser", "x");

        // A non-OK REMOVE event leaves both folders in place.
        listener.filteredEvent(failed(ds, DataSourceEvent.Type.REMOVE));
        assertTrue(crawlDB.isDirectory() && container.isDirectory());

        listener.filteredEvent(new DataSourceEvent(ds, DataSourceEvent.Status.OK, DataSourceEvent.Type.REMOVE));
        assertFalse(crawlDB.exists() || container.exists());
    }

    /** An event whose status is not OK. */
    private static DataSourceEvent failed(DataSource ds, DataSourceEvent.Type type) {
        // The constructor receives OK and only getStatus reports FAILED, so the listener's
        // decision is shown to depend on getStatus.
        return new DataSourceEvent(ds, DataSourceEvent.Status.OK, type) {
            @Override
            public String getStatus() {
                return "FAILED";
            }
        };
    }

    @Test
    public void aFileDataSourceEmitsItsFilesAndLaterSkipsAndDeletes() throws Exception {
        File dir = folder("a.txt", "b.txt", "sub/c.txt");
        DataSource ds = ds("file", "file", "startLinks", dir.getPath());

        // Five inputs: the root folder, the sub folder and three files.
        Run r = finished(ds, counters(5, 5, 3, 2, 0)); // the two folders are skipped
        Map<String, Map<String, Object>> docs = r.docs();
        File a = new File(dir, "a.txt");
        assertEquals(new HashSet<>(Arrays.asList(a.getPath(), dir + "/b.txt", dir + "/sub/c.txt")), docs.keySet());
        Map<String, Object> doc = docs.get(a.getPath());
        // 5 bytes is the length of the content A.TXT.
        assertEquals(5L, ((Number) doc.get("size")).longValue());
        assertEquals(a.lastModified(), ((Number) doc.get("lastmodified")).longValue());
        assertEquals(Files.getOwner(a.toPath()).getName(), doc.get("owner"));
        assertArrayEquals("A.TXT".getBytes(StandardCharsets.UTF_8), (byte[]) doc.get(ConnectorsEmitter.RAW_CONTENT_FIELD));

        assertTrue(new File(dir, "b.txt").delete());
        // After b.txt is gone the second run sees 4 inputs, skips both folders and the unchanged
        // a.txt and sub/c.txt, and reports b.txt as deleted.
        r = finished(ds, counters(4, 0, 0, 4, 1)); // folders and unmodified files skipped
        assertTrue(r.docs().isEmpty());
        assertEquals(Arrays.asList(dir + "/b.txt"), r.pipeline.getDeletes());
    }

    @Test
    public void webAndWebDavDataSourcesEmitTheirDocuments() throws Exception {
        pages.put("/one/index.html", "<html><head><title>One</title></head><body><h1>One</h1><a href=\"page.html\">p</a></body></html>");
        pages.put("/one/page.html", "<html><body><h2>Page</h2></body></html>");
        pages.put("/two/index.html", "<html><body><h1>Two</h1></body></html>");
        // Start links are separated by newlines with a trailing one; f.tagFields separates tag
        // names with CRLF, and each tag's text becomes a document field of the same name.
        DataSource web = ds("web", "web", "startLinks", url("/one/index.html") + "\n" + url("/two/index.html") + "\n",
                            "f.tagFields", "h1\r\nh2");
        // No counters are fixed for the web run; only output is checked below.
        Run r = finished(web, null);
        Map<String, Map<String, Object>> docs = r.docs();
        assertEquals(new HashSet<>(Arrays.asList(url("/one/index.html"), url("/one/page.html"), url("/two/index.html"))), docs.keySet());
        assertEquals("One", docs.get(url("/one/index.html")).get("h1"));
        assertEquals("Page", docs.get(url("/one/page.html")).get("h2"));
        assertEquals("Two", docs.get(url("/two/index.html")).get("h1"));
        assertEquals(3L, r.job.getJobStatus().getCounters().get("output").longValue());

        String davURL = System.getProperty("webdav.url"), davDir = System.getProperty("webdav.dir");
        // The WebDAV half runs only when all four system properties are set; otherwise Assume
        // marks the test skipped after the web checks have passed.
        Assume.assumeNotNull(davURL, davDir, System.getProperty("webdav.user"), System.getProperty("webdav.password"));
        // A random folder name keeps separate runs against the same share apart.
        String name = "anda-" + UUID.randomUUID();
        // Files are written under davDir and expected at davURL, so the two must refer to the same
        // folder.
        File root = new File(davDir, name);
        try {
            file(root, "x.txt", "X");
            file(root, "sub/y.txt", "Y");
            String start = davURL + (davURL.endsWith("/") ? "" : "/") + name + "/";
            DataSource dav = ds("webdav", "webdav", "startLinks", start,
                                "f.fs.username", System.getProperty("webdav.user"), "f.fs.password", System.getProperty("webdav.password"));
            // Four inputs: the root and sub folders and the two files, with the folders skipped.
            docs = finished(dav, counters(4, 4, 2, 2, 0)).docs();
            assertEquals(new HashSet<>(Arrays.asList(start + "x.txt", start + "sub/y.txt")), docs.keySet());
            assertArrayEquals("Y".getBytes(StandardCharsets.UTF_8), (byte[]) docs.get(start + "sub/y.txt").get(ConnectorsEmitter.RAW_CONTENT_FIELD));
        } finally {
            FileUtils.deleteQuietly(root);
        }
    }

    @Test
    public void inMemoryAndOnDiskCrawlDBsLiveInTheCrawlDBFolderAndSurviveJobs() throws Exception {
        File dir = folder("a.txt", "b.txt");
        // Each crawl DB type gets its own data source id, so each has its own folder.
        for (AndaType.CrawlDBType type : AndaType.CrawlDBType.values()) {
            String id = "db-" + type.getType();
            DataSource ds = ds(id, "file", "startLinks", dir.getPath(), "crawlDBType", type.getType());
            // Three inputs: the folder and its two files.
            finished(ds, counters(3, 3, 2, 1, 0));
            String[] files = new File(DATA, "crawldb/c-" + id + "/" + id).list();
            // The in-memory type must leave exactly crawldb.ser; the other type must leave files
            // that include crawldb but not crawldb.ser.
            assertTrue(type + ": " + Arrays.toString(files), AndaType.CrawlDBType.IN_MEMORY == type
                    ? Arrays.equals(new String[] { "crawldb.ser" }, files)
                    : Arrays.asList(files).contains("crawldb") && !Arrays.asList(files).contains("crawldb.ser"));
            // The second job skips all three inputs, which shows the crawl DB written by the first
            // job was loaded again.
            finished(ds, counters(3, 0, 0, 3, 0));
        }
    }

    @Test
    public void stopAndAbortEndALongCrawlAndAnInvalidConfigFailsInit() throws Exception {
        DataSource ds = ds("slow", "web", "startLinks", url("/slow/0.html"), "f.obeyRobots", false);
        for (JobStatus.State end : new JobStatus.State[] { JobStatus.State.STOPPED, JobStatus.State.ABORTED }) {
            Run r = new Run(ds);
            int seen = slowRequests.get();
            long deadline = System.currentTimeMillis() + 20000;
            // Waits until three more slow requests have arrived than before this run, or 20 s, so
            // the crawl is under way when it is ended; seen is the baseline because the counter
            // carries across both passes.
            while (slowRequests.get() < seen + 3 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            if (JobStatus.State.STOPPED == end) {
                r.fetcher.stop();
            } else {
                r.fetcher.abort();
            }
            assertEquals(end, r.await().getState());
            // the crawler's link-checker pool ends with the job
            long until = System.currentTimeMillis() + 5000;
            // Link-checker threads are named by the crawler id followed by the LinkChecker class
            // name; they get up to 5 s to end.
            while (linkCheckerAlive("slow") && System.currentTimeMillis() < until) {
                Thread.sleep(50);
            }
            assertFalse(end + ": link-checker threads alive", linkCheckerAlive("slow"));
        }

        // f.maxSizeBytes 0 fails validation, so init must throw a ConnectorException whose cause
        // is a CrawlConfigException.
        ConnectorJob job = new ConnectorJob(connector, ds("invalid", "file", "startLinks", folder().getPath(), "f.maxSizeBytes", 0),
                                            new Pipeline(), "context");
        try {
            new AndaFetcher().init(job);
            fail("invalid config accepted");
        } catch (ConnectorException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof CrawlConfigException);
        }
    }

    private static boolean linkCheckerAlive(String crawlerID) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().startsWith(crawlerID + "-" + LinkChecker.class.getName()));
    }

    @Test
    public void resetEmptiesTheCrawlDBAndNoSecurityFilterIsBuilt() throws Exception {
        File dir = folder("a.txt", "b.txt");
        DataSource ds = ds("reset", "file", "startLinks", dir.getPath());
        File crawlDB = new File(DATA, "crawldb/c-reset/reset");
        finished(ds, counters(3, 3, 2, 1, 0));
        // One entry after the job: crawldb.ser of the default in-memory type.
        assertEquals(1, crawlDB.list().length);

        connector.reset("reset");
        // reset empties the folder but keeps it, since list still returns an array.
        assertEquals(0, crawlDB.list().length);
        // With the crawl DB emptied, the next run counts both files as new again.
        assertEquals(2, finished(ds, counters(3, 3, 2, 1, 0)).docs().size());

        assertNull(connector.buildSecurityFilter(ds, "alice"));
    }

    @Test
    public void schemasListTheTypesPropertiesWithDefaults() throws Exception {
        Map<String, SchemaType> web = schema("web"), file = schema("file"), dav = schema("webdav");
        for (Map<String, SchemaType> s : Arrays.asList(web, file, dav)) {
            assertTrue(s.get("startLinks") instanceof ArrayType);
            // These defaults are shared by all three types: 5 fetch threads and the in-memory
            // crawl DB.
            assertEquals(5, s.get("fetchThreads").getDefault());
            assertEquals(AndaType.CrawlDBType.IN_MEMORY.getType(), s.get("crawlDBType").getDefault());
            // Neither key appears in any of the three schemas.
            assertFalse(s.containsKey("f.fs.class") || s.containsKey("enable_security_trimming"));
        }
        // The web schema lists exactly the names getAndaPropertyNames returns.
        assertEquals(web.keySet(), new HashSet<>(((AndaType) connector.getDataSourceTypes().get("web")).getAndaPropertyNames()));

        assertTrue(web.get("restrictToTreeIgnoredHostPrefixes") instanceof ArrayType);
        assertArrayEquals(new String[] { "www." }, (String[]) web.get("restrictToTreeIgnoredHostPrefixes").getDefault());
        assertTrue(web.get("f.sitemapURLs") instanceof ArrayType);
        assertArrayEquals(new String[] { "body", "head" }, (String[]) web.get("f.filteringRootTags").getDefault());
        assertEquals(10000, web.get("f.timeoutMS").getDefault());
        assertFalse(web.containsKey("legalURISchemes"));

        // 4194304 bytes is 4 × 1024 × 1024, i.e. 4 MiB.
        assertEquals(4194304, file.get("f.maxSizeBytes").getDefault());
        assertEquals(true, file.get("f.addFileMetadata").getDefault());
        assertFalse(file.containsKey("legalURISchemes") || file.containsKey("restrictToTreeUseHostAndPath") || file.containsKey("f.fs.username"));
        assertTrue(file.containsKey("splitCSV"));

        // Only the WebDAV type offers credentials, and its username has no default.
        assertTrue(dav.containsKey("f.fs.username") && dav.containsKey("f.fs.password"));
        assertNull(dav.get("f.fs.username").getDefault());
        assertEquals(0, dav.get("f.minSizeBytes").getDefault());
        // The CSV and archive splitting settings belong to the file type only.
        assertFalse(dav.containsKey("splitCSV") || dav.containsKey("splitArchives") || dav.containsKey("csvFormat"));
        assertTrue(dav.get("legalURISchemes") instanceof ArrayType);
    }

    private Map<String, SchemaType> schema(String type) {
        ObjectType schema = ((AndaType) connector.getDataSourceTypes().get(type)).getSchema();
        // Reads the properties object stored under the key properties; a schema without that key
        // would throw NullPointerException here.
        return ((ObjectType) schema.getProperties().get("properties")).getProperties();
    }
}
