/*
 * Hosts the game on Android by loading the native libraries, filling in base-activity settings
 * before handing startup to the base onCreate, and passing input, lifecycle and permission changes
 * to native methods. Mouse events become relative motion. On API 26 and up, a mouse press also
 * starts pointer capture, which is checked every 100 ms and released once the native side stops
 * accepting the mouse or the window loses focus. Voice availability is recomputed whenever the
 * permission, the resumed state or the window focus changes. Named commands arrive through the
 * overridden ServiceAppCommand methods, one of which builds an ad event query string and posts it
 * to the main thread.
 */
package com.dranofen.client;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import background.BackgroundWork;

import com.dranofen.platform.NetworkSessionService;
import com.dranofen.platform.PlatformMedia;

import hooks.DefaultHook;

import resources.ResourceNames;

import session.SessionCallback;
import session.SessionHooks;

import tasks.ActivityTask;
import tasks.EventTask;

import tracking.AdEventInfo;
import tracking.AdTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class GameActivity extends PlatformMedia
{
    /**
     * Set to false on every onCreate; nothing shown here reads it.
     */
    static boolean UseAndroidHal;
    private static int debugStaticCheck;
    /**
     * Published in onCreate so static callers such as getInstance and the ADXEvent branch can
     * reach the live activity; it stays null until the first onCreate.
     */
    public static GameActivity gameInstance = null; // an instance of ourself
    static String vmVersion;
    /**
     * False whenever the last mouse position cannot be trusted, so the next event reports zero
     * movement instead of a jump from a stale position.
     */
    private boolean mousePositionKnown;
    private float previousMouseX;
    private float previousMouseY;
    /**
     * Guards against stacking permission prompts: it is set when a RECORD_AUDIO request goes out
     * and cleared only when the result for request code 481 comes back.
     */
    private boolean voicePermissionRequested;
    /**
     * True between onResume and onPause; one of the three conditions that must all hold for voice
     * to be reported as available.
     */
    private boolean voiceResumed;
	
	boolean UseExpansionPack = false;
	boolean IsAmazonBuild = false;
	boolean IsGermanBuild=false;
    final boolean UseADX = true;

    /**
     * Parallel to hapt_ids: the file name at index i is paired with the raw resource at the same
     * index, so both arrays must keep the same order and length.
     */
    final String[] hapt_names =
        { "bounce.hapt", "bounce_light.hapt", "bump.hapt", "bump_light.hapt", "bumpy_texture.hapt", "crunchy_texture.hapt"
        , "double_click.hapt", "double_click_light.hapt", "engine.hapt", "engine_light.hapt", "fast_pulse.hapt", "heartbeat.hapt"
        , "long_explosion.hapt", "long_ramp_down.hapt", "long_ramp_down_light.hapt", "long_ramp_up.hapt", "long_ramp_up_light.hapt"
        , "machine_gun.hapt", "pop.hapt", "pop_light.hapt", "short_explosion.hapt", "short_ramp_down.hapt", "short_ramp_down_light.hapt"
        , "short_ramp_up.hapt", "short_ramp_up_light.hapt", "slow_pulse.hapt", "tick.hapt", "tick_light.hapt", "triple_click.hapt"
        , "triple_click_light.hapt"
        };

    /**
     * Raw resource ids copied out by copyHaptsToInternalStorage, matched by position with
     * hapt_names.
     */
    final int[] hapt_ids =
        {R.raw.bounce
        , R.raw.bounce_light
        , R.raw.bump
        , R.raw.bump_light
        , R.raw.bumpy_texture
        , R.raw.crunchy_texture
        , R.raw.double_click
        , R.raw.double_click_light
        , R.raw.engine
        , R.raw.engine_light
        , R.raw.fast_pulse
        , R.raw.heartbeat
        , R.raw.long_explosion
        , R.raw.long_ramp_down
        , R.raw.long_ramp_down_light
        , R.raw.long_ramp_up
        , R.raw.long_ramp_up_light
        , R.raw.machine_gun
        , R.raw.pop
        , R.raw.pop_light
        , R.raw.short_explosion
        , R.raw.short_ramp_down
        , R.raw.short_ramp_down_light
        , R.raw.short_ramp_up
        , R.raw.short_ramp_up_light
        , R.raw.slow_pulse
        , R.raw.tick
        , R.raw.tick_light
        , R.raw.triple_click
        , R.raw.triple_click_light
        };

    /**
     * Runs once when the class is first initialized, so both native libraries are loaded before
     * any native method below can be called; the network session service is notified only after
     * both loads succeed.
     */
    static
    {
        System.out.println("**** Loading SO's");
        vmVersion = System.getProperty("java.vm.version");
        System.out.println("vmVersion " + vmVersion);
        System.loadLibrary("bass");
        System.loadLibrary("engine");
        NetworkSessionService.onNativeLibraryLoaded();
    }
    
    public native void main();

    public native void setCurrentScreenSize(final int width, final int height);

    /**
     * Static and native, so hasJoined can ask the engine without holding an activity instance.
     */
    private static native boolean nativeHasJoined();

    private native boolean nativeAcceptsMouse();

    private native void nativeMouse(float deltaX, float deltaY, int button, float verticalScroll);

    private native void nativeQueueConnection(final String host, final int port, final String nickname, final byte[] password);

    private native void nativeVoiceAvailability(final boolean available);

    /**
     * Polls while pointer capture is active. It returns at once if capture has already ended,
     * re-arms itself every 100 ms while the native side accepts the mouse and the window has
     * focus, and otherwise drops capture.
     */
    private void checkMouseCapture(View mouseView)
    {
        if (!mouseView.hasPointerCapture())
        {
            return;
        }

        boolean canCaptureMouse = nativeAcceptsMouse();
        if (canCaptureMouse && this.hasWindowFocus())
        {
            // Rescheduling on the view rather than looping keeps the check on the UI thread and
            // lets the chain end by itself when capture is lost.
            mouseView.postDelayed(() -> checkMouseCaptureAgain(mouseView), 100);
            return;
        }

        // Reached when the native side no longer takes mouse input or focus has gone, for example
        // when the player switches away, which hands the pointer back to the system.
        mouseView.releasePointerCapture();
    }

    /**
     * Both of these simply re-enter checkMouseCapture; they exist as separate targets for the
     * delayed posts and the static helpers below.
     */
    private void checkMouseCaptureAgain(View mouseView)
    {
        checkMouseCapture(mouseView);
    }

    private void checkMouseCaptureLater(View mouseView)
    {
        checkMouseCapture(mouseView);
    }

    /**
     * Listener for captured pointer events. If the native side stops accepting the mouse, capture
     * is released and the event is left unhandled; otherwise the event's coordinates go straight
     * to nativeMouse with no delta tracking, since captured events carry relative movement.
     */
    private boolean handleCapturedMouseEvent(View mouseView, MotionEvent event)
    {
        if (!nativeAcceptsMouse())
        {
            mouseView.releasePointerCapture();
            return false;
        }

        nativeMouse(event.getX(), event.getY(), event.getButtonState(), event.getAxisValue(MotionEvent.AXIS_VSCROLL));
        return true;
    }

    /**
     * Turns absolute mouse positions into deltas for nativeMouse. Non-mouse sources, or a native
     * side that refuses the mouse, reset the tracking and return false so the event falls through
     * to normal dispatch.
     */
    private boolean handleMouse(MotionEvent event)
    {
        if (!event.isFromSource(InputDevice.SOURCE_MOUSE) || !nativeAcceptsMouse())
        {
            mousePositionKnown = false;
            return false;
        }

        float mouseX = event.getX();
        float mouseY = event.getY();
        // Example: with the previous position (100, 50) and this event at (110, 45), the engine
        // receives (10, -5); the first event after a reset receives (0, 0).
        float deltaX = mousePositionKnown ? mouseX - previousMouseX : 0f;
        float deltaY = mousePositionKnown ? mouseY - previousMouseY : 0f;

        previousMouseX = mouseX;
        previousMouseY = mouseY;
        // After a hover-exit the next position is not continuous with this one, so tracking is
        // marked unknown.
        mousePositionKnown = event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT;
        nativeMouse(deltaX, deltaY, event.getButtonState(), event.getAxisValue(MotionEvent.AXIS_VSCROLL));

        // Capture the pointer on mouse-down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            View mouseView = getWindow().getDecorView();
            if (!mouseView.hasPointerCapture())
            {
                // The listener is set before capture is requested, so the first captured event is
                // already routed to handleCapturedMouseEvent; the view is made focusable and
                // focused because capture needs a focused view.
                mouseView.setOnCapturedPointerListener((view, capturedEvent) -> handleCapturedMouseEvent(view, capturedEvent));
                mouseView.setFocusableInTouchMode(true);
                mouseView.requestFocus();
                mouseView.requestPointerCapture();
                // Captured events report relative motion, so the absolute position kept here is no
                // longer valid.
                mousePositionKnown = false;
                // Starts the 100 ms polling chain that later releases capture when it is no longer
                // wanted.
                mouseView.postDelayed(() -> checkMouseCaptureLater(mouseView), 100);
            }
        }

        return true;
    }

    /**
     * Both dispatch overrides give the mouse handler first claim, and only unclaimed events reach
     * the normal view hierarchy.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
        return handleMouse(event) || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        return handleMouse(event) || super.dispatchTouchEvent(event);
    }

    /**
     * May be called from any thread; the work is hopped onto the UI thread first and then handed
     * to the background executor.
     */
    public void shareGameLog()
    {
        runOnUiThread(() -> shareGameLogInBackground());
    }

    private void shareGameLogInBackground()
    {
        // ActivityTask with selector 1 is the share-log job; it runs on BackgroundWork.executor so
        // the UI thread is not blocked.
        ActivityTask shareGameLogTask = new ActivityTask(this, 1);
        BackgroundWork.executor.execute(shareGameLogTask);
    }

    @Override
    public void AfterDownloadFunction()
    {
        DoResumeEvent();
    }

    /**
     * Dispatches on a case-insensitive command name. Unknown names, SetLocale, Download and
     * ADXEvent all end up returning false.
     */
    @Override
    public boolean ServiceAppCommand(String Name, String Cmd)
    {
        // This check and IsAmazonBuild return the build flags, which stay false unless set
        // elsewhere.
        if (Name.equalsIgnoreCase("ForceGermanBuild"))
         return IsGermanBuild;
        if (Name.equalsIgnoreCase("SetLocale"))
        {
            SetLocale(Cmd);
            return false;
        } else if (Name.equalsIgnoreCase("IsAmazonBuild"))
            return IsAmazonBuild;
        else if (Name.equalsIgnoreCase("Download"))
            return (false);
        else if (Name.equalsIgnoreCase("IsDownloaded"))
        {
            try
            {
                // Cmd is expected as "name;size"; for example "data.bin;1048576" is true only when
                // that file under baseDirectory is exactly 1048576 bytes long.
                String[] split = Cmd.split(";");
                File file = new File(baseDirectory, split[0]);
                long size = file.length();
                int orgsize = Integer.parseInt(split[1]);
                // A missing file has length 0, so it matches only a declared size of 0; a missing
                // size part or a non-numeric size throws and is swallowed, which gives false.
                return (size == orgsize);
            } catch (Exception ee)
            {

            }
            return false;
        } else if (Name.equalsIgnoreCase("ADXEvent"))
        {
            // Uses the published instance rather than this, so the branch needs onCreate to have
            // run first.
            GameActivity activity = GameActivity.gameInstance;
            if (AdEventInfo.tracker == null)
            {
                AdEventInfo.tracker = new AdTracker();
            }

            // Any previous event is dropped here; the new one is stored in AdEventInfo.current
            // only after it has been posted.
            AdEventInfo adinfo = AdEventInfo.current;
            if (adinfo != null)
            {
                AdEventInfo.current = null;
            }
            adinfo = new AdEventInfo();

            PackageManager pm = null;
            ApplicationInfo info = null;
            // Every field starts as an empty string so that any step skipped below still
            // concatenates as an empty value into params rather than as "null".
            adinfo.referrer = "";
            adinfo.campaignInfo = "";
            adinfo.udid = "";
            adinfo.deviceName = "";
            adinfo.deviceType = "";
            adinfo.osVersion = "";
            adinfo.countryCode = "";
            adinfo.language = "";
            adinfo.androidId = "";
            adinfo.appName = "";
            adinfo.clientId = "";
            adinfo.macAddress = "";
            adinfo.params = "";
            adinfo.storeType = "";
            adinfo.userAgent = "";
            adinfo.storeAppId = "";
            adinfo.extraInfo = "";
            adinfo.sent = false;
            adinfo.context = activity;
            pm = activity.getPackageManager();
            try
            {
                // Manifest metadata drives everything that follows. Each nested check depends on
                // the one before it, so without APP_NAME or ADX_CLIENT_ID no device details are
                // gathered and params carries mostly empty values.
                info = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                if ((info == null) || (info.metaData == null))
                {

                } else
                {
                    String key = info.metaData.getString("APP_NAME");
                    if ((key == null) || (key.equals("")))
                    {

                    } else
                    {
                        adinfo.appName = key.trim();
                        key = info.metaData.getString("ADX_CLIENT_ID");
                        if ((key == null) || (key.equals("")))
                        {

                        } else
                        {
                            adinfo.clientId = key.trim();
                            // The user agent is read from a throwaway WebView only when
                            // SENDFINGERPRINT is exactly "ON"; building a WebView requires the UI
                            // thread.
                            key = info.metaData.getString("SENDFINGERPRINT");
                            if ((key == null) || (!key.equals("ON")))
                            {
                                adinfo.userAgent = "";
                            } else
                            {
                                adinfo.userAgent = new WebView(activity)
                                        .getSettings().getUserAgentString();
                            }
                            key = info.metaData.getString("OTHERSTORE");
                            if (key != null && !key.equals(""))
                            {
                                adinfo.storeType = key;
                            }
                            key = info.metaData.getString("STOREAPPID");
                            if (key != null && !key.equals(""))
                            {
                                adinfo.storeAppId = key;
                            }
                            pm.getPackageInfo(activity.getPackageName(), 0);
                            adinfo.deviceType = "android";
                            adinfo.deviceName = Build.MODEL;
                            adinfo.osVersion = Build.VERSION.RELEASE;

                            adinfo.countryCode = Locale.getDefault().getCountry();
                            adinfo.language = Locale.getDefault().getLanguage();

                                // These preferences hold the generated fallback id between runs,
                                // so the same id is reused after the first event.
                                SharedPreferences preferences = activity.getSharedPreferences(
                                        AdEventInfo.prefsName, Context.MODE_PRIVATE);
                                // A fixed DEVICE_ID in metadata takes priority and skips all of
                                // the device lookups below.
                                String imei = info.metaData.getString("DEVICE_ID");
                                if ((imei != null) && (!imei.equals(""))) {
                                    adinfo.udid = imei;
                                } else {
                                    try {
                                        // Each lookup (ANDROIDID, MACADDRESS, IMEI, SERIALID) is
                                        // enabled only by the exact value "ON". Without IMEI the
                                        // udid is set to null so that SERIALID can fill it in.
                                        String deviceId = info.metaData.getString("ANDROIDID");
                                        if ((deviceId != null) && (deviceId.equals("ON"))) {
                                            adinfo.androidId = Settings.Secure.getString(activity.getContentResolver(), "android_id");
                                        } else {
                                            adinfo.androidId = "";
                                        }
                                        deviceId = info.metaData.getString("MACADDRESS");
                                        if ((deviceId != null) && (deviceId.equals("ON"))) {
                                            WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                            adinfo.macAddress = wifiInfo.getMacAddress();
                                        } else {
                                            adinfo.macAddress = "";
                                        }
                                        deviceId = info.metaData.getString("IMEI");
                                        if ((deviceId != null) && (deviceId.equals("ON"))) {
                                            TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                                            if (telephonyManager != null) {
                                                adinfo.udid = telephonyManager.getDeviceId();
                                            }
                                        } else {
                                            adinfo.udid = null;
                                        }
                                        deviceId = info.metaData.getString("SERIALID");
                                        if ((deviceId != null) && (deviceId.equals("ON")) && (adinfo.udid == null)) {
                                            adinfo.udid = Build.SERIAL;
                                        }
                                        // A null, empty, all-zero or "0" udid counts as missing
                                        // and is replaced by a persisted generated id; any other
                                        // value is only lowercased.
                                        if ((adinfo.udid == null) || (adinfo.udid.length() == 0) || (adinfo.udid.equals("000000000000000")) || (adinfo.udid.equals("0"))) {
                                            StringBuffer buffUdid = new StringBuffer();
                                            buffUdid.append(adinfo.androidId);
                                            if (buffUdid.length() == 0) {
                                                buffUdid.append("ADXID");
                                            }
                                            // A stored id wins over generating a new one, so the
                                            // fallback is created at most once per install unless
                                            // the preferences are cleared.
                                            String id = preferences.getString("emulatorDeviceId", null);
                                            if ((id == null) || (id.equals(""))) {
                                                String digit = "1234567890abcdefghijklmnopqrstuvw";
                                                // Appends 16 characters.
                                                for (int i = 0; i < 16; i++) {
                                                    double d = 100.0 * Math.random();
                                                    int index = (int) d;
                                                    // Only the first 30 characters of the alphabet can
                                                    // be chosen. For example, a random value of 0.4237
                                                    // gives d = 42.37, index 42, subIndex 12, and the
                                                    // character 'c'.
                                                    int subIndex = index % 30;
                                                    char randomChar = digit.charAt(subIndex);
                                                    buffUdid.append(randomChar);
                                                }
                                                // The result is the android id, or "ADXID" if that
                                                // is empty, followed by the 16 random characters,
                                                // all lowercased in the English locale.
                                                adinfo.udid = buffUdid.toString().toLowerCase(Locale.ENGLISH);

                                                // apply() writes asynchronously, and the id is
                                                // already set on adinfo, so the current event does
                                                // not wait for the write.
                                                SharedPreferences.Editor editor = preferences.edit();
                                                editor.putString("emulatorDeviceId", adinfo.udid);
                                                editor.apply();
                                            } else {
                                                adinfo.udid = id;
                                            }
                                        } else {
                                            adinfo.udid = adinfo.udid.toLowerCase(Locale.ENGLISH);
                                        }
                                    } catch (Exception exception) {
                                        // Any failure in the lookups leaves udid null, and params
                                        // then carries the text "null" for it.
                                        adinfo.udid = null;
                                    }
                                }
                            }
                    }
                }
            } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            }
            String appAttr = null;
            // Reads a single "aid" column from the attribution provider. The query is tried a
            // second time if the first throws, and appAttr becomes an empty string only if that
            // second attempt also throws.
            String[] projection = new String[]{"aid"};
            try (Cursor c2 = activity.getContentResolver().query(AdEventInfo.attributionUri, projection, null, null, null)) {
                if (c2 != null && c2.moveToFirst()) {
                    appAttr = c2.getString(c2.getColumnIndex("aid"));
                }
            } catch (Exception e) {
                try (Cursor c2 = activity.getContentResolver().query(AdEventInfo.attributionUri, projection, null, null, null)) {
                    if (c2 != null && c2.moveToFirst()) {
                        appAttr = c2.getString(c2.getColumnIndex("aid"));
                    }
                } catch (Exception ignored) {
                    if (appAttr == null) {
                        appAttr = "";
                    }
                }
            }
            // The order of these keys fixes the layout of the query string; values are appended as
            // they are, with no URL encoding.
            adinfo.params += "oursecret=" + adinfo.clientId;
            adinfo.params += "&udid=" + adinfo.udid;
            adinfo.params += "&androidID=" + adinfo.androidId;
            adinfo.params += "&macAddress=" + adinfo.macAddress;
            adinfo.params += "&type=" + adinfo.storeType;
            adinfo.params += "&storeAppID=" + adinfo.storeAppId;
            adinfo.params += "&device_name=" + adinfo.deviceName;
            adinfo.params += "&device_type=" + adinfo.deviceType;
            adinfo.params += "&os_version=" + adinfo.osVersion;
            adinfo.params += "&country_code=" + adinfo.countryCode;
            adinfo.params += "&language=" + adinfo.language;
            adinfo.params += "&app_id=" + adinfo.appName;
            adinfo.params += "&fbattribution=" + appAttr;
            // Cmd becomes the event name, and the data and currency keys are always sent empty.
            adinfo.params = (adinfo.params + "&event=" + Cmd).concat("&data=");
            adinfo.params = adinfo.params + "&uagent=" + adinfo.userAgent;
            adinfo.params = adinfo.params.concat("&currency=");
            // The event is posted to the main looper as EventTask selector 13, so this method
            // returns before the event is handled.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new EventTask(adinfo, 13, Cmd));
            AdEventInfo.current = adinfo;
        }
        return (false);
    }

    /**
     * Prompts only when the permission is missing, the caller asked to prompt and no request is
     * already pending. Availability is pushed to the native side either way, so a call with prompt
     * false just refreshes the state.
     */
    private void requestVoiceRecordPermissionNow(final boolean prompt)
    {
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED && prompt && !voicePermissionRequested)
        {
            voicePermissionRequested = true;
            // 481 is the request code that onRequestPermissionsResult checks to clear the pending
            // flag.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 481);
        }

        updateVoiceAvailability();
    }

    /**
     * Voice counts as available only with RECORD_AUDIO granted, the activity resumed and the
     * window focused; dropping any one of these sends false.
     */
    private void updateVoiceAvailability()
    {
        boolean voiceAvailable = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && voiceResumed && hasWindowFocus();
        nativeVoiceAvailability(voiceAvailable);
    }

    /**
     * The real answer arrives later through nativeVoiceAvailability, so the immediate return is
     * always false.
     */
    public boolean voiceRecordPermission(boolean prompt)
    {
        runOnUiThread(() -> requestVoiceRecordPermissionNow(prompt));
        return false;
    }

    /**
     * Numeric counterpart of ServiceAppCommand. The two download queries return fixed values, the
     * network query returns 1 or 0, and any other name returns 0.
     */
    @Override
    public int ServiceAppCommandValue(String Name, String Cmd)
    {
        if (Name.equalsIgnoreCase("GetDownloadBytes"))
            return (0);
        else if (Name.equalsIgnoreCase("GetDownloadState"))
            return (4);
        else if (Name.equalsIgnoreCase("GetNetworkState"))
        {
            if (isNetworkAvailable())
                return (1);
            else
                return (0);
        }
        return 0;
    }

    private static boolean falseValue()
    {
        return false;
    }

    public static boolean returnFalse()
    {
        return falseValue();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static GameActivity getInstance()
    {
        return gameInstance;
    }

    public static boolean hasJoined()
    {
        return nativeHasJoined();
    }

    /**
     * These static helpers call the private members directly on the given activity without any
     * thread hop, so callers must already be on the UI thread where the member needs it.
     */
    public static void runShareGameLog(final GameActivity activity)
    {
        activity.shareGameLogInBackground();
    }

    public static void checkMouseCaptureFor(final GameActivity activity, final View mouseView)
    {
        activity.checkMouseCaptureAgain(mouseView);
    }

    public static void recheckMouseCapture(final GameActivity activity, final View mouseView)
    {
        activity.checkMouseCaptureLater(mouseView);
    }

    public static boolean handleCapturedMouse(final GameActivity activity, final View mouseView, final MotionEvent event)
    {
        return activity.handleCapturedMouseEvent(mouseView, event);
    }

    public static void requestVoiceRecordPermission(final GameActivity activity, final boolean prompt)
    {
        activity.requestVoiceRecordPermissionNow(prompt);
    }

    private void Start()
    {

    }

    /**
     * Hooks, connection details and base-class settings are all assigned before super.onCreate, so
     * they are in place while base startup runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Start();
        BackgroundWork.hook = new DefaultHook(2);
        SessionHooks.callback = new SessionCallback(1);
        // A launch intent carrying samp.host queues a server connection with the native side; the
        // port defaults to 0 and a missing password is sent as an empty byte array, otherwise as
        // its UTF-8 bytes.
        Intent startIntent = getIntent();
        if (startIntent.hasExtra("samp.host"))
        {
            String password = startIntent.getStringExtra("samp.password");
            nativeQueueConnection(
                    startIntent.getStringExtra("samp.host"),
                    startIntent.getIntExtra("samp.port", 0),
                    startIntent.getStringExtra("samp.nickname"),
                    password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_8));
            // The connection extras are removed after use, so later reads of this intent do not
            // see the host, nickname or password again.
            String[] extras = new String[]{"samp.host", "samp.port", "samp.nickname", "samp.password"};
            for (String extra : extras)
            {
                startIntent.removeExtra(extra);
            }
        }
        // Published before super.onCreate, so gameInstance is already set during base startup.
        gameInstance = this; // store a reference to ourself
        HELLO_ID = 123324;
        appIntent = new Intent(this,GameActivity.class);
        appTickerText="Samp RP";
        appContentTitle="Samp RP";
        appContentText = "Running - Return to Game?";
        ResourceNames.rClassName = "com.dranofen.client.R";

        // baseDirectory is also where the IsDownloaded command resolves file names.
        baseDirectory = GetGameBaseDirectory();

        AllowLongPressForExit=true;
        xAPKS = null;
        AddMovieExtension=false;

        wantsMultitouch=true;
        wantsAccelerometer=true;

        RestoreCurrentLanguage();
        UseAndroidHal = false;
        super.onCreate(savedInstanceState);
        SetReportPS3As360(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        voiceResumed = true;
        updateVoiceAvailability();
    }

    @Override
    public void onPause()
    {
        // A zero move with no buttons pressed is sent so the engine does not keep a button held
        // while the activity is in the background, and position tracking restarts on return.
        nativeMouse(0f, 0f, 0, 0f);
        mousePositionKnown = false;
        voiceResumed = false;
        // Voice is switched off directly instead of through updateVoiceAvailability, because
        // window focus may not have changed yet at this point.
        nativeVoiceAvailability(false);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the voice request code is handled here. The pending flag is cleared whatever the
        // user chose, so a later call can prompt again.
        if (requestCode == 481)
        {
            voicePermissionRequested = false;
            updateVoiceAvailability();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        updateVoiceAvailability();
    }

    @Override
    public void onDestroy()
    {
        // The network session ends only when the activity is really finishing, not when it is
        // destroyed to be recreated after a configuration change.
        if (isFinishing())
        {
            NetworkSessionService.endSession(this);
        }

        // The callback is swapped for selector 2 on every destroy, including recreation, and
        // onCreate puts selector 1 back.
        SessionHooks.callback = new SessionCallback(2);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int KeyCode, KeyEvent evt)
    {
        return super.onKeyDown(KeyCode,evt);
    }
    /**
     * Copies every raw resource in hapt_ids into app-private storage under the matching name from
     * names. It returns the files directory path with a trailing separator, for example
     * ".../files/", so callers can append a file name.
     */
    private String copyHaptsToInternalStorage(String[] names) throws Resources.NotFoundException, IOException
    {
        InputStream in = null;
        FileOutputStream out = null;
        byte[] buf = new byte[1024];
        int len = 0;
        // The loop bound comes from hapt_names, so names must have at least that many entries.
        for (int i = 0; i < hapt_names.length; i++)
        {
            in = getResources().openRawResource(hapt_ids[i]);
            try
            {
                out = openFileOutput(names[i], MODE_PRIVATE);
                // Reads in 1024-byte chunks for as long as the stream reports bytes available;
                // each chunk is written with the length actually read.
                while(in.available() > 0)
                {
                    len = in.read(buf);
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
            } catch(FileNotFoundException e)
            {
                Log.e("OSWrapper", "Haptic Files not found\n" + e);
            } catch (IOException e)
            {
                Log.e("OSWrapper", "IOException when loading .hapts." + e);
            } finally
            {
                try
                {
                    out.close();
                    in.close();
                } catch(IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return getFilesDir().getAbsolutePath() + File.separator;
    }
}
