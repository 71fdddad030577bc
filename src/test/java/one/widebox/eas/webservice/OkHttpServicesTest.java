/*
 * Checks OkHttpServices against the local server. run's reply text holds an error entry, and post
 * returns the parsed JSON reply. Once the server is stopped, post gives an empty JSONObject
 * instead of throwing.
 */
package one.widebox.eas.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import one.widebox.eas.AppTest;

import org.json.JSONObject;
import org.junit.Test;

public class OkHttpServicesTest extends AppTest {

    @Test
    public void runAndPostReachTheServerAndAFailedPostGivesAnEmptyObject() throws Exception {
        startServer(product(1, "A1001", "E200000000000000000000A1", "VAILD", "2024-05-01 10:00:00"));
        String url = tagService.findUrl(context);
        OkHttpServices services = new OkHttpServices();

        assertTrue(services.run(url).contains("error"));
        // One product is newer than the stamp sent, so the reply's data reports a size of 1.
        JSONObject reply = services.post(url, "{\"api_name\":\"UpdateDate\",\"data\":{\"lastUpdate\":\"2015-04-01 00:00:00\"}}");
        assertEquals(1, reply.getJSONObject("data").getInt("size"));

        server.stop();
        // Setting server to null after stopping it keeps AppTest from working with a server that
        // is already stopped.
        server = null;
        assertEquals(0, services.post(url, "{}").length());
    }
}
