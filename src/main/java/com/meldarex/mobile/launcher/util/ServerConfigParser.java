package com.meldarex.mobile.launcher.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validador puro do {@code servers.json} (sem Android — testavel na JVM).
 *
 * Formato:
 * <pre>
 * {
 *   "query": [
 *     // APENAS a PRIMEIRA entrada de "query" e usada.
 *     { "name": "...", "ip": "host.example", "port": 7777, "number": 1,
 *       "maxplayers": 0, "password": false }
 *   ]
 * }
 * </pre>
 *
 * Chaves extras do JSON sao IGNORADAS — nunca quebram o parse. Mas
 * {@code name}, {@code ip} e {@code port} sao OBRIGATORIOS.
 */
public final class ServerConfigParser {

    /** Tamanho maximo do nome mostrado na lista. */
    private static final int MAX_NAME = 128;

    private static final Pattern IPV4 =
            Pattern.compile("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})$");

    /**
     * 1 to 63 letters, digits or hyphens, not starting or ending with a hyphen.
     */
    private static final Pattern HOST_LABEL =
            Pattern.compile("^[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?$");

    public static final class ServerConfig {
        public final int number;     // so exibicao/ordem
        public final String name;    // nome mostrado (cap em {@link #MAX_NAME})
        public final String ip;      // IPv4 ou hostname validado
        public final int port;       // 1..65535
        public final int maxPlayers; // >= 0
        public final boolean password;

        ServerConfig (int number, String name, String ip, int port, int maxPlayers, boolean password) {
            this.number = number;
            this.name = name;
            this.ip = ip;
            this.port = port;
            this.maxPlayers = maxPlayers;
            this.password = password;
        }
    }

    public static final class ConfigException extends Exception {
        public ConfigException (String message) {
            super(message);
        }
    }

    /** Parseia e valida o conteudo do servers.json. Lanca ConfigException legivel. */
    public static ServerConfig parse (String json) throws ConfigException {
        if (json == null || json.trim().isEmpty())
            throw new ConfigException("servers.json is empty");

        JSONObject root;
        try {
            root = new JSONObject(json.trim());
        } catch (JSONException ex) {
            throw new ConfigException("servers.json is not valid JSON");
        }

        JSONArray query = root.optJSONArray("query");
        if (query == null)
            throw new ConfigException("servers.json: missing \"query\" array");
        if (query.length() == 0)
            throw new ConfigException("servers.json: \"query\" is empty");

        // so a PRIMEIRA entrada e usada; as demais sao ignoradas, sem validar.
        JSONObject first = query.optJSONObject(0);
        if (first == null)
            throw new ConfigException("servers.json: first entry is not an object");

        String name = requireString(first, "name").trim();
        if (name.isEmpty())
            throw new ConfigException("servers.json: \"name\" is empty");
        // Trimmed first, then cut to 128 chars instead of being rejected.
        if (name.length() > MAX_NAME)
            name = name.substring(0, MAX_NAME);

        String ip = requireString(first, "ip").trim();
        if (!isValidAddress(ip))
            throw new ConfigException("servers.json: invalid \"ip\"");

        int port = requireInt(first, "port");
        if (port < 1 || port > 65535)
            throw new ConfigException("servers.json: \"port\" must be 1-65535");

        int number = optInt(first, "number", 1);

        int maxPlayers = optInt(first, "maxplayers", 0);
        if (maxPlayers < 0)
            throw new ConfigException("servers.json: \"maxplayers\" must be >= 0");

        boolean password = first.optBoolean("password", false);

        return new ServerConfig(number, name, ip, port, maxPlayers, password);
    }

    /**
     * Valida a string do "ip": IPv4 (diferente de 0.0.0.0) ou hostname com labels
     * alfanumericos, nao-vazios, sem TLD puramente numerico.
     */
    static boolean isValidAddress (String ip) {
        if (ip == null || ip.isEmpty() || ip.length() > 253)
            return false;

        Matcher matcher = IPV4.matcher(ip);
        if (matcher.matches()) {
            int sum = 0;
            for (int i = 1; i <= 4; i++) {
                // The pattern allows up to 999 per octet, so values over 255 are rejected here.
                // Leading zeros pass, e.g. "010" parses as 10.
                int octet = Integer.parseInt(matcher.group(i));
                if (octet > 255)
                    return false;
                sum += octet;
            }
            return sum != 0; // 0.0.0.0 nao e um servidor
        }

        // hostname:
        if (ip.endsWith("."))
            return false;

        // Limit -1 keeps empty labels, so "a..b" fails the label pattern instead of being skipped.
        String[] labels = ip.split("\\.", -1);
        for (String label : labels) {
            if (!HOST_LABEL.matcher(label).matches())
                return false;
        }

        // TLD comecando com digito e rejeitado (exceto hostname de um unico label)
        String tld = labels[labels.length - 1];
        // Blocks strings like "1.2.3" that failed the IPv4 shape from passing as hostnames. A
        // single label such as "1srv" is still accepted.
        if (Character.isDigit(tld.charAt(0)) && labels.length > 1)
            return false;

        return true;
    }

    private static String requireString (JSONObject object, String key) throws ConfigException {
        // A JSON null counts as missing. A present value that isn't a string, e.g. "ip": 127, is
        // rejected as not text.
        if (!object.has(key) || object.isNull(key))
            throw new ConfigException("servers.json: missing \"" + key + "\"");

        Object value = object.opt(key);
        if (!(value instanceof String))
            throw new ConfigException("servers.json: \"" + key + "\" must be text");

        return (String) value;
    }

    private static int requireInt (JSONObject object, String key) throws ConfigException {
        if (!object.has(key) || object.isNull(key))
            throw new ConfigException("servers.json: missing \"" + key + "\"");

        return toInt(object.opt(key), key);
    }

    private static int optInt (JSONObject object, String key, int def) throws ConfigException {
        // Absent or null returns the default, but a present non-numeric value still throws.
        if (!object.has(key) || object.isNull(key))
            return def;

        return toInt(object.opt(key), key);
    }

    /** Aceita numero inteiro exato ("port": 7777) ou string numerica ("7777"). */
    private static int toInt (Object value, String key) throws ConfigException {
        if (value instanceof Integer)
            return (Integer) value;

        if (value instanceof Long) {
            long big = (Long) value;
            if (big < Integer.MIN_VALUE || big > Integer.MAX_VALUE)
                throw new ConfigException("servers.json: \"" + key + "\" out of range");
            return (int) big;
        }

        if (value instanceof Double) {
            double d = (Double) value;
            // org.json may yield a Double, e.g. 7777.0 is accepted while 7777.5 and values beyond
            // int range are rejected.
            if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE)
                throw new ConfigException("servers.json: \"" + key + "\" must be an integer");
            return (int) d;
        }

        if (value instanceof String) {
            try {
                // Surrounding spaces are trimmed, e.g. " 7777 " gives 7777, but "7777.0" as text
                // is rejected.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException ex) {
                // cai no ConfigException abaixo
            }
        }

        throw new ConfigException("servers.json: \"" + key + "\" must be a number");
    }

    private static String shorten (String text) {
        return text.length() > 40 ? text.substring(0, 40) + "..." : text;
    }
}
