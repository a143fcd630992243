/*
 * Settings screen with two tabs, General and Log, switched by switchMenu. It also has a mod loader
 * entry, a character name field saved to an INI file on every edit, a repair confirmation overlay
 * that adds a RepairFragment, and a list of log files. Tapping a log row stores its path and title
 * in fields and shows an action overlay; the view, share and delete buttons then act on those
 * fields, so showLogActions must run before any of them. Back first closes an open overlay, then
 * pops a fragment, and otherwise returns to MainActivity.
 */
package com.meldarex.mobile.Interface;

import samp.launcher.activity.MainActivity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.meldarex.mobile.R;

import java.io.File;
import java.io.IOException;

public class CustomSettingsActivity extends AppCompatActivity {

    private View menuIndicatorGeneral, menuIndicatorLog;
    private View btnBack, btnMenuGeneral, btnMenuLog;
    private View contentGeneral, contentLog;
    private View itemLogSamp, itemLogCrash, itemLogLogcat;
    private View logActionOverlay, repairOverlay;
    private TextView textMenuGeneral, textMenuLog;
    private EditText editCharacterName;

    /**
     * Set by showLogActions and read by the overlay's view, share and delete buttons.
     */
    private String selectedLogPath = "";
    private String selectedLogTitle = "";
    /**
     * Stays null if loading the INI failed, and saveName then does nothing.
     */
    private org.ini4j.Wini mWini = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_settings_log);

        // Fullscreen
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN 
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
            | View.SYSTEM_UI_FLAG_FULLSCREEN 
            | View.SYSTEM_UI_FLAG_IMMERSIVE
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getWindow().getAttributes().layoutInDisplayCutoutMode = 
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        // The root starts fully transparent and fades in over 500 ms.
        findViewById(R.id.settings_root).setAlpha(0f);
        findViewById(R.id.settings_root).animate().alpha(1f).setDuration(500).start();

        btnBack = findViewById(R.id.btn_back);
        btnMenuGeneral = findViewById(R.id.btn_menu_general);
        btnMenuLog = findViewById(R.id.btn_menu_log);
        
        menuIndicatorGeneral = findViewById(R.id.menu_indicator_general);
        menuIndicatorLog = findViewById(R.id.menu_indicator_log);
        textMenuGeneral = findViewById(R.id.text_menu_general);
        textMenuLog = findViewById(R.id.text_menu_log);

        contentGeneral = findViewById(R.id.content_general);
        contentLog = findViewById(R.id.content_log);
        
        itemLogSamp = findViewById(R.id.item_log_samp);
        itemLogCrash = findViewById(R.id.item_log_crash);
        itemLogLogcat = findViewById(R.id.item_log_logcat);
        logActionOverlay = findViewById(R.id.log_action_overlay);
        repairOverlay = findViewById(R.id.repair_confirm_overlay);
        editCharacterName = findViewById(R.id.edit_character_name_inline);

        initLogic();
    }

    private void initLogic() {
        btnBack.setOnClickListener(v -> onBackPressed());
        
        btnMenuGeneral.setOnClickListener(v -> switchMenu(true));
        btnMenuLog.setOnClickListener(v -> switchMenu(false));

        View btnMenuModLoader = findViewById(R.id.btn_menu_modloader);
        // The null check lets layouts without the mod loader button still work.
        if (btnMenuModLoader != null) {
            btnMenuModLoader.setOnClickListener(v -> {
                Intent intent = new Intent(this, ModLoaderActivity.class);
                startActivity(intent);
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
            });
        }

        // Load character name from settings.ini
        try {
            samp.launcher.util.Utils.ensureSettingsFile();
            File iniFile = new File(com.meldarex.mobile.Config.GAME_PATH + "SAMP/settings.ini");
            mWini = new org.ini4j.Wini(iniFile);
            String name = mWini.get("client", "name");
            // The loaded name is set before the watcher below is attached, so filling the field
            // does not trigger a save.
            if (name != null) editCharacterName.setText(name);
        } catch (IOException e) {
            e.printStackTrace();
        }

        editCharacterName.addTextChangedListener(new android.text.TextWatcher() {
            // Every edit rewrites the whole file through store(), once per keystroke.
            public void afterTextChanged(android.text.Editable s) { saveName(s.toString()); }
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // Tapping anywhere in the container focuses the field and asks for the soft keyboard.
        findViewById(R.id.name_input_container).setOnClickListener(v -> {
            editCharacterName.requestFocus();
            android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(editCharacterName, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
        });

        // Repair Game Logic
        findViewById(R.id.btn_repair_game).setOnClickListener(v -> {
            repairOverlay.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 after the overlay becomes visible so that it fades in over 400
            // ms each time it opens.
            repairOverlay.setAlpha(0f);
            repairOverlay.animate().alpha(1f).setDuration(400).start();
        });

        findViewById(R.id.btn_confirm_repair).setOnClickListener(v -> {
            Toast.makeText(this, "เริ่มระบบซ่อมแซมไฟล์เกม...", Toast.LENGTH_SHORT).show();
            repairOverlay.setVisibility(View.GONE);
            // The fragment is added over the activity's content view and put on the back stack as
            // "repair", so onBackPressed can pop it with popBackStackImmediate.
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new com.meldarex.mobile.launcher.fragments.RepairFragment())
                .addToBackStack("repair").commit();
        });

        findViewById(R.id.btn_cancel_repair).setOnClickListener(v -> {
            repairOverlay.setVisibility(View.GONE);
        });

        // Handle Log Items
        itemLogSamp.setOnClickListener(v -> showLogActions(com.meldarex.mobile.Config.GAME_PATH + "SAMP/samp_log.txt", "SAMP Log"));
        itemLogCrash.setOnClickListener(v -> showLogActions(com.meldarex.mobile.Config.GAME_PATH + "SAMP/crash_log.log", "Crash Log"));
        itemLogLogcat.setOnClickListener(v -> showLogActions(com.meldarex.mobile.Config.GAME_PATH + "logcat.log", "Logcat Log"));

        // Log Actions Overlay Logic
        findViewById(R.id.btn_view_log_action).setOnClickListener(v -> {
            logActionOverlay.setVisibility(View.GONE);
            Intent intent = new Intent(this, CustomLogViewerActivity.class);
            // These extra keys must match the ones CustomLogViewerActivity reads in onCreate.
            intent.putExtra("log_path", selectedLogPath);
            intent.putExtra("log_title", selectedLogTitle);
            startActivity(intent);
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
        });

        findViewById(R.id.btn_share_log_action).setOnClickListener(v -> {
            logActionOverlay.setVisibility(View.GONE);
            shareLogFile(selectedLogPath);
        });

        findViewById(R.id.btn_delete_log_action).setOnClickListener(v -> {
            logActionOverlay.setVisibility(View.GONE);
            File file = new File(selectedLogPath);
            if (file.exists() && file.delete()) {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                // Rescanning hides the row of the deleted file; if the delete fails, the overlay
                // closes with no message.
                checkLogFiles();
            }
        });

        // A tap on the dimmed background closes the overlay, while its buttons handle their own
        // clicks.
        logActionOverlay.setOnClickListener(v -> logActionOverlay.setVisibility(View.GONE));

        checkLogFiles();
    }

    private void saveName(String newName) {
        if (mWini != null) {
            try {
                // Replaces the name key in the client section and then writes the file to disk.
                mWini.put("client", "name", newName);
                mWini.store();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isGeneral true shows the General tab and false shows the Log tab; each pair of views is set
     * to opposite states.
     */
    private void switchMenu(boolean isGeneral) {
        contentGeneral.setVisibility(isGeneral ? View.VISIBLE : View.GONE);
        contentLog.setVisibility(isGeneral ? View.GONE : View.VISIBLE);
        
        menuIndicatorGeneral.setVisibility(isGeneral ? View.VISIBLE : View.INVISIBLE);
        menuIndicatorLog.setVisibility(isGeneral ? View.INVISIBLE : View.VISIBLE);
        
        textMenuGeneral.setTextColor(isGeneral ? android.graphics.Color.parseColor("") : android.graphics.Color.parseColor(""));
        textMenuLog.setTextColor(isGeneral ? android.graphics.Color.parseColor("") : android.graphics.Color.parseColor(""));
        
        // Opening the Log tab rescans the files, so rows match what is on disk at that moment.
        if (!isGeneral) checkLogFiles();
    }

    /**
     * Shows only the rows whose files exist; it runs at startup, when the Log tab opens and after
     * a delete from the overlay.
     */
    private void checkLogFiles() {
        File sampLog = new File(com.meldarex.mobile.Config.GAME_PATH + "SAMP/samp_log.txt");
        File crashLog = new File(com.meldarex.mobile.Config.GAME_PATH + "SAMP/crash_log.log");
        File logcat = new File(com.meldarex.mobile.Config.GAME_PATH + "logcat.log");

        itemLogSamp.setVisibility(sampLog.exists() ? View.VISIBLE : View.GONE);
        itemLogCrash.setVisibility(crashLog.exists() ? View.VISIBLE : View.GONE);
        itemLogLogcat.setVisibility(logcat.exists() ? View.VISIBLE : View.GONE);
    }

    private void showLogActions(String path, String title) {
        selectedLogPath = path;
        selectedLogTitle = title;
        // Alpha is reset before the 300 ms fade-in, so reopening the overlay animates again.
        logActionOverlay.setVisibility(View.VISIBLE);
        logActionOverlay.setAlpha(0f);
        logActionOverlay.animate().alpha(1f).setDuration(300).start();
    }

    private void shareLogFile(String path) {
        File file = new File(path);
        // A missing file shows a toast and returns before getUriForFile is called.
        if (!file.exists()) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            return;
        }

        // Any exception from building the URI or starting the chooser is caught and reported with
        // a toast, so a bad path or provider setup does not crash the screen.
        try {
            android.net.Uri uri = FileProvider.getUriForFile(this, "com.meldarex.mobile.provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, ""));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Each back press does only one step: close the log overlay, then the repair overlay, then
        // pop a fragment.
        if (logActionOverlay != null && logActionOverlay.getVisibility() == View.VISIBLE) {
            logActionOverlay.setVisibility(View.GONE);
            return;
        }
        if (repairOverlay != null && repairOverlay.getVisibility() == View.VISIBLE) {
            repairOverlay.setVisibility(View.GONE);
            return;
        }
        // Returns true only when a back-stack entry such as the repair fragment was removed.
        if (getSupportFragmentManager().popBackStackImmediate()) return;
        // With nothing left to close, it starts MainActivity and finishes this screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
