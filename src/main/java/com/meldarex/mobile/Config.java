/*
 * Holds static app settings: an API address decoded from a hex string by a repeating XOR key,
 * license status messages, and two storage paths. init rewrites PATH_DOWNLOADS from the context's
 * external files directory, so it must run before anything reads that field; until then, or if the
 * walk up the directory tree fails, the hard-coded default stays. GAME_PATH is never changed here.
 */
package com.meldarex.mobile;

import android.content.Context;

import java.io.File;

public class Config {
    private static final String API_URL_ENCRYPTED = ""; 

    public static String getApiUrl() {
        // The address is decoded again on every call; nothing is cached.
        return decryptTwoWay(API_URL_ENCRYPTED);
    }

    // แปลงสตริง hex ทีละ 2 ตัวอักษร แล้ว XOR กับคีย์
    public static String decryptTwoWay(String encryptedHex) {
        if (encryptedHex == null) return "";
        char[] orderKey = {};
        StringBuilder output = new StringBuilder();
        // Each step consumes two hex digits, so pair number i/2 yields one output character; for
        // example the digits at index 14 and 15 form pair 7.
        for (int i = 0; i < encryptedHex.length(); i += 2) {
            String hexPart = encryptedHex.substring(i, i + 2);
            int charVal = Integer.parseInt(hexPart, 16);
            // The key is indexed with the pair number modulo 5, so it repeats every five
            // characters; pair 7 uses key entry 2.
            char decrypted = (char) (charVal ^ orderKey[(i / 2) % 5]);
            output.append(decrypted);
        }
        return output.toString();
    }

    public static final String STR_LICENSE_INVALID = "ไม่พบข้อมูลในระบบ! \nกรุณาตรวจสอบ License Key";
    public static final String STR_LICENSE_EXPIRED = "วันใช้งานของคุณหมดอายุ! \nกรุณาติดต่อแอดมินเพื่อต่ออายุ";
    public static final String STR_LICENSE_BANNED = "คุณถูกระงับการใช้งานถาวร! (BANNED)";
    public static final String LICENSE_KEY = "WORP";
    public static String PATH_DOWNLOADS = "/storage/emulated/0/Android/com.meldarex.mobile/Download/";
    public static String GAME_PATH = "/storage/emulated/0/Android/com.meldarex.mobile/files/";

    /**
     * Derives the shared Download folder by climbing four parents from the external files dir. For
     * /storage/emulated/0/Android/data/<package>/files the steps reach <package>, data, Android
     * and then 0, giving /storage/emulated/0/Download/.
     */
    public static void init(Context context) {
        // ขึ้นไป 4 ระดับจาก external files dir แล้วใช้โฟลเดอร์ Download ในนั้น
        File externalFilesDir = context.getExternalFilesDir(null);
        // A null at any level stops the walk, and PATH_DOWNLOADS keeps its default.
        if (externalFilesDir != null) {
            File androidDir = externalFilesDir.getParentFile(); // com.meldarex.mobile/
            if (androidDir != null) {
                androidDir = androidDir.getParentFile(); // data/
            }
            if (androidDir != null) {
                androidDir = androidDir.getParentFile(); // Android/
            }
            if (androidDir != null) {
                androidDir = androidDir.getParentFile(); // 0/
            }
            if (androidDir != null) {
                File downloadDir = new File(androidDir, "Download");
                if (!downloadDir.exists()) {
                    // The result of mkdirs is not checked, so the path below is assigned even if
                    // the folder could not be created.
                    downloadDir.mkdirs();
                }
                // The trailing slash lets callers append a file name directly.
                PATH_DOWNLOADS = downloadDir.getAbsolutePath() + "/";
            }
        }
    }
}
