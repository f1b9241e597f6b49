/*
 * Walks the class chain from the runtime class up to Object, without Object itself, reading each
 * declared instance field by reflection. Static and synthetic fields are skipped. The
 * LinkedHashMap keeps insertion order, so subclass parameters come before superclass ones.
 */
package com.zallavik.internal.utils;

import feign.QueryMapEncoder;
import feign.codec.EncodeException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Encodes an object's non-null fields, its superclasses' included, as query parameters with
 * snake_case names, e.g. licenseKey becomes license_key.
 */
public class SnakeCaseEncoder implements QueryMapEncoder {

    @Override
    public Map<String, Object> encode(Object object) {
        Map<String, Object> params = new LinkedHashMap<>();
        // A null object encodes to an empty map instead of failing.
        if (object == null) {
            return params;
        }
        try {
            for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value != null) {
                        // A subclass field wins over a superclass field of the same name.
                        params.putIfAbsent(toSnakeCase(field.getName()), value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new EncodeException("Failure encoding object into query map", e);
        }
        return params;
    }

    private static String toSnakeCase(String name) {
        // Each capital letter gets an underscore in front of it, so a run of capitals splits
        // letter by letter. For example, vmInfo gives vm_info, but licenseID would give
        // license_i_d.
        return name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.ROOT);
    }
}
