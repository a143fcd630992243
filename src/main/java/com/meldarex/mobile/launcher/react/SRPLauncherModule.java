/*
 * A React Native module that takes launcher calls from JavaScript and settles each with a Promise.
 * Input is checked on the calling thread, blocking file and network work runs on a small thread
 * pool, and anything that touches the Activity is posted to the main thread. Settings live in two
 * stores: SAMP/settings.ini in external files (nickname and connection keys, written atomically)
 * and the "configlauncher" SharedPreferences (the numeric and boolean options). The static
 * FILE_LOCK keeps those read-modify-write cycles in order. serverCache is filled by hosted fetches
 * and single-server queries, and launches by server id read from it.
 */
package com.meldarex.mobile.launcher.react;

import bridge.BridgeTask;
import bridge.LaunchParams;
import bridge.LaunchRequest;
import bridge.LauncherException;
import bridge.LauncherThreadFactory;
import bridge.QueryInterruptedException;
import bridge.QueryProtocolException;
import bridge.QueryResult;
import bridge.QueryTimeoutException;
import bridge.ServerQuery;
import bridge.ServerRecord;
import bridge.SettingsUpdate;
import bridge.GpuState;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AtomicFile;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.fresco.FrescoModule;

import game.Game;

import ini.IniFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import logs.LogShareTask;

import org.ini4j.OptionMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import support.Background;
import support.Storage;

import validation.Nicknames;

/**
 * Every failure reaches JavaScript through reject, so the promise error code is always the
 * LauncherException code, such as E_BUSY or E_INVALID_ARGUMENT.
 */
@ReactModule(name = SRPLauncherModule.NAME)
public final class SRPLauncherModule extends ReactContextBaseJavaModule {
  public static final String NAME = "SRPLauncher";

  /**
   * The "VERSION" preference stores an index into this array, not the text, and
   * readLauncherSettings turns any out-of-range index into 0. Reordering or removing entries
   * therefore changes what users already have stored.
   */
  private static final String[] GAME_VERSIONS = {"0.3.7", "0.3.7-R1", "0.3.7-R3", "0.3.7-R4", "0.3.7-R5"};
  private static final String HOSTED_SERVERS_URL = "https://launcher-api.example/api/servers.php";
  private static volatile String hostedServersUrl = HOSTED_SERVERS_URL;
  /**
   * With 4 attempts and a 3 000 ms pause between them, a fully failing fetch sleeps three times (9
   * s), on top of up to four request timeouts.
   */
  private static final int HOSTED_REQUEST_ATTEMPTS = 4;
  private static final int HOSTED_RETRY_DELAY_MS = 3_000;
  /**
   * Passed both as the connect timeout and as the read timeout, so a slow response can take longer
   * than 15 s in total.
   */
  private static final int HTTP_TIMEOUT_MS = 15_000;
  /**
   * Enforced twice in download: first against the declared Content-Length, then by counting the
   * bytes actually read in readBytes.
   */
  private static final int MAX_HTTP_RESPONSE_BYTES = 4 * 1024 * 1024;
  private static final int MAX_LOCAL_JSON_BYTES = 1 * 1024 * 1024;
  /**
   * Each name becomes a directory texdb/<name>/, and findMissingTextureFiles checks four files in
   * it.
   */
  private static final String[] TEXTURE_DATABASES = {"gta3", "gta_int", "mobile", "samp", "txd"};
  /**
   * Accepts three forms: dotted host names whose labels have 1–63 characters, don't start or end
   * with a hyphen, and end in a 2–6 letter top-level label; the literal localhost; or four
   * dot-separated groups of 1–3 digits. "play.my-host.net" matches, while "-bad.net", "host" and
   * anything with a port suffix do not.
   */
  private static final Pattern SERVER_ADDRESS = Pattern.compile(
      "^(((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}|localhost"
          + "|(([0-9]{1,3}\\.){3})[0-9]{1,3})$");
  /**
   * Static, so it also orders settings access across module instances. Every read-modify-write of
   * settings.ini and the launcher preferences holds it.
   */
  private static final Object FILE_LOCK = new Object();

  private final ReactApplicationContext reactContext;
  /**
   * 2 core threads, at most 4, with a 64-slot queue. With a bounded queue, threads beyond the core
   * two start only once the queue is full. AbortPolicy then throws RejectedExecutionException,
   * which submit and launchGame turn into E_BUSY.
   */
  private final ThreadPoolExecutor executor;
  /**
   * Used for startActivity, finish and the log-share setup, which must run on the UI thread.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set once in invalidate and never cleared. It is checked before work is queued and again when
   * the work starts, because a task can wait in the queue past teardown.
   */
  private final AtomicBoolean invalidated = new AtomicBoolean(false);
  /**
   * Claimed in launchGame and cleared only on failure paths. A successful launch leaves it set,
   * and the launcher Activity is finished right after.
   */
  private final AtomicBoolean launchInProgress = new AtomicBoolean(false);
  /**
   * Two kinds of key point to the same records: "host:port" from serverKey, and "hosted:<number>"
   * for hosted entries. Entries are only replaced or added until invalidate clears the map.
   */
  private final ConcurrentHashMap<String, ServerRecord> serverCache = new ConcurrentHashMap<>();

  public SRPLauncherModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    executor = new ThreadPoolExecutor(2, 4, 30L, TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(64), new LauncherThreadFactory(0),
        new ThreadPoolExecutor.AbortPolicy());
    // Lets even the core threads exit after 30 s idle, so an unused launcher holds no worker
    // threads.
    executor.allowCoreThreadTimeOut(true);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public void addListener(String eventName) {
    // RCTEventEmitter contract. The launcher emits no native events.
  }

