/*
 * Drives the game and launcher update screen by binding to UpdateService and talking to it through
 * Messenger messages identified by integer codes. After the bind succeeds in GameUpdate mode, the
 * activity asks for the game status. It then reacts to status reports by requesting the game data
 * step (code 1), chaining to code 2 when that succeeds, and finally launching a package-install
 * screen for the downloaded APK. While this runs, status reports update two progress bars,
 * percentage and size labels, and a download speed. That speed is computed from the previous
 * sample held in mLastTime and mLastBytes. Failures send the user back to SplashActivity or end
 * the process from an error dialog.
 */
package samp.launcher.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.meldarex.mobile.R;

import java.io.File;

import samp.launcher.util.Utils;

public class UpdateActivity extends AppCompatActivity {
    /**
     * Parsed from the "mode" intent extra in onCreate. Only GameUpdate makes the activity send
     * requests to the service.
     */
    public enum UpdateMode
    {
        Undefined,
        GameUpdate
    }

    /**
     * Constant names must match the "status" string in code-4 messages exactly, because
     * handleMessage resolves them with valueOf.
     */
    public enum UpdateStatus
    {
        Undefined,
        CheckUpdate,
        CheckFiles,
        DownloadGame,
        DownloadGameData
    }

    /**
     * No code in this class reads or writes these constants.
     */
    public enum GameType
    {
        None,
        Full,
        Lite
    }

    /**
     * No code in this class reads or writes these constants.
     */
    public enum GameStatus
    {
        Unknown,
        GameNotExist,
        DataUpdateRequired,
        GameUpdateRequired,
        Updated,
    }

    /**
     * No code in this class uses this request code.
     */
    private static final int UNINSTALL_APK = 1;
    /**
     * Both install prompts use this request code, so onActivityResult treats a result from either
     * one the same way.
     */
    private static final int INSTALL_APK = 0;

    ImageView bg;
    /**
     * Sent as replyTo with every request so the service can answer into IncomingHandler, which
     * runs on the looper of the thread that creates the activity.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Null until onServiceConnected runs, and reset to null on disconnect. The handler's send
     * calls rely on it being set by the time replies arrive.
     */
    private Messenger mService;

    /**
     * Stays Undefined until onCreate reads the intent extra.
     */
    public UpdateMode mUpdateMode = UpdateMode.Undefined;

    /**
     * Set from the apkPath of code-1 or code-2 replies. It is read to launch the install prompt
     * and deleted after an install result.
     */
    private File mGameApk;
    /**
     * Filled only when a code-8 reply arrives, from Utils.getExternalDirApk().
     */
    private File mLauncherApk;
    /**
     * Guards the Undefined status case so the start-update request (code 1) is sent once. It is
     * cleared again before an install prompt or when the launcher APK is missing.
     */
    private boolean mIsStartingUpdate;

    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always shows the toast.
     */
    private long quit_time = 0;
    /**
     * Timestamp of the previous progress sample, in milliseconds. A value of 0 means no baseline
     * yet, so the next sample only records one and shows no speed.
     */
    private long mLastTime=0;
    /**
     * Overall byte count at the previous progress sample, subtracted from the next one to get the
     * bytes moved since then.
     */
    private long mLastBytes=0;


