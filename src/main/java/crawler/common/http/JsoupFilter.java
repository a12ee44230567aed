package crawler.common.http;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Filters an HTML DOM in place, below each root element (by default "body" and "head"). If any
 * include selector is set, a root keeps only the elements that match one, in document order; then
 * the elements that match an exclude selector are removed.
 */
public class JsoupFilter {
    private final List<String> includes = new ArrayList<>();
    private final List<String> excludes = new ArrayList<>();
    private String[] rootTags = { "body", "head" };

    public void addIncludedFilters(String[] selectors) {
        includes.addAll(Arrays.asList(selectors));
    }

    public void addIncludedTagIDs(String[] ids) {
        for (String id : ids)
            includes.add(JsoupUtil.makeIDAttr(id));
    }

    public void addIncludedTagClasses(String[] classes) {
        for (String c : classes)
            includes.add(JsoupUtil.makeClassAttr(c));
    }

    public void addIncludedTags(String[] tags) {
        for (String t : tags)
            includes.add(JsoupUtil.makeTag(t));
    }

    public void addExcludedFilters(String[] selectors) {
        excludes.addAll(Arrays.asList(selectors));
    }

    public void addExcludedTagIDs(String[] ids) {
        for (String id : ids)
            excludes.add(JsoupUtil.makeIDAttr(id));
    }

    public void addExcludedTagClasses(String[] classes) {
        for (String c : classes)
            excludes.add(JsoupUtil.makeClassAttr(c));
    }

    public void addExcludedTags(String[] tags) {
        for (String t : tags)
            excludes.add(JsoupUtil.makeTag(t));
    }

    /**
     * A null array keeps the current root tags.
     */
    public void setFilteringRootTags(String[] rootTags) {
        if (null != rootTags)
            this.rootTags = rootTags;
    }

    /**
     * Filters the document in place. An invalid selector throws Jsoup's SelectorParseException.
     */
    public void filter(Document doc) {
        for (String rootTag : rootTags) {
            for (Element root : doc.getElementsByTag(rootTag.trim())) {
                if (!includes.isEmpty())
                    keepIncluded(root);
                if (!excludes.isEmpty()) {
                    for (Element e : root.select(String.join(", ", excludes))) {
                        if (e != root)
                            e.remove();
                    }
                }
            }
        }
    }

    private void keepIncluded(Element root) {
        Elements matched = root.select(String.join(", ", includes));
        if (matched.contains(root))
            return;
        // keep the outermost matches only; nested ones move along with their ancestor
        Map<Element, Boolean> kept = new IdentityHashMap<>();
        List<Element> outermost = new ArrayList<>();
        for (Element e : matched) {
            boolean nested = false;
            for (Element p = e.parent(); p != null && p != root; p = p.parent()) {
                if (kept.containsKey(p)) {
                    nested = true;
                    break;
                }
            }
            if (!nested) {
                kept.put(e, Boolean.TRUE);
                outermost.add(e);
            }
        }
        root.empty();
        for (Element e : outermost)
            root.appendChild(e);
    }
}
