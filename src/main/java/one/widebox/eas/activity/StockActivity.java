/*
 * Shows stored tags grouped into one row per product and lets the user clear them. onCreate reads
 * every TagInfo once from TagService, folds the tags into DisplayDto rows kept in list, and hands
 * that list to the adapter. Tapping a row opens DetailsActivity with the row's EPCs, name and SKU.
 * The delete menu item asks for confirmation, checks the network, shows a progress dialog and
 * calls tagService.deleteTab with this activity as the ApiCallBackListener. onSuccess and onFail
 * only post message codes to StartHandler, which dismisses the dialog and, on success, empties the
 * rows and lookup maps together.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.widebox.eas.R;
import one.widebox.eas.adapter.RealListCountAdapter;
import one.widebox.eas.components.MyProgressDialog;
import one.widebox.eas.components.NetUtil;
import one.widebox.eas.components.StringHelper;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;
import one.widebox.eas.webservice.ApiCallBackListener;

import org.json.JSONObject;

public class StockActivity extends AppCompatActivity implements ApiCallBackListener {
    private Context mContext;
    private List<DisplayDto> list;
    private List<String> epcCounts ;

    /**
     * Map a SKU, or a name for tags without a SKU, to the index of its row in list, so a repeated
     * tag updates that row instead of adding a new one; they must be cleared together with list or
     * their indices would point past its end.
     */
    private Map<String, Integer> skuMap;
    private Map<String, Integer> nameMap;
    private ListView mTagRealList;
    private RealListCountAdapter mRealListAdapter;
    /**
     * Message codes posted by onSuccess and onFail and switched on in StartHandler.
     */
    protected static final int INFO_DELETE_SUCCESS = 13;
    protected static final int INFO_DELETE_FAIL = 14;

    private MyProgressDialog myProgressDialog;

    private TagService tagService;

    /**
     * Created as a field while the activity is constructed, so it binds to the main thread's
     * looper and handleMessage runs there even if a callback arrives on another thread.
     */
    private Handler hMsg = new StartHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.app_stock);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        epcCounts = new ArrayList<>();
        skuMap = new HashMap<>();
        nameMap = new HashMap<>();
        list = new ArrayList<>();
        tagService = new TagServiceImpl();
        mTagRealList = (ListView) findViewById(R.id.tag_real_list_view);

        // Groups tags in read order: a non-blank SKU keys the row by SKU, otherwise the name does,
        // and each later match adds one to num and appends the EPC. Example: tags (sku X), (sku
        // X), (blank sku, name N) give list [X num 2, N num 1] with skuMap X→0 and nameMap N→1.
        List<TagInfo> readList = tagService.listAllTagInfo(mContext);
        for(int index = 0; index < readList.size(); index++){
            TagInfo tagInfo = readList.get(index);
            String sku = tagInfo.getSku();
            String name = tagInfo.getName();
            String epc = tagInfo.getEpc();
            if(StringHelper.isNotBlank(sku)){
                if(skuMap.containsKey(sku)){
                    Integer listIndex = skuMap.get(sku);
                    DisplayDto dto = list.get(listIndex);
                    dto.setNum(dto.getNum() + 1);
                    List<String> epcs = dto.getEpcs();
                    epcs.add(epc);
                }else{
                    List<String> epcs = new ArrayList<>();
                    epcs.add(epc);
                    DisplayDto dto = new DisplayDto();
                    dto.setSku(sku);
                    dto.setName(name);
                    dto.setNum(1);
                    dto.setEpcs(epcs);

                    // The new row's index is the list size before it is added, which is the value
                    // the map must hold.
                    int num = list.size();
                    skuMap.put(sku, num);
                    list.add(dto);
                }
            }else{
                if(nameMap.containsKey(name)){
                    Integer listIndex = nameMap.get(name);
                    DisplayDto dto = list.get(listIndex);
                    dto.setNum(dto.getNum() + 1);
                    List<String> epcs = dto.getEpcs();
                    epcs.add(epc);
                }else{
                    List<String> epcs = new ArrayList<>();
                    epcs.add(epc);

                    DisplayDto dto = new DisplayDto();
                    // Rows without a SKU get a fixed label in its place, so DetailsActivity still
                    // receives a non-blank sku extra; tags with equal names share this row,
                    // including a null name, since HashMap accepts a null key.
                    dto.setSku("無記錄");
                    dto.setName(name);
                    dto.setNum(1);
                    dto.setEpcs(epcs);

                    int num = list.size();
                    nameMap.put(name, num);
                    list.add(dto);
                }
            }
        }
        mRealListAdapter = new RealListCountAdapter(mContext, list, false);
        mTagRealList.setAdapter(mRealListAdapter);
        mTagRealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows are looked up from the end of list: with 3 rows, position 0 maps to index 2
                // and position 2 to index 0, so this only matches an adapter that shows list in
                // reverse order.
                int index = list.size()-position-1;
                DisplayDto dto = list.get(index);
                List<String> epcs = dto.getEpcs();
                String name = dto.getName();
                String sku = dto.getSku();
                Intent newIntent = new Intent(StockActivity.this,
                        DetailsActivity.class);
                // The cast holds because every row's EPC list is created as an ArrayList in
                // onCreate.
                newIntent.putExtra("epcs", (ArrayList<String>)epcs);
                newIntent.putExtra("name", name);
                newIntent.putExtra("sku", sku);
                startActivity(newIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.stock_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSuccess(JSONObject jsonObject,Integer  requestId) {

        // Only request id 3 posts a message; any other id posts nothing, so the progress dialog
        // stays open.
        if(requestId==3){
            hMsg.sendEmptyMessage(INFO_DELETE_SUCCESS);
        }
    }

    @Override
    public void onFail() {
        hMsg.sendEmptyMessage(INFO_DELETE_FAIL);
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so StartHandler does not touch the list or show toasts after the
        // activity is destroyed.
        hMsg.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    class StartHandler extends Handler {
        WeakReference<Activity> mActivityRef;

        StartHandler(Activity activity) {
            mActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity curActivity = mActivityRef.get();
            // The dialog is dismissed before the null check, so it closes for every message even
            // when the activity has been collected.
            dismissProgressDialog();
            if (curActivity == null) {
                return;
            }
            switch (msg.what) {
                case INFO_DELETE_SUCCESS:
                    // All four collections are cleared in one step so the maps never keep indices
                    // into an emptied list; notifyDataSetChanged then refreshes the adapter that
                    // was given list.
                    epcCounts.clear();
                    skuMap.clear();
                    nameMap.clear();
                    list.clear();
                    mRealListAdapter.notifyDataSetChanged();
                    Toast.makeText(mContext, getText(R.string.info_oper_success), Toast.LENGTH_SHORT).show();
                    break;
                case INFO_DELETE_FAIL:
                    Toast.makeText(mContext, getText(R.string.info_oper_fail), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    private void showProgressDialog() {
        // One dialog is created lazily and reused for every later delete.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_delete:
                new AlertDialog.Builder(mContext).setTitle("是否確認清空商品?").setPositiveButton(getResources().getString(R.string.general_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a network the click ends here, before the progress dialog is
                        // shown, so no dialog is left waiting for a callback.
                        if (!NetUtil.isAvailable(mContext)) {
                            Toast.makeText(mContext, getText(R.string.general_network_errors), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        showProgressDialog();
                        // The activity goes in as the ApiCallBackListener whose onSuccess and
                        // onFail drive StartHandler; the timestamp update below runs in the same
                        // click right after this call, whatever the delete's result.
                        tagService.deleteTab(StockActivity.this,mContext);
                        tagService.updateLastUpdatePublic(mContext, "2015-04-01 00:00:00");
                    }
                }).setNegativeButton(getResources().getString(R.string.general_cancel), new DialogInterface.OnClickListener() {

                    // 按钮点击事件，会关闭对话框
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
