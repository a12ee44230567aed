/*
 * Checks that FileUriProvider, reading a URI list from a local file, hands out the lines in file
 * order in batches no larger than the requested count, and gives an empty list once the file is
 * used up.
 */
package crawler.fetch.uriprovider.impl;

import static org.junit.Assert.assertEquals;

import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.impl.LocalFS;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUriProviderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void handsOutLinesInOrder() throws Exception {
        File uris = tmp.newFile("uris.txt");
        Files.write(uris.toPath(), Arrays.asList("http://a/", "http://b/", "file:/c"), StandardCharsets.UTF_8);

        // No config slot holds a UriProvider, so its values ride on a view of the global key.
        CrawlConfig config = new CrawlConfig("u");
        CrawlConfig.View<?> view = config.new View<>(config.getGlobalConfigKey());
        // The FS_PROP map's "class" entry names LocalFS, so the provider's filesystem setting
        // names the local implementation while URI_FILE_PROP gives the temp file's path.
        view.setMap(FileUriProvider.FS_PROP, Collections.<String, Object>singletonMap("class", LocalFS.class.getName()));
        view.set(FileUriProvider.URI_FILE_PROP, uris.getPath());
        FileUriProvider provider = new FileUriProvider();
        provider.init(view);

        // Three lines with a batch size of 2 trace as: the first call returns two, the second
        // returns the one left, and the third returns an empty list rather than null.
        assertEquals(Arrays.asList("http://a/", "http://b/"), provider.getNextURIs(2));
        assertEquals(Arrays.asList("file:/c"), provider.getNextURIs(2));
        assertEquals(Collections.emptyList(), provider.getNextURIs(2));
    }
}
