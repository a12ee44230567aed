package crawler.common.util;

import java.util.Locale;

public final class FieldNameUtil {
    private FieldNameUtil() {
    }

    /**
     * Maps a metadata name to a field name: lower case, with every character other than an ASCII
     * letter, digit or '_' replaced by '_'. For example "Content-Type" becomes "content_type" and
     * "dc:title" becomes "dc_title".
     */
    public static String normalize(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
        }
        return sb.toString();
    }
}
