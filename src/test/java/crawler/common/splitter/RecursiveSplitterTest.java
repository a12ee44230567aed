/*
 * Runs RecursiveSplitter.main on a zip and on a tar.gz that each hold a nested archive, and checks
 * the log captured by ArchiveSplitterTest.logOf.
 */
package crawler.common.splitter;

import static crawler.common.splitter.impl.ArchiveSplitterTest.logOf;
import static crawler.common.splitter.impl.ArchiveSplitterTest.nestedZip;
import static crawler.common.splitter.impl.ArchiveSplitterTest.tarGz;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RecursiveSplitterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mainListsNestedEntries() throws Exception {
        String zip = nestedZip(tmp.getRoot()).getPath();
        String log = logOf(RecursiveSplitter::main, zip);
        String nl = System.lineSeparator();
        // Ids join the archive path and the entry path with "#", and each nested level adds
        // another "#".
        assertTrue(log, log.contains("id: " + zip + "#dir/a.txt" + nl));
        assertTrue(log, log.contains("id: " + zip + "#inner.zip#b.txt" + nl));
        // The nested archive is not listed as an entry itself, and the dir/ entry is not counted,
        // so the total is 2.
        assertTrue(log, !log.contains("id: " + zip + "#inner.zip" + nl));
        assertTrue(log, log.contains("Total files: 2"));

        File tgz = new File(tmp.getRoot(), "pack.tar.gz");
        // The content of nested.tgz is itself tarGz bytes; the total of 3 counts t1.txt,
        // sub/t2.txt and deep.txt.
        Files.write(tgz.toPath(), tarGz("t1.txt", "T1", "sub/t2.txt", "T2", "nested.tgz", tarGz("deep.txt", "D")));
        log = logOf(RecursiveSplitter::main, tgz.getPath());
        for (String entry : new String[] { "#t1.txt", "#sub/t2.txt", "#nested.tgz#deep.txt" }) {
            assertTrue(log, log.contains("id: " + tgz.getPath() + entry + nl));
        }
        assertTrue(log, log.contains("Total files: 3"));
    }
}
