/*
 * Groups scanned tag EPCs by SKU into rows shown in a ListView, and reports a tapped row's EPCs,
 * name and SKU to a registered listener. Both constructors inflate the layout, build the
 * collections with one placeholder row, and bind the adapter to the displayDtos list. refreshList
 * looks up each EPC through the tag service, appends it to the epcCounts log, and then either
 * raises an existing row's count or appends a new row whose index goes into map. dataClear puts
 * everything back to the placeholder-only state, and getData turns every logged EPC into a request
 * object by looking it up again.
 */
package one.widebox.eas.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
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
import one.widebox.eas.components.PreferencesUtil;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.entities.RequestDto;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.internal.MyApplication;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

public class TagRealSearchList extends LinearLayout {
    private ListView mTagRealList;
    private static final float SECTOR_FACTOR = 3.7f;
    /**
     * Maps SKU to that row's position in displayDtos. Rows are only appended, and only dataClear
     * removes them, so stored positions stay valid.
     */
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

    public TagRealSearchList(Context context, AttributeSet attrs) {

        super(context, attrs);
        initContext(context);

    }

    public TagRealSearchList(Context context) {
        super(context);

        initContext(context);
    }

    /**
     * Seeds displayDtos with a placeholder row at index 0, registered in map under its own key, so
     * the list is never empty and real SKUs start at index 1.
     */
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
     * Inflation must come before findViewById, and init must run before the adapter is built,
     * because the adapter is given displayDtos. refreshList and dataClear only change that list in
     * place and never reassign it.
     */
    private void initContext(Context context) {

        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.tag_real_search_list, this);
        init();
        tagService = new TagServiceImpl();
        mTagRealList = (ListView) findViewById(R.id.tag_real_list_view);
        menuStatus = PreferencesUtil.getBoolean(MyApplication.getContext(), "preferences_menuStatus", true);
        mRealListAdapter = new RealListCountAdapter(mContext, displayDtos, menuStatus);
        mTagRealList.setAdapter(mRealListAdapter);
        mTagRealList.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (null != mOnItemSelectedListener) {
                    int size = displayDtos.size();
                    // the list is shown in reverse order
                    DisplayDto displayDto = displayDtos.get(size - i - 1);
                    String sku = displayDto.getSku();
                    String displayName = displayDto.getName();
                    List<String> epcs = displayDto.getEpcs();
                    // The cast needs getEpcs to return an ArrayList at run time, which
                    // refreshList's rows satisfy.
                    mOnItemSelectedListener.onItemSelected((ArrayList<String>) epcs, displayName, sku);

                }
            }
        });
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        mOnItemSelectedListener = onItemSelectedListener;
    }

    public void refreshItem(Boolean flag) {

        mRealListAdapter.notifyDataSetChanged();
    }

    /**
     * 只展示实时数据
     *
     * @param epc
     */
    public final void refreshList(String epc, boolean menuStatus) {

        this.menuStatus = menuStatus;
        TagInfo tagInfo = tagService.findByEpc(mContext, epc);
        String sku = tagInfo.getSku();
        String name = tagInfo.getName();

        //设置一个计数的集合
        epcCounts.add(epc);

        // The lookup decides between updating the row at its stored index and appending a new row.
        boolean containsKey = map.containsKey(sku);

        if (containsKey) {
            Integer index = map.get(sku);
            // Changes the row object already in the list, so only the adapter needs notifying.
            // Example: the first EPC of SKU A lands at index 1 with num 1, and a second EPC of A
            // raises that row's num to 2.
            DisplayDto displayDto = displayDtos.get(index);//原来对象的内存地址
            displayDto.setNum(displayDto.getNum() + 1);
            displayDto.getEpcs().add(epc);

        } else {
            //如果epcs 没有刷到的话，这个集合都不会创建
            List<String> epcs = new ArrayList<String>();
            epcs.add(epc);
            DisplayDto displayDto = new DisplayDto();
            displayDto.setSku(sku);
            displayDto.setName(name);
            displayDto.setNum(1);
            displayDto.setEpcs(epcs);
            // The current size becomes the new row's index, so it has to be read before the add.
            int size = displayDtos.size();
            //在进行数组加数据之前， 应该将其对应的下标放进来
            map.put(sku, size);
            displayDtos.add(displayDto);
        }
        mRealListAdapter.notifyDataSetChanged();

    }


    /**
     * Stores the flag, passes it to the adapter and redraws; filter2 does exactly the same.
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
     * Returns to the same state init builds, with a fresh placeholder object at index 0 and its
     * key back in map.
     */
    public void dataClear() {
        map.clear();
        filterCollectionMap.clear();
        epcCounts.clear();
        displayDtos.clear();
        //先将之前的数据清除 然后再添加一个无数据对象
        notDataDto = new DisplayDto("無記錄", "無記錄");
        int size = displayDtos.size();
        map.put("無記錄", size);
        displayDtos.add(notDataDto);
        mRealListAdapter.notifyDataSetChanged();

    }

    //返回数据方法
    public List<RequestDto> getData() {

        List<RequestDto> list = new ArrayList<>();
        for (int i = 0; i < epcCounts.size(); i++) {
            RequestDto requestDto = new RequestDto();
            TagInfo tagInfo = tagService.findByEpc(mContext, epcCounts.get(i));
            requestDto.setId(tagInfo.getId());
            requestDto.setEpc(tagInfo.getEpc());

            list.add(requestDto);
        }
        return list;
    }


    /**
     * Receives the tapped row's EPC list, display name and SKU.
     */
    public interface OnItemSelectedListener {

        void onItemSelected(ArrayList<String> epcs, String displayName, String sku);
    }
}
