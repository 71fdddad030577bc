/*
 * Robolectric tests for the find screen and the search screen it opens. Tags are stored first and
 * put into the reader's field with putTag, and the main looper is idled so rounds run. The search
 * tests read the music-stream volume and the beep player's state to tell whether the selected EPC
 * was heard.
 */
package one.widebox.eas.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import one.widebox.eas.AppTest;
import one.widebox.eas.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class FindActivityTest extends AppTest {
    private static final String A_1 = "E200000000000000000000A1";
    private static final String A_2 = "E200000000000000000000A2";
    private static final String B_1 = "E200000000000000000000B1";

    @Test
    public void groupsTagsBySkuAndOpensSearchForAGroup() {
        store(1, "A1001", A_1, "VAILD", "VAILD");
        store(2, "A1001", A_2, "VAILD", "VAILD");
        store(3, "B2002", B_1, "VAILD", "VAILD");
        // setupActivity runs the screen through resume, so the reader callback is registered
        // before the loop starts.
        FindActivity activity = Robolectric.setupActivity(FindActivity.class);
        reader().putTag(A_1, 60);
        reader().putTag(A_2, 60);
        reader().putTag(B_1, 60);
        activity.findViewById(R.id.startstop).performClick();
        idle(100);
        ListView rows = activity.findViewById(R.id.tag_real_list_view);
        // A row click while rounds run must give the toast and open nothing.
        shadowOf(rows).performItemClick(0);
        assertEquals("請先停止盤點，在繼續查看詳情", toast());

        activity.findViewById(R.id.startstop).performClick();
        idle(100);
        // Three tags in two skus give two rows: row 0 is B2002, and row 1 holds the two A1001
        // tags.
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("B2002", rowText(rows, 0, R.id.sku_text));
        assertEquals("2", rowText(rows, 1, R.id.count_text));
        shadowOf(rows).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList(A_1, A_2), intent.getSerializableExtra("epcs"));
        assertEquals("A1001", intent.getStringExtra("sku"));
        assertEquals("name A1001", intent.getStringExtra("name"));
    }

    @Test
    public void scanGoesOnAfterAPause() {
        store(1, "A1001", A_1, "VAILD", "VAILD");
        ActivityController<FindActivity> controller = Robolectric.buildActivity(FindActivity.class).setup();
        // The tag enters the field only while the screen is paused, yet it must be listed once
        // resume restarts the rounds.
        scanAcrossAPause(controller, A_1);
        assertEquals(1, ((ListView) controller.get().findViewById(R.id.tag_real_list_view)).getAdapter().getCount());
    }

    @Test
    public void beepsLouderForTheSelectedEpcOnly() {
        // Gives every media source a 100 ms duration so that the beep player can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent intent = new Intent(context, SearchActivity.class).putExtra("epcs", new ArrayList<>(Arrays.asList(A_1, A_2)))
                .putExtra("name", "name A1001").putExtra("sku", "A1001");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The volume starts at 1, so a rise to 7 can only come from hearing the selected EPC.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        MediaPlayer beep = ReflectionHelpers.getField(activity, "mediaPlayer");
        ListView rows = activity.findViewById(R.id.search_list_view);
        reader().putTag(A_2, 70);

        // Clicking a row's status text starts the search for that EPC, and its label becomes 停止.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.status_text).performClick();
        assertEquals("停止", rowText(rows, 0, R.id.status_text));
        idle(100);
        // With only A_2 read, the volume stays at 1 and the player stays prepared, never started.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(beep).getState());

        reader().putTag(A_1, 70);
        idle(100);
        // Once A_1 is read, the volume goes up to 7 and the beep starts.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(beep).getState());
    }

    @Test
    public void oneRowSearchesAtATimeAndGoesOnAfterAPause() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Intent intent = new Intent(context, SearchActivity.class).putExtra("epcs", new ArrayList<>(Arrays.asList(A_1, A_2)))
                .putExtra("name", "name A1001").putExtra("sku", "A1001");
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        AudioManager audio = controller.get().getSystemService(AudioManager.class);
        ListView rows = controller.get().findViewById(R.id.search_list_view);
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.status_text).performClick();
        // Selecting the second row takes the search from the first, whose label goes back to 搜索.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.status_text).performClick();
        assertEquals("搜索", rowText(rows, 0, R.id.status_text));
        assertEquals("停止", rowText(rows, 1, R.id.status_text));

        controller.pause();
        idle(100);
        // The volume is reset during the pause, so a later 7 proves a beep after resume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        reader().putTag(A_2, 70);
        controller.resume();
        idle(100);
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
