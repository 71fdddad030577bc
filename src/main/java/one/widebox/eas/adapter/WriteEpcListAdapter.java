/*
 * Lists WriteEpcDisplayDto entries, showing each new EPC and a write-state label worked out from
 * two fields, the entry's status and its local status. getView binds write_epc_item_2 through a
 * cached holder. The label view also acts as a button whose tag holds the row position, and
 * onClick passes its clicks to the listener set through setOnInnerItemOnClickListener.
 */
package one.widebox.eas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import one.widebox.eas.R;
import one.widebox.eas.entities.WriteEpcDisplayDto;
import one.widebox.eas.service.TagService;

public class WriteEpcListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<WriteEpcDisplayDto> list;
    private boolean menuStatus;
    private TagService tagService;
    private InnerItemOnclickListener mListener;

    public WriteEpcListAdapter(Context context, List<WriteEpcDisplayDto> list, boolean menuStatus) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.list = list;
        this.menuStatus = menuStatus;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    public void setMenuStatus(boolean b) {
        menuStatus = b;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WriteEpcListAdapter.ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new WriteEpcListAdapter.ListItemView();
            // 获取list_item布局文件的视图
            convertView = mInflater.inflate(R.layout.write_epc_item_2, null);

            //获取控件对象
            listItemView.sku_text = (TextView) convertView.findViewById(R.id.sku_text);
            listItemView.status_text = (TextView) convertView.findViewById(R.id.status_text);
            convertView.setTag(listItemView);
        } else {
            listItemView = (WriteEpcListAdapter.ListItemView) convertView.getTag();
        }
        WriteEpcDisplayDto displayDto = list.get(position);
        // The row shows the new EPC, not the SKU, behind the epc prefix.
        String newEpc = displayDto.getNewEpc();
        String status = displayDto.getStatus();
        String localStatus = displayDto.getLocalStatus();
        //设置控件的数据
        listItemView.sku_text.setText("epc：" + newEpc);
        // The empty default also clears any label a recycled row still shows when no branch below
        // matches.
        String statusString = "";
        // The branches are checked in order: local VAILD with status NEW gives the written label,
        // local VAILD with status VAILD gives the valid label, and local NEW gives the unwritten
        // label whatever the status is. Any other pair, such as local VAILD with status SOLD, or a
        // null local status, keeps the empty string.
        if ("VAILD".equals(localStatus) && "NEW".equals(status)) {
            statusString = "已寫入";
        }else if ("VAILD".equals(localStatus) && "VAILD".equals(status)){
            statusString = "有效";
        }else if ("NEW".equals(localStatus)){
            statusString = "未寫入";
        }
        listItemView.status_text.setText(statusString);
        // All rows share this adapter as their click handler.
        listItemView.status_text.setOnClickListener(WriteEpcListAdapter.this);
        // The position is stored fresh on each bind so a recycled view reports its current row to
        // the listener.
        listItemView.status_text.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Passes the view on unchanged; mListener has no null check, so a listener must be
        // registered before the first click.
        mListener.itemClick(v);
    }

    public final class ListItemView {
        public LinearLayout item_root;
        public TextView sku_text;
        public TextView status_text;
    }

    /**
     * Stores a single listener; a later call replaces it.
     */
    public void setOnInnerItemOnClickListener(WriteEpcListAdapter.InnerItemOnclickListener listener) {
        this.mListener = listener;
    }

    //自定义控件的按钮监听接口
    public interface InnerItemOnclickListener {
        /**
         * Gets the clicked status view; its tag is the row's position as an Integer, usable as an
         * index into the same list.
         */
        void itemClick(View v);
    }

}
