// Stand-in for the host platform's schema annotations, read by SchemaGenerator.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class Annotations {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Schema {
        String type();
        String title() default "";
        String description() default "";
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface SchemaProperty {
        String name() default "";
        String title() default "";
        String description() default "";
        boolean required() default false;
        String[] hints() default {};
    }

    /** Title, description, default and hints come from the same-named field of clazz. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface SchemaPropertyRef {
        Class<?> clazz();
    }

    /** An empty defaultValue, defaultValueArray or required leaves that part as it is. */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface SchemaPropertyOverride {
        String field();
        String defaultValue() default "";
        String[] defaultValueArray() default {};
        boolean[] required() default {};
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SchemaPropertyOverrides {
        SchemaPropertyOverride[] values();
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface SchemaPropertyGroup {
        String label();
        String[] properties();
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface SchemaPropertyGroups {
        SchemaPropertyGroup[] value();
    }
}
