/*
 * Enforces robots.txt per host for a crawler: rules are fetched on first use, cached by scheme,
 * host and port, and then consulted by isAllowed. delay paces requests to hosts whose rules set a
 * crawl-delay, using a per-host DelayQueue that callers take from and refill. Both public methods
 * go through addRobotsHost, which is synchronized and rechecks the cache so a host's rules are
 * stored once even under concurrent calls. A 404 caches allow-all rules. Other non-2xx statuses,
 * redirects to non-text/plain content and the caught fetch errors cache deny-all rules.
 */
package crawler.common.http;

import crawlercommons.fetcher.http.UserAgent;
import crawlercommons.robots.BaseRobotRules;
import crawlercommons.robots.SimpleRobotRules;
import crawlercommons.robots.SimpleRobotRulesParser;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RobotsTxt {
	private static final Logger LOG = LoggerFactory.getLogger(RobotsTxt.class);

	/**
	 * Its agent name selects which group of robots.txt rules applies.
	 */
	private UserAgent userAgent;
	private ConcurrentHashMap<String, BaseRobotRules> robotRules;
	/**
	 * Only hosts whose rules have a positive crawl-delay get an entry, and each queue holds at
	 * most one pending RobotsDelayed.
	 */
	private ConcurrentHashMap<String, DelayQueue<RobotsDelayed> > delayedHosts;

	// Rules are fetched once per host and cached for the lifetime of this object.
	public RobotsTxt(UserAgent userAgent) {
		this.userAgent = userAgent;
		robotRules = new ConcurrentHashMap<String, BaseRobotRules>();
		delayedHosts = new ConcurrentHashMap<String, DelayQueue<RobotsDelayed> >();
	}

	/**
	 * The containsKey check is unsynchronized, so several threads may enter addRobotsHost for one
	 * host; its own recheck makes all but the first return at once. Each path through
	 * addRobotsHost that returns normally stores rules, so the get below finds them.
	 */
	public boolean isAllowed(String absURL, HttpClient client, ExecutorService executor, int timeoutMS)
		throws MalformedURLException {
		URL url = new URL(absURL);
		final String key = getKey(url);

		if ( !robotRules.containsKey(key) ) {
			addRobotsHost(url, client, executor, timeoutMS);
		}

		return robotRules.get(key).isAllowed(url.toExternalForm());
	}

	/**
	 * Blocks until the host's crawl-delay has passed since the previous permit, then starts the
	 * next delay period; hosts without a crawl-delay return at once. Because take removes the
	 * single queued element, concurrent callers for one host proceed one at a time, at least one
	 * crawl-delay apart. The first request to a host also waits, since addRobotsHost seeds the
	 * queue with a delay measured from the robots.txt fetch.
	 */
	public void delay(String absURL, HttpClient client, ExecutorService executor, int timeoutMS)
		throws InterruptedException, MalformedURLException {
		URL url = new URL(absURL);
		final String key = getKey(url);

		if ( !robotRules.containsKey(key) ) {
			addRobotsHost(url, client, executor, timeoutMS);
		}

		if ( delayedHosts.containsKey(key) ) {
			// Wait for the host's crawl-delay to expire, then schedule the next one.
			long delay = robotRules.get(key).getCrawlDelay();
			LOG.info("Waiting {}ms per the crawl-delay in robots.txt for {}...", delay, key);

			boolean wake = false;

			while (!wake) {
				delayedHosts.get(key).take();
				wake = true;
			}

			// Re-arming after take measures the next delay from now, not from when the previous
			// permit expired.
			delayedHosts.get(key).add( new RobotsDelayed(delay) );
		}
	}

	/**
	 * Synchronized on this instance, so robots.txt fetches for different hosts also run one after
	 * another.
	 */
	private synchronized void addRobotsHost(URL absURL, HttpClient client, ExecutorService executor, int timeoutMS) {
		final String key = getKey(absURL);

		if ( robotRules.containsKey(key) ) return;

		HttpGet req = new HttpGet();

		try {
			LOG.info("Fetching robots.txt for {}...", key);

			req.setURI( new URL(key + "/robots.txt").toURI() );

			// Client context, so we can collect information about the request/response.
			HttpContext context = new HttpClientContext();

			HttpResponse resp = HttpClientUtil.request(client, req, context, executor, timeoutMS);
			int code = resp.getStatusLine().getStatusCode();

			// A 404 means no restrictions; any other non-2xx status, such as 403 or 503, denies
			// the whole host.
			if ( !(code >= 200 && code < 300) ) {
				switch (code) {
					case 404:
						LOG.warn("{} has no robots.txt, status={}, defaulting to ALLOW-ALL", key, code);
						robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_ALL)); // Allow all.
						break;

					default:
						LOG.warn("Failed to retrieve robots.txt for {}, status={}, defaulting to DENY-ALL", key, code);
						robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE)); // Allow none.
						break;
				}

				return;
			}

			// A redirect that ends at a non-text/plain media-type is not treated as a robots.txt;
			//   the context retains a redirect-count attribute for detecting this.
			String mimeType = (String)HttpClientUtil.parseResponseMetadata(resp, context).get("mimeType");
			Integer redirCount = (Integer)context.getAttribute("redirect-count");

			if ( null != mimeType && !mimeType.equals("text/plain") && null != redirCount && redirCount > 0 ) {
				LOG.warn("Redirected to a non-parseable robots.txt MIME-type for {}: '{}'; defaulting to DENY-ALL", key, mimeType);
				robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE)); // Allow none.
				return;
			}

			// Complete reading the response entity, so we can safely releaseConnection().
			byte[] robotsTxt = HttpClientUtil.readEntity(req, resp, executor, timeoutMS);

			BaseRobotRules rules =
				(new SimpleRobotRulesParser()).parseContent(req.getURI().toString(), robotsTxt, mimeType, userAgent.getAgentName());

			// Store the rules...
			robotRules.put(key, rules);

			// Handle crawl-delay...
			if ( rules.getCrawlDelay() > 0 ) {
				DelayQueue<RobotsDelayed> delayQueue = new DelayQueue<RobotsDelayed>();
				delayQueue.add(new RobotsDelayed(rules.getCrawlDelay()));

				delayedHosts.put(key, delayQueue);
			}

		} catch ( MalformedURLException | URISyntaxException e ) {
			LOG.warn("Failed to formulate a robots.txt URL for {}, defaulting to DENY-ALL", key, e);
			robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE)); // Allow none.

		} catch ( InterruptedException | TimeoutException | ExecutionException e ) {
			if ( e instanceof InterruptedException ) Thread.currentThread().interrupt(); // keep the interrupt for the caller
			LOG.warn("Failed to fetch robots.txt for {}, defaulting to DENY-ALL", key, e);
			robotRules.put(key, new SimpleRobotRules(SimpleRobotRules.RobotRulesMode.ALLOW_NONE)); // Allow none.

		} finally {
			// Runs on every path, including the early returns for error statuses and redirects, so
			// the connection is released even when the entity is never read.
			req.releaseConnection();
		}
	}

	private static String getKey(URL url) {
		return url.getProtocol() + "://" + url.getHost() + ":" +
			( -1 == url.getPort() ? url.getDefaultPort() : url.getPort() );
	}

	/**
	 * A permit that becomes available at a fixed wall-clock time, delay milliseconds after
	 * construction. getDelay turns zero or negative once that time has passed, which is when
	 * DelayQueue.take releases it.
	 */
	private static class RobotsDelayed implements Delayed {
		private long start;

		public RobotsDelayed(long delay) {
			start = System.currentTimeMillis() + delay;
		}

		@Override
		public long getDelay(TimeUnit unit) {
			return unit.convert(start - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
		}

		@Override
		public int compareTo(Delayed o) {
			if ( start < ((RobotsDelayed)o).start ) return -1;
			if ( start > ((RobotsDelayed)o).start ) return 1;
			return 0;
		}
	}
}
