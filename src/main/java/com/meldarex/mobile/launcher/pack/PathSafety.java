package com.meldarex.mobile.launcher.pack;

import java.io.File;
import java.io.IOException;

/**
 * Validação de caminhos vindos de FORA do app (manifests e ZIPs).
 * REJEITA em vez de sanitizar: nunca existe conserto silencioso.
 */
public final class PathSafety {

    private PathSafety() {}

    /** Valida caminho relativo POSIX. Lança PackException nomeando o
     *  problema, e devolve o próprio caminho. */
    public static String validateRelative(String raw) throws PackException {
        if (raw == null || raw.isEmpty())
            throw new PackException("caminho vazio");
        if (raw.length() > 1024)
            throw new PackException("caminho longo demais");
        if (raw.charAt(0) == '/')
            throw new PackException("caminho absoluto: " + show(raw));
        if (raw.indexOf('\\') >= 0)
            throw new PackException("barra invertida no caminho: " + show(raw));
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c < 0x20 || c == 0x7f) // caracteres de controle
                throw new PackException("caractere de controle no caminho: " + show(raw));
        }
        if (raw.length() >= 2 && raw.charAt(1) == ':')
            throw new PackException("letra de unidade no caminho: " + show(raw));

        // The -1 limit keeps trailing empty segments: "a/" gives ["a", ""], and "a//b" keeps its
        // empty middle segment.
        String[] parts = raw.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                // barra final é tolerada
                if (i != parts.length - 1 || i == 0)
                    throw new PackException("segmento vazio no caminho: " + show(raw));
            } else if (part.equals(".") || part.equals("..")) {
                throw new PackException("segmento '" + part + "' no caminho: " + show(raw));
            }
        }
        return raw;
    }

    /** Resolve o caminho dentro de {@code baseDir} e confere (canônico) que
     *  ficou DENTRO — defesa em profundidade contra links simbólicos. */
    public static File resolveInside(File baseDir, String relativePath) throws PackException {
        validateRelative(relativePath);
        try {
            File target = new File(baseDir, relativePath);
            String basePath = baseDir.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // Appending the separator stops a sibling such as "game2" from passing as inside
            // "game"; the base directory itself also fails.
            if (!targetPath.startsWith(basePath + File.separator))
                throw new PackException("fora do diretorio de destino: " + show(relativePath));
            // Returns the uncanonicalized file, built from the path as given.
            return target;
        } catch (IOException e) {
            throw new PackException("caminho invalido: " + show(relativePath), e);
        }
    }

    /** Mostra o caminho na mensagem de erro sem quebrar a log (corta e
     *  substitui controles). */
    private static String show(String raw) {
        StringBuilder sb = new StringBuilder();
        int limit = Math.min(raw.length(), 120);
        for (int i = 0; i < limit; i++) {
            char c = raw.charAt(i);
            sb.append(c < 0x20 ? '?' : c);
        }
        return sb.toString();
    }
}
