/*
 * Holds one crawler's setup: a Key for each component slot, recording its role and a class loaded
 * by name; a map of set values for each key; and per-class defaults read from @Property
 * annotations and cached on first use. Every lookup goes through get, which falls back from the
 * set value to the class default and turns Property.EMPTY into null. The View inner class binds
 * that lookup to one key and coerces values. The component setters must run before
 * validateAllConfig or buildCrawler, which create components reflectively and hand each a View of
 * its own key. Global values also drive the splitter and a cached link checker.
 */
package crawler.common.config;

import crawler.Crawler;
import crawler.common.Component;
import crawler.common.ComponentInitException;
import crawler.common.LinkChecker;
import crawler.common.LinkRewriter;
import crawler.common.config.annotations.Property;
import crawler.common.container.CrawlerContainer;
import crawler.common.splitter.RecursiveSplitter;
import crawler.common.splitter.Splitter;
import crawler.common.splitter.impl.ArchiveSplitter;
import crawler.common.splitter.impl.CSVSplitter;
import crawler.control.CrawlController;
import crawler.crawldb.Store;
import crawler.emit.Emitter;
import crawler.fetch.Fetcher;
import crawler.parse.Parser;
import crawler.transform.Transformer;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The configuration of one crawler: its components (by class name), their properties, and the
 * global properties declared on {@link Crawler}. Each component's properties are reached through a
 * {@link Key}; a {@link View} reads them with the component class's {@code @Property} defaults.
 */
public class CrawlConfig {

    /**
     * Identifies one component slot of the config and its class.
     */
    public static class Key<T> {
        private final String role;
        private final Class<? extends T> componentClass;

        /**
         * Keys come only from makeKey or the global key field. Key does not override equals or
         * hashCode, so two keys with the same role and class are separate entries in values;
         * callers must reuse the key a setter returned.
         */
        private Key(String role, Class<? extends T> componentClass) {
            this.role = role;
            this.componentClass = componentClass;
        }

        public Class<? extends T> getComponentClass() {
            return componentClass;
        }

        public String getRole() {
            return role;
        }

        @Override
        public String toString() {
            // Gives "role(fully.qualified.ClassName)", the form used in the ComponentInitException
            // messages of newInstance.
            return role + "(" + componentClass.getName() + ")";
        }
    }

    /**
     * The properties of one key, with the defaults of the key's component class.
     */
    public class View<T> {
        private final Key<T> key;

        /**
         * A View holds no values of its own: reads and writes go straight to the enclosing config,
         * so a change made through one View is seen by every View of the same key.
         */
        public View(Key<T> key) {
            this.key = key;
        }

        public Key<T> getConfigKey() {
            return key;
        }

        public CrawlConfig getFullConfig() {
            return CrawlConfig.this;
        }

        /**
         * @return the value set, else the default; Property.EMPTY reads as null
         */
        public Object get(String name) {
            return CrawlConfig.this.get(key, name);
        }

        public void set(String name, Object value) {
            CrawlConfig.this.set(key, name, value);
        }

        public String getString(String name) {
            Object o = get(name);
            return null == o ? null : o.toString();
        }

        public boolean getBoolean(String name) {
            // An unset property with no default reads as false, through toBoolean's null case.
            return toBoolean(get(name));
        }

        public int getInteger(String name) {
            // An unset property with no default reads as 0; a text value that is not an integer
            // throws NumberFormatException.
            return toInteger(get(name));
        }

        public String[] getStringArray(String name) {
            return toStringArray(get(name));
        }

