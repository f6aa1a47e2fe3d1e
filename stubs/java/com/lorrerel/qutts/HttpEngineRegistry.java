/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) HttpEngineRegistry: engines by name; a
 * request names its engine, and an unknown name falls back to the built-in default engine.
 */
package com.lorrerel.qutts;

import com.lorrerel.qutts.engine.UrlConnectionEngine;

import java.util.concurrent.ConcurrentHashMap;

public class HttpEngineRegistry {
    private static final ConcurrentHashMap<String, HttpEngine> engines = new ConcurrentHashMap<>();

    static {
        engines.put(HttpEngine.Type.Default.name(), new UrlConnectionEngine());
    }

    public static void register(String name, HttpEngine engine) {
        engines.put(name, engine);
    }

    public static HttpEngine get(String name) {
        HttpEngine engine = name == null ? null : engines.get(name);
        return engine != null ? engine : engines.get(HttpEngine.Type.Default.name());
    }
}
