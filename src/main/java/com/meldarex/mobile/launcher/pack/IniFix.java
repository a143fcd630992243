package com.meldarex.mobile.launcher.pack;

import java.util.Locale;

/**
 * Правка текста settings.ini без разбора в объекты: остальные строки, их порядок и
 * комментарии остаются как были.
 */
public final class IniFix {

    private IniFix() { }

    /**
     * Текст похож на settings.ini игры: есть секция [client], каждая значимая строка -
     * заголовок секции или {@code ключ = значение}, и до первой секции ключей нет.
     */
    public static boolean looksValid(String ini) {
        if (ini == null || ini.indexOf('\0') >= 0) return false;
        boolean client = false;
        String section = null;
        for (String raw : ini.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                if (!line.endsWith("]") || line.length() < 3) return false;
                section = line.substring(1, line.length() - 1).trim();
                if (section.equals("client")) client = true;
                continue;
            }
            int eq = line.indexOf('=');
            if (section == null || eq <= 0) return false;
        }
        return client;
    }

    /** Значение ключа в секции (без пробелов по краям) или null, если его нет. */
    public static String read(String ini, String section, String key) {
        String current = null;
        for (String raw : ini.split("\r?\n")) {
            String line = raw.trim();
            String header = header(line);
            if (header != null) { current = header; continue; }
            if (!section.equals(current)) continue;
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).trim().equals(key)) return line.substring(eq + 1).trim();
        }
        return null;
    }

    /** 1/true/yes/on и 0/false/no/off в любом регистре; остальное - {@code def}. */
    public static boolean asBool(String value, boolean def) {
        if (value == null) return def;
        switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "1": case "true": case "yes": case "on": return true;
            case "0": case "false": case "no": case "off": return false;
            default: return def;
        }
    }

    /**
     * Ставит {@code key = value} в секции: заменяет строку ключа только в этой секции,
     * иначе добавляет ключ сразу после заголовка, а без секции - секцию в конец текста.
     */
    public static String enforce(String ini, String section, String key, String value) {
        String nl = ini.contains("\r\n") ? "\r\n" : "\n";
        String[] lines = ini.split("\r?\n", -1);
        String entry = key + " = " + value;
        String current = null;
        int headerAt = -1;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            String header = header(line);
            if (header != null) {
                current = header;
                if (header.equals(section) && headerAt < 0) headerAt = i;
                continue;
            }
            int eq = line.indexOf('=');
            if (section.equals(current) && eq > 0 && line.substring(0, eq).trim().equals(key)) {
                lines[i] = entry;
                return String.join(nl, lines);
            }
        }
        if (headerAt >= 0) {
            lines[headerAt] = lines[headerAt] + nl + entry;
            return String.join(nl, lines);
        }
        String end = ini.isEmpty() || ini.endsWith("\n") ? "" : nl;
        return ini + end + "[" + section + "]" + nl + entry + nl;
    }

    private static String header(String line) {
        return line.startsWith("[") && line.endsWith("]") && line.length() > 2
                ? line.substring(1, line.length() - 1).trim() : null;
    }
}
