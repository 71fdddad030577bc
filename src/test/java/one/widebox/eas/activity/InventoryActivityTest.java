/*
 * Robolectric tests for the stocktaking screen: the startup download prompt, scanning, the menu
 * total, the unknown-tag filter, opening details, and submitting. open builds and resumes the
 * screen and idles 100 ms before a test reads the prompt. Each test answers the prompt: positive
 * downloads and negative skips. Scans use AppTest's scanOneRound or scanAcrossAPause, and server
 * replies are awaited through waitFor on the toast text.
 */
package one.widebox.eas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collections;

import one.widebox.eas.AppTest;
import one.widebox.eas.R;
import one.widebox.eas.components.PreferencesUtil;
import one.widebox.eas.widget.TagRealCountList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class InventoryActivityTest extends AppTest {
    private static final String KNOWN_A = "E200000000000000000000A1";
    private static final String KNOWN_B = "E200000000000000000000B2";
    /**
     * UNKNOWN is never stored or served, so it is the tag without a record.
     */
    private static final String UNKNOWN = "E2000000000000000000FFFF";

    private ActivityController<InventoryActivity> controller;
    private InventoryActivity activity;

    private void open() {
        controller = Robolectric.buildActivity(InventoryActivity.class).setup();
        activity = controller.get();
        idle(100);
    }

    private ListView rows() {
        return activity.findViewById(R.id.tag_real_list_view);
    }

    @Test
    public void downloadsScansAndSubmitsAStocktaking() throws Exception {
        startServer(product(1, "A1001", KNOWN_A, "VAILD", "2024-05-01 10:00:00"),
                product(2, "B2002", KNOWN_B, "VAILD", "2024-05-01 10:00:00"));
        open();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Here the negative button must be hidden. The tests that store a tag first press it.
        assertEquals(View.GONE, prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // The positive answer downloads both server products into the local store.
        waitFor(() -> "操作成功".equals(toast()));
        assertEquals(2, tagService.listAllTagInfo(context).size());

        reader().putTag(KNOWN_A, 60);
        reader().putTag(KNOWN_B, 60);
        reader().putTag(UNKNOWN, 60);
        scanOneRound(activity);
        // With the filter on by default, the unknown tag is read but not counted, giving a total
        // of 2 and two rows.
        assertEquals("總數：2", total(activity));
        assertEquals(2, rows().getAdapter().getCount());
        assertEquals("A1001", rowText(rows(), 0, R.id.sku_text));
        assertEquals("1", rowText(rows(), 0, R.id.count_text));
        assertEquals("B2002", rowText(rows(), 1, R.id.sku_text));

        // Opening row 1 passes only the B2002 EPC to DetailsActivity.
        shadowOf(rows()).performItemClick(1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(Collections.singletonList(KNOWN_B), details.getSerializableExtra("epcs"));

        // Cleared so that waitFor cannot match the download's 操作成功.
        ShadowToast.reset();
        activity.findViewById(R.id.submitstop).performClick();
        waitFor(() -> "操作成功".equals(toast()));
        JSONObject stocktaking = server.stocktakings().get(0);
        // The submitted stocktaking lists counted tags by stored id and unknown tags by EPC.
        // Afterwards the total and the list are empty.
        assertEquals("[1,2]", stocktaking.getJSONArray("counted").toString());
        assertEquals("[\"" + UNKNOWN + "\"]", stocktaking.getJSONArray("unknown").toString());
        assertEquals("總數：0", total(activity));
        assertTrue(((TagRealCountList) activity.findViewById(R.id.tag_real_list)).getData().isEmpty());
    }

    @Test
    public void whileScanningSubmitAndDetailsAreRefusedAndReaderWarningsShow() {
        store(1, "A1001", KNOWN_A, "VAILD", "VAILD");
        open();
        // The negative answer skips the download; the locally stored tag is enough to scan.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        reader().putTag(KNOWN_A, 60);
        activity.findViewById(R.id.startstop).performClick();
        // Only 50 ms pass, so the loop is still running when submit and a row are clicked.
        idle(50);

        activity.findViewById(R.id.submitstop).performClick();
        assertEquals("請先停止盤點，再提交盤點", toast());
        shadowOf(rows()).performItemClick(0);
        assertEquals("請先停止盤點，在繼續查看詳情", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Both reader broadcasts must show a toast, and the battery one carries the percent from
        // its extra.
        context.sendBroadcast(new Intent("com.sunmi.rfid.onLostConnect"));
        idle(10);
        assertEquals("請檢查讀寫器連接", toast());
        context.sendBroadcast(new Intent("com.sunmi.rfid.batteryLowElec").putExtra("battery_remaining_percent", (byte) 15));
        idle(10);
        assertEquals("電量過低，請及時充電(15%)", toast());
    }

    @Test
    public void filterShowsUnknownTagsAndIsKept() {
        store(1, "A1001", KNOWN_A, "VAILD", "VAILD");
        open();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        reader().putTag(KNOWN_A, 60);
        reader().putTag(UNKNOWN, 60);
        scanOneRound(activity);
        assertEquals("總數：1", total(activity));
        assertEquals(1, rows().getAdapter().getCount());

        // Turning the filter off lists the unknown tag under 無記錄 after A1001, counts it, stores
        // false in preferences_menuStatus and swaps the menu icon.
        shadowOf(activity).clickMenuItem(R.id.menu_select);
        assertEquals("總數：2", total(activity));
        assertEquals(Arrays.asList("A1001", "無記錄"),
                Arrays.asList(rowText(rows(), 0, R.id.sku_text), rowText(rows(), 1, R.id.sku_text)));
        assertFalse(PreferencesUtil.getBoolean(context, "preferences_menuStatus", true));
        MenuItem select = ReflectionHelpers.getField(activity, "menuItem");
        assertEquals(R.mipmap.not_select, shadowOf(select.getIcon()).getCreatedFromResId());
    }

    @Test
    public void failedSubmitKeepsTheCount() throws Exception {
        // Every request fails, so submit must toast 操作失敗 and keep the count of 1.
        pointAtAStoppedServer();
        store(1, "A1001", KNOWN_A, "VAILD", "VAILD");
        open();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        reader().putTag(KNOWN_A, 60);
        scanOneRound(activity);

        activity.findViewById(R.id.submitstop).performClick();
        waitFor(() -> "操作失敗".equals(toast()));
        assertEquals("總數：1", total(activity));
    }

    @Test
    public void scanGoesOnAfterAPause() {
        store(1, "A1001", KNOWN_A, "VAILD", "VAILD");
        open();
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        // The tag appears only while paused, so a total of 1 shows that rounds resumed with the
        // screen.
        scanAcrossAPause(controller, KNOWN_A);
        assertEquals("總數：1", total(activity));
    }
}
