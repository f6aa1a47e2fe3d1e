/*
 * Stand-in for the memory-leak fixer library's JavaReflectUtils: looks up fields, methods and
 * constructors (declared on the class or one of its superclasses), makes them accessible and, for
 * getField and getMethod, caches them. A member that does not exist gives null.
 */
package com.lorrerel.java.memoryleakfixer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

public class JavaReflectUtils {
    private static final ConcurrentHashMap<String, Field> fieldCache = new ConcurrentHashMap<>();

    public static Field getField(Class<?> cls, String name) {
        String key = cls.getName() + '#' + name;
        Field field = fieldCache.get(key);
        if (field == null) {
            field = getFieldWithoutCache(cls, name);
            if (field != null) {
                fieldCache.put(key, field);
            }
        }
        return field;
    }

    public static Field getFieldWithoutCache(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static final ConcurrentHashMap<String, Method> methodCache = new ConcurrentHashMap<>();

    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        StringBuilder key = new StringBuilder(cls.getName()).append('#').append(name);
        for (Class<?> p : parameterTypes) {
            key.append(',').append(p.getName());
        }
        Method method = methodCache.get(key.toString());
        if (method == null) {
            method = getMethodWithoutCache(cls, name, parameterTypes);
            if (method != null) {
                methodCache.put(key.toString(), method);
            }
        }
        return method;
    }

    public static Method getMethodWithoutCache(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    public static <T> Constructor<T> getConstructor(Class<T> cls, Class<?>... parameterTypes) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor;
        } catch (NoSuchMethodException | RuntimeException e) {
            return null;
        }
    }
}
