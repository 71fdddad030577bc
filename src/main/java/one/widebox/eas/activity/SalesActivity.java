/*
 * Runs a sales scan on an RFID reader: tags read in a loop are counted once each, shown in a list,
 * and then posted to a web service as sold. Pressing start sets the two scan flags and starts an
 * inventory round, and the reader callbacks start the next round for as long as both flags stay
 * set. Scanning stays blocked until local stock exists, either found at start or downloaded
 * through a confirm dialog. Web-service results go through hMsg, which closes the progress dialog,
 * unblocks scanning and, after a sale, clears every count.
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
import one.widebox.eas.widget.TagRealSalesList;

import org.json.JSONObject;

/**
 * Acts as its own click listener for both buttons and as the web-service callback for both the
 * sale post and the stock download.
 */
public class SalesActivity extends AppCompatActivity implements View.OnClickListener, ApiCallBackListener{

    private TextView mStartStop;
    private TextView mSubmitstop;
    /**
     * Round count passed to realTimeInventory, set to 15 just before each round starts.
     */
    private byte nRepeat;
    /**
     * isLoop and isScan are always written together, so a scan is on only when both are true; each
     * toggle checks both and does nothing in a mixed state.
     */
    private boolean isLoop;   //循环标识

    private boolean isScan;
    private TagRealSalesList mTagRealList;
    private List<String> mInventoriedFlagList;
    private MenuItem menu_statistics;
    /**
     * True counts only known goods in the menu total; false adds undocumented tags to it.
     */
    private boolean menuStatus;
    /**
     * EPCs already counted in this session; a failed add drops repeat reads of the same tag. It is
     * emptied only after a sale succeeds.
     */
    private Set<String> data=new HashSet<>();
    /**
     * Retry counter for failed command 118 callbacks, separate from the goods counters.
     */
    private int count;

    private MyProgressDialog myProgressDialog;
    private TagService tagService;
    /**
     * Gates the start button and the hardware keys; it becomes true when stock is found at start,
     * when any web-service message is handled, or when Back closes the empty-stock dialog.
     */
    private boolean DBUpdateAccomplish;
    private Context mContext;
    /**
     * Each new EPC raises exactly one of these two counters in refreshList; both go back to zero
     * only after a sale succeeds.
     */
    private int unDocumented;//未归档商品
    private int commodityCount;//商品数量


