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
import one.widebox.eas.adapter.RealListCountAdapter;
import one.widebox.eas.components.PreferencesUtil;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.entities.RequestDto;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.internal.MyApplication;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

/**
 * Live tally of scanned tags grouped by SKU. displays keeps entries in first-seen order, and map
 * gives each SKU's index in it. sortedDisplays is the sorted copy the adapter shows.
 */
public class TagRealCountList extends LinearLayout {
    private Context mContext;
    private ListView mTagRealList;
    private RealListCountAdapter mRealListAdapter;
    private boolean menuStatus;
    private TagService tagService;
    private List<DisplayDto> sortedDisplays;
    private List<DisplayDto> displays;
    private List<String> epcCounts;
    private Map<String, Integer> map;
    private OnItemSelectedListener mOnItemSelectedListener;
    private DisplayDto notDataDto;

    public TagRealCountList(Context context) {
        super(context);
        initContext(context);
    }

    public TagRealCountList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
    }


    private void init() {
        map = new HashMap<>();
        epcCounts = new ArrayList<>();
        displays = new ArrayList<>();
        sortedDisplays = new ArrayList<>();

        // The placeholder row sits at index 0 of displays but reaches sortedDisplays only on the
        // first refreshList, so the list starts empty.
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
        // The adapter is built with sortedDisplays itself, so later code refills that list in place
        // instead of assigning a new one.
        mRealListAdapter = new RealListCountAdapter(mContext, sortedDisplays, menuStatus);
        mTagRealList.setAdapter(mRealListAdapter);
        mTagRealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (mOnItemSelectedListener != null) {
                    int size = sortedDisplays.size();
                    // Position counts from the end of sortedDisplays. With 3 rows, position 0 reads
                    // index 2 and position 2 reads index 0.
                    DisplayDto dto = sortedDisplays.get(size - position - 1);
                    String sku = dto.getSku();
                    String name = dto.getName();
                    List<String> epcs = dto.getEpcs();
                    // The cast relies on the EPC list being an ArrayList, as refreshList builds
                    // it.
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
     * Nothing removes duplicates, so an EPC scanned twice is counted twice. A SKU equal to the
     * placeholder key is added to the placeholder row.
     */
    public final void refreshList(String epc, boolean menuStatus) {
        this.menuStatus = menuStatus;
        TagInfo info = tagService.findByEpc(mContext, epc);
        String sku = info.getSku();
        String name = info.getName();

        epcCounts.add(epc);

        // Stored indexes stay valid only because displays is append-only between clears.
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
        // Row order comes from DisplayDto's compareTo.
        Collections.sort(sortedDisplays);
        mRealListAdapter.notifyDataSetChanged();
    }

    /**
     * Clears in place so the adapter keeps the same sortedDisplays. A fresh placeholder is created
     * so old counts are not carried over. The list shows empty until the next scan.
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
     * Returns one RequestDto per scan, in scan order and including duplicates, with each EPC
     * looked up again. The result is empty after dataClear.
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
     * filter1 and filter2 both only push the flag to the adapter and redraw.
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
