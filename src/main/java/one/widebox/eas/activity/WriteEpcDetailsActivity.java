/*
 * Lets the user write a chosen EPC onto one physical tag with the handheld RFID reader. The EPC to
 * write comes in the "new_epc" intent extra and is shown in a text view. A search runs a real-time
 * inventory whose tag callbacks fill a de-duplicated list, and one found tag becomes the reader's
 * access match target. A write sends the new EPC as words, and a success reply marks the stored
 * tag record VAILD and closes the screen. The reader callback is registered only between onResume
 * and onPause, and each callback posts to the UI thread before it touches the shared fields or
 * views.
 */
package one.widebox.eas.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sunmi.rfid.RFIDManager;
import com.sunmi.rfid.ReaderCall;
import com.sunmi.rfid.entity.DataParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.widebox.eas.R;
import one.widebox.eas.components.StringHelper;
import one.widebox.eas.components.StringTool;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

public class WriteEpcDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private Context mContext;
    private Button button_write;
    private Button button_search_epc;
    private TextView mTagAccessListText;
    private TextView new_epc;
    // 設置功率失敗的重試次數
    private int count;
    // 已設置好存取匹配，可以寫入
    private boolean lock;
    // 檢索epc列表
    private Set<String> data;
    // 可存取的epc列表
    private List<String> mAccessList;
    // 存取列表單選所選到的epc值
    private String selectionArgsEpc;

    /**
     * The new_epc view is filled once here, and writeEpc and writeOperating read the EPC back from
     * it, so it holds the data that gets written. The search state starts empty with lock false,
     * so the scan key first starts a search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_epc_details);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setTitle(R.string.app_write);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        mContext = this;

        button_write = (Button) findViewById(R.id.button_write);
        button_write.setOnClickListener(this);

        button_search_epc = (Button) findViewById(R.id.button_search_epc);
        button_search_epc.setOnClickListener(this);

        new_epc = (TextView) findViewById(R.id.new_epc);
        String new_epc_string = getIntent().getStringExtra("new_epc");
        new_epc.setText(new_epc_string);

        mTagAccessListText = (TextView) findViewById(R.id.tag_access_list_text);
        mTagAccessListText.setText("無標籤");
        selectionArgsEpc = "";
        count = 0;
        lock = false;

        data = new HashSet<>();
        mAccessList = new ArrayList<>();
    }

    /**
     * Callers pass only index 0, and only when the list holds exactly one EPC. Any earlier match
     * is cancelled before the new one is set. The hex string is split into two-character pieces
     * and turned into bytes: a 24-digit EPC gives 12 pieces, 12 bytes and a length of 12.
     */
    private void setAccessSelectText(int index) {
        RFIDManager.getInstance().getHelper().cancelAccessEpcMatch();
        String epc = mAccessList.get(index);
        selectionArgsEpc = epc;
        mTagAccessListText.setText(epc);
        String[] split = StringTool.stringToStringArray(epc.toUpperCase(), 2);
        byte[] byteEpc = StringTool.stringArrayToByteArray(split, split.length);
        byte epcLen = (byte) (byteEpc.length & 0xff);
        RFIDManager.getInstance().getHelper().setAccessEpcMatch(epcLen, byteEpc);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means results only reach this screen while
        // it is in the foreground.
        RFIDManager.getInstance().getHelper().registerReaderCall(mReaderCall);
        // If the reader reports a failure with command 0x76, onFiled resends this same setting, up
        // to a limit kept in count.
        RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 12);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RFIDManager.getInstance().getHelper().unregisterReaderCall();
    }

    /**
     * Clearing the set, the list and the selection first means EPCs from an earlier search can
     * never be chosen. Tags found by the inventory arrive in onTag, and onSuccess then checks how
     * many there are.
     */
    public void startInventory() {
        data.clear();
        mAccessList.clear();
        selectionArgsEpc = "";
        mTagAccessListText.setText("無標籤");
        RFIDManager.getInstance().getHelper().realTimeInventory((byte) 2);
    }

    /**
     * Both outcomes clear lock, the found tags and the selection, so another write needs a new
     * search. On success, the stored record for the written EPC gets local status VAILD, and
     * WriteEpcListActivity then refuses that row.
     */
    private void writeOperating(boolean operating) {
        String epc = new_epc.getText().toString();
        if (operating) {
            TagService tagService = new TagServiceImpl();
            TagInfo tagInfo = tagService.findByEpc(mContext, epc);
            tagInfo.setLocalStatus("VAILD");
            tagService.saveOrUpdate(mContext, tagInfo);
        }
        lock = false;
        data.clear();
        mAccessList.clear();
        mTagAccessListText.setText("無標籤");
        Toast.makeText(mContext, operating ? "寫入成功。" : "寫入失敗，請重新檢索標籤。", Toast.LENGTH_SHORT).show();
        selectionArgsEpc = "";
    }

    /**
     * Each method checks isDestroyed before posting to the UI thread, so no view or list is
     * touched after the screen is gone.
     */
    private final ReaderCall mReaderCall = new ReaderCall() {
        @Override
        public void onSuccess(byte cmd, DataParameter dataParameter) throws RemoteException {
            if (!isDestroyed()) {
                runOnUiThread(() -> {
                    switch (cmd) {
                        // This command's outcome is recorded by writeOperating: here as success,
                        // then the screen closes; onFiled reports it as failure.
                        case (byte) 0x82:
                            writeOperating(true);
                            finish();
                            break;

                        // The selection is set only when exactly one distinct EPC was found. Two
                        // or more found tags give a "too many" toast. None gives a toast showing
                        // the count 0. Either way, nothing is selected.
                        case (byte) 0x89:
                        case (byte) 0x8B:
                            if (!isDestroyed()) {
                                runOnUiThread(() -> {
                                    if (!isDestroyed()) {
                                        if (mAccessList.size() > 1) {
                                            Toast.makeText(mContext, "檢索標籤數量過多，請重新檢索。", Toast.LENGTH_SHORT).show();
                                        } else if (mAccessList.size() == 0) {
                                            Toast.makeText(mContext, "檢索標籤數量：" + mAccessList.size() + "，請重新檢索。", Toast.LENGTH_SHORT).show();
                                        } else {
                                            setAccessSelectText(0);
                                        }
                                    }

                                });
                            }
                            break;

                        case 0x76:
                            break;

                        // Once lock is set, the scan key in onKeyDown writes instead of starting a
                        // new search.
                        case (byte) 0x85:
                            lock = true;
                            Toast.makeText(mContext, "設置完成，可以寫入epc。", Toast.LENGTH_SHORT).show();
                            break;
                    }
                });
            }
        }

        @Override
        public void onTag(byte cmd, byte status, DataParameter dataParameter) throws RemoteException {
            if (!isDestroyed()) {
                runOnUiThread(() -> {
                    switch (cmd) {
                        case (byte) 0x82:
                            break;
                        case (byte) 0x89:
                        case (byte) 0x8B:
                            if (!isDestroyed()) {
                                runOnUiThread(() -> {
                                    // Only entries with status 1 are kept. Spaces are stripped, so
                                    // the same EPC always gives the same string. The set lets a
                                    // tag seen many times in one inventory enter mAccessList only
                                    // once.
                                    if (status == 1) {
                                        String epc = dataParameter.getString("tag_epc").replace(" ", "");
                                        if (data.add(epc)) {
                                            mAccessList.add(epc);
                                        }
                                    }
                                });
                            }
                            break;
                    }
                });
            }
        }

        @Override
        public void onFiled(byte cmd, byte code, String msg) throws RemoteException {
            if (!isDestroyed()) {
                runOnUiThread(() -> {
                    switch (cmd) {
                        case (byte) 0x82:
                            writeOperating(false);
                            break;

                        case (byte) 0x8B:
                            break;

                        // Traced from count 0: failures at counts 0 to 3 each resend the setting
                        // and raise count, reaching 4. The next failure resets count to 0 without
                        // resending, so the retries stop.
                        case 0x76:
                            if (count > 3) {
                                count = 0;
                            } else {
                                RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 12);
                                count++;
                            }

                            break;
                    }
                });
            }
        }
    };

    @Override
    public void onClick(View view) {
        // A selection exists only after a search found exactly one tag, so writing is refused
        // until then.
        if (view.getId() == R.id.button_write) {
            if (StringHelper.isBlank(selectionArgsEpc)) {
                Toast.makeText(mContext, "未選中任何標籤", Toast.LENGTH_SHORT).show();
                return;
            }
            writeEpc();
        }
        if (view.getId() == R.id.button_search_epc) {
            startInventory();
        }
    }

    /**
     * Sends the EPC held in new_epc to memory bank 2, starting at index 1, with a 4-byte access
     * password. If either conversion throws, a toast is shown and nothing is sent. The reply
     * arrives as command 0x82 in onSuccess or onFiled.
     */
    private void writeEpc() {
        byte memBank = (byte) Integer.parseInt("02");
        byte[] accessPassWord;
        try {
            accessPassWord = StringTool.stringArrayToByteArray(StringTool
                    .stringToStringArray("00000000".toUpperCase(), 2), 4);
        } catch (Exception e) {
            Toast.makeText(this,
                    getResources().getString(R.string.param_password_error), Toast.LENGTH_SHORT).show();
            return;
        }

        byte[] datas;
        int wordCount;
        int wordAdd;
        try {
            String[] split = StringTool.stringToStringArray(new_epc.getText().toString().toUpperCase(), 2);
            datas = StringTool.stringArrayToByteArray(split, split.length);
            // 數據長度以字（2字節）計，不足一字時補一
            wordCount = split.length / 2;
            wordAdd = split.length % 2;
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.param_data_error), Toast.LENGTH_SHORT).show();
            return;
        }

        byte sIndex = (byte) 1;

        // The mask keeps the word count within one byte before the cast.
        RFIDManager.getInstance().getHelper().writeTag(accessPassWord, sIndex, memBank, (byte) (wordCount + wordAdd & 255), datas);
    }

    /**
     * Power is set to 30 before every exit path. If a tag is selected, the user must confirm
     * first; choosing no keeps the screen and its selection.
     */
    private void backActivityOrShowDialog() {
        if (StringHelper.isBlank(selectionArgsEpc)) {
            RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 30);
            onBackPressed();
        } else {
            new AlertDialog.Builder(mContext).setTitle("已設置好Epc，是否放棄寫入並退出?")
                    .setPositiveButton(getResources().getString(R.string.general_yes), (dialog, which) -> {
                        data.clear();
                        mAccessList.clear();
                        mTagAccessListText.setText("無標籤");
                        selectionArgsEpc = "";
                        RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 30);
                        onBackPressed();
                    })
                    .setNegativeButton(getResources().getString(R.string.general_no), (dialog, which) -> {
                    })
                    .create().show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here, so the default back action cannot skip the confirmation
        // dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backActivityOrShowDialog();
            return true;
        }
        // 手持機掃描鍵
        if (keyCode == 188
                || keyCode == 288) {
            // startInventory never changes lock, so only one of the two checks runs for a given
            // key press. The event still goes on to super afterward.
            if (!lock)
                startInventory();
            if (lock)
                writeEpc();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow uses the same confirmation path as the back key.
            case android.R.id.home:
                backActivityOrShowDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
