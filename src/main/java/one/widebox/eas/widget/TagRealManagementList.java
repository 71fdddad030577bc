/*
 * Keeps a running per-SKU tally of scanned EPCs in one unsorted list that is bound directly to a
 * RealListCountAdapter. refreshList looks each EPC up through TagService, records it in epcCounts,
 * and then either bumps the row whose index map holds for that SKU or appends a new row. Rows stay
 * in first-seen order behind a placeholder row at index 0. dataClear rebuilds every collection and
 * binds a fresh adapter, so lists taken from getData before a clear keep the old EPCs. Clicks are
 * passed to the listener unchanged.
 */
package one.widebox.eas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.widebox.eas.R;
import one.widebox.eas.adapter.RealListCountAdapter;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

public class TagRealManagementList extends LinearLayout {

    private static final float SECTOR_FACTOR = 3.7f;

    private Context mContext;
    private ListView mTagRealList;
    private RealListCountAdapter mRealListAdapter;
    private boolean menuStatus;
    private TagService tagService;
    private List<DisplayDto> displayDtos;
    private List<String> epcCounts;
    private Map<String, Integer> filterCollectionMap;
    /**
     * Maps each SKU to its index in displayDtos. These indexes stay valid because displayDtos only
     * grows until dataClear replaces it.
     */
    private Map<String, Integer> map;
    private OnItemSelectedListener mOnItemSelectedListener;
    private DisplayDto notDataDto;
    private WindowManager wm;

    public TagRealManagementList(Context context) {
        super(context);
        initContext(context);
    }

    public TagRealManagementList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }


    private void init() {
        map = new HashMap<>();
        filterCollectionMap = new HashMap<>();
        epcCounts = new ArrayList<>();
        displayDtos = new ArrayList<>();

        notDataDto = new DisplayDto("無記錄", "無記錄");
        int size = displayDtos.size();
        map.put("無記錄", size);
        displayDtos.add(notDataDto);
    }

    private void initContext(Context context) {
        mContext = context;

        View.inflate(context, R.layout.tag_real_count_list, this);

        init();

        tagService = new TagServiceImpl();

        mTagRealList = (ListView) findViewById(R.id.tag_real_list_view);

        // The adapter is given displayDtos itself, so the placeholder row shows at once, and each
        // refreshList change appears after notifyDataSetChanged.
        mRealListAdapter = new RealListCountAdapter(mContext, displayDtos, true);
        mTagRealList.setAdapter(mRealListAdapter);
        mTagRealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (mOnItemSelectedListener != null) {
                    // Passes the raw view, position and id through, so the receiver must map the
                    // position to a row itself.
                    mOnItemSelectedListener.onItemSelected(arg1, arg2, arg3);
                }
            }
        });

    }

    public interface OnItemSelectedListener {
        void onItemSelected(View arg1, int arg2, long arg3);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener OnItemSelectedListener) {
        mOnItemSelectedListener = OnItemSelectedListener;
    }

    /**
     * Ignores its argument and only redraws the current rows.
     */
    public void refreshItem(Boolean menuStatus) {
        mRealListAdapter.notifyDataSetChanged();
    }

    /**
     * Stores menuStatus without pushing it to the adapter; only filter1 and filter2 do that.
     */
    public final void refreshList(String epc, boolean menuStatus) {
        this.menuStatus = menuStatus;
        TagInfo info = tagService.findByEpc(mContext, epc);
        String sku = info.getSku();
        String name = info.getName();

        epcCounts.add(epc);

        // Example: the first scan of SKU A appends a row at index 1, after the placeholder at 0. A
        // second scan of A finds index 1, raises num to 2 and adds its EPC to that row.
        boolean containsKey = map.containsKey(sku);

        if (containsKey) {
            Integer index = map.get(sku);
            DisplayDto dto = displayDtos.get(index);
            dto.setNum(dto.getNum() + 1);
            dto.getEpcs().add(epc);
        } else {
            List<String> list = new ArrayList<>();
            list.add(epc);
            DisplayDto dto = new DisplayDto();
            dto.setSku(sku);
            dto.setName(name);
            dto.setNum(1);
            dto.setEpcs(list);
            int size = displayDtos.size();
            map.put(sku, size);
            displayDtos.add(dto);
        }

        mRealListAdapter.notifyDataSetChanged();
    }

    /**
     * filter1 and filter2 behave the same way: each stores the flag, hands it to the adapter and
     * redraws.
     */
    public void filter1(boolean menuStatus) {
        this.menuStatus = menuStatus;
        mRealListAdapter.setMenuStatus(menuStatus);
        mRealListAdapter.notifyDataSetChanged();
    }

    public void filter2(boolean menuStatus) {
        this.menuStatus = menuStatus;
        mRealListAdapter.setMenuStatus(menuStatus);
        mRealListAdapter.notifyDataSetChanged();
    }

    /**
     * init() builds new collections rather than clearing the old ones, then re-adds the single
     * placeholder row; the list is bound to the new rows.
     */
    public void dataClear() {
        init();
        // A new adapter is needed because init() replaced displayDtos, while the old adapter still
        // holds the previous list.
        mRealListAdapter = new RealListCountAdapter(mContext, displayDtos, true);
        mTagRealList.setAdapter(mRealListAdapter);
    }

    /**
     * Returns the live list, not a copy. Later scans appear in it, but dataClear swaps in a new
     * list, so an earlier reference keeps the old EPCs.
     */
    public List<String> getData() {
        return epcCounts;
    }

}
