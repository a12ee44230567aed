/*
 * Crawls a WebDAV server named by the webdav.* system properties, whose files also sit in a local
 * directory, so the test can create and change them directly. Each test works in its own new
 * folder under that directory and points the start URL at the matching path on the server. The
 * crawl config comes from SolrEmitterTest.config with WebDavFS as the fetcher's filesystem, and
 * SolrEmitterTest.crawl runs it. Results are checked through Recorder.EMITTED and the returned
 * counters. tearDown deletes the folder.
 */
package crawler.common.filesystem.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.emit.impl.SolrEmitterTest;
import crawler.emit.impl.SolrEmitterTest.Recorder;
import crawler.fetch.impl.fs.FSFetcher;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Crawls the WebDAV server at the system properties webdav.* (set by run-tests.sh).
 */
public class WebDavFSTest {
    /**
     * Read once at class load; if any of the four is null, setUp skips every test.
     */
    private static final String URL = System.getProperty("webdav.url");
    private static final String DIR = System.getProperty("webdav.dir");
    private static final String USER = System.getProperty("webdav.user");
    private static final String PASSWORD = System.getProperty("webdav.password");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private String start;

    @Before
    public void setUp() {
        // A failed assumption marks the test skipped, leaving root null so tearDown does nothing.
        Assume.assumeNotNull(URL, DIR, USER, PASSWORD);
        // A random name keeps concurrent or leftover runs from seeing each other's files.
        String name = "webdavfstest-" + UUID.randomUUID();
        root = new File(DIR, name);
        // Exactly one slash joins base and name, whether or not the base ends in "/"; the trailing
        // slash marks the start link as a folder.
        start = URL + (URL.endsWith("/") ? "" : "/") + name + "/";
    }

    @After
    public void tearDown() {
        if (null != root) {
            FileUtils.deleteQuietly(root);
        }
    }

    /**
     * Creates missing parent folders so names like "sub/deeper/d.txt" work; a repeated name
     * overwrites the file.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(root, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Configured as WebDavAndaType does: splitting off, the FS class and credentials in the fetcher's fs map. */
    private CrawlConfig config(String password) throws Exception {
        CrawlConfig config = SolrEmitterTest.config(start, tmp.getRoot().getPath(), Recorder.class.getName());
        config.set(config.getGlobalConfigKey(), "splitCSV", false);
        config.set(config.getGlobalConfigKey(), "splitArchives", false);
        Map<String, Object> fs = new HashMap<>();
        fs.put("class", WebDavFS.class.getName());
        fs.put("username", USER);
        // A parameter, so aWrongPasswordFailsValidation can pass a bad one.
        fs.put("password", password);
        config.setMap(config.getFetcherConfigKey(), FSFetcher.FS_PROP, fs);
        return config;
    }

    @Test
    public void crawlsTheFolderTreeAndLaterSkipsUnmodifiedFiles() throws Exception {
        file("a.txt", "A");
        file("b.txt", "B");
        file("sub/c.txt", "C");
        file("sub/deeper/d.txt", "D");
        CrawlConfig config = config(PASSWORD);
        // Validation runs before the crawl, so a credential or connection problem shows up as a
        // config error rather than as failed items.
        config.validateAllConfig();
        Map<String, Long> counts = SolrEmitterTest.crawl(config);
        assertEquals(new HashSet<>(Arrays.asList(start + "a.txt", start + "b.txt", start + "sub/c.txt", start + "sub/deeper/d.txt")),
                Recorder.EMITTED.keySet());
        assertEquals("C", new String(Recorder.EMITTED.get(start + "sub/c.txt").getRawContent(), StandardCharsets.UTF_8));
        assertEquals(3L, counts.get("discardedItems").longValue()); // the three folders

        // The server's last-modified has whole seconds
        File b = file("b.txt", "B2");
        // Example: a lastModified of 1000500 ms becomes (1000 + 5) * 1000 = 1005000, a whole
        // second clearly later than what the first crawl saw.
        assertTrue(b.setLastModified((b.lastModified() / 1000 + 5) * 1000));
        counts = SolrEmitterTest.crawl(config(PASSWORD));
        assertEquals(new HashSet<>(Arrays.asList(start + "b.txt")), Recorder.EMITTED.keySet());
        assertEquals("B2", new String(Recorder.EMITTED.get(start + "b.txt").getRawContent(), StandardCharsets.UTF_8));
        // Seven fetched means the four files plus the three folders; only the changed b.txt is
        // emitted.
        assertEquals(7L, counts.get("fetchedItems").longValue());
        assertEquals(6L, counts.get("discardedItems").longValue()); // the folders and three "Unmodified"
    }

    @Test
    public void aWrongPasswordFailsValidation() throws Exception {
        // Creating the folder means the start path exists, so validation can fail only because of
        // the password.
        root.mkdirs();
        try {
            config("wrong").validateAllConfig();
            fail("wrong password accepted");
        } catch (CrawlConfigException e) {
            // The error must be keyed on the fetcher's filesystem property; the map itself is the
            // failure message.
            assertTrue(e.getPropertyErrors().toString(), e.getPropertyErrors().containsKey(FSFetcher.FS_PROP));
        }
    }
}
