package com.meldarex.mobile.telemetry;

import android.content.Context;
import android.util.Log;

import core.CrashReporter;

import java.io.File;
import java.io.IOException;

/** Sends a native crash dump that the engine's crash handler left behind. */
public final class CrashTelemetry {
    private CrashTelemetry() {}

    public static void report(Context context, File nativeCrash) {
        try {
            CrashReporter.client.sendFile("Native crash in " + context.getPackageName(), nativeCrash);
        } catch (IOException e) {
            Log.w("CrashTelemetry", "native crash not sent", e);
        }
    }
}
