// Stand-in for the host platform's schema of one property.
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Locale;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class AnyType {
    public enum Type {
        String, Boolean, Integer, Number, Array, Object;

        @JsonValue
        public java.lang.String toJson() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private final Type type;
    public String title;
    public String description;
    @JsonProperty("default")
    public Object defaultValue;
    public List<String> hints;

    public AnyType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
