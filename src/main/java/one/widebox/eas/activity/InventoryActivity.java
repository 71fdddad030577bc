/*
 * Runs an RFID stocktake screen. On open it offers to refresh the local product table from the
 * server, and the start button and handheld scan keys only work once that dialog is settled. Each
 * reading round asks the reader for nRepeat passes, and the reader callbacks start a new round
 * after every success or failure while isLoop and isScan stay true. Each EPC is accepted once
 * through the data set, classed as known or unknown by its stored product name, and added to
 * mTagRealList. The submit button posts the list to the server, and web replies reach the screen
 * through StartHandler, which shows a toast and, after a successful check, clears the session.
 */
package one.widebox.eas.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.sunmi.rfid.RFIDManager;
import com.sunmi.rfid.ReaderCall;
import com.sunmi.rfid.entity.DataParameter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.widebox.eas.R;
import one.widebox.eas.components.MyProgressDialog;
import one.widebox.eas.components.NetUtil;
import one.widebox.eas.components.PreferencesUtil;
import one.widebox.eas.components.StringHelper;
import one.widebox.eas.internal.MyApplication;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;
import one.widebox.eas.webservice.ApiCallBackListener;
import one.widebox.eas.webservice.WebServiceClient;
import one.widebox.eas.widget.TagRealCountList;

import org.json.JSONObject;

/**
 * @Des 真正盤點界面
 */
public class InventoryActivity extends AppCompatActivity implements ApiCallBackListener,  View.OnClickListener {
    /**
     * Message codes posted to hMsg; StartHandler.handleMessage decides which toast each one shows
     * and what state it resets.
     */
    protected static final int INFO_CHECK_DB_SUCCESS = 13;
    protected static final int INFO_CHECK_DB_FAIL = 14;
    protected static final int INFO_UPDATE_DB_SUCCESS = 15;
    /**
     * Pass count handed to realTimeInventory; startInventory sets it to 15 before every round.
     */
    private byte nRepeat;
    private TagRealCountList mTagRealList;
    private List<String> mInventoriedFlagList;

    // 開始停止盤點
    private TextView mStartStop;
    private TextView mSubmitstop;
    // 是否開始盤點
    private boolean isLoop;
    /**
     * isLoop and isScan are always set and cleared together, and every start, stop or restart test
     * checks both, so changing only one leaves no branch matching.
     */
    private boolean isScan;
    /**
     * Gates the start button and the scan keys. It becomes true when the opening dialog is
     * cancelled or backed out of, when there is no network, or when StartHandler handles any web
     * reply.
     */
    private boolean DBUpdateAccomplish;
    /**
     * When true, the total counts only known products; when false, unDocumented is added as well.
     * It is stored under "preferences_menuStatus" and defaults to true.
     */
    private boolean menuStatus;

