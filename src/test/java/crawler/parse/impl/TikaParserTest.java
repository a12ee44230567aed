/*
 * Runs a small HTML page through TikaParser configured on the parser view, then checks the body,
 * title and id fields and how MAX_CHARS_PROP cuts the body text or, with FAIL_OVERSIZED_DOCS_PROP
 * true, makes parse throw instead.
 */
package crawler.parse.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TikaParserTest {
    private static final byte[] HTML = ("<html><head><title>The title</title></head>"
            + "<body><p>Hello world, and more</p></body></html>").getBytes(StandardCharsets.UTF_8);

    /**
     * maxChars is an Object so that a null limit can be passed.
     */
    private static MutableContent parse(Object maxChars, boolean failOversized) throws Exception {
        CrawlConfig config = new CrawlConfig("p");
        config.setParser(TikaParser.class.getName());
        CrawlConfig.View<?> view = config.new View<>(config.getParserConfigKey());
        view.set(TikaParser.MAX_CHARS_PROP, maxChars);
        view.set(TikaParser.FAIL_OVERSIZED_DOCS_PROP, failOversized);
        TikaParser parser = new TikaParser();
        parser.init(view);
        MutableContent c = new MutableContent("page.html", 0L, HTML);
        parser.parse(c);
        return c;
    }

    @Test
    public void setsBodyAndMetadataAndCutsLongText() throws Exception {
        MutableContent c = parse(null, false);
        // The full body is trimmed before comparing, so whitespace around the extracted paragraph
        // text is not checked.
        assertEquals("Hello world, and more", c.getFirstString("body").trim());
        assertEquals("The title", c.getFirstString("title"));
        assertEquals("page.html", c.getFirstString("id"));

        // With a limit of 5, "Hello world, and more" keeps only its first five characters,
        // "Hello", compared untrimmed; the same limit with the fail flag set must throw.
        assertEquals("Hello", parse(5, false).getFirstString("body"));
        assertThrows(Exception.class, () -> parse(5, true));
    }
}
