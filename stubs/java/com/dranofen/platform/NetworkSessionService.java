/*
 * Plain stand-in for the game engine's network session service (not part of this repository). It
 * records the two calls that GameActivity makes to the Android log under the tag "EngineStub",
 * like the native engine stand-in in stubs/native.
 */
package com.dranofen.platform;

import android.content.Context;
import android.util.Log;

public final class NetworkSessionService
{
    private NetworkSessionService()
    {
    }

    public static void onNativeLibraryLoaded()
    {
        Log.i("EngineStub", "NetworkSessionService.onNativeLibraryLoaded()");
    }

    public static void endSession(Context context)
    {
        Log.i("EngineStub", "NetworkSessionService.endSession()");
    }
}
