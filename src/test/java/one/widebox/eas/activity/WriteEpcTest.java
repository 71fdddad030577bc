/*
 * Tests for writing new EPCs onto blank tags, across three screens. WriteEpcActivity lists the
 * skus that have NEW tags, WriteEpcListActivity lists a sku's EPCs, and WriteEpcDetailsActivity
 * looks for exactly one tag in the reader field and writes the chosen EPC onto it. A write sets
 * the stored local status to VAILD while the status stays NEW. Submitting then sets the server's
 * status, and after that both stored statuses. Leaving with written tags that are not yet
 * submitted asks first.
 */
package one.widebox.eas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import one.widebox.eas.AppTest;
import one.widebox.eas.R;
import one.widebox.eas.entities.TagInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class WriteEpcTest extends AppTest {
    /**
     * NEW_4 and NEW_5 are EPCs stored under C3003 before any write. BLANK is the EPC a physical
     * tag carries before the write.
     */
    private static final String NEW_4 = "E28011700000020A1B2C3D04";
    private static final String NEW_5 = "E28011700000020A1B2C3D05";
    private static final String BLANK = "E2000000000000000000BEEF";

    /**
     * The row view comes straight from the adapter, and the click goes to its status_text.
     * Navigation hangs on that view, not on a row click.
     */
    private static void clickStatus(ListView rows, int position) {
        rows.getAdapter().getView(position, null, rows).findViewById(R.id.status_text).performClick();
    }

    @Test
    public void writesANewEpcOntoABlankTagAndSubmitsIt() throws Exception {
        startServer(product(4, "C3003", NEW_4, "NEW", "2024-05-03 15:45:00"));
        store(4, "C3003", NEW_4, "NEW", "NEW");
        store(5, "C3003", NEW_5, "NEW", "NEW");
        store(1, "A1001", "E200000000000000000000A1", "VAILD", "VAILD");
        WriteEpcActivity skus = Robolectric.setupActivity(WriteEpcActivity.class);
        ListView skuRows = skus.findViewById(R.id.write_epc_list_view);
        // A1001 has only a VAILD tag, so the only row is C3003.
        assertEquals(1, skuRows.getAdapter().getCount());
        clickStatus(skuRows, 0);

        ActivityController<WriteEpcListActivity> list =
                Robolectric.buildActivity(WriteEpcListActivity.class, shadowOf(skus).getNextStartedActivity()).setup();
        ListView tagRows = list.get().findViewById(R.id.write_epc_list_view);
        assertEquals(2, tagRows.getAdapter().getCount());
        // Local status NEW shows as "未寫入".
        assertEquals("未寫入", rowText(tagRows, 0, R.id.status_text));
        clickStatus(tagRows, 0);
        Intent toDetails = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(NEW_4, toDetails.getStringExtra("new_epc"));

        WriteEpcDetailsActivity details = Robolectric.buildActivity(WriteEpcDetailsActivity.class, toDetails).setup().get();
        reader().putTag(BLANK, 60);
        details.findViewById(R.id.button_search_epc).performClick();
        // Lets the reader's delayed answers arrive; the search needs exactly one tag in the field.
        idle(100);
        assertEquals("設置完成，可以寫入epc。", toast());
        details.findViewById(R.id.button_write).performClick();
        idle(100);
        assertTrue(details.isFinishing());
        assertTrue(reader().takeTag(NEW_4));
        // The write replaced the tag's EPC in the reader field: NEW_4 is now there and BLANK is
        // gone.
        assertFalse(reader().takeTag(BLANK));
        // After the write the local status is VAILD, but the status stays NEW until the submit
        // below.
        assertEquals("VAILD", tagService.findByEpc(context, NEW_4).getLocalStatus());

        // Pausing and resuming makes the list show the written state. Choosing a written tag again
        // is refused with a toast.
        list.pause().resume();
        assertEquals("已寫入", rowText(tagRows, 0, R.id.status_text));
        clickStatus(tagRows, 0);
        assertEquals("已寫入，請選擇其他標籤。", toast());

        shadowOf(skus).clickMenuItem(R.id.menu_submit);
        waitFor(() -> "操作成功".equals(toast()));
        // The submit sets the server product to VAILD. After that, both stored statuses read
        // VAILD.
        assertEquals("VAILD", server.product(4).getString("status"));
        TagInfo submitted = tagService.findByEpc(context, NEW_4);
        assertEquals("VAILD", submitted.getStatus());
        assertEquals("VAILD", submitted.getLocalStatus());
    }

    @Test
    public void refusesSeveralTagsAndAWriteWithNoneSelected() {
        store(4, "C3003", NEW_4, "NEW", "NEW");
        Intent intent = new Intent(context, WriteEpcDetailsActivity.class).putExtra("new_epc", NEW_4);
        WriteEpcDetailsActivity details = Robolectric.buildActivity(WriteEpcDetailsActivity.class, intent).setup().get();
        reader().putTag(BLANK, 60);
        // Two tags in the field make the search refuse to select any of them.
        reader().putTag("E2000000000000000000CAFE", 60);
        details.findViewById(R.id.button_search_epc).performClick();
        idle(100);
        assertEquals("檢索標籤數量過多，請重新檢索。", toast());

        details.findViewById(R.id.button_write).performClick();
        idle(100);
        assertEquals("未選中任何標籤", toast());
        assertTrue(reader().takeTag(BLANK));
        // A write with nothing selected leaves BLANK in the field and the local status NEW.
        assertEquals("NEW", tagService.findByEpc(context, NEW_4).getLocalStatus());
    }

    @Test
    public void leavingWithWrittenTagsNotSubmittedAsksFirst() {
        // Status NEW with local status VAILD marks a tag as written but not submitted. That state
        // is what makes the back key ask first.
        store(4, "C3003", NEW_4, "NEW", "VAILD");
        WriteEpcActivity activity = Robolectric.setupActivity(WriteEpcActivity.class);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        // The negative answer leaves without submitting.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedSubmitKeepsTheWrittenTagUnsubmitted() throws Exception {
        pointAtAStoppedServer();
        store(4, "C3003", NEW_4, "NEW", "VAILD");
        WriteEpcActivity activity = Robolectric.setupActivity(WriteEpcActivity.class);
        shadowOf(activity).clickMenuItem(R.id.menu_submit);
        waitFor(() -> "操作失敗".equals(toast()));
        // A failed submit leaves the status NEW, so the written tag still counts as unsubmitted.
        assertEquals("NEW", tagService.findByEpc(context, NEW_4).getStatus());
    }
}