        public void setStringArray(String name, String[] values) {
            set(name, values);
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> getMap(String name) {
            // Unchecked cast: a value that is not a map fails with ClassCastException at the
            // caller's use, not here.
            return (Map<String, Object>) get(name);
        }

        public void setMap(String name, Map<String, Object> map) {
            // Goes through the outer setMap, which stores an unmodifiable copy, so later edits to
            // the caller's map are not seen.
            CrawlConfig.this.setMap(key, name, map);
        }

        /**
         * @return the number of threads of this component's stage
         */
        public int getThreadCount() {
            // The parser and every transformer share the parseThreads count; the controller and
            // the store get 1. For example, with parseThreads 4 a transformer's view returns 4.
            switch (key.getRole()) {
                case "fetcher":
                    return getGlobalInteger("fetchThreads");
                case "parser":
                case "transformer":
                    return getGlobalInteger("parseThreads");
                case "emitter":
                    return getGlobalInteger("emitThreads");
                default:
                    return 1;
            }
        }

        public boolean getGlobalBoolean(String name) {
            return CrawlConfig.this.getGlobalBoolean(name);
        }

        public String[] getGlobalStringArray(String name) {
            return toStringArray(CrawlConfig.this.get(globalKey, name));
        }

        public void setGlobalStringArray(String name, String[] values) {
            // Writing a global value this way also clears the cached link checker, because the
            // outer set checks for the global key.
            CrawlConfig.this.set(globalKey, name, values);
        }

        public boolean hasSplitter() {
            return CrawlConfig.this.hasSplitter();
        }

        public Splitter getSplitter() {
            return CrawlConfig.this.getSplitter();
        }

        public boolean hasLinkChecker() {
            return CrawlConfig.this.hasLinkChecker();
        }

        public LinkChecker getLinkChecker() {
            return CrawlConfig.this.getLinkChecker();
        }

        public CrawlerContainer getContainer() {
            return CrawlConfig.this.getContainer();
        }
    }

    private final String id;
    private final Key<Crawler> globalKey = new Key<>("global", Crawler.class);
    /**
     * The slot keys stay null until their setters run; buildCrawler requires the controller,
     * store, fetcher and emitter keys.
     */
    private Key<CrawlController> crawlControllerKey;
    private Key<Store> crawlDBStoreKey;
    private Key<Fetcher> fetcherKey;
    private Key<Parser> parserKey;
    private List<Key<Transformer>> transformerKeys;
    private List<Key<Emitter>> emitterKeys;
    /**
     * ConcurrentHashMap rejects null values, which is why set removes an entry instead of storing
     * null.
     */
    private final Map<Key<?>, Map<String, Object>> values = new ConcurrentHashMap<>();
    private final Map<Class<?>, Map<String, Object>> defaults = new ConcurrentHashMap<>();
    private CrawlerContainer container;
    private LinkRewriter linkRewriter;
    /**
     * A lazily built cache that set clears on any global change. It is volatile so a checker built
     * on one thread is seen by others; two threads may each build one, and the last write wins.
     */
    private volatile LinkChecker linkChecker;

    public CrawlConfig(String id) throws CrawlConfigException {
        // Both null and empty IDs are rejected before anything else is stored.
        if (null == id || id.isEmpty()) {
            throw new CrawlConfigException("id", "A crawler ID is required");
        }
        this.id = id;
    }

    public String getID() {
        return id;
    }

    // COMPONENTS

    public Key<CrawlController> setCrawlController(String className) throws CrawlConfigException {
        // Calling a setter again makes a new Key object, so values stored under the old key are no
        // longer reached through the slot.
        return crawlControllerKey = makeKey("crawlController", className, CrawlController.class);
    }

    public Key<Store> setCrawlDBStore(String className) throws CrawlConfigException {
        return crawlDBStoreKey = makeKey("crawlDBStore", className, Store.class);
    }

    public Key<Fetcher> setFetcher(String className) throws CrawlConfigException {
        return fetcherKey = makeKey("fetcher", className, Fetcher.class);
    }

    public Key<Parser> setParser(String className) throws CrawlConfigException {
        return parserKey = makeKey("parser", className, Parser.class);
    }

    /**
     * Keys keep the order of the class names, which becomes the transformer order in buildCrawler.
     * A second call replaces the whole list, and no names give an empty list.
     */
    public List<Key<Transformer>> setTransformers(String... classNames) throws CrawlConfigException {
        List<Key<Transformer>> keys = new ArrayList<>();
        for (String className : classNames) {
            keys.add(makeKey("transformer", className, Transformer.class));
        }
        return transformerKeys = keys;
    }

