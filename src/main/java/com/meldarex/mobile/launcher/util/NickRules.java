package com.meldarex.mobile.launcher.util;

import java.util.regex.Pattern;

/**
 * Regras puras de nickname (sem Android).
 */
public final class NickRules {

    public static final int MIN_LEN = 3;
    public static final int MAX_LEN = 20;

    /**
     * Wire form is 3 to 20 ASCII chars from letters, digits and _ [ ] ( ) $ @ . = only.
     */
    private static final Pattern WIRE =
            Pattern.compile("^[A-Za-z0-9_\\[\\]()$@.=]{3,20}$");

    private NickRules() {
    }

    /**
     * Remove espacos das pontas, colapsa varios espacos seguidos e preserva 1 espaco
     * simples ENTRE palavras. Cada palavra e usada como esta (sem acento tirado).
     */
    public static String normalizeDisplay(String raw) {
        if (raw == null)
            return "";

        StringBuilder out = new StringBuilder(raw.length());
        boolean pendingSpace = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Character.isWhitespace is false for these non-breaking spaces, so they are listed
            // explicitly.
            if (Character.isWhitespace(c) || c == '\u00A0' || c == '\u2007' || c == '\u202F') {
                // Only set after some text exists, so leading whitespace is dropped. A trailing
                // pending space is never flushed.
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            out.append(c);
        }
        return out.toString();
    }

    /** Nick tal como o cliente GTA/SAMP conecta: espacos viram _ */
    public static String toWire(String displayNick) {
        // Existing underscores stay, so "Ana Lima" and "Ana_Lima" give the same wire nick.
        return normalizeDisplay(displayNick).replace(' ', '_');
    }

    public static boolean isValidWire(String wireNick) {
        return wireNick != null && WIRE.matcher(wireNick).matches();
    }

    public static boolean isValidDisplay(String displayName) {
        String clean = normalizeDisplay(displayName);
        return isValidWire(toWire(clean));
    }

    public static boolean differsOnWire(String displayNick) {
        String clean = normalizeDisplay(displayNick);
        // True only when the normalized nick still contains a space.
        return !clean.equals(toWire(clean));
    }
}