    /**
     * INFO_SOLD_FAIL is also sent when the stock download fails or its data cannot be stored.
     */
    protected static final int INFO_SOLD_SUCCESS = 17;
    protected static final int INFO_SOLD_FAIL = 18;
    protected static final int INFO_UPDATE_DB_SUCCESS = 19;
    /**
     * Built during field set-up, so its messages run on the thread that created the activity,
     * where views may be touched.
     */
    private Handler hMsg = new StartHandler(SalesActivity.this);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales);
        ActionBar actionBar = getSupportActionBar();
        mContext=this;
        if(actionBar!=null){
            actionBar.setTitle("銷售");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mInventoriedFlagList = new ArrayList<>();
        mStartStop = findViewById(R.id.startstop);
        mSubmitstop = findViewById(R.id.submitstop);
        mTagRealList =  findViewById(R.id.tag_real_list);
        mStartStop.setOnClickListener(this);
        mSubmitstop.setOnClickListener(this);
        DBUpdateAccomplish=false;
        menuStatus=true;
        mInventoriedFlagList.clear();
        myProgressDialog=new MyProgressDialog(mContext);
        tagService=new TagServiceImpl();
        unDocumented=0;
        commodityCount=0;
        count=0;
        // A blank EPC returns at once, so this call changes neither the counters nor the list, and
        // it never reaches count() before the menu exists.
        refreshList("");
        /**
         *
         * 判断商品库存
         *
         * */
        // Empty local stock: scanning would mark every tag undocumented, so the user is asked to
        // download stock first.
        if (tagService.listAllTagInfo(mContext).size() == 0) {
            // The confirm button starts the download. The dialog cannot be closed by touching
            // outside it, so the only other way out is Back, which leaves the activity.
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle("商品庫存為空請更新商品庫存?")
                    .setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (NetUtil.isAvailable(mContext)){
                                showProgressDialog();
                                WebServiceClient webServiceClient=new WebServiceClient();
                                String lastUpdate=tagService.findLastUpdate(mContext);
                                // onSuccess stores callback code 4's stock; the handler then
                                // closes the dialog and re-enables scanning.
                                webServiceClient.doUpdateDatePost(SalesActivity.this,lastUpdate,4);
                            }else {
                                Toast.makeText(mContext,getText(R.string.general_network_errors),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).create();
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(false);
            // Back on key-down sets the gate and finishes the activity; returning false lets the
            // dialog handle the key as well.
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
                        DBUpdateAccomplish=true;
                        finish();
                    }
                    return false;
                }
            });
        }else {
            // Stock already exists, so scanning is allowed straight away.
            DBUpdateAccomplish=true;
        }
        // Details open only while scanning is off, so the list stays unchanged behind the detail
        // screen.
        mTagRealList.setOnItemSelectedListener(new TagRealSalesList.OnItemSelectedListener() {
            @Override
            public void onItemSelected(ArrayList<String> epcs, String name, String sku) {
                if (isLoop||isScan){
                    Toast.makeText(SalesActivity.this,"請先停止盤點，在繼續查看詳情",Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent=new Intent(SalesActivity.this,DetailsActivity.class);
                    intent.putExtra("epcs", epcs);
                    intent.putExtra("name", name);
                    intent.putExtra("sku", sku);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * on=true shows the stop label on the disabled-style background; false restores the start
     * label.
     */
    private void refreshStartStop(boolean on){
        if(on){
            mStartStop.setBackgroundResource(R.drawable.button_disenabled_background);
            mStartStop.setText(getResources().getString(R.string.stop_search));
        } else {
            mStartStop.setBackgroundResource(R.drawable.button_background);
            mStartStop.setText(getResources().getString(R.string.start_search));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.startstop) {
            if (!DBUpdateAccomplish){
                return;
            }
            // Stopping only clears the flags: the round already sent to the reader finishes, and
            // its callback then does not start another.
            if (!isLoop&&!isScan){
                isLoop=true;
                isScan=true;
                refreshStartStop(true);
                startInventory();
            }else if (isLoop&&isScan){
                isLoop=false;
                isScan=false;
                refreshStartStop(false);
            }
        }
        // Submitting is refused during a scan. Otherwise the flags are cleared before posting so
        // that no new round can add tags to the list being sold.
        if (v.getId() == R.id.submitstop) {
            if (isLoop&&isScan){
                Toast.makeText(SalesActivity.this,"請先停止檢索，再提交售出商品",Toast.LENGTH_SHORT).show();
            }else {
                if (NetUtil.isAvailable(mContext)){
                    showProgressDialog();
                    isLoop=false;
                    isScan=false;
                    refreshStartStop(false);
                    new WebServiceClient().doSoldProductEPCPost(mTagRealList.getData(),this);
                }else {
                    Toast.makeText(mContext,getText(R.string.general_network_errors),Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Creates a new dialog if the field is null, so it can be called before or after the one built
     * in onCreate.
     */
    private void showProgressDialog(){
        if (myProgressDialog==null){
            myProgressDialog=new MyProgressDialog(SalesActivity.this);
        }
        myProgressDialog.show();
    }

    private void dismissProgressDialog(){
        if (myProgressDialog!=null){
            myProgressDialog.dismiss();
        }
    }



    /**
     * A single call runs one round; the loop comes from mReaderCall calling this again on success
     * or failure of commands 0x89 and 0x8B.
     */
    public void startInventory() {
        nRepeat = 15;
        refresh();
        RFIDManager.getInstance().getHelper().realTimeInventory(
                nRepeat
        );
    }

    public void refresh() {
        refreshList("");
    }

    /**
     * The name lookup decides the bucket: a stored name equal to "無記錄" counts as undocumented, any
     * other name as goods. For example, two known tags and one unknown give commodityCount 2 and
     * unDocumented 1, before the menu total is updated and the list row is added.
     */
    private void refreshList(String epc) {
        if (StringHelper.isNotBlank(epc)) {
            if ("無記錄".equals(tagService.findByEpc(mContext, epc).getName())){
                unDocumented++;
            }else {
                commodityCount++;
            }
            count();
            mTagRealList.refreshList(epc,menuStatus);
        }
    }

    /**
     * Every callback returns early once the activity is destroyed and does its work through
     * runOnUiThread, so shared fields and views are changed on the UI thread.
     */
    private final ReaderCall mReaderCall = new ReaderCall() {
        @Override
        public void onSuccess(byte cmd, DataParameter dataParameter) throws RemoteException {
            if (isDestroyed()) return;
            runOnUiThread(() -> {
                // The end of a round starts the next only while the scan is on and the activity is
                // alive.
                if (cmd == (byte) 0x89 || cmd == (byte) 0x8B) {
                    if (isDestroyed()) return;
                    runOnUiThread(() -> {
                        if(!isDestroyed()&&isLoop&&isScan){
                            startInventory();
                        }
                    });
                }
            });
        }

        @Override
        public void onTag(byte cmd, byte status, DataParameter dataParameter) throws RemoteException {
            if (isDestroyed()) return;
            runOnUiThread(() -> {
                if (cmd == (byte) 0x89 || cmd == (byte) 0x8B) {
                    if (isDestroyed()) return;
                    runOnUiThread(() -> {
                        if (status == (byte)0x01) {
                            if(!isLoop&&!isScan){
                                return;
                            }
                            // Spaces are removed from the reported EPC so that the same tag always
                            // yields the same key in data.
                            String epc = dataParameter.getString("tag_epc").replace(" ", "");
                            // A tag read again in later rounds is ignored here, so the counters
                            // rise once per tag.
                            if (!data.add(epc)){
                                return;
                            }
                            refreshList(epc);
                        }
                    });
                }
            });
        }

        @Override
        public void onFiled(byte cmd, byte fieldStatus, String error) throws RemoteException {
            if (isDestroyed()) return;
            runOnUiThread(() -> {
                if (cmd == (byte) 0x89 || cmd == (byte) 0x8B) {
                    if (isDestroyed()) return;
                    runOnUiThread(() -> {
                        if(isLoop&&isScan){
                            startInventory();
                        }
                    });
                }else if (cmd==118){
                    if (count>3){
                        count=0;
                    }else {
                        RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 0x0F);
                        count++;
                    }
                }
            });
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sales_menu, menu);
        menu_statistics=menu.findItem(R.id.menu_statistics);
        StringBuilder builder=new StringBuilder("總數：");
        // Example: 3 known and 2 undocumented tags show "總數：3" when menuStatus is true and "總數：5"
        // when it is false.
        menu_statistics.setTitle(builder.append(menuStatus?commodityCount:commodityCount+unDocumented).toString());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no scanned tags, the power is set to 0x1E and the activity exits. Otherwise a
        // dialog asks first, because leaving discards the scan. The key is consumed in both cases.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (mTagRealList.getData().size()==0){
                RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 0x1E);
                onBackPressed();
                return true;
            }
            final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle("退出會清空本次檢索是否確認退出?")
                    .setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isLoop = false;
                            isScan = false;
                            refreshStartStop(isScan);
                            RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 0x1E);
                            onBackPressed();
                        }
                    }).setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create();
            alertDialog.show();
            return true;
        }
        // These two key codes toggle the scan like the start button, once the gate is open.
        // Starting consumes the key, while stopping also passes it to the superclass.
        if ((keyCode == 0xbc||keyCode == 0x120) && DBUpdateAccomplish) {
            if (!isLoop&&!isScan){
                isLoop=true;
                isScan=true;
                refreshStartStop(true);
                startInventory();
                return true;
            }
            if (isLoop&&isScan){
                isLoop=false;
                isScan=false;
                refreshStartStop(false);
            }
        }
        return super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {


        return super.onKeyUp(keyCode,event);
    }

    /**
     * Flips the counting mode, saves it under "preferences_menuStatus" and redraws the total.
     */
    private void checkSelect(){
        menuStatus=!menuStatus;
        PreferencesUtil.putBoolean(MyApplication.getContext(), "preferences_menuStatus", menuStatus);
        count();
    }

    /**
     * Relies on menu_statistics set in onCreateOptionsMenu; refreshList and checkSelect call it
     * only after a tag or a menu tap.
     */
    private void count(){
        StringBuilder builder=new StringBuilder("總數：");
        menu_statistics.setTitle(builder.append(menuStatus?commodityCount:commodityCount+unDocumented).toString());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.menu_select:
                checkSelect();
                return true;
            case android.R.id.home:
                // The toolbar Up button follows the same rules as the Back key: it exits at once
                // only when nothing has been scanned.
                if (mTagRealList.getData().size()==0){
                    RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 0x1E);
                    onBackPressed();
                    return true;
                }
                final AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle("退出會清空本次檢索是否確認退出?")
                        .setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                isLoop = false;
                                isScan = false;
                                refreshStartStop(isScan);
                                RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 0x1E);
                                onBackPressed();
                            }
                        }).setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                alertDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Only shows toasts for reader disconnect and low battery; the scan state is left unchanged.
     */
    private final BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sunmi.rfid.onLostConnect")) {
                Toast.makeText(mContext, R.string.rfid_please_check_device_connect, Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.sunmi.rfid.batteryLowElec")) {
                // If the extra is absent, the toast shows 0%.
                byte battery = intent.getByteExtra("battery_remaining_percent", (byte) 0x00);
                Toast.makeText(mContext, getString(R.string.rfid_low_power_hint) + "(" + battery + "%)", Toast.LENGTH_SHORT).show();

            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sunmi.rfid.batteryLowElec");
        intentFilter.addAction("com.sunmi.rfid.onLostConnect");
        // Registered here and removed in onPause, so reader callbacks and broadcasts arrive only
        // while the activity is in the foreground.
        registerReceiver(br, intentFilter);
        RFIDManager.getInstance().getHelper().registerReaderCall(mReaderCall);
        RFIDManager.getInstance().getHelper().setOutputAllPower((byte) 0x0F);
        // onPause ended the loop; a scan still switched on starts it again.
        if (isLoop && isScan) {
            startInventory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(br);
        // Without the reader callback no round can start another, so the scan loop stops while the
        // flags keep their values.
        RFIDManager.getInstance().getHelper().unregisterReaderCall();
    }

    @Override
    protected void onDestroy() {
        // Pending handler messages are dropped so that none of them runs against a destroyed
        // activity.
        hMsg.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onSuccess(JSONObject data, Integer webServiceCallBackCode) {
        // Code 7 is a completed sale; code 4 is the stock update of the empty-stock dialog.
        if (webServiceCallBackCode==7){
            hMsg.sendEmptyMessage(INFO_SOLD_SUCCESS);
        }else if (webServiceCallBackCode==4){
            hMsg.sendEmptyMessage(tagService.updateDB(mContext, data)?INFO_UPDATE_DB_SUCCESS:INFO_SOLD_FAIL);
        }
    }

    @Override
    public void onFail() {
        hMsg.sendEmptyMessage(INFO_SOLD_FAIL);
    }

    /**
     * Holds the activity weakly, but still uses the outer instance's fields directly.
     */
    class StartHandler extends Handler {
        WeakReference<Activity> mActivityRef;

        StartHandler(Activity activity) {
            mActivityRef = new WeakReference<Activity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            Activity activity = mActivityRef.get();
            // The dialog is closed and scanning unblocked before the reference check, so this
            // happens even when the reference is cleared.
            dismissProgressDialog();
            DBUpdateAccomplish=true;
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case INFO_SOLD_SUCCESS:
                    // After a sale, the seen-EPC set, the list and both counters are cleared, so
                    // the next scan starts from zero and the title reads "總數：0".
                    data.clear();
                    mTagRealList.dataClear();
                    unDocumented=0;
                    commodityCount=0;
                    menu_statistics.setTitle("總數：" + (menuStatus?commodityCount:commodityCount+unDocumented));
                    Toast.makeText(mContext, getText(R.string.info_oper_success), Toast.LENGTH_SHORT).show();
                    break;
                case INFO_UPDATE_DB_SUCCESS:
                    Toast.makeText(mContext, getText(R.string.info_oper_success), Toast.LENGTH_SHORT).show();
                    break;
                case INFO_SOLD_FAIL:
                    Toast.makeText(SalesActivity.this, getText(R.string.info_oper_fail), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }
}
