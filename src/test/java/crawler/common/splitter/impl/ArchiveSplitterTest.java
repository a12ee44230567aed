/*
 * Tests ArchiveSplitter and provides static helpers that RecursiveSplitterTest also uses. zip and
 * tarGz build archives in memory from alternating name and content arguments, nestedZip writes a
 * zip on disk that contains another zip, and logOf captures what a main method logs. The tests
 * check that ArchiveSplitter.main lists only top-level entries, and that a stream that is not an
 * archive fails to open and is still closed.
 */
package crawler.common.splitter.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import crawler.common.EmbeddedContentContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveSplitterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A zip of (name, content) pairs; content is a String or byte[], a name ending in "/" is a
     * directory entry.
     */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            // entries must alternate name and content; with an odd length, entries[i + 1] throws
            // ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry((String) entries[i]));
                Object c = entries[i + 1];
                // Content that is not byte[] goes through toString(), so numbers work too; null
                // content throws NullPointerException.
                zos.write(c instanceof byte[] ? (byte[]) c : c.toString().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        // Runs after the try block because closing the stream writes the zip's central directory;
        // bytes taken inside the block would be an incomplete zip.
        return bos.toByteArray();
    }

    /** A gzipped tar of (name, content) pairs, as {@link #zip}, without directory entries. */
    public static byte[] tarGz(Object... entries) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the tar stream also finishes the gzip stream, so the returned bytes hold both
        // trailers.
        try (TarArchiveOutputStream tos = new TarArchiveOutputStream(new GZIPOutputStream(bos))) {
            for (int i = 0; i < entries.length; i += 2) {
                Object c = entries[i + 1];
                byte[] b = c instanceof byte[] ? (byte[]) c : c.toString().getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry e = new TarArchiveEntry((String) entries[i]);
                // A tar header needs the size before the data, so it is taken from the encoded
                // bytes, not the string length (for example, "é" is 2 bytes).
                e.setSize(b.length);
                tos.putArchiveEntry(e);
                tos.write(b);
                tos.closeArchiveEntry();
            }
        }
        return bos.toByteArray();
    }

    /** A zip holding dir/, dir/a.txt and inner.zip (which holds b.txt). */
    public static File nestedZip(File dir) throws IOException {
        File f = new File(dir, "arc.zip");
        // "dir/" with empty content becomes a directory entry; the content of inner.zip is a
        // second call to zip.
        Files.write(f.toPath(), zip("dir/", "", "dir/a.txt", "A", "inner.zip", zip("b.txt", "B")));
        return f;
    }

    /** Runs a main and returns what it logged (slf4j-simple writes to the current System.err). */
    public static String logOf(ThrowingMain main, String arg) throws Exception {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream orig = System.err;
        // Auto-flush is on, so every log line reaches the buffer; the original stream is restored
        // even if main throws.
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            main.main(new String[] { arg });
        } finally {
            System.setErr(orig);
        }
        return err.toString("UTF-8");
    }

    /**
     * Lets main methods that throw checked exceptions be passed as method references.
     */
    public interface ThrowingMain {
        void main(String[] args) throws Exception;
    }

    @Test
    public void mainListsTopLevelEntries() throws Exception {
        String zip = nestedZip(tmp.getRoot()).getPath();
        String log = logOf(ArchiveSplitter::main, zip);
        String nl = System.lineSeparator();
        // ArchiveSplitter puts the entry name right after the archive path with no "#"; the total
        // of 2 is dir/a.txt and inner.zip, without the directory entry.
        assertTrue(log, log.contains("id: " + zip + "dir/a.txt" + nl));
        assertTrue(log, log.contains("id: " + zip + "inner.zip" + nl));
        // No b.txt means the splitter did not go into inner.zip.
        assertFalse(log, log.contains("b.txt"));
        assertTrue(log, log.contains("Total files: 2"));
    }

    @Test
    public void aNonArchiveFailsToOpenAndItsStreamIsClosed() throws Exception {
        AtomicBoolean closed = new AtomicBoolean();
        // close is overridden only to record that it was called.
        ByteArrayInputStream text = new ByteArrayInputStream("not an archive".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed.set(true);
            }
        };
        // The name ends in .zip, so the failure must come from the content; the stream is handed
        // over through a supplier.
        EmbeddedContentContainer ecc = new ArchiveSplitter().split("notes.zip", null, () -> text, null);
        try {
            ecc.open();
            fail("opened a non-archive");
        } catch (ArchiveException expected) {
        }
        // The stream must be closed even though open failed.
        assertTrue(closed.get());
        // close after a failed open must not throw.
        ecc.close();
    }
}
