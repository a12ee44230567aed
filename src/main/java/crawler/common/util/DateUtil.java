package crawler.common.util;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public final class DateUtil {
    public static final String RFC2822_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private DateUtil() {
    }

    /**
     * Returns a new formatter for HTTP dates (e.g. "Sun, 06 Nov 1994 08:49:37 GMT"), in GMT.
     * SimpleDateFormat is not thread-safe, so callers keep one per thread.
     */
    public static SimpleDateFormat getRFC2822DateFormatter() {
        SimpleDateFormat f = new SimpleDateFormat(RFC2822_DATE_PATTERN, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }
}
