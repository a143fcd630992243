package com.meldarex.mobile.launcher.util;

/** Endereco de um servidor SA-MP: host (IP ou nome) e porta. */
public final class SAMPServerInfo {

    private final String address;
    private final int port;

    public SAMPServerInfo(String address, int port) {
        this.address = address;
        this.port = port;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
