/*
 * Robolectric tests for the launcher activity, run against AppTest's local server and stored tags.
 * Every test opens the screen through start(), which first checks that the launcher intent
 * resolves to MainActivity. One test checks the six button labels and that launching connects the
 * reader. The other three press the sixth button (index 5) and wait for a toast. The outcome is
 * either success, with the server's products stored, or failure when the reply cannot be stored or
 * no server answers.
 */
package one.widebox.eas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.Button;

import com.sunmi.rfid.RFIDManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import one.widebox.eas.AppTest;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.internal.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

    /**
     * Resolving the launcher intent first means a manifest change that moves the launcher category
     * fails here. Building MainActivity by class alone would hide that change. setup() takes the
     * activity through create, start and resume.
     */
    private MainActivity start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /**
     * Assumes the buttons are direct children, in order, of the first view under
     * android.R.id.content. Nesting them deeper or putting another view first breaks the casts or
     * the index.
     */
    private static Button button(MainActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (Button) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void launcherShowsSixButtonsAndConnectsTheReader() {
        // RFIDManager is a process-wide singleton. Disconnecting first makes the non-null helper
        // checked at the end prove that launching connected it, rather than an earlier test.
        RFIDManager.getInstance().disconnect();
        MainActivity activity = start();
        assertTrue(context instanceof MyApplication);
        assertEquals(context, MyApplication.getContext());
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            labels.add(button(activity, i).getText().toString());
        }
        assertEquals(Arrays.asList("盤點", "庫存查詢", "寫入EPC", "銷售", "查找", "更新數據"), labels);
        assertNotNull(RFIDManager.getInstance().getHelper());
    }

    @Test
    public void updateStoresTheServersProducts() throws Exception {
        // Product 2 has the later lastUpdate, so its stamp is the newest in the reply.
        startServer(product(1, "A1001", "E200000000000000000000A1", "VAILD", "2024-05-01 10:00:00"),
                product(2, "B2002", "E200000000000000000000B2", "NEW", "2024-05-02 10:00:00"));
        MainActivity activity = start();
        button(activity, 5).performClick();
        // The result is not ready when performClick returns, so the test waits until some toast
        // appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("操作成功", toast());
        List<TagInfo> tags = tagService.listAllTagInfo(context);
        assertEquals(2, tags.size());
        for (TagInfo tag : tags) {
            assertEquals(tag.getStatus(), tag.getLocalStatus());
        }
        // B2002 (id 2) comes first, so the order listAllTagInfo returns is part of this check.
        assertEquals("B2002", tags.get(0).getSku());
        assertEquals("2024-05-02 10:00:00", tagService.findLastUpdate(context));
    }

    @Test
    public void replyThatCannotBeStoredShowsFailure() throws Exception {
        // JSONObject.put with a null value removes the key, so the reply carries a product without
        // a name. Storing that product must fail.
        startServer(product(1, "A1001", "E200000000000000000000A1", "VAILD", "2024-05-01 10:00:00").put("name", null));
        button(start(), 5).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("操作失敗", toast());
        // A reply that cannot be stored must not advance the last-update stamp. It keeps the value
        // a fresh store starts with.
        assertEquals("2015-04-01 00:00:00", tagService.findLastUpdate(context));
    }

    @Test
    public void unreachableServerShowsFailure() throws Exception {
        // Here the request itself fails, unlike the previous test, where a reply arrives. Both
        // cases must end in the same failure toast.
        pointAtAStoppedServer();
        button(start(), 5).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("操作失敗", toast());
    }
}
