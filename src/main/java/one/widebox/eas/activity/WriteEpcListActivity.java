/*
 * Lists the stored tags for the SKU passed in the "sku" extra, and opens WriteEpcDetailsActivity
 * to write the EPC of a chosen tag. The rows are rebuilt from TagService on every onResume, so a
 * tag marked VAILD by a write shows its new status on return. Taps come through the adapter's
 * inner item listener, which finds the row by the clicked view's tag.
 */
package one.widebox.eas.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import one.widebox.eas.R;
import one.widebox.eas.adapter.WriteEpcListAdapter;
import one.widebox.eas.components.LogUtil;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.entities.WriteEpcDisplayDto;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;
import one.widebox.eas.widget.WriteEpcList2;

public class WriteEpcListActivity extends AppCompatActivity implements WriteEpcListAdapter.InnerItemOnclickListener, android.widget.AdapterView.OnItemClickListener {
    private Context mContext;
    private List<WriteEpcDisplayDto> list;
    private ListView mTagRealList;
    private WriteEpcListAdapter writeEpcListAdapter;
    private boolean searchStatus;
    private TagService tagService;
    private String sku;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_epc_list);
        ActionBar supportActionBar = getSupportActionBar();
        sku = getIntent().getStringExtra("sku");
        if (supportActionBar != null) {
            supportActionBar.setTitle("標籤列表");
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        mContext = this;
        list = new ArrayList<>();
        searchStatus = false;
        tagService = new TagServiceImpl();
        mTagRealList = (ListView) findViewById(R.id.write_epc_list_view);
        WriteEpcList2 writeEpcList2 = (WriteEpcList2) findViewById(R.id.write_epc_view);
        writeEpcList2.setCommodityText(sku);
        // The adapter is given this same list instance, and onResume refills that instance in
        // place, so the list field must not be replaced with a new object.
        writeEpcListAdapter = new WriteEpcListAdapter(mContext, list, false);
        writeEpcListAdapter.setOnInnerItemOnClickListener(this);
        mTagRealList.setAdapter(writeEpcListAdapter);
        mTagRealList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first stops rows from being duplicated each time the screen resumes.
        list.clear();
        List<TagInfo> tagInfos = tagService.listTagInfoBySKU(this, sku);
        for (TagInfo tagInfo : tagInfos) {
            WriteEpcDisplayDto displayDto = new WriteEpcDisplayDto();
            // Rows come from storage rather than from a scan, so there is no old EPC to show.
            displayDto.setOldEpc("");
            displayDto.setNewEpc(tagInfo.getEpc());
            displayDto.setStatus(tagInfo.getStatus());
            displayDto.setLocalStatus(tagInfo.getLocalStatus());
            list.add(displayDto);
        }
        writeEpcListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.write_list_epc_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_count);
        // The count is taken from the list at the moment the menu is built.
        item.setTitle("數量：" + list.size());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void itemClick(View v) {
        // The clicked view's tag must be an Integer row position; any other value fails this cast.
        int position = (Integer) v.getTag();
        WriteEpcDisplayDto writeEpcDisplayDto = list.get(position);
        String localStatus = writeEpcDisplayDto.getLocalStatus();
        String status = writeEpcDisplayDto.getStatus();

        // Rows already written are refused. Rows with any other local status, including null, go
        // on to the write screen.
        if ("VAILD".equals(localStatus)) {
            Toast.makeText(WriteEpcListActivity.this, "已寫入，請選擇其他標籤。", Toast.LENGTH_SHORT).show();
            return;
        }
        LogUtil.d("epcListLog-1-status=" + status + ",localStatus=" + localStatus);
        String newEpc = writeEpcDisplayDto.getNewEpc();
        Intent intent = new Intent(this, WriteEpcDetailsActivity.class);
        // The key must match the "new_epc" extra read in WriteEpcDetailsActivity.onCreate.
        intent.putExtra("new_epc", newEpc);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
    }
}
