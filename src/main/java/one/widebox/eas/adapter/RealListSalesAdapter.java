/*
 * Shows DisplayDto entries as sales rows of sku, name and count, built from
 * tag_real_list_sales_item, with the last list entry first. Each view's widgets are found once and
 * cached in a ListItemView tag. When menuStatus is true, getCount drops one row; given the reverse
 * mapping, the hidden entry is index 0.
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
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.service.TagService;

public class RealListSalesAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<DisplayDto> list;
    private boolean menuStatus;
    private TagService tagService;

    public RealListSalesAdapter(Context context, List<DisplayDto> list, boolean menuStatus) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.list = list;
        this.menuStatus = menuStatus;
    }

    @Override
    public int getCount() {
        // For 4 entries with menuStatus true, the count is 3 and positions 0 to 2 read indices 3
        // to 1, so index 0 is not displayed.
        return menuStatus ? (list.size() - 1) : list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    /**
     * Changes only the flag; the new count takes effect when the list view next queries getCount,
     * such as after notifyDataSetChanged.
     */
    public void setMenuStatus(boolean b) {
        menuStatus = b;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RealListSalesAdapter.ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new RealListSalesAdapter.ListItemView();
            // 获取list_item布局文件的视图
            convertView = mInflater.inflate(R.layout.tag_real_list_sales_item, null);

            //获取控件对象
            listItemView.item_root = (LinearLayout) convertView.findViewById(R.id.item_root);
            listItemView.sku_text = (TextView) convertView.findViewById(R.id.sku_text);
            listItemView.name_text = (TextView) convertView.findViewById(R.id.name_text);
            listItemView.count_text = (TextView) convertView.findViewById(R.id.count_text);

            convertView.setTag(listItemView);
        } else {
            listItemView = (RealListSalesAdapter.ListItemView) convertView.getTag();
        }
        // The size is taken fresh on each bind, so the index always mirrors the current list.
        int size = list.size();
        // 倒序显示
        DisplayDto displayDto = list.get(size - 1 - position);
        String sku = displayDto.getSku();
        String name = displayDto.getName();
        Integer num = displayDto.getNum();
        //设置控件的数据
        listItemView.sku_text.setText(sku);
        listItemView.name_text.setText(name);
        // String.valueOf receives an Integer and picks the Object overload, so a null num is
        // displayed as "null".
        listItemView.count_text.setText(String.valueOf(num));
        return convertView;
    }

    /**
     * Caches one row's widgets in the view tag so recycled rows skip findViewById.
     */
    public final class ListItemView {
        public LinearLayout item_root;
        public TextView sku_text;
        public TextView count_text;
        public TextView name_text;
    }

}