    private Context mContext;
    private TagService tagService;
    /**
     * unDocumented counts distinct EPCs whose product name is "無記錄", and commodityCount counts the
     * rest; only INFO_CHECK_DB_SUCCESS resets them to zero.
     */
    private int unDocumented;
    private int commodityCount;
    private MyProgressDialog myProgressDialog;
    private MenuItem menuItem;
    private MenuItem menu_statistics;
    /**
     * Set.add returns false for an EPC already seen, so a repeated read never reaches the counters
     * or the list; the set is emptied only after a successful submit.
     */
    private Set<String> data = new HashSet<>();//记录去重处利用Set
    /**
     * Web callbacks post result codes here so toasts and views are changed on the looper the
     * activity was built on.
     */
    private Handler hMsg = new StartHandler(this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        ActionBar actionBar = getSupportActionBar();
        mContext = this;
        if (actionBar != null) {
            actionBar.setTitle(R.string.rfid_6c_inventory);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mInventoriedFlagList = new ArrayList<>();
        mStartStop = (TextView) findViewById(R.id.startstop);
        mSubmitstop = (TextView) findViewById(R.id.submitstop);
        mTagRealList = (TagRealCountList) findViewById(R.id.tag_real_list);
        mStartStop.setOnClickListener(this);
        mSubmitstop.setOnClickListener(this);
        // Scanning stays blocked until the update dialog below is resolved in one of its paths.
        DBUpdateAccomplish = false;
        menuStatus = PreferencesUtil.getBoolean(MyApplication.getContext(),"preferences_menuStatus",true);
        mInventoriedFlagList.clear();
        myProgressDialog = new MyProgressDialog(mContext);
        tagService = new TagServiceImpl();
        unDocumented = 0;
        commodityCount = 0;
        refreshList("");
        // With no stored product info, the dialog has only a confirm button and the back key
        // closes the screen. When data is present, a cancel button is added and back only unblocks
        // scanning.
        if(tagService.listAllTagInfo(mContext).size()==0) {
            AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("商品庫存為空請更新商品庫存?")
                    .setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!NetUtil.isAvailable(mContext)){
                                DBUpdateAccomplish = true;
                                Toast.makeText(mContext,getText(R.string.general_network_errors),Toast.LENGTH_SHORT).show();
                            }else {
                                showProgressDialog();
                                WebServiceClient webServiceClient = new WebServiceClient();
                                String dataTime = tagService.findLastUpdate(mContext);
                                // Action code 4 sends the reply to the case 4 branch of onSuccess,
                                // which writes it with updateDB.
                                webServiceClient.doUpdateDatePost(InventoryActivity.this, dataTime,4);
                            }
                        }
                    }).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
                        DBUpdateAccomplish = true;
                        InventoryActivity.this.finish();
                    }
                    // Returning false leaves the key to the dialog's own back handling, so the
                    // dialog still closes.
                    return false;
                }
            });
        }else {
            AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("是否確認更新商品庫存?")
                    .setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(!NetUtil.isAvailable(mContext)){
                                DBUpdateAccomplish = true;
                                Toast.makeText(mContext,getText(R.string.general_network_errors),Toast.LENGTH_SHORT).show();
                            }else {
                                showProgressDialog();
                                WebServiceClient webServiceClient = new WebServiceClient();
                                String dataTime = tagService.findLastUpdate(mContext);
                                webServiceClient.doUpdateDatePost(InventoryActivity.this, dataTime,4);
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DBUpdateAccomplish = true;
                        }
                    }).create();
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN) {
                        DBUpdateAccomplish = true;
                    }
                    return false;
                }
            });
        }
        mTagRealList.setOnItemSelectedListener(new  TagRealCountList.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrayList<String> epcs,String name,String sku) {
                // Details open only while no reading loop is running.
                if (!isLoop && !isScan) {
                    Intent intent = new Intent(InventoryActivity.this, DetailsActivity.class);
                    intent.putExtra("epcs",epcs);
                    intent.putExtra("name",name);
                    intent.putExtra("sku",sku);
                    startActivity(intent);
                }else{
                    Toast.makeText(InventoryActivity.this,"請先停止盤點，在繼續查看詳情",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.inventory_menu, menu);
         menuItem = menu.findItem(R.id.menu_select);
         menu_statistics = menu.findItem(R.id.menu_statistics);
        if(menuStatus){
            menuItem.setIcon(R.mipmap.select);
        }else {
            menuItem.setIcon(R.mipmap.not_select);
        }
        // For example, with commodityCount 3 and unDocumented 2, the title shows 3 when menuStatus
        // is true and 5 when it is false.
        menu_statistics.setTitle("總數："+ (menuStatus? commodityCount:(commodityCount+unDocumented)));
        return super.onCreateOptionsMenu(menu);
    }


    public void refresh() {
        refreshList("");
    }

    /**
     * on = true shows the stop label on the disabled-style background; false restores the start
     * label.
     */
    private void refreshStartStop(boolean on) {
        if (on) {
            mStartStop.setBackgroundResource(R.drawable.button_disenabled_background);
            mStartStop.setText(getResources().getString(R.string.stop_inventory));
        } else {
            mStartStop.setBackgroundResource(R.drawable.button_background);
            mStartStop.setText(getResources().getString(R.string.start_inventory));
        }
    }

    @Override
    public void onClick(View v) {
        /* 開始停止 */
        if (v.getId() == R.id.startstop && DBUpdateAccomplish) {
            // A click toggles between idle and scanning. When starting, the flags are set before
            // startInventory so that reader callbacks keep the loop going.
            if (!isLoop && !isScan) {
                isLoop = true;
                isScan = true;
                refreshStartStop(true);
                startInventory();
            } else if (isLoop && isScan) {
                isLoop = false;
                isScan = false;
                refreshStartStop(false);
            }
        }
        /* 提交数据 */
        if (v.getId() == R.id.submitstop) {
            if(!NetUtil.isAvailable(mContext)){
                Toast.makeText(mContext,getText(R.string.general_network_errors),Toast.LENGTH_SHORT).show();
            }else {
                // Submitting is refused while scanning, so the list is not sent while tags are
                // still being added.
                if(isLoop && isScan){
                    Toast.makeText(this,"請先停止盤點，再提交盤點",Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog();
                isLoop = false;
                isScan = false;
                refreshStartStop( false);
                WebServiceClient webServiceClient = new WebServiceClient();
                // The reply comes back through onSuccess or onFail. Action 1 makes StartHandler
                // clear the set, the list and both counters.
                webServiceClient.checkDataPost(mTagRealList.getData(),this);
            }
        }
    }

    private void showProgressDialog(){
        // Created lazily in case the field is null, although onCreate already makes one.
        if(myProgressDialog == null)
            myProgressDialog = new MyProgressDialog(InventoryActivity.this);

        myProgressDialog.show();
    }

    private void dismissProgressDialog(){
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    /**
     * Each call starts one real-time round. It is called again from onSuccess and onFiled while
     * both flags hold, and from onResume.
     */
    public void startInventory() {
        nRepeat = 15;//盤點次數
        refresh();

        RFIDManager.getInstance().getHelper().realTimeInventory(nRepeat);
    }

    /**
     * A blank EPC returns at once. Otherwise, the first tag found with a known name makes
     * commodityCount 1, and the next tag named "無記錄" makes unDocumented 1. count() needs
     * menu_statistics from onCreateOptionsMenu, so the menu must exist before any tag is handled.
     */
    private void refreshList( String epc) {
        if(StringHelper.isNotBlank(epc)) {
            String name = tagService.findByEpc(mContext, epc).getName();
            if("無記錄".equals(name)){
                unDocumented++;
            }else{
                commodityCount++;
            }
            count();
            // menuStatus is passed along with the EPC, so the list can apply the current filter to
            // the new entry.
            mTagRealList.refreshList(epc,menuStatus);
        }
    }

    /**
     * Shows a toast when the reader loses its connection or reports low battery; it is registered
     * only between onResume and onPause.
     */
    private final BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sunmi.rfid.onLostConnect")) {
                Toast.makeText(mContext, R.string.rfid_please_check_device_connect, Toast.LENGTH_SHORT).show();
            }else if(intent.getAction().equals("com.sunmi.rfid.batteryLowElec")){
                // If the extra is absent, the toast shows 0%.
                byte battery = intent.getByteExtra("battery_remaining_percent",(byte)0);
                Toast.makeText(mContext, getString(R.string.rfid_low_power_hint) + "(" + battery +"%" + ")", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * RFID 回调
     */
    private final ReaderCall mReaderCall = new ReaderCall() {

        // The reader callbacks move onto the UI thread before touching the flags. For the two
        // inventory commands, a finished round starts the next one while both flags are true, so
        // reading continues until stop clears them.
        @Override
        public void onSuccess(final byte cmd,final DataParameter parameter) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                if(cmd == (byte)0x89 ||  cmd == (byte)0x8B){
                    if (isDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        if(!isDestroyed() && isLoop && isScan){
                            startInventory();
                        }
                    });
                }
            });
        }

        @Override
        public void onTag(final byte cmd,final byte flag, final DataParameter parameter) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                // Only the two inventory commands produce list entries; tags from other commands
                // are ignored.
                if(cmd == (byte)0x89 || cmd == (byte)0x8B){
                    if (isDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        if(flag == 0x01) { //成功
                            // Tags that arrive after stop are dropped, so a round still running
                            // when stop is pressed does not add entries.
                            if(!isLoop && !isScan){
                                return;
                            }
                            String epc = parameter.getString("tag_epc");
                            // Spaces are removed before the duplicate check, so the same tag
                            // reported with different spacing counts once.
                            epc = epc.replace(" ","");
                            //set.add
                            if(data.add(epc)){
                                refreshList(epc);
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onFiled(final byte cmd,final byte flag, final String errorInfo) throws RemoteException {
            if (isDestroyed()) {
                return;
            }
            runOnUiThread(() -> {
                // A failed round also starts a new one while scanning, so one failed pass does not
                // end the loop.
                if(cmd == (byte)0x89 ||  cmd == (byte)0x8B){
                    if (isDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> {
                        if(isLoop && isScan){
                            startInventory();
                        }
                    });
                }
            });
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 有盤點數據時先確認再退出
            // With an empty list, back exits at once; otherwise a confirmation is shown. Returning
            // true in both cases stops super.onKeyDown from also closing the screen.
            if (mTagRealList.getData().size()==0) {
                onBackPressed();
                return true;
            }else{
                AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("退出會清空本次盤點是否確認退出?")
                        .setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Scanning is stopped before leaving, so callbacks that are
                                // already queued fail the flag checks and do nothing.
                                isScan = isLoop = false;
                                refreshStartStop(isScan);
                                onBackPressed();
                            }
                        }).setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                dialog.show();
                return true;
            }

        } else if ((keyCode == 188 || keyCode == 288) && DBUpdateAccomplish) { // 按手持機掃描鍵
            // The scan keys toggle like the start button. Starting returns true to consume the
            // key, while stopping falls through to super.onKeyDown.
            if (!isLoop && !isScan) {
                isLoop = true;
                isScan = true;
                refreshStartStop(isScan);
                startInventory();
                return true;
            } else if (isLoop && isScan) {
                isScan = isLoop = false;
                refreshStartStop(isScan);
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Flips and saves menuStatus, then calls filter2 on the list when it becomes true or filter1
     * when it becomes false, and recomputes the total. It relies on menuItem set in
     * onCreateOptionsMenu.
     */
    private void checkSelect(){
        menuStatus=!menuStatus;
        PreferencesUtil.putBoolean(MyApplication.getContext(),"preferences_menuStatus",menuStatus);
        if(menuStatus){
            menuItem.setIcon(R.mipmap.select);
            mTagRealList.filter2(menuStatus);
        }else {
            menuItem.setIcon(R.mipmap.not_select);
            mTagRealList.filter1(menuStatus);
        }
        count();
    }

    /**
     * Recomputes the total from the counters and the current menuStatus, as onCreateOptionsMenu
     * does.
     */
    private void count(){
        menu_statistics.setTitle("總數："+(menuStatus?commodityCount:(commodityCount+unDocumented)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button follows the same rule as the back key: a non-empty list needs
                // confirmation before leaving.
                if (mTagRealList.getData().size()==0) {
                    onBackPressed();
                    return true;
                }else{
                    AlertDialog dialog = new AlertDialog.Builder(mContext).setTitle("退出會清空本次盤點是否確認退出?")
                            .setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isScan = isLoop = false;
                                    refreshStartStop(isScan);
                                    onBackPressed();
                                }
                            }).setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    dialog.show();
                }
                return true;
            case R.id.menu_select:
                checkSelect();
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sunmi.rfid.batteryLowElec");
        intentFilter.addAction("com.sunmi.rfid.onLostConnect");
        registerReceiver(br, intentFilter);
        // The reader callback is registered here and removed in onPause, so no tag events arrive
        // while the screen is paused.
        RFIDManager.getInstance().getHelper().registerReaderCall(mReaderCall);
        // onPause ended the loop; a scan still switched on starts it again.
        if (isLoop && isScan) {
            startInventory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(br);
        RFIDManager.getInstance().getHelper().unregisterReaderCall();
    }

    @Override
    protected void onDestroy() {
        // Drops any queued result codes so StartHandler does not run after the screen is gone.
        hMsg.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSuccess(JSONObject result, Integer action) {
        switch (action) {
            case 1:
                hMsg.sendEmptyMessage(INFO_CHECK_DB_SUCCESS);
                break;
            case 4:
                // A false updateDB posts INFO_CHECK_DB_FAIL, shown as failure.
                hMsg.sendEmptyMessage(tagService.updateDB(mContext, result)? INFO_UPDATE_DB_SUCCESS:INFO_CHECK_DB_FAIL);
                break;
            default:
                break;
        }
    }
    @Override
    public void onFail() {
        // Any failed request gets the fail toast and, through StartHandler, also unblocks
        // scanning.
        hMsg.sendEmptyMessage(INFO_CHECK_DB_FAIL);
    }

    /**
     * Every message closes the progress dialog and sets DBUpdateAccomplish before the weak
     * reference is checked, so those two steps run even when the reference has been cleared.
     */
    class StartHandler extends Handler {
        WeakReference<Activity> mActivityRef;

        StartHandler(Activity activity) {
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity mActivity = mActivityRef.get();
            dismissProgressDialog();
            DBUpdateAccomplish = true;
            if (mActivity == null) return;
            switch (msg.what) {
                case INFO_UPDATE_DB_SUCCESS:
                    Toast.makeText(mContext, getText(R.string.info_oper_success), Toast.LENGTH_SHORT).show();
                    break;
                case INFO_CHECK_DB_FAIL:
                    Toast.makeText(mContext, getText(R.string.info_oper_fail), Toast.LENGTH_SHORT).show();
                    break;
                case INFO_CHECK_DB_SUCCESS:
                    // Resets the whole session, including the duplicate set, the list and both
                    // counters, so the next scan starts from zero and the title shows 0.
                    data.clear();
                    mTagRealList.dataClear();
                    unDocumented = 0;
                    commodityCount = 0;
                    menu_statistics.setTitle("總數："+(menuStatus?commodityCount:(commodityCount+unDocumented)));
                    Toast.makeText(mContext, getText(R.string.info_oper_success), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
