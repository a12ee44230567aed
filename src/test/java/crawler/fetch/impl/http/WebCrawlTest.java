/*
 * Crawls a TestWebServer site end to end and checks the IDs emitted, the requests the site
 * received and the crawl counters. RecordingEmitter keeps everything emitted or deleted in static
 * lists, cleared in setUp, because the crawl builds its own instance from the class name. config
 * wires LocalCrawlController, RAMStore, WebFetcher and the recorder to start links made absolute
 * by site.url; global and fetcher each set one property in the global or the fetcher section.
 * crawl starts the controller, polls until it stops running or 30 seconds pass, shuts it down and
 * asserts that it finished.
 */
package crawler.fetch.impl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import crawler.common.Content;
import crawler.common.CrawlStatus;
import crawler.common.LinkChecker;
import crawler.common.config.CrawlConfig;
import crawler.common.container.impl.FSCrawlerContainer;
import crawler.common.filesystem.FSFactory;
import crawler.common.filesystem.impl.LocalFS;
import crawler.control.CrawlController;
import crawler.control.impl.local.LocalCrawlController;
import crawler.crawldb.impl.RAMStore;
import crawler.emit.Emitter;
import crawler.fetch.impl.http.TestWebServer.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Web crawls end to end: WebFetcher through CrawlConfig.buildCrawler() and LocalCrawlController,
 * against a small site on 127.0.0.1.
 */
public class WebCrawlTest {

    /** Records what the crawl emits and deletes. */
    public static class RecordingEmitter implements Emitter {
        /**
         * Copy-on-write lists accept appends from crawl threads while the test streams over them.
         */
        static final List<Content> EMITTED = new CopyOnWriteArrayList<>();
        static final List<String> DELETED = new CopyOnWriteArrayList<>();

        @Override
        public void init(CrawlConfig.View<Emitter> config) {
        }

        @Override
        public void shutdown() {
        }

        @Override
        public void validateConfig(CrawlConfig.View<Emitter> testConfig) {
        }

        @Override
        public void emit(List<Content> contentList) {
            EMITTED.addAll(contentList);
        }

