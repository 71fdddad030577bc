/*
 * Guides the user to one chosen tag by sound: it lists the EPCs passed in the intent, and tapping
 * a row's status control makes that EPC the target and starts repeated two-round inventories. Each
 * read of the target sets the music volume from its RSSI and plays a beep. The reader callbacks
 * keep starting new rounds while searchStatus is true, and onPause and onResume stop and restart
 * the loop.
 */
package one.widebox.eas.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sunmi.rfid.RFIDManager;
import com.sunmi.rfid.ReaderCall;
import com.sunmi.rfid.entity.DataParameter;

import java.util.ArrayList;
import java.util.List;

import one.widebox.eas.R;
import one.widebox.eas.adapter.SearchAdapter;
import one.widebox.eas.components.LogUtil;
import one.widebox.eas.entities.SearchDisplayDto;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;
import one.widebox.eas.widget.SearchsList;

public class SearchActivity extends AppCompatActivity implements SearchAdapter.InnerItemOnclickListener, AdapterView.OnItemClickListener {

    /**
     * One row per EPC from the intent, all starting with status off; at most one row is on at a
     * time.
     */
    private List<SearchDisplayDto> list;
    private SearchAdapter searchAdapter;
    private ListView mTagRealList;
    /**
     * True while a target is chosen; the reader callbacks restart rounds only while it holds.
     */
    private boolean searchStatus;
    /**
     * EPC of the row that is on, or "" once it is switched off; tag reads are matched against it.
     */
    private String selected;
    private TagService tagService;
    /**
     * 声音
     */
    private MediaPlayer mediaPlayer;
    private Context mContext;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        Intent intent=getIntent();
        List<String > epcs= (List<String>) intent.getSerializableExtra("epcs");
        String name=getIntent().getStringExtra("name");
        String sku=getIntent().getStringExtra("sku");


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(sku+ " 搜索");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;
        list=new ArrayList<>();
        searchStatus=false;
        tagService = new TagServiceImpl();
        mediaPlayer = MediaPlayer.create(mContext, R.raw.beep);
        // The hardware volume keys then adjust the music stream, the same stream whose volume the
        // RSSI steps set.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mTagRealList = findViewById(R.id.search_list_view);
        SearchsList header=findViewById(R.id.search_view);
        header.setCommodityText(name);
        // Assumes the "epcs" extra is present; each entry becomes a row with status off.
        for (int i = 0; i < epcs.size(); i++) {
            SearchDisplayDto searchDisplayDto=new SearchDisplayDto();
            searchDisplayDto.setEpc(epcs.get(i));
            searchDisplayDto.setStatus(false);
            list.add(searchDisplayDto);
        }

        searchAdapter=new SearchAdapter(mContext,list,false);
        searchAdapter.setOnInnerItemOnClickListener(this);
        mTagRealList.setAdapter(searchAdapter);
        mTagRealList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RFIDManager.getInstance().getHelper().registerReaderCall(mReaderCall);
        // onPause ended the loop; a row still switched on starts it again.
        if (searchStatus) {
            startInventory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RFIDManager.getInstance().getHelper().unregisterReaderCall();
    }

    @Override
    protected void onDestroy() {
        // Releases the player made in onCreate, so no beep may play after this point.
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * A single two-round inventory; the callbacks call it again to keep the search going.
     */
    public void startInventory() {
        byte nRepeat = 2;
        RFIDManager.getInstance().getHelper().realTimeInventory(
                nRepeat
        );
    }


    private final ReaderCall mReaderCall = new ReaderCall() {
        @Override
        public void onSuccess(byte cmd, DataParameter dataParameter) throws RemoteException {
            if (isDestroyed()) return;
            runOnUiThread(() -> {
                if (cmd == (byte) 0x89 || cmd == (byte) 0x8B) {
                    if (isDestroyed()) return;
                    runOnUiThread(() -> {
                        // Restarts only while a row is still on, so switching the row off ends the
                        // loop after the current round.
                        if(!isDestroyed()&&searchStatus){
                            startInventory();
                        }
                    });
                }
            });

        }

        @Override
        public void onTag(byte cmd, byte status, DataParameter dataParameter) throws RemoteException {
            if (isDestroyed()) return;
            runOnUiThread(() -> {
                if (cmd == (byte) 0x89 || cmd == (byte) 0x8B) {
                    if (isDestroyed()) return;
                    runOnUiThread(() -> {
                        if (status==0x01){
                            String tagEpc = dataParameter.getString("tag_epc").replace(" ","");
                            // Reads of any EPC other than the target are ignored.
                            if (selected.equals(tagEpc)){
                                Integer rssi = Integer.valueOf(dataParameter.getString("tag_rssi"));
                                AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                // Example: RSSI 70 sets volume 7, 50 sets 5 and 40 sets 3. Values
                                // from 56 to 65, or exactly 45, leave the volume as it was, and
                                // the beep still plays.
                                if (rssi > 65) {//播放声音
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                } else if (rssi <=55&& rssi >45) {
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                } else if (rssi <45) {
                                    am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                }
                                mediaPlayer.start();
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void onFiled(byte cmd, byte fieldStatus, String error) throws RemoteException {
            if (isDestroyed()) return;
            runOnUiThread(() -> {
                if (cmd == (byte) 0x89 || cmd == (byte) 0x8B) {
                    if (isDestroyed()) return;
                    runOnUiThread(() -> {
                        // A failed round is retried the same way as a finished one while the
                        // search is on.
                        LogUtil.d("SearchLog-3-3=");
                        if(searchStatus){
                            startInventory();
                        }
                    });
                }
            });
        }
    };


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void itemClick(View v) {
        if (v.getId() == R.id.status_text) {
            // The row position is read from the tag set on the view.
            int position = (Integer) v.getTag();
            SearchDisplayDto displayDto = list.get(position);
            boolean status=displayDto.isStatus();
            // Only one row is on at a time: the row switched on takes over the target.
            for (SearchDisplayDto dto : list) {
                dto.setStatus(false);
            }
            displayDto.setStatus(!status);
            searchAdapter.notifyDataSetChanged();
            if (status){
                selected="";
                searchStatus=false;
            }else {
                searchStatus=true;
                selected=displayDto.getEpc();
                startInventory();
            }
        }
    }
}
