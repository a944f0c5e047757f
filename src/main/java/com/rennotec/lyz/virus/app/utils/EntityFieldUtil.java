/*
 * Collects an object's instance field values by name, walking up its class chain, for building
 * request signatures.
 */
package com.rennotec.lyz.virus.app.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * 实体字段 -> 字段名:字段值（含父类字段），用于请求签名
 */
public class EntityFieldUtil {

    public static Map<String, Object> getEntityFieldMap(Object object, String excludedField) {
        Map<String, Object> map = new HashMap<>();
        // Subclass fields are read first and superclass fields later, so a same-named superclass
        // field overwrites the subclass value in the map.
        for (Class<?> clazz = object.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                // Static fields and the excluded name are skipped; null values are kept.
                if (Modifier.isStatic(field.getModifiers()) || field.getName().equals(excludedField)) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    map.put(field.getName(), field.get(object));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }
}