        @Override
        public void delete(List<String> ids) {
            DELETED.addAll(ids);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestWebServer site;

    @Before
    public void setUp() throws Exception {
        site = new TestWebServer();
        RecordingEmitter.EMITTED.clear();
        RecordingEmitter.DELETED.clear();
    }

    @After
    public void tearDown() {
        site.close();
    }

    private CrawlConfig config(String... startPaths) throws Exception {
        CrawlConfig c = new CrawlConfig("web");
        c.setCrawlController(LocalCrawlController.class.getName());
        c.setCrawlDBStore(RAMStore.class.getName());
        c.setFetcher(WebFetcher.class.getName());
        c.setEmitters(RecordingEmitter.class.getName());
        // Start paths become full URLs on the port the site was given.
        global(c, "startLinks", Arrays.stream(startPaths).map(site::url).toArray(String[]::new));
        return c;
    }

    private static void global(CrawlConfig c, String name, Object value) {
        c.set(c.getGlobalConfigKey(), name, value);
    }

    private static void fetcher(CrawlConfig c, String name, Object value) {
        c.set(c.getFetcherConfigKey(), name, value);
    }

    private static CrawlStatus crawl(CrawlConfig c) throws Exception {
        CrawlController cc = c.buildCrawler().getCrawlController();
        cc.start();
        // The 30-second cap ends a stuck crawl, and the assertion below then fails because it has
        // not finished.
        long end = System.currentTimeMillis() + 30000;
        while (cc.getStatus().isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        CrawlStatus status = cc.getStatus();
        cc.shutdown();
        assertTrue(status + " " + cc.getExceptions(), status.isFinished());
        return status;
    }

    private Set<String> emitted() {
        return RecordingEmitter.EMITTED.stream().map(Content::getID).collect(Collectors.toSet());
    }

    private Set<String> urls(String... paths) {
        return Arrays.stream(paths).map(site::url).collect(Collectors.toSet());
    }

    private Content emitted(String path) {
        // Throws NoSuchElementException if nothing with that URL was emitted.
        return RecordingEmitter.EMITTED.stream().filter(c -> c.getID().equals(site.url(path))).findFirst().get();
    }

    private static long count(CrawlStatus s, String name) {
        // Unboxes the counter, so a name missing from the map throws NullPointerException.
        return s.getCounts().get(name);
    }

    @Test
    public void followsNormalisedLinksInTheStartTree() throws Exception {
        // The links cover a fragment, an unsorted query with an escaped ampersand, a frameset, an
        // iframe, a page outside /a/, a mailto link and an https link.
        site.html("/a/index.html", "<html><body><a href='page.html#top'>p</a> <a href='page.html?b=2&amp;a=1'>q</a>"
                + "<a href='frames.html'>f</a><iframe src='sub/inner.html'></iframe><a href='/b/outside.html'>o</a>"
                + "<a href='mailto:x@127.0.0.1'>m</a><a href='" + site.url("/a/tls.html").replace("http:", "https:") + "'>s</a>"
                + "</body></html>")
            .html("/a/frames.html", "<html><frameset><frame src='framed.html'></frameset></html>")
            .html("/a/page.html", "<html><body>page</body></html>")
            .html("/a/framed.html", "<html><body>framed</body></html>")
            .html("/a/sub/inner.html", "<html><body>inner</body></html>")
            .html("/b/outside.html", "<html><body>outside</body></html>");
        CrawlConfig c = config("/a/index.html");
        // Only http is legal, so the mailto link and the https link are dropped.
        global(c, "legalURISchemes", new String[] { "http" });
        fetcher(c, WebFetcher.OBEY_ROBOTS_PROP, false); // else the https robots.txt failing to load hides the https link
        CrawlStatus s = crawl(c);

        // page.html#top collapses to page.html, the query is decoded and sorted to a=1&b=2, and
        // frame and iframe sources are followed; outside.html lies outside the /a/ tree.
        assertEquals(urls("/a/index.html", "/a/page.html", "/a/page.html?a=1&b=2", "/a/frames.html", "/a/framed.html",
                "/a/sub/inner.html"), emitted());
        assertTrue(site.requests("GET", "/b/outside.html").isEmpty());
        assertEquals(0, count(s, "failedItems"));

        // "www." ignored: the checker alone, as the crawl can only reach 127.0.0.1
        CrawlConfig w = new CrawlConfig("www");
        global(w, "startLinks", new String[] { "http://www.example.com/docs/" });
        global(w, "restrictToTreeIgnoredHostPrefixes", new String[] { "www." });
        LinkChecker lc = w.getLinkChecker();
        assertTrue(lc.isLegalLink("http://example.com/docs/a.html"));
        assertTrue(lc.isLegalLink("http://www.example.com/docs/b/c.html"));
        assertFalse(lc.isLegalLink("http://example.com/other.html"));
        assertFalse(lc.isLegalLink("http://www.example.org/docs/a.html"));
        CrawlConfig h = new CrawlConfig("hosts");
        global(h, "startLinks", new String[] { "http://example.com/docs/" });
        // With subdomains allowed and the path ignored, any path on a subdomain passes, but a host
        // under another top-level domain does not.
        global(h, "restrictToTreeAllowSubdomains", true);
        global(h, "restrictToTreeUseHostAndPath", false);
        assertTrue(h.getLinkChecker().isLegalLink("http://news.example.com/other.html"));
        assertFalse(h.getLinkChecker().isLegalLink("http://example.org/docs/a.html"));
    }

    @Test
    public void obeysRobotsTxtUnlessTurnedOff() throws Exception {
        // robots.txt forbids /private/ and asks for one second between fetches.
        site.pages.put("/robots.txt", TestWebServer.page("text/plain",
                "User-agent: *\nDisallow: /private/\nCrawl-delay: 1\n"));
        site.html("/index.html", "<html><body><a href='p1.html'>1</a><a href='p2.html'>2</a>"
                + "<a href='private/secret.html'>s</a></body></html>")
            .html("/p1.html", "<html><body>1</body></html>")
            .html("/p2.html", "<html><body>2</body></html>")
            .html("/private/secret.html", "<html><body>secret</body></html>");

        crawl(config("/index.html"));
        assertEquals(urls("/index.html", "/p1.html", "/p2.html"), emitted());
        assertTrue(site.requests("GET", "/private/secret.html").isEmpty());
        // Only the three .html fetches are timed; the robots.txt request is left out.
        List<Long> times = site.requests.stream().filter(r -> r.path.endsWith(".html")).map(r -> r.time).sorted()
                .collect(Collectors.toList());
        assertEquals(3, times.size());
        for (int i = 1; i < times.size(); i++) {
            // 950 ms leaves a little slack below the one-second delay.
            assertTrue("fetches " + times + " closer than the Crawl-delay", times.get(i) - times.get(i - 1) >= 950);
        }

        // The second crawl runs with robots off on the same site; the log and the recorder are
        // reset so that only its traffic counts.
        site.requests.clear();
        RecordingEmitter.EMITTED.clear();
        CrawlConfig c = config("/index.html");
        fetcher(c, WebFetcher.OBEY_ROBOTS_PROP, false);
        crawl(c);
        assertEquals(urls("/index.html", "/p1.html", "/p2.html", "/private/secret.html"), emitted());
        // With robots off, robots.txt is never requested at all.
        assertTrue(site.requests("GET", "/robots.txt").isEmpty());
    }

    @Test
    public void crawlsThePagesOfNestedSitemaps() throws Exception {
        String ns = "xmlns='http://www.sitemaps.org/schemas/sitemap/0.9'";
        // An index points at a sitemap that lists two pages no page links to, so they can only be
        // reached through the sitemaps.
        site.pages.put("/sitemap_index.xml", TestWebServer.page("application/xml", "<?xml version='1.0' encoding='UTF-8'?>"
                + "<sitemapindex " + ns + "><sitemap><loc>" + site.url("/maps/pages.xml") + "</loc></sitemap></sitemapindex>"));
        site.pages.put("/maps/pages.xml", TestWebServer.page("application/xml", "<?xml version='1.0' encoding='UTF-8'?>"
                + "<urlset " + ns + "><url><loc>" + site.url("/docs/s1.html") + "</loc></url>"
                + "<url><loc>" + site.url("/docs/s2.html") + "</loc></url></urlset>"));
        site.html("/home.html", "<html><body>home</body></html>")
            .html("/docs/s1.html", "<html><body>1</body></html>")
            .html("/docs/s2.html", "<html><body>2</body></html>");
        CrawlConfig c = config("/home.html");
        // Sitemap URLs are a fetcher property, separate from the start links.
        fetcher(c, WebFetcher.SITEMAP_URLS_PROP, new String[] { site.url("/sitemap_index.xml") });
        crawl(c);

        assertEquals(urls("/home.html", "/docs/s1.html", "/docs/s2.html"), emitted());
    }

    @Test
    public void followsRedirectsAndMetaRefreshes() throws Exception {
        // A 301 with an empty body and no Content-Type, pointing at /new.html.
        site.pages.put("/old.html", x -> {
            x.getResponseHeaders().set("Location", site.url("/new.html"));
            TestWebServer.send(x, 301, null, "");
        });
        site.html("/new.html", "<html><body>new</body></html>")
            .html("/meta.html", "<html><head><meta http-equiv='refresh' content='0; url=/target.html'></head>"
                    + "<body>moved</body></html>")
            .html("/target.html", "<html><body>target</body></html>")
            .html("/upper.html", "<html><head><meta http-equiv='refresh' content=\"5; URL='/target2.html'\"></head>"
                    + "<body>moved</body></html>")
            .html("/target2.html", "<html><body>target 2</body></html>");
        CrawlConfig c = config("/old.html", "/meta.html", "/upper.html");
        fetcher(c, WebFetcher.RESPECT_META_EQUIV_REDIRECTS_PROP, true);
        crawl(c);

        // Only the targets are emitted, not the redirecting pages, and each one once, as the size
        // of 3 confirms.
        assertEquals(urls("/new.html", "/target.html", "/target2.html"), emitted());
        assertEquals(3, RecordingEmitter.EMITTED.size());
    }

    @Test
    public void secondCrawlSkipsUnmodifiedAndDeletesGonePages() throws Exception {
        // Sent as Last-Modified on the first fetch and expected back as If-Modified-Since on later
        // crawls.
        String lastModified = "Mon, 01 Jan 2024 00:00:00 GMT";
        site.html("/c/index.html", "<html><body><a href='lm.html'>l</a><a href='etag.html'>e</a>"
                + "<a href='big.html'>b</a><a href='gone.html'>g</a></body></html>")
            .html("/c/gone.html", "<html><body>soon gone</body></html>")
            .html("/c/big.html", "<html><body>" + String.join("", Collections.nCopies(2000, "x")) + "</body></html>");
        // Replies 304 whenever a conditional header is present, else 200 with a date.
        site.pages.put("/c/lm.html", x -> {
            if (x.getRequestHeaders().containsKey("If-Modified-Since")) {
                TestWebServer.send(x, 304, null, ""); // without Last-Modified
            } else {
                x.getResponseHeaders().set("Last-Modified", lastModified);
                TestWebServer.send(x, 200, "text/html", "<html><body>lm</body></html>");
            }
        });
        // Always 200, even to If-None-Match; the second crawl still counts it Unmodified, so the
        // fetcher must compare the stored ETag with the one returned.
        site.pages.put("/c/etag.html", x -> {
            x.getResponseHeaders().set("ETag", "\"v1\"");
            TestWebServer.send(x, 200, "text/html", "<html><body>etag</body></html>");
        });
        // A shared store directory lets the second and third crawls see the records of the first.
        String db = tmp.newFolder("db").getAbsolutePath();

        CrawlConfig c1 = config("/c/index.html");
        c1.set(c1.getCrawlDBStoreConfigKey(), "directory", db);
        fetcher(c1, WebFetcher.MAX_SIZE_BYTES_PROP, 1000);
        CrawlStatus s1 = crawl(c1);
        assertEquals(urls("/c/index.html", "/c/lm.html", "/c/etag.html", "/c/gone.html"), emitted());
        // The one discard is big.html.
        assertEquals(1, count(s1, "discardedItems"));

        RecordingEmitter.EMITTED.clear();
        // gone.html now gets a 404, so the second crawl must send its ID for deletion.
        site.pages.remove("/c/gone.html");
        CrawlConfig c2 = config("/c/index.html");
        c2.set(c2.getCrawlDBStoreConfigKey(), "directory", db);
        fetcher(c2, WebFetcher.MAX_SIZE_BYTES_PROP, 1000);
        CrawlStatus s2 = crawl(c2);

        List<Request> lm = site.requests("GET", "/c/lm.html");
        // get(1) is the second crawl's request, which carries the date stored from the first
        // reply.
        assertEquals(lastModified, lm.get(1).headers.getFirst("If-Modified-Since"));
        assertEquals("\"v1\"", site.requests("GET", "/c/etag.html").get(1).headers.getFirst("If-None-Match"));
        // Only index.html is emitted again; it sends no validators, so it cannot be judged
        // unmodified.
        assertEquals(urls("/c/index.html"), emitted());
        assertEquals(3, count(s2, "discardedItems")); // lm and etag "Unmodified", big "Too large"
        assertEquals(Collections.singletonList(site.url("/c/gone.html")), RecordingEmitter.DELETED);
        assertEquals(1, count(s2, "deletedItems"));

        // the 304 carried no date: the known one is sent again and lm stays "Unmodified"
        RecordingEmitter.EMITTED.clear();
        CrawlConfig c3 = config("/c/index.html");
        c3.set(c3.getCrawlDBStoreConfigKey(), "directory", db);
        fetcher(c3, WebFetcher.MAX_SIZE_BYTES_PROP, 1000);
        // In crawl 2 lm.html answered 304 without a date; get(2) shows that the stored date was
        // kept and sent again.
        CrawlStatus s3 = crawl(c3);
        assertEquals(lastModified, site.requests("GET", "/c/lm.html").get(2).headers.getFirst("If-Modified-Since"));
        assertEquals(urls("/c/index.html"), emitted());
        assertEquals(3, count(s3, "discardedItems")); // as in crawl 2
    }

    @Test
    public void logsInWithBasicAndFormCredentials() throws Exception {
        // The header value the server expects for user u and password p.
        String auth = "Basic " + Base64.getEncoder().encodeToString("u:p".getBytes(StandardCharsets.UTF_8));
        site.pages.put("/auth/secret.html", x -> {
            if (auth.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                TestWebServer.send(x, 200, "text/html", "<html><body>secret</body></html>");
            } else {
                x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"test\"");
                TestWebServer.send(x, 401, "text/plain", "who are you");
            }
        });
        site.pages.put("/login", x -> {
            List<Request> posts = site.requests("POST", "/login");
            // The handler reads its own POST from the log, since handle records the body first;
            // comparing as a set ignores parameter order.
            Set<String> params = new HashSet<>(Arrays.asList(posts.get(posts.size() - 1).body.split("&")));
            if (params.equals(new HashSet<>(Arrays.asList("user=u", "pass=p")))) {
                x.getResponseHeaders().set("Set-Cookie", "session=abc; Path=/");
            }
            TestWebServer.send(x, 200, "text/html", "<html><body>welcome</body></html>");
        });
        site.pages.put("/members/page.html", x -> {
            String cookie = x.getRequestHeaders().getFirst("Cookie");
            // 403 unless the session cookie set by the login is sent back.
            TestWebServer.send(x, null != cookie && cookie.contains("session=abc") ? 200 : 403, "text/html",
                    "<html><body>members</body></html>");
        });
        File home = tmp.newFolder("home");
        Files.createDirectories(new File(home, "web").toPath());
        // replaceAll keeps only the port from the site URL; the file sets basic auth for this host
        // and port, and a form login that posts user and pass to /login with a 60000 ttl.
        Files.write(new File(home, "web/creds.json").toPath(), ("[{\"type\":\"basic\",\"host\":\"127.0.0.1\",\"port\":"
                + site.url("").replaceAll(".*:", "") + ",\"userName\":\"u\",\"password\":\"p\"},"
                + "{\"type\":\"form\",\"action\":\"" + site.url("/login") + "\",\"ttl\":60000,"
                + "\"params\":{\"user\":\"u\",\"pass\":\"p\"}}]").getBytes(StandardCharsets.UTF_8));
        CrawlConfig c = config("/auth/secret.html", "/members/page.html");
        // The container is rooted at home, where the credentials file sits under web/ and is named
        // relative to it below.
        c.setContainer(new FSCrawlerContainer(FSFactory.getFS(LocalFS.class.getName(), null), c, home.getAbsolutePath()));
        fetcher(c, WebFetcher.CREDENTIALS_FILE_PROP, "creds.json");
        crawl(c);

        assertEquals(urls("/auth/secret.html", "/members/page.html"), emitted());
        assertFalse(site.requests("POST", "/login").isEmpty());
        // The first GET of the members page must not come before the first login POST.
        assertTrue(site.requests("GET", "/members/page.html").get(0).time >= site.requests("POST", "/login").get(0).time);
    }

    @Test
    public void filtersAndSelectsContent() throws Exception {
        site.html("/f.html", "<html><head><title>T</title></head><body><div id='main'><h1>Title</h1>"
                + "<p class='lead'>Lead text</p><p>keep me</p><script>var s = 1;</script><div class='ads'>buy now</div>"
                + "</div><footer>foot text</footer></body></html>");
        CrawlConfig c = config("/f.html");
        // Only div content is kept, minus script and div.ads, so the footer outside any div goes
        // too; the h1 and p.lead text also become fields named by tag and by selector.
        fetcher(c, WebFetcher.INCLUDE_TAGS_PROP, new String[] { "div" });
        fetcher(c, WebFetcher.EXCLUDE_TAGS_PROP, new String[] { "script" });
        fetcher(c, WebFetcher.EXCLUDE_SELECTORS_PROP, new String[] { "div.ads" });
        fetcher(c, WebFetcher.TAG_FIELDS_PROP, new String[] { "h1" });
        fetcher(c, WebFetcher.SELECTOR_FIELDS_PROP, new String[] { "p.lead" });
        crawl(c);

        Content f = emitted("/f.html");
        String html = new String(f.getRawContent(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("keep me") && html.contains("Lead text"));
        assertFalse(html, html.contains("var s") || html.contains("buy now") || html.contains("foot text"));
        assertEquals(Collections.singletonList("Title"), f.getStrings("h1"));
        assertEquals(Collections.singletonList("Lead text"), f.getStrings("p.lead"));
    }

    @Test
    public void splitsACSVIntoRows() throws Exception {
        // Served as text/csv; with splitCSV each row becomes an item with the ID url#index.
        site.pages.put("/data.csv", TestWebServer.page("text/csv", "a,b\nc,d\n"));
        CrawlConfig c = config("/data.csv");
        global(c, "splitCSV", true);
        crawl(c);

        // The CSV itself is not emitted, only its two rows.
        assertEquals(urls("/data.csv#0", "/data.csv#1"), emitted());
        assertEquals("c", emitted("/data.csv#1").getFirstString("0"));
    }
}
