/*
 * Shows a list of EPC strings, each row pairing the EPC as given with the name of the tag found
 * for it. getView reuses or inflates tag_real_list_item, keeps the two text views in a
 * ListItemView tag, and looks the tag up by the EPC with its spaces removed. lengthestData gives a
 * width estimate from the longest EPC string in the list.
 */
package one.widebox.eas.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import one.widebox.eas.R;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

/**
 * 标签详情适配器
 *
 */
public class RealListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<String> listMap;
    public static int mWidthest = 0;
    private TagService tagService;
    /**
     * Does not create the TagService; getView creates it, so tagService stays null until the first
     * row is bound.
     */
    public RealListAdapter(Context context, List<String> list) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        listMap = list;
    }

    @Override
    public int getCount() {
        return listMap.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemView listItemView = null;
        if (convertView == null) {
            listItemView = new ListItemView();
            // 获取list_item布局文件的视图
            convertView = mInflater.inflate(R.layout.tag_real_list_item, null);

            //获取控件对象
            listItemView.mIdText = (TextView) convertView.findViewById(R.id.id_text);
            listItemView.mEpcText = (TextView) convertView.findViewById(R.id.epc_text);
            convertView.setTag(listItemView);
        } else {
            listItemView = (ListItemView) convertView.getTag();
        }
        String epc = listMap.get(position);
        // A new TagServiceImpl is created for every bound row.
        tagService = new TagServiceImpl();
        // Spaces are stripped only for the lookup, so "E2 00 1A" is searched as "E2001A" while the
        // row still shows the spaced form.
        TagInfo tagInfo = tagService.findByEpc(mContext,epc.replace(" ",""));
        //设置控件的数据
        listItemView.mIdText.setText(tagInfo.getName());
        listItemView.mEpcText.setText(epc);

        return convertView;
    }

    /**
     * Holder for the two text views of one row, stored in the row's tag.
     */
    public final class ListItemView {
        public TextView mEpcText;
        public TextView mIdText;
    }


    /**
     * 按照每个项目里面字符串的长度比较，谁的字符串最长就按照谁算位置
     */
    public int lengthestData() {
        // Finds the greatest character count over all entries, spaces included; an empty list
        // leaves it at 0.
        int widthest = 0;
        Iterator it = listMap.iterator();
        while (it.hasNext()) {
            String s = (String) it.next();
            if (widthest < s.length()) {
                widthest = s.length();
            }
        }
        // Scales the longest length by 16; for entries of 12 and 24 characters the result is 24 *
        // 16 = 384.
        return widthest * 16;
    }
}
