/*
 * Lists SearchDisplayDto entries, each row showing an EPC plus a status view that works as a
 * per-row toggle button. getView binds search_item through a cached holder, labels the button from
 * the entry's boolean status, and stores the row position in the button's tag. Every button click
 * goes to this adapter's onClick, which passes the view to the InnerItemOnclickListener set
 * through setOnInnerItemOnClickListener; that listener can read the tag to find the row.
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
import one.widebox.eas.entities.SearchDisplayDto;
import one.widebox.eas.service.TagService;

public class SearchAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SearchDisplayDto> list;
    private boolean menuStatus;
    private TagService tagService;
    private InnerItemOnclickListener mListener;

    public SearchAdapter(Context context, List<SearchDisplayDto> list, boolean menuStatus) {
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
        SearchAdapter.ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new SearchAdapter.ListItemView();
            // 获取list_item布局文件的视图
            convertView = mInflater.inflate(R.layout.search_item, null);

            //获取控件对象
            listItemView.sku_text = (TextView) convertView.findViewById(R.id.sku_text);
            listItemView.status_text = (TextView) convertView.findViewById(R.id.status_text);
            convertView.setTag(listItemView);
        } else {
            listItemView = (SearchAdapter.ListItemView) convertView.getTag();
        }
        SearchDisplayDto displayDto = list.get(position);
        String epc = displayDto.getEpc();
        // The boolean alone picks the button label, so flipping an entry's status and refreshing
        // the list switches the text.
        boolean b = displayDto.isStatus();
        //设置控件的数据
        listItemView.sku_text.setText("epc：" + epc);
        listItemView.status_text.setText(b ? "停止" : "搜索");
        // The adapter itself is set as the click handler on every bind, so all rows share one
        // onClick.
        listItemView.status_text.setOnClickListener(SearchAdapter.this);
        // The tag is rewritten on every bind because a recycled view may still hold the position
        // of the row it showed before.
        listItemView.status_text.setTag(position);
        return convertView;
    }

    /**
     * Passes the clicked view on unchanged; mListener is used without a null check, so
     * setOnInnerItemOnClickListener must be called before the first click.
     */
    @Override
    public void onClick(View v) {
        mListener.itemClick(v);
    }
    /**
     * Holder for one row's widgets; item_root is not looked up in getView.
     */
    public final class ListItemView {
        public LinearLayout item_root;
        public TextView sku_text;
        public TextView status_text;
    }

    /**
     * Replaces any earlier listener, so only the last one set receives clicks.
     */
    public void setOnInnerItemOnClickListener(SearchAdapter.InnerItemOnclickListener listener) {
        this.mListener = listener;
    }

    //自定义控件的按钮监听接口
    public interface InnerItemOnclickListener {
        /**
         * Called with the clicked status view; v.getTag() holds that row's position as an Integer.
         */
        void itemClick(View v);
    }
}
