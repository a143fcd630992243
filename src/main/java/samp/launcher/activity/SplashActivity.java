/*
 * Sequences app startup. After a two-stage logo fade, it checks all-files access and runtime
 * permissions, and keeps asking again until they are granted. It then initialises Config and binds
 * the update service. The service connection and IncomingHandler talk through Messengers: a what 0
 * request starts the check, what 4 status replies are answered with a what 4 or what 5 request,
 * and the first what 5 reply picks the next screen and finishes the splash. The routed flag makes
 * sure that choice is made only once.
 */
package samp.launcher.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.meldarex.mobile.Config;
import com.meldarex.mobile.R;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import samp.launcher.util.Logcat;

/**
 * This splash screen plays the logo sequence, then obtains storage and audio permissions. It then
 * binds UpdateService and routes to UpdateActivity or the main menu (MainActivity) based on the
 * service's replies. It also acts as a GLSurfaceView.Renderer, so onSurfaceCreated can record the GPU
 * renderer string.
 */
public class SplashActivity extends AppCompatActivity implements GLSurfaceView.Renderer {
    /**
     * mService is null until onServiceConnected sets it. mMessenger wraps mInHandler and is sent
     * as replyTo, so the service's replies arrive in handleMessage.
     */
    public Messenger mService, mMessenger;
    public IncomingHandler mInHandler;
    
    // Logo animation
    private ImageView logo1, logo2;
    
