/*
 * Inflates a second list layout with a header text and a list view, and sets up the same grouping
 * collections as WriteEpcList, seeded with the placeholder row at index 0. The header starts with
 * whatever the layout defines, and only changes when setCommodityText is called. A tag service is
 * created, but no adapter is bound to the list view. The click listener type repeats AdapterView's
 * click arguments.
 */
package one.widebox.eas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.widebox.eas.R;
import one.widebox.eas.adapter.RealListCountAdapter;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

public class WriteEpcList2 extends LinearLayout {
    private ListView mTagRealList;
    private static final float SECTOR_FACTOR = 3.7f;
    private Map<String, Integer> map;//para el controlar las agrupaciones
    private Map<String, Integer> filterCollectionMap;
    private Context mContext;
    private WindowManager wm;
    private RealListCountAdapter mRealListAdapter;
    private OnItemSelectedListener mOnItemSelectedListener;
    private List<DisplayDto> displayDtos;
    private List<String> epcCounts;
    private TagService tagService;
    private DisplayDto notDataDto;
    private boolean menuStatus;
    private TextView commodityText;

    public WriteEpcList2(Context context, AttributeSet attrs) {

        super(context, attrs);
        initContext(context);

    }

    public WriteEpcList2(Context context) {
        super(context);

        initContext(context);
    }

    private void init() {
        map = new HashMap<String, Integer>();
        filterCollectionMap = new HashMap<String, Integer>();
        epcCounts = new ArrayList<String>();
        displayDtos = new ArrayList<DisplayDto>();
        //设置无数据对象
        notDataDto = new DisplayDto("無記錄", "無記錄");
        int size = displayDtos.size();
        map.put("無記錄", size);//设置哪怕空数据情况下 也进行展示
        displayDtos.add(notDataDto);

    }

    /**
     * Inflation has to happen before the findViewById lookups, because the views only exist once
     * the layout is added to this widget.
     */
    private void initContext(Context context) {

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.write_epc_list_2, this);
        init();
        tagService = new TagServiceImpl();
        mTagRealList = (ListView) findViewById(R.id.details_list_view);
        commodityText = (TextView) findViewById(R.id.epc_text);


    }

    /**
     * Works only after construction, since commodityText is looked up in initContext. The label is
     * prefixed to the name, so a null name shows as "商品：null" through string concatenation.
     */
    public void setCommodityText(String name) {
        this.commodityText.setText("商品：" + name);
    }

    /**
     * Hands over the clicked view, its position and its row id, matching AdapterView's click
     * callback.
     */
    public interface OnItemSelectedListener {

        void onItemSelected(View view, int i, long l);
    }
}