  @ReactMethod
  public void removeListeners(double count) {
    // RCTEventEmitter contract. The launcher emits no native events.
  }

  @ReactMethod
  public void initialize(Promise promise) {
    // doInitialize runs on the pool because it may install storage and commit preferences.
    submit(promise, this::doInitialize);
  }

  @ReactMethod
  public void getCapabilities(Promise promise) {
    // Unlike the other methods, this answers on the calling thread, because building the
    // capability map needs no I/O.
    if (invalidated.get()) {
      reject(promise, new LauncherException("E_MODULE_DESTROYED", "The launcher bridge has been destroyed"));
      return;
    }
    promise.resolve(createCapabilities());
  }

  @ReactMethod
  public void fetchHostedServers(Promise promise) {
    submit(promise, this::doFetchHostedServers);
  }

  /**
   * The port arrives as a double because JavaScript numbers cross the bridge that way. Address and
   * port are checked before queuing, so bad input is rejected without using a queue slot.
   */
  @ReactMethod
  public void queryServer(String address, double rawPort, Promise promise) {
    String validAddress;
    int validPort;
    try {
      validAddress = normalizeAddress(address);
      validPort = normalizePort(rawPort);
    } catch (LauncherException error) {
      reject(promise, error);
      return;
    }
    submit(promise, () -> doQueryServer(validAddress, validPort));
  }

  @ReactMethod
  public void launchGame(ReadableMap request, Promise promise) {
    LaunchParams params;
    try {
      // Parsing comes before the compareAndSet, so a malformed request is rejected without
      // claiming the launch flag.
      params = LaunchParams.fromMap(request);
    } catch (LauncherException error) {
      reject(promise, error);
      return;
    }
    // Only one launch can be pending. A second call while the first is still being prepared or
    // posted gets E_LAUNCH_IN_PROGRESS.
    if (!launchInProgress.compareAndSet(false, true)) {
      reject(promise, new LauncherException("E_LAUNCH_IN_PROGRESS",
          "The game is already being launched"));
      return;
    }
    try {
      executor.execute(() -> doLaunchGame(params, promise));
    } catch (RejectedExecutionException error) {
      // The task never started, so nothing else would release the flag. Without this reset every
      // later launch would be refused.
      launchInProgress.set(false);
      reject(promise, new LauncherException("E_BUSY", "The launcher bridge work queue is full", error));
    }
  }

  @ReactMethod
  public void getLauncherSettings(Promise promise) {
    submit(promise, this::doGetLauncherSettings);
  }

  @ReactMethod
  public void setLauncherSettings(ReadableMap updateMap, Promise promise) {
    SettingsUpdate update;
    try {
      update = SettingsUpdate.fromMap(updateMap);
    } catch (LauncherException error) {
      reject(promise, error);
      return;
    }
    submit(promise, () -> doSetLauncherSettings(update));
  }

  @ReactMethod
  public void getNickname(Promise promise) {
    submit(promise, this::doGetNickname);
  }

  @ReactMethod
  public void setNickname(String rawNickname, Promise promise) {
    // Null becomes an empty string, which is then stored. Only the length is checked here, and the
    // text is not trimmed; the character rules are enforced later by prepareLaunch through
    // Nicknames.isValid.
    String nickname = rawNickname == null ? "" : rawNickname;
    if (nickname.length() > 24) {
      reject(promise, new LauncherException("E_INVALID_ARGUMENT", "Nickname cannot exceed 24 characters"));
      return;
    }
    submit(promise, () -> doSetNickname(nickname));
  }

  @ReactMethod
  public void validateNickname(String rawNickname, Promise promise) {
    // Trims before checking, unlike setNickname, so " abc " is judged as "abc".
    String nickname = rawNickname == null ? "" : rawNickname.trim();
    promise.resolve(Nicknames.isValid(nickname));
  }

  /**
   * Runs synchronously on the JavaScript thread. It throws when the Fresco module is not
   * registered and otherwise always returns true.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean prepareImagePipeline() {
    FrescoModule fresco = reactContext.getNativeModule(FrescoModule.class);
    if (fresco == null) {
      throw new IllegalStateException("FrescoModule is not registered in the launcher");
    }
    return true;
  }

  @ReactMethod
  public void openExternalLink(String rawKind, Promise promise) {
    if (rawKind == null) {
      reject(promise, new LauncherException("E_INVALID_ARGUMENT", "External link kind is required"));
      return;
    }
    // Trimmed and lowercased with Locale.ROOT so " Wiki " still matches. The ROOT locale keeps
    // lowercasing independent of the device language.
    String kind = rawKind.trim().toLowerCase(Locale.ROOT);
    String link;
    switch (kind) {
      case "wiki": link = "https://bit.ly/example"; break;
      case "forum": link = "https://discord.gg/example"; break;
      case "site": link = "https://project-site.example/"; break;
      case "donate": link = "https://pay.example/payments.html"; break;
      default:
        reject(promise, new LauncherException("E_INVALID_ARGUMENT", "Unknown external link kind: " + rawKind));
        return;
    }
    // Kind and link are settled here. Only the startActivity step is deferred to the main thread.
    mainHandler.post(() -> doOpenExternalLink(promise, link));
  }

  @ReactMethod
  public void shareLogs(Promise promise) {
    // Posted without the invalidated check the other entry points do. The work happens in
    // doShareLogs.
    mainHandler.post(() -> doShareLogs(promise));
  }

  @Override
  public void invalidate() {
    invalidated.set(true);
    // shutdownNow interrupts running workers. In the hosted-fetch retry sleep and in server
    // queries that interrupt becomes E_CANCELLED.
    executor.shutdownNow();
    serverCache.clear();
    super.invalidate();
  }

  /**
   * Returns the shared array itself, not a copy, so a caller that writes into it changes the
   * version table for this whole class.
   */
  public static String[] gameVersions() {
    return GAME_VERSIONS;
  }

