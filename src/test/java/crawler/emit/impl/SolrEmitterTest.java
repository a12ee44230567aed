/*
 * Runs full local crawls over a temporary docs folder into the Solr core named by the solr.url
 * system property, then compares the index with what a second, recording emitter received. The
 * static config and crawl helpers are public; config wires LocalCrawlController, RAMStore,
 * FSFetcher and the given emitters to one start link. crawl clears the recorder, polls until the
 * crawl stops running, shuts it down and asserts that it finished. Each test is skipped when
 * solr.url is unset. Document IDs are file paths under the docs folder, so tearDown removes this
 * test's documents with a prefix query on id and then commits.
 */
package crawler.emit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crawler.common.Content;
import crawler.common.CrawlStatus;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.control.CrawlController;
import crawler.control.impl.local.LocalCrawlController;
import crawler.crawldb.impl.RAMStore;
import crawler.emit.Emitter;
import crawler.fetch.impl.fs.FSFetcher;
import crawler.parse.impl.TikaParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrDocument;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crawls into the real Solr core at the system property solr.url (set by run-tests.sh).
 */
public class SolrEmitterTest {
    /**
     * Null when the property is absent, which makes setUp skip every test through Assume.
     */
    private static final String SOLR_URL = System.getProperty("solr.url");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpSolrClient solr;
    private String dir;

    /** Records what the engine emits and deletes; cleared by {@link #crawl}. */
    public static class Recorder implements Emitter {
        /**
         * Static, because the crawl builds the emitter from its class name and the test never
         * holds that instance; the synchronized wrappers allow calls from crawl threads.
         */
        public static final Map<String, Content> EMITTED = Collections.synchronizedMap(new HashMap<String, Content>());
        public static final List<String> DELETED = Collections.synchronizedList(new ArrayList<String>());

        @Override public void init(CrawlConfig.View<Emitter> config) { }
        @Override public void shutdown() { }
        @Override public void validateConfig(CrawlConfig.View<Emitter> config) { }
        @Override public void emit(List<Content> contents) {
            for (Content c : contents) {
                // Keyed by ID, so an item emitted twice keeps only its latest Content.
                EMITTED.put(c.getID(), c);
            }
        }
        @Override public void delete(List<String> ids) {
            DELETED.addAll(ids);
        }
    }

    /** A crawl from one start link through FSFetcher (LocalFS unless the test sets an fs map). */
    public static CrawlConfig config(String startLink, String storeDir, String... emitters) throws Exception {
        CrawlConfig config = new CrawlConfig("t");
        config.setCrawlController(LocalCrawlController.class.getName());
        config.setCrawlDBStore(RAMStore.class.getName());
        // Without a store directory nothing carries over between crawls; the deletion test passes
        // one so its second crawl knows the first crawl's items.
        if (null != storeDir) {
            config.set(config.getCrawlDBStoreConfigKey(), RAMStore.DIRECTORY_PROP, storeDir);
        }
        config.setFetcher(FSFetcher.class.getName());
        config.setEmitters(emitters);
        // startLinks is a global setting and takes an array even for one link.
        config.set(config.getGlobalConfigKey(), "startLinks", new String[] { startLink });
        return config;
    }

    /** Runs the crawl to its end and shuts it down. */
    public static Map<String, Long> crawl(CrawlConfig config) throws Exception {
        // Cleared here and not in setUp because a test may run several crawls, and each check must
        // see only one crawl's output.
        Recorder.EMITTED.clear();
        Recorder.DELETED.clear();
        CrawlController cc = config.buildCrawler().getCrawlController();
        cc.start();
        CrawlStatus status;
        // Polls every 50 ms with no time limit; status keeps the last value read, the first one
        // that is no longer running.
        while ((status = cc.getStatus()).isRunning()) {
            Thread.sleep(50);
        }
        // Shutdown runs before the assertion so a failed crawl still stops; the message includes
        // the status and the collected exceptions.
        cc.shutdown();
        assertTrue(status + " " + cc.getExceptions(), status.isFinished());
        return status.getCounts();
    }

    @Before
    public void setUp() throws Exception {
        Assume.assumeNotNull(SOLR_URL);
        // toRealPath resolves links in the temporary path so the IDs built from dir match the
        // paths the fetcher reports.
        dir = tmp.newFolder("docs").toPath().toRealPath().toString();
        solr = new HttpSolrClient(SOLR_URL);
    }

    @After
    public void tearDown() throws Exception {
        if (null != solr) {
            // The prefix query parser matches every id that starts with dir, so only this test's
            // documents go; the commit makes the removal visible before close.
            solr.deleteByQuery("{!prefix f=id}" + dir);
            solr.commit();
            solr.close();
        }
    }

