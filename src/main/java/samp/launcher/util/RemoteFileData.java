package samp.launcher.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One file of the game's data, from the file list the update server sends:
 * {"files":[{"path":"SAMP/settings.ini","url":"https://host/SAMP/settings.ini","size":123,"gpu":"all"}]}
 * "path" is relative to the game folder, "url" is the absolute download address, "size" is in
 * bytes, and "gpu" ("all", "dxt", "pvr" or "etc") may be left out or null, meaning "all".
 */
public class RemoteFileData {
    private final String path;
    private final String name;
    private final String url;
    private final long size;
    private final String gpu;

    private RemoteFileData(String path, String url, long size, String gpu) {
        this.path = path;
        this.name = path.substring(path.lastIndexOf('/') + 1);
        this.url = url;
        this.size = size;
        this.gpu = gpu;
    }

    /** Reads the "files" array; throws JSONException if it or an entry is missing or malformed. */
    public static ArrayList<RemoteFileData> getListByJson(JSONObject json) throws JSONException {
        JSONArray files = json.getJSONArray("files");
        ArrayList<RemoteFileData> list = new ArrayList<>(files.length());
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            String path = file.getString("path");
            if (path.isEmpty() || path.endsWith("/")) {
                throw new JSONException("File " + i + " has no file name in its path: \"" + path + "\"");
            }
            String gpu = file.isNull("gpu") ? "all" : file.getString("gpu");
            list.add(new RemoteFileData(path, file.getString("url"), file.getLong("size"), gpu));
        }
        return list;
    }

    /** Path relative to the game folder, e.g. "SAMP/settings.ini". */
    public String getPath() {
        return path;
    }

    /** The file name: the last segment of the path. */
    public String getName() {
        return name;
    }

    /** Absolute download URL. */
    public String getUrl() {
        return url;
    }

    /** Size in bytes. */
    public long getSize() {
        return size;
    }

    /** "all", "dxt", "pvr" or "etc". */
    public String getGpu() {
        return gpu;
    }
}
