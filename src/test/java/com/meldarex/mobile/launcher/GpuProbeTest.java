/*
 * Checks GpuProbe, chooseVariant, glesOf, TexdbFormat.apply and Diagnostics against Robolectric's
 * graphics stack and against capability results built by hand. The texdb tests lay files out under
 * the app's external files dir, then read back the sorted names and contents to see which file
 * became the target format and which stayed. chooseVariant is tested through its three capability
 * flags and through a broken-mark file whose modification time is compared with the package's last
 * update time. The Diagnostics test resets the private static sProbed flag by reflection, so the
 * loading path from gpu.json runs even if a probe already ran in this process.
 */
package com.meldarex.mobile.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The GPU probe, the texture variant it chooses, gpu.json, the texdb renaming and Diagnostics. */
@RunWith(RobolectricTestRunner.class)
public class GpuProbeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root for the texdb tree and gpu.json.
     */
    private final File base = app.getExternalFilesDir(null);

    /**
     * Creates missing parent folders, writes UTF-8 text and returns the file so a test can change
     * its timestamp.
     */
    private File file(String path, String text) throws Exception {
        File f = new File(base, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Sorted because File.list gives no fixed order.
     */
    private String[] texdb(String db) {
        String[] names = new File(base, "texdb/" + db).list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void probeWritesGpuJsonFillsDiagnosticsAndRenamesTheTexdbToDxt() throws Exception {
        // gta3 gets a .dat from etc and from pvr, a .toc only from pvr and a .tmb already in dxt,
        // so the three dxt files must come from different sources.
        file("texdb/gta3/gta3.etc.dat", "etc");
        file("texdb/gta3/gta3.pvr.dat", "pvr");
        file("texdb/gta3/gta3.pvr.toc", "pvr");
        file("texdb/gta3/gta3.dxt.tmb", "dxt");
        file("texdb/gta3/gta3.etc2.dat", "etc2");

        GpuProbe.Result r = GpuProbe.run(app);

        // Robolectric's GL answers no renderer and no extensions: no S3TC/ATC, no ETC2 (GLES unknown)
        assertEquals("dxt", r.variant);
        assertEquals("нет ETC2", r.variantWhy);
        // Reads gpu.json back to check what the probe recorded.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(base, GpuProbe.FILE).toPath()), StandardCharsets.UTF_8));
        assertEquals("dxt", json.getString("texvariant_want"));
        assertEquals("cpu16", json.getString("texpath"));
        assertEquals("ETC", json.getString("texformat"));
        assertFalse(json.getBoolean("etc2"));
        assertEquals("ETC", Diagnostics.lastTextureFormat());
        assertEquals("cpu16", Diagnostics.lastTexPath());
        // etc.dat was renamed before pvr.dat could be, pvr.toc supplied the .toc, and the .tmb was
        // already dxt: 3 dxt files, 2 renamed, 0 missing; pvr.dat and etc2.dat stay.
        assertArrayEquals(new String[] {"gta3.dxt.dat", "gta3.dxt.tmb", "gta3.dxt.toc", "gta3.etc2.dat", "gta3.pvr.dat"}, texdb("gta3"));
        assertEquals("etc", new String(Files.readAllBytes(new File(base, "texdb/gta3/gta3.dxt.dat").toPath()), StandardCharsets.UTF_8));
        assertTrue(r.line, r.line.endsWith("\nВариант текстур: dxt (нет ETC2)\nКеш: баз 1, файлов .dxt: 3 (переименовано 2, отсутствует 0)"));
    }

    /**
     * Local version that compares through Arrays.toString, so a failure prints both name lists.
     */
    private static void assertArrayEquals(String[] expected, String[] actual) {
        assertEquals(Arrays.toString(expected), Arrays.toString(actual));
    }

    /**
     * A result with only the three capability flags set; chooseVariant fills in variantWhy.
     */
    private GpuProbe.Result gpu(boolean s3tc, boolean atc, boolean etc2) {
        GpuProbe.Result r = new GpuProbe.Result();
        r.s3tc = s3tc;
        r.atc = atc;
        r.etc2 = etc2;
        return r;
    }

    @Test
    public void etc2IsChosenOnlyWithoutS3tcOrAtcAndWithoutACurrentBrokenMark() throws Exception {
        // S3TC or ATC keeps dxt even when ETC2 is available; ETC2 alone picks etc2.
        GpuProbe.Result s3tc = gpu(true, true, true);
        assertEquals("dxt", GpuProbe.chooseVariant(app, base, s3tc));
        assertEquals("S3TC", s3tc.variantWhy);
        GpuProbe.Result atc = gpu(false, true, true);
        assertEquals("dxt", GpuProbe.chooseVariant(app, base, atc));
        assertEquals("ATC", atc.variantWhy);
        GpuProbe.Result etc2 = gpu(false, false, true);
        assertEquals("etc2", GpuProbe.chooseVariant(app, base, etc2));
        assertEquals("ETC2 без распаковки процессором", etc2.variantWhy);

        // the game marked etc2 as broken after this build was installed: stay on dxt
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = 1_000_000L;
        File broken = file(GpuProbe.BROKEN_FILE, " black textures \n");
        broken.setLastModified(2_000_000L);
        GpuProbe.Result marked = gpu(false, false, true);
        assertEquals("dxt", GpuProbe.chooseVariant(app, base, marked));
        assertEquals("игра не рисует etc2: black textures", marked.variantWhy);
        // An honoured mark stays on disk.
        assertTrue(broken.exists());

        // a mark older than the last update is dropped and etc2 is tried again
        broken.setLastModified(500_000L);
        assertEquals("etc2", GpuProbe.chooseVariant(app, base, gpu(false, false, true)));
        assertFalse(broken.exists());
    }

    @Test
    public void glesVersionIsReadFromTheDriverString() {
        // The version is the number after "OpenGL ES", with or without a suffix such as -CM; any
        // other string, or null, gives "?".
        assertEquals("3.2", GpuProbe.glesOf("OpenGL ES 3.2 V@0502.0 (GIT@5eaa426)"));
        assertEquals("1.1", GpuProbe.glesOf("OpenGL ES-CM 1.1"));
        assertEquals("?", GpuProbe.glesOf("WebGL 2.0"));
        assertEquals("?", GpuProbe.glesOf(null));
    }

    @Test
    public void texdbTakesTheFirstOtherFormatInOrderAndCountsWhatIsMissing() throws Exception {
        // Without a texdb folder the result is a not-found message rather than counts.
        assertTrue(TexdbFormat.apply(base, "dxt").startsWith("texdb НЕ НАЙДЕН"));

        // samp has no .dat in etc, so one of ps3.dat or unc.dat must be renamed, and dxt.toc is
        // left alone because etc.toc already exists; mobile holds no format files, and the loose
        // file directly in texdb is not a base.
        file("texdb/samp/samp.ps3.dat", "ps3");
        file("texdb/samp/samp.unc.dat", "unc");
        file("texdb/samp/samp.dxt.toc", "dxt");
        file("texdb/samp/samp.etc.toc", "etc");
        file("texdb/mobile/mobile.txt", "list");
        file("texdb/readme.etc.dat", "not a base");
        // Two bases (samp and mobile); samp ends with etc.toc and the renamed etc.dat, 2 files,
        // and the 4 missing files are counted across both bases.
        assertEquals("баз 2, файлов .etc: 2 (переименовано 1, отсутствует 4)", TexdbFormat.apply(base, "etc"));
        assertArrayEquals(new String[] {"samp.dxt.toc", "samp.etc.dat", "samp.etc.toc", "samp.ps3.dat"}, texdb("samp"));
        // The new etc.dat holds the unc content, so unc was taken before ps3.
        assertEquals("unc", new String(Files.readAllBytes(new File(base, "texdb/samp/samp.etc.dat").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(base, "texdb/readme.etc.dat").exists());
    }

    @Test
    public void diagnosticsLoadGpuJsonForACrashReportWhenNoProbeRanInThisProcess() throws Exception {
        // Clears sProbed so ensureLoaded treats the GPU as unknown and reads gpu.json.
        Field probed = Diagnostics.class.getDeclaredField("sProbed");
        probed.setAccessible(true);
        probed.set(null, false);
        // The file's gles is empty, while setGles sets 3.0 first; the check below expects the file
        // not to overwrite it.
        file(GpuProbe.FILE, "{\"renderer\":\"Adreno (TM) 650\",\"texformat\":\"DXT\",\"texpath\":\"s3tc\",\"gles\":\"\"}");
        Diagnostics.setGles("3.0");
        Diagnostics.ensureLoaded(app);
        assertEquals("Adreno (TM) 650", Diagnostics.lastGpu());
        assertEquals("DXT", Diagnostics.lastTextureFormat());
        assertEquals("s3tc", Diagnostics.lastTexPath());
        assertEquals("3.0", Diagnostics.lastGles());

        // once the GPU is known the file is not read again
        file(GpuProbe.FILE, "{\"renderer\":\"Mali-G57\"}");
        Diagnostics.ensureLoaded(app);
        assertEquals("Adreno (TM) 650", Diagnostics.lastGpu());
    }
}
