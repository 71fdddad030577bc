package one.widebox.eas;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.sunmi.rfid.RFIDManager;
import com.sunmi.rfid.ReaderHelper;

import inventoryserver.InventoryServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.service.TagService;
import one.widebox.eas.service.TagServiceImpl;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test gets a new local store and a connected reader with an empty field, as the app has
 * once MainActivity has started; startServer points the app's url setting at a server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Context context;
    protected TagService tagService;
    protected InventoryServer server;

    @Before
    public void connectReader() {
        context = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(TagServiceImpl.class, "helper", null);
        tagService = new TagServiceImpl();
        RFIDManager.getInstance().connect(context);
    }

    @After
    public void disconnect() {
        RFIDManager.getInstance().disconnect();
        if (server != null) {
            server.stop();
        }
    }

    protected static ReaderHelper reader() {
        return RFIDManager.getInstance().getHelper();
    }

    protected void startServer(JSONObject... products) throws Exception {
        server = new InventoryServer(new JSONArray(Arrays.asList(products)));
        tagService.setUrl(context, server.start(0));
    }

    /** Points the app's url setting at a server that has stopped, so every request fails. */
    protected void pointAtAStoppedServer() throws Exception {
        startServer();
        server.stop();
        server = null;
    }

    protected static JSONObject product(long id, String sku, String epc, String status, String lastUpdate) throws Exception {
        return new JSONObject().put("id", id).put("sku", sku).put("epc", epc).put("name", "name " + sku)
                .put("status", status).put("lastUpdate", lastUpdate);
    }

    protected void store(long id, String sku, String epc, String status, String localStatus) {
        tagService.saveOrUpdate(context, new TagInfo(id, sku, epc, "name " + sku, status, localStatus, "2024-01-01 00:00:00"));
    }

    /** Runs the main looper's tasks due within ms, such as reader rounds. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a server reply handed back to the main looper. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks a button of the dialog shown last, and runs what the click posts. */
    protected static void answerDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text that a list's row shows in the view viewId. */
    protected static String rowText(ListView list, int position, int viewId) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    /** Starts a scan screen's loop with startstop, lets a round run, and stops it. */
    protected static void scanOneRound(Activity activity) {
        activity.findViewById(R.id.startstop).performClick();
        idle(30);
        activity.findViewById(R.id.startstop).performClick();
        idle(100);
    }

    /** Starts a scan screen's loop, pauses the screen, puts the tag in the field and resumes. */
    protected static void scanAcrossAPause(ActivityController<? extends Activity> controller, String epc) {
        controller.get().findViewById(R.id.startstop).performClick();
        controller.pause();
        idle(100);
        reader().putTag(epc, 60);
        controller.resume();
        idle(100);
    }

    /** The total that a scan screen shows in its menu. */
    protected static String total(Activity activity) {
        return ((MenuItem) ReflectionHelpers.getField(activity, "menu_statistics")).getTitle().toString();
    }
}
