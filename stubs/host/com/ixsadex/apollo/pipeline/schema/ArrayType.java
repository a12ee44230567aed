// Stands in for the host search platform: an "array" schema type.
package com.ixsadex.apollo.pipeline.schema;

public class ArrayType extends SchemaType {

    public ArrayType() {
        super("array");
    }
}
