/*
 * Plain stand-in for a multiplayer (SA-MP) game server, which is not part of this repository. It
 * answers only the server's UDP information query ('i') on 127.0.0.1 on a free port: the reply
 * repeats the 11-byte request header and carries the passworded flag, the player count, the
 * player limit and the host name, game mode and language (each with its length), as a game
 * server does. Other packets get no answer.
 */
package com.meldarex.stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class SampQueryServer implements AutoCloseable {
    private final DatagramSocket socket;
    private final int players;
    private final int maxPlayers;
    private final String hostName;

    public SampQueryServer(int players, int maxPlayers, String hostName) throws IOException {
        this.players = players;
        this.maxPlayers = maxPlayers;
        this.hostName = hostName;
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::serve, "samp-query-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                socket.receive(in);
                if (in.getLength() < 11 || buf[0] != 'S' || buf[1] != 'A' || buf[2] != 'M' || buf[3] != 'P'
                        || buf[10] != 'i') continue;
                byte[] name = hostName.getBytes(StandardCharsets.US_ASCII);
                byte[] mode = "Freeroam".getBytes(StandardCharsets.US_ASCII);
                byte[] lang = "Russian".getBytes(StandardCharsets.US_ASCII);
                ByteBuffer out = ByteBuffer.allocate(11 + 5 + 12 + name.length + mode.length + lang.length)
                        .order(ByteOrder.LITTLE_ENDIAN);
                out.put(buf, 0, 11).put((byte) 0).putShort((short) players).putShort((short) maxPlayers);
                out.putInt(name.length).put(name).putInt(mode.length).put(mode).putInt(lang.length).put(lang);
                socket.send(new DatagramPacket(out.array(), out.position(), in.getAddress(), in.getPort()));
            } catch (IOException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
