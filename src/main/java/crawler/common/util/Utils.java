package crawler.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers shared by the crawler: queues, futures, threads, byte arrays and URLs. Interrupts
 * are never thrown on: the thread's interrupt flag is restored and the call returns.
 */
public final class Utils {
    private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

    public static final String NEWLINE = System.lineSeparator();

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    // characters left as they are by encodeURL, besides ASCII letters and digits
    private static final String LEGAL_URL_CHARS = "-._~!$&'()*+,;=:@/?%";

    private Utils() {
    }

    public static byte[] compress(byte[] b) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(b);
        }
        return bos.toByteArray();
    }

    public static byte[] decompress(byte[] b) throws IOException {
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(b))) {
            return gz.readAllBytes();
        }
    }

    /**
     * Writes the count, then each string as its length and its UTF-16 chars, so that any string
     * (even one with unpaired surrogates) comes back unchanged.
     */
    public static byte[] stringArrayToByteArray(String[] a) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bos)) {
            out.writeInt(a.length);
            for (String s : a) {
                out.writeInt(s.length());
                out.writeChars(s);
            }
        }
        return bos.toByteArray();
    }

    public static String[] byteArrayToStringArray(byte[] b) throws IOException {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(b))) {
            String[] a = new String[in.readInt()];
            for (int i = 0; i < a.length; i++) {
                char[] c = new char[in.readInt()];
                for (int j = 0; j < c.length; j++)
                    c[j] = in.readChar();
                a[i] = new String(c);
            }
            return a;
        }
    }

    /**
     * Waits up to timeoutMS for an element; null on timeout or interrupt.
     */
    public static <T> T dequeue(BlockingQueue<T> queue, long timeoutMS) {
        try {
            return queue.poll(timeoutMS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            handleInterrupt(e);
            return null;
        }
    }

    /**
     * Takes an element without waiting; null if the queue is empty.
     */
    public static <T> T dequeue(BlockingQueue<T> queue) {
        return queue.poll();
    }

    public static <T> void enqueue(BlockingQueue<T> queue, T t) {
        try {
            queue.put(t);
        } catch (InterruptedException e) {
            handleInterrupt(e);
        }
    }

    /**
     * Returns the result of the future; a failure of the task, or an interrupt, is rethrown
     * unchecked.
     */
    public static <T> T getFuture(Future<T> f) {
        try {
            return f.get();
        } catch (InterruptedException e) {
            handleInterrupt(e);
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException)
                throw (RuntimeException) cause;
            if (cause instanceof Error)
                throw (Error) cause;
            throw new RuntimeException(cause);
        }
    }

    public static void handleInterrupt(InterruptedException e) {
        Thread.currentThread().interrupt();
        LOG.debug("Thread '{}' interrupted", Thread.currentThread().getName(), e);
    }

    /**
     * Blocks until the executor has terminated; the caller has already shut it down.
     */
    public static void waitForTermination(ExecutorService exec) {
        try {
            while (!exec.awaitTermination(1, TimeUnit.SECONDS)) {
                // keep waiting
            }
        } catch (InterruptedException e) {
            handleInterrupt(e);
        }
    }

    /**
     * Joins the thread; a thread never joins itself.
     */
    public static void doThreadJoin(Thread t) {
        if (t == Thread.currentThread())
            return;
        try {
            t.join();
        } catch (InterruptedException e) {
            handleInterrupt(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            handleInterrupt(e);
        }
    }

    /**
     * @param startNanos a value of System.nanoTime()
     * @return true once more than timeoutMS milliseconds have passed since startNanos
     */
    public static boolean timeout(long startNanos, long timeoutMS) {
        return System.nanoTime() - startNanos > timeoutMS * 1000000L;
    }

    /**
     * Indents every line of s by n tabs.
     */
    public static String tab(String s, int n) {
        return s.replaceAll("(?m)^", "\t".repeat(n));
    }

    /**
     * Percent-encodes (as UTF-8) the characters that may not appear in a URL path or query. Legal
     * characters, '%' included, are kept, so escapes already present are not encoded twice.
     */
    public static String encodeURL(String url) {
        StringBuilder sb = new StringBuilder(url.length());
        for (int i = 0; i < url.length(); ) {
            int cp = url.codePointAt(i);
            int len = Character.charCount(cp);
            if (cp < 128 && (Character.isLetterOrDigit(cp) || LEGAL_URL_CHARS.indexOf(cp) >= 0)) {
                sb.append((char) cp);
            } else {
                for (byte b : url.substring(i, i + len).getBytes(StandardCharsets.UTF_8))
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
            }
            i += len;
        }
        return sb.toString();
    }

    /**
     * Returns a callable that hands back the given stream itself, not a copy.
     */
    public static Callable<InputStream> getInputStreamCallable(final InputStream is) {
        return () -> is;
    }
}
