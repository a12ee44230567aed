/*
 * Runs HttpLinkNormalizer.main on a file with one link per line, captures what it prints to
 * System.out and compares the lines in order.
 */
package crawler.common.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpLinkNormalizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainPrintsEachNormalizedLink() throws Exception {
        File links = tmp.newFile("links.txt");
        Files.write(links.toPath(), Arrays.asList(
                "http://example.com:80/a b/page.html?b=2&a=x%20y#frag",
                "https://example.com:8443/p%C3%A9?q=1",
                "#top",
                "ftp://example.com/file"), StandardCharsets.UTF_8);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The original stream is restored in finally, so an exception from main cannot leave later
        // output going into the buffer.
        PrintStream orig = System.out;
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            HttpLinkNormalizer.main(new String[] { links.getPath() });
        } finally {
            System.setOut(orig);
        }

        // The default port 80 is dropped, the space is encoded as %20, the query is sorted by name
        // with %20 as "+", and the fragment is removed. Port 8443 and the encoded path stay. A
        // fragment-only link and an ftp link print "null". \R accepts any line ending.
        assertEquals(Arrays.asList(
                "http://example.com/a%20b/page.html?a=x+y&b=2",
                "https://example.com:8443/p%C3%A9?q=1",
                "null",
                "null"),
                Arrays.asList(out.toString("UTF-8").split("\\R")));
    }
}
