package com.meldarex.mobile.launcher.pack;

/** Hexadecimal dos hashes: sempre minúsculo na saída. */
public final class Hex {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private Hex() {}

    public static String of(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** 64 dígitos hexadecimais, qualquer caixa; null é falso. */
    public static boolean isSha256(String s) {
        return s != null && s.matches("[0-9a-fA-F]{64}");
    }
}
