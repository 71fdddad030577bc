package one.widebox.eas;

import android.view.ViewGroup;
import android.widget.Button;

import inventoryserver.InventoryServer;

import one.widebox.eas.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric, its host here, with the reader stand-in and the inventory
 * server stand-in (stubs/), and prints the main screen's buttons. Run by the README's command.
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        server = new InventoryServer(InventoryServer.load("stubs/server/products.json"));
        tagService.setUrl(context, server.start(0));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup buttons = (ViewGroup) activity.findViewById(android.R.id.content);
        buttons = (ViewGroup) buttons.getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            System.out.println(((Button) buttons.getChildAt(i)).getText());
        }
    }
}
