/*
 * Probes the device GPU through a throwaway offscreen OpenGL ES context and picks a texture
 * variant from what it finds. run() makes an 8x8 pbuffer context, reads the driver strings and
 * extensions, test-uploads each compressed format in FORMATS, and then releases every EGL object
 * in its finally block. After that it passes the results to Diagnostics. When external storage is
 * present, chooseVariant decides between "dxt" and "etc2" and save writes the results as JSON. All
 * probe output is gathered in one Result, whose line field holds a readable summary that is logged
 * at the end.
 */
package com.meldarex.mobile.launcher;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class GpuProbe {

    private static final String TAG = "CRMP-Gpu";
    /**
     * Each of these paths is resolved against the app's external files directory, not used as an
     * absolute path.
     */
    public static final String FILE = "SAMP/gpu.json";
    public static final String VARIANT_FILE = "SAMP/texvariant";
    public static final String BROKEN_FILE = "SAMP/texvariant_broken";

    // { GL compressed internal format, byte size of an 8x8 image }
    private static final int[][] FORMATS = {
            { 33776, 32 },
            { 33779, 64 },
            { 35986, 32 },
            { 36196, 32 },
            { 37492, 32 },
            { 37494, 32 },
            { 37496, 64 },
            { 37808, 64 },
    };

    /**
     * Names are matched to FORMATS by index, so the two arrays must keep the same order and
     * length.
     */
    private static final String[] FORMAT_NAMES = {
            "DXT1", "DXT5", "ATC", "ETC1", "ETC2", "ETC2A1", "ETC2_EAC", "ASTC4x4"
    };

    /**
     * Mutable holder for probe output; its defaults ("dxt" variant, "?" version, empty strings)
     * are what callers get for any step that fails or never runs.
     */
    public static final class Result {
        public String renderer = "";   public String vendor = "";
        public String version  = "";   public String gles = "?";
        public boolean s3tc, atc, pvr;
        public String texpath = "?";
        public String texformat = "?";
        public String upload = "";
        public String formats = "";
        public boolean etc2;
        public String variant = "dxt";
        public String variantWhy = "";
        public String line = "GPU: не определен";
    }

    private GpuProbe() {}

    public static Result run(Context ctx) {
        Result r = new Result();
        EGLDisplay dpy = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface sfc = EGL14.EGL_NO_SURFACE;
        try {
            dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] ver = new int[2];
            if (!EGL14.eglInitialize(dpy, ver, 0, ver, 1)) throw new IllegalStateException("eglInitialize");

            // Try a GLES3 context first, then fall back to GLES2.
            int[][] cfgs = {
                    { EGLExt.EGL_OPENGL_ES3_BIT_KHR, 3 },
                    { EGL14.EGL_OPENGL_ES2_BIT,      2 },
            };
            // The loop stops at the first config that yields a context, a surface and a successful
            // eglMakeCurrent, so GLES3 wins whenever it works.
            for (int i = 0; i < cfgs.length && context == EGL14.EGL_NO_CONTEXT; i++) {
                EGLConfig[] cfs = new EGLConfig[1]; int[] n = new int[1];
                int[] attrs = {
                        EGL14.EGL_RENDERABLE_TYPE, cfgs[i][0],
                        EGL14.EGL_SURFACE_TYPE,    EGL14.EGL_PBUFFER_BIT, EGL14.EGL_NONE,
                };
                if (!EGL14.eglChooseConfig(dpy, attrs, 0, cfs, 0, 1, n, 0) || n[0] < 1) continue;
                EGLContext c = EGL14.eglCreateContext(dpy, cfs[0], EGL14.EGL_NO_CONTEXT,
                        new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, cfgs[i][1], EGL14.EGL_NONE }, 0);
                if (c == null || c == EGL14.EGL_NO_CONTEXT) continue;
                EGLSurface s = EGL14.eglCreatePbufferSurface(dpy, cfs[0],
                        new int[] { EGL14.EGL_WIDTH, 8, EGL14.EGL_HEIGHT, 8, EGL14.EGL_NONE }, 0);
                // If either surface creation or making the context current fails, both objects are
                // destroyed here so a later attempt does not leak them.
                if (s == null || s == EGL14.EGL_NO_SURFACE
                        || !EGL14.eglMakeCurrent(dpy, s, s, c)) {
                    if (s != null && s != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, s);
                    EGL14.eglDestroyContext(dpy, c);
                    continue;
                }
                context = c; sfc = s;
            }
            if (context == EGL14.EGL_NO_CONTEXT) throw new IllegalStateException("нет контекста GLES");

            r.renderer = str(GLES20.glGetString(GLES20.GL_RENDERER));
            r.vendor   = str(GLES20.glGetString(GLES20.GL_VENDOR));
            r.version  = str(GLES20.glGetString(GLES20.GL_VERSION));
            // For example, "OpenGL ES 3.2 V@0502" gives "3.2"; if the version string has no match,
            // the result is "?".
            r.gles     = glesOf(r.version);

            String ext = str(GLES20.glGetString(GLES20.GL_EXTENSIONS));
            r.s3tc = ext.contains("GL_EXT_texture_compression_dxt1")
                  || ext.contains("GL_EXT_texture_compression_s3tc");
            r.atc  = ext.contains("GL_AMD_compressed_ATC_texture");
            r.pvr  = ext.contains("GL_IMG_texture_compression_pvrtc");
            // S3TC takes priority over ATC; with neither, texpath is "cpu16". texformat is worked
            // out separately: PVR wins, so a device with only ATC reports texformat "DXT".
            r.texpath = r.s3tc ? "s3tc" : (r.atc ? "atc" : "cpu16");
            r.texformat = r.pvr ? "PVR" : (!r.s3tc && !r.atc ? "ETC" : "DXT");

            StringBuilder up = new StringBuilder();
            boolean[] supported = new boolean[FORMATS.length];
            for (int i = 0; i < FORMATS.length; i++) {
                if (i > 0) up.append(", ");
                supported[i] = tryUpload(FORMATS[i][0], FORMATS[i][1]);
                up.append(FORMAT_NAMES[i]).append(' ').append(supported[i] ? "да" : "нет");
            }
            // Indexes 4 and 6 are ETC2 and ETC2_EAC in FORMAT_NAMES. Both uploads must succeed,
            // and the major version must be a digit from 3 to 9, so a gles of "?" or "2.0" leaves
            // etc2 false.
            r.etc2 = supported[4] && supported[6] && !r.gles.isEmpty() && r.gles.charAt(0) >= '3' && r.gles.charAt(0) <= '9';
            r.upload = up.toString();
            r.formats = compressedFormats();

            r.line = "GPU: " + r.renderer + " (GLES " + r.gles + ")"
                    + "\nПуть текстур: " + r.texpath + "  (S3TC " + yn(r.s3tc)
                    + ", ATC " + yn(r.atc) + ", PVR " + yn(r.pvr) + ")"
                    + "\nПоддержка по факту: " + r.upload
                    + "\nСписок форматов драйвера: " + r.formats;
        } catch (Throwable t) {
            r.line = "GPU: ошибка опроса (" + t + ")";
            Log.w(TAG, "проба видеочипа: " + t);
        } finally {
            try {
                if (dpy != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    if (sfc != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(dpy, sfc);
                    if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(dpy, context);
                    EGL14.eglTerminate(dpy);
                }
            } catch (Throwable ignored) { }
        }
        // These calls also run after a failed probe, and then pass the Result defaults.
        Diagnostics.setGpu(r.renderer);
        Diagnostics.setTextureFormat(r.texformat);
        Diagnostics.setTexPath(r.texpath);
        Diagnostics.setGles(r.gles);

        // getExternalFilesDir returns null when shared storage is unavailable. In that case the
        // variant stays "dxt" and nothing is written.
        File base = ctx.getExternalFilesDir(null);
        if (base != null) {
            r.variant = chooseVariant(ctx, base, r);
            r.line += "\nВариант текстур: " + r.variant
                    + (r.variantWhy.isEmpty() ? "" : " (" + r.variantWhy + ")");
            save(base, r);
            r.line += "\nКеш: " + TexdbFormat.apply(base, "dxt");
        }
        Log.i(TAG, r.line.replace('\n', ' '));
        return r;
    }

    private static void save(File base, Result r) {
        try {
            JSONObject j = new JSONObject();
            j.put("renderer", r.renderer);
            j.put("vendor",   r.vendor);
            j.put("version",  r.version);
            j.put("gles",     r.gles);
            j.put("s3tc",     r.s3tc);
            j.put("atc",      r.atc);
            j.put("pvr",      r.pvr);
            j.put("texpath",  r.texpath);
            j.put("texformat",r.texformat);
            j.put("upload",   r.upload);
            j.put("formats",  r.formats);
            j.put("etc2",     r.etc2);
            j.put("texvariant_want", r.variant);
            j.put("time",     System.currentTimeMillis());
            File f = new File(base, FILE);
            File d = f.getParentFile();
            // A directory that cannot be created makes save return without a log entry.
            if (d != null && !d.isDirectory() && !d.mkdirs()) return;
            FileOutputStream out = new FileOutputStream(f);
            try { out.write(j.toString().getBytes("UTF-8")); }
            finally { out.close(); }
        } catch (Throwable t) {
            Log.w(TAG, FILE + " не записан: " + t);
        }
    }

    static String chooseVariant(Context ctx, File base, Result r) {
        // The checks run in order. S3TC or ATC support forces "dxt" even when ETC2 uploads work. A
        // missing ETC2 result also gives "dxt". Only then is the broken-marker file considered.
        if (r.s3tc || r.atc) { r.variantWhy = r.s3tc ? "S3TC" : "ATC"; return "dxt"; }
        if (!r.etc2) { r.variantWhy = "нет ETC2"; return "dxt"; }
        File broken = new File(base, BROKEN_FILE);
        if (broken.exists()) {
            long stamp = 0L;
            try {
                // If the package lookup throws, stamp stays 0. Any existing marker then counts as
                // current, because its lastModified is at least 0.
                stamp = ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0).lastUpdateTime;
            } catch (Throwable ignored) { }
            // A marker older than the last app update is stale and gets dropped.
            if (broken.lastModified() >= stamp) {
                // The marker's text, up to 200 bytes, is shown as the reason.
                r.variantWhy = "игра не рисует etc2: " + readSmall(broken);
                return "dxt";
            }
            // Once a stale marker is deleted, the code falls through and chooses "etc2" again.
            if (!broken.delete()) Log.w(TAG, BROKEN_FILE + " не удалён");
        }
        r.variantWhy = "ETC2 без распаковки процессором";
        return "etc2";
    }

    private static String readSmall(File f) {
        try {
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[200];
                // A single read is made, so the string can be shorter than the file. An empty file
                // gives an empty reason.
                int n = in.read(buf);
                return n > 0 ? new String(buf, 0, n, "UTF-8").trim() : "";
            } finally { in.close(); }
        } catch (Throwable t) {
            return "?";
        }
    }

    private static boolean tryUpload(int fmt, int imageSize) {
        try {
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
            // Pending error flags are drained first, so the glGetError after the upload reports
            // only this upload.
            while (GLES20.glGetError() != GLES20.GL_NO_ERROR) { }
            // The buffer is a zero-filled direct buffer of exactly the table size for an 8x8
            // image. A driver that rejects the format or the size sets an error, which counts as
            // unsupported.
            GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, 0, fmt, 8, 8, 0, imageSize,
                    ByteBuffer.allocateDirect(imageSize));
            int err = GLES20.glGetError();
            GLES20.glDeleteTextures(1, tex, 0);
            return err == GLES20.GL_NO_ERROR;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String compressedFormats() {
        try {
            int[] n = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, n, 0);
            int count = n[0];
            // Drivers that list no compressed formats produce the word "пусто" rather than an
            // empty string.
            if (count <= 0) return "пусто";
            int[] fmts = new int[count];
            GLES20.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, fmts, 0);
            StringBuilder sb = new StringBuilder();
            // At most 32 formats are shown, as space-separated lowercase hex, so the summary stays
            // short even on drivers with long lists.
            for (int i = 0; i < count && i < 32; i++) {
                if (i > 0) sb.append(' ');
                sb.append(Integer.toHexString(fmts[i]));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "не прочитан";
        }
    }

    static String glesOf(String version) {
        if (version == null) return "?";
        // The lazy run of letters, spaces and hyphens skips profile tags, so "OpenGL ES-CM 1.1"
        // yields "1.1".
        Matcher m = Pattern.compile("OpenGL ES[- A-Za-z]*?(\\d+\\.\\d+)").matcher(version);
        return m.find() ? m.group(1) : "?";
    }

    /**
     * GL string queries can return null, and this turns null into an empty string so contains()
     * and concatenation are safe to call.
     */
    private static String str(String s) { return s == null ? "" : s; }
    private static String yn(boolean b) { return b ? "да" : "нет"; }
}
