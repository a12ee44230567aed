/*
 * Builds security filters per data source by looking up a pluggable AndaSecurityFilter by the data
 * source's type and handing it one shared, size-bounded, expiring cache, and resets a data source
 * by emptying its crawldb before the inherited reset. Implementations are discovered once, in the
 * constructor, so ones added later are not seen by an existing instance.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;
import com.ixsadex.connectors.Connector;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AndaConnector extends Connector {
	private transient Logger LOG = LoggerFactory.getLogger(AndaConnector.class);

	private Cache<String, SecurityFilter> cache = null;
	private Map<String, AndaSecurityFilter> securityFilterServices;
	private static final long cacheMaxSize = 1000L;
	/**
	 * Entries expire 7200 seconds, two hours, after they are written.
	 */
	private static final long cacheExpirationTime = 7200L; // in seconds

	public enum PrincipalType {

		USER,

		GROUP
	}

	public AndaConnector() {
		this.cache = CacheBuilder.newBuilder().maximumSize(cacheMaxSize)
				.expireAfterWrite(cacheExpirationTime, TimeUnit.SECONDS)
				.build();
		this.securityFilterServices = new HashMap<String, AndaSecurityFilter>();
		
		// If two implementations report the same type name, the one iterated last replaces the
		// earlier one in the map.
		ServiceLoader<AndaSecurityFilter> serviceLoader = ServiceLoader.load(AndaSecurityFilter.class,
			    AndaConnector.class.getClassLoader());
		for (AndaSecurityFilter andaSecurityFilter : serviceLoader) {
			LOG.info("Loading AndaSecurityFilter: " + andaSecurityFilter.getTypeName());
			securityFilterServices.put(andaSecurityFilter.getTypeName(), andaSecurityFilter);
		}
	}

	public SecurityFilter buildSecurityFilter(DataSource ds, String user) {
		LOG.info("Building securityFilter");
		AndaSecurityFilter andaSecurityFilter = securityFilterServices.get(ds.getType()); 
		// An unknown data source type yields null rather than an exception, so callers must check
		// the result.
		if (andaSecurityFilter == null) {
			LOG.info("No AndaSecurityFilter for " + ds.getType());
			return null;
		}
		return andaSecurityFilter.buildSecurityFilter(ds, user, cache);
	}

	@Override
	public void reset(String dsID) throws Exception {
		// Lets remove the crawldb for this datasource.
		File f = AndaUtils.getCrawlDBPath(dsMgr.getDataSource(dsID));
		LOG.info("Removing the crawldb for datasource '{}': [ {} ]", dsID, f.getCanonicalPath());
		FileUtils.deleteDirectory(f);
		// Recreate the directory holding the crawl db.
		if (!f.mkdirs()) {
			throw new Exception(
					"Failed to re-create the crawldb directory for datasource '" + dsID + "': [ " + f.getCanonicalPath()
							+ " ]");
		}
		super.reset(dsID);
	}
}
