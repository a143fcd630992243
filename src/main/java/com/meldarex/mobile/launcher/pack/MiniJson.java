/*
 * Turns JSON text into plain Java values and back. parse reads one value through org.json, and
 * plain rebuilds it recursively as insertion-ordered maps, lists, Long or Double numbers, strings,
 * booleans and null. The typed getters return null or a default when a value has another type.
 * write builds compact JSON from the same kinds of values, and JSONObject.quote escapes its keys
 * and strings.
 */
package com.meldarex.mobile.launcher.pack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON em tipos simples: Map (ordem preservada), List, String, Long/Double, Boolean e null.
 * Lê por cima do org.json; escreve Map, List, String, números e booleanos.
 */
public final class MiniJson {

    private MiniJson() {}

    public static Object parse(String text) throws PackException {
        try {
            // Only the first value in the text is read; nextValue does not check what follows it.
            return plain(new JSONTokener(text).nextValue());
        } catch (JSONException e) {
            // Callers handle one checked type, which keeps the parser's message and cause; empty
            // text ends up here too.
            throw new PackException("JSON invalido: " + e.getMessage(), e);
        }
    }

    private static Object plain(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            // A LinkedHashMap keeps keys in the order o.keys() yields them, and write emits them
            // in that same order.
            Map<String, Object> m = new LinkedHashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, plain(o.get(k)));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(plain(a.get(i)));
            return l;
        }
        // The NULL sentinel becomes Java null, so the key stays in the map with a null value; str
        // and lng then treat it like a missing key.
        if (v == JSONObject.NULL) return null;
        // Integers widen to Long so callers see one integral type, e.g. 42 becomes 42L. Long and
        // Double values pass through unchanged.
        if (v instanceof Integer) return Long.valueOf((Integer) v);
        return v;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object v) {
        return v instanceof Map ? (Map<String, Object>) v : null;
    }

    @SuppressWarnings("unchecked")
    public static List<Object> asList(Object v) {
        return v instanceof List ? (List<Object>) v : null;
    }

    public static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        // Returns null both for an absent key and for a non-string value such as the number 5.
        return v instanceof String ? (String) v : null;
    }

    public static long lng(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        // Any Number is accepted, and longValue truncates, so 2.9 yields 2; absent, null or
        // non-numeric values give def.
        return v instanceof Number ? ((Number) v).longValue() : def;
    }

    public static String write(Object v) {
        StringBuilder b = new StringBuilder();
        write(b, v);
        return b.toString();
    }

    private static void write(StringBuilder b, Object v) {
        if (v instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (!first) b.append(',');
                first = false;
                b.append(JSONObject.quote(String.valueOf(e.getKey()))).append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            boolean first = true;
            for (Object o : (List<?>) v) {
                if (!first) b.append(',');
                first = false;
                write(b, o);
            }
            b.append(']');
        } else if (v instanceof String) {
            b.append(JSONObject.quote((String) v));
        } else {
            // append(Object) writes null as the literal null, and numbers and booleans as their
            // text, e.g. 3 or true.
            b.append(v); // Number, Boolean, null
        }
    }
}
