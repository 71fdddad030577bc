package one.widebox.eas.activity;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.TextView;

import one.widebox.eas.AppTest;
import one.widebox.eas.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SalesActivityTest extends AppTest {
    /**
     * KNOWN_A is stored locally in the tests that scan it. UNKNOWN is in neither the store nor the
     * server, so it is read but must not be counted.
     */
    private static final String KNOWN_A = "E200000000000000000000A1";
    private static final String UNKNOWN = "E2000000000000000000FFFF";

    private ActivityController<SalesActivity> controller;
    private SalesActivity activity;

    /**
     * idle(100) lets the reader's delayed answers and the startup work run before a test acts on
     * the screen.
     */
    private void open() {
        controller = Robolectric.buildActivity(SalesActivity.class).setup();
        activity = controller.get();
        idle(100);
    }

    @Test
    public void sellsTheScannedTags() throws Exception {
        startServer(product(1, "A1001", KNOWN_A, "VAILD", "2024-05-01 10:00:00"),
                product(2, "B2002", "E200000000000000000000B2", "VAILD", "2024-05-01 10:00:00"));
        store(1, "A1001", KNOWN_A, "VAILD", "VAILD");
        store(2, "B2002", "E200000000000000000000B2", "VAILD", "VAILD");
        open();
        reader().putTag(KNOWN_A, 60);
        reader().putTag(UNKNOWN, 60);
        scanOneRound(activity);
        // Two tags are in the field but the total is 1, because the unstored EPC is left out.
        assertEquals("總數：1", total(activity));

        activity.findViewById(R.id.submitstop).performClick();
        waitFor(() -> "操作成功".equals(toast()));
        assertEquals("SOLD", server.product(1).getString("status"));
        // Product 2 is stored but was not scanned, so it stays VAILD. Only scanned tags are sold,
        // and a successful submit resets the total to 0.
        assertEquals("VAILD", server.product(2).getString("status"));
        assertEquals("總數：0", total(activity));
    }

    @Test
    public void emptyStoreUpdateIsStoredAndUnlocksScanning() throws Exception {
        startServer(product(1, "A1001", KNOWN_A, "VAILD", "2024-05-01 10:00:00"));
        open();
        TextView startStop = activity.findViewById(R.id.startstop);
        startStop.performClick();
        // With an empty store the first click does not start scanning; the label stays unchanged.
        // The click raises a dialog instead, whose positive answer runs an update.
        assertEquals("開始檢索", startStop.getText().toString());

        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "操作成功".equals(toast()));
        assertEquals(1, tagService.listAllTagInfo(context).size());
        startStop.performClick();
        assertEquals("停止檢索", startStop.getText().toString());
    }

    @Test
    public void failedSubmitReachesOnFail() throws Exception {
        pointAtAStoppedServer();
        store(1, "A1001", KNOWN_A, "VAILD", "VAILD");
        open();
        reader().putTag(KNOWN_A, 60);
        scanOneRound(activity);
        // Clears the toasts left by scanning, so the wait below matches only the submit's toast.
        ShadowToast.reset();

        activity.findViewById(R.id.submitstop).performClick();
        waitFor(() -> "操作失敗".equals(toast()));
        // A failed submit keeps the scanned count, so the sale can be sent again.
        assertEquals("總數：1", total(activity));
    }

    @Test
    public void scanGoesOnAfterAPause() {
        store(1, "A1001", KNOWN_A, "VAILD", "VAILD");
        open();
        // The helper pauses the activity through the controller; the stored tag must still be
        // counted afterwards.
        scanAcrossAPause(controller, KNOWN_A);
        assertEquals("總數：1", total(activity));
    }
}