  /**
   * The public static methods from here to serverKeyFor pass straight through to the private
   * helpers further down, with no checks of their own.
   */
  public static int findGameVersion(String version) {
    return gameVersionIndex(version);
  }

  public static boolean hasEntry(ReadableMap map, String key) {
    return hasValue(map, key);
  }

  public static boolean isSupportedFps(int value) {
    return isValidFpsLimit(value);
  }

  public static Boolean readOptionalBoolean(ReadableMap map, String key) throws LauncherException {
    return optionalBoolean(map, key);
  }

  /**
   * The key is required. A missing, null or non-boolean "validateFiles" raises E_INVALID_ARGUMENT.
   */
  public static boolean readValidateFiles(ReadableMap map) throws LauncherException {
    return requireBoolean(map, "validateFiles");
  }

  public static int readInteger(ReadableMap map, String key) throws LauncherException {
    return requireInteger(map, key);
  }

  /**
   * Returns the raw number without the range and integer checks that normalizePort applies.
   */
  public static double readPort(ReadableMap map) throws LauncherException {
    return requireNumber(map, "port");
  }

  public static String readString(ReadableMap map, String key) throws LauncherException {
    return requireString(map, key);
  }

  public static String serverKeyFor(int port, String address) {
    return serverKey(address, port);
  }

  /** Where the hosted server list is fetched from (default HOSTED_SERVERS_URL). */
  public static void setHostedServersUrl(String url) {
    hostedServersUrl = url;
  }

  /**
   * First invalidation check, on the caller's thread. doSubmit repeats it once the task is taken
   * off the queue.
   */
  private void submit(Promise promise, BridgeTask task) {
    if (invalidated.get()) {
      reject(promise, new LauncherException("E_MODULE_DESTROYED", "The launcher bridge has been destroyed"));
      return;
    }
    try {
      executor.execute(() -> doSubmit(promise, task));
    } catch (RejectedExecutionException error) {
      reject(promise, new LauncherException("E_BUSY", "The launcher bridge work queue is full", error));
    }
  }

  /**
   * LauncherException is passed through with its own code. Any other Exception becomes E_INTERNAL,
   * so JavaScript always gets a known code.
   */
  private void doSubmit(Promise promise, BridgeTask task) {
    if (invalidated.get()) {
      reject(promise, new LauncherException("E_MODULE_DESTROYED", "The launcher bridge has been destroyed"));
      return;
    }
    try {
      promise.resolve(task.run());
    } catch (LauncherException error) {
      reject(promise, error);
    } catch (Exception error) {
      reject(promise, new LauncherException("E_INTERNAL", "Unexpected launcher bridge failure", error));
    }
  }

  private Object doInitialize() throws Exception {
    // The storage install and first-run seeding run under the lock so they can't interleave with a
    // settings read or write on another worker.
    synchronized (FILE_LOCK) {
      requireExternalFilesDir();
      Storage.ensureInstalled(reactContext);
      seedFirstRunDefaults();
    }
    ensureGpuState();
    WritableMap result = Arguments.createMap();
    result.putBoolean("initialized", true);
    // The network state is only reported to the caller. Initialization still succeeds when
    // offline.
    ConnectivityManager manager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    result.putBoolean("networkConnected", info != null && info.isConnectedOrConnecting());
    // Fixed GPU profile: ETC2 textures.
    result.putInt("gpuType", 2);
    result.putString("gpuFormat", "etc2");
    result.putMap("capabilities", createCapabilities());
    return result;
  }

  private Object doFetchHostedServers() throws Exception {
    // Also refreshes serverCache as a side effect, so servers listed here can later be launched by
    // id.
    List<ServerRecord> records = fetchHostedServerRecords();
    WritableArray servers = Arguments.createArray();
    for (ServerRecord record : records) {
      servers.pushMap(toServerMap(record));
    }
    return servers;
  }

  private Object doGetNickname() throws Exception {
    // Holding the lock keeps a reader from seeing settings.ini in the middle of a concurrent
    // write.
    synchronized (FILE_LOCK) {
      return readNickname();
    }
  }

  private Object doSetNickname(String nickname) throws Exception {
    synchronized (FILE_LOCK) {
      writeNickname(nickname);
      return nickname;
    }
  }

  private Object doGetLauncherSettings() throws Exception {
    synchronized (FILE_LOCK) {
      return readLauncherSettings();
    }
  }

  private Object doSetLauncherSettings(SettingsUpdate update) throws Exception {
    synchronized (FILE_LOCK) {
      applyLauncherSettings(update);
      // Re-reads after writing so the caller gets the stored values after the read-side clamping,
      // e.g. an fpsLimit of 45 comes back as 60.
      return readLauncherSettings();
    }
  }

  private void doShareLogs(Promise promise) {
    // Runs on the main thread.
    Activity activity = getCurrentActivity();
    if (activity == null) {
      promise.reject("E_NO_ACTIVITY",
          "\u041e\u0442\u043a\u0440\u043e\u0439\u0442\u0435 \u043b\u0430\u0443\u043d\u0447\u0435\u0440");
      return;
    }
    // The share task runs on Background.executor, so the promise resolves once the task is queued,
    // not when sharing finishes.
    LogShareTask task = new LogShareTask(activity, 1);
    Background.executor.execute(task);
    promise.resolve(null);
  }

