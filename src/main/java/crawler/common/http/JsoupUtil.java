package crawler.common.http;

/**
 * Builds Jsoup CSS selectors for a tag name, an element ID or a CSS class.
 */
public final class JsoupUtil {
    private JsoupUtil() {
    }

    public static String makeTag(String tag) {
        return tag.trim();
    }

    public static String makeIDAttr(String id) {
        return "#" + id.trim();
    }

    public static String makeClassAttr(String cssClass) {
        return "." + cssClass.trim();
    }
}
