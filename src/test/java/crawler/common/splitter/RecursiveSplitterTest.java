package crawler.common.splitter;

import static crawler.common.splitter.impl.ArchiveSplitterTest.logOf;
import static crawler.common.splitter.impl.ArchiveSplitterTest.nestedZip;
import static org.junit.Assert.assertTrue;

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
        assertTrue(log, log.contains("id: " + zip + "#dir/a.txt" + nl));
        assertTrue(log, log.contains("id: " + zip + "#inner.zip#b.txt" + nl));
        assertTrue(log, !log.contains("id: " + zip + "#inner.zip" + nl));
        assertTrue(log, log.contains("Total files: 2"));
    }
}
