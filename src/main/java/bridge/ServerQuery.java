package bridge;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * The multiplayer server's UDP info query ('i'). The request is "SAMP", the server's IPv4
 * address, its port (little-endian) and 'i'; the reply repeats those 11 bytes, then carries the
 * passworded flag, the player count and limit (unsigned 16-bit) and the host name, game mode and
 * language, each after a 32-bit length.
 */
public final class ServerQuery {
  private static final int TIMEOUT_MS = 3_000;
  /** receive waits in slices this long, so an interrupt is seen while waiting. */
  private static final int SLICE_MS = 100;
  private static final Charset TEXT = Charset.forName("windows-1251");

  private ServerQuery() { }

  public static QueryResult query(int port, String address) throws IOException,
      QueryTimeoutException, QueryProtocolException, QueryInterruptedException {
    InetAddress ip = InetAddress.getByName(address);
    ByteBuffer request = ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN);
    request.put(new byte[] {'S', 'A', 'M', 'P'});
    request.put(ip instanceof Inet4Address ? ip.getAddress() : new byte[4]);
    request.putShort((short) port).put((byte) 'i');
    byte[] reply = new byte[2048];
    DatagramPacket answer = new DatagramPacket(reply, reply.length);
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setSoTimeout(SLICE_MS);
      socket.send(new DatagramPacket(request.array(), 11, ip, port));
      long deadline = System.nanoTime() + TIMEOUT_MS * 1_000_000L;
      while (true) {
        if (Thread.currentThread().isInterrupted()) {
          throw new QueryInterruptedException("Query of " + address + ":" + port + " interrupted");
        }
        try {
          socket.receive(answer);
          break;
        } catch (SocketTimeoutException slice) {
          if (System.nanoTime() >= deadline) {
            throw new QueryTimeoutException("No answer from " + address + ":" + port);
          }
        }
      }
    }
    return parse(ByteBuffer.wrap(reply, 0, answer.getLength()).order(ByteOrder.LITTLE_ENDIAN));
  }

  private static QueryResult parse(ByteBuffer in) throws QueryProtocolException {
    try {
      byte[] header = new byte[11];
      in.get(header);
      if (header[0] != 'S' || header[1] != 'A' || header[2] != 'M' || header[3] != 'P'
          || header[10] != 'i') {
        throw new QueryProtocolException("Not an info reply");
      }
      boolean passworded = in.get() != 0;
      int players = in.getShort() & 0xFFFF;
      int maxPlayers = in.getShort() & 0xFFFF;
      String name = text(in);
      String mode = text(in);
      String language = text(in);
      return new QueryResult(name, mode, language, players, maxPlayers, passworded);
    } catch (BufferUnderflowException error) {
      throw new QueryProtocolException("Info reply is truncated");
    }
  }

  private static String text(ByteBuffer in) throws QueryProtocolException {
    int length = in.getInt();
    if (length < 0 || length > in.remaining()) {
      throw new QueryProtocolException("Info reply has a bad text length");
    }
    byte[] bytes = new byte[length];
    in.get(bytes);
    return new String(bytes, TEXT);
  }
}
