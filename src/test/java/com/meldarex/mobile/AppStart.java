package com.meldarex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import samp.launcher.activity.SplashActivity;

import java.time.Duration;

/**
 * Starts the app's launcher activity in Robolectric and prints what its screen shows (README:
 * "Start the app"). Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        // as on a device, there is a shared external storage volume
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("| == " + splash.getClass().getSimpleName());
        print(splash.getWindow().getDecorView().findViewById(android.R.id.content), "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        System.out.println("| == after the logo sequence: permission request "
                + (shadowOf(splash).getLastRequestedPermission() != null ? "shown" : "not shown"));
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println("| " + indent + view.getClass().getSimpleName() + id + text + " alpha=" + view.getAlpha());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
