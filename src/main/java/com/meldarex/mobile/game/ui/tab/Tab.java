/*
 * Builds and runs an in-game player list overlay. The constructor inflates a layout and places it
 * over the activity's content. It wires a RecyclerView to a TabAdapter that shares the mPlayerData
 * list, then hides the overlay. Callers fill that list through setStat or updateList. show then
 * makes the overlay visible, attaches the search watcher that filters the adapter, and schedules a
 * delayed refresh on the main thread. onTabClose undoes this: it detaches the watcher, cancels the
 * pending refresh, empties the list, hides the keyboard and notifies SAMP. After onDestroy, show,
 * setStat, updateList and clearStat do nothing because the list and adapter are null.
 */
package com.meldarex.mobile.game.ui.tab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.meldarex.mobile.Interface.sys.LinearLayoutManagerWrapper;
import com.meldarex.mobile.R;
import com.meldarex.mobile.game.SAMP;

import java.util.ArrayList;
import java.util.List;

public class Tab {
    private static final String TAG = "Tab";
    /**
     * Guards show and onTabClose so that each runs only once per open and close cycle.
     */
    private boolean isTabOpen = false;

    public ConstraintLayout mInputLayout;
    public EditText mSearch;
    public TextView mOnline;
    public TextView mNameServer;
    public RecyclerView mPlayersList;
    private TabAdapter mTabAdapter;
    public List<PlayerData> mPlayerData;
    private TextWatcher textWatcher;
    private Activity activity;
    /**
     * Bound to the main looper, so posted refreshes run on the UI thread no matter which thread
     * posts them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so removeCallbacks can match it; a new method reference would be a
     * different object and would not be removed.
     */
    private Runnable updateAdapterRunnable;


    public Tab(Activity self) {
        this.activity = self;
        LayoutInflater layoutInflater = self.getLayoutInflater();
        // Inflated with no parent, so the layout params come only from the addContentView call
        // below.
        mInputLayout = (ConstraintLayout) layoutInflater.inflate(R.layout.hassle_tab, null); // ใช้ R.layout.hassle_tab
        self.addContentView(mInputLayout, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));

        // ผูก View
        mSearch = mInputLayout.findViewById(R.id.search_view);
        mOnline = mInputLayout.findViewById(R.id.players_list_value_players);
        mNameServer = mInputLayout.findViewById(R.id.players_list_server_name);
        mPlayersList = mInputLayout.findViewById(R.id.players_list);


        // ตรวจสอบ null
        if (mSearch == null || mOnline == null || mNameServer == null || mPlayersList == null) {
            Log.e(TAG, "One or more views are null after inflating tab_layout. Check your layout file.");
            // Returning here leaves mPlayerData, mTabAdapter, textWatcher and
            // updateAdapterRunnable null and the layout not hidden, and show then always refuses
            // to open.
            return;
        }

        // ตั้งค่า RecyclerView
        mPlayerData = new ArrayList<>();
        // The adapter holds this same list instance, so clearing or refilling it only shows up
        // after a notifyDataSetChanged call.
        this.mTabAdapter = new TabAdapter(this.mPlayerData, this);
        mPlayersList.setLayoutManager(new LinearLayoutManagerWrapper(self));
        mPlayersList.setAdapter(this.mTabAdapter);