    private String file(String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates parent folders so names like sub/b.html work; the returned path is the file's
        // expected document ID.
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    private Map<String, SolrDocument> indexed() throws Exception {
        Map<String, SolrDocument> docs = new HashMap<>();
        // 100 rows is far above the few documents any test writes.
        for (SolrDocument d : solr.query(new SolrQuery("{!prefix f=id}" + dir).setRows(100)).getResults()) {
            docs.put((String) d.getFieldValue("id"), d);
        }
        return docs;
    }

    private CrawlConfig solrConfig(String emitter, String storeDir) throws Exception {
        // Recorder is listed second, so key 0 is always the Solr-side emitter under test.
        CrawlConfig config = config(dir, storeDir, emitter, Recorder.class.getName());
        config.set(config.getEmitterConfigKeys().get(0), SolrEmitter.SOLR_URL_PROP, SOLR_URL);
        return config;
    }

    @Test
    public void indexesEveryFetchedDocumentWithAllItsFields() throws Exception {
        String a = file("a.txt", "alpha text");
        String b = file("sub/b.html", "<html><head><title>Bee</title></head><body>bee body</body></html>");
        CrawlConfig config = solrConfig(SolrEmitter.class.getName(), null);
        config.setParser(TikaParser.class.getName());
        // Commits after each emit and not at shutdown, so the query below finds the documents only
        // if per-batch commits work.
        config.set(config.getEmitterConfigKeys().get(0), SolrEmitter.SOLR_COMMIT_PROP, true);
        config.set(config.getEmitterConfigKeys().get(0), SolrEmitter.SOLR_COMMIT_ON_SHUTDOWN_PROP, false);
        crawl(config);

        Map<String, SolrDocument> docs = indexed();
        assertEquals(new HashSet<>(Arrays.asList(a, b)), docs.keySet());
        assertEquals(docs.keySet(), Recorder.EMITTED.keySet());
        for (Content c : Recorder.EMITTED.values()) {
            SolrDocument d = docs.get(c.getID());
            // Solr adds _version_ by itself, so it is dropped before the field names are compared
            // with the Content's.
            Set<String> names = new TreeSet<>(d.getFieldNames());
            names.remove("_version_");
            assertEquals(new TreeSet<>(c.getFieldNames()), names);
            for (Content.Field<?> f : c.getFields()) {
                // Both sides are turned into strings so the values match whatever Java type each
                // side holds them as.
                List<String> expected = new ArrayList<>();
                for (Object v : f.getValues()) {
                    expected.add(String.valueOf(v));
                }
                List<String> actual = new ArrayList<>();
                for (Object v : d.getFieldValues(f.getName())) {
                    actual.add(String.valueOf(v));
                }
                assertEquals(c.getID() + " " + f.getName(), expected, actual);
            }
        }
        assertEquals("Bee", docs.get(b).getFirstValue("title"));
        assertTrue(String.valueOf(docs.get(a).getFirstValue("body")).contains("alpha text"));
    }

    @Test
    public void deletesRemovedFilesAndTheirEmbeddedItems() throws Exception {
        // Puts an apostrophe and a space into an ID that the second crawl must later delete.
        String a = file("sub/O'Brien notes.txt", "alpha");
        String gone = file("gone.csv", "x,y\nz,w\n");
        String keep = file("keep.csv", "k,l\nm,n\n");
        String store = tmp.newFolder("store").getPath();
        CrawlConfig config = solrConfig(SolrEmitter.class.getName(), store);
        // splitCSV makes each CSV a container whose rows become items with IDs path#0 and path#1.
        config.set(config.getGlobalConfigKey(), "splitCSV", true);
        crawl(config); // commitOnShutdown
        // The CSV containers themselves are not indexed; only the text file and the four rows are.
        assertEquals(new HashSet<>(Arrays.asList(a, gone + "#0", gone + "#1", keep + "#0", keep + "#1")), indexed().keySet());

        new File(a).delete();
        new File(gone).delete();
        // The same store makes this a second crawl of known items: the two removed files give 3
        // deleted items, the text file and both rows of gone.csv.
        Map<String, Long> counts = crawl(config);
        assertEquals(new HashSet<>(Arrays.asList(a, gone + "#0", gone + "#1")), new HashSet<>(Recorder.DELETED));
        assertEquals(3L, counts.get("deletedItems").longValue());
        assertEquals(new HashSet<>(Arrays.asList(keep + "#0", keep + "#1")), indexed().keySet());

        // Deleting a container's ID deletes its embedded items too
        SolrEmitter emitter = new SolrEmitter();
        // A direct instance from the same emitter key; shutdown comes before the query, as in the
        // crawls above, whose documents became visible without per-batch commits.
        emitter.init(config.new View<>(config.getEmitterConfigKeys().get(0)));
        // Only the container ID keep is passed, yet keep#0 and keep#1 must both disappear.
        emitter.delete(Collections.singletonList(keep));
        emitter.shutdown();
        assertEquals(Collections.emptySet(), indexed().keySet());
    }

    @Test
    public void onlySolrEmitterChecksTheURLAndSolrCloudEmitterEmitsLikeIt() throws Exception {
        String a = file("a.txt", "alpha");
        CrawlConfig bad = solrConfig(SolrEmitter.class.getName(), null);
        // A URL that cannot be parsed, which validation must report under SOLR_URL_PROP.
        bad.set(bad.getEmitterConfigKeys().get(0), SolrEmitter.SOLR_URL_PROP, "no-scheme:/ /solr");
        try {
            bad.validateAllConfig();
            fail("malformed solrURL accepted");
        } catch (CrawlConfigException e) {
            assertTrue(e.getPropertyErrors().toString(), e.getPropertyErrors().containsKey(SolrEmitter.SOLR_URL_PROP));
        }

        CrawlConfig cloud = solrConfig(SolrCloudEmitter.class.getName(), null);
        // The same bad URL passes for the cloud emitter, which shows it does not run that check.
        cloud.set(cloud.getEmitterConfigKeys().get(0), SolrEmitter.SOLR_URL_PROP, "no-scheme:/ /solr");
        cloud.validateAllConfig();

        // A fresh config with the real URL then crawls through the cloud emitter.
        cloud = solrConfig(SolrCloudEmitter.class.getName(), null);
        cloud.validateAllConfig();
        crawl(cloud);
        assertEquals(Collections.singleton(a), indexed().keySet());
        // size is the 5-byte length of "alpha", compared as text.
        assertEquals("5", String.valueOf(indexed().get(a).getFirstValue("size")));
    }
}
