// Stands in for the host search platform: a data source with its id, type, connector and properties.
package com.ixsadex.common.models;

import java.util.HashMap;
import java.util.Map;

public class DataSource {
    private final String id;
    private final String type;
    private final String connector;
    private final Map<String, Object> properties;

    public DataSource(String id, String type, String connector, Map<String, Object> properties) {
        this.id = id;
        this.type = type;
        this.connector = connector;
        this.properties = new HashMap<>(properties);
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getConnector() {
        return connector;
    }

    /** Returns null when the property is absent. */
    public Object getProperty(String name) {
        return properties.get(name);
    }

    public Object getProperty(String name, Object defaultValue) {
        Object value = properties.get(name);
        return value != null ? value : defaultValue;
    }
}
