/*
 * Robolectric tests drive the launcher's menu, settings, log viewer and mod loader screens by
 * clicking their views. They check visibility, toasts, the intents each screen starts, and files
 * on disk. Before every test a game folder comes from TestStorage, and all file assertions resolve
 * against it. Helpers write files there, read the saved nickname back from SAMP/settings.ini, and
 * poll the main looper until an asynchronous result appears. One helper unwraps the intent inside
 * a chooser. Work that a screen posts to the main looper only runs when a test idles it, so
 * several steps idle before asserting.
 */
package com.meldarex.mobile.Interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldarex.mobile.Config;
import com.meldarex.mobile.R;
import com.meldarex.mobile.TestStorage;
import com.meldarex.mobile.game.SAMP;

import org.ini4j.Wini;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import samp.launcher.activity.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherMenuTest {
    /**
     * Root of the game files; every path in these tests is relative to it.
     */
    private File game;

    @Before
    public void gameFolderOnExternalStorage() throws Exception {
        game = TestStorage.gameFolder();
    }

    private String savedName() throws Exception {
        // Reads the [client] name straight from disk with ini4j, so assertions check what was
        // persisted rather than what the field shows.
        return new Wini(new File(game, "SAMP/settings.ini")).get("client", "name");
    }

    private File write(String path, String text) throws Exception {
        File file = new File(game, path);
        // Creates missing parent folders such as SAMP/ so the write does not fail.
        file.getParentFile().mkdirs();
        // Writes the text as UTF-8, creating the file or replacing its content.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Makes up to 100 rounds, each sleeping 20 ms and then running pending main-looper tasks,
        // about 2 seconds in all. This gives work on other threads time to post its result, and
        // the loop stops early once the condition holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true within that budget.
        assertTrue(done.getAsBoolean());
    }

    private static Intent chosen(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // activity; the chooser's EXTRA_INTENT is the intent the user would pick a target for.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void mainMenuChecksAndSavesTheNicknameAndStartsTheGame() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText nick = menu.findViewById(R.id.editText);
        // The field starts with the name already saved in settings.ini, "Player".
        assertEquals("Player", nick.getText().toString());

        // tapping the menu's name field puts the fragment's editor in its place
        View placeholder = menu.findViewById(R.id.edittextname);
        // The click swaps the editor into the placeholder's place: it takes the same layout params
        // object and the placeholder is detached.
        placeholder.performClick();
        assertSame(placeholder.getLayoutParams(), nick.getLayoutParams());
        assertEquals(null, placeholder.getParent());

        // An empty name and the three-letter "abc" are each rejected with a toast, and the saved
        // name stays "Player".
        nick.setText("");
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("กรุณาป้อนชื่อตัวละคร", ShadowToast.getTextOfLatestToast());
        nick.setText("abc");
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("ความยาวของชื่อเล่นต้องมีอย่างน้อย 4 ตัวอักษร", ShadowToast.getTextOfLatestToast());
        assertEquals("Player", savedName());
        // A valid name is written to settings.ini as soon as Done is pressed.
        nick.setText("Tester");
        nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Tester", savedName());

        menu.findViewById(R.id.btt_play_game).performClick();
        // The play button starts the SAMP game activity.
        assertEquals(SAMP.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mainMenuShowsInfoVersionAndServerStatus() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        View info = menu.findViewById(R.id.text_view_info_about_nickname);
        // The info button toggles the nickname help between INVISIBLE and VISIBLE on each press.
        assertEquals(View.INVISIBLE, info.getVisibility());
        menu.findViewById(R.id.ib_info).performClick();
        assertEquals(View.VISIBLE, info.getVisibility());
        menu.findViewById(R.id.ib_info).performClick();
        assertEquals(View.INVISIBLE, info.getVisibility());
        assertEquals("Version 1.0.241", ((TextView) menu.findViewById(R.id.version_text)).getText().toString());

        // no server in settings.ini: the query gives up and the line says so
        TextView status = menu.findViewById(R.id.server_status);
        // The status line is filled in asynchronously, so the test polls for up to about 2 s for
        // the offline text.
        idleUntil(() -> status.getText().toString().equals("● Server: Offline"));
    }

    @Test
    public void backClosesTheMainMenuOnlyOnASecondPressWithinTwoSeconds() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press only arms the exit. The second follows at once, well inside two seconds,
        // and finishes the menu.
        menu.onBackPressed();
        assertFalse(menu.isFinishing());
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void settingsOpenFromTheMenuSaveTheNameAndGoBack() throws Exception {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.btt_setting_game).performClick();
        // The captured intent is passed to buildActivity, so the settings screen starts with
        // exactly what the menu sent.
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(CustomSettingsActivity.class.getName(), open.getComponent().getClassName());

        CustomSettingsActivity settings = Robolectric.buildActivity(CustomSettingsActivity.class, open).setup().get();
        EditText name = settings.findViewById(R.id.edit_character_name_inline);
        assertEquals("Player", name.getText().toString());
        // The inline field saves on each text change without a Done action; the two-letter "Ab" is
        // saved here.
        name.setText("Ab");
        assertEquals("Ab", savedName());

        settings.findViewById(R.id.btn_repair_game).performClick();
        View repair = settings.findViewById(R.id.repair_confirm_overlay);
        assertEquals(View.VISIBLE, repair.getVisibility());
        // While the repair confirmation is open, back hides it instead of leaving the screen.
        settings.onBackPressed();
        assertEquals(View.GONE, repair.getVisibility());
        settings.findViewById(R.id.btn_repair_game).performClick();
        settings.findViewById(R.id.btn_confirm_repair).performClick();
        // Confirming shows the start toast and hides the confirmation.
        assertEquals("เริ่มระบบซ่อมแซมไฟล์เกม...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, repair.getVisibility());
        // Idling runs the posted work that adds the repair panel, the view found by
        // repair_btn_verify.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(settings.findViewById(R.id.repair_btn_verify));
        settings.onBackPressed();
        // Back now removes the repair panel from the view tree rather than leaving the screen.
        assertEquals(null, settings.findViewById(R.id.repair_btn_verify));

        settings.findViewById(R.id.btn_menu_modloader).performClick();
        assertEquals(ModLoaderActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // The back button starts the menu explicitly and finishes the settings screen.
        settings.findViewById(R.id.btn_back).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingsListTheLogsAndViewShareOrDeleteThem() throws Exception {
        // Only the SAMP log exists, so the crash and logcat entries stay hidden.
        File log = write("SAMP/samp_log.txt", "connected\n");
        CustomSettingsActivity settings = Robolectric.buildActivity(CustomSettingsActivity.class).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.item_log_samp).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.item_log_crash).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.item_log_logcat).getVisibility());

        View overlay = settings.findViewById(R.id.log_action_overlay);
        // Tapping an entry opens the action overlay; every action needs a fresh tap, which is why
        // the entry is clicked again before share and delete.
        settings.findViewById(R.id.item_log_samp).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        settings.findViewById(R.id.btn_view_log_action).performClick();
        Intent view = shadowOf(settings).getNextStartedActivity();
        assertEquals(CustomLogViewerActivity.class.getName(), view.getComponent().getClassName());
        // The viewer receives the log's absolute path and display title as extras.
        assertEquals(log.getAbsolutePath(), view.getStringExtra("log_path"));
        assertEquals("SAMP Log", view.getStringExtra("log_title"));

        settings.findViewById(R.id.item_log_samp).performClick();
        settings.findViewById(R.id.btn_share_log_action).performClick();
        Intent send = chosen(settings);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI from the app's FileProvider authority.
        assertEquals("com.meldarex.mobile.provider", uri.getAuthority());

        settings.findViewById(R.id.item_log_samp).performClick();
        settings.findViewById(R.id.btn_delete_log_action).performClick();
        assertFalse(log.exists());
        // Deleting removes the file and hides its row.
        assertEquals(View.GONE, settings.findViewById(R.id.item_log_samp).getVisibility());
    }

    @Test
    public void logViewerShowsCopiesSharesAndDeletesTheLog() throws Exception {
        File log = write("SAMP/crash_log.log", "line one\nline two\n");
        // The viewer is opened directly with the same two extras the settings screen sends.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), CustomLogViewerActivity.class)
                .putExtra("log_path", log.getAbsolutePath()).putExtra("log_title", "Crash Log");
        CustomLogViewerActivity viewer = Robolectric.buildActivity(CustomLogViewerActivity.class, open).setup().get();
        TextView content = viewer.findViewById(R.id.log_content);
        assertEquals("Crash Log", ((TextView) viewer.findViewById(R.id.log_viewer_title)).getText().toString());
        // The content loads asynchronously; once the full text is shown, the progress indicator is
        // gone.
        idleUntil(() -> content.getText().toString().equals("line one\nline two\n"));
        assertEquals(View.GONE, viewer.findViewById(R.id.log_progress).getVisibility());

        viewer.findViewById(R.id.btn_copy_log).performClick();
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy places the whole log text in the clipboard's primary clip.
        assertEquals("line one\nline two\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        viewer.findViewById(R.id.btn_share_log).performClick();
        assertNotNull(chosen(viewer).getParcelableExtra(Intent.EXTRA_STREAM));

        viewer.findViewById(R.id.btn_delete_log).performClick();
        assertFalse(log.exists());
        // Delete removes the file and closes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void modLoaderListsNavigatesAndAddsFoldersAndFiles() throws Exception {
        ModLoaderActivity loader = Robolectric.buildActivity(ModLoaderActivity.class).setup().get();
        TextView count = loader.findViewById(R.id.mod_count_badge);
        TextView crumb = loader.findViewById(R.id.breadcrumb_path);
        // An empty mods folder shows a count of 0, the empty state, and the breadcrumb "mods".
        assertEquals("0", count.getText().toString());
        assertEquals(View.VISIBLE, loader.findViewById(R.id.empty_state).getVisibility());
        assertEquals("mods", crumb.getText().toString());

        loader.findViewById(R.id.btn_new_folder).performClick();
        // getLatestDialog returns the dialog the click just showed, and findEditText locates its
        // name field.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("cleo");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the posted list refresh before the folder and count are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(game, "mods/cleo").isDirectory());
        assertEquals("1", count.getText().toString());
        assertEquals(View.GONE, loader.findViewById(R.id.empty_state).getVisibility());

        android.widget.LinearLayout list = loader.findViewById(R.id.mod_list_container);
        // Folders are listed with a trailing slash.
        assertEquals("cleo/", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        // Opening a folder extends the breadcrumb, joined with " / ".
        assertEquals("mods / cleo", crumb.getText().toString());

        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "speed.cs");
        // A three-byte file in the app cache serves as the document the picker returns.
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        loader.findViewById(R.id.btn_add_file).performClick();
        Intent pick = shadowOf(loader).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // receiveResult delivers the pick as if the picker returned this file URI. The loader
        // copies it into the folder currently open, mods/cleo, so the copy is 3 bytes long.
        shadowOf(loader).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(3, new File(game, "mods/cleo/speed.cs").length());
        // The list now shows the copied file in the first row.
        assertEquals("speed.cs", ((TextView) list.getChildAt(0)).getText().toString());

        // Inside a subfolder, back goes up one level instead of finishing the loader.
        loader.onBackPressed();
        assertEquals("mods", crumb.getText().toString());
        assertFalse(loader.isFinishing());
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null when
     * there is none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
