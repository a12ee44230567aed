/*
 * Checks that FSCrawlerContainer on the local filesystem keeps resources under home/<config id>:
 * it creates nested folders, replaces a file on a second write, reads back and tests existence,
 * and lists files as absolute paths either at the top level only or recursively.
 */
package crawler.common.container.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.impl.LocalFS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSCrawlerContainerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesReadsChecksAndListsUnderHomeAndId() throws Exception {
        String home = tmp.getRoot().getAbsolutePath();
        // The config id c1 is the subfolder under home where every resource is expected.
        FSCrawlerContainer c = new FSCrawlerContainer(FSFactory.getFS(LocalFS.class.getName(), null),
                new CrawlConfig("c1"), home);

        c.writeResource("top.txt", "old".getBytes(StandardCharsets.UTF_8));
        // A second write of the same name must replace the earlier content.
        c.writeResource("top.txt", "new".getBytes(StandardCharsets.UTF_8));
        c.writeResource("x/y/deep.txt", "d".getBytes(StandardCharsets.UTF_8));

        File top = new File(home, "c1/top.txt");
        File deep = new File(home, "c1/x/y/deep.txt");
        assertEquals("new", new String(Files.readAllBytes(top.toPath()), StandardCharsets.UTF_8));
        assertEquals("new", new String(c.readResource("top.txt"), StandardCharsets.UTF_8));
        assertEquals("d", new String(c.readResource("x/y/deep.txt"), StandardCharsets.UTF_8));
        assertTrue(c.resourceExists("x/y/deep.txt"));
        assertFalse(c.resourceExists("x/missing.txt"));

        // The non-recursive listing gives only top.txt; the folder x is not listed.
        assertArrayEquals(new String[]{top.getAbsolutePath()}, c.listAllResources(false));
        String[] all = c.listAllResources(true);
        // Sorted because the recursive listing's order is not relied upon.
        Arrays.sort(all);
        assertArrayEquals(new String[]{top.getAbsolutePath(), deep.getAbsolutePath()}, all);
    }
}
