/*
 * Shows a local HTML clothing page in a full-screen transparent WebView laid over the activity,
 * and turns the JSON messages that page posts through a JavaScript bridge into slash commands
 * passed to native code. show looks up the HTML under the app's external files directory, builds
 * the WebView once, loads the file and makes the overlay visible; hide and setPaused only change
 * visibility. isShow records whether the overlay is open, and pausedByGame records whether a pause
 * alone hid it, so that unpausing can restore it. Bridge.postMessage parses each message, builds a
 * command with buildCommand, sends it through sendCommand, and hides the overlay on a close
 * action.
 */
package com.meldarex.mobile.game.ui;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Ponte entre o ROUPAS.HTML (numa WebView sobreposta ao jogo) e os comandos /roupas.
 */
public class ClothesUI {
    private static final String TAG = "ClothesUI";
    public static final String HTML_PATH = "SAMP/NET/ROUPAS.HTML";
    private final Activity activity;
    private FrameLayout root;
    private WebView web;
    private boolean pausedByGame;
    public boolean isShow;

    public ClothesUI(Activity activity) { this.activity = activity; }

    /**
     * Builds the views once, and later calls return early, so the settings and the bridge are
     * registered only on the first show. The container starts GONE and is added over the activity
     * content at match-parent size (-1, -1).
     */
    private void ensureCreated() {
        if (web != null) return;
        web = new WebView(activity);
        web.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        web.setOverScrollMode(android.view.View.OVER_SCROLL_NEVER);
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setBlockNetworkLoads(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // Exposes Bridge to page scripts as window.nativeBridge; only methods annotated with
        // @JavascriptInterface are callable from there.
        web.addJavascriptInterface(new Bridge(), "nativeBridge");
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation the page starts, so the WebView stays on the
            // loaded file.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return true;
            }
        });
        root = new FrameLayout(activity);
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));
        root.setVisibility(android.view.View.GONE);
        activity.addContentView(root, new ViewGroup.LayoutParams(-1, -1));
    }

    /**
     * Returns the exact-case path first, and otherwise the first file in SAMP/NET whose name
     * matches ROUPAS.HTML ignoring case. It returns null when the external directory is
     * unavailable, the folder is missing (listFiles gives null), or nothing matches.
     */
    private File findHtml() {
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) return null;
        File exact = new File(dir, HTML_PATH);
        if (exact.isFile()) return exact;

        // Aceita ROUPAS.HTML com qualquer caixa, mas so dentro de SAMP/NET.
        File[] candidates = new File(dir, "SAMP/NET").listFiles();
        if (candidates != null) for (File c : candidates)
            if (c.isFile() && c.getName().equalsIgnoreCase("ROUPAS.HTML")) return c;
        return null;
    }

    public void show() {
        // Views and the WebView must be touched on the UI thread, and show may be called from any
        // thread.
        activity.runOnUiThread(() -> {
            File html = findHtml();
            // A missing file only produces a toast and a log with the expected path; isShow is
            // left unchanged.
            if (html == null) {
                File base = activity.getExternalFilesDir(null);
                Toast.makeText(activity, "ROUPAS.HTML nao encontrado em " + base + "/" + HTML_PATH, Toast.LENGTH_LONG).show();
                Log.e(TAG, "arquivo nao encontrado: " + base + "/" + HTML_PATH);
                return;
            }
            ensureCreated();
            // The page is reloaded on every show, so its state starts fresh on each open.
            web.loadUrl(Uri.fromFile(html).toString());
            root.setVisibility(android.view.View.VISIBLE);
            root.bringToFront();
            web.requestFocus();
            isShow = true;
            pausedByGame = false;
        });
    }

    public void hide() {
        activity.runOnUiThread(() -> {
            // root is still null if show never built the views; the flags are reset either way.
            if (root != null) root.setVisibility(android.view.View.GONE);
            isShow = false;
            pausedByGame = false;
        });
    }

    /**
     * Esconde APENAS a tela (nao seta isShow=false); restaura ao despausar
     * se ainda estava aberta.
     */
    public void setPaused(boolean paused) {
        // There is nothing to hide until the first successful show has built root.
        if (root == null) return;
        // Pausing hides only an open overlay and remembers that it did. Unpausing restores only
        // what that pause hid, so an overlay closed in the meantime stays hidden.
        if (paused && isShow) {
            root.setVisibility(android.view.View.GONE);
            pausedByGame = true;
        } else if (!paused && pausedByGame) {
            root.setVisibility(android.view.View.VISIBLE);
            pausedByGame = false;
        }
    }

    /**
     * Fixed order of the index arguments appended to /roupas_salvar, one per category.
     */
    private static final String[] LOOK_ORDER = {
            "roupas","cabelos","pele","calcas","bermudas","bones","tenis"};
    /**
     * Only 1 to 16 lowercase ASCII letters or underscores pass, so a category string cannot insert
     * spaces or extra arguments into a command.
     */
    private static final java.util.regex.Pattern SAFE_ID = java.util.regex.Pattern.compile("^[a-z_]{1,16}$");

    private static String safeId(String value) {
        return value != null && SAFE_ID.matcher(value).matches() ? value : null;
    }

    /**
     * Maps an action name to a command string. It returns null for unknown actions or for a
     * category that fails safeId, and in that case nothing is sent. Missing indexes default to 0;
     * for example {"action":"item_selected","category":"bones","index":3} gives "/roupas_item
     * bones 3".
     */
    private static String buildCommand(String type, JSONObject data) {
        switch (type) {
            case "purchase_request": {
                String category = safeId(data.optString("category"));
                return category == null ? null : "/roupas_comprar " + category + " " + data.optInt("index", 0);
            }
            case "item_selected": {
                String category = safeId(data.optString("category"));
                return category == null ? null : "/roupas_item " + category + " " + data.optInt("index", 0);
            }
            case "category_changed": {
                String category = safeId(data.optString("category"));
                return category == null ? null : "/roupas_cat " + category;
            }
            case "skin_tone_selected":
                return "/roupas_pele " + data.optInt("index", 0);
            case "save_look": {
                JSONObject selections = data.optJSONObject("selections");
                // Without a selections object the command has no arguments. With one, all seven
                // indexes are appended and missing ones count as 0, so {"roupas":2} gives
                // "/roupas_salvar 2 0 0 0 0 0 0".
                if (selections == null) return "/roupas_salvar";
                StringBuilder command = new StringBuilder("/roupas_salvar");
                for (String category : LOOK_ORDER) command.append(' ').append(selections.optInt(category, 0));
                return command.toString();
            }
            case "preview":
                // true maps to 1, while false or a missing key maps to 0.
                return "/roupas_previa " + (data.optBoolean("enabled", false) ? 1 : 0);
            case "close":
                return "/roupas_fechar";
            default:
                return null;
        }
    }

    // Cada acao do HTML vira um comando /roupas enviado pelo sendCommand (JNI abaixo).
    private class Bridge {
        /**
         * Page JavaScript calls this on a WebView background thread rather than the UI thread;
         * hide posts its own work to the UI thread.
         */
        @JavascriptInterface
        public void postMessage(String json) {
            try {
                JSONObject o = new JSONObject(json);
                // A missing action becomes "", which falls to the default case, so no command is
                // sent.
                String type = o.optString("action", "");
                String command = buildCommand(type, o);
                if (command != null) {
                    // The command is encoded as ISO-8859-1 before the native call; it holds only
                    // safe ids, digits, spaces and the command names.
                    sendCommand(command.getBytes(StandardCharsets.ISO_8859_1));
                    Log.d(TAG, "toque -> " + command);
                }
                // For close, the /roupas_fechar command is sent first and the overlay is hidden
                // afterwards.
                if (type.equals("close")) ClothesUI.this.hide();
            } catch (Exception e) {
                Log.e(TAG, "mensagem invalida do HTML: " + json, e);
            }
        }
    }

    /**
     * Declared native, so each call goes to the JNI implementation bound to this class.
     */
    native void sendCommand(byte[] command);
}
