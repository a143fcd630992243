/*
 * Browses a folder tree rooted at the game's mods folder and lets the user add files and folders
 * to whichever folder is shown. showFolder is the one redraw path: it records currentDir and
 * rebuilds the rows, the count and the breadcrumb. Each action that changes the folder or its
 * contents redraws through it: tapping a folder, creating one, importing a file and going back.
 * currentDir is the shared state that new folders and imported files land in, and it is first set
 * in onCreate, which the other handlers rely on.
 */
package com.meldarex.mobile.Interface;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.meldarex.mobile.Config;
import com.meldarex.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The mod loader: lists the files under the game's mods folder (Config.GAME_PATH + "mods"), with
 * their count, folder navigation shown in the breadcrumb, a new folder and adding a file.
 */
public class ModLoaderActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise the document picker's answer.
     */
    private static final int REQUEST_ADD_FILE = 1;

    private File modsRoot;
    private File currentDir;
    private LinearLayout listContainer;
    private TextView countBadge, breadcrumb;
    private View emptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modloader);

        listContainer = findViewById(R.id.mod_list_container);
        countBadge = findViewById(R.id.mod_count_badge);
        breadcrumb = findViewById(R.id.breadcrumb_path);
        emptyState = findViewById(R.id.empty_state);

        findViewById(R.id.btn_add_file).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_ADD_FILE);
        });
        findViewById(R.id.btn_new_folder).setOnClickListener(v -> showNewFolderDialog());

        modsRoot = new File(Config.GAME_PATH, "mods");
        // The result of mkdirs is ignored; if the root cannot be made, listFiles returns null and
        // the list simply shows as empty.
        modsRoot.mkdirs();
        showFolder(modsRoot);
    }

    private void showFolder(File dir) {
        currentDir = dir;
        listContainer.removeAllViews();
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable folder, which is shown as empty.
        if (files == null) files = new File[0];
        // Folders come first, because !isDirectory is false for folders and false sorts before
        // true. Names then sort case-sensitively.
        Arrays.sort(files, Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(File::getName));
        for (File file : files) {
            TextView row = new TextView(this);
            row.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
            row.setTextColor(getColor(R.color.text_primary));
            row.setBackgroundResource(R.drawable.button_secondary);
            row.setPadding(24, 24, 24, 24);
            if (file.isDirectory()) {
                row.setOnClickListener(v -> showFolder(file));
            }
            listContainer.addView(row);
        }
        // The count includes folders as well as files.
        countBadge.setText(String.valueOf(files.length));
        emptyState.setVisibility(files.length == 0 ? View.VISIBLE : View.GONE);
        // For example, root mods/ and dir mods/cars/new/ give "cars/new/", shown as "mods / cars /
        // new". At the root the relative path is empty, so only the root's name shows.
        String relative = modsRoot.toURI().relativize(dir.toURI()).getPath();
        breadcrumb.setText(relative.isEmpty() ? modsRoot.getName() : modsRoot.getName() + " / " + relative.replaceAll("/$", "").replace("/", " / "));
    }

    private void showNewFolderDialog() {
        EditText name = new EditText(this);
        name.setHint(R.string.folder_name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.new_folder)
                .setView(name)
                .setPositiveButton(R.string.create, (dialog, which) -> {
                    // getName keeps only the last path segment, so typing a/b creates b and
                    // nothing outside currentDir. mkdir fails on an existing name, and then
                    // nothing is redrawn.
                    String folder = new File(name.getText().toString().trim()).getName();
                    if (!folder.isEmpty() && new File(currentDir, folder).mkdir()) {
                        showFolder(currentDir);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ADD_FILE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        File target = null;
        try {
            // displayName strips any path from the provider's name, so the copy lands in
            // currentDir. A file already there with that name is overwritten.
            File file = new File(currentDir, displayName(uri));
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                // Only a file opened here is removed on failure, not one that stood there before.
                target = file;
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
            if (target != null && target.isFile()) {
                target.delete();
            }
            Toast.makeText(this, "Could not add the file", Toast.LENGTH_LONG).show();
        }
        // Redraws even after a failure, so a partly written file that was just deleted leaves the
        // list.
        showFolder(currentDir);
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return new File(cursor.getString(0)).getName();
            }
        }
        // Used when the provider gives no display name: the last segment of the URI path.
        return new File(uri.getPath()).getName();
    }

    @Override
    public void onBackPressed() {
        // File.equals compares paths, and the parent of a listed child carries modsRoot's own
        // path, so back climbs one folder at a time and closes the activity only at the root.
        if (!currentDir.equals(modsRoot)) {
            showFolder(currentDir.getParentFile());
            return;
        }
        super.onBackPressed();
    }
}
