/*
 * Robolectric tests that follow the launcher's start path: the splash screen fades between two
 * logos and asks for permissions, then runs an update check through UpdateService and opens the
 * main menu, whose play button starts the SAMP game activity. Before each test, one UpdateService
 * instance is created and registered, so any bind made with the matching intent reaches it. The
 * service answers from its own threads, so the tests that wait for it keep running the main looper
 * and also sleep in real time.
 */
package samp.launcher.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.dranofen.client.GameActivity;
import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
    /**
     * The order matters: the first test compares this list element by element with what the splash
     * requested. The same array is used to grant every permission and to build an all-denied
     * result.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS};

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void installAndBindRealUpdateService() {
        // as on a device, there is a shared external storage volume
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        // create() runs onCreate, so the binder handed out below comes from a fully created
        // service.
        UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
        Intent intent = new Intent(app, UpdateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, new ComponentName(app, UpdateService.class), service.onBind(intent));
    }

    /** Runs the main looper, letting the service's threads answer, until an activity is started. */
    private Intent awaitNextActivity(ShadowActivity splash) throws InterruptedException {
        // At most 200 rounds: 20 s of looper time, plus 200 × 20 ms = 4 s of real sleeping for the
        // background threads.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = splash.getNextStartedActivity();
            if (next != null) {
                return next;
            }
            // idleFor only moves the looper's clock forward, so this real pause is what gives the
            // service's threads time to run and post their replies.
            Thread.sleep(20);
        }
        // Null means nothing was started in the whole span; the caller's assertNotNull then fails.
        return null;
    }

    @Test
    public void splashShowsLogosThenAsksForPermissionsAndAsksAgainWhenDenied() {
        // setup() runs the activity through create, start and resume and makes it visible, so the
        // logo animation starts.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = controller.get();
        View first = splash.findViewById(R.id.syntex_logo);
        View second = splash.findViewById(R.id.e9z_logo);
        assertEquals(1f, first.getAlpha(), 0f);
        assertEquals(0f, second.getAlpha(), 0f);

        // After 2.5 s of looper time the logos have swapped and the permission request must
        // already have gone out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(0f, first.getAlpha(), 0f);
        assertEquals(1f, second.getAlpha(), 0f);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(java.util.Arrays.asList(PERMISSIONS), java.util.Arrays.asList(request.requestedPermissions));

        // Every entry is PERMISSION_DENIED, which is the answer the system gives when the user
        // refuses all of them.
        int[] denied = new int[PERMISSIONS.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertEquals("Permissions not granted!", ShadowToast.getTextOfLatestToast());
        // assertNotSame checks that a new request object exists after 2.1 s, which shows the
        // splash asked again after the refusal rather than stopping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotSame(request, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void grantedSplashChecksUpdateAndGoesToMainMenuWhenTheServerIsOffline() throws Exception {
        // With every permission granted up front, the splash goes straight on to the update check.
        shadowOf(app).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        Intent next = awaitNextActivity(shadowOf(splash));
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Update check failed (Server Offline). Starting game...", ShadowToast.getTextOfLatestToast());
        // After starting MainActivity the splash finishes itself, so pressing back does not return
        // to it.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashStaysWithAToastWhenOffline() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash treats the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("No internet connection!", ShadowToast.getTextOfLatestToast());
        // Null here means the splash started no activity and stayed on screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void playStartsTheGameActivityOnTheEngineStandIn() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btt_play_game).performClick();
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(SAMP.class.getName(), play.getComponent().getClassName());

        // Old log lines are cleared so that only logs from creating the game activity are searched
        // below.
        ShadowLog.clear();
        SAMP game = Robolectric.buildActivity(SAMP.class, play).setup().get();
        // Creating the activity must register it as the instance that GameActivity.getInstance
        // returns.
        assertEquals(game, GameActivity.getInstance());
        assertEquals(123324, game.HELLO_ID);
        assertEquals(app.getExternalFilesDir(null).getAbsolutePath() + "/", game.baseDirectory);
        // The test expects voice to be reported as unavailable to the engine, which shows up as
        // this log line.
        assertTrue(ShadowLog.getLogsForTag("EngineStub").stream()
            .anyMatch(log -> log.msg.equals("GameActivity.nativeVoiceAvailability(false)")));
    }
}
