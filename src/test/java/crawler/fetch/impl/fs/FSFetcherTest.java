/*
 * Calls FSFetcher directly, without a crawl, on files in a temporary folder. setUp builds a
 * fetcher view with LocalFS, a size window of 2 to 10 bytes and global CSV and archive splitting,
 * then calls init. The tests check the discard messages for a directory and for unmodified, too
 * large and too small files. They also check the fields of a fetched file and the embedded items
 * of a CSV file and a nested zip. The items helper reads those items by opening the container,
 * draining it and closing it even on error.
 */
package crawler.fetch.impl.fs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import crawler.common.Content;
import crawler.common.EmbeddedContent;
import crawler.common.EmbeddedContentContainer;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.impl.LocalFS;
import crawler.common.splitter.impl.ArchiveSplitterTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSFetcherTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FSFetcher fetcher;
    private String dir;

    @Before
    public void setUp() throws Exception {
        // Real path so the expected IDs match the paths the fetcher gives for these files.
        dir = tmp.getRoot().toPath().toRealPath().toString();
        CrawlConfig config = new CrawlConfig("fs");
        config.setFetcher(FSFetcher.class.getName());
        config.set(config.getGlobalConfigKey(), "splitCSV", true);
        // splitArchives and the minimum size are given as strings, while splitCSV and the maximum
        // are typed, so both forms must be read.
        config.set(config.getGlobalConfigKey(), "splitArchives", "true");
        CrawlConfig.View<?> view = config.new View<>(config.getFetcherConfigKey());
        view.setMap(FSFetcher.FS_PROP, Collections.<String, Object>singletonMap("class", LocalFS.class.getName()));
        // With this window, "hello" (5 bytes) passes, "x" (1 byte) is too small and the 19-byte
        // text is too large.
        view.set(FSFetcher.MAX_SIZE_BYTES_PROP, 10);
        view.set(FSFetcher.MIN_SIZE_BYTES_PROP, "2");
        fetcher = new FSFetcher();
        fetcher.init(view);
    }

    private String file(String name, String text) throws Exception {
        return Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    public void fetchesDirectoriesAndFiles() throws Exception {
        String a = file("a.txt", "hello");
        String big = file("big.txt", "more than ten bytes");
        String small = file("small.txt", "x");

        // A directory is discarded but yields its entries as links, here in name order.
        Content d = fetcher.fetch(dir, 0L, null);
        assertEquals("Directory", d.getDiscardMessage());
        assertEquals(Arrays.asList(a, big, small), new ArrayList<>(d.getLinks()));

        Content c = fetcher.fetch(a, 0L, null);
        assertNull(c.getDiscardMessage());
        assertArrayEquals("hello".getBytes(StandardCharsets.UTF_8), c.getRawContent());
        assertEquals(a, c.getFirstString("id"));
        assertEquals(5L, c.getFirstLong("size").longValue());
        // The lastmodified field equals the content's own last-modified time.
        assertEquals(c.getLastModified(), c.getFirstLong("lastmodified").longValue());
        assertEquals(Files.getOwner(new File(a).toPath()).getName(), c.getFirstString("owner"));

        // Passing the file's own time as the known modification time makes it Unmodified.
        assertEquals("Unmodified", fetcher.fetch(a, c.getLastModified(), null).getDiscardMessage());
        assertEquals("Too large", fetcher.fetch(big, 0L, null).getDiscardMessage());
        assertEquals("Too small", fetcher.fetch(small, 0L, null).getDiscardMessage());
    }

    @Test
    public void splitsCSVAndNestedArchives() throws Exception {
        String csv = file("rows.csv", "a,b\nc,d\n");
        // The helper writes a zip holding dir/a.txt and inner.zip, which in turn holds b.txt.
        String zip = ArchiveSplitterTest.nestedZip(new File(dir)).getPath();

        Content c = fetcher.fetch(csv, 0L, null);
        assertEquals("Container", c.getDiscardMessage());
        List<EmbeddedContent> rows = items(c.getEmbeddedContent());
        // Row IDs are the path, '#' and the zero-based row index; columns are named by index, so
        // column "0" of row 1 is c.
        assertEquals(Arrays.asList(csv + "#0", csv + "#1"), ids(rows));
        assertEquals("c", rows.get(1).getFirstString("0"));

        Content z = fetcher.fetch(zip, 0L, null);
        assertEquals("Container", z.getDiscardMessage());
        List<EmbeddedContent> entries = items(z.getEmbeddedContent());
        // Entries of nested archives chain another '#', e.g. zip#inner.zip#b.txt.
        assertEquals(Arrays.asList(zip + "#dir/a.txt", zip + "#inner.zip#b.txt"), ids(entries));
        assertArrayEquals("B".getBytes(StandardCharsets.UTF_8), entries.get(1).getRawContent());
    }

    private static List<EmbeddedContent> items(EmbeddedContentContainer ecc) throws Exception {
        List<EmbeddedContent> l = new ArrayList<>();
        // open must come before hasNext and next, and close runs in finally.
        ecc.open();
        try {
            while (ecc.hasNext()) {
                l.add(ecc.next());
            }
        } finally {
            ecc.close();
        }
        return l;
    }

    private static List<String> ids(List<EmbeddedContent> l) {
        List<String> ids = new ArrayList<>();
        for (EmbeddedContent ec : l) {
            ids.add(ec.getID());
        }
        return ids;
    }
}
