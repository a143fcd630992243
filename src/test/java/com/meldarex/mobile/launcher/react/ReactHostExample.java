package com.meldarex.mobile.launcher.react;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.fresco.FrescoModule;

import java.util.function.Consumer;

/**
 * The React Native host's part, in short: it builds the context over the foreground Activity,
 * registers the Fresco module beside the launcher module, and calls the launcher's methods as
 * JavaScript does, waiting (with the main thread running) until each promise settles.
 */
public final class ReactHostExample {
    public final SRPLauncherModule module;

    public ReactHostExample(Activity activity) {
        ReactApplicationContext context = new ReactApplicationContext(activity);
        context.registerNativeModule(new FrescoModule(context));
        context.onHostResume(activity);
        module = new SRPLauncherModule(context);
    }

    public Promise call(Consumer<Promise> method) throws InterruptedException {
        Promise promise = new Promise();
        method.accept(promise);
        long deadline = System.currentTimeMillis() + 20_000;
        while (!promise.await(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > deadline) throw new AssertionError("promise never settled");
        }
        shadowOf(Looper.getMainLooper()).idle();
        return promise;
    }
}