    /**
     * Receives the binder from bindService in onCreate and wraps it in a Messenger. Every later
     * request to UpdateService goes through that Messenger.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);

            // In any other mode the activity sends nothing on connect and waits for the service to
            // message it first.
            if (mUpdateMode == UpdateMode.GameUpdate)
            {
                // request the game update status
                Message msg = Message.obtain(null, 7);
                msg.replyTo = mMessenger;
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the bindService call in onCreate. Leaving it out would leak the connection
        // when the activity is destroyed.
        unbindService(mConnection);
    }
     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, as Android requires window
        // features to be set before content is added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);

        // Passing false clears the three text labels and the speed baseline but leaves the
        // progress bar as it is.
        resetProgress(false, 0, 0);

        ((TextView)findViewById(R.id.textView)).setText("กำลังเตรียมความพร้อม");

        ImageView spinner = findViewById(R.id.imageView4);
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.rotate_center);
        spinner.startAnimation(rotation);

        // valueOf throws IllegalArgumentException if the extra does not name an UpdateMode
        // constant, and NullPointerException if the extra is absent.
        mUpdateMode = UpdateMode.valueOf(getIntent().getStringExtra("mode"));

        // With BIND_AUTO_CREATE the service is created if needed. The game status request is then
        // sent from onServiceConnected, not here.
        if (mService == null)
        {
            // bind to UpdateService
            bindService(new Intent(UpdateActivity.this, UpdateService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            if (mUpdateMode == UpdateMode.GameUpdate)
            {
                Message msg = Message.obtain(null, 7);
                msg.replyTo = mMessenger;
                try {
                    mService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears the main, detail and percentage labels. It also zeroes the speed baseline, so the
     * first download sample after a reset shows no speed. Only when enabled is true are the bar's
     * max and progress set; both are cast to int, so values above Integer.MAX_VALUE wrap.
     */
    public void resetProgress(final boolean enabled, final long total, final long current)
    {
        RoundCornerProgressBar roundProgressBar = findViewById(R.id.update_barx);
        TextView downloadfile = findViewById(R.id.textView);
        TextView downloadfile1 = findViewById(R.id.textView1);
        TextView downloadfile11 = findViewById(R.id.textView11);

        downloadfile.setText("");
        downloadfile1.setText("");
        downloadfile11.setText("");

        mLastTime = 0;
        mLastBytes = 0;


        // The code-2 and code-8 handlers call this with (true, 100, 100), which fills the bar
        // completely while installation waits.
        if (enabled)
        {
            roundProgressBar.setMax((int) total);
            roundProgressBar.setProgress((int) current);
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the stored game APK and starts it for a result under
     * INSTALL_APK. The later onActivityResult call deletes the file and returns to SplashActivity.
     */
    void requestInstallGame() {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The content URI comes from FileProvider, and the read-URI grant flag lets the receiving
        // installer open the file. This requires mGameApk to be non-null, which the code-2 handler
        // checks before calling.
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.meldarex.mobile.provider", mGameApk);
        promptInstall.setData(uri);
        // Clearing the flag lets a later Undefined status report send the start-update request
        // again.
        mIsStartingUpdate = false;
        sendBroadcast(promptInstall);
        startActivityForResult(promptInstall, INSTALL_APK);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Same install prompt as requestInstallGame, but for the launcher APK picked up in the code-8
     * handler.
     */
    void requestInstallLauncher() {
        Intent promptInstall = new Intent(Intent.ACTION_VIEW)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.meldarex.mobile.provider", mLauncherApk);
        promptInstall.setData(uri);
        mIsStartingUpdate = false;
        sendBroadcast(promptInstall);
        startActivityForResult(promptInstall, INSTALL_APK);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishes this activity and the ones below it in the same task right after launching the
        // installer.
        finishAffinity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("UpdateActivity", "onActivityResult -> code quest: " + requestCode + ", resultCode: " + resultCode);

        // The result code is not checked, so a cancelled or failed install takes the same path as
        // a completed one.
        if (requestCode == INSTALL_APK) {
            // The game APK is removed after every install attempt. An install retried through
            // requestInstallGame would therefore need a new apkPath.
            if (mGameApk != null && mGameApk.exists())
                mGameApk.delete();

            // Returns to SplashActivity and closes this screen, with a fade transition.
            startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        }
    }

    /**
     * Replies from UpdateService are dispatched by code. 4 is a status report, 9 is an error, 7 is
     * the game status reply, 1 means the game data finished, 2 means the game update finished, and
     * 8 means the launcher update finished.
     */
    private final class IncomingHandler extends Handler {
        /**
         * Dispatches on msg.what. Only the code-4 branch reads an UpdateStatus, and each status
         * case pulls its own keys from the message bundle. Codes other than 1, 2, 4, 7, 8 and 9
         * are ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            // update status report
            if (msg.what == 4)
            {
                Log.i("UpdateActivity", "UpdateService.UPDATE_STATUS");

                String statusname = msg.getData().getString("status", "");

                Log.i("UpdateActivity", "statusname = " + statusname);

                // A missing status arrives as the empty default and is dropped here before
                // valueOf. Any status string of two or more characters must be an exact constant
                // name.
                if (statusname.length() < 2)
                    return;

                UpdateStatus status = UpdateStatus.valueOf(statusname);

                switch (status) {
                    case Undefined: {
                        // The service may report Undefined several times. The flag makes only the
                        // first report send code 1 until the flag is cleared.
                        if (!mIsStartingUpdate) {
                            // ask the service to start the game update
                            Message request = Message.obtain(null, 1);
                            request.replyTo = mMessenger;
                            try {
                                mService.send(request);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            // Set after the send attempt, so a RemoteException still marks the
                            // update as started.
                            mIsStartingUpdate = true;
                        }

                        break;
                    }

                    // Resets the labels on every report. When the bundle's unpacking flag is false
                    // it shows the preparing text and returns without touching the progress bar.
                    case CheckUpdate: {
                        boolean unpacking = msg.getData().getBoolean("unpacking", false);
                        TextView downloadfile = findViewById(R.id.textView);


                        // Because resetProgress runs on each message, the speed baseline is also
                        // cleared during this phase.
                        resetProgress(msg.getData().getBoolean("withProgress", false), msg.getData().getLong("total", 0),
                                msg.getData().getLong("current", 0));

                        if (!unpacking) {
                            downloadfile.setText("กำลังเตรียมการ...");
                            return;
                        } else {
                            downloadfile.setText("รอให้แตกไฟล์สร็จสิ้น");
                            long total = msg.getData().getLong("total", 0);
                            long current = msg.getData().getLong("current", 0);
                            // A fixed prefix is stripped from the reported name for display. An
                            // empty name skips the bar and percentage update.
                            String filename = msg.getData().getString("filename", "")
                                    .replace("8.com.rocstartgames.gtasa.", "");

                            if (!filename.isEmpty()) {
                                RoundCornerProgressBar roundProgressBar = findViewById(R.id.update_barx);
                                // Byte counts are divided by 1000 before the int cast to keep them
                                // within int range. For example, 3,000,000,000 bytes would
                                // overflow an int but becomes 3,000,000.
                                roundProgressBar.setMax((int) (total / 1000));
                                roundProgressBar.setProgress((int) (current / 1000));
                                ((TextView) findViewById(R.id.textView1)).setText("กำลังแตกไฟล์ " + filename);

                                TextView percentText = findViewById(R.id.textView11);

                                // Adding 1 to the divisor avoids division by zero when total is 0.
                                // The cost is that completion reads below 100: current = total =
                                // 100 gives 10000 / 101 = 99%.
                                final long percentage = (current * 100) / (total + 1);
                                percentText.setText(percentage + "%");

                                Log.i("UpdateActivity", "[" + filename + "] total = " + total + " | current = " + current + " + " + percentage + "%");
                            }
                        }

                        break;
                    }

                    // Handled exactly like CheckUpdate: reset the labels, then show either the
                    // preparing text or the unpacking progress for the named file.
                    case CheckFiles: {
                        boolean unpacking = msg.getData().getBoolean("unpacking", false);
                        TextView downloadfile = findViewById(R.id.textView);


                        resetProgress(msg.getData().getBoolean("withProgress", false), msg.getData().getLong("total", 0),
                                msg.getData().getLong("current", 0));

                        if (!unpacking) {
                            downloadfile.setText("กำลังเตรียมการ...");
                            return;
                        } else {
                            downloadfile.setText("รอให้แตกไฟล์สร็จสิ้น");
                            long total = msg.getData().getLong("total", 0);
                            long current = msg.getData().getLong("current", 0);
                            String filename = msg.getData().getString("filename", "")
                                    .replace("8.com.rocstartgames.gtasa.", "");

                            if (!filename.isEmpty()) {
                                RoundCornerProgressBar roundProgressBar = findViewById(R.id.update_barx);
                                roundProgressBar.setMax((int) (total / 1000));
                                roundProgressBar.setProgress((int) (current / 1000));
                                ((TextView) findViewById(R.id.textView1)).setText("กำลังแตกไฟล์ " + filename);

                                TextView percentText = findViewById(R.id.textView11);

                                final long percentage = (current * 100) / (total + 1);
                                percentText.setText(percentage + "%");

                                Log.i("UpdateActivity", "[" + filename + "] total = " + total + " | current = " + current + " + " + percentage + "%");
                            }
                        }

                        break;
                    }

                    // Unlike the check phases, this case never calls resetProgress, so the speed
                    // baseline carries over between reports.
                    case DownloadGame:
                        ((TextView)findViewById(R.id.textView)).setText("กำลังดาวน์โหลดตัวเกม...");

                        if (msg.getData().getBoolean("withProgress", false))
                        {
                            long total = msg.getData().getLong("total", 0);
                            long current = msg.getData().getLong("current", 0);
                            long currentBytes = msg.getData().getLong("currentFileBytes", 0);
                            // Defaults to 1 rather than 0, so a missing value still gives a
                            // non-zero bar max after the file-percentage divisor adds 1.
                            long totalBytes = msg.getData().getLong("totalFileBytes", 1);

                            RoundCornerProgressBar roundProgressBar = findViewById(R.id.update_barx);
                            // The upper bar tracks the overall total and the second bar tracks the
                            // current file, both scaled down by 1000.
                            roundProgressBar.setMax((int)(total / 1000));
                            roundProgressBar.setProgress((int)(current / 1000));

                            RoundCornerProgressBar roundProgressBar2 = findViewById(R.id.update_bar_file);
                            roundProgressBar2.setMax((int)(totalBytes / 1000));
                            roundProgressBar2.setProgress((int)(currentBytes / 1000));

                            ((TextView)findViewById(R.id.textView_file_percent)).setText((currentBytes * 100L / (totalBytes + 1)) + "%");
                            ((TextView)findViewById(R.id.textView11)).setText((current * 100L / (total + 1)) + "%");

                            ((TextView) findViewById(R.id.textView_file_count)).setText("ไฟล์รวม : " + 1 + " / " + 1);
                            ((TextView)findViewById(R.id.textView1)).setText("ขนาดไฟล์ : " + Utils.convertBytesToString(currentBytes) + " / " + Utils.convertBytesToString(totalBytes));

                            // The first sample after a reset only records the time and byte count.
                            // Speed appears from the second sample on.
                            long currentTime = System.currentTimeMillis();
                            if (mLastTime > 0)
                            {
                                long timeElapsed = currentTime - mLastTime;

                                if (timeElapsed > 0)
                                {
                                    // A drop in the overall count gives a negative delta, and the
                                    // check below skips showing a speed for that sample.
                                    long bytesDownloaded = current - mLastBytes;

                                    if (bytesDownloaded >= 0)
                                    {
                                        // The byte delta is scaled by 1000 before dividing by elapsed
                                        // milliseconds. For example, 500,000 bytes over 250 ms
                                        // gives 2,000,000 per second.
                                        long bytesPerSecond = (bytesDownloaded * 1000) / timeElapsed;
                                        ((TextView)findViewById(R.id.textView3)).setText("ความเร็ว : " + Utils.convertBytesToString(bytesPerSecond) + "/s");
                                    }
                                }
                            }

                            // The baseline is updated on every progress sample, including ones
                            // where no speed was shown.
                            mLastTime = currentTime;
                            mLastBytes = current;
                        }

                        break;

                    // With progress, the per-file and overall bars, the file counter and the speed
                    // are updated. Without progress, this case only shows an error dialog if
                    // error_message is non-empty.
                    case DownloadGameData:
                        if (msg.getData().getBoolean("withProgress", false)) {
                            long total = msg.getData().getLong("total", 0);
                            long current = msg.getData().getLong("current", 0);
                            long currentBytes = msg.getData().getLong("currentFileBytes", 0);
                            long totalBytes = msg.getData().getLong("totalFileBytes", 1);
                            // The counter label shows currentfile + 1, so the bundle's file index
                            // counts from zero. Index 0 of 5 files reads as 1 / 5.
                            long totalFiles = msg.getData().getLong("totalfiles", 0);
                            long currentFile = msg.getData().getLong("currentfile", 0);
                            String filename = msg.getData().getString("filename", "")
                                    .replace("8.com.rocstartgames.gtasa.", "");

                            ((TextView) findViewById(R.id.textView)).setText("กำลังโหลดไฟล์ : "+filename);

                            RoundCornerProgressBar roundProgressBar = findViewById(R.id.update_barx);
                            roundProgressBar.setMax((int) (total / 1000));
                            roundProgressBar.setProgress((int) (current / 1000));

                            RoundCornerProgressBar roundProgressBar2 = findViewById(R.id.update_bar_file);
                            roundProgressBar2.setMax((int) (totalBytes / 1000));
                            roundProgressBar2.setProgress((int) (currentBytes / 1000));

                            ((TextView)findViewById(R.id.textView_file_percent)).setText((currentBytes * 100L / (totalBytes + 1)) + "%");
                            // This uses the same divide-by-(total + 1) rule as the other phases,
                            // so a zero total gives 0% instead of throwing.
                            final long percentage = current * 100L / (total + 1);
                            ((TextView)findViewById(R.id.textView11)).setText(percentage + "%");
                            ((TextView)findViewById(R.id.textView_file_count)).setText("ไฟล์รวม : " + (currentFile+1) + " / " + totalFiles);
                            ((TextView)findViewById(R.id.textView1)).setText("ขนาดไฟล์ : " + Utils.convertBytesToString(current) + " / " + Utils.convertBytesToString(total));

                            long currentTime = System.currentTimeMillis();
                            if (mLastTime > 0)
                            {
                                long timeElapsed = currentTime - mLastTime;

                                if (timeElapsed > 0)
                                {
                                    // The speed uses the overall current byte count, not the
                                    // per-file bytes.
                                    long bytesDownloaded = current - mLastBytes;

                                    if (bytesDownloaded >= 0)
                                    {
                                        long bytesPerSecond = (bytesDownloaded * 1000) / timeElapsed;
                                        ((TextView)findViewById(R.id.textView3)).setText("ความเร็ว : " + Utils.convertBytesToString(bytesPerSecond) + "/s");
                                    }
                                }
                            }

                            mLastTime = currentTime;
                            mLastBytes = current;

                            Log.i("UpdateActivity", "[" + filename + "] total = " + total + " | current = " + current + " + " + percentage + "%");
                        } else {
                            // Without progress and with a missing or empty error_message, the case
                            // changes nothing on screen.
                            final String error_message = msg.getData().getString("error_message");

                            if (error_message != null && !error_message.isEmpty())
                            {
                                // display error here
                                new AlertDialog.Builder(UpdateActivity.this)
                                        .setTitle("Error")
                                        .setMessage(error_message)
                                        .setCancelable(false)
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override public void onClick(DialogInterface dialog, int which) {
                                                // After closing the activity, System.exit ends the
                                                // whole process, including any work the service was
                                                // doing in it.
                                                finish();
                                                System.exit(0);
                                            }
                                        })
                                        .show();
                            }
                        }
                        break;
                }
            }
            // update error
            else if (msg.what == 9)
            {
                // A code-9 message always shows a toast and returns to SplashActivity, whatever
                // its bundle contains.
                Log.e("UpdateActivity", "UpdateActivity -> UpdateService.UPDATE_STATUS_ERROR");
                Toast.makeText(UpdateActivity.this, "เกิดข้อผิดพลาดในการทำงาน !", Toast.LENGTH_LONG).show();
                startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
            // game status reply
            else if (msg.what == 7)
            {
                Log.i("UpdateActivity", "UpdateActivity -> UpdateService.UPDATE_STATUS_GAME");
            }
            // game data update finished
            else if (msg.what == 1)
            {
                Log.i("UpdateActivity", "UpdateService.UPDATE_GAME");

                String apkPath = msg.getData().getString("apkPath", "");

                // On success, a non-empty apkPath replaces the stored game APK, and the game
                // update is requested next (code 2). An empty path keeps whatever file was stored
                // before.
                if (msg.getData().getBoolean("status", false))
                {
                    // The path is only replaced when non-empty, so an earlier mGameApk survives an
                    // empty apkPath.
                    if (apkPath.length() > 0)
                    mGameApk = new File(apkPath);

                    // Chains the next request: a successful code-1 reply triggers a code-2
                    // request. The code-2 reply is then handled in the branch below.
                    Message response = Message.obtain(null, 2);
                    response.replyTo = mMessenger;

                    try {
                        mService.send(response);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.e("UpdateActivity", "Error update game");
                }
            }
            // game update finished
            else if (msg.what == 2)
            {
                Log.i("UpdateActivity", "UpdateService.UPDATE_GAME_DATA");
                // Fills the bar before checking the status, so a failed reply also leaves a full
                // bar and the waiting text on screen.
                resetProgress(true, 100, 100);
                ((TextView)findViewById(R.id.textView)).setText("รอให้การติดตั้งเสร็จสิ้น");

                if (msg.getData().getBoolean("status", false))
                {
                    String newGameApk = msg.getData().getString("apkPath", "");

                    // As in the code-1 branch, a non-empty apkPath replaces the stored file.
                    if (newGameApk.length() > 0)
                        mGameApk = new File(newGameApk);

                    // With no APK stored, or one that no longer exists on disk, the activity skips
                    // installing and returns to SplashActivity. Otherwise it opens the install
                    // prompt.
                    if (mGameApk == null) {
                        startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                    else if (!mGameApk.exists())
                    {
                        startActivity(new Intent(UpdateActivity.this, SplashActivity.class));
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();
                    }
                    else
                        requestInstallGame();
                }
                else
                {
                    Log.e("UpdateActivity", "Error update game data");
                }
            }
            // launcher update
            else if(msg.what == 8)
            {
                // The launcher APK location comes from Utils, not from the message bundle.
                mLauncherApk = Utils.getExternalDirApk();
                Log.i("UpdateActivity", "Update launcher");

                resetProgress(true, 100, 100);


                ((TextView)findViewById(R.id.textView)).setText("รอให้การติดตั้งเสร็จสิ้น");
                if (msg.getData().getBoolean("status", false))
                {
                    // A missing file only clears the start flag and logs an error, leaving the
                    // user on this screen with the full bar and waiting text.
                    if (!mLauncherApk.exists()) {
                        mIsStartingUpdate = false;
                        Log.e("UpdateActivity", "cant open apk");
                    }
                    else {
                        requestInstallLauncher();
                    }
                }
                else {
                    Log.e("UpdateActivity", "Error update Launcher");
                }
            }
        }
    }

    /**
     * Back presses go through quitApp instead of closing the activity at once.
     */
    @Override
    public void onBackPressed() {
        quitApp();
    }
    public void quitApp() {
        // A press more than 2000 ms after the last recorded one shows the toast and restarts the
        // window. For example, presses at 10,000 ms and 11,500 ms are 1,500 ms apart, so the
        // second one finishes the activity.
        if ((System.currentTimeMillis() - quit_time) > 2000) {

            Toast.makeText(this, "กดอีกครั้งเพืออออก.",
                    Toast.LENGTH_LONG).show();

            quit_time = System.currentTimeMillis();
        } else {

            // Only this activity finishes here. The binding is released in onDestroy.
            finish();
        }
    }
}
