/*
 * Lists SKU strings, each row showing the SKU and a fixed-label status view that works as a
 * button. getView binds write_epc_item through a cached holder and writes the row position into
 * the button's tag. onClick passes every button click to the InnerItemOnclickListener set with
 * setOnInnerItemOnClickListener, which can read that tag to learn which SKU was picked.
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
import one.widebox.eas.service.TagService;

public class WriteEpcAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> list;
    private boolean menuStatus;
    private TagService tagService;
    private InnerItemOnclickListener mListener;

    /**
     * The list entries themselves are the SKUs; nothing else is derived from them.
     */
    public WriteEpcAdapter(Context context, List<String> list, boolean menuStatus) {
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
        WriteEpcAdapter.ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new WriteEpcAdapter.ListItemView();
            // 获取list_item布局文件的视图
            convertView = mInflater.inflate(R.layout.write_epc_item, null);

            //获取控件对象
            listItemView.sku_text = (TextView) convertView.findViewById(R.id.sku_text);
            listItemView.status_text = (TextView) convertView.findViewById(R.id.status_text);
            convertView.setTag(listItemView);
        } else {
            listItemView = (WriteEpcAdapter.ListItemView) convertView.getTag();
        }
        // The entry is shown with a prefix, so a list holding "A100" displays "sku：A100".
        String sku = list.get(position);
        //设置控件的数据
        listItemView.sku_text.setText("sku：" + sku);
        // Every row gets the same label, so only the position tag tells the buttons apart.
        listItemView.status_text.setText("查看");
        // The adapter is the one click handler shared by all rows.
        listItemView.status_text.setOnClickListener(WriteEpcAdapter.this);
        // Rewritten on each bind so that a recycled view stops reporting the position of its
        // previous row.
        listItemView.status_text.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // Passes the view straight through; with no listener set, mListener is null here, so the
        // setter has to run before any click.
        mListener.itemClick(v);
    }
    public final class ListItemView {
        public LinearLayout item_root;
        public TextView sku_text;
        public TextView status_text;
    }

    /**
     * Keeps a single listener; setting a new one replaces the old.
     */
    public void setOnInnerItemOnClickListener(WriteEpcAdapter.InnerItemOnclickListener listener) {
        this.mListener = listener;
    }

    //自定义控件的按钮监听接口
    public interface InnerItemOnclickListener {
        /**
         * Receives the clicked status view, whose tag is the row position as an Integer.
         */
        void itemClick(View v);
    }
}