        this.textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Each edit of the search box runs the adapter's filter; the watcher is attached
                // only while the tab is open.
                if (mTabAdapter != null) mTabAdapter.getFilter().filter(s);
            }
        };

        View scoreboard = mInputLayout.findViewById(R.id.scoreboard);
        if (scoreboard != null) {
            // The empty listener takes clicks on the scoreboard, so only taps outside it reach the
            // root listener that closes the tab.
            scoreboard.setOnClickListener(v -> {});
        }

        mInputLayout.setOnClickListener(this::onTabClose);

        this.updateAdapterRunnable = this::updateAdapter;
        mInputLayout.setVisibility(View.GONE);
    }

    public ConstraintLayout getInputLayout() { return mInputLayout; }

    public boolean isTabOpen() { return this.isTabOpen; }

    private void updateAdapter() {
        // Does nothing when the list is empty, so there is nothing to redraw or scroll.
        if (mTabAdapter == null || mPlayersList == null || mPlayerData.isEmpty()) return;
        try {
            mTabAdapter.notifyDataSetChanged();
            mPlayersList.scrollToPosition(0);
        } catch (Exception e) {
            Log.e(TAG, "Error updating adapter or scrolling", e);
        }
    }

    public void clearEditText(View view) {
        if (mSearch != null) mSearch.setText("");
    }

    public void onPlayerItemClick(View view) {
        onTabClose(view);
    }

    public void onTabClose(View view) {
        // ไม่ต้องทำอะไรถ้า Tab ปิดอยู่แล้วหรือ UI layout ไม่พร้อม
        if (!isTabOpen || mInputLayout == null) {
            return;
        }

        if (activity == null) {
            Log.e(TAG, "Activity (activity) is null in Tab.close(). Cannot perform operations requiring context.");
            mInputLayout.setVisibility(View.GONE); // อย่างน้อยซ่อน UI
            isTabOpen = false;
            return;
        }

        // Set before the rest of the teardown, so a second close call during it returns at the
        // first check.
        isTabOpen = false; // ตั้งสถานะว่าปิดแล้วทันที

        if (mSearch != null && this.textWatcher != null) mSearch.removeTextChangedListener(this.textWatcher);
        mainHandler.removeCallbacks(updateAdapterRunnable);
        // The data is dropped on close, so it must be filled again before the next show.
        if (mPlayerData != null) mPlayerData.clear();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden using the window token of the view that was clicked; with a null
        // view this step is skipped.
        if (imm != null && view != null && view.getWindowToken() != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        mInputLayout.setVisibility(View.INVISIBLE);

        try {
            // ตรวจสอบ SAMP.getInstance() ด้วย
            SAMP gameInstance = SAMP.getInstance();
            if (gameInstance != null) {
                gameInstance.onTabClose();
            } else {
                Log.w(TAG, "NvEventQueueActivity.getInstance() returned null in close()");
            }
        } catch (Exception e) {
            Log.e(TAG, "Error calling NvEventQueueActivity.onTabClose()", e);
        }

        if (mPlayersList != null && mTabAdapter != null) {
            try {
                mTabAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                Log.e(TAG, "Error notifying adapter in close()", e);
            }
        }
    }

    public void clearStat() {
        if (mPlayerData != null) {
            mPlayerData.clear();
            // Only posts a redraw while the tab is open; when closed, show notifies the adapter
            // itself.
            if (isTabOpen && mTabAdapter != null) {
                mainHandler.post(() -> {
                    try {
                        mTabAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "Error notifying adapter in clearStat", e);
                    }
                });
            }
        }
    }

    public void setStat(Integer value, String playerName, Integer money, Integer score, Integer ping) {
        if (mPlayerData != null) {
            mPlayerData.add(new PlayerData(value, playerName, money, score, ping));
        }
    }

    public void updateList(
            int[] playerId,
            String[] playerName,
            int[] playerMoney,
            int[] playerScore,
            int[] playerPing
    ) {
        // playerId, playerMoney and playerScore must be non-null, and the money and score arrays
        // must be at least as long as playerId; only the name length is checked here.
        if (mPlayerData == null || playerName == null || playerId.length != playerName.length) {
            return;
        }
        mPlayerData.clear();
        for (int i = 0; i < playerId.length; i++) {
            // ใช้ -1 เมื่อไม่มีค่า ping
            int ping = playerPing != null && i < playerPing.length ? playerPing[i] : -1;
            mPlayerData.add(new PlayerData(playerId[i], playerName[i], playerMoney[i], playerScore[i], ping));
        }
        if (mTabAdapter != null) mTabAdapter.notifyDataSetChanged();
        // The online count is the size of the rebuilt list, not the length of the input arrays.
        if (mOnline != null) mOnline.setText("ออนไลน์ : " + mPlayerData.size());
    }

    public void show(String servername) {
        if (isTabOpen || mInputLayout == null || mOnline == null || mNameServer == null ||
                mSearch == null || mPlayerData == null || mTabAdapter == null || mPlayersList == null) {
            Log.w(TAG, "Cannot show tab, already open or views/data not initialized.");
            return;
        }
        isTabOpen = true;

        // Removing and then adding keeps the watcher registered exactly once, even if it was left
        // attached.
        if (mSearch != null && this.textWatcher != null) {
            mSearch.removeTextChangedListener(this.textWatcher);
            mSearch.addTextChangedListener(this.textWatcher);
        }

        mOnline.setText("ออนไลน์ : " + mPlayerData.size());

        if (servername != null) {
            // A 30-character name becomes its first 25 characters plus "..", 27 characters in
            // total; names of 25 characters or fewer are shown unchanged.
            String nameShow = servername.length() > 25 ? servername.substring(0, 25) + ".." : servername;
            mNameServer.setText(nameShow);
        } else {
            mNameServer.setText("N/A");
        }

        try {
            mTabAdapter.notifyDataSetChanged();
            if (!mPlayerData.isEmpty()) {
                mPlayersList.scrollToPosition(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error notifying adapter or scrolling in show()", e);
        }

        mainHandler.removeCallbacks(updateAdapterRunnable);
        // Cancels any pending refresh and schedules one 50 ms later that notifies the adapter
        // again and scrolls to the top.
        mainHandler.postDelayed(updateAdapterRunnable, 50);

        // Runs after the watcher is attached, so clearing the text passes an empty string to the
        // filter and resets any earlier search.
        if (mSearch != null) mSearch.setText("");
        mInputLayout.setVisibility(View.VISIBLE);
    }

    public void onDestroy() {
        // A null token removes every pending callback and message, including the delayed refresh
        // and the redraws posted by clearStat.
        mainHandler.removeCallbacksAndMessages(null);
        if (mSearch != null && this.textWatcher != null) {
            mSearch.removeTextChangedListener(this.textWatcher);
        }
        this.activity = null;
        mTabAdapter = null;
        mPlayerData = null;
        Log.d(TAG, "Tab resources cleaned up.");
    }
}
