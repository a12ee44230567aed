/*
 * Fetches one URL with an HTTP GET for the crawler and turns the response into a WebContent
 * record: a sitemap's links, an unchanged marker, a split container, a too-large marker, a parsed
 * and filtered markup document, or raw bytes. init must run first. It reads the configuration into
 * fields, builds one pooled HTTP client shared by all threads, and sets up credentials, link
 * normalization, robots.txt rules, sitemaps, DOM filtering and field selection; fetch only reads
 * that state afterwards. Each crawling thread gets its own single-thread helper executor through a
 * ThreadLocal, and a shared map records these executors so shutdown can stop them before closing
 * the client. Every link found in pages, redirects and sitemaps passes through validateLink.
 */
package crawler.fetch.impl.http;

import com.google.gson.JsonParseException;

import crawler.common.ComponentInitException;
import crawler.common.Content;
import crawler.common.config.CrawlConfig;
import crawler.common.config.CrawlConfigException;
import crawler.common.config.annotations.CoverageIgnore;
import crawler.common.config.annotations.Property;
import crawler.common.container.CrawlerContainer;
import crawler.common.http.FormLogins;
import crawler.common.http.HttpClientUtil;
import crawler.common.http.HttpCredential;
import crawler.common.http.HttpLinkNormalizer;
import crawler.common.http.JsoupFilter;
import crawler.common.http.JsoupUtil;
import crawler.common.http.RobotsTxt;
import crawler.common.http.Sitemaps;
import crawler.common.splitter.Splitter;
import crawler.common.util.DateUtil;
import crawler.common.util.Utils;
import crawler.fetch.Fetcher;

