/*
 * Runs the repair screen end to end under Robolectric. setUp serves three known files from a
 * temporary folder through GameApiServer, empties the app's external files folder and opens the
 * repair view from the settings screen. Each test then taps repair buttons and uses awaitStatus,
 * which polls the status text while running the main looper so background work can post its
 * results. Results are checked on the detail text, the dialogs, the requests the server saw, and
 * file bytes compared with the served copies. The last tests also call PathSafety directly and
 * shrink free space through ShadowStatFs.
 */
package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.meldarex.mobile.R;
import com.meldarex.mobile.TestStorage;
import com.meldarex.mobile.Interface.CustomSettingsActivity;
import com.meldarex.mobile.launcher.config.AppEndpoints;
import com.meldarex.mobile.launcher.pack.PackException;
import com.meldarex.mobile.launcher.pack.PathSafety;
import com.meldarex.stubs.GameApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Repair from the settings screen: the repair confirm opens RepairFragment, whose lists and files
 * come from the game server stand-in (GameApiServer) through AppEndpoints.setBaseUrl. The server
 * holds SAMP/samp.img, texdb/gta3/gta3.txd and texdb/menu/menu.txd.
 */
@RunWith(RobolectricTestRunner.class)
public class RepairTest {
    /**
     * TemporaryFolder gives each test a fresh folder, so files added to the server list in one
     * test never reach the next.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private GameApiServer server;
    /**
     * Reference copies the server hands out; assertSameFile compares installed files against these
     * bytes.
     */
    private File served;
    /**
     * The app's external files folder, where repair checks and installs files; setUp empties it
     * before each test.
     */
    private File game;
    private CustomSettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestStorage.gameFolder();
        // Unless a test adds more, these three files are the whole server list. Their contents are
        // short UTF-8 texts, so changing one letter gives a different sha256.
        served = tmp.newFolder("server");
        put(served, "SAMP/samp.img", "samp archive");
        put(served, "texdb/gta3/gta3.txd", "gta3 textures");
        put(served, "texdb/menu/menu.txd", "menu textures");
        server = new GameApiServer();
        server.serveGameFiles(served, 1);
        // Sends every list and file request of the repair screen to this local server.
        AppEndpoints.setBaseUrl(server.hostUrl());
        settings = Robolectric.buildActivity(CustomSettingsActivity.class).setup().get();
        game = settings.getExternalFilesDir(null);
        // Deletes everything under the external folder but keeps the folder itself. Reverse path
        // order puts children before their parent directories, because File.delete fails on a
        // directory that is not empty.
        try (Stream<java.nio.file.Path> all = Files.walk(game.toPath())) {
            all.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
                    .filter(f -> !f.equals(game)).forEach(File::delete);
        }
        // FileProvider keeps the roots it first saw, and each test has its own external files folder
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        ShadowStatFs.registerStats(game, 100_000, 100_000, 100_000); // 390 MiB free
        // Opens the repair view through the settings button and its confirm. tap runs the main
        // looper, so the fragment is in place before a test looks up its buttons.
        settings.findViewById(R.id.btn_repair_game).performClick();
        tap(R.id.btn_confirm_repair);
    }

    @After
    public void tearDown() {
        // Closing the server after each test frees its port and ends any response it still holds.
        server.close();
    }

    @Test
    public void verifyFindsMissingAndDamagedFilesAndFixesThem() throws Exception {
        // samp.img matches the server, gta3.txd differs by one letter and menu.txd is absent.
        // Verification therefore counts 3 files, 1 OK and 2 with problems.
        put(game, "SAMP/samp.img", "samp archive");
        put(game, "texdb/gta3/gta3.txd", "gta3 texturez");
        tap(R.id.repair_btn_verify);
        awaitStatus("Verificação concluída");
        String found = detail();
        assertTrue(found, found.contains("Arquivos: 3  |  OK: 1  |  Com problema: 2"));
        assertTrue(found, found.contains("texdb/gta3/gta3.txd — sha256 diferente"));
        assertTrue(found, found.contains("texdb/menu/menu.txd — ausente"));

        // The latest dialog after verification asks whether to correct the two problem files.
        // Accepting it repairs both, and each then matches the served bytes.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("2 arquivo(s) com problema. Corrigir agora?",
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus("Tudo certo");
        assertTrue(detail(), detail().startsWith("Corrigidos: 2  |  Falhas: 0"));
        assertSameFile("texdb/gta3/gta3.txd");
        assertSameFile("texdb/menu/menu.txd");
        // The staging folder under .downloads must be gone once the repair has finished.
        assertFalse(new File(game, ".downloads/repair").exists());
    }

    @Test
    public void fullRedownloadThenExportAndClean() throws Exception {
        // A full download fetches all three files without comparing them first. It starts only
        // after the confirm dialog is accepted.
        tap(R.id.repair_btn_full);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus("Tudo certo");
        assertTrue(detail(), detail().startsWith("Corrigidos: 3  |  Falhas: 0"));
        assertSameFile("SAMP/samp.img");
        // samp.json was served, so SAMP/ files come from its folder
        assertTrue(server.requests().contains("GET /gta/samp/SAMP/samp.img"));
        // Files outside SAMP/ are fetched from the gamecache/files path.
        assertTrue(server.requests().contains("GET /gamecache/files/texdb/menu/menu.txd"));

        // Export writes the report into the game folder with the counts of the last verification
        // and repair. It then starts a chooser whose EXTRA_INTENT is the ACTION_SEND share.
        tap(R.id.repair_btn_export);
        awaitStatus("Relatório gerado");
        File report = new File(game, "relatorio_correcao.txt");
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("[Verificacao] total=3 ok=3 problemas=0"));
        assertTrue(text, text.contains("[Reparo] corrigidos=3 falhas=0"));
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        // Leftover .part and .tmp files are what the clean step removes. The detail ending in ":
        // 2" counts both, while the installed menu.txd next to the .tmp file stays.
        put(game, "texdb/gta3/old.txd.part", "x");
        put(game, "texdb/menu/menu.txd.tmp", "x");
        tap(R.id.repair_btn_clean);
        awaitStatus("Limpeza concluída");
        assertTrue(detail(), detail().endsWith(": 2"));
        assertFalse(new File(game, "texdb/menu/menu.txd.tmp").exists());
        assertSameFile("texdb/menu/menu.txd");
    }

    @Test
    public void aFileWhoseShaDoesNotMatchIsNotInstalled() throws Exception {
        put(game, "SAMP/samp.img", "samp archive");
        put(game, "texdb/gta3/gta3.txd", "gta3 textures");
        // server.damage on menu.txd makes its download fail the sha256 check. Only 2 of 3 files
        // are corrected, menu.txd stays absent, and the staging folder is still removed.
        server.damage("texdb/menu/menu.txd");
        tap(R.id.repair_btn_full);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus("Concluído com pendências");
        assertTrue(detail(), detail().startsWith("Corrigidos: 2  |  Falhas: 1"));
        assertTrue(detail(), detail().contains("texdb/menu/menu.txd — ausente"));
        assertFalse(new File(game, "texdb/menu/menu.txd").exists());
        assertFalse(new File(game, ".downloads/repair").exists());
    }

    @Test
    public void cancelEndsAStalledDownloadAfterTheStallWarning() throws Exception {
        server.stallAfter(4);
        tap(R.id.repair_btn_full);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stall warning needs time to pass. Each turn moves the main looper clock by one
        // second and sleeps 200 ms of real time so the download thread can run; 20 real seconds
        // bound the whole wait.
        long end = System.currentTimeMillis() + 20_000;
        while (!detail().contains("Sem receber dados há")) {
            if (System.currentTimeMillis() > end) fail("no stall warning: " + detail());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(200);
        }
        // The transfer stalls before any data is counted, so the detail shows the first file with
        // 0.0 of 0.0 MB.
        assertTrue(detail(), detail().startsWith("SAMP/samp.img\n0.0 / 0.0 MB"));
        // Cancel shows "Cancelando..." at once, but the job ends only after server.release frees
        // the held response. After that, the partial samp.img and the staging folder are gone and
        // the buttons are enabled again.
        tap(R.id.repair_btn_cancel);
        assertEquals("Cancelando...", status());
        server.release();
        awaitStatus("Cancelado");
        assertFalse(new File(game, "SAMP/samp.img").exists());
        assertFalse(new File(game, ".downloads/repair").exists());
        assertTrue(settings.findViewById(R.id.repair_btn_verify).isEnabled());
    }

    @Test
    public void pathsOutsideTheGameFolderAreRefused() throws Exception {
        // A listed path that climbs out with ".." stops verification with status Erro, and the
        // PathSafety message becomes the detail.
        server.announce("texdb/../../outside.txd", 3);
        tap(R.id.repair_btn_verify);
        awaitStatus("Erro");
        assertEquals("segmento '..' no caminho: texdb/../../outside.txd", detail());

        File base = tmp.newFolder("base");
        // Each of these is refused: an absolute path, a backslash, a drive letter, an empty
        // segment, a "." segment and the empty string.
        for (String bad : new String[] {"/etc/passwd", "a\\b", "C:/x", "a//b", "./a", ""}) {
            try {
                PathSafety.resolveInside(base, bad);
                fail(bad);
            } catch (PackException expected) { }
        }
        // The link inside base points to a folder outside it. The path text looks clean, but
        // resolving it leaves base, so it is refused with the "fora do diretorio" message.
        File outside = tmp.newFolder("outside");
        Files.createSymbolicLink(new File(base, "link").toPath(), outside.toPath());
        try {
            PathSafety.resolveInside(base, "link/x.txd");
            fail("symlink escape");
        } catch (PackException e) {
            assertEquals("fora do diretorio de destino: link/x.txd", e.getMessage());
        }
        // A plain relative path resolves to the same File as new File(base, path).
        assertEquals(new File(base, "texdb/a.txd"), PathSafety.resolveInside(base, "texdb/a.txd"));
    }

    @Test
    public void texturesOfOtherGpusAreSkippedAndARepairNeedsRoomForTheBiggestFile() throws Exception {
        // Two GPU-specific variants of gta3.txd join the server list. With gpu_type 2 saved, the
        // etc variant counts as an absent file, and the dxt variant is left out and counted as
        // skipped.
        put(served, "texdb/gta3/gta3.dxt.txd", "dxt");
        put(served, "texdb/gta3/gta3.etc.txd", "etc");
        // commit() writes synchronously, so the preference is stored before verification reads it.
        settings.getSharedPreferences("com.meldarex.mobile", 0).edit().putInt("gpu_type", 2).commit();
        tap(R.id.repair_btn_verify);
        awaitStatus("Verificação concluída");
        assertTrue(detail(), detail().contains("texdb/gta3/gta3.etc.txd — ausente"));
        assertFalse(detail(), detail().contains("gta3.dxt.txd"));
        assertTrue(detail(), detail().contains("1 arquivo(s) de outra GPU ignorados"));
        // Dismisses the prompt about the absent file, so the next dialog lookup finds the
        // full-download confirm.
        ShadowDialog.getLatestDialog().dismiss();

        // 10 free blocks of 4096 bytes are 40960 bytes, which shows as 0 MB in whole megabytes.
        // The full download stops before writing anything, so no texdb folder appears.
        ShadowStatFs.registerStats(game, 100, 10, 10); // 40 KiB free
        tap(R.id.repair_btn_full);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStatus("Erro");
        assertEquals("espaco insuficiente: livre 0 MB, necessario 100 MB", detail());
        assertFalse(new File(game, "texdb").exists());
    }

    /**
     * Runs the main looper after the click so that work posted by the click finishes before the
     * test reads any view.
     */
    private void tap(int id) {
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String status() {
        return ((TextView) settings.findViewById(R.id.repair_status)).getText().toString();
    }

    private String detail() {
        return ((TextView) settings.findViewById(R.id.repair_detail)).getText().toString();
    }

    private void awaitStatus(String want) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        // The verify button must be enabled as well as the status matching. This way a status set
        // while the job still keeps the buttons disabled does not end the wait early.
        while (!(want.equals(status()) && settings.findViewById(R.id.repair_btn_verify).isEnabled())) {
            if (System.currentTimeMillis() > end) fail("status " + status() + ": " + detail());
            // The sleep lets background threads progress; idle then runs the UI updates they
            // posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Compares the whole byte contents and uses the relative path as the failure message.
     */
    private void assertSameFile(String path) throws Exception {
        assertArrayEquals(path, Files.readAllBytes(new File(served, path).toPath()),
                Files.readAllBytes(new File(game, path).toPath()));
    }

    /**
     * Creates the parent folders first, so a nested path such as texdb/gta3/gta3.txd can be
     * written in one call.
     */
    private static void put(File root, String path, String text) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
