// Stand-in for the host platform's schema of an object: its properties in declaration order.
package com.ixsadex.apollo.pipeline.schema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ObjectType extends AnyType {
    /** The schema's type id, e.g. "Javascript-connector". */
    public String id;
    public final List<String> required = new ArrayList<>();
    public final List<Map<String, Object>> propertyGroups = new ArrayList<>();
    private final Map<String, AnyType> properties = new LinkedHashMap<>();

    public ObjectType() {
        super(Type.Object);
    }

    public Map<String, AnyType> getProperties() {
        return properties;
    }
}