  private void doOpenExternalLink(Promise promise, String link) {
    // Checked again because the handler may run this after teardown.
    if (invalidated.get()) {
      reject(promise, new LauncherException("E_MODULE_DESTROYED", "The launcher bridge has been destroyed"));
      return;
    }
    Activity activity = getCurrentActivity();
    // A finishing or destroyed Activity can no longer start another one reliably, so it is treated
    // the same as having none.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      reject(promise, new LauncherException("E_ACTIVITY_UNAVAILABLE", "No foreground Activity is available"));
      return;
    }
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
      promise.resolve(null);
    } catch (ActivityNotFoundException error) {
      reject(promise, new LauncherException("E_NO_URL_HANDLER", "No application can open this link", error));
    } catch (RuntimeException error) {
      reject(promise, new LauncherException("E_NO_URL_HANDLER", "Unable to open this link", error));
    }
  }

  /**
   * Runs on a worker because preparation may download the hosted list and write settings.ini. Only
   * the final Activity work is posted to the main thread.
   */
  private void doLaunchGame(LaunchParams params, Promise promise) {
    try {
      if (invalidated.get()) {
        throw new LauncherException("E_MODULE_DESTROYED", "The launcher bridge has been destroyed");
      }

      LaunchRequest request = prepareLaunch(params);
      mainHandler.post(() -> performLaunch(request, promise));
    } catch (LauncherException error) {
      // Every failure before the post releases the launch flag. After the post, performLaunch owns
      // releasing it.
      launchInProgress.set(false);
      reject(promise, error);
    } catch (Exception error) {
      launchInProgress.set(false);
      reject(promise, new LauncherException("E_INTERNAL", "Unable to prepare the game launch", error));
    }
  }

  /**
   * Runs on the main thread. Each early return clears launchInProgress first, otherwise no later
   * launch could start.
   */
  private void performLaunch(LaunchRequest launchRequest, Promise promise) {
    if (invalidated.get()) {
      launchInProgress.set(false);
      reject(promise, new LauncherException("E_MODULE_DESTROYED", "The launcher bridge has been destroyed"));
      return;
    }
    Activity activity = getCurrentActivity();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      launchInProgress.set(false);
      reject(promise, new LauncherException("E_ACTIVITY_UNAVAILABLE", "No foreground Activity is available"));
      return;
    }

    try {
      ServerRecord server = launchRequest.server;
      String nickname = launchRequest.nickname;
      Game.launch(activity, server.host, server.port, nickname, launchRequest.password);
      WritableMap result = Arguments.createMap();
      result.putBoolean("launched", true);
      // Builds the same "host:port" id that toServerMap reports, so JavaScript can match the
      // launched server to its list entry.
      result.putString("serverId", serverKeyFor(launchRequest.server.port, launchRequest.server.host));
      result.putString("nickname", nickname);
      // Resolves before finish, so the promise is settled while the bridge is still running.
      promise.resolve(result);
      activity.finish();
    } catch (RuntimeException error) {
      launchInProgress.set(false);
      reject(promise, new LauncherException("E_GAME_LAUNCH_FAILED",
          "Unable to start the game Activity", error));
    }
  }

  private Object doQueryServer(String address, int port) throws Exception {
    // The ping is wall time around the blocking query on an elapsed-realtime clock, which ignores
    // wall-clock changes. Math.max keeps it at least 1 ms: started 5000 and finished 5000 gives 1.
    long started = SystemClock.elapsedRealtime();
    try {
      QueryResult result = ServerQuery.query(port, address);
      ServerRecord record = new ServerRecord(
          0,
          safeString(result.name, "Unknown server"),
          address,
          port,
          result.players,
          result.maxPlayers,
          result.passwordRequired,
          Math.max(1L, SystemClock.elapsedRealtime() - started),
          safeString(result.platform, "Android"),
          safeString(result.language, ""),
          "online",
          "favorite",
          true,
          true);
      // Cached under "host:port", so a later launchGame with that serverId finds this record
      // without querying again.
      serverCache.put(serverKeyFor(port, address), record);
      return toServerMap(record);
    } catch (QueryTimeoutException error) {
      throw new LauncherException("E_QUERY_TIMEOUT",
          "The server did not answer the SA-MP query", error);
    } catch (QueryProtocolException error) {
      throw new LauncherException("E_QUERY_PROTOCOL",
          "The server returned an invalid SA-MP response", error);
    } catch (QueryInterruptedException error) {
      // Restores the interrupt flag before converting the exception, so the pool and shutdownNow
      // still see the thread as interrupted.
      Thread.currentThread().interrupt();
      throw new LauncherException("E_CANCELLED", "The server query was cancelled", error);
    }
  }

  /**
   * Server choice, in order: an explicit host and port build a new record; otherwise serverId is
   * looked up in the cache; otherwise the hosted list is downloaded and its first entry is used.
   */
  private LaunchRequest prepareLaunch(LaunchParams params) throws LauncherException {
    if (!Nicknames.isValid(params.nickname)) {
      throw new LauncherException("E_INVALID_NICKNAME",
          "Use 3-24 characters from A-Z, a-z, 0-9 or _ . [ ] ( ) $ @ =");
    }
    ServerRecord selected;
    if (params.host != null) {
      String address = normalizeAddress(params.host);
      int port = normalizePort(params.port);
      selected = new ServerRecord(0, params.serverName == null ? address : params.serverName,
          address, port, 0, 0, false, null, "Android", "", "unknown",
          "custom", false, false);
    } else if (params.serverId != null) {
      selected = serverCache.get(params.serverId);
      if (selected == null) {
        selected = serverCache.get("hosted:" + params.serverId);
      }
      if (selected == null) {
        throw new LauncherException("E_SERVER_NOT_FOUND", "The selected server is no longer available");
      }
    } else {
      // This path does a network fetch with retries, so an empty serverId can add several seconds
      // to a launch.
      List<ServerRecord> hosted = fetchHostedServerRecords();
      if (hosted.isEmpty()) {
        throw new LauncherException("E_NO_SERVERS", "No hosted servers are available");
      }
      selected = hosted.get(0);
    }

    File externalDir = requireExternalFilesDir();
    ensureGpuState();

    String password = params.password == null ? "" : params.password;
    // The password is checked here but never written to settings.ini. It reaches the game only
    // through LaunchRequest.
    if (!Game.isValidPassword(password)) {
      throw new LauncherException("E_INVALID_ARGUMENT",
          "Server password exceeds the protocol limit or contains NUL");
    }
    // settings.ini is rewritten before the texture check, so a launch that then fails with
    // E_GAME_FILES_MISSING still leaves the new nickname saved.
    synchronized (FILE_LOCK) {
      File settings = settingsFile();
      try {
        IniFile ini = readSettingsIni(settings);
        ini.put(params.nickname, "name");
        ((OptionMap) ini.get("client")).remove("password");
        writeSettingsIni(settings, ini);
      } catch (IOException | RuntimeException error) {
        throw new LauncherException("E_SETTINGS_WRITE", "Unable to save game connection settings", error);
      }
    }

    if (params.validateFiles) {
      // "etc2" matches the fixed texture profile that doInitialize reports.
      List<String> missing = findMissingTextureFiles(externalDir, "etc2");
      if (!missing.isEmpty()) {
        throw new LauncherException("E_GAME_FILES_MISSING",
            "Required game files are missing: " + join(missing));
      }
    }

    return new LaunchRequest(selected, params.nickname, password);
  }

  /**
   * Bad stored values are replaced instead of failing: VERSION 7 becomes index 0 ("0.3.7"), and
   * FPS_LIMIT 45 becomes 60.
   */
  private WritableMap readLauncherSettings() throws LauncherException {
    File settings = settingsFile();
    SharedPreferences preferences = launcherPreferences();
    try {
      IniFile ini = readSettingsIni(settings);
      int version = preferences.getInt("VERSION", 0);
      if (version < 0 || version >= GAME_VERSIONS.length) {
        version = 0;
      }
      int fpsLimit = preferences.getInt("FPS_LIMIT", 60);
      if (!isValidFpsLimit(fpsLimit)) {
        fpsLimit = 60;
      }
      // Read from [client]. readSettingsIni has already moved a legacy [gui] name there in memory.
      String nickname = ini.get("client", "name");
      boolean aml = preferences.getBoolean("AML", false);
      WritableMap result = Arguments.createMap();
      result.putString("nickname", nickname == null ? "" : nickname);
      result.putInt("fpsLimit", fpsLimit);
      result.putInt("clientVersionIndex", version);
      // clientVersion and gameVersion always carry the same text, and aml and androidModLoader the
      // same flag.
      result.putString("clientVersion", GAME_VERSIONS[version]);
      result.putString("gameVersion", GAME_VERSIONS[version]);
      result.putBoolean("modifiedData", preferences.getBoolean("MODIFIED_DATA", false));
      result.putBoolean("aml", aml);
      result.putBoolean("androidModLoader", aml);
      result.putBoolean("monetLoader", preferences.getBoolean("MLOADER", false));
      result.putInt("messageCount", preferences.getInt("MESSAGE_COUNT", 6));
      result.putBoolean("voice", preferences.getBoolean("VOICE", true));
      result.putBoolean("cleo", preferences.getBoolean("CLEO", false));
      result.putBoolean("timestamp", preferences.getBoolean("TIMESTAMP", false));
      return result;
    } catch (IOException | RuntimeException error) {
      throw new LauncherException("E_SETTINGS_READ", "Unable to read launcher settings", error);
    }
  }

  private void applyLauncherSettings(SettingsUpdate update) throws LauncherException {
    File settings = settingsFile();
    SharedPreferences preferences = launcherPreferences();
    try {
      // settings.ini is rewritten even when no nickname is given, which persists any
      // [gui]-to-[client] move done while reading.
      IniFile ini = readSettingsIni(settings);
      if (update.nickname != null) {
        ini.put(update.nickname, "name");
      }
      writeSettingsIni(settings, ini);
      SharedPreferences.Editor editor = preferences.edit();
      if (update.version != null) {
        editor.putInt("VERSION", update.version);
      }
      if (update.fpsLimit != null) {
        editor.putInt("FPS_LIMIT", update.fpsLimit);
      }
      if (update.modifiedData != null) {
        editor.putBoolean("MODIFIED_DATA", update.modifiedData);
      }
      if (update.aml != null) {
        editor.putBoolean("AML", update.aml);
      }
      if (update.monetLoader != null) {
        editor.putBoolean("MLOADER", update.monetLoader);
      }
      if (update.messageCount != null) {
        editor.putInt("MESSAGE_COUNT", update.messageCount);
      }
      if (update.voice != null) {
        editor.putBoolean("VOICE", update.voice);
      }
      if (update.cleo != null) {
        editor.putBoolean("CLEO", update.cleo);
      }
      if (update.timestamp != null) {
        editor.putBoolean("TIMESTAMP", update.timestamp);
      }
      // commit is synchronous and returns false on failure. Throwing IOException routes that to
      // the same E_SETTINGS_WRITE path. settings.ini has already been saved by then, so a failed
      // commit can leave the two stores out of step.
      if (!editor.commit()) {
        throw new IOException("SharedPreferences commit returned false");
      }
    } catch (IOException | RuntimeException error) {
      throw new LauncherException("E_SETTINGS_WRITE", "Unable to save launcher settings", error);
    }
  }

  private void seedFirstRunDefaults() throws LauncherException {
    // The first-run flag lives in a separate preferences file and defaults to true, so a fresh
    // install seeds the defaults.
    SharedPreferences app = reactContext.getSharedPreferences(
        "com.meldarex.mobile", Context.MODE_PRIVATE);
    if (!app.getBoolean("firstrun", true)) {
      return;
    }
    SharedPreferences launcher = launcherPreferences();
    boolean written = launcher.edit()
        .putInt("FPS_LIMIT", 60)
        .putInt("MESSAGE_COUNT", 6)
        .putBoolean("VOICE", true)
        .putBoolean("MODIFIED_DATA", false)
        .putBoolean("AML", false)
        .putBoolean("CLEO", false)
        .putBoolean("MLOADER", false)
        .putBoolean("TIMESTAMP", false)
        .putInt("VERSION", 0)
        .commit();
    // The flag is cleared only after the defaults commit. If either commit fails, the next
    // initialize seeds again and overwrites any launcher values saved in the meantime.
    if (!written || !app.edit().putBoolean("firstrun", false).commit()) {
      throw new LauncherException("E_SETTINGS_WRITE", "Unable to initialize launcher defaults");
    }
  }

  private List<ServerRecord> fetchHostedServerRecords() throws LauncherException {
    ConnectivityManager manager = (ConnectivityManager) reactContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    // Checked before any request so an offline device fails at once instead of going through four
    // timed-out attempts.
    if (info == null || !info.isConnectedOrConnecting()) {
      throw new LauncherException("E_NETWORK_UNAVAILABLE", "There is no active network connection");
    }

    byte[] payload = null;
    LauncherException last = null;
    // With 4 attempts, failures on attempts 0, 1 and 2 are each followed by a 3 s sleep, and a
    // failure on attempt 3 is rethrown as-is.
    for (int attempt = 0; attempt < HOSTED_REQUEST_ATTEMPTS; attempt++) {
      try {
        payload = download(hostedServersUrl);
        break;
      } catch (LauncherException error) {
        last = error;
        if (attempt + 1 >= HOSTED_REQUEST_ATTEMPTS) {
          throw last;
        }
        try {
          Thread.sleep(HOSTED_RETRY_DELAY_MS);
        } catch (InterruptedException interrupted) {
          Thread.currentThread().interrupt();
          throw new LauncherException("E_CANCELLED", "Hosted server loading was cancelled", interrupted);
        }
      }
    }
    if (payload == null) {
      // Keeps the last download error when there is one, so the caller sees the real cause.
      throw last == null ? new LauncherException("E_HOSTED_HTTP", "Hosted server response is empty") : last;
    }

    String json = new String(payload, StandardCharsets.UTF_8);
    try {
      JSONArray array = new JSONObject(json).getJSONArray("query");
      List<ServerRecord> servers = new ArrayList<>(array.length());
      // Every listed field is required. One bad entry fails the whole fetch with E_HOSTED_PARSE,
      // but entries parsed before it have already been put in serverCache.
      for (int index = 0; index < array.length(); index++) {
        JSONObject item = array.getJSONObject(index);
        int number = item.getInt("number");
        String host = item.getString("ip");
        int port = item.getInt("port");
        ServerRecord server = new ServerRecord(
            number,
            item.getString("name"),
            host,
            port,
            item.getInt("online"),
            item.getInt("maxplayers"),
            item.getBoolean("password"),
            12L,
            "Android",
            "",
            "online",
            "hosted",
            false,
            true);
        servers.add(server);
        serverCache.put(serverKeyFor(port, host), server);
        // The second key lets launchGame pick a hosted server by its number alone.
        serverCache.put("hosted:" + number, server);
      }
      return servers;
    } catch (JSONException | RuntimeException error) {
      throw new LauncherException("E_HOSTED_PARSE", "Hosted server JSON is invalid", error);
    }
  }

  private byte[] download(String address) throws LauncherException {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(address).openConnection();
      connection.setConnectTimeout(HTTP_TIMEOUT_MS);
      connection.setReadTimeout(HTTP_TIMEOUT_MS);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("User-Agent", "SRPLauncher-Android");
      connection.setUseCaches(false);

      int status = connection.getResponseCode();
      // Any status outside 2xx fails before the body is read, and the retry loop in
      // fetchHostedServerRecords then tries again.
      if (status < 200 || status >= 300) {
        throw new LauncherException("E_HOSTED_HTTP",
            "Hosted server request failed with HTTP " + status);
      }
      // An unknown length comes back as -1 and passes this check. readBytes still enforces the cap
      // while reading.
      if (connection.getContentLength() > MAX_HTTP_RESPONSE_BYTES) {
        throw new LauncherException("E_HOSTED_HTTP", "Hosted server response is too large");
      }
      try (InputStream input = connection.getInputStream()) {
        return readBytes(input, MAX_HTTP_RESPONSE_BYTES);
      }
    } catch (LauncherException error) {
      throw error;
    } catch (IOException error) {
      throw new LauncherException("E_HOSTED_HTTP", "Unable to load hosted servers", error);
    } finally {
      if (connection != null) {
        // Always disconnects, also after an error, so the socket isn't left open.
        connection.disconnect();
      }
    }
  }

  /**
   * A fixed map with no device or state checks, and bridgeVersion fixed at 1.
   */
  private WritableMap createCapabilities() {
    WritableMap capabilities = Arguments.createMap();
    capabilities.putInt("bridgeVersion", 1);
    capabilities.putString("platform", "android");
    capabilities.putBoolean("gameLaunch", true);
    capabilities.putBoolean("hostedServers", true);
    capabilities.putBoolean("favorites", false);
    capabilities.putBoolean("udpQuery", true);
    capabilities.putBoolean("selfUpdate", true);
    capabilities.putBoolean("gameDataUpdate", true);
    capabilities.putBoolean("aml", false);
    capabilities.putBoolean("monetLoader", false);
    capabilities.putBoolean("externalLinks", true);
    return capabilities;
  }

  private GpuState ensureGpuState() throws LauncherException {
    return new GpuState();
  }

  /**
   * getExternalFilesDir returns null when shared storage isn't mounted. Every settings and texture
   * path goes through this check.
   */
  private File requireExternalFilesDir() throws LauncherException {
    File externalDir = reactContext.getExternalFilesDir(null);
    if (externalDir == null) {
      throw new LauncherException("E_STORAGE_UNAVAILABLE", "External files storage is unavailable");
    }
    return externalDir;
  }

  private SharedPreferences launcherPreferences() {
    return reactContext.getSharedPreferences("configlauncher", Context.MODE_PRIVATE);
  }

  /**
   * Either the main file or its ".bak" is enough, because AtomicFile.openRead restores from the
   * backup when one exists.
   */
  private File settingsFile() throws LauncherException {
    Storage.ensureInstalled(reactContext);
    File externalDir = requireExternalFilesDir();
    File settings = new File(externalDir, "SAMP/settings.ini");
    File backup = legacyAtomicBackup(settings);
    if (!settings.isFile() && !backup.isFile()) {
      throw new LauncherException("E_STORAGE_UNAVAILABLE", "SAMP/settings.ini is unavailable");
    }
    return settings;
  }

  private static File legacyAtomicBackup(File settings) {
    return new File(settings.getPath() + ".bak");
  }

  private String readNickname() throws LauncherException {
    File settings = settingsFile();
    try {
      IniFile ini = readSettingsIni(settings);
      String nickname = ini.get("client", "name");
      return nickname == null ? "" : nickname;
    } catch (IOException | RuntimeException error) {
      throw new LauncherException("E_SETTINGS_READ", "Unable to read the nickname", error);
    }
  }

  private void writeNickname(String nickname) throws LauncherException {
    File settings = settingsFile();
    try {
      // The whole file is read, changed and rewritten so other sections and keys stay intact.
      IniFile ini = readSettingsIni(settings);
      ini.put(nickname, "name");
      writeSettingsIni(settings, ini);
    } catch (IOException | RuntimeException error) {
      throw new LauncherException("E_SETTINGS_WRITE", "Unable to save the nickname", error);
    }
  }

  /** Reads settings.ini and moves legacy [gui] connection keys into [client]. */
  private static IniFile readSettingsIni(File settings) throws IOException {
    try (FileInputStream stream = new AtomicFile(settings).openRead()) {
      IniFile ini = new IniFile(stream);
      // The migration is done in memory only and becomes permanent when a caller writes the file.
      // Example: [gui] name=Foo with no [client] name moves Foo into [client] and deletes it from
      // [gui].
      for (String key : new String[] {"name", "host", "port"}) {
        String client = ini.get("client", key);
        String gui = ini.get("gui", key);
        if (client == null && gui != null) {
          ini.put(gui, key);
          ((OptionMap) ini.get("gui")).remove(key);
        }
      }
      return ini;
    }
  }

  /**
   * The file is serialized into memory first, so a serialization failure never touches the file on
   * disk.
   */
  private static void writeSettingsIni(File settings, IniFile ini) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    Storage.serialize(ini).write(output);
    AtomicFile atomicFile = new AtomicFile(settings);
    FileOutputStream stream = null;
    try {
      // startWrite keeps the current file as a backup, and finishWrite syncs and commits the new
      // contents. failWrite removes the partial output and restores the backup, so readers see
      // either the old or the new file.
      stream = atomicFile.startWrite();
      stream.write(output.toByteArray());
      stream.flush();
      atomicFile.finishWrite(stream);
    } catch (IOException | RuntimeException | Error error) {
      if (stream != null) {
        atomicFile.failWrite(stream);
      }
      throw error;
    }
  }

  private static double requireNumber(ReadableMap map, String key) throws LauncherException {
    if (!hasValue(map, key) || map.getType(key) != ReadableType.Number) {
      throw new LauncherException("E_INVALID_ARGUMENT", key + " must be a number");
    }
    return map.getDouble(key);
  }

  private static int requireInteger(ReadableMap map, String key) throws LauncherException {
    // Whole numbers are accepted, fractions rejected: 3.0 gives 3, 3.5 fails, and 3e10 fails the
    // int range check.
    double value = requireNumber(map, key);
    if (Double.isNaN(value) || Double.isInfinite(value) || value != Math.rint(value)
        || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
      throw new LauncherException("E_INVALID_ARGUMENT", key + " must be an integer");
    }
    return (int) value;
  }

  private static String requireString(ReadableMap map, String key) throws LauncherException {
    if (!hasValue(map, key) || map.getType(key) != ReadableType.String) {
      throw new LauncherException("E_INVALID_ARGUMENT", key + " must be a string");
    }
    return map.getString(key);
  }

  private static Boolean optionalBoolean(ReadableMap map, String key)
      throws LauncherException {
    // Missing or null means "leave unchanged" and gives null. A value of any other type is still
    // rejected.
    if (!hasValue(map, key)) {
      return null;
    }
    return requireBoolean(map, key);
  }

  private static boolean requireBoolean(ReadableMap map, String key) throws LauncherException {
    if (!hasValue(map, key) || map.getType(key) != ReadableType.Boolean) {
      throw new LauncherException("E_INVALID_ARGUMENT", key + " must be a boolean");
    }
    return map.getBoolean(key);
  }

  private static boolean hasValue(ReadableMap map, String key) {
    // Treats an explicit JavaScript null the same as a missing key.
    return map.hasKey(key) && !map.isNull(key);
  }

  private static int gameVersionIndex(String version) {
    // Exact, case-sensitive match. Null or unknown text returns -1.
    for (int index = 0; index < GAME_VERSIONS.length; index++) {
      if (GAME_VERSIONS[index].equals(version)) {
        return index;
      }
    }
    return -1;
  }

  private static String normalizeAddress(String address) throws LauncherException {
    String value = address == null ? "" : address.trim();
    if (!SERVER_ADDRESS.matcher(value).matches()) {
      throw new LauncherException("E_INVALID_ENDPOINT", "Server address is invalid");
    }
    return value;
  }

  private static int normalizePort(double rawPort) throws LauncherException {
    // NaN and infinity are tested first because they would pass the other comparisons. 7777.0
    // gives 7777, while 0, 65536 and 7777.5 are rejected.
    if (Double.isNaN(rawPort) || Double.isInfinite(rawPort)
        || rawPort != Math.rint(rawPort) || rawPort < 1 || rawPort > 65535) {
      throw new LauncherException("E_INVALID_ENDPOINT", "Server port must be an integer from 1 to 65535");
    }
    return (int) rawPort;
  }

  private static boolean isValidFpsLimit(int value) {
    // Only these four values are stored as they are. readLauncherSettings shows any other stored
    // value as 60.
    return value == 30 || value == 60 || value == 90 || value == 120;
  }

  private static byte[] readBytes(InputStream input, int maxBytes)
      throws IOException, LauncherException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8 * 1024];
    int read;
    int total = 0;
    while ((read = input.read(buffer)) != -1) {
      total += read;
      // The count is checked before the chunk is buffered, so at most maxBytes are ever kept. A
      // body of exactly maxBytes is accepted.
      if (total > maxBytes) {
        throw new LauncherException("E_RESPONSE_TOO_LARGE", "Response exceeded the allowed size");
      }
      output.write(buffer, 0, read);
    }
    return output.toByteArray();
  }

  private static WritableMap toServerMap(ServerRecord server) {
    WritableMap result = Arguments.createMap();
    String address = server.host;
    int port = server.port;
    result.putString("id", serverKeyFor(port, address));
    result.putString("key", serverKeyFor(port, server.host));
    result.putInt("projectId", 0);
    result.putInt("serverId", server.id);
    result.putString("name", server.name);
    result.putString("host", address);
    result.putString("address", address);
    result.putInt("port", port);
    result.putInt("players", server.players);
    result.putInt("maxPlayers", server.maxPlayers);
    result.putBoolean("passwordRequired", server.passwordRequired);
    if (server.pingMs == null) {
      result.putNull("pingMs");
    } else {
      // WritableMap has no long type, so the ping is sent as a double. A null ping becomes an
      // explicit JavaScript null.
      result.putDouble("pingMs", server.pingMs.longValue());
    }
    result.putString("mode", server.mode);
    result.putString("language", server.language);
    result.putString("status", server.status);
    result.putString("source", server.source);
    result.putBoolean("favorite", server.favorite);
    result.putBoolean("queried", server.queried);
    return result;
  }

  private static String serverKey(String address, int port) {
    // Also the cache key format used by serverKeyFor, doQueryServer and the hosted fetch.
    return address + ":" + port;
  }

  /**
   * A file that is missing, not a regular file, or zero bytes long counts as missing. Two
   * top-level images plus five databases times four files gives 22 checks, e.g. gta3 with "etc2"
   * needs texdb/gta3/gta3.etc2.dat.
   */
  private List<String> findMissingTextureFiles(File externalDir, String textureFormat) {
    List<String> missing = new ArrayList<>();
    String[] topLevelFiles = {"texdb/gta3.img", "texdb/samp.img"};
    for (String relativePath : topLevelFiles) {
      File file = new File(externalDir, relativePath);
      if (!file.isFile() || file.length() == 0) {
        missing.add(relativePath);
      }
    }

    for (String database : TEXTURE_DATABASES) {
      File directory = new File(externalDir, "texdb/" + database);
      String[] suffixes = {
          database + ".txt",
          database + "." + textureFormat + ".dat",
          database + "." + textureFormat + ".tmb",
          database + "." + textureFormat + ".toc",
      };
      for (String suffix : suffixes) {
        File file = new File(directory, suffix);
        if (!file.isFile() || file.length() == 0) {
          missing.add("texdb/" + database + "/" + suffix);
        }
      }
    }
    return missing;
  }

  private static String safeString(String value, String fallback) {
    // Empty is treated like null, so a server reporting "" as its name is shown as "Unknown
    // server".
    return value == null || value.isEmpty() ? fallback : value;
  }

  private static String join(List<String> values) {
    StringBuilder result = new StringBuilder();
    for (int index = 0; index < values.size(); index++) {
      if (index > 0) {
        result.append(", ");
      }
      result.append(values.get(index));
    }
    return result.toString();
  }

  private static void reject(Promise promise, LauncherException error) {
    // The exception is passed along with the code and message, so its cause stays attached to the
    // rejection.
    promise.reject(error.code, error.getMessage(), error);
  }
}
