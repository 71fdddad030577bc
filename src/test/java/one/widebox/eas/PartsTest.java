/*
 * Unit tests for pieces used outside the screens: the hex edit box's key handling, the
 * RSSI-to-distance conversion, TagService lookups by name and sku, the management list's grouping
 * and clearing, and two row adapters. Each test stores its tags through AppTest's store into a
 * fresh store, so counts start from zero.
 */
package one.widebox.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import one.widebox.eas.adapter.RealListAdapter;
import one.widebox.eas.adapter.StockListAdapter;
import one.widebox.eas.components.RssiUtil;
import one.widebox.eas.entities.DisplayDto;
import one.widebox.eas.widget.HexEditTextBox;
import one.widebox.eas.widget.TagRealManagementList;

import org.junit.Test;

/** The parts that the code offers to callers beside its screens. */
public class PartsTest extends AppTest {
    /**
     * A_1 and A_2 share sku A1001 where they are stored; UNKNOWN is never stored, so it is the tag
     * with no record.
     */
    private static final String A_1 = "E200000000000000000000A1";
    private static final String A_2 = "E200000000000000000000A2";
    private static final String UNKNOWN = "E2000000000000000000FFFF";

    private static String text(View row, int viewId) {
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    @Test
    public void hexEditTextBoxCutsFromASpaceAndPassesOtherKeys() {
        HexEditTextBox box = new HexEditTextBox(context);
        box.setText("AB CD");
        // The caret sits just after the space, so delete removes the space and everything after
        // it, leaving AB with the caret at 2.
        box.setSelection(3);
        box.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals("AB", box.getText().toString());
        assertEquals(2, box.getSelectionStart());

        // A second delete removes B. E is typed as a lowercase e, and G, not a hex digit, is
        // ignored.
        box.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        box.onKeyDown(KeyEvent.KEYCODE_E, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_E));
        assertEquals("Ae", box.getText().toString());
        box.onKeyDown(KeyEvent.KEYCODE_G, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_G));
        assertEquals("Ae", box.getText().toString());
        box.setLayoutParams(new ViewGroup.LayoutParams(400, 50));
        box.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), 0);
        // Keys other than delete and hex digits are passed on, and DPAD_LEFT must still be
        // reported as handled.
        assertTrue(box.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
    }

    @Test
    public void rssiGivesTheDistance() {
        assertEquals(10.0, RssiUtil.getDistance(-75), 1e-9);
        assertEquals(1.0, RssiUtil.getDistance(50), 1e-9);
    }

    @Test
    public void tagServiceFindsByNameAndSku() {
        store(1, "A1001", A_1, "VAILD", "VAILD");
        store(2, "A1001", A_2, "VAILD", "VAILD");
        assertEquals(A_1, tagService.findByName(context, "name A1001").getEpc());
        // An unknown name gives an object with a null id, not null itself.
        assertNull(tagService.findByName(context, "name C3003").getId());
        assertEquals(2, tagService.findByNameCount(context, "name A1001"));
        assertEquals(0, tagService.findByNameCount(context, "name C3003"));
        assertEquals(2, tagService.findBySkuCount(context, "A1001"));
        assertEquals(0, tagService.findBySkuCount(context, "C3003"));
    }

    @Test
    public void managementListGroupsBySkuAndClears() {
        store(1, "A1001", A_1, "VAILD", "VAILD");
        store(2, "A1001", A_2, "VAILD", "VAILD");
        TagRealManagementList list = new TagRealManagementList(context);
        // UNKNOWN is kept in getData but adds no row, so only the A1001 row shows, with a count of
        // 2.
        list.refreshList(A_1, true);
        list.refreshList(UNKNOWN, true);
        list.refreshList(A_2, true);
        ListView rows = list.findViewById(R.id.tag_real_list_view);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("A1001", rowText(rows, 0, R.id.sku_text));
        assertEquals("2", rowText(rows, 0, R.id.count_text));
        assertEquals(Arrays.asList(A_1, UNKNOWN, A_2), list.getData());

        // After dataClear the same list starts counting again from one.
        list.dataClear();
        assertTrue(list.getData().isEmpty());
        list.refreshList(A_2, true);
        assertEquals("1", rowText(rows, 0, R.id.count_text));
    }

    @Test
    public void adaptersBindStoredTags() {
        store(1, "A1001", A_1, "VAILD", "VAILD");
        // The spaced EPC still matches stored A_1 and is shown as given. An EPC with no stored tag
        // shows 無記錄 as its name.
        RealListAdapter real = new RealListAdapter(context, Arrays.asList("E2 00 00 00 00 00 00 00 00 00 00 A1", UNKNOWN));
        assertEquals("name A1001", text(real.getView(0, null, null), R.id.id_text));
        assertEquals("E2 00 00 00 00 00 00 00 00 00 00 A1", text(real.getView(0, null, null), R.id.epc_text));
        assertEquals("無記錄", text(real.getView(1, null, null), R.id.id_text));

        // StockListAdapter shows the group's sku, name and num as text.
        DisplayDto group = new DisplayDto("A1001", tagService.findByEpc(context, A_1).getName());
        group.setNum(tagService.findBySkuCount(context, "A1001"));
        View row = new StockListAdapter(context, Collections.singletonList(group)).getView(0, null, null);
        assertEquals("A1001", text(row, R.id.sku_text));
        assertEquals("name A1001", text(row, R.id.name_text));
        assertEquals("1", text(row, R.id.count_text));
    }
}
