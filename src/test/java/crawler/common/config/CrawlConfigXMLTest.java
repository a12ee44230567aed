/*
 * Checks that the XML crawler config parses into a CrawlConfig, comes through a write and re-parse
 * unchanged as seen through its views, and rejects a crawler with no id or with an unknown
 * element. summary reads the id, start links, fetch threads, component classes and fetcher and
 * emitter settings through views into one list, so two configs can be compared with a single
 * equals.
 */
package crawler.common.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import crawler.control.CrawlController;
import crawler.crawldb.Store;
import crawler.emit.impl.FSEmitter;
import crawler.fetch.impl.fs.FSFetcher;
import crawler.parse.impl.TikaParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class CrawlConfigXMLTest {
    /** parseXML only loads component classes; it never creates them. */
    abstract static class Controller implements CrawlController {
    }

    abstract static class DBStore implements Store {
    }

    /**
     * The crawler id c1 becomes the key of the parsed map; startLinks holds a value list, and the
     * fetcher nests an fs element that reads back as a map holding only its class.
     */
    private static final String XML = "<config><crawler id='c1'>"
            + "<startLinks><value>/data/a</value><value>/data/b</value></startLinks>"
            + "<fetchThreads>3</fetchThreads>"
            + "<crawlController class='" + Controller.class.getName() + "'/>"
            + "<crawlDBStore class='" + DBStore.class.getName() + "'/>"
            + "<fetcher class='crawler.fetch.impl.fs.FSFetcher'><maxSizeBytes>1000</maxSizeBytes>"
            + "<fs class='crawler.common.filesystem.impl.LocalFS'/></fetcher>"
            + "<parser class='crawler.parse.impl.TikaParser'/>"
            + "<emitters><emitter class='crawler.emit.impl.FSEmitter'>"
            + "<directory>out</directory><format>txt</format></emitter></emitters>"
            + "</crawler></config>";

    private static Map<String, CrawlConfig> parse(String xml) throws Exception {
        // The result maps each crawler id to its config.
        return CrawlConfigXML.parseXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /** The values read through views, for comparing two configs. */
    private static List<Object> summary(CrawlConfig c) {
        CrawlConfig.View<?> global = c.new View<>(c.getGlobalConfigKey());
        CrawlConfig.View<?> fetcher = c.new View<>(c.getFetcherConfigKey());
        // Only the first emitter is inspected; the number of emitters is compared separately.
        CrawlConfig.View<?> emitter = c.new View<>(c.getEmitterConfigKeys().get(0));
        return Arrays.asList(c.getID(), Arrays.asList(global.getStringArray("startLinks")), c.getGlobalInteger("fetchThreads"),
                c.getCrawlControllerConfigKey().getComponentClass(), c.getCrawlDBStoreConfigKey().getComponentClass(),
                fetcher.getConfigKey().getComponentClass(), fetcher.getInteger(FSFetcher.MAX_SIZE_BYTES_PROP), fetcher.getMap("fs"),
                c.getParserConfigKey().getComponentClass(), c.getEmitterConfigKeys().size(),
                emitter.getConfigKey().getComponentClass(), emitter.getString("directory"), emitter.getString("format"));
    }

    @Test
    public void parsesWritesAndReparses() throws Exception {
        CrawlConfig c = parse(XML).get("c1");
        // fetchThreads 3 and maxSizeBytes 1000 must come back as integers, not strings.
        assertEquals(Arrays.asList("c1", Arrays.asList("/data/a", "/data/b"), 3, Controller.class, DBStore.class,
                FSFetcher.class, 1000, Collections.singletonMap("class", "crawler.common.filesystem.impl.LocalFS"),
                TikaParser.class, 1, FSEmitter.class, "out", "txt"), summary(c));
        assertArrayEquals(new String[] { "/data/a", "/data/b" }, c.getGlobalStringArray("startLinks"));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the parse result back as XML and parses that text again; equal summaries show
        // nothing read through the views is lost.
        CrawlConfigXML.writeNode(CrawlConfigXML.makeXML(parse(XML)), out, true);
        CrawlConfig again = parse(out.toString("UTF-8")).get("c1");
        assertEquals(summary(c), summary(again));
    }

    @Test
    public void rejectsMissingIdAndUnknownElement() {
        // Dropping the id attribute must fail, and so must an element the config does not know,
        // inserted before fetchThreads.
        assertThrows(CrawlConfigXMLException.class, () -> parse(XML.replace(" id='c1'", "")));
        assertThrows(CrawlConfigXMLException.class, () -> parse(XML.replace("<fetchThreads>3", "<bogus>3</bogus><fetchThreads>3")));
    }
}
