/*
 * Checks that the filesystem emitter writes each content item as one file, named by the MD5 hex of
 * its ID plus the format's extension, and spreads the files over numbered sub-folders. The emitter
 * helper builds a view for a single emitter backed by LocalFS, allows at most two files per
 * sub-directory, and then calls init. The content helper makes items with an empty body and one
 * title field, and read decodes a file as UTF-8. The test emits three items as JSON to see a
 * two-then-one split and the stored fields, then one item as txt to see its "name: value" layout.
 */
package crawler.emit.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import crawler.common.Content;
import crawler.common.MutableContent;
import crawler.common.config.CrawlConfig;
import crawler.common.filesystem.impl.LocalFS;
import crawler.common.util.JsonUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSEmitterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static FSEmitter emitter(File dir, String format) throws Exception {
        CrawlConfig config = new CrawlConfig("e");
        // setEmitters returns the emitter config keys, and the first key scopes this view to the
        // one emitter.
        CrawlConfig.View<?> view = config.new View<>(config.setEmitters(FSEmitter.class.getName()).get(0));
        view.setMap(FSEmitter.FS_PROP, Collections.<String, Object>singletonMap("class", LocalFS.class.getName()));
        view.set(FSEmitter.DIRECTORY_PROP, dir.getPath());
        view.set(FSEmitter.FORMAT_PROP, format);
        // A cap of 2 forces the third of three items into a second sub-folder; every property is
        // set before init so the emitter sees it.
        view.set(FSEmitter.MAX_FILES_PER_SUB_DIRECTORY_PROP, 2);
        FSEmitter emitter = new FSEmitter();
        emitter.init(view);
        return emitter;
    }

    private static Content content(String id) {
        MutableContent c = new MutableContent(id, 0L, new byte[0]);
        c.setString("title", "Title of " + id);
        return c;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesOneFilePerContentInNumberedSubFolders() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        emitter(out, "json").emit(Arrays.asList(content("a"), content("b"), content("c")));

        File[] subs = out.listFiles();
        // listFiles gives no order, so sorting puts the _0 folder before the _1 folder.
        Arrays.sort(subs);
        assertEquals(2, subs.length);
        // The first folder ends in _0 after digits, and the second must share that prefix with _1,
        // e.g. 17_0 and then 17_1.
        assertTrue(subs[0].getName(), subs[0].getName().matches("\\d+_0"));
        assertEquals(subs[0].getName().replace("_0", "_1"), subs[1].getName());
        String[] first = subs[0].list();
        Arrays.sort(first);
        // Both sides are sorted because listing order is unspecified; a and b fill the first
        // folder, and c alone goes to the second.
        String[] expected = { DigestUtils.md5Hex("a") + ".json", DigestUtils.md5Hex("b") + ".json" };
        Arrays.sort(expected);
        assertEquals(Arrays.asList(expected), Arrays.asList(first));
        assertEquals(Arrays.asList(DigestUtils.md5Hex("c") + ".json"), Arrays.asList(subs[1].list()));

        // The JSON file carries the ID as an "id" field next to the title.
        Map<?, ?> json = JsonUtil.fromJson(read(new File(subs[1], DigestUtils.md5Hex("c") + ".json")), Map.class);
        assertEquals("c", json.get("id"));
        assertEquals("Title of c", json.get("title"));

        File txtOut = new File(tmp.getRoot(), "txt");
        emitter(txtOut, "txt").emit(Arrays.asList(content("d")));
        // One emitted item makes one sub-folder, so the first listed entry holds it.
        File txt = new File(txtOut.listFiles()[0], DigestUtils.md5Hex("d") + ".txt");
        assertTrue(read(txt), read(txt).contains("id: d") && read(txt).contains("title: Title of d"));
    }
}
