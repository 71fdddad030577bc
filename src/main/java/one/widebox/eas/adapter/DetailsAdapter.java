/*
 * Backs a list view of EPC strings, one row per entry, each showing the EPC and a status label.
 * For each row, getView reuses or inflates the details_item layout and caches its widgets in a
 * ListItemView kept in the view's tag. It then looks the EPC up through the adapter's single
 * TagServiceImpl and turns the returned tag status into a label.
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
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

public class DetailsAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> list;
    private boolean menuStatus;
    private TagService tagService;

    /**
     * Creates the inflater from the given context and builds one TagServiceImpl here, so every
     * getView call shares that one service instance.
     */
    public DetailsAdapter(Context context, List<String> list, boolean menuStatus) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.list = list;
        this.menuStatus = menuStatus;
        this.tagService = new TagServiceImpl();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Returns the position itself, not the EPC string, so a caller wanting the EPC has to read it
     * from its own list at that index.
     */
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
        DetailsAdapter.ListItemView listItemView = null;
        // A recycled row already carries its ListItemView in its tag, so the findViewById calls
        // run only when a row is first inflated.
        if (convertView == null) {
            listItemView = new DetailsAdapter.ListItemView();
            // 获取list_item布局文件的视图
            convertView = mInflater.inflate(R.layout.details_item, null);

            //获取控件对象
            listItemView.item_root = (LinearLayout) convertView.findViewById(R.id.item_root);
            listItemView.sku_text = (TextView) convertView.findViewById(R.id.sku_text);
            listItemView.status_text = (TextView) convertView.findViewById(R.id.status_text);

            convertView.setTag(listItemView);
        } else {
            listItemView = (DetailsAdapter.ListItemView) convertView.getTag();
        }
        String epc = list.get(position);
        // The lookup runs on every bind, so scrolling makes one findByEpc call per row brought on
        // screen.
        TagInfo tagInfo = tagService.findByEpc(mContext, epc);

        //设置控件的数据
        listItemView.sku_text.setText("epc：" + epc);
        // Each status code is matched exactly as written, and a match replaces the label; a status
        // that matches none, including null, leaves the empty string, which also clears text left
        // over in a recycled row.
        String statusString = "";
        statusString = "NEW".equals(tagInfo.getStatus()) ? "新的" : statusString;
        statusString = "VAILD".equals(tagInfo.getStatus()) ? "有效" : statusString;
        statusString = "INVAILD".equals(tagInfo.getStatus()) ? "無效" : statusString;
        statusString = "SOLD".equals(tagInfo.getStatus()) ? "已售" : statusString;
        listItemView.status_text.setText(statusString);
        return convertView;
    }

    /**
     * Holds the widgets found in one inflated row so that later binds of the same view skip
     * findViewById.
     */
    public final class ListItemView {
        public LinearLayout item_root;
        public TextView sku_text;
        public TextView count_text;
        public TextView status_text;
    }

}
