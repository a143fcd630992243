/*
 * Activity that shows the text file named by the log_path extra, with an optional log_title
 * heading. The file is read on a single background thread, capped at 5000 lines, and the text or
 * an error is posted back to the main thread through a Handler. Buttons copy the shown text to the
 * clipboard, share the file through a FileProvider, or delete it and close the screen. The
 * executor is shut down in onDestroy.
 */
package com.meldarex.mobile.Interface;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.meldarex.mobile.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CustomLogViewerActivity extends AppCompatActivity {

    private TextView logContent, logTitle;
    private View btnCopy, btnShare, btnDelete;
    private ImageView btnBack;
    private ProgressBar progressBar;
    private String currentLogPath;
    
    // สำหรับทำงานบน Background Thread
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so every result from the executor is posted
     * through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_activity_log_viewer);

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

        logContent = findViewById(R.id.log_content);
        logTitle = findViewById(R.id.log_viewer_title);
        btnCopy = findViewById(R.id.btn_copy_log);
        btnShare = findViewById(R.id.btn_share_log);
        btnDelete = findViewById(R.id.btn_delete_log);
        btnBack = findViewById(R.id.btn_back_viewer);
        progressBar = findViewById(R.id.log_progress);

        // When no path is given, no read starts and the text view keeps its layout text.
        currentLogPath = getIntent().getStringExtra("log_path");
        String title = getIntent().getStringExtra("log_title");
        if (title != null) logTitle.setText(title);

        if (currentLogPath != null) {
            readLogFileAsync(currentLogPath);
        }

        btnBack.setOnClickListener(v -> onBackPressed());

        btnCopy.setOnClickListener(v -> {
            // Copies what is on screen, which can be the loading placeholder, the truncation
            // notice or an error message rather than the file itself.
            String content = logContent.getText().toString();
            if (!content.isEmpty()) {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText("Log Content", content);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            }
        });

        btnShare.setOnClickListener(v -> shareLogFile(currentLogPath));

        btnDelete.setOnClickListener(v -> {
            File file = new File(currentLogPath);
            // The activity closes only when the delete succeeds; if it fails, nothing is shown and
            // the screen stays open.
            if (file.exists() && file.delete()) {
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void readLogFileAsync(String path) {
        progressBar.setVisibility(View.VISIBLE);
        // The placeholder stays until the background task posts its result.
        logContent.setText("กำลังโหลด...");

        executor.execute(() -> {
            File file = new File(path);
            // A missing file clears the text instead of showing an error.
            if (!file.exists()) {
                mainHandler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    logContent.setText("");
                });
                return;
            }

            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                int lineCount = 0;
                int maxLines = 5000; // จำกัดจำนวนบรรทัดที่อ่าน

                // readLine runs before the count check, so once 5000 lines are stored the next
                // line is read and then discarded when the loop stops.
                while ((line = br.readLine()) != null && lineCount < maxLines) {
                    text.append(line).append('\n');
                    lineCount++;
                }
                
                // The check counts lines read, not lines left, so a file with exactly 5000 lines
                // also gets the notice.
                if (lineCount >= maxLines) {
                    text.append("\n[... ไฟล์มีขนาดใหญ่เกินไป แสดงเพียงบางส่วน ...]");
                }

                // Copied into a final local so the posted lambda can capture it.
                String finalContent = text.toString();
                mainHandler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    logContent.setText(finalContent);
                });

            } catch (IOException e) {
                mainHandler.post(() -> {
                    progressBar.setVisibility(View.GONE);
                    // The exception message is shown in place of the log text.
                    logContent.setText("เกิดข้อผิดพลาด: " + e.getMessage());
                });
            }
        });
    }

    private void shareLogFile(String path) {
        File file = new File(path);
        if (!file.exists()) return;

        // The authority must match a FileProvider declared for the app, and the file must lie
        // under a path it exposes; otherwise getUriForFile throws IllegalArgumentException, which
        // this method does not catch.
        android.net.Uri uri = FileProvider.getUriForFile(this, "com.meldarex.mobile.provider", file);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app could not open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, ""));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown accepts no new tasks but lets a read already running finish, so its result can
        // still be posted after the activity is destroyed.
        executor.shutdown();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out-right exit matches the slide_in_left used when the settings screen opens
        // this viewer.
        overridePendingTransition(0, android.R.anim.slide_out_right);
    }
}
