/*
 * Tests for the stock screen. Stored tags appear as one row per sku, with the count of tags in
 * that sku. Clicking a row opens DetailsActivity with that sku's EPCs and their statuses. Deleting
 * is confirmed by a dialog and needs a network. A delete then empties the store and the list and
 * resets the last-update stamp.
 */
package one.widebox.eas.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import java.util.Arrays;

import one.widebox.eas.AppTest;
import one.widebox.eas.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;

public class StockActivityTest extends AppTest {

    @Test
    public void rowsGroupBySkuAndOpenTheirDetails() {
        store(1, "A1001", "E1", "VAILD", "VAILD");
        store(2, "A1001", "E2", "SOLD", "SOLD");
        store(3, "B2002", "E3", "NEW", "NEW");
        // Four tags under three skus, one of them empty. A1001 holds two tags with different
        // statuses.
        store(4, "", "E4", "VAILD", "VAILD");
        StockActivity activity = Robolectric.setupActivity(StockActivity.class);
        ListView rows = activity.findViewById(R.id.tag_real_list_view);

        assertEquals(3, rows.getAdapter().getCount());
        // The empty sku gets its own row, labelled "無記錄", and that row comes first.
        assertEquals("無記錄", rowText(rows, 0, R.id.sku_text));
        assertEquals("A1001", rowText(rows, 1, R.id.sku_text));
        // The count includes every tag of the sku, whatever its status: VAILD and SOLD both count.
        assertEquals("2", rowText(rows, 1, R.id.count_text));
        assertEquals("B2002", rowText(rows, 2, R.id.sku_text));

        shadowOf(rows).performItemClick(1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The "epcs" extra is a serializable list of the row's EPCs, in stored order.
        assertEquals(Arrays.asList("E1", "E2"), intent.getSerializableExtra("epcs"));

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
        assertEquals("A1001", details.getSupportActionBar().getTitle());
        ListView epcs = details.findViewById(R.id.details_list_view);
        assertEquals("epc：E1", rowText(epcs, 0, R.id.sku_text));
        assertEquals("有效", rowText(epcs, 0, R.id.status_text));
        // Each status is shown as a word, not its stored code: VAILD and SOLD give different
        // labels.
        assertEquals("已售", rowText(epcs, 1, R.id.status_text));
        // The home item finishes the details screen.
        details.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(details.isFinishing());
    }

    @Test
    public void deleteNeedsANetworkThenClearsTheStore() {
        store(1, "A1001", "E1", "VAILD", "VAILD");
        // Setting a stamp first makes its reset after the delete visible.
        tagService.updateLastUpdatePublic(context, "2024-05-01 10:00:00");
        StockActivity activity = Robolectric.setupActivity(StockActivity.class);
        ShadowConnectivityManager network = shadowOf(context.getSystemService(ConnectivityManager.class));
        // The connected network info is kept so it can be restored for the second attempt.
        NetworkInfo connected = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();

        // A null active network counts as no connection. The delete is confirmed but refused, and
        // the store keeps its tag.
        network.setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("網絡連接失敗，請檢查網絡", toast());
        assertEquals(1, tagService.listAllTagInfo(context).size());

        network.setActiveNetworkInfo(connected);
        shadowOf(activity).clickMenuItem(R.id.menu_delete);
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("操作成功", toast());
        assertEquals(0, tagService.listAllTagInfo(context).size());
        assertEquals(0, ((ListView) activity.findViewById(R.id.tag_real_list_view)).getAdapter().getCount());
        // A successful delete also resets the last-update stamp, so the next update fetches
        // everything after that fixed value.
        assertEquals("2015-04-01 00:00:00", tagService.findLastUpdate(context));
    }
}
