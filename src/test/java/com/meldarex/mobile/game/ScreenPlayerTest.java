/*
 * Plays a generated WAV file, served by a local HTTP server, through ScreenPlayer. With no game
 * activity the player stays inert and only reports an error. With one, it plays into a
 * ScreenSurface, follows the engine clock by seeking, and stops on an empty source. idleUntil
 * waits by moving the main looper's clock forward in 50 ms steps.
 */
package com.meldarex.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ScreenPlayerTest {
    /** Ten seconds of 8 kHz mono 16-bit PCM in a WAV file. */
    private static byte[] wav() {
        // 80000 samples at 8000 Hz make 10 s, hence the expected duration of 10000 ms; the header
        // is standard PCM WAV with one channel, byte rate 16000 and block align 2 for 16-bit
        // samples.
        int samples = 80000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) b.putShort((short) (Math.sin(i / 10.0) * 8000));
        return b.array();
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each advancing looper time by 50 ms and sleeping 20 ms so work on
        // other threads can progress.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void withoutTheGameActivityThePlayerStaysInertAndSaysWhy() throws Exception {
        // With gameInstance cleared, the player must report a non-empty error, and a later
        // setSource leaves the duration at 0.
        com.dranofen.client.GameActivity.gameInstance = null;
        ScreenPlayer player = new ScreenPlayer(null);
        try {
            idleUntil(() -> !player.getError().isEmpty());
            player.setSource("http://127.0.0.1:1/none.wav");
            assertEquals(0, player.getDurationMs());
        } finally {
            player.release();
        }
    }

    @Test
    public void aServedMediaUrlPlaysIntoTheEngineSurface() throws Exception {
        byte[] media = wav();
        // Port 0 lets the system choose a free port, which is read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/screen.wav", exchange -> {
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(media);
            }
        });
        server.start();
        Robolectric.buildActivity(SAMP.class).setup();
        ScreenSurface surface = new ScreenSurface(1, 64, 64);
        ScreenPlayer player = new ScreenPlayer(surface.getSurface());
        try {
            player.setSource("http://127.0.0.1:" + server.getAddress().getPort() + "/screen.wav");
            idleUntil(() -> player.isPlaying() && player.getPositionMs() > 0);
            assertEquals(10000, player.getDurationMs());
            assertTrue(player.hasAudio());
            assertEquals("", player.getError());
            assertEquals(16, surface.getTransformMatrix().length);

            // the engine's clock is far ahead: the player seeks to it once
            player.setClock(8000);
            // After setClock(8000), exactly one seek must bring the position to at least 8000 ms,
            // and then the drift from the clock must fall under 1500 ms.
            idleUntil(() -> player.getSeeks() == 1 && player.getPositionMs() >= 8000);
            idleUntil(() -> Math.abs(player.getClockErrorMs()) < 1500);

            player.setSource("");
            idleUntil(() -> !player.isPlaying() && player.getDurationMs() == 0);
        } finally {
            // The releases sit in finally, so a failed assertion still frees the player, the
            // surface and the server port.
            player.release();
            surface.release();
            server.stop(0);
        }
    }
}
