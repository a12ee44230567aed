// Stands in for the host search platform: the data sources known to the host, by id.
package com.ixsadex.connectors;

import com.ixsadex.common.models.DataSource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceManager {
    private final Map<String, DataSource> dataSources = new ConcurrentHashMap<>();

    public void register(DataSource ds) {
        dataSources.put(ds.getId(), ds);
    }

    /** Returns null for an unknown id. */
    public DataSource getDataSource(String id) {
        return dataSources.get(id);
    }
}
