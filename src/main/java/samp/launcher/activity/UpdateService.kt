/*
 * Runs as a bound service that checks a licensing API for this launcher, decides whether the app
 * itself or its game data files are out of date, and downloads them on request. Clients talk to it
 * through a Messenger: every incoming message's replyTo becomes the target of all later replies,
 * and its what code selects the work (0, 7 and 8 start a check, 1 downloads data files, 2
 * downloads the app package, 4 and 5 echo the current statuses). A check goes from a Volley
 * request to handleMasterApiResponse, then through an optional second request, and ends in
 * finalizeUpdateCheck, which fills mUpdateFiles and mGameStatus. updateGameData later consumes
 * mUpdateFiles and then chains into updateGame. Work posted to mInHandler runs on one background
 * HandlerThread, while Volley and download callbacks arrive on other threads and share state
 * through the fields.
 */
package samp.launcher.activity

import android.app.Service
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.RemoteException
import android.util.Log

import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.downloader.OnDownloadListener
import com.downloader.OnProgressListener
import com.downloader.PRDownloader
import com.downloader.PRDownloaderConfig
import com.downloader.Progress
import com.meldarex.mobile.Config

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

import org.json.JSONObject

import samp.launcher.util.RemoteFileData
import samp.launcher.util.Utils

class UpdateService(): Service() {
    /**
     * Replaced by the replyTo of each incoming message, so replies go to whichever client sent
     * last; if that message had no replyTo, the field becomes null and every reply is silently
     * dropped by the ?.let guards.
     */
    var mActivityMessenger: Messenger? = null
    lateinit var mInHandler: IncomingHandler
    var mMessenger: Messenger? = null
    /**
     * Last update phase pushed to the client; setUpdateStatus compares against it so the same
     * phase is sent only once.
     */
    var mUpdateStatus: UpdateActivity.UpdateStatus = UpdateActivity.UpdateStatus.Undefined
    var mGameStatus: UpdateActivity.GameStatus = UpdateActivity.GameStatus.GameNotExist
    /**
     * Launcher version name from the API; isGameUpdateExists compares the installed versionName
     * with it as a plain string.
     */
    var mUpdateVersion = ""
    /**
     * Holds the launcher URL chosen in finalizeUpdateCheck, and downloadGame fetches the package
     * from it.
     */
    var mUpdateGameURL = ""
    /**
     * Volatile because download callbacks write it while the handler thread in downloadGameData
     * polls it in a sleep loop.
     */
    @Volatile var mDownloadingStatus = false
    /**
     * Number of files that failed in the current downloadGameData run; it shifts the file counters
     * sent with progress.
     */
    var mDownloadFailedOffset = 0
    /**
     * Files whose local copy is missing or has a different size; filled by checkGameFilesUpdate,
     * and after a download run it holds only the files that failed.
     */
    var mUpdateFiles = ArrayList<RemoteFileData>()
    /**
     * Sum of the sizes in mUpdateFiles in bytes; used as the overall progress total and reduced
     * when a file fails.
     */
    var mUpdateFilesSizeTotal: Long = 0
    private lateinit var mRequestQueue: RequestQueue

    override fun onCreate() {
        // Must run before the first checkUpdate, since getApiUrl reads from Config.
        Config.init(this); // โหลด Config ทันที
        // Every message handled by IncomingHandler runs on this one background thread, so the
        // checks and the blocking download loop never run on the main thread.
        var handlerThread = HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        // With the database enabled PRDownloader persists download state; both the connect and
        // read timeouts are 30 seconds.
        PRDownloader.initialize(
            getApplicationContext(), PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .setReadTimeout(30 * 1000)
                .setConnectTimeout(30 * 1000)
                .build()
        );

        mInHandler = IncomingHandler(handlerThread.looper)
        mMessenger = Messenger(mInHandler);
        mRequestQueue = Volley.newRequestQueue(getApplicationContext());
    }

    companion object {
        val GAME_DOWNLOAD_NAME = "app-debug.apk"
        /**
         * Shared across instances; message 8 sets it from the client, but finalizeUpdateCheck
         * overwrites it with Full on each completed check.
         */
        var mGameType = UpdateActivity.GameType.None
    }

