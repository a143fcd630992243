package com.meldarex.mobile.launcher.pack;

/**
 * Falha de pacote, lista ou arquivo do jogo (rede, integridade, caminho, espaço).
 * Checada e fora da hierarquia de IOException: os callers pegam {@code IOException | PackException}.
 */
public class PackException extends Exception {
    public PackException(String message) { super(message); }
    public PackException(String message, Throwable cause) { super(message, cause); }
}
