/*
 * Collects the page URLs listed in a sitemap, following sitemap indexes recursively until only
 * plain sitemaps remain. The public entry creates a non-strict SiteMapParser and a visited set
 * seeded with the start URL. The private overload shares both across the recursion, so each
 * sitemap URL is fetched once even when indexes reference each other or themselves. Fetch, timeout
 * and parse errors are not caught here; they propagate to the caller and end the whole walk.
 */
package crawler.common.http;

import crawlercommons.sitemaps.AbstractSiteMap;
import crawlercommons.sitemaps.SiteMap;
import crawlercommons.sitemaps.SiteMapIndex;
import crawlercommons.sitemaps.SiteMapParser;
import crawlercommons.sitemaps.SiteMapURL;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Sitemaps {
	private static final Logger LOG = LoggerFactory.getLogger(Sitemaps.class);

	public static Set<String> getLinks(String url, HttpClient client, ExecutorService exec, int timeoutMS)
		throws Exception {
		return getLinks(url, client, exec, timeoutMS,
			new SiteMapParser(false), new HashSet<String>(Arrays.asList(url)));
	}

	/**
	 * Returns the union of URLs from this sitemap and, for an index, from each child not yet
	 * visited; visited is updated in place.
	 */
	private static Set<String> getLinks(String url, HttpClient client, ExecutorService exec, int timeoutMS,
		SiteMapParser parser, Set<String> visited) throws Exception {
		Set<String> sitemapLinks = new HashSet<String>();

		// Keep the HttpGet object so its connection can be released on exit.
		HttpGet req = new HttpGet();

		try {
			LOG.info("Fetching sitemap: [ {} ]", url);
			req.setURI(new URI(url));

			HttpContext context = new BasicHttpContext();
			HttpResponse resp = HttpClientUtil.request(client, req, context, exec, timeoutMS);
			Map<String, Object> metadata = HttpClientUtil.parseResponseMetadata(resp, context);

			String fetchedID = (String) metadata.get("fetchedID");
			String mimeType = (String) metadata.get("mimeType");
			byte[] entity = HttpClientUtil.readEntity(req, resp, exec, timeoutMS);

			// The URL stored under "fetchedID" in the response metadata is given to the parser as
			// the sitemap's own URL.
			AbstractSiteMap siteMap = parser.parseSiteMap(mimeType, entity, new URL(fetchedID));

			if ( siteMap.isIndex() ) {
				// Release this connection before fetching the nested sitemaps.
				req.releaseConnection();

				// Careful, some sitemaps may reference other sitemaps.
				Set<String> newSitemapURLs = new HashSet<String>();

				for (AbstractSiteMap sitemap : ((SiteMapIndex)siteMap).getSitemaps()) {
					String sitemapURL = sitemap.getUrl().toExternalForm();

					// Children are marked visited before any recursion starts, so a child listed
					// twice, or listed again in a nested index, is fetched only once.
					if ( !visited.contains(sitemapURL) ) {
						newSitemapURLs.add(sitemapURL);
						visited.add(sitemapURL);
					}
				}

				for (String newSitemapURL : newSitemapURLs) {
					sitemapLinks.addAll(getLinks(newSitemapURL, client, exec, timeoutMS, parser, visited));
				}

			} else {
				for (SiteMapURL smu : ((SiteMap)siteMap).getSiteMapUrls()) {
					sitemapLinks.add(smu.getUrl().toExternalForm());
				}
			}

		} finally {
			// Also runs when the request or parse throws, so the connection is released on every
			// exit.
			req.releaseConnection();
		}

		return sitemapLinks;
	}
}