    override fun onBind(intent: Intent): IBinder? {
        // Clients receive the Messenger's binder, so they can only send Messages and cannot call
        // methods directly.
        return mMessenger?.getBinder(); // ต้องใช้ Binder ของ Messenger
    }

    override fun onUnbind(intent: Intent): Boolean {
        // Returning false means onRebind is not called when clients bind again.
        return false
    }

    override fun onRebind(intent: Intent) {
        return
    }

    /**
     * quitSafely lets messages already due finish before the looper stops; downloads already
     * started in PRDownloader are not cancelled here.
     */
    override fun onDestroy() {
        mRequestQueue.stop()
        mInHandler.looper.quitSafely()
        return
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, with a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    /**
     * Dispatches client requests by what code on the background looper; codes 4 and 5 answer
     * immediately with the stored status names under the key "status".
     */
    inner class IncomingHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            mActivityMessenger = msg.replyTo
            when (msg.what) {
                0 -> this@UpdateService.checkUpdate()
                1 -> this@UpdateService.updateGameData()
                2 -> this@UpdateService.updateGame()
                4 -> {
                    // The reply reuses the request's code, so the client can tell an update-status
                    // reply (4) from a game-status reply (5).
                    val message = Message.obtain(this@UpdateService.mInHandler, 4)
                    message.data.putString(
                        "status",
                        this@UpdateService.mUpdateStatus.name
                    )
                    message.replyTo = this@UpdateService.mMessenger
                    this@UpdateService.mActivityMessenger?.let {
                        try {
                            it.send(message)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                }
                5 -> {
                    val message =
                        Message.obtain(this@UpdateService.mInHandler, 5)
                    message.data.putString(
                        "status",
                        this@UpdateService.mGameStatus.name
                    )
                    message.replyTo = this@UpdateService.mMessenger
                    this@UpdateService.mActivityMessenger?.let {
                        try {
                            it.send(message)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                }
                7 -> {
                    Log.i("UpdateService", "UPDATE_STATUS_GAME")
                    this@UpdateService.checkUpdate()
                }
                8 ->  {
                    // The "gameType" string must match a GameType constant exactly; a missing key
                    // fails the !! check and an unknown name makes valueOf throw, either way
                    // before checkUpdate runs.
                    UpdateService.mGameType = UpdateActivity.GameType.valueOf(msg.getData().getString("gameType")!!);
                    this@UpdateService.checkUpdate();
                }

            }
        }
    }

    /**
     * Starts a check without waiting for the result: the CheckUpdate phase is pushed at once and
     * the request is queued on Volley.
     */
    public fun checkUpdate() {
        Log.d("UpdateService", "checkUpdate()");
        setUpdateStatus(UpdateActivity.UpdateStatus.CheckUpdate);

        val requestQueue = mRequestQueue;
        val stringRequest = StringRequest(
            getApiUrl(),
            Response.Listener { response ->
                mInHandler.post { handleMasterApiResponse(response) };
            },
            Response.ErrorListener { error ->
                handleCheckError(error);
            }
        )
        requestQueue.add(stringRequest);
    }

    fun getApiUrl(): String {
        return Config.getApiUrl();
    }

    /**
     * Validates the WORP license in the master JSON, applies its first server entry, then resolves
     * the version and URLs either from a client API named by url_api or from the license and
     * master fields. Any failure is thrown and turned by handleException into a code 5 reply
     * carrying the exception message.
     */
    fun handleMasterApiResponse(response: String) {
        try {
            val json = JSONObject(response);

            // 1. ตรวจสอบ License Key (WORP) และดึงข้อมูล
            if (!json.has("licenses")) {
                Log.e("UpdateService", "No licenses found in Master API");
                 // The thrown message becomes "error_message" in the code 5 reply sent by
                 // handleException.
                 throw Exception("ไม่พบข้อมูลในระบบ! \nกรุณาตรวจสอบ License Key");
            }

            val licenses = json.getJSONObject("licenses");
            if (!licenses.has("WORP")) {
                Log.e("UpdateService", "License Key not found in Master API!");
                throw Exception("ไม่พบข้อมูลในระบบ! \nกรุณาตรวจสอบ License Key");
            }

            val worpLicense = licenses.getJSONObject("WORP");
            val status = worpLicense.getString("status");
            val expireDateStr = worpLicense.getString("expire_date");

            // ตรวจสอบ Expire Date (format: yyyy-MM-dd)
            val sdf = SimpleDateFormat("yyyy-MM-dd");
            // The date is parsed at the start of that day, so currentDate.after makes a license
            // expire as soon as its expire_date begins, not at its end.
            val expireDate = sdf.parse(expireDateStr);
            val currentDate = Date();

            // Any status other than "active" (compared ignoring case) fails, as does a passed
            // date; "banned" only picks a different message.
            if (!"active".equals(status, ignoreCase = true) || currentDate.after(expireDate)) {
                Log.e("UpdateService", "License Expired or Inactive!");
                mGameStatus = UpdateActivity.GameStatus.Unknown;
                val reason = if ("banned".equals(status, ignoreCase = true)) "คุณถูกระงับการใช้งานถาวร! (BANNED)" else "วันใช้งานของคุณหมดอายุ! \nกรุณาติดต่อแอดมินเพื่อต่ออายุ"
                throw Exception(reason);
            }

            // 2. ตั้งค่า Server (IP/Port) จาก Master API
            if (worpLicense.has("servers")) {
                val servers = worpLicense.getJSONArray("servers");
                // Only the first entry of servers is used, and an empty array leaves the server
                // settings unchanged.
                if (servers.length() > 0) {
                    val server = servers.getJSONObject(0);
                    val ip = server.getString("ip");
                    val port = server.getInt("port");
                    val password = server.optString("password", ""); // ใช้ optString เผื่อไม่มี Password
                    
                    // The password itself never reaches the log; only "None" or "***" does.
                    Log.i("UpdateService", "Configuring Server: $ip:$port (Pass: ${if (password.isEmpty()) "None" else "***"})");
                    Utils.updateServerSettings(ip, port, password);
                }
            }

            // 3. ดึง URL สำหรับ Update Launcher และ Game
            val versionLauncher = json.optString("version_launcher", "1.0")
            val urlGame = json.optString("url_game", "")
            val urlLauncher = json.optString("url_launcher", "")

            // Precedence: with url_api, values from that client API override the master top-level
            // ones; without it, fields on the license object override them. Example: master
            // url_game "A" with license url_game "B" and no url_api gives "B".
            if (worpLicense.has("url_api")) {
                val urlApi = worpLicense.getString("url_api")
                Log.i("UpdateService", "Found Client API URL: $urlApi. Fetching...")

                // Fetch Client API
                val requestQueue = mRequestQueue
                val stringRequest = StringRequest(
                    urlApi,
                    Response.Listener { clientResponse ->
                        try {
                            Log.i("UpdateService", "Client API fetched successfully")
                            val clientJson = JSONObject(clientResponse)
                            // Override configs if present in Client API
                            val finalVersion = clientJson.optString("version_launcher", versionLauncher)
                            val finalUrlGame = clientJson.optString("url_game", urlGame)
                            val finalUrlLauncher = clientJson.optString("url_launcher", urlLauncher)
                            
                            // Proceed with finalizeUpdateCheck
                            mInHandler.post { finalizeUpdateCheck(finalVersion, finalUrlGame, finalUrlLauncher) }
                            
                        } catch (e: Exception) {
                            Log.e("UpdateService", "Error parsing Client API: ${e.message}")
                            // A parse error is wrapped as a VolleyError so it takes the same path
                            // as a network failure, which replies with code 5 without an
                            // error_message.
                            handleCheckError(VolleyError("Client API Error"))
                        }
                    },
                    Response.ErrorListener { error ->
                        Log.e("UpdateService", "Failed to fetch Client API")
                        handleCheckError(error)
                    }
                )
                requestQueue.add(stringRequest)
            } else {
                // No Client API, use license data or Master defaults
                 val finalVersion = if (worpLicense.has("version_launcher")) worpLicense.getString("version_launcher") else versionLauncher
                 val finalUrlGame = if (worpLicense.has("url_game")) worpLicense.getString("url_game") else urlGame
                 val finalUrlLauncher = if (worpLicense.has("url_launcher")) worpLicense.getString("url_launcher") else urlLauncher
                 
                // Already on the handler thread here, since this whole method was posted there, so
                // no extra post is needed.
                finalizeUpdateCheck(finalVersion, finalUrlGame, finalUrlLauncher)
            }

        } catch (e: Exception) {
            handleException(e);
        }
    }


    /**
     * Stores the version and launcher URL, sends code 10, and sets mGameStatus: an app version
     * mismatch alone gives GameUpdateRequired and skips the file check; otherwise the file list
     * decides between DataUpdateRequired and Updated.
     */
    private fun finalizeUpdateCheck(versionLauncher: String, urlGame: String, urlLauncher: String) {
        try {
            this.mUpdateVersion = versionLauncher;
            this.mUpdateGameURL = urlLauncher;

            Log.i("UpdateService", "Final Configuration -> Version: $versionLauncher, GameURL: ${urlGame}");

            // Cleared here because checkGameFilesUpdate only appends to the list.
            mUpdateFiles = ArrayList();
            mGameStatus = UpdateActivity.GameStatus.Unknown;

            // Send actual message to UI
            val message = Message.obtain(mInHandler, 10);
            message.replyTo = mMessenger;
            mActivityMessenger?.let {
                try {
                    it.send(message);
                } catch (e: RemoteException) {
                    e.printStackTrace();
                }
            };

            mGameType = UpdateActivity.GameType.Full;

            // ตรวจสอบการอัปเดต
            if (this.isGameUpdateExists()) {
                mGameStatus = UpdateActivity.GameStatus.GameUpdateRequired;
            } else {
                this.setGameType(mGameType);
                // Throws on an empty or unparsable file list; that goes to handleException, which
                // reports Unknown with the message.
                this.checkGameFilesUpdate(urlGame);

                if (this.isGameDataUpdateExists()) {
                    mGameStatus = UpdateActivity.GameStatus.DataUpdateRequired;
                } else {
                    mGameStatus = UpdateActivity.GameStatus.Updated;
                }
            }

            // The game status is not pushed; the client reads it by sending code 5.
            setUpdateStatus(UpdateActivity.UpdateStatus.Undefined);

        } catch (e: Exception) {
            handleException(e);
        }
    }

    /**
     * Reports a failed check as GameStatus Unknown with code 5, adding "error_message" only when
     * the exception has a non-empty message.
     */
    private fun handleException(e: Exception) {
        val errorMsg = e.message; // ดึงข้อความ Error
        Log.e("UpdateService", "Error: $errorMsg");
        mGameStatus = UpdateActivity.GameStatus.Unknown;

        var message = Message.obtain(mInHandler, 5);
        message.data.putString("status", mGameStatus.name);
        
        // แนบข้อความผิดพลาด (ถ้ามี)
        if (!errorMsg.isNullOrEmpty()) {
            message.data.putString("error_message", errorMsg);
        }
        
        message.replyTo = mMessenger;
        mActivityMessenger?.let {
            try {
                it.send(message);
            } catch (e: RemoteException) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Same reply as handleException but without error_message; the HTTP status, if the server
     * answered, only goes to the log.
     */
    public fun handleCheckError(e: VolleyError) {
        Log.e("UpdateService", "Update Check Failed: ${e.message}", e)
        if (e.networkResponse != null) {
            Log.e("UpdateService", "Status Code: ${e.networkResponse.statusCode}")
        }
        
        mGameStatus = UpdateActivity.GameStatus.Unknown;
        val message = Message.obtain(mInHandler, 5);
        message.data.putString("status", mGameStatus.name);
        message.replyTo = mMessenger;
        mActivityMessenger?.let {
            try {
                it.send(message);
            } catch (e: RemoteException) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the remote file list and appends to mUpdateFiles every entry whose local file is
     * missing or differs in size, adding its size to mUpdateFilesSizeTotal. Throws when the list
     * is empty or parses to no entries.
     */
    fun checkGameFilesUpdate(urlToFiles: String) {
        Log.d("UpdateService", "checkGameFilesUpdate: $urlToFiles");
        // Only the total is reset; mUpdateFiles must be cleared by the caller first.
        mUpdateFilesSizeTotal = 0;

        val mainGameDir = Utils.getExternalDir();
        Log.d("UpdateService", "mainGameDir: ${mainGameDir.absolutePath}");
        if (!mainGameDir.exists()) {
            Log.d("UpdateService", "mainGameDir DOES NOT EXIST, creating...");
            mainGameDir.mkdirs()
        }

        val output = Utils.getStringOutputByURL(urlToFiles);
        Log.d("UpdateService", "checkGameFilesUpdate output length: ${output?.length ?: "null"}");

        // An empty JSON array or object counts as an error, not as nothing to update.
        if(output == null || output.trim().isEmpty() || output.equals("[]") || output.equals("{}")) {
            Log.e("UpdateService", "Server returned empty or invalid file list!");
            throw Exception("Empty file list from server");
        }

        val filesJson = JSONObject(output);
        val list = RemoteFileData.getListByJson(filesJson);
        Log.d("UpdateService", "Files to check: ${list.size}");
        if(list.isEmpty()) {
            throw Exception("Parsed file list is empty");
        }

        for (f in list) {
            // The local settings.ini is never checked or replaced.
            if (f.getPath().equals("SAMP/settings.ini")) continue;
            val forCheck = File(mainGameDir, f.getPath())
            // Entries whose path resolves outside the game directory, such as "../x", are skipped
            // rather than downloaded.
            if (!isInsideDir(mainGameDir, forCheck)) {
                Log.e("UpdateService", "Skipping file outside game directory: ${f.getPath()}")
                continue
            }
            // Only size is compared: a 1024-byte local file with a 1024-byte remote entry is
            // skipped even if the contents differ.
            if (forCheck.exists() && forCheck.length() == f.getSize()) continue;
             
            if (f.getGpu().equals("all") ||
                 (f.getGpu().equals("dxt") && Utils.GPU_TYPE == Utils.GPUType.DXT) ||
                 (f.getGpu().equals("pvr") && Utils.GPU_TYPE == Utils.GPUType.PVR ) ||
                 (f.getGpu().equals("etc") && Utils.GPU_TYPE == Utils.GPUType.ETC )) {
                // GPU type does not filter the files
            }
            Log.d("UpdateService", "forCheck ${forCheck.length()} != fileData ${f.getSize()}")
             Log.d("UpdateService", "add fileData ${f.getPath()}")
            mUpdateFiles.add(f)
            mUpdateFilesSizeTotal += f.getSize()
            Log.i("UpdateService", "--------------> " + Utils.convertBytesToString(mUpdateFilesSizeTotal))
        }

    }





    /**
     * Updates mUpdateStatus and sends it as code 4 only when it changes; setting Undefined twice
     * in a row sends one message.
     */
    fun setUpdateStatus(updateStatus: UpdateActivity.UpdateStatus ) {
        if (updateStatus.name.isEmpty() || this.mUpdateStatus == updateStatus) return
        this.mUpdateStatus = updateStatus
        val message = Message.obtain(mInHandler, 4);
        message.data.putString("status", this.mUpdateStatus.name)
        message.replyTo = mMessenger;
        mActivityMessenger?.let {
            try {
                it.send(message);
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sends code 10 with the type name to the client and resets mGameStatus to Unknown.
     */
    fun setGameType(gameType: UpdateActivity.GameType) {
        this.mGameStatus = UpdateActivity.GameStatus.Unknown
        val message = Message.obtain(mInHandler, 10);
        message.data.putString("gameType", gameType.name)
        message.replyTo = mMessenger;
        mActivityMessenger?.let {
            try {
                it.send(message);
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * With files pending, downloads them and then continues into updateGame; with none, replies
     * code 1 with status true.
     */
    fun updateGameData() {
        if (this.isGameDataUpdateExists()) {
            setUpdateStatus(UpdateActivity.UpdateStatus.DownloadGameData)
            downloadGameData()
        } else {
            Log.d("UpdateService", "updateGameData()");
            val message = Message.obtain(mInHandler, 1);
            message.data.putBoolean("status", true);
            message.replyTo = mMessenger;
            mActivityMessenger?.let {
                try {
                    it.send(message);
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Downloads the pending files one at a time, blocking the handler thread between files until
     * the current file's callback clears mDownloadingStatus. Failed files go back into
     * mUpdateFiles, and updateGame runs when the loop ends.
     */
    private fun downloadGameData() {
        val DOWNLOAD_INTERVAL = 30
        Log.i("UpdateService", "Download Game Data");

        val mainGameDir = Utils.getExternalDir()
        mDownloadFailedOffset = 0;

        // Works on a copy so mUpdateFiles can be cleared and refilled with only the failures.
        val filesForDownloading = java.util.ArrayList(this.mUpdateFiles);
        mUpdateFiles.clear();
        var curSize: Long = 0;

        val UPDATE_INTERVAL_MILLIS: Long = 100;

        // Resets the client's progress view with CheckUpdate and zero sizes before the first file.
        this@UpdateService.sendLoadingScreen(false, "", 0, 0);

        for (index in filesForDownloading.indices) {
            mDownloadingStatus = true;
            val fileData = filesForDownloading[index];
            Log.i("UpdateService",index.toString() +" | filePath = " + fileData.getPath());
            Log.i("UpdateService","Request uri = " + fileData.getUrl());
            val filePathName = File(mainGameDir, fileData.getPath());
            val dir = filePathName.parentFile
            // Both the path and the directory plus name that PRDownloader writes to must stay
            // inside the game directory; a missing parent also skips the entry.
            if (dir == null || !isInsideDir(mainGameDir, filePathName) ||
                !isInsideDir(mainGameDir, File(dir, fileData.getName()))) {
                Log.e("UpdateService", "Skipping file outside game directory: ${fileData.getPath()}")
                continue
            }

            if (!dir.exists()) {
                dir.mkdirs()
            }

            // Any old copy is removed before the download writes the new file.
            if (filePathName.exists()) {
                 filePathName.delete()
            }

            var lastDownloadedBytesTime = System.currentTimeMillis()
            mDownloadingStatus = true
            val downloadID = PRDownloader.download(fileData.getUrl(), dir.toString(), fileData.getName())
                .build()
                .setOnStartOrResumeListener {
                }
                .setOnPauseListener {
                }
                .setOnCancelListener {
                }
                .setOnProgressListener(object : OnProgressListener {
                    override fun onProgress(progress: Progress?) {
                        mDownloadingStatus = true
                        // Progress is sent at most about every 100 ms.
                        if (System.currentTimeMillis() - lastDownloadedBytesTime > UPDATE_INTERVAL_MILLIS) {
                            lastDownloadedBytesTime = System.currentTimeMillis()

                            val message = Message.obtain(mInHandler, 4)
                            message.data.putString("status", UpdateActivity.UpdateStatus.DownloadGameData.name)
                            message.data.putBoolean("withProgress", true)
                            // Overall progress is the bytes of completed files plus the current
                            // file: with files of 10 MB and 5 MB, 2 MB into the second gives
                            // current 12 MB of total 15 MB.
                            message.data.putLong("current", curSize + progress?.currentBytes!!)
                            message.data.putLong("total", mUpdateFilesSizeTotal)

                            message.data.putLong("currentFileBytes", progress.currentBytes)
                            message.data.putLong("totalFileBytes", progress.totalBytes)
                            message.data.putString("filename", fileData.getName())

                            // Failed files are taken out of both counters: with 3 files and the
                            // first failed, the second file reports currentfile 0 of totalfiles 2.
                            message.data.putLong("totalfiles", (filesForDownloading.size - mDownloadFailedOffset).toLong())
                            message.data.putLong("currentfile", (index - mDownloadFailedOffset).toLong())

                            message.replyTo = mMessenger;
                            mActivityMessenger?.let {
                                try {
                                    it.send(message);
                                } catch (e: RemoteException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }).start(object : OnDownloadListener {
                    // curSize grows by the listed size, not the bytes actually received, keeping
                    // it in step with mUpdateFilesSizeTotal.
                    override fun onDownloadComplete() {
                        Log.d("UpdateService","onDownloadComplete")
                        mDownloadingStatus = false
                        curSize += fileData.getSize()
                    }

                    // The failed file is queued for a later attempt and its size is removed from
                    // the overall total.
                    override fun onError(error: com.downloader.Error?) {
                        mDownloadingStatus = false
                        mUpdateFiles.add(filesForDownloading[index])

                        mDownloadFailedOffset++;
                        mUpdateFilesSizeTotal = mUpdateFilesSizeTotal - fileData.getSize()
                        Log.d("UpdateService","onError. ServerError = " +  error?.isServerError() + ". ConnectionError = " +  error?.isConnectionError())
                    }
                })

            // Wait until the current file finishes or fails
            do {
                // Polls every 30 ms; clearing mDownloadingStatus in either download callback ends
                // the wait and moves on to the next file.
                try {
                    Thread.sleep(DOWNLOAD_INTERVAL.toLong())
                } catch (ex: InterruptedException) {
                    ex.printStackTrace()
                }

            } while (mDownloadingStatus)

        }

        mDownloadingStatus = false;
        this@UpdateService.sendLoadingScreen(false, "", 0, 0);
        // Even when some files failed, the loop continues straight into the app package check.
        this@UpdateService.updateGame();

    }

    /**
     * Sends a code 4 CheckUpdate progress message from a short-lived thread; it does not go
     * through setUpdateStatus, so mUpdateStatus is unchanged.
     */
    private fun sendLoadingScreen(unpacking: Boolean, filename: String, current: Long, total: Long) {
        Thread {
            val message = Message.obtain(mInHandler, 4)
            message.data.putString("status", UpdateActivity.UpdateStatus.CheckUpdate.name)
            message.data.putBoolean("withProgress", true)
            message.data.putString("filename", filename)
            message.data.putBoolean("unpacking", unpacking)
            message.data.putLong("current", current)
            message.data.putLong("total", total)

            message.replyTo = mMessenger;
            mActivityMessenger?.let {
                try {
                    it.send(message);
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }.start()
    }

    /**
     * Downloads the package when the installed version differs; otherwise replies code 2 with
     * status true and no apkPath.
     */
    fun updateGame() {
        if (isGameUpdateExists()) {
            setUpdateStatus(UpdateActivity.UpdateStatus.DownloadGame)
            downloadGame()
        } else {
            setUpdateStatus(UpdateActivity.UpdateStatus.Undefined)
            val message = Message.obtain(mInHandler, 2);
            message.data.putBoolean("status", true);
            message.replyTo = mMessenger;
            mActivityMessenger?.let {
                try {
                    it.send(message);
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            // A no-op, since the status was already set to Undefined above and setUpdateStatus
            // ignores repeats.
            setUpdateStatus(UpdateActivity.UpdateStatus.Undefined)
        }
    }

    /**
     * Starts one package download to the APK directory and returns at once; completion is reported
     * as code 2 with "apkPath", and failure as code 9.
     */
    fun downloadGame() {
        var lastDownloadedBytesTime = System.currentTimeMillis()
        val UPDATE_INTERVAL_MILLIS: Long = 100
        mDownloadingStatus = true;

        // The !! throws if Utils.getExternalDirApk returns null, before any download starts.
        val filePath = File(Utils.getExternalDirApk()!!, GAME_DOWNLOAD_NAME)
        PRDownloader.download(mUpdateGameURL, filePath.parent, GAME_DOWNLOAD_NAME)
            .build()
            .setOnStartOrResumeListener {
            }
            .setOnPauseListener {
            }
            .setOnCancelListener {
            }
            .setOnProgressListener { progress ->
                mDownloadingStatus = true;
                if (System.currentTimeMillis() - lastDownloadedBytesTime > UPDATE_INTERVAL_MILLIS) {
                    lastDownloadedBytesTime = System.currentTimeMillis()

                    val message = Message.obtain(mInHandler, 4)
                    message.data.putString("status", UpdateActivity.UpdateStatus.DownloadGame.name)
                    message.data.putBoolean("withProgress", true)
                    message.data.putLong("current", progress.currentBytes)
                    message.data.putLong("total", progress.totalBytes)

                    message.data.putLong("currentFileBytes", progress.currentBytes)
                    message.data.putLong("totalFileBytes", progress.totalBytes)
                    message.data.putString("filename", GAME_DOWNLOAD_NAME)

                    // Progress always reports a single file.
                    message.data.putLong("totalfiles", 1)
                    message.data.putLong("currentfile", 1)

                    message.replyTo = mMessenger;
                    mActivityMessenger?.let {
                        try {
                            it.send(message);
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                }
            }.start(object : OnDownloadListener {
                // The client gets the full path of the saved package under "apkPath".
                override fun onDownloadComplete() {
                    val filePath = File(Utils.getExternalDirApk(), GAME_DOWNLOAD_NAME)

                     val message = Message.obtain(mInHandler, 2);
                     message.data.putBoolean("status", true);
                     message.data.putString("apkPath", filePath.absolutePath);
                     message.replyTo = mMessenger;
                     mActivityMessenger?.let {
                         try {
                             it.send(message);
                         } catch (e: RemoteException) {
                             e.printStackTrace()
                         }
                     }
                     setUpdateStatus(UpdateActivity.UpdateStatus.Undefined)

                    mDownloadingStatus = false

                }
                override fun onError(error: com.downloader.Error?) {
                    mDownloadingStatus = false
                    setUpdateStatus(UpdateActivity.UpdateStatus.Undefined)
                    // The update screen answers code 9 with an error toast and goes back to the
                    // splash screen.
                    val message = Message.obtain(mInHandler, 9)
                    message.replyTo = mMessenger
                    mActivityMessenger?.let {
                        try {
                            it.send(message)
                        } catch (e: RemoteException) {
                            e.printStackTrace()
                        }
                    }
                    Log.d("UpdateService","onError. ServerError = " +  error?.isServerError() + ". ConnectionError = " +  error?.isConnectionError())
                }
            })
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and Kotlin's File.startsWith compares whole
     * path components. "SAMP/a.txt" is inside, a sibling "/game2/x" is not inside "/game", and the
     * base directory itself is rejected.
     */
    private fun isInsideDir(baseDir: File, target: File): Boolean {
        val base = baseDir.canonicalFile
        val resolved = target.canonicalFile
        return resolved != base && resolved.startsWith(base)
    }

    /**
     * True when the last check or a failed download run left entries in mUpdateFiles.
     */
    fun isGameDataUpdateExists(): Boolean {
        Log.i("UpdateService", "isGameDataUpdateExists")
        return this.mUpdateFiles.isNotEmpty()
    }


    /**
     * Reads this app's own versionName and compares it with mUpdateVersion as text, so "1.0" and
     * "1.0.0" count as different.
     */
    fun isGameUpdateExists(): Boolean {
        Log.i("UpdateService", "isGameUpdateExists")
        var currentVersion: String? = null;
        var packageInfo: PackageInfo? = null;
        try {
            packageInfo = packageManager?.getPackageInfo(this.packageName, PackageManager.GET_ACTIVITIES);
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that cannot be found counts as needing an update.
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentVersion = packageInfo?.versionName;
        } else {
            currentVersion = packageInfo?.versionName;
        }
        Log.d("UpdateService", "isGameUpdateExists -> currentVersion ${currentVersion} | mUpdateVersion ${mUpdateVersion}")
        // A null versionName also counts as needing an update.
        return currentVersion == null || !currentVersion.equals(this.mUpdateVersion)
    }

    /**
     * Reports whether this app's own package can be looked up, returning false only on
     * NameNotFoundException.
     */
    fun isGamePackageExists(): Boolean {
        try {
            packageManager.getPackageInfo(this.packageName, PackageManager.GET_META_DATA)
        } catch (ex: PackageManager.NameNotFoundException) {
            return false
        }
        return true;
    }

}
