/*
 * Runs the launcher's main menu. It mounts an EditFragment for the name field, toggles a nickname
 * help text, opens the settings screen and starts the game activity. While the activity is
 * resumed, a handler on the main looper refreshes the server status every 30 seconds. Each refresh
 * shows a grey checking state, sends a UDP info query on a new thread, and posts either the player
 * counts or an offline label back to the UI thread. The server host and port are read from an INI
 * file in external storage, and the host value is passed through Config.decryptTwoWay before use.
 */
package samp.launcher.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.FragmentTransaction;

import com.meldarex.mobile.Config;
import com.meldarex.mobile.R;
import com.meldarex.mobile.Interface.CustomSettingsActivity;
import com.meldarex.mobile.game.SAMP;

import java.util.Timer;
import java.util.TimerTask;

import samp.launcher.fragment.EditFragment;

public class MainActivity extends AppCompatActivity {

    public AppCompatButton playButton, settingsButton;
    public ImageButton aboutnickname;
    public TextView about_nick;
    public EditText nickname;
    public ImageButton ib_info;

    private TextView serverStatusView;
    private TextView versionView;
    /**
     * Bound to the main looper, so the periodic refresh and the results posted from the query
     * thread both run on the UI thread, where the status TextView may be changed.
     */
    private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Schedules itself again after each run, which gives a 30000 ms cycle. onResume starts the
     * chain and onPause stops it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshServerStatus();
            uiHandler.postDelayed(this, 30000);
        }
    };

	private EditFragment editFragment;

    /**
     * Time in ms of the last back press that did not finish the activity. The starting value 0
     * makes the first press only arm the exit.
     */
    private long quit_time = 0;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
		// The commit runs asynchronously. The fragment is only used later, when the user taps the
		// name field.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		editFragment = new EditFragment();
		transaction.add(R.id.edit_container, editFragment);
		transaction.commit();
        final EditText edittext = findViewById(R.id.edittextname);
		final Animation animScale = AnimationUtils.loadAnimation(this, R.anim.button_click);

        this.playButton = findViewById(R.id.btt_play_game);
        this.settingsButton = findViewById(R.id.btt_setting_game);

        aboutnickname = findViewById(R.id.ib_info);
        // This local shadows the public field of the same name, and the toggle listener below
        // captures the local.
        final TextView about_nick = findViewById(R.id.text_view_info_about_nickname);
        serverStatusView = findViewById(R.id.server_status);
        versionView = findViewById(R.id.version_text);

		edittext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				editFragment.setedittextmain((EditText) view);
			}
		});

		aboutnickname.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            // Switches between VISIBLE and INVISIBLE. INVISIBLE keeps the text's layout space, so
            // the views around it do not shift.
            if(about_nick.getVisibility() == View.VISIBLE)
            {
            about_nick.setVisibility(View.INVISIBLE);
            }else
            {
            about_nick.setVisibility(View.VISIBLE);    
            }
            }
        });

		
        this.settingsButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) 
		{
			v.startAnimation(animScale);
			startActivity(new Intent(MainActivity.this, CustomSettingsActivity.class));
		}
		});

		this.playButton.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
            {
                Toast.makeText(MainActivity.this, "กำลังเริ่มเกมส์", Toast.LENGTH_SHORT).show();
                v.startAnimation(animScale);
				onClickPlay();
            }
		});
		updateVersion();
        }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps a single refresh chain alive if onResume runs again. Posting with
        // no delay refreshes the status every time the screen returns.
        uiHandler.removeCallbacks(refreshRunnable);
        uiHandler.post(refreshRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops further scheduling. A query thread that has already started still posts its result
        // to the handler.
        uiHandler.removeCallbacks(refreshRunnable);
    }

    /**
     * Shows the versionName from the package manager. If the lookup fails, the exception is
     * swallowed and the label keeps its layout text.
     */
    private void updateVersion() {
        try {
            android.content.pm.PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (versionView != null) {
                versionView.setText("Version " + pinfo.versionName);
            }
        } catch (Exception e) {
            
        }
    }

    private void refreshServerStatus() {
        if (serverStatusView != null) {
            serverStatusView.setText("○ Server: Checking...");
            serverStatusView.setTextColor(0xFF9E9E9E); 
        }
        // A new thread is started for each call because the DNS lookup and the socket receive
        // block.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String[] result = queryServer();
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (serverStatusView == null) return;
                        // A null result covers every failure in queryServer, including a missing
                        // file, an empty host, a timeout, a short reply or any exception. Only the
                        // counts are shown, for example "Online 12/100"; the hostname in result[2]
                        // is not used here.
                        if (result != null) {
                            serverStatusView.setText("● Server: Online " + result[0] + "/" + result[1]);
                            serverStatusView.setTextColor(0xFF4CAF50); 
                        } else {
                            serverStatusView.setText("● Server: Offline");
                            serverStatusView.setTextColor(0xFFF44336); 
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns {players, maxPlayers, hostname} as strings, or null on any failure, because the
     * outer catch turns every exception into null.
     */
    private String[] queryServer() {
        try {
            // Host/Port from settings.ini
            java.io.File iniFile = new java.io.File(samp.launcher.util.Utils.getExternalDir(), "/SAMP/settings.ini");
            if (!iniFile.exists()) return null;
            org.ini4j.Wini ini = new org.ini4j.Wini(iniFile);
            String host = ini.get("client", "host");
            String portStr = ini.get("client", "port");
            if (host == null || host.isEmpty()) return null;
            host = Config.decryptTwoWay(host);
            // The default port is used when the key is missing or empty, or when its value is not
            // an integer; for example "abc" keeps 7777.
            int port = 7777;
            if (portStr != null && !portStr.isEmpty()) {
                try { port = Integer.parseInt(portStr.trim()); } catch (NumberFormatException ignored) {}
            }
            // Checked again because the decoded value, not the raw INI text, is what gets resolved
            // and sent.
            if (host == null || host.isEmpty()) return null;
            // Build SA-MP query packet: "SAMP" + ip_bytes + port(LE) + 'i'
            java.net.InetAddress addr = java.net.InetAddress.getByName(host);
            byte[] ipBytes = addr.getAddress(); // IPv4 = 4 bytes
            // The request is 11 bytes: 4 magic bytes, 4 address bytes, a 2-byte port and a 1-byte
            // opcode. For port 7777 (0x1E61), little-endian order writes 0x61 and then 0x1E.
            java.nio.ByteBuffer qb = java.nio.ByteBuffer.allocate(11).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            qb.put((byte)'S'); qb.put((byte)'A'); qb.put((byte)'M'); qb.put((byte)'P');
            qb.put(ipBytes[0]); qb.put(ipBytes[1]); qb.put(ipBytes[2]); qb.put(ipBytes[3]);
            // The cast keeps the low 16 bits, so ports above 32767 become negative shorts but
            // still produce the correct two bytes.
            qb.putShort((short)port);
            qb.put((byte)'i'); // 'i' = get basic info (players count, hostname, etc.)
            java.net.DatagramSocket sock = new java.net.DatagramSocket();
            byte[] buf = new byte[512];
            java.net.DatagramPacket recv = new java.net.DatagramPacket(buf, buf.length);
            try {
                // With this timeout, a silent server makes receive throw after 3 s, and the outer
                // catch returns null. The finally block closes the socket on every path.
                sock.setSoTimeout(3000);
                sock.send(new java.net.DatagramPacket(qb.array(), qb.array().length, addr, port));
                sock.receive(recv);
            } finally {
                sock.close();
            }
            // Limits the view to the bytes actually received, which is at most the 512-byte
            // buffer.
            java.nio.ByteBuffer rb = java.nio.ByteBuffer.wrap(buf, 0, recv.getLength()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // Response: 11 header + password(1) + players(2) + maxplayers(2) + hostname string(4+N)
            if (rb.remaining() < 14) return null;
            // Replies shorter than 14 bytes return early. Replies long enough to pass but too
            // short for the later fields throw BufferUnderflowException, which also ends in null.
            rb.position(11); // skip echo header
            rb.get(); // password byte
            // Masking reads the shorts as unsigned, so the bytes 0xFF 0xFF give 65535 instead of
            // -1.
            int players = rb.getShort() & 0xFFFF;
            int maxPlayers = rb.getShort() & 0xFFFF;
            // The hostname has a 4-byte little-endian length prefix. If that length exceeds the
            // remaining bytes, rb.get throws and the method returns null.
            int hNameLen = rb.getInt();
            byte[] hName = new byte[hNameLen];
            rb.get(hName);
            String hostname = new String(hName, "UTF-8");
            return new String[]{String.valueOf(players), String.valueOf(maxPlayers), hostname};
        } catch (Exception e) {
            return null;
        }
    }



    /**
     * Uses the application context. MainActivity stays on the back stack under the game.
     */
    public void onClickPlay() {
        Intent launchIntent = new Intent(getApplicationContext(), SAMP.class);
        startActivity(launchIntent);
    }

    @Override
    public void onBackPressed() {
		quitApp();
    }

    /**
     * A press when more than 2000 ms have passed since quit_time only records the time. A second
     * press within 2000 ms finishes the activity. Example: a press, then another 1500 ms later,
     * finishes; a press 2500 ms later only re-arms.
     */
    public void quitApp() {
        if (System.currentTimeMillis() - quit_time > 2000L) {
            quit_time = System.currentTimeMillis();
            return;
        }

        finish();
    }

    private void startTimer() {
		// Calls onClickPlay on the Timer's own background thread after 200 ms.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
                onClickPlay();
			}
		}, 200);
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }
}
