// Stand-in for the host platform's schema generator: builds a schema from an annotated class.
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverride;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyOverrides;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyRef;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SchemaGenerator {
    /**
     * Fields of the class and its superclasses, superclasses first. Defaults are the values a new
     * instance holds; class-level overrides are applied last.
     */
    public static ObjectType processObject(Class<?> clazz) {
        ObjectType object = new ObjectType();
        Schema schema = clazz.getAnnotation(Schema.class);
        if (null != schema) {
            object.id = schema.type();
            object.title = schema.title();
            object.description = schema.description();
        }
        List<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = clazz; null != c && Object.class != c; c = c.getSuperclass())
            chain.add(0, c);
        Object instance = newInstance(clazz);
        for (Class<?> c : chain) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic())
                    continue;
                SchemaProperty own = field.getAnnotation(SchemaProperty.class);
                String name = null != own && !own.name().isEmpty() ? own.name() : field.getName();
                AnyType type = typeOf(field.getType());
                boolean required = false;
                SchemaPropertyRef ref = field.getAnnotation(SchemaPropertyRef.class);
                if (null != ref) {
                    Field refField = findField(ref.clazz(), field.getName());
                    required = describe(type, refField, newInstance(ref.clazz()));
                }
                required |= describe(type, field, instance);
                object.getProperties().put(name, type);
                if (required)
                    object.required.add(name);
            }
        }
        SchemaPropertyOverrides overrides = clazz.getAnnotation(SchemaPropertyOverrides.class);
        for (SchemaPropertyOverride override : null == overrides ? new SchemaPropertyOverride[0] : overrides.values()) {
            AnyType type = object.getProperties().get(override.field());
            if (null == type)
                continue;
            if (!override.defaultValue().isEmpty())
                type.defaultValue = convert(type.getType(), override.defaultValue());
            if (override.defaultValueArray().length > 0)
                type.defaultValue = Arrays.asList(override.defaultValueArray());
            if (override.required().length > 0) {
                object.required.remove(override.field());
                if (override.required()[0])
                    object.required.add(override.field());
            }
        }
        SchemaPropertyGroups groups = clazz.getAnnotation(SchemaPropertyGroups.class);
        for (SchemaPropertyGroup group : null == groups ? new SchemaPropertyGroup[0] : groups.value())
            object.propertyGroups.add(Map.of("label", group.label(), "properties", Arrays.asList(group.properties())));
        return object;
    }

    private static AnyType typeOf(Class<?> t) {
        if (String.class == t || char.class == t || Character.class == t || t.isEnum())
            return new AnyType(AnyType.Type.String);
        if (boolean.class == t || Boolean.class == t)
            return new AnyType(AnyType.Type.Boolean);
        if (int.class == t || long.class == t || short.class == t || byte.class == t || Integer.class == t
                || Long.class == t || Short.class == t || Byte.class == t)
            return new AnyType(AnyType.Type.Integer);
        if (t.isPrimitive() || Number.class.isAssignableFrom(t))
            return new AnyType(AnyType.Type.Number);
        if (t.isArray() || Collection.class.isAssignableFrom(t))
            return new AnyType(AnyType.Type.Array);
        if (Map.class.isAssignableFrom(t) || Object.class == t)
            return new AnyType(AnyType.Type.Object);
        return processObject(t);
    }

    /** Copies what the field says of itself into the type; returns whether it is required. */
    private static boolean describe(AnyType type, Field field, Object instance) {
        if (null == field)
            return false;
        SchemaProperty p = field.getAnnotation(SchemaProperty.class);
        if (null != p) {
            if (!p.title().isEmpty()) type.title = p.title();
            if (!p.description().isEmpty()) type.description = p.description();
            if (p.hints().length > 0) type.hints = Arrays.asList(p.hints());
        }
        try {
            field.setAccessible(true);
            Object value = null == instance ? null : field.get(instance);
            if (null != value && !(type instanceof ObjectType))
                type.defaultValue = value.getClass().isArray() ? Arrays.asList((Object[]) value) : value;
        } catch (IllegalAccessException e) {
            // no default
        }
        return null != p && p.required();
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Class<?> c = clazz; null != c; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object newInstance(Class<?> clazz) {
        try {
            java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static Object convert(AnyType.Type type, String value) {
        switch (type) {
            case Boolean: return Boolean.valueOf(value);
            case Integer: return Long.valueOf(value);
            case Number: return Double.valueOf(value);
            default: return value;
        }
    }
}