    public List<Key<Emitter>> setEmitters(String... classNames) throws CrawlConfigException {
        List<Key<Emitter>> keys = new ArrayList<>();
        for (String className : classNames) {
            keys.add(makeKey("emitter", className, Emitter.class));
        }
        return emitterKeys = keys;
    }

    public Key<Crawler> getGlobalConfigKey() {
        return globalKey;
    }

    public Key<CrawlController> getCrawlControllerConfigKey() {
        return crawlControllerKey;
    }

    public Key<Store> getCrawlDBStoreConfigKey() {
        return crawlDBStoreKey;
    }

    public Key<Fetcher> getFetcherConfigKey() {
        return fetcherKey;
    }

    public Key<Parser> getParserConfigKey() {
        return parserKey;
    }

    public List<Key<Transformer>> getTransformerConfigKeys() {
        return transformerKeys;
    }

    public List<Key<Emitter>> getEmitterConfigKeys() {
        return emitterKeys;
    }

    public void setContainer(CrawlerContainer container) {
        this.container = container;
    }

    public CrawlerContainer getContainer() {
        return container;
    }

    // PROPERTIES

    /**
     * @return true only for a value set (never for a default)
     */
    public boolean containsProperty(Key<?> key, String name) {
        // Looks only at set values, so a property that has only a class default returns false.
        Map<String, Object> m = values.get(key);
        return null != m && m.containsKey(name);
    }

    /**
     * Sets a value; a null value unsets it.
     */
    public void set(Key<?> key, String name, Object value) {
        // The inner map is created even when the call only unsets a value.
        Map<String, Object> m = values.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
        if (null == value) {
            m.remove(name);
        } else {
            m.put(name, value);
        }
        // Global values include the start links, schemes and tree options the checker is built
        // from, so it is dropped here and rebuilt by the next getLinkChecker. Identity comparison
        // works because there is one global key object.
        if (key == globalKey) {
            linkChecker = null;
        }
    }

    /**
     * Replaces the whole map.
     */
    public void setMap(Key<?> key, String name, Map<String, ?> map) {
        set(key, name, null == map ? null : Collections.unmodifiableMap(new HashMap<String, Object>(map)));
    }

    /**
     * A set value wins; otherwise the class default is used. Property.EMPTY is mapped to null
     * after this fallback, so setting EMPTY explicitly hides a default: for a default of "10",
     * setting EMPTY makes get return null.
     */
    Object get(Key<?> key, String name) {
        Map<String, Object> m = values.get(key);
        Object o = (null == m) ? null : m.get(name);
        if (null == o) {
            o = getDefaults(key.getComponentClass()).get(name);
        }
        return Property.EMPTY.equals(o) ? null : o;
    }

    private Map<String, Object> getDefaults(Class<?> clazz) {
        // Defaults are read once per class. The checked PropertyException cannot leave the lambda,
        // so it is rethrown unchecked. No mapping is stored when it fails, so later calls try
        // again.
        return defaults.computeIfAbsent(clazz, c -> {
            try {
                return PropertyUtil.getAllPropertyDefaults(c);
            } catch (PropertyException e) {
                throw new IllegalStateException("Bad property defaults in " + c.getName(), e);
            }
        });
    }

    public int getGlobalInteger(String name) {
        return toInteger(get(globalKey, name));
    }

    public boolean getGlobalBoolean(String name) {
        return toBoolean(get(globalKey, name));
    }

    public String getGlobalString(String name) {
        Object o = get(globalKey, name);
        return null == o ? null : o.toString();
    }

    public String[] getGlobalStringArray(String name) {
        return toStringArray(get(globalKey, name));
    }

    // SPLITTING AND LINKS

    public boolean hasSplitter() {
        // True if either archive or CSV splitting is switched on.
        return getGlobalBoolean(Crawler.SPLIT_ARCHIVES) || getGlobalBoolean(Crawler.SPLIT_CSV);
    }

