// Stands in for the host search platform: the base of a connector.
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.SecurityFilter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class Connector {
    protected DataSourceManager dsMgr = new DataSourceManager();

    private final Map<String, Object> dataSourceTypes = new ConcurrentHashMap<>();

    public DataSourceManager getDataSourceManager() {
        return dsMgr;
    }

    /** The live map of data-source types, keyed by DataSource.getType(); the host fills it. */
    public Map<String, Object> getDataSourceTypes() {
        return dataSourceTypes;
    }

    public abstract SecurityFilter buildSecurityFilter(DataSource ds, String user);

    /** The host keeps no state of its own for a data source here, so there is nothing to reset. */
    public void reset(String dsId) throws Exception {
    }
}
