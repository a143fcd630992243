/*
 * Shared launcher helpers: keeping SAMP/settings.ini under Config.GAME_PATH present with a default
 * name and server fields, building paths from Config, formatting byte sizes, and reading text from
 * streams or URLs. updateServerSettings calls ensureSettingsFile so the file exists before ini4j
 * loads it. getStringOutputByURL fetches on a worker thread and turns the body into text through
 * inputStreamToString.
 */
package samp.launcher.util;

import com.meldarex.mobile.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class Utils {
	public enum GPUType {
            NONE,
            DXT,
            PVR,
            ETC
          }
	/**
	 * Static and mutable; it starts as NONE until some caller assigns it.
	 */
	public static GPUType GPU_TYPE = GPUType.NONE;
	/**
	 * Creates missing parent folders and an empty file. It then writes client.name = Player when
	 * that key is absent or only whitespace, and leaves an existing name alone.
	 */
	public static void ensureSettingsFile() {
		try {
			java.io.File f = new java.io.File(Config.GAME_PATH + "SAMP/settings.ini");
			if(!f.exists()) {
				java.io.File dir = f.getParentFile();
				if(dir != null && !dir.exists()) dir.mkdirs();
				f.createNewFile();
			}
			java.io.File lf = new java.io.File(Config.GAME_PATH + "SAMP/settings.ini");
			org.ini4j.Wini data = new org.ini4j.Wini(lf);
			String name = data.get("client", "name");
			if(name == null || name.trim().isEmpty()) {
				data.put("client", "name", "Player");
				data.store();
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	public static void updateServerSettings(String host, int port, String password) {
		try {
			java.io.File f = new java.io.File(Config.GAME_PATH + "SAMP/settings.ini");
			ensureSettingsFile();
			org.ini4j.Wini data = new org.ini4j.Wini(f);
			// The host is stored encoded by encryptOneWay, the port as a number, and a null
			// password as an empty string. Other keys in the file are kept.
			data.put("client", "host", encryptOneWay(host));
			data.put("client", "port", port);
			data.put("client", "password", password == null ? "" : password);
			data.store();
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * XORs each char with the key char at i mod 5 and appends the result as upper-case hex. For
	 * example, 'A' (0x41) at index 0 with 'K' (0x4B) gives 0x0A, written "0A". Chars below 256
	 * give two digits each, and null becomes an empty string.
	 */
	private static String encryptOneWay(String input) {
		if(input == null) return "";
		// XOR with a fixed key and hex-encode
		char[] key = new char[]{'K','E','Y','_','X'};
		StringBuilder out = new StringBuilder();
		for(int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			int e = c ^ key[i % key.length];
			out.append(String.format("%02X", e));
		}
		return out.toString();
	}

	public static File getExternalDir() {
		return new File(Config.GAME_PATH);
	}
	public static File getExternalDirApk() {
		return new File(Config.PATH_DOWNLOADS);
	}

	public static String convertBytesToString(long byte_count) {
		// Values from -999 to 999 are printed as plain bytes.
		if (-1000 < byte_count && byte_count < 1000) {
			return byte_count + " B";
		}
		CharacterIterator ci  = new StringCharacterIterator("kMGTPE");
		// Each pass divides by 1000 and moves to the next prefix. The 999_950 bound moves up early
		// for values that would otherwise print as 1000.0. For example, 1,234,567 takes one pass
		// to give 1234 and M, printed as 1.2 MB, while 1,500 skips the loop and prints 1.5 kB.
		while ((byte_count <= -999_950 || byte_count >= 999_950)) {
			byte_count /= 1000;
			ci.next();
		}
		return String.format("%.1f %cB", byte_count / 1000.0, ci.current());
	}

	/**
	 * Reads UTF-8 lines and ends each with '\n', so CRLF becomes LF and a trailing newline is
	 * added. Any exception is printed and the text read so far is returned.
	 */
	public static String InputStreamToString(InputStream is) {
		StringBuilder	out = new StringBuilder();
		try {
			InputStreamReader in = new InputStreamReader(is, StandardCharsets.UTF_8);
			BufferedReader reader = new BufferedReader(in, 8192);
			for (;;) {
				String s = reader.readLine();
				if (s == null) {
					break;
				}
				out.append(s).append('\n');
			}
			reader.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return out.toString();
	}

	public static String getStringOutputByURL(final String url) throws Exception {
		android.util.Log.d("Utils", "getStringOutputByURL: " + url);
		// One-element arrays let the anonymous Runnable write results back, since captured locals
		// must be effectively final. Status 0 means running, 1 success and 2 failure.
		final int fetch_is_made[] = new int[] {0};
		final String response[] = new String[] {""};

		Thread thrd = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL			u;
					u = new URL(url);
					URLConnection conn = u.openConnection();
					conn.setConnectTimeout(10000); // 10 seconds timeout
					conn.setReadTimeout(10000);    // 10 seconds read timeout
					response[0] = inputStreamToString(conn.getInputStream());
					
					fetch_is_made[0] = 1;
				}
				catch (Exception ex) {
					android.util.Log.e("Utils", "Error fetching URL: " + url, ex);
					ex.printStackTrace();
					fetch_is_made[0] = 2;
				}
			}
		});
		thrd.start();
		int count = 0;
		// The caller blocks, polling every 30 ms until the worker ends and logging about every 3 s
		// (100 polls). An interrupt is printed and the wait goes on.
		while (thrd.isAlive()) {
			try {
				Thread.sleep(30);
				count++;
				if (count % 100 == 0) android.util.Log.d("Utils", "Waiting for URL... " + (count * 30) + "ms");
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		// Any outcome other than success, including a worker failure, surfaces as a generic
		// Exception.
		if (fetch_is_made[0] != 1) {
			throw new Exception("URL data error!");
		}
		android.util.Log.d("Utils", "getStringOutputByURL success. Length: " + (response[0] != null ? response[0].length() : "null"));
		return response[0];
	}

	/**
	 * Unlike InputStreamToString, this uses the platform default charset, closes the reader even
	 * on error, and passes IOException to the caller.
	 */
	public static String inputStreamToString(InputStream inputStream) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		StringBuilder response = new StringBuilder();
		try {
			while ((line = in.readLine()) != null) {
				response.append(line).append('\n');
			}
		} finally {
			in.close();
		}
		return response.toString();
	}
}
