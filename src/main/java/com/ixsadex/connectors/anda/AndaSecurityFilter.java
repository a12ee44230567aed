/*
 * Plugin contract where getTypeName gives the data source type key and buildSecurityFilter
 * receives the caller's shared cache.
 */
package com.ixsadex.connectors.anda;

import com.google.common.cache.Cache;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

public interface AndaSecurityFilter {
	public String getTypeName();

	public SecurityFilter buildSecurityFilter(DataSource ds, String user, Cache<String, SecurityFilter> cache);
}
