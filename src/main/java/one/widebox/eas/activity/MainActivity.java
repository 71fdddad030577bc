/*
 * Serves as the home screen. It connects the RFID reader when created and disconnects it when
 * destroyed, opens each feature screen from click handlers, and can refresh the local product
 * table. onUpdateData shows a progress dialog and posts the last update time with action 0.
 * onSuccess writes the reply with updateDB, and it and onFail post a result code that StartHandler
 * turns into a toast after closing the dialog.
 */
package one.widebox.eas.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.sunmi.rfid.RFIDManager;

import java.lang.ref.WeakReference;

import one.widebox.eas.R;
import one.widebox.eas.components.MyProgressDialog;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;
import one.widebox.eas.webservice.ApiCallBackListener;
import one.widebox.eas.webservice.WebServiceClient;

import org.json.JSONObject;

/**
 * function for six function activity
 */
public class MainActivity extends AppCompatActivity implements ApiCallBackListener{
    /**
     * Result codes posted to hMsg; StartHandler maps each one to a success or failure toast.
     */
    protected static final int INFO_UPDATE_DB_SUCCESS= 10;
    protected static final int INFO_UPDATE_DB_FAIL = 11;
    private MyProgressDialog myProgressDialog;
    private TagService tagService;

    private Context mContext;
    private Handler hMsg = new StartHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_name);
        }
        RFIDManager.getInstance().setPrintLog(true);
        // The connection spans this screen's life, and InventoryActivity, opened from here,
        // reaches the same reader through RFIDManager.getInstance().
        RFIDManager.getInstance().connect(this);
        mContext = this;
        tagService = new TagServiceImpl();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RFIDManager.getInstance().disconnect();
    }
    //盤點界面
    public void onOpenInventoryActivity(View v) {
        startActivity(new Intent(this, InventoryActivity.class));
    }
    //盤點查詢
    public void onOpenStockActivity(View view) {
        startActivity(new Intent(this, StockActivity.class));
    }
    //  写EPC界面
    public void onOpenWriteEpcActivity(View v) {
        startActivity(new Intent(this, WriteEpcActivity.class));
    }
    // 退貨
    public void onOpenSalesActivity(View view) {
        startActivity(new Intent(this, SalesActivity.class));
    }
    // find
    public void onFindActivity(View view) {
        startActivity(new Intent(this, FindActivity.class));
    }
    //更新数据
    public void onUpdateData(View view){
        showProgressDialog();
        // Action 0 is the only code handled by onSuccess here. The progress dialog stays up until
        // StartHandler receives a result.
        new WebServiceClient().doUpdateDatePost(this, tagService.findLastUpdate(this),0);
    }
    private void showProgressDialog(){
        if(myProgressDialog == null)
            myProgressDialog = new MyProgressDialog(this);

        myProgressDialog.show();
    }

    private void dismissProgressDialog(){
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }
    }

    @Override
    public void onSuccess(JSONObject result, Integer action) {
        switch (action) {
            case 0:
                // A false result from updateDB is reported the same way as a network failure.
                hMsg.sendEmptyMessage(tagService.updateDB(this, result)? INFO_UPDATE_DB_SUCCESS:INFO_UPDATE_DB_FAIL);
                    break;
            default:
                    break;
        }
    }

    @Override
    public void onFail() {
        hMsg.sendEmptyMessage(INFO_UPDATE_DB_FAIL);
    }
    class StartHandler extends Handler {
        WeakReference<Activity> mActivityRef;

        StartHandler(Activity activity) {
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity mActivity = mActivityRef.get();
            // The dialog is closed before the weak reference is checked, so it closes even if no
            // toast can be shown.
            dismissProgressDialog();
            if (mActivity == null) return;
            switch (msg.what) {
                case INFO_UPDATE_DB_SUCCESS:
                    Toast.makeText(MainActivity.this, getText(R.string.info_oper_success), Toast.LENGTH_SHORT).show();
                    break;
                case INFO_UPDATE_DB_FAIL:
                    Toast.makeText(MainActivity.this, getText(R.string.info_oper_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
