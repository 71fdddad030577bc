package one.widebox.eas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import one.widebox.eas.R;
import one.widebox.eas.adapter.RealListSalesAdapter;
import one.widebox.eas.components.PreferencesUtil;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.entities.RequestDto;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.internal.MyApplication;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

/**
 * Sales-side tally of scanned tags by SKU. displays is the unsorted store, map holds each SKU's
 * index in it, and sortedDisplays is the sorted view given to RealListSalesAdapter.
 */
public class TagRealSalesList extends LinearLayout {
    private Context mContext;
    private ListView mTagRealList;
    private RealListSalesAdapter mRealListAdapter;
    private boolean menuStatus;
    private TagService tagService;
    private List<DisplayDto> sortedDisplays;
    private List<DisplayDto> displays;
    private List<String> epcCounts;
    private Map<String, Integer> map;
    private OnItemSelectedListener mOnItemSelectedListener;
    private DisplayDto notDataDto;

    public TagRealSalesList(Context context) {
        super(context);
        initContext(context);
    }

    public TagRealSalesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }


    private void init() {
        map = new HashMap<>();
        epcCounts = new ArrayList<>();
        displays = new ArrayList<>();
        sortedDisplays = new ArrayList<>();

        // The placeholder goes into displays only. It appears on screen after the first
        // refreshList copies displays across.
        notDataDto = new DisplayDto("無記錄", "無記錄");
        int size = displays.size();
        map.put("無記錄", size);
        displays.add(notDataDto);
    }

    private void initContext(Context context) {
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.tag_real_count_list, this);

        init();

        tagService = new TagServiceImpl();

        mTagRealList = (ListView) findViewById(R.id.tag_real_list_view);

        menuStatus = PreferencesUtil.getBoolean(MyApplication.getContext(), "preferences_menuStatus", true);
        // The adapter is given sortedDisplays itself, which is why refreshList and dataClear mutate
        // it rather than replace it.
        mRealListAdapter = new RealListSalesAdapter(mContext, sortedDisplays, menuStatus);
        mTagRealList.setAdapter(mRealListAdapter);
        mTagRealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (mOnItemSelectedListener != null) {
                    int size = sortedDisplays.size();
                    // Clicks index from the end of sortedDisplays. With 4 rows, position 0 maps to
                    // index 3 and position 3 to index 0.
                    DisplayDto dto = sortedDisplays.get(size - position - 1);
                    String sku = dto.getSku();
                    String name = dto.getName();
                    List<String> epcs = dto.getEpcs();
                    // The cast holds for EPC lists created in refreshList as ArrayList.
                    mOnItemSelectedListener.onItemSelected((ArrayList<String>) epcs, name, sku);
                }
            }
        });

    }


    public interface OnItemSelectedListener {
        void onItemSelected(ArrayList<String> epcs, String name, String sku);
    }

    public void setOnItemSelectedListener(OnItemSelectedListener OnItemSelectedListener) {
        mOnItemSelectedListener = OnItemSelectedListener;
    }

    /**
     * Repeated EPCs are not filtered and each adds 1 to the count. A SKU matching the placeholder
     * key lands on the placeholder row.
     */
    public final void refreshList(String epc, boolean menuStatus) {
        this.menuStatus = menuStatus;
        TagInfo info = tagService.findByEpc(mContext, epc);
        String sku = info.getSku();
        String name = info.getName();

        epcCounts.add(epc);

        // Indexes in map depend on displays never being reordered or shrunk except by dataClear.
        if (map.containsKey(sku)) {
            Integer index = map.get(sku);
            DisplayDto dto = displays.get(index);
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
            int size = displays.size();
            map.put(sku, size);
            displays.add(dto);
        }

        sortedDisplays.clear();
        sortedDisplays.addAll(displays);
        // Sort order is whatever DisplayDto's compareTo defines.
        Collections.sort(sortedDisplays);
        mRealListAdapter.notifyDataSetChanged();
    }

    /**
     * Clearing in place keeps the adapter bound to the same sortedDisplays. The list stays empty
     * until the next scan refills it.
     */
    public void dataClear() {
        map.clear();
        epcCounts.clear();
        displays.clear();
        sortedDisplays.clear();
        notDataDto = new DisplayDto("無記錄", "無記錄");
        int size = displays.size();
        map.put("無記錄", size);
        displays.add(notDataDto);
        mRealListAdapter.notifyDataSetChanged();
    }

    /**
     * Builds one RequestDto per recorded scan, duplicates included, by looking each EPC up again.
     * The result is empty right after dataClear.
     */
    public List<RequestDto> getData() {
        List<RequestDto> list = new ArrayList<>();
        for (int i = 0; i < epcCounts.size(); i++) {
            RequestDto dto = new RequestDto();
            TagInfo info = tagService.findByEpc(mContext, epcCounts.get(i));
            dto.setId(info.getId());
            dto.setEpc(info.getEpc());
            list.add(dto);
        }
        return list;
    }

    /**
     * filter1 and filter2 are identical: both update the adapter flag and redraw.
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

}
