/*
 * Drives the SAMP activity under Robolectric and checks what reaches the engine by reading back
 * the call strings logged under the EngineStub tag, in order. Each test builds a fresh activity
 * and acts on it through start extras, service commands, permission results, lifecycle steps or
 * input events, then compares the logged calls. The log is cleared before each test and again
 * mid-test, so a later assertion sees only calls made after that point. Work finished on other
 * threads or posted for later is awaited with idleUntil.
 */
package com.meldarex.mobile.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.meldarex.mobile.TestStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import session.SessionHooks;
import tracking.AdEventInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /**
     * The Robolectric application, used to build intents, reach system services and grant
     * permissions through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearLog() {
        ShadowLog.clear();
    }

    /** The engine stand-in's record of the calls it got, in order. */
    private static List<String> engineCalls() {
        // Only the message text is kept, so assertions compare whole call strings such as
        // GameActivity.nativeMouse(10,-5,0,0).
        return ShadowLog.getLogsForTag("EngineStub").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Polls for up to 250 rounds, each running queued main-looper tasks and then sleeping 20 ms of
     * real time so other threads can progress; the final assertion fails the test instead of
     * letting it hang.
     */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * The mouse source sets these events apart from the plain touch built later in the test, which
     * carries no source.
     */
    private static MotionEvent mouse(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_MOUSE);
        return event;
    }

    @Test
    public void connectionExtrasGoToTheEngineOnceAndTheMouseMovesRelatively() {
        // Connection details arrive as extras; after setup the engine must hold a queued
        // connection, and the host and password extras must be gone from the intent.
        Intent start = new Intent(app, SAMP.class).putExtra("samp.host", "127.0.0.1")
                .putExtra("samp.port", 7777).putExtra("samp.nickname", "Tester").putExtra("samp.password", "pw");
        SAMP game = Robolectric.buildActivity(SAMP.class, start).setup().get();
        assertTrue(engineCalls().contains("GameActivity.nativeQueueConnection(127.0.0.1,7777,Tester,\"pw\")"));
        assertFalse(game.getIntent().hasExtra("samp.host"));
        assertFalse(game.getIntent().hasExtra("samp.password"));
        assertTrue(engineCalls().contains("NetWifiLock.nativeWifiLock(4,true)"));
        assertTrue(engineCalls().contains("MzVoiceCapture.nativeInit()"));

        ShadowLog.clear();
        // Hover moves are relative: the first event has no earlier position and yields 0,0; the
        // second, from (100,50) to (110,45), yields a delta of 10,-5.
        assertTrue(game.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 100, 50)));
        assertTrue(game.dispatchGenericMotionEvent(mouse(MotionEvent.ACTION_HOVER_MOVE, 110, 45)));
        List<String> moves = engineCalls().stream().filter(c -> c.startsWith("GameActivity.nativeMouse")).collect(Collectors.toList());
        assertEquals("GameActivity.nativeMouse(0,0,0,0)", moves.get(0));
        assertEquals("GameActivity.nativeMouse(10,-5,0,0)", moves.get(1));
        // a touch is not a mouse: it goes to the views
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        ShadowLog.clear();
        game.dispatchTouchEvent(touch);
        assertFalse(engineCalls().stream().anyMatch(c -> c.startsWith("GameActivity.nativeMouse")));
    }

    @Test
    public void engineCommandsAnswerFromFilesNetworkAndBuildFlags() throws Exception {
        SAMP game = Robolectric.buildActivity(SAMP.class).setup().get();
        File data = new File(game.baseDirectory, "texdb/gta3.img");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), new byte[5]);
        // IsDownloaded takes path;size for a file under baseDirectory: the 5-byte file matches ;5,
        // fails ;4, fails a size that is not a plain number, and the lowercased command name with
        // no size also answers false.
        assertTrue(game.ServiceAppCommand("IsDownloaded", "texdb/gta3.img;5"));
        assertFalse(game.ServiceAppCommand("IsDownloaded", "texdb/gta3.img;4"));
        assertFalse(game.ServiceAppCommand("IsDownloaded", "texdb/gta3.img;5GB"));
        assertFalse(game.ServiceAppCommand("isdownloaded", "texdb/gta3.img"));
        assertFalse(game.ServiceAppCommand("ForceGermanBuild", ""));
        assertFalse(game.ServiceAppCommand("IsAmazonBuild", ""));
        assertFalse(game.ServiceAppCommand("Download", "texdb/gta3.img"));

        // SetLocale changes the JVM default locale, so the earlier one is restored in finally to
        // keep later tests unaffected.
        Locale before = Locale.getDefault();
        try {
            assertFalse(game.ServiceAppCommand("SetLocale", "ru"));
            assertEquals("ru", Locale.getDefault().getLanguage());
        } finally {
            Locale.setDefault(before);
        }

        assertEquals(0, game.ServiceAppCommandValue("GetDownloadBytes", ""));
        assertEquals(4, game.ServiceAppCommandValue("GetDownloadState", ""));
        // Network state reads 1 while Robolectric reports an active network and 0 once that is set
        // to null; an unknown command answers 0.
        assertEquals(1, game.ServiceAppCommandValue("GetNetworkState", ""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, game.ServiceAppCommandValue("GetNetworkState", ""));
        assertEquals(0, game.ServiceAppCommandValue("Unknown", ""));
    }

    @Test
    public void voicePermissionIsAskedOnceAndAvailabilityFollowsItAndTheLifecycle() {
        // Window focus is given up front because voice availability below follows focus as well as
        // pause and resume; with no permission yet the engine is told voice is unavailable.
        ActivityController<SAMP> controller = Robolectric.buildActivity(SAMP.class).setup().windowFocusChanged(true);
        SAMP game = controller.get();
        assertTrue(engineCalls().contains("GameActivity.nativeVoiceAvailability(false)"));

        // The first ask returns false and raises a request with code 481; a second ask must raise
        // none, shown by the same request object still being the last one.
        assertFalse(game.voiceRecordPermission(true));
        shadowOf(Looper.getMainLooper()).idle();
        Object asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(481, shadowOf(game).getLastRequestedPermission().requestCode);
        game.voiceRecordPermission(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(asked, shadowOf(game).getLastRequestedPermission());

        // The app is granted the permission before the result is delivered, and that result must
        // produce exactly one availability call.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowLog.clear();
        game.onRequestPermissionsResult(481, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("GameActivity.nativeVoiceAvailability(true)"), engineCalls());

        ShadowLog.clear();
        // Pausing resets the mouse to 0,0,0,0 and withdraws voice; resuming offers it again, and
        // losing window focus sends only the withdrawal.
        controller.pause();
        assertTrue(engineCalls().contains("GameActivity.nativeMouse(0,0,0,0)"));
        assertTrue(engineCalls().contains("GameActivity.nativeVoiceAvailability(false)"));
        controller.resume();
        assertTrue(engineCalls().contains("GameActivity.nativeVoiceAvailability(true)"));
        ShadowLog.clear();
        controller.windowFocusChanged(false);
        assertEquals(List.of("GameActivity.nativeVoiceAvailability(false)"), engineCalls());

        ShadowLog.clear();
        // finish is called before the lifecycle is run down, so destroy happens while the activity
        // is finishing; the session end must then be logged and SessionHooks.callback.state must
        // read 2.
        game.finish();
        controller.pause().stop().destroy();
        assertTrue(engineCalls().contains("NetworkSessionService.endSession()"));
        assertEquals(2, SessionHooks.callback.state);
    }

    @Test
    public void theGameLogIsSharedThroughTheFileProvider() throws Exception {
        File game = TestStorage.gameFolder();
        File log = new File(game, "SAMP/samp_log.txt");
        Files.write(log.toPath(), "joined\n".getBytes());
        SAMP activity = Robolectric.buildActivity(SAMP.class).setup().get();

        activity.shareGameLog();
        Intent[] chooser = new Intent[1];
        // getNextStartedActivity takes each intent off Robolectric's queue, so the lambda keeps
        // the first one it finds and stops polling once the array holds it.
        idleUntil(() -> chooser[0] != null || (chooser[0] = shadowOf(activity).getNextStartedActivity()) != null);
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.meldarex.mobile.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("SAMP/samp_log.txt"));
    }

    @Test
    public void anAdEventIsHandedToTheTrackerOnTheMainThread() {
        SAMP game = Robolectric.buildActivity(SAMP.class).setup().get();
        // ADXEvent answers false at once and leaves the event in AdEventInfo.current unsent; it is
        // marked sent and logged under AdTracker only after the main looper runs.
        assertFalse(game.ServiceAppCommand("ADXEvent", "level_up"));
        AdEventInfo event = AdEventInfo.current;
        assertNotNull(event);
        assertFalse(event.sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(event.sent);
        String sent = ShadowLog.getLogsForTag("AdTracker").get(0).msg;
        assertTrue(sent, sent.startsWith("oursecret=&udid="));
        assertTrue(sent, sent.contains("&event=level_up&data=&uagent=&currency="));
    }

    @Test
    public void voiceCaptureStartsOnlyWithTheMicrophonePermissionAndFeedsTheEngine() throws Exception {
        Robolectric.buildActivity(SAMP.class).setup();
        assertEquals(0, MzVoiceCapture.start());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(1, MzVoiceCapture.start());
        try {
            // With the permission granted, start returns 1 and capture runs off the main thread;
            // stop in finally ends it even when an assertion fails.
            idleUntil(() -> engineCalls().stream().anyMatch(c -> c.startsWith("MzVoiceCapture.nativeFrame([960],960,48000)")));
            assertTrue(engineCalls().stream().anyMatch(c -> c.startsWith("MzVoiceCapture.nativeStatus(17,48000,")));
        } finally {
            MzVoiceCapture.stop();
        }
    }

    @Test
    public void theWifiLockIsHeldWhileTheGameIsInFront() throws Exception {
        ActivityController<SAMP> controller = Robolectric.buildActivity(SAMP.class).setup();
        assertTrue(engineCalls().contains("NetWifiLock.nativeWifiLock(4,true)"));
        // the lock is made once per process and kept in NetWifiLock
        java.lang.reflect.Field field = NetWifiLock.class.getDeclaredField("sLock");
        field.setAccessible(true);
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field.get(null);
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        controller.resume();
        assertTrue(lock.isHeld());
    }
}
