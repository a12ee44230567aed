// Stands in for the host search platform: an "object" schema type with named properties.
package com.ixsadex.apollo.pipeline.schema;

import java.util.LinkedHashMap;
import java.util.Map;

public class ObjectType extends SchemaType {
    private final Map<String, SchemaType> properties = new LinkedHashMap<>();

    public ObjectType() {
        super("object");
    }

    /** The live property map: callers add properties to it. */
    public Map<String, SchemaType> getProperties() {
        return properties;
    }
}
