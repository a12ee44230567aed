// Stands in for the host search platform: a schema type ("string", "integer", "boolean", ...) with a default value.
package com.ixsadex.apollo.pipeline.schema;

public class SchemaType {
    private final String type;
    private Object defaultValue;

    public SchemaType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public Object getDefault() {
        return defaultValue;
    }

    public void setDefault(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
