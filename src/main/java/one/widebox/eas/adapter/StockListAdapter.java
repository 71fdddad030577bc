/*
 * Shows DisplayDto entries in list order, one row per entry with sku, name and count, using the
 * same tag_real_list_count_item layout as RealListCountAdapter. It has no menu flag and no
 * reversal, so each position reads the list index of the same number. Row widgets are found once
 * per inflated view and cached in a ListItemView tag.
 */
package one.widebox.eas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import one.widebox.eas.R;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.service.TagService;

/**
 * 标签详情适配器
 */
public class StockListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<DisplayDto> list;
    public static int mWidthest = 0;
    private TagService tagService;

    /**
     * Keeps the list as passed; tagService is never assigned here.
     */
    public StockListAdapter(Context context, List<DisplayDto> list) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StockListAdapter.ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new StockListAdapter.ListItemView();
            // 获取list_item布局文件的视图
            convertView = mInflater.inflate(R.layout.tag_real_list_count_item, null);

            //获取控件对象
            listItemView.sku_text = (TextView) convertView.findViewById(R.id.sku_text);
            listItemView.name_text = (TextView) convertView.findViewById(R.id.name_text);
            listItemView.count_text = (TextView) convertView.findViewById(R.id.count_text);

            convertView.setTag(listItemView);
        } else {
            listItemView = (StockListAdapter.ListItemView) convertView.getTag();
        }
        // Position equals list index, so the first entry is the top row.
        DisplayDto displayDto = list.get(position);
        String name = displayDto.getName();
        Integer num = displayDto.getNum();
        //设置控件的数据
        listItemView.sku_text.setText(displayDto.getSku());
        listItemView.name_text.setText(name);
        // Because num is an Integer, String.valueOf takes the Object overload and a null count
        // shows as "null".
        listItemView.count_text.setText(String.valueOf(num));
        return convertView;
    }

    /**
     * Holds only the three text views this adapter fills; the layout's item_root is not looked up.
     */
    public final class ListItemView {
        public TextView sku_text;
        public TextView name_text;
        public TextView count_text;

    }

    /**
     * The row id is the position, so the ids of later rows shift when an entry is inserted or
     * removed.
     */
    @Override
    public long getItemId(int i) {
        return i;
    }
}
