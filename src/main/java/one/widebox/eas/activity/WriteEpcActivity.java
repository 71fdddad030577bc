/*
 * Lists the distinct SKUs of the tags returned by listAllNewTagInfo and opens WriteEpcListActivity
 * for the SKU whose inner item is clicked. Leaving through the back key or the up button first
 * counts locally invalid tags from TagService, and if any exist the user is asked whether to
 * submit them. submit sends each such tag's EPC and id through WebServiceClient with this activity
 * as listener, and a success with request id 5 writes the same tags back through saveOrUpdate. The
 * callbacks only post a message code to StartHandler, which closes the progress dialog and shows a
 * success or failure toast.
 */
package one.widebox.eas.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import one.widebox.eas.R;
import one.widebox.eas.adapter.WriteEpcAdapter;
import one.widebox.eas.components.MyProgressDialog;
import one.widebox.eas.entities.RequestDto;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.entities.WriteEpcDisplayDto;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;
import one.widebox.eas.webservice.ApiCallBackListener;
import one.widebox.eas.webservice.WebServiceClient;

import org.json.JSONObject;

public class WriteEpcActivity extends AppCompatActivity implements WriteEpcAdapter.InnerItemOnclickListener,AdapterView.OnItemClickListener,ApiCallBackListener,View.OnClickListener {

    private ListView mTagRealList;
    private MyProgressDialog myProgressDialog;
    private Context mContext;
    private List<WriteEpcDisplayDto> list;
    private TagService tagService;
    private List<String> skus;
    private WriteEpcAdapter writeEpcAdapter;


    /**
     * Message codes posted by onSuccess and onFail and switched on in StartHandler.
     */
    protected static final int INFO_UPDATE_DB_SUCCESS = 16;
    protected static final int INFO_UPDATE_DB_FAIL = 17;
    private String selected;
    private boolean searchStatus;
    /**
     * Built during construction on the main thread, so handleMessage runs on the main looper and
     * may show toasts whatever thread the callbacks use.
     */
    private Handler hMsg = new StartHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_epc);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("商品列表");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        list = new ArrayList<WriteEpcDisplayDto>();
        skus=new ArrayList<String>();
        searchStatus = false;

        tagService = new TagServiceImpl();
        mTagRealList = (ListView) findViewById(R.id.write_epc_list_view);

        List<TagInfo> readList = tagService.listAllNewTagInfo(mContext);

        // HashSet.add returns false for a SKU already seen, so skus keeps one entry per SKU in
        // first-seen order: SKUs X, Y, X give [X, Y]; a null SKU is also kept once, since HashSet
        // accepts null.
        Set<String> set = new HashSet<String>();
        for (TagInfo newTagInfo : readList) {
            if (set.add(newTagInfo.getSku())) {
                skus.add(newTagInfo.getSku());
            }

        }

        // The adapter receives skus, so row positions index straight into that list.
        writeEpcAdapter = new WriteEpcAdapter(mContext, skus, false);
        writeEpcAdapter.setOnInnerItemOnClickListener(this);
        mTagRealList.setAdapter(writeEpcAdapter);
        mTagRealList.setOnItemClickListener(this);
    }


    private void showProgressDialog() {
        if (myProgressDialog == null) {
            myProgressDialog = new MyProgressDialog(this);
        }
        myProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (myProgressDialog != null) {
            myProgressDialog.dismiss();
        }

    }

    @Override
    public void itemClick(View v) {
        // Reads the Integer the adapter stored as the clicked view's tag and uses it as an index
        // into skus, so the tag must be a valid position in that list.
        int position = (Integer) v.getTag();
        Intent newIntent = new Intent(WriteEpcActivity.this,
                WriteEpcListActivity.class);
        newIntent.putExtra("sku", skus.get(position));
        startActivity(newIntent);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.write_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key; backActivityOrShowDialog decides whether to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            backActivityOrShowDialog();

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出活动 或 确认去更新 界面
     */
    private void backActivityOrShowDialog() {
        //判断是否有数据需要更新到服务器上
        int localNumber = tagService.listAllLocalInvalidTagInfo(mContext).size();
        // Only a count of zero leaves at once; otherwise "yes" submits and stays on this screen,
        // while "no" leaves without submitting.
        if (0 == localNumber) {
            //没有数据
            onBackPressed();
        } else {
            //有数据提示是否需要提交
            new AlertDialog.Builder(mContext).setTitle("部分標籤已寫入但未提交是否提交?").setPositiveButton(getResources().getString(R.string.general_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    submit();
                }
            }).setNegativeButton(getResources().getString(R.string.general_no), new DialogInterface.OnClickListener() {

                // 按钮点击事件，会关闭对话框
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            }).create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The up button takes the same path as the back key, so unsubmitted tags are
                // offered for submission either way.
                backActivityOrShowDialog();
                return true;
            case R.id.menu_submit:
                // Unlike leaving, this path submits without checking the count first, so an empty
                // request list can be sent.
                submit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        // The dialog shown here is only dismissed in StartHandler, so it stays open until onFail
        // or a request-id-5 success posts a message.
        showProgressDialog();
        WebServiceClient webServiceClient = new WebServiceClient();
        List<RequestDto> request = new ArrayList<RequestDto>();
        List<TagInfo> localInvalidTagInfo = tagService.listAllLocalInvalidTagInfo(mContext);
        // Each request carries just the tag's EPC and id, in the order the service returned the
        // tags.
        for (int i = 0; i < localInvalidTagInfo.size(); i++) {
            RequestDto requestDto = new RequestDto();
            requestDto.setEpc(localInvalidTagInfo.get(i).getEpc());
            requestDto.setId(localInvalidTagInfo.get(i).getId());
            request.add(requestDto);
        }
        webServiceClient.doUpdateProductEPCPost(request, this);
    }

    @Override
    public void onSuccess(JSONObject jsonObject, Integer requestId) {
        if (requestId == 5) {
            // The invalid tags are read again here rather than reused from submit; the boolean
            // from saveOrUpdate picks the message, so a server success still ends in the failure
            // toast if the local save fails.
            List<TagInfo> localInvalidTagInfo = tagService.listAllLocalInvalidTagInfo(mContext);
            boolean dbSuccess = tagService.saveOrUpdate(this, localInvalidTagInfo);
            hMsg.sendEmptyMessage(dbSuccess ? INFO_UPDATE_DB_SUCCESS : INFO_UPDATE_DB_FAIL);
        }
    }

    @Override
    public void onFail() {
        // Any API failure shares the database-failure code, so the user sees the same failure
        // toast for both.
        hMsg.sendEmptyMessage(INFO_UPDATE_DB_FAIL);
    }

    class StartHandler extends Handler {
        WeakReference<Activity> mActivityRef;

        StartHandler(Activity activity) {
            mActivityRef = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The dialog is dismissed before the null check, so it closes even when the activity
            // has been collected.
            dismissProgressDialog();
            Activity curActivity = mActivityRef.get();
            if (curActivity == null) {
                return;
            }
            switch (msg.what) {
                case INFO_UPDATE_DB_SUCCESS:
                    Toast.makeText(WriteEpcActivity.this, getText(R.string.info_oper_success), Toast.LENGTH_SHORT).show();

                    break;
                case INFO_UPDATE_DB_FAIL:
                    Toast.makeText(WriteEpcActivity.this, getText(R.string.info_oper_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

    }
}
