/*
 * Runs repeated RFID inventory rounds while a loop flag is on, and lists each distinct EPC once in
 * a TagRealSearchList. The start/stop view and the scan keys flip the flag through toggleLoop,
 * which starts the first round. The reader callback then chains each next round on the UI thread
 * until the flag is off or the screen is destroyed. The callback is registered only between
 * onResume and onPause, so no rounds are chained while paused. A picked row opens SearchActivity
 * only while the loop is off.
 */
package one.widebox.eas.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.sunmi.rfid.RFIDManager;
import com.sunmi.rfid.ReaderCall;
import com.sunmi.rfid.entity.DataParameter;

import java.util.HashSet;
import java.util.Set;

import one.widebox.eas.R;
import one.widebox.eas.components.PreferencesUtil;
import one.widebox.eas.internal.MyApplication;
import one.widebox.eas.widget.TagRealSearchList;

/**
 * Find screen: loops RFID inventory rounds and shows each distinct EPC grouped by sku. A row opens
 * SearchActivity, which finds one of its tags by its beeps.
 */
public class FindActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView mStartStop;
    private TagRealSearchList mTagRealList;
    /**
     * True while rounds should keep chaining; the callbacks and the row listener read it on the UI
     * thread.
     */
    private boolean isLoop;
    /**
     * Read once in onCreate (default true) and passed to every refreshList call, so a later change
     * to the preference shows only when the screen is created again.
     */
    private boolean menuStatus;
    /**
     * EPCs already seen, so each tag is listed once.
     */
    private Set<String> data = new HashSet<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("查找");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mStartStop = findViewById(R.id.startstop);
        mStartStop.setOnClickListener(this);
        mTagRealList = findViewById(R.id.tag_real_list);
        menuStatus = PreferencesUtil.getBoolean(MyApplication.getContext(), "preferences_menuStatus", true);
        // Opening a row is refused while rounds run; otherwise the group's epcs, name and sku are
        // forwarded unchanged as extras.
        mTagRealList.setOnItemSelectedListener((epcs, name, sku) -> {
            if (isLoop) {
                Toast.makeText(FindActivity.this, "請先停止盤點，在繼續查看詳情", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(FindActivity.this, SearchActivity.class);
                intent.putExtra("epcs", epcs);
                intent.putExtra("name", name);
                intent.putExtra("sku", sku);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.startstop) {
            toggleLoop();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 手持機掃描鍵
        if (keyCode == 188 || keyCode == 288) {
            toggleLoop();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only switching on starts a round. Switching off starts nothing: the round in progress ends
     * without a successor, because nextRound checks the flag.
     */
    private void toggleLoop() {
        isLoop = !isLoop;
        mStartStop.setBackgroundResource(isLoop ? R.drawable.button_disenabled_background : R.drawable.button_background);
        mStartStop.setText(isLoop ? R.string.stop_search : R.string.start_search);
        if (isLoop) {
            startInventory();
        }
    }

    public void startInventory() {
        // Asks for one real-time inventory round; results come back through mReaderCall only while
        // it is registered.
        RFIDManager.getInstance().getHelper().realTimeInventory((byte) 15);
    }

    /**
     * A finished or failed round starts the next one while the loop is on.
     */
    private void nextRound(byte cmd) {
        // The check runs on the UI thread, where isLoop is written. isDestroyed stops a late
        // callback from restarting rounds for a finished screen, and other command codes start
        // nothing.
        runOnUiThread(() -> {
            if ((cmd == (byte) 0x89 || cmd == (byte) 0x8B) && isLoop && !isDestroyed()) {
                startInventory();
            }
        });
    }

    private final ReaderCall mReaderCall = new ReaderCall() {
        @Override
        public void onSuccess(byte cmd, DataParameter dataParameter) throws RemoteException {
            nextRound(cmd);
        }

        @Override
        public void onTag(byte cmd, byte status, DataParameter dataParameter) throws RemoteException {
            runOnUiThread(() -> {
                if ((cmd == (byte) 0x89 || cmd == (byte) 0x8B) && status == 0x01 && isLoop && !isDestroyed()) {
                    // Spaces are stripped so that one tag always gives the same key in data.
                    String epc = dataParameter.getString("tag_epc").replace(" ", "");
                    // add returns false for an EPC already present, so a tag read in many rounds
                    // reaches the list once.
                    if (data.add(epc)) {
                        mTagRealList.refreshList(epc, menuStatus);
                    }
                }
            });
        }

        @Override
        public void onFiled(byte cmd, byte code, String msg) throws RemoteException {
            nextRound(cmd);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The callback is registered before the restart so the first round's results are received.
        RFIDManager.getInstance().getHelper().registerReaderCall(mReaderCall);
        // onPause ended the loop; a loop still switched on starts it again.
        if (isLoop) {
            startInventory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RFIDManager.getInstance().getHelper().unregisterReaderCall();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
