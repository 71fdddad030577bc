/*
 * Wraps one OkHttp client with 30-second connect, write and read timeouts and offers three request
 * styles: a blocking GET that returns the body text, asynchronous GET and JSON POST calls that
 * hand the outcome to the caller's Callback, and a blocking JSON POST that returns the parsed
 * reply. The instance initializer builds the client, so each new OkHttpServices has its own
 * client.
 */
package one.widebox.eas.webservice;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class OkHttpServices {

    /**
     * Content type of every POST body, so the JSON string is sent as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient client;

    // 连接、写入、读取超时均为30秒
    {
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        builder.connectTimeout(30, TimeUnit.SECONDS);
        builder.writeTimeout(30, TimeUnit.SECONDS);
        builder.readTimeout(30, TimeUnit.SECONDS);
        client = builder.build();

    }

    public String run(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    ///////////////////////////////post请求
    public void asynPost(String url, String json, Callback callback) {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        // enqueue returns at once, and OkHttp later calls the callback on its own worker thread
        // rather than on the caller's thread.
        client.newCall(request).enqueue(callback);

    }
    ///////////////////////////////get请求
    public void get(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        client.newCall(request).enqueue(callback);
    }

//===================================================================================


    ////////////////////////////////同步，失败时返回空对象
    public JSONObject post(String url, String json){
        try {
            RequestBody body = RequestBody.create(JSON, json);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            // The body is parsed whatever the HTTP status, so an error reply that is valid JSON
            // comes back like a success.
            Response response = client.newCall(request).execute();
            return new JSONObject(response.body().string());
        }catch (IOException e){
            // A network failure and a body that is not a JSON object both give an empty object, so
            // no exception reaches the caller.
            return new JSONObject();
        }catch (JSONException e){
            return new JSONObject();
        }

    }


}