    private final String[] permissions = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.RECORD_AUDIO
    };

    /**
     * Connecting starts the message exchange through checkUpdate. Disconnecting clears mService.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            checkUpdate();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };
	
    /**
     * Created in onCreate on the main thread, so the no-argument Handler constructor binds it to
     * the main looper and messages are handled on the UI thread.
     */
    private final class IncomingHandler extends Handler {
        /** Set once the service's answer has routed the splash: later replies are ignored. */
        private boolean routed;

        @Override
        public void handleMessage(Message msg) {
            if (routed) {
                return;
            }
            // A what 4 message carries an UpdateStatus name under "status". Enum valueOf throws
            // IllegalArgumentException for any name that does not match a constant, including the
            // "" default used when the key is absent.
            if (msg.what == 4) {
                String strStatus = msg.getData().getString("status", "");
                UpdateActivity.UpdateStatus updateStatus = UpdateActivity.UpdateStatus.valueOf(strStatus);

                // Undefined asks for the game status (what 5), and CheckUpdate sends what 4 again.
                // Any other UpdateStatus sends nothing, and the splash waits for a later message.
                if (updateStatus == UpdateActivity.UpdateStatus.Undefined) {
                    Message message = Message.obtain(null, 5);
                    message.replyTo = mMessenger;

                    try {
                        mService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else if (updateStatus == UpdateActivity.UpdateStatus.CheckUpdate) {
                    Message message = Message.obtain(null, 4);
                    message.replyTo = mMessenger;

                    try {
                        mService.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            } else if (msg.what == 5) {
                // Set before parsing, so only the first what 5 message is acted on.
                routed = true;
                String strStatus = msg.getData().getString("status", "");
                UpdateActivity.GameStatus gameStatus = UpdateActivity.GameStatus.valueOf(strStatus);
                
                Log.i("SplashActivity", "gameStatus = " + gameStatus);

                Intent intent = null;
                // A missing game and a required game update both open UpdateActivity in GameUpdate
                // mode.
                if (gameStatus == UpdateActivity.GameStatus.GameNotExist || gameStatus == UpdateActivity.GameStatus.GameUpdateRequired) {
                    intent = new Intent(SplashActivity.this, UpdateActivity.class);
                    intent.putExtra("mode", UpdateActivity.UpdateMode.GameUpdate.name());
                } else if (gameStatus == UpdateActivity.GameStatus.DataUpdateRequired) {
                    intent = new Intent(SplashActivity.this, UpdateActivity.class);
                    // DataUpdateRequired also passes GameUpdate as the mode.
                    intent.putExtra("mode", UpdateActivity.UpdateMode.GameUpdate.name());
                } else if (gameStatus != UpdateActivity.GameStatus.Unknown && gameStatus != null) {
                    // Any other known status goes straight to the main menu.
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                } else if (gameStatus == UpdateActivity.GameStatus.Unknown || gameStatus == null) {
                    // Status check failed: notify and start the game anyway
                    if (gameStatus == UpdateActivity.GameStatus.Unknown) {
                        // For Unknown, a toast is shown and the move to the main menu is delayed
                        // by 2000 ms. The early return keeps the shared start code below from
                        // launching a second activity.
                        Log.e("SplashActivity", "Game Status Unknown - Check failed");
                        Toast.makeText(SplashActivity.this, "Update check failed (Server Offline). Starting game...", Toast.LENGTH_LONG).show();
                        new android.os.Handler().postDelayed(() -> {
                            Intent gameIntent = new Intent(SplashActivity.this, MainActivity.class);
                            startActivity(gameIntent);
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            finish();
                        }, 2000); // 2 Sec wait shows then starts game
                        return;
                    }
                }
                
                // The intent stays null only when no branch above assigned one.
                if (intent != null) {
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        checkDebugger();

        // permitAll removes StrictMode's thread checks for the rest of the main thread's life.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();

        StrictMode.setThreadPolicy(policy);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        Logcat.saveLog();

        // The handler must exist before the service is bound, because mMessenger is attached to
        // every request as the reply address.
        mInHandler = new IncomingHandler();
        mMessenger = new Messenger(mInHandler);
        
        // After a 1000 ms wait, the two logos cross-fade over 1000 ms. The permission check runs
        // in logo2's end action, roughly 2 seconds after onCreate.
        logo1 = findViewById(R.id.syntex_logo);
        logo2 = findViewById(R.id.e9z_logo);

        // Wait for 1 second to show first logo
        new android.os.Handler().postDelayed(() -> {
            // Fade out logo1
            logo1.animate()
                .alpha(0f)
                .setDuration(1000)
                .start();

            // Fade in logo2
            logo2.animate()
                .alpha(1f)
                .setDuration(1000)
                .withEndAction(() -> {
                    // Animation done, start launcher
                    if (isAllPermissionsGranted()) {
                        startApp();
                    } else {
                        requestPermissions();
                    }
                })
                .start();
        }, 1000);
    }

    /**
     * Config.init runs before the bind. BIND_AUTO_CREATE creates the service if needed, and the
     * flow continues in onServiceConnected.
     */
    private void startApp() {
        Config.init(this);
        Intent intent = new Intent(SplashActivity.this, UpdateService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean isAllPermissionsGranted() {
        // On API 30 and above, all-files access is required in addition to the runtime
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) return false;
        }
        
        String[] required = getRequiredPermissions();
        for (String perm : required) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * The list depends on the SDK level: API 33+ needs media read and notification permissions
     * plus audio, API 29 to 32 needs only audio, and older versions need storage read and write
     * plus audio.
     */
    private String[] getRequiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.RECORD_AUDIO};
        } else {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        }
    }

    private void requestPermissions() {
        // Opens the app-specific all-files access screen. If that intent cannot be started, it
        // falls back to the general access list. Both use request code 101, which onActivityResult
        // handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(String.format("package:%s", getApplicationContext().getPackageName())));
                startActivityForResult(intent, 101);
            } catch (Exception e) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, 101);
            }
        } else {
            // Request code 1 matches the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, getRequiredPermissions(), 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings screen re-checks everything. If access is still missing,
        // requestPermissions runs again.
        if (requestCode == 101) {
            if (isAllPermissionsGranted()) {
                startApp();
            } else {
                requestPermissions();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            if (isAllPermissionsGranted()) {
                startApp();
            } else {
                // A denial shows a toast and asks again after 2000 ms, and this repeats until all
                // permissions are granted.
                Toast.makeText(this, "Permissions not granted!", Toast.LENGTH_LONG).show();
                // Ask again after a short delay
                new android.os.Handler().postDelayed(this::requestPermissions, 2000);
            }
        }
    }

    /**
     * Called from onServiceConnected. With no connection it shows a toast and returns without
     * sending anything, so the splash stays on screen. Otherwise it sends what 0 with mMessenger
     * as the reply address.
     */
    public void checkUpdate() {
        Log.i("SplashActivity", "checkUpdate");
        if (!isOnline()) {
            Toast.makeText(SplashActivity.this, "No internet connection!", Toast.LENGTH_LONG).show();
            return;
        }

        Message message = Message.obtain(null, 0);
        message.replyTo = mMessenger;

        try {
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private boolean isOnline() {
        Log.i("SplashActivity", "isOnline");
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when the connectivity service or the active network is absent.
        NetworkInfo netInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        return netInfo != null && netInfo.isConnected();
    }

    private boolean checkDebugger() {
        // True when a debugger is attached or awaited, or when the app is built debuggable.
        return Debug.isDebuggerConnected()
				|| Debug.waitingForDebugger()
				|| (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
        String gpu_renderer = gl10.glGetString(GL10.GL_RENDERER);

        Log.i("renderer", gpu_renderer);

        // Lowercasing with Locale.ROOT makes the vendor match independent of the device locale.
        // GPUz stays "mali" when no name matches, and it is only logged.
        String GPUz = "mali";
        if (gpu_renderer.toLowerCase(Locale.ROOT).contains("mali")) {
            GPUz = "mali";
        } else if (gpu_renderer.toLowerCase(Locale.ROOT).contains("powervr")) {
            GPUz = "powervr";
        } else if (gpu_renderer.toLowerCase(Locale.ROOT).contains("adreno")) {
            GPUz = "adreno";
        }

        Log.i("GPUz", GPUz);

        // The raw renderer string is stored under "GPU" in the "gpu_type" preferences, not the
        // GPUz label.
        SharedPreferences prefs = getSharedPreferences("gpu_type", MODE_PRIVATE);
        prefs.edit().putString("GPU", gpu_renderer).apply();
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
    }

    /**
     * Time in ms of the last back press that showed the exit toast. The starting value 0 makes the
     * first quitApp call show the toast.
     */
    private long quit_time = 0;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        quitApp();
    }

    /**
     * Shows a toast and records the time when more than 2000 ms have passed since the last such
     * press. A second call within 2000 ms finishes the activity.
     */
    public void quitApp() {
        if (System.currentTimeMillis() - quit_time > 2000) {
            Toast.makeText(this, "กดอีกครั้งเพื่อออก.", Toast.LENGTH_LONG).show();
            quit_time = System.currentTimeMillis();
            return;
        }

        finish();
    }
}