import crawlercommons.fetcher.http.UserAgent;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP web page fetcher using Apache HTTP client.
 * <h3 id="prop">Module Configuration Properties</h3>
 * <dl class="properties">
 *   <dt>{@value #ALLOW_ALL_CERTIFICATES_PROP}</dt>
 *   <dd>Disable security checks against the origins and signers of SSL/TLS certificates?</dd>
 *   <dd>Default value <code>false</code></dd>
 *
 *   <dt>{@value #APPEND_TRAILING_SLASH_TO_LINKS_PROP}</dt>
 *   <dd>Append a trailing '/' for URLs without any page extensions (such as .html or .php)?</dd>
 *   <dd>Default value <code>false</code></dd>
 *
 *   <dt>{@value #CREDENTIALS_FILE_PROP}</dt>
 *   <dd>Filename of HTTP authentication credentials or form-based POST login
 *       credentials.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #DEFAULT_CHAR_SET_PROP}</dt>
 *   <dd>Default character set</dd>
 *   <dd>Default value <code>"UTF-8"</code></dd>
 *
 *   <dt>{@value #DEFAULT_MIME_TYPE_PROP}</dt>
 *   <dd>Default MIME-type</dd>
 *   <dd>Default value <code>"application/octet-stream"</code></dd>
 *
 *   <dt>{@value #DISCARD_LINK_URL_QUERIES_PROP}</dt>
 *   <dd>Discard query parameters for outbound links?</dd>
 *   <dd>Default value <code>false</code></dd>
 *
 *   <dt>{@value #EXCLUDE_SELECTORS_PROP}</dt>
 *   <dd>Jsoup selector query for HTML tags to remove from the outbound HTML DOM.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #EXCLUDE_TAGS_PROP}</dt>
 *   <dd>HTML tag names to remove from the outbound HTML DOM.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #EXCLUDE_TAG_CLASSES_PROP}</dt>
 *   <dd>HTML tag CSS classes to remove from the outbound HTML DOM.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #EXCLUDE_TAG_IDS_PROP}</dt>
 *   <dd>HTML tag IDs to remove from the outbound HTML DOM.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #FILTERING_ROOT_TAGS_PROP}</dt>
 *   <dd>Root tags whose sub-elements are to be filtered.</dd>
 *   <dd>Default value <code>"body,head"</code></dd>
 *
 *   <dt>{@value #INCLUDE_SELECTORS_PROP}</dt>
 *   <dd>Jsoup selector query of HTML tags to include in the outbound HTML stream;
                 all other tags are excluded.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #INCLUDE_TAGS_PROP}</dt>
 *   <dd>HTML tag names to include in the outbound HTML stream.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #INCLUDE_TAG_CLASSES_PROP}</dt>
 *   <dd>HTML tag CSS classes to include in the outbound HTML stream.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #INCLUDE_TAG_IDS_PROP}</dt>
 *   <dd>HTML tag IDs to include in the outbound HTML stream.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #MAX_SIZE_BYTES_PROP}</dt>
 *   <dd>Maximum page (file) size (in bytes)</dd>
 *   <dd>Default value <code>4 * 1024 * 1024</code></dd>
 *
 *   <dt>{@value #OBEY_ROBOTS_PROP}</dt>
 *   <dd>Honor a site's <a href="http://www.robotstxt.org/">Robots.txt</a> rules?</dd>
 *   <dd>Default value <code>true</code></dd>
 *
 *   <dt>{@value #OBEY_ROBOTS_DELAY_PROP}</dt>
 *   <dd>If recommended by a site's <a href="http://www.robotstxt.org/">Robots.txt</a>,
 *       delay before re-crawling a host.</dd>
 *   <dd>Default value <code>true</code></dd>
 *
 *   <dt>{@value #PROXY_PROP}</dt>
 *   <dd>Internet proxy <em>(&lt;host&gt;:&lt;port&gt; format)</em>.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #RESPECT_META_EQUIV_REDIRECTS_PROP}</dt>
 *   <dd>Respect <code>&lt;meta http-equiv="refresh" /&gt;</code> redirects?</dd>
 *   <dd>Default value <code>false</code></dd>
 *
 *   <dt>{@value #SCRAPE_LINKS_BEFORE_FILTERING_PROP}</dt>
 *   <dd>Gather and verify outbound links using pre-filtered content?</dd>
 *   <dd>Default value <code>false</code></dd>
 *
 *   <dt>{@value #SELECTOR_FIELDS_PROP}</dt>
 *   <dd>Jsoup selector queries of HTML tags to put into separate metadata fields
 *       of outbound data.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #SITEMAP_URLS_PROP}</dt>
 *   <dd>Sitemap XML URLs.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #TAG_CLASS_FIELDS_PROP}</dt>
 *   <dd>HTML tag CSS classes to put into separate metadata fields
 *       of outbound data.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #TAG_FIELDS_PROP}</dt>
 *   <dd>HTML tag names to put into separate metadata fields
 *       of outbound data.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #TAG_ID_FIELDS_PROP}</dt>
 *   <dd>HTML tag IDs to put into separate metadata fields
 *       of outbound data.</dd>
 *   <dd><em>Null</em></dd>
 *
 *   <dt>{@value #TIMEOUT_MS_PROP}</dt>
 *   <dd>Connection timeout (in milliseconds)</dd>
 *   <dd>Default value <code>10 * 1000</code></dd>
 *
 *   <dt>{@value #USER_AGENT_EMAIL_PROP}</dt>
 *   <dd>E-mail address included in the crawler's User-Agent HTTP header.</dd>
 *   <dd>Default value <code>""</code></dd>
 *
 *   <dt>{@value #USER_AGENT_NAME_PROP}</dt>
 *   <dd>Crawler's User-Agent HTTP header.</dd>
 *   <dd>Default value <code>"Ixsadex-Anda/1.3"</code></dd>
 *
 *   <dt>{@value #USER_AGENT_WEB_ADDR_PROP}</dt>
 *   <dd>If a valid URL is provided, the crawler's User-Agent HTTP header will
 *       display a link to this URL.</dd>
 *   <dd>Default value <code>""</code></dd>
 * </dl>
 * <p>Property keys in the article above are linked to their declarations for
 *    details on their usage, with the exception of {@value #FILTERING_ROOT_TAGS_PROP},
 *    which is described here:</p>
 * <p>Advanced users and developers may wish to apply HTML DOM filtering to the
 *    root tag(s). For example, to filter stop-words from documents' <code>&lt;title&gt;</code>
 *    and <code>&lt;meta name="description" content="" /&gt;</code> tags, the root
 *    elements will need to be defined. The caveat is that any unfiltered tags
 *    within the root elements will be lost or jumbled because of the outbound
 *    content serialization process. When using advanced filtering techniques such
 *    as <a href="http://jsoup.org/">Jsoup</a> selectors or element IDs and classes,
 *    developers should re-filter the root element(s) after doing selection and
 *    filtering on subsequent elements within the root.</p>
 *
 */
public class WebFetcher implements Fetcher {
    /**
     * Used for credentials-file progress messages, a client close failure and, in diagnostic mode,
     * for explaining why links were dropped.
     */
    private static final Logger LOG = LoggerFactory.getLogger(WebFetcher.class);

    /**
     * init reads this as an int. validateConfig accepts only -1 or a value above zero, and fetch
     * applies the limit only when it is above zero, so -1 turns the size check off.
     */
    @Property(title="Max file size (bytes)",
              type=Property.Type.INTEGER,
              defaultValue="4194304")
    public static final String MAX_SIZE_BYTES_PROP = "maxSizeBytes";

    /**
     * Passed to the client builder and also with every request, robots.txt and sitemap call as the
     * per-call timeout; validateConfig requires a value above zero.
     */
    @Property(title="Connection timeout (ms)",
              type=Property.Type.INTEGER,
              defaultValue="10000") 
    public static final String TIMEOUT_MS_PROP = "timeoutMS";

    /**
     * Used to decode a response whose declared character set is missing or not supported by the
     * JVM; validateConfig rejects names that Charset.isSupported does not accept.
     */
    @Property(title="Default character set", 
              type=Property.Type.STRING,
              defaultValue="UTF-8")
    public static final String DEFAULT_CHAR_SET_PROP = "defaultCharSet";

    /**
     * Applied when the response metadata has no mimeType entry; that type then decides between
     * parsing and the binary branch in fetch.
     */
    @Property(title="Default MIME type", 
              type=Property.Type.STRING, 
              defaultValue="application/octet-stream")
    public static final String DEFAULT_MIME_TYPE_PROP = "defaultMIMEType";

    /**
     * setupSitemaps also merges each listed URL into the global startLinks, and a fetch whose
     * final URL is in this set returns the sitemap's links instead of the page body.
     */
    @Property(title="Sitemap URLs", 
              type=Property.Type.STRING_ARRAY, 
              defaultValue="__EMPTY__")
    public static final String SITEMAP_URLS_PROP = "sitemapURLs";

    /**
     * Read as JSON through the crawler container. Entries of type form enable a form login before
     * each request, and any other type adds HTTP authentication to the client builder.
     */
    @Property(title="Authentication credentials filename", 
              type=Property.Type.STRING,
              defaultValue="__EMPTY__")
    public static final String CREDENTIALS_FILE_PROP = "credentialsFile";

    // link normalization
    @Property(title="Append a trailing slash to link URLs?",
              type=Property.Type.BOOLEAN,
              desc="Append a trailing '/' to link URLs when appropriate?",
              defaultValue="false")
    public static final String APPEND_TRAILING_SLASH_TO_LINKS_PROP =
      "appendTrailingSlashToLinks";

    /**
     * Passed with the trailing-slash flag to the link normalizer, so it affects every link that
     * validateLink returns, including redirect targets and sitemap links.
     */
    @Property(title="Discard link-URL queries?", 
              type=Property.Type.BOOLEAN, 
              defaultValue="false")
    public static final String DISCARD_LINK_URL_QUERIES_PROP = "discardLinkURLQueries";

    // content filtering
    @Property(title="Scrape links before filtering?",
              type=Property.Type.BOOLEAN,
              defaultValue="false")
    public static final String SCRAPE_LINKS_BEFORE_FILTERING_PROP = "scrapeLinksBeforeFiltering";

    // robots.txt
    @Property(title="Obey robots.txt?",
              type=Property.Type.BOOLEAN, 
              defaultValue="true")
    public static final String OBEY_ROBOTS_PROP = "obeyRobots";

    /**
     * Read only when obeyRobots is true; otherwise obeyRobotsDelay stays false and fetch never
     * waits.
     */
    @Property(title="Obey robots.txt Crawl-delay?", 
              type=Property.Type.BOOLEAN, 
              defaultValue="true") 
    public static final String OBEY_ROBOTS_DELAY_PROP = "obeyRobotsDelay";

    // content selection into separate fields
    @Property(title="Tag fields",
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-names of elements to put into their own separate field",
              defaultValue="__EMPTY__")
    public static final String TAG_FIELDS_PROP = "tagFields";

    /**
     * Each ID becomes a selector through JsoupUtil.makeIDAttr, and that selector string is the
     * metadata field name under which the matched texts are stored.
     */
    @Property(title="Tag-ID fields", 
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-IDs of elements to put into their own separate field",
              defaultValue="__EMPTY__")
    public static final String TAG_ID_FIELDS_PROP = "tagIDFields";

    /**
     * Each class becomes a selector through JsoupUtil.makeClassAttr; like the other field
     * properties, the selector string names the stored field.
     */
    @Property(title="Tag-class fields", 
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-classes of elements to put into their own separate field",
              defaultValue="__EMPTY__") 
    public static final String TAG_CLASS_FIELDS_PROP = "tagClassFields";

    /**
     * Used verbatim as selectors and as field names, and placed after the tag, ID and class
     * selectors in the ordered list.
     */
    @Property(title="Jsoup selector fields", 
              type=Property.Type.STRING_ARRAY, 
              desc="Jsoup selectors for elements to put into their own separate field",
              defaultValue="__EMPTY__") 
    public static final String SELECTOR_FIELDS_PROP = "selectorFields";

    // Jsoup filtering (include)
    @Property(title="Root elements to filter",
              type=Property.Type.STRING_ARRAY, 
              desc="Root element(s) whose child-elements are to be filtered",
              defaultValue={"body", "head"}) 
    public static final String FILTERING_ROOT_TAGS_PROP = "filteringRootTags";

    /**
     * Any include or exclude array that is not null creates the shared JsoupFilter, and so turns
     * content filtering on.
     */
    @Property(title="Inclusive Jsoup selectors",
              type=Property.Type.STRING_ARRAY, 
              desc="Jsoup-formatted selectors for elements to include in the scraped content",
              defaultValue="__EMPTY__")
    public static final String INCLUDE_SELECTORS_PROP = "includeSelectors";

    /**
     * Added to the same JsoupFilter as the other include and exclude settings.
     */
    @Property(title="Included tags",
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-names of elements to include in the scraped content",
              defaultValue="__EMPTY__")
    public static final String INCLUDE_TAGS_PROP = "includeTags";

    /**
     * Added to the same JsoupFilter as the other include and exclude settings.
     */
    @Property(title="Included tag-classes",
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-classes of elements to include in the scraped content",
              defaultValue="__EMPTY__")
    public static final String INCLUDE_TAG_CLASSES_PROP = "includeTagClasses";

    /**
     * Added to the same JsoupFilter as the other include and exclude settings.
     */
    @Property(title="Included tag-IDs",
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-IDs of elements to include in the scraped content",
              defaultValue="__EMPTY__")
    public static final String INCLUDE_TAG_IDS_PROP = "includeTagIDs";

    // Jsoup filtering (exclude)
    @Property(title="Exclusive Jsoup selectors",
              type=Property.Type.STRING_ARRAY, 
              desc="Jsoup-formatted selectors for elements to exclude from the scraped content",
              defaultValue="__EMPTY__")
    public static final String EXCLUDE_SELECTORS_PROP = "excludeSelectors";

    /**
     * Added to the same JsoupFilter as the other include and exclude settings.
     */
    @Property(title="Excluded tags",
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-names of elements to exclude from the scraped content",
              defaultValue="__EMPTY__")
    public static final String EXCLUDE_TAGS_PROP = "excludeTags";

    /**
     * Added to the same JsoupFilter as the other include and exclude settings.
     */
    @Property(title="Excluded tag-classes", 
              type=Property.Type.STRING_ARRAY, 
              desc="HTML tag-classes of elements to exclude from the scraped content",
              defaultValue="__EMPTY__") 
    public static final String EXCLUDE_TAG_CLASSES_PROP = "excludeTagClasses";

    /**
     * Added to the same JsoupFilter as the other include and exclude settings.
     */
    @Property(title="Excluded tag-IDs",
              type=Property.Type.STRING_ARRAY,
              desc="HTML tag-IDs of elements to exclude from the scraped content",
              defaultValue="__EMPTY__") 
    public static final String EXCLUDE_TAG_IDS_PROP = "excludeTagIDs";

    // HTTP proxy
    @Property(title="HTTP proxy (<host>:<port> format)", 
              type=Property.Type.STRING,
              defaultValue="__EMPTY__") 
    public static final String PROXY_PROP = "proxy";

    // meta HTML tag filters
    @Property(title="Respect <meta http-equiv=\"refresh\" /> redirects?", 
              type=Property.Type.BOOLEAN,
              defaultValue="false") 
    public static final String RESPECT_META_EQUIV_REDIRECTS_PROP =
      "respectMetaEquivRedirects";

    // https
    @Property(title="Allow all HTTPS certificates?", 
              type=Property.Type.BOOLEAN,
              desc="Disable security checks against SSL/TLS certificate signers and origins?",
              defaultValue="false") 
    public static final String ALLOW_ALL_CERTIFICATES_PROP = "allowAllCertificates";

    // user-agent
    @Property(title="HTTP user-agent name", 
              type=Property.Type.STRING, 
              defaultValue="Ixsadex-Anda/1.3") 
    public static final String USER_AGENT_NAME_PROP = "userAgentName";

    /**
     * Combined with the name and web address into one crawlercommons UserAgent, whose string goes
     * to the client builder and whose object goes to RobotsTxt.
     */
    @Property(title="HTTP user-agent email address", 
              type=Property.Type.STRING, 
              defaultValue="") 
    public static final String USER_AGENT_EMAIL_PROP = "userAgentEmail";

    /**
     * The third part of the UserAgent built in init, next to the name and email address.
     */
    @Property(title="HTTP user-agent web address", 
              type=Property.Type.STRING, 
              defaultValue="") 
    public static final String USER_AGENT_WEB_ADDR_PROP = "userAgentWebAddr";

    /**
     * Only responses whose MIME type equals one of these strings are decoded and parsed with
     * Jsoup; the match is exact string equality, and any other type is kept as raw bytes.
     */
    private static final Set<String> PARSEABLE_MIME_TYPES = new HashSet<String>() {{
        add("text/html");
        add("text/xml");
        add("application/xml");
        add("application/xhtml+xml");
    }};

    /**
     * SimpleDateFormat keeps mutable state, so each thread holds its own instance for formatting
     * If-Modified-Since headers.
     */
    private static final ThreadLocal<SimpleDateFormat> HTTP_DATE_FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() { return DateUtil.getRFC2822DateFormatter(); }        
    };

    /**
     * Selects refresh meta tags inside head whose content attribute matches, case-insensitively,
     * url= followed by at least one character.
     */
    private static final String META_EQUIV_REFRESH_SELECTOR = 
      "head meta[http-equiv=refresh][content~=(?i).*url=.+]";
    /**
     * One Matcher per thread, reset for each content attribute. Group 1 is the URL after url=,
     * skipping an optional opening quote and stopping at a quote or semicolon; for content "5;
     * URL='next.html'" group 1 is next.html.
     */
    private static final ThreadLocal<Matcher> META_EQUIV_REFRESH_REGEX = new ThreadLocal<Matcher>() {
        @Override
        protected Matcher initialValue() { return Pattern.compile(".*url=[\"']?([^\"';]+).*",
                                                                  Pattern.CASE_INSENSITIVE).matcher(""); }
    };

    /**
     * Kept from init for later lookups of the link checker, the full configuration used by the
     * splitter, and the global startLinks.
     */
    private CrawlConfig.View config;
    private int timeoutMS;
    private int maxSizeBytes;
    private String defaultCharSet;
    private String defaultMimeType;
    private UserAgent userAgent;
    private boolean respectMetaEquivRedirects;

    /**
     * Set from the credential types in setupCredentials. In setupRequest they decide whether to
     * log in by form, to rely on the client's credentials provider, or to give each request a
     * fresh cookie store.
     */
    private boolean hasHttpLogins, hasFormLogins;
    private FormLogins formLogins;

    /**
     * Never null after init, though it may be empty, because fetch calls contains on it for every
     * response.
     */
    private Set<String> sitemapURLs;

    /**
     * robotsTXT exists only when obeyRobots is true; validateLink and fetch check these flags
     * before using it.
     */
    private boolean obeyRobots, obeyRobotsDelay;
    private RobotsTxt robotsTXT;

    /**
     * One client and one pooled connection manager serve all threads; the pool is sized from the
     * configured thread count.
     */
    private CloseableHttpClient client;
    private HttpClientConnectionManager manager;
    /**
     * Epoch milliseconds of the last expired-connection sweep, shared by all threads and read
     * without a lock in checkExpiredConnections.
     */
    private AtomicLong connExpirationTimer;
    
    private HttpLinkNormalizer linkNormalizer;

    /**
     * doContentFiltering is true only when setupContentFiltering created a filter, and
     * scrapeLinksBeforeFiltering is read from the configuration only then.
     */
    private boolean doContentFiltering, scrapeLinksBeforeFiltering;
    private JsoupFilter filter;

    /**
     * The list keeps configuration order, and its selector strings double as field names in
     * doContentSelection.
     */
    private boolean doContentSelection;
    private List<String> fieldSelectors;

    /**
     * May be null, in which case fetch never splits documents.
     */
    private Splitter splitter;

    /**
     * A global setting that only enables extra info logging about rejected links and meta
     * redirects.
     */
    private boolean diagnosticMode;

    /**
     * Maps each crawling thread's id to that thread's helper executor, so shutdown can reach
     * executors created on other threads.
     */
    private final Map<Long,ExecutorService> requestExecutors = new ConcurrentHashMap<>();
    /**
     * Creates one single-thread executor for each calling thread the first time that thread asks
     * for it. The request, entity read, robots.txt and sitemap helpers all receive this executor
     * together with timeoutMS.
     */
    private final ThreadLocal<ExecutorService> exec = new ThreadLocal<ExecutorService>() {
        @SuppressWarnings("synthetic-access")
        @Override
        protected ExecutorService initialValue() {
            // The factory runs when the first task is submitted, which happens on the crawling
            // thread, so the helper is named after it; for example, webfetcher-helper-42 for
            // thread 42.
            ExecutorService e = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) { return new Thread(r, "webfetcher-helper-"+Thread.currentThread().getId()); }
            });
            // Registered under the creating thread's id so that shutdown can stop it later.
            requestExecutors.put(Thread.currentThread().getId(), e);
            return e;
        }
    };

    /**
     * Must be called once before fetch. It copies each setting into a field and builds the shared
     * client; fetch then only reads these fields.
     */
    public void init(CrawlConfig.View config) throws ComponentInitException {
        this.config = config;
        
        // connection
        timeoutMS = this.config.getInteger(TIMEOUT_MS_PROP);
        maxSizeBytes = this.config.getInteger(MAX_SIZE_BYTES_PROP);
        defaultCharSet = this.config.getString(DEFAULT_CHAR_SET_PROP);
        defaultMimeType = this.config.getString(DEFAULT_MIME_TYPE_PROP);
        respectMetaEquivRedirects = this.config.getBoolean(RESPECT_META_EQUIV_REDIRECTS_PROP);
        // A global setting rather than one of this module's properties.
        diagnosticMode = this.config.getGlobalBoolean("diagnosticMode");

        // user-agent
        userAgent = new UserAgent(this.config.getString(USER_AGENT_NAME_PROP),
                                  this.config.getString(USER_AGENT_EMAIL_PROP),
                                  this.config.getString(USER_AGENT_WEB_ADDR_PROP));

        // http client
        manager = HttpClientUtil.makeConnectionManager(this.config.getThreadCount(),
                                                       this.config.getBoolean(ALLOW_ALL_CERTIFICATES_PROP));
        // Starting the timer at init means the first connection sweep happens at least ten seconds
        // after startup.
        connExpirationTimer = new AtomicLong(System.currentTimeMillis());

        // The same timeout is passed here for the client's own settings and later with each
        // request.
        HttpClientBuilder builder = HttpClientUtil.makeClientBuilder(manager,
                                                                     this.config.getInteger(TIMEOUT_MS_PROP),
                                                                     this.config.getString(PROXY_PROP),
                                                                     userAgent.getUserAgentString());
        // This must come before build(), because HTTP logins install a default credentials
        // provider on the builder.
        setupCredentials(builder);

        client = builder.build();

        // link normalization
        setupLinkNormalization();

        // robots.txt
        setupRobots();

        // sitemaps
        setupSitemaps();

        // content filtering and selection
        setupContentFiltering();
        // Filtering and selection are independent, so either, both or neither may be active.
        setupContentSelection();

        // document splitting
        splitter = this.config.getSplitter();
    }

    /**
     * lastModified (epoch ms, 0 for none) and signature (an ETag or null) from an earlier crawl
     * become conditional headers and are compared with the new response to detect unchanged
     * content. Network errors, rejected statuses and invalid redirect targets are thrown, not
     * returned.
     */
    @Override
    @SuppressWarnings("null")
    public WebContent fetch(String origID, 
                            long lastModified, 
                            String signature) throws Exception {
        // Each branch below assigns content, so it is null on return only if an exception escaped.
        WebContent content = null;
        HttpGet req = new HttpGet();

        // The finally block releases the connection and may sweep expired connections even when a
        // step throws.
        try {
            // setup the HTTP GET request
            HttpContext context = setupRequest(origID, lastModified, signature, req);

            // robots.txt delay, if indicated
            if (obeyRobotsDelay) robotsDelay(origID);

            // execute HTTP GET request
            HttpResponse resp = HttpClientUtil.request(client, req, context, exec.get(), timeoutMS);
            // Statuses 200 through 300 and 304 continue; for example 404 or 503 throws an
            // IOException, while 304 continues so that it can be reported as unmodified below.
            int status = resp.getStatusLine().getStatusCode();
            if ((status < HttpStatus.SC_OK || status > HttpStatus.SC_MULTIPLE_CHOICES) && status != HttpStatus.SC_NOT_MODIFIED)
                throw new IOException("Non-OK HTTP status: "+status);

            // parse HTTP response metadata
            Map<String,Object> respMetadata =
              HttpClientUtil.parseResponseMetadata(resp, context);
            String fetchedID = (String)respMetadata.get("fetchedID");
            // The default MIME type applies only when the metadata has no mimeType key at all.
            String mimeType = respMetadata.containsKey("mimeType") ?
              (String)respMetadata.get("mimeType") : defaultMimeType;
            String charSet = (String)respMetadata.get("charSet");
            // charSet keeps the declared value for the output metadata, while parseCharSet is the
            // one the JVM can decode with.
            String parseCharSet = getParseCharSet(charSet);
            // A missing Last-Modified becomes 0, and the unmodified test requires a nonzero value,
            // so a missing header alone never counts as unchanged.
            Long newLastModified = respMetadata.containsKey("lastModified") ?
              (Long)respMetadata.get("lastModified") : 0L;
            String newSignature = (String)respMetadata.get("etag");
            // A missing Content-Length becomes 0, so a response of unknown length never triggers
            // the size limit and its body is read.
            Long contentLength = respMetadata.containsKey("contentLength") ?
              (Long)respMetadata.get("contentLength") : 0L;
            
            // normalize fetched ID (in case of redirect)
            if (!fetchedID.equals(origID)) {
                // The redirect target goes through the same normalization, link-checker and
                // robots.txt rules as any scraped link; if any of them rejects it, the whole fetch
                // fails.
                String nFetchedID = validateLink(fetchedID, parseCharSet);
                if (null == nFetchedID)
                    throw new IllegalArgumentException("Redirect to invalid URL: "+fetchedID);
                fetchedID = nFetchedID;
            }

            // sitemap
            if (sitemapURLs.contains(fetchedID)) {
                // A sitemap yields only its validated links; Sitemaps fetches and reads it through
                // its own request instead of this response's body.
                content = new WebContent(fetchedID, newLastModified, newSignature, "Sitemap");
                content.setLinks(getSitemapLinks(fetchedID));
            }
            // HTTP 304 not modified
            else if ((fetchedID.equals(origID) && 
                      (status == HttpStatus.SC_NOT_MODIFIED || 
                       (0L != newLastModified && newLastModified == lastModified))) ||
                     (null != newSignature && null != signature && newSignature.equals(signature))) {
                // Unchanged when no redirect happened and the server sent 304 or a nonzero
                // Last-Modified equal to the old one, or, even after a redirect, when both ETags
                // exist and are equal. For example, an old and a new lastModified of 1000 give
                // Unmodified even with status 200.
                content = new WebContent(fetchedID, newLastModified, newSignature, "Unmodified");
            } 
            // document splitting
            else if (null != splitter && splitter.shouldSplit(fetchedID, mimeType)) {
                // The splitter receives a callable that opens a fresh request for the body, so
                // this response's entity is not read here.
                content = new WebContent(fetchedID, newLastModified, newSignature, "Container");
                content.setEmbeddedContent(splitter.split(fetchedID, 
                                                          mimeType,
                                                          getSplitterInputStreamCallable(fetchedID), 
                                                          config.getFullConfig()));
            }
            // too big
            else if (maxSizeBytes > 0 && contentLength > maxSizeBytes) {
                // Chosen only when the limit is positive and the declared length exceeds it, for
                // example a limit of 4194304 and a Content-Length of 5000000; no body is read,
                // lastModified is 0 and the signature is null.
                content = new WebContent(fetchedID, 0L, null, "Too large");
            }
            // not too big
            else {
                // read the response content...
                byte[] rawContent = HttpClientUtil.readEntity(req, resp, exec.get(), timeoutMS);
                // Consuming the entity after the bytes are read finishes the response stream
                // before the connection is released.
                EntityUtils.consume(resp.getEntity());

                // parse a "parseable" content...
                if (PARSEABLE_MIME_TYPES.contains(mimeType)) {
                    // close the connection
                    req.releaseConnection();
                    // parseContent may call fetch again for a meta refresh target, so this result
                    // can come from a different URL.
                    content = parseContent(fetchedID, 
                                           newLastModified, 
                                           newSignature, 
                                           rawContent,
                                           parseCharSet, 
                                           mimeType, 
                                           charSet);
                } 
                // a "non-parseable" (binary) content...
                else {
                    // Binary content keeps its raw bytes, with the MIME type and the declared
                    // character set stored as strings.
                    content = new WebContent(fetchedID, newLastModified, newSignature, rawContent);
                    content.setString("mimeType", mimeType);
                    if (null != charSet) content.setString("charSet", charSet);
                }
            }
        } finally {
            // Runs on every path, including exceptions, so a failed fetch does not hold a pooled
            // connection.
            req.releaseConnection();
            // Every fetch gives the sweep a chance, but checkExpiredConnections runs it at most
            // once per ten seconds.
            checkExpiredConnections();
        }

        return content;
    }

    /**
     * Decodes rawContent with parseCharSet and parses it with fetchedID as the base URI, so
     * relative links resolve to absolute ones. It then either follows a meta refresh or collects
     * links, filters, selects fields and attaches the DOM and type strings to the result.
     */
    @SuppressWarnings("synthetic-access")
    private WebContent parseContent(String fetchedID,
                                    long newLastModified,
                                    String newSignature,
                                    byte[] rawContent,
                                    String parseCharSet,
                                    String mimeType, 
                                    String charSet) throws Exception {
        WebContent content;

        // parse inflated HTML DOM
        Document document = Jsoup.parse(new String(rawContent, parseCharSet), fetchedID);

        // check for meta-equiv redirects
        if (respectMetaEquivRedirects) {
            // Only the first matching refresh tag is used; null means there is none or its URL
            // could not be extracted.
            String redirect = getMetaEquivRedirect(document);
            if (null != redirect) {
                // The meta refresh target must pass the same validation as any scraped link, or
                // the fetch fails.
                String nRedirect = validateLink(redirect, parseCharSet);
                if (null == nRedirect)
                    throw new IllegalArgumentException("Redirect to invalid URL: "+redirect);
                // The target is fetched fresh, with no conditional headers. A chain of refreshes
                // recurses through fetch, and a loop ends only when the stack overflows, which is
                // rethrown as an Exception with a message naming the setting to turn off.
                try {
                    return fetch(nRedirect, 0L, null);
                } catch (StackOverflowError e) {
                    throw new Exception("Infinite '<meta http-equiv=\"refresh\" />' redirect loop, "+
                                        "disable 'respectMetaEquivRedirects'");
                }
            }
        }

        // filter the document before processing?
        Set<String> links;
        // The order of link scraping and filtering decides whether links from removed elements are
        // kept.
        if (doContentFiltering) {
            if (scrapeLinksBeforeFiltering) {
                // Links come from the whole DOM, including elements the filter removes next.
                links = getLinks(document, parseCharSet);
                filter.filter(document);
            } else {
                // Only links that survive filtering are collected.
                filter.filter(document);
                links = getLinks(document, parseCharSet);
            }

            // convert document to filtered byte[] 
            content = new WebContent(fetchedID, 
                                     newLastModified, 
                                     newSignature, 
                                     document.toString().getBytes(parseCharSet));
        }
        // no filtering
        else {
            // Without filtering, the original response bytes are kept exactly as received.
            links = getLinks(document, parseCharSet);
            content = new WebContent(fetchedID, 
                                     newLastModified,
                                     newSignature,
                                     rawContent);
        }

        // extract the selected fields
        // do content selection *after* filtering and link scraping!
        if (doContentSelection) doContentSelection(document, content);

        // set the outbound links, document, mime-type and char-set
        content.addLinks(links);
        // The Document attached here is the filtered one when filtering is active.
        content.setDocument(document);
        content.setString("mimeType", mimeType);
        if (null != charSet) content.setString("charSet", charSet);
        
        return content;
    }

    /**
     * Stops every helper executor registered by any thread, polling every 100 ms until each has
     * terminated, and then closes the shared client, which also releases its pooled connections.
     */
    public void shutdown() {
        if (null != requestExecutors) {
            for (ExecutorService requestExecutor : requestExecutors.values()) {
                requestExecutor.shutdown();

                while (!requestExecutor.isTerminated()) 
                    Utils.sleep(100);
            }
        }

        // The client is null if init never ran or failed before build().
        if (null != client) {
            try {
                client.close();
            } catch (IOException e) {
                LOG.warn("Failed to close the http client", e);
            }
        }
    }

    /**
     * Collects problems by property key and throws them together at the end. An unreadable or
     * unparseable credentials file, or a bad maxSizeBytes, throws at once. The map keeps one
     * message per key, so with several bad credentials the message for the last one is what gets
     * reported.
     */
    @CoverageIgnore
    public void validateConfig(CrawlConfig.View testConfig) throws CrawlConfigException {
        Map<String,String> errors = new HashMap<>();

        // credentials file?
        String credentialsFile = testConfig.getString(CREDENTIALS_FILE_PROP);
        if (null != credentialsFile) {
            try {
                HttpCredential[] credentials = HttpCredential.getCredentials(readCredentialsFile(testConfig.getContainer(), 
                                                                                                 credentialsFile));
                for (int i=0; i < credentials.length; i++) {
                    HttpCredential credential = credentials[i];
                    
                    StringBuilder problemMsg = new StringBuilder();
                    // A null type maps to "", which falls to the default case. Matching here is
                    // case-sensitive, so only these lowercase type names pass.
                    switch (null == credential.getType() ? "" : credential.getType()) {
                    case "ntlm":
                    case "basic":
                    case "digest":
                        // HTTP authentication types need a host, a port of 0 or more, a user name
                        // and a password; a negative port counts as missing.
                        if (null == credential.getHost())
                            problemMsg.append("missing '").append("host").append("'; ");
                        if (0 > credential.getPort())
                            problemMsg.append("missing '").append("port").append("'; ");
                        if (null == credential.getUserName())
                            problemMsg.append("missing '").append("userName").append("'; ");
                        if (null == credential.getPassword())
                            problemMsg.append("missing '").append("password").append("'; ");
                        break;
                    // Form logins need only an action and form parameters; host and port are not
                    // checked for them.
                    case "form":
                        if (null == credential.getAction())
                            problemMsg.append("missing '").append("action").append("'; ");
                        if (null == credential.getFormParams())
                            problemMsg.append("missing '").append("params").append("'; ");
                        break;
                    default:
                        problemMsg.append("missing or invalid 'type'; ");
                    }
                    
                    // Example message: "Credential #2 of 3 is mal-formatted or incomplete: missing
                    // 'host'; missing 'password'; ".
                    if (problemMsg.length() > 0)
                        errors.put(CREDENTIALS_FILE_PROP, "Credential #"+(i+1)+
                                   " of "+credentials.length+" is mal-formatted or incomplete: "+
                                   problemMsg.toString());
                }
            } catch (IOException | JsonParseException e) {
                throw new CrawlConfigException(CREDENTIALS_FILE_PROP,
                                               "Failed to initialize credentials", e);
            }
        }

        int maxSizeBytes = testConfig.getInteger(MAX_SIZE_BYTES_PROP);
        // Only -1 or a positive number is accepted; for example 0 and -5 are rejected.
        if (maxSizeBytes <= 0 && maxSizeBytes != -1)
            throw new CrawlConfigException(MAX_SIZE_BYTES_PROP, 
                                           MAX_SIZE_BYTES_PROP+" must be either -1 or > 0");

        int timeoutMS = testConfig.getInteger(TIMEOUT_MS_PROP);
        // Zero and negative timeouts are rejected.
        if (0 >= timeoutMS)
            errors.put(TIMEOUT_MS_PROP, TIMEOUT_MS_PROP+" must be > 0");

        String defaultCharSet = testConfig.getString(DEFAULT_CHAR_SET_PROP);
        // Checked here so that getParseCharSet can rely on the default as a fallback decoder.
        if (!Charset.isSupported(defaultCharSet))
            errors.put(DEFAULT_CHAR_SET_PROP, "Unsupported "+
                       DEFAULT_CHAR_SET_PROP+": '"+defaultCharSet+"'");

        if (!errors.isEmpty())
            throw new CrawlConfigException(errors);
    }

    /**
     * Reads the file's raw bytes through the crawler container; the caller parses them with
     * HttpCredential.getCredentials.
     */
    private static byte[] readCredentialsFile(CrawlerContainer container,
                                              String credentialsFile) throws IOException {
        LOG.info("Reading credentials file from container: {}...", credentialsFile);
        byte[] credentialsJSON = container.readResource(credentialsFile);
        LOG.info("Parsing credentials file...");        
        return credentialsJSON;
    }

    /**
     * One normalizer, built from the two link settings, is reused for every link validateLink
     * checks.
     */
    private void setupLinkNormalization() {
        linkNormalizer = new HttpLinkNormalizer(config.getBoolean(APPEND_TRAILING_SLASH_TO_LINKS_PROP),
                                                config.getBoolean(DISCARD_LINK_URL_QUERIES_PROP));
    }

    /**
     * Collects a href, frame src and iframe src values. Jsoup's absUrl resolves each against the
     * document's base URI and yields an empty string when it cannot, which addLinkIfValid then
     * skips. The set removes duplicates once links are normalized.
     */
    private Set<String> getLinks(Document doc,
                                 String charSet) throws URISyntaxException {
        Set<String> links = new HashSet<>();
        Elements aLinks = doc.select("a");
        for (Element aLink : aLinks)
            addLinkIfValid(aLink.absUrl("href"), links, charSet);
        Elements frameLinks = doc.select("frame");
        for (Element frameLink : frameLinks)
            addLinkIfValid(frameLink.absUrl("src"), links, charSet);
        Elements iframeLinks = doc.select("iframe");
        for (Element iframeLink : iframeLinks)
            addLinkIfValid(iframeLink.absUrl("src"), links, charSet);
        return links;
    }

    /**
     * Null and blank links are ignored. Otherwise the link is added only in the normalized form
     * validateLink returns.
     */
    public void addLinkIfValid(String link,
                               Set<String> links,
                               String charSet) throws URISyntaxException { 
        if (null != link && link.trim().length() > 0) {
            String validLink = validateLink(link, charSet);
            if (null != validLink)
                links.add(validLink);
        }
    }

    /**
     * Applies three checks in order: normalization, then the optional link checker, then
     * robots.txt; any rejection returns null. Malformed-URL and encoding errors also return null,
     * while URISyntaxException propagates to the caller.
     */
    @SuppressWarnings("resource")
    private String validateLink(String link,
                                String charSet) throws URISyntaxException {
        String linkText = link;
        try {
            if (null == (linkText = linkNormalizer.normalize(linkText, charSet))) {
                if (diagnosticMode)
                    LOG.info("Link is invalid: {}", link);
                return null;
            }
            // The link checker is optional and applies only when the configuration provides one.
            if (config.hasLinkChecker()) {
                if (!config.getLinkChecker().isLegalLink(linkText))
                    return null;
            }
            // The robots.txt check runs only for links that passed normalization and the link
            // checker.
            if (obeyRobots && !robotsIsAllowed(linkText)) {
                if (diagnosticMode)
                    LOG.info("Link is disallowed by robots.txt: {}", linkText);
                return null;
            }
            return linkText;
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            if (diagnosticMode)
                LOG.info("Link is mal-formatted: {}", link, e);
            return null;
        }
    }

    /**
     * Each include or exclude array that is not null adds its entries to one shared filter,
     * creating it on first use. If all eight arrays are null the filter stays null and filtering
     * remains off.
     */
    private void setupContentFiltering() {
        String[] includeSelectors = config.getStringArray(INCLUDE_SELECTORS_PROP);
        if (null != includeSelectors) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addIncludedFilters(includeSelectors);
        }

        String[] includedIDs = config.getStringArray(INCLUDE_TAG_IDS_PROP);
        if (null != includedIDs) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addIncludedTagIDs(includedIDs);
        }

        String[] includedClasses = config.getStringArray(INCLUDE_TAG_CLASSES_PROP);
        if (null != includedClasses) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addIncludedTagClasses(includedClasses);
        }

        String[] includedTags = config.getStringArray(INCLUDE_TAGS_PROP);
        if (null != includedTags) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addIncludedTags(includedTags);
        }

        String[] excludeSelectors = config.getStringArray(EXCLUDE_SELECTORS_PROP);
        if (null != excludeSelectors) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addExcludedFilters(excludeSelectors);
        }

        String[] excludedIDs = config.getStringArray(EXCLUDE_TAG_IDS_PROP);
        if (null != excludedIDs) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addExcludedTagIDs(excludedIDs);
        }

        String[] excludedClasses = config.getStringArray(EXCLUDE_TAG_CLASSES_PROP);
        if (null != excludedClasses) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addExcludedTagClasses(excludedClasses);
        }

        String[] excludedTags = config.getStringArray(EXCLUDE_TAGS_PROP);
        if (null != excludedTags) {
            JsoupFilter filter = null == this.filter ?
              (this.filter = new JsoupFilter()) : this.filter;
            filter.addExcludedTags(excludedTags);
        }

        // The root tags and the scrape-before-filtering flag are read only when a filter exists.
        if (null != this.filter) {
            doContentFiltering = true;
            scrapeLinksBeforeFiltering = config.getBoolean(SCRAPE_LINKS_BEFORE_FILTERING_PROP);
            this.filter.setFilteringRootTags(config.getStringArray(FILTERING_ROOT_TAGS_PROP));
        }
    }

    /**
     * Builds the field selectors in a fixed order: tag names, then IDs, then classes, then raw
     * selectors. The order decides which field is written first in doContentSelection.
     */
    private void setupContentSelection() {
        fieldSelectors = new ArrayList<>(); // need to maintain ordering

        String[] a;
        if (null != (a = config.getStringArray(TAG_FIELDS_PROP))) {
            for (String tagField : a)
                fieldSelectors.add(JsoupUtil.makeTag(tagField));
        }
        if (null != (a = config.getStringArray(TAG_ID_FIELDS_PROP))) {
            for (String tagIDField : a)
                fieldSelectors.add(JsoupUtil.makeIDAttr(tagIDField));
        }
        if (null != (a = config.getStringArray(TAG_CLASS_FIELDS_PROP))) {
            for (String tagClassField : a)
                fieldSelectors.add(JsoupUtil.makeClassAttr(tagClassField));
        }
        if (null != (a = config.getStringArray(SELECTOR_FIELDS_PROP)))
            fieldSelectors.addAll(Arrays.asList(a));

        // Selection is skipped entirely when no field property has entries.
        doContentSelection = !fieldSelectors.isEmpty();
    }

    /**
     * For each selector, stores the text of every matching element under the selector string as
     * its field name. For example, a selector "div.price" that matches two elements stores both
     * texts under "div.price"; a selector with no matches stores no field.
     */
    private void doContentSelection(Document doc,
                                    Content c) {
        for (String fieldSelector : fieldSelectors) {
            Elements fieldSelectionElements = doc.select(fieldSelector);
            if (!fieldSelectionElements.isEmpty()) {
                List<String> fieldSelectionStrs = new ArrayList<>(fieldSelectionElements.size());
                for (Element fieldSelectionElement : fieldSelectionElements)
                    fieldSelectionStrs.add(fieldSelectionElement.text());
                c.setStrings(fieldSelector, fieldSelectionStrs);
            }
        }
    }

    /**
     * Each call opens a new GET for the URL without conditional headers, accepts only status 200
     * and hands back the entity's stream. The request's connection is not released here, so it
     * stays tied to the returned stream.
     */
    @SuppressWarnings("synthetic-access")
    private Callable<InputStream> getSplitterInputStreamCallable(String id) {
        // lazily opens the content stream for the splitter
        return new Callable<InputStream>() {
            @Override
            @SuppressWarnings("null")
            public InputStream call() throws Exception {              
                // setup the HTTP GET request
                HttpGet req = new HttpGet();
                HttpContext context = setupRequest(id, 0, null, req);

                // execute the request
                HttpResponse resp = HttpClientUtil.request(client, req, context, exec.get(), timeoutMS);
                int status = resp.getStatusLine().getStatusCode();
                if (status != HttpStatus.SC_OK)
                    throw new IOException("Non-OK HTTP status: "+status);

                return resp.getEntity().getContent();
            }
        };
    }

    /**
     * The declared set is used only if the JVM supports it; for example ISO-8859-1 is kept, while
     * null or an unsupported name falls back to defaultCharSet.
     */
    private String getParseCharSet(String charSet) {
        return null != charSet && Charset.isSupported(charSet) ? 
          charSet : defaultCharSet;
    }

    /**
     * Uses only the first matching meta tag. The captured URL is stored in a temporary __url__
     * attribute so that Jsoup's absUrl can resolve it against the document's base URI.
     */
    private String getMetaEquivRedirect(Document doc) {
        String redirect = null;
        Elements elements = doc.select(META_EQUIV_REFRESH_SELECTOR);
        if (!elements.isEmpty()) {
            Element e = elements.first();
            Matcher m = META_EQUIV_REFRESH_REGEX.get().reset(e.attr("content"));
            if (m.find()) {
                redirect = e.attr("__url__", m.group(1)).absUrl("__url__");
                if (diagnosticMode)
                    LOG.info("Meta http-equiv redirect: [ {} -> {} ]", doc.baseUri(), redirect);
            }
        }
        return redirect;
    }

    /**
     * RobotsTxt is built from the user agent, and the delay flag is read only when robots rules
     * are obeyed.
     */
    private void setupRobots() {
        obeyRobots = config.getBoolean(OBEY_ROBOTS_PROP);
        if (obeyRobots) {
            obeyRobotsDelay = config.getBoolean(OBEY_ROBOTS_DELAY_PROP);
            robotsTXT = new RobotsTxt(userAgent);
        }
    }

    /**
     * Delegates to RobotsTxt with the shared client, the calling thread's helper executor and the
     * timeout.
     */
    private boolean robotsIsAllowed(String url) throws MalformedURLException { 
        return robotsTXT.isAllowed(url, client, exec.get(), timeoutMS); 
    }

    /**
     * Called before each request when Crawl-delay is obeyed, passing the same client, executor and
     * timeout as the allow check.
     */
    private void robotsDelay(String url) throws InterruptedException, MalformedURLException { 
        robotsTXT.delay(url, client, exec.get(), timeoutMS);
    }

    /**
     * Stores the configured sitemap URLs and appends each one missing from the global startLinks,
     * keeping the existing entries first. The global array is replaced with the merged copy.
     */
    private void setupSitemaps() {
        sitemapURLs = new HashSet<>();
        String[] s = config.getStringArray(SITEMAP_URLS_PROP);
        if (null != s) {
            sitemapURLs.addAll(Arrays.asList(s));
            
            // ensure that they get followed
            List<String> startLinks = new ArrayList<>
              (Arrays.asList(config.getGlobalStringArray("startLinks")));
            for (String sitemapURL : sitemapURLs) {
                if (!startLinks.contains(sitemapURL))
                    startLinks.add(sitemapURL);
            }
            config.setGlobalStringArray("startLinks", 
                                        startLinks.toArray(new String[startLinks.size()]));
        }
    }

    /**
     * Gets the sitemap's URLs through Sitemaps and keeps only those that validateLink accepts.
     */
    private Set<String> getSitemapLinks(String url) throws Exception {
        Set<String> sitemapLinks = Sitemaps.getLinks(url, client, exec.get(), timeoutMS);

        Set<String> validLinks = new HashSet<>(sitemapLinks.size());
        for (String sitemapLink : sitemapLinks) {
            // Sitemap links are always validated with UTF-8 rather than any response character
            // set.
            String validLink = validateLink(sitemapLink, "UTF-8");
            if (null != validLink)
                validLinks.add(validLink);
        }

        return validLinks;
    }

    /**
     * Sets hasFormLogins or hasHttpLogins from each credential's type, compared case-insensitively
     * here; any non-form type counts as an HTTP login, so both flags can be true. Read and parse
     * errors become a ComponentInitException.
     */
    private void setupCredentials(HttpClientBuilder builder) 
      throws ComponentInitException {
        String credentialsFile = config.getString(CREDENTIALS_FILE_PROP);
        if (null != credentialsFile) {
            try {
                HttpCredential[] credentials = HttpCredential.getCredentials(readCredentialsFile(config.getContainer(), 
                                                                                                 credentialsFile));
                for (HttpCredential credential : credentials) {
                    if (credential.getType().equalsIgnoreCase("form"))
                        hasFormLogins = true;
                    else
                        hasHttpLogins = true;
                }
                
                if (hasFormLogins)
                    formLogins = new FormLogins(credentials, diagnosticMode);
                if (hasHttpLogins) 
                    builder.setDefaultCredentialsProvider(HttpClientUtil.makeCredentialsProvider(credentials));
            } catch (IOException | JsonParseException e) {
                throw new ComponentInitException("Failed to read and parse the credentials file", e);
            }
        }
    }

    /**
     * With form logins, logs in on the shared client before every request. With no logins at all,
     * each request gets its own empty cookie store, so cookies never carry over between fetches.
     * With only HTTP logins, the context has no cookie store of its own.
     */
    private HttpContext setupRequest(String origID, long lastModified, String signature,
        HttpGet req) throws URISyntaxException {
        BasicHttpContext context = new BasicHttpContext();
        if (hasFormLogins) {
            formLogins.login(client);
        } else if (!hasHttpLogins) {
            context.setAttribute(HttpClientContext.COOKIE_STORE, new BasicCookieStore());
        }

        // new URI throws URISyntaxException for strings that are not valid URIs, which fails the
        // fetch.
        req.setURI(new URI(origID));
        // If-Modified-Since is sent only for a positive lastModified, formatted by the thread's
        // own date formatter.
        if (lastModified > 0L) 
            req.addHeader(HttpHeaders.IF_MODIFIED_SINCE,
                HTTP_DATE_FORMATTER.get().format(new Date(lastModified)));
        // The previous ETag is sent as If-None-Match, so the server can answer 304.
        if (null != signature)
            req.addHeader(HttpHeaders.IF_NONE_MATCH, signature);
        return context;
    }

    /**
     * Sweeps expired pooled connections at most once every ten seconds across all threads. The
     * unlocked first check lets most calls return without locking, and the check repeated under
     * the lock stops two threads that both passed it from sweeping twice.
     */
    private void checkExpiredConnections() {
        // check for expired connections
        if (System.currentTimeMillis() - connExpirationTimer.get() > 10000L) {
            synchronized(this) {
                if (System.currentTimeMillis() - connExpirationTimer.get() > 10000L) {
                    manager.closeExpiredConnections();
                    connExpirationTimer.set(System.currentTimeMillis());
                }
            }
        }
    }
}