    /**
     * @return a RecursiveSplitter over the enabled splitters, or null when none is enabled
     */
    public Splitter getSplitter() {
        // Each call builds new splitter instances, with the archive splitter ahead of the CSV
        // splitter inside the RecursiveSplitter.
        List<Splitter> splitters = new ArrayList<>();
        if (getGlobalBoolean(Crawler.SPLIT_ARCHIVES)) {
            splitters.add(new ArchiveSplitter());
        }
        if (getGlobalBoolean(Crawler.SPLIT_CSV)) {
            splitters.add(new CSVSplitter(getGlobalString(Crawler.CSV_FORMAT),
                                          getGlobalBoolean(Crawler.CSV_WITH_HEADER),
                                          getGlobalString(Crawler.CSV_DELIMETER_OVERRIDE),
                                          getGlobalString(Crawler.CSV_COMMENT_OVERRIDE),
                                          getGlobalString(Crawler.CSV_CHARACTER_SET_OVERRIDE)));
        }
        return splitters.isEmpty() ? null : new RecursiveSplitter(splitters);
    }

    public boolean hasLinkChecker() {
        return null != getLinkChecker();
    }

    /**
     * @return a checker of the legal URI schemes and of the start links' trees, or null without
     *         start links
     */
    public LinkChecker getLinkChecker() {
        // The volatile field is read once into a local, so a concurrent set that clears it cannot
        // make this call return null after a checker was found or built.
        LinkChecker lc = linkChecker;
        if (null == lc) {
            // Without start links nothing is cached and null is returned, so every call reads the
            // globals again until start links are set.
            String[] startLinks = getGlobalStringArray(Crawler.START_LINKS);
            if (null != startLinks) {
                lc = linkChecker = new TreeLinkChecker(startLinks,
                        getGlobalStringArray(Crawler.LEGAL_URI_SCHEMES),
                        getGlobalBoolean(Crawler.RESTRICT_TO_TREE_ALLOW_SUBDOMAINS),
                        getGlobalBoolean(Crawler.RESTRICT_TO_TREE_USE_HOST_AND_PATH),
                        getGlobalStringArray(Crawler.RESTRICT_TO_TREE_IGNORED_HOST_PREFIXES));
            }
        }
        return lc;
    }

    public void setLinkRewriter(LinkRewriter linkRewriter) {
        this.linkRewriter = linkRewriter;
    }

    public LinkRewriter getLinkRewriter() {
        return linkRewriter;
    }

    // WHOLE CONFIG

