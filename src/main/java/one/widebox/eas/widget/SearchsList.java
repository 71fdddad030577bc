/*
 * Compound view that inflates the search_list layout into itself, keeps references to its list
 * view and its commodity text view, and seeds its display list with a single "無記錄" placeholder
 * row. Both constructors go through initContext, which inflates first, then sets up the
 * collections and looks up the views.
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

public class SearchsList extends LinearLayout {
    private WindowManager wm;
    private Map<String, Integer> map;
    private static final float SECTOR_FACTOR = 3.7f;
    private boolean menuStatus;
    private List<String> epcCounts;
    private Map<String, Integer> filterCollectionMap;
    private RealListCountAdapter mRealListAdapter;
    private TagService tagService;
    private ListView mTagRealList;
    private Context mContext;
    private TextView commodityText;
    private DisplayDto notDataDto;
    private List<DisplayDto> displayDtos;

    /**
     * Two-argument constructor used when the view is inflated from XML.
     */
    public SearchsList(Context context, AttributeSet attrs) {

        super(context, attrs);
        initContext(context);
    }

    public SearchsList(Context context) {
        super(context);
        initContext(context);
    }

    private void init() {

        map = new HashMap<>();
        filterCollectionMap = new HashMap<>();
        epcCounts = new ArrayList<>();
        displayDtos = new ArrayList<>();

        notDataDto = new DisplayDto("無記錄","無記錄");
        // The list was just created, so key is 0, which is the placeholder's index in displayDtos,
        // and map records that index under its label.
        int key = displayDtos.size();
        map.put("無記錄", key);
        // The row is added after the map entry, so the stored key matches its position.
        displayDtos.add(notDataDto);

    }

    public interface OnItemSelectedListener {
        public void onItemSelected(View v, int position, long id);
    }

    private OnItemSelectedListener mOnItemSelectedListener;

    private void initContext(Context context) {
        this.mContext = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The children of search_list are attached directly to this view, so the lookups below
        // must come after this call.
        inflater.inflate(R.layout.search_list, this);
        init();
        tagService = new TagServiceImpl();
        // These ids are looked up inside search_list, so that layout must define details_list_view
        // and epc_text for the fields to be non-null.
        mTagRealList = (ListView) findViewById(R.id.details_list_view);
        commodityText = (TextView) findViewById(R.id.epc_text);

    }

    public void setCommodityText(String commodityText) {
        // If epc_text is missing, commodityText is null and this throws; for input "A123" the text
        // reads "商品：A123".
        this.commodityText.setText("商品：" + commodityText);
    }
}