    /**
     * Runs each component's validateConfig on a view of its own key.
     */
    public void validateAllConfig() throws CrawlConfigException {
        // Keys are checked in the order controller, store, fetcher, parser, transformers,
        // emitters, and the first failure stops the loop. Each check builds a fresh throwaway
        // instance, not the one buildCrawler later creates.
        for (Key<?> key : getComponentKeys()) {
            try {
                validate(key);
            } catch (ComponentInitException e) {
                throw new CrawlConfigException(key.getRole(), e.getMessage(), e);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void validate(Key key) throws ComponentInitException, CrawlConfigException {
        ((Component) newInstance(key)).validateConfig(new View(key));
    }

    /**
     * Creates and initializes every component, then hands the crawler and store to the controller.
     */
    public Crawler buildCrawler() throws ComponentInitException {
        // The parser and transformers are optional, and an empty emitter list passes this check.
        if (null == crawlControllerKey || null == crawlDBStoreKey || null == fetcherKey || null == emitterKeys) {
            throw new ComponentInitException("Crawler '" + id + "' needs a crawl controller, a crawl DB store, a fetcher and emitters");
        }
        // Components are created and initialized in order: store, fetcher, parser, transformers,
        // emitters, and the controller last. A failure part way through throws and leaves the
        // earlier components as they were created.
        Store store = create(crawlDBStoreKey);
        Fetcher fetcher = create(fetcherKey);
        Parser parser = (null == parserKey) ? null : create(parserKey);
        List<Transformer> transformers = new ArrayList<>();
        if (null != transformerKeys) {
            for (Key<Transformer> key : transformerKeys) {
                transformers.add(create(key));
            }
        }
        List<Emitter> emitters = new ArrayList<>();
        for (Key<Emitter> key : emitterKeys) {
            emitters.add(create(key));
        }
        CrawlController controller = create(crawlControllerKey);
        Crawler crawler = new Crawler(this, controller, fetcher, parser, transformers, emitters);
        // The controller receives the crawler and store only after the Crawler exists, because the
        // Crawler constructor needs the controller first.
        controller.setCrawlerAndStore(crawler, store);
        return crawler;
    }

    private <T> T create(Key<T> key) throws ComponentInitException {
        // Init gets a View bound to the same key, so the component reads its own properties and
        // their defaults.
        T component = newInstance(key);
        ((Component<T>) component).init(new View<>(key));
        return component;
    }

    private static <T> T newInstance(Key<T> key) throws ComponentInitException {
        try {
            // Needs a no-argument constructor it can call. Reflection failures and runtime
            // exceptions thrown by the constructor are both wrapped with the key's text.
            return key.getComponentClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new ComponentInitException("Failed to create " + key, e);
        }
    }

    private List<Key<?>> getComponentKeys() {
        List<Key<?>> keys = new ArrayList<>();
        // Arrays.asList accepts the null slots, and they are skipped here.
        for (Key<?> key : Arrays.asList(crawlControllerKey, crawlDBStoreKey, fetcherKey, parserKey)) {
            if (null != key) {
                keys.add(key);
            }
        }
        if (null != transformerKeys) {
            keys.addAll(transformerKeys);
        }
        if (null != emitterKeys) {
            keys.addAll(emitterKeys);
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    private static <T> Key<T> makeKey(String role, String className, Class<T> type) throws CrawlConfigException {
        // Classes are loaded through the thread's context class loader, or through this class's
        // loader when that is null. Passing true runs static initializers at load time.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try {
            Class<?> c = Class.forName(className, true, null == cl ? CrawlConfig.class.getClassLoader() : cl);
            // A class of the wrong type is reported as a config error under the slot's role, not
            // as a cast failure later.
            if (!type.isAssignableFrom(c)) {
                throw new CrawlConfigException(role, className + " is not a " + type.getName());
            }
            // The unchecked cast rests on the isAssignableFrom check above.
            return new Key<T>(role, (Class<? extends T>) c);
        } catch (ClassNotFoundException e) {
            throw new CrawlConfigException(role, "Unknown class: " + className, e);
        }
    }

    // VALUE COERCION: values come typed (XML) or raw (data sources)

    static boolean toBoolean(Object o) {
        // A Boolean is used as it is and null is false. Other values are parsed as trimmed text,
        // so " TRUE " gives true and "yes" gives false.
        return (o instanceof Boolean) ? (Boolean) o : null != o && Boolean.parseBoolean(o.toString().trim());
    }

    static int toInteger(Object o) {
        // Numbers go through intValue, so 2.9 becomes 2 and a long beyond the int range wraps.
        // Null gives 0, and text is trimmed and parsed, so " 8 " gives 8 and "eight" throws
        // NumberFormatException.
        return (o instanceof Number) ? ((Number) o).intValue() : (null == o ? 0 : Integer.parseInt(o.toString().trim()));
    }

    static String[] toStringArray(Object o) {
        // A String[] is returned itself, not copied, and null stays null.
        if (null == o || o instanceof String[]) {
            return (String[]) o;
        }
        List<String> l = new ArrayList<>();
        // Lists and Object arrays are converted element by element with String.valueOf, so a null
        // element becomes "null". Any other value becomes a one-element array; a comma-separated
        // string is not split.
        for (Object e : (o instanceof List) ? (List<?>) o : (o instanceof Object[]) ? Arrays.asList((Object[]) o) : Collections.singletonList(o)) {
            l.add(String.valueOf(e));
        }
        return l.toArray(new String[l.size()]);
    }

    /**
     * Legal links have a legal scheme ("*" allows any; a plain path counts as "file") and lie in
     * the tree of a start link: on its host (or a subdomain of it, if allowed), and, when host and
     * path are used, under its path. Ignored host prefixes (e.g. "www.") are cut before comparing.
     */
    private static final class TreeLinkChecker implements LinkChecker {
        /**
         * Each tree is {scheme, host with optional ":port", path ending in "/"}, built from one
         * start link.
         */
        private final List<String[]> trees = new ArrayList<>();
        private final List<String> schemes;
        private final boolean allowSubdomains;
        private final boolean useHostAndPath;
        private final String[] ignoredHostPrefixes;

        private TreeLinkChecker(String[] startLinks, String[] schemes, boolean allowSubdomains,
                                boolean useHostAndPath, String[] ignoredHostPrefixes) {
            // Null schemes give an empty list, which rejects every link in isLegalLink, since
            // neither "*" nor any scheme can match.
            this.schemes = (null == schemes) ? Collections.<String>emptyList() : Arrays.asList(schemes);
            this.allowSubdomains = allowSubdomains;
            this.useHostAndPath = useHostAndPath;
            this.ignoredHostPrefixes = (null == ignoredHostPrefixes) ? new String[0] : ignoredHostPrefixes;
            // Start links that split cannot parse are skipped; if none remain, trees is empty and
            // every link is rejected.
            for (String startLink : startLinks) {
                String[] parts = split(startLink);
                if (null != parts) {
                    // A last segment with a dot is a file, whose tree is its folder
                    String path = parts[2];
                    // "/docs/index.html" has a dotted last segment, so it becomes "/docs/".
                    // "/docs" becomes "/docs/", "/docs/" is kept, and "/" stays "/" because its
                    // last segment is empty. "/v1.2/api" becomes "/v1.2/api/", because only the
                    // last segment is tested.
                    int slash = path.lastIndexOf('/');
                    parts[2] = path.substring(slash + 1).contains(".") ? path.substring(0, slash + 1)
                            : (path.endsWith("/") ? path : path + "/");
                    trees.add(parts);
                }
            }
        }

        /**
         * @return scheme, host and path of a link, or null if it is not a URI
         */
        private String[] split(String link) {
            try {
                // Text with no "scheme:" prefix is taken as a local file path with an empty host,
                // resolved against the working directory.
                if (!link.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                    return new String[] { "file", "", new File(link).getAbsolutePath() };
                }
                // Spaces and '#' are escaped first, so the URI parser accepts raw spaces and the
                // text after '#' stays in the raw path instead of becoming a fragment.
                URI uri = new URI(link.replace(" ", "%20").replace("#", "%23"));
                String host = (null == uri.getHost()) ? "" : uri.getHost().toLowerCase();
                for (String prefix : ignoredHostPrefixes) {
                    if (host.startsWith(prefix)) {
                        host = host.substring(prefix.length());
                        break;
                    }
                }
                // A missing or empty path becomes "/", so a bare host still lies under a root tree
                // path.
                String path = (null == uri.getRawPath()) ? "/" : uri.getRawPath();
                // The port stays part of the host, so "example.com:8080" and "example.com" are
                // different trees.
                return new String[] { uri.getScheme().toLowerCase(), host + (-1 == uri.getPort() ? "" : ":" + uri.getPort()), path.isEmpty() ? "/" : path };
            } catch (Exception e) {
                // Any parse failure gives null, which makes a link illegal and drops a start link.
                return null;
            }
        }

        @Override
        public boolean isLegalLink(String link) {
            String[] parts = split(link);
            // The scheme check runs before any tree is compared; "*" in the list allows every
            // scheme.
            if (null == parts || !(schemes.contains("*") || schemes.contains(parts[0]))) {
                return false;
            }
            for (String[] tree : trees) {
                // With subdomains allowed, tree host "example.com" accepts "docs.example.com",
                // because it ends with ".example.com", but not "badexample.com".
                boolean hostOK = parts[1].equals(tree[1]) || (allowSubdomains && parts[1].endsWith("." + tree[1]));
                // A "/" is appended to the link path, so "/docs" matches tree "/docs/" but
                // "/docsx" does not. With host and path off, the host alone decides.
                if (hostOK && (!useHostAndPath || (parts[2] + "/").startsWith(tree[2]))) {
                    return true;
                }
            }
            return false;
        }
    }
}
