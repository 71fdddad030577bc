/*
 * Builds request envelopes of the form {api_version, api_name, data} for four server operations
 * and posts each one asynchronously to the URL that TagServiceImpl.findUrl gives for the
 * application context. The reply body is parsed as a JSON object and passed to
 * ApiCallBackListener.onSuccess with a type code that tells the listener which request it answers:
 * the caller's own code for UpdateDate, 1 for CreateStocktaking, 5 for UpdateProductEPC and 7 for
 * SoldProductEPC. A transport failure calls onFail, while a reply that is not a JSON object is
 * only printed, so neither callback runs. Both callbacks arrive on OkHttp's worker thread, not the
 * Android main thread.
 */
package one.widebox.eas.webservice;

import android.os.Handler;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import one.widebox.eas.entities.RequestDto;
import one.widebox.eas.internal.MyApplication;
import one.widebox.eas.service.TagServiceImpl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:服务器请求客户端
 */
public class WebServiceClient {
    private Handler handler;

    /**
     * 升级数据检查
     * @param lastUpdate 最后更新时间
     */
    public void doUpdateDatePost(final ApiCallBackListener apiCallBackListener, String lastUpdate, final int type) {
        // Every call makes a fresh OkHttpServices and, with it, a fresh client with 30-second
        // timeouts.
        OkHttpServices okHttpServices = new OkHttpServices();
        JSONObject jsonObject = new JSONObject();
        JSONObject json = new JSONObject();
        try {
            // Here api_version goes out as the number 1, while the three list operations send the
            // string "1".
            jsonObject.put("api_version", 1);
            jsonObject.put("api_name", "UpdateDate");
            json.put("lastUpdate", lastUpdate);
            // The resulting body looks like
            // {"api_version":1,"api_name":"UpdateDate","data":{"lastUpdate":<lastUpdate>}}.
            jsonObject.put("data", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // findUrl is called on every request, so the target URL is not cached in this class.
        okHttpServices.asynPost(new TagServiceImpl().findUrl(MyApplication.getContext()), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Timeouts, refused connections and cancelled calls all end here, and the
                // IOException itself is not passed on.
                apiCallBackListener.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole reply into memory and can be called only once per
                // response.
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // type is the value the caller passed in, sent back so one listener can tell
                    // several requests apart.
                    apiCallBackListener.onSuccess(jsonObject,type);
                } catch (JSONException e) {
                    // A reply that is not a JSON object, such as an HTML error page, ends here,
                    // and the listener is never told.
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 清点数据接口，回调类型1
     * @param requestDtos 清点数据
     */
    public void checkDataPost(List<RequestDto> requestDtos, final ApiCallBackListener apiCallBackListener) {
        OkHttpServices okHttpServices = new OkHttpServices();
        JSONObject jsonObject = new JSONObject();
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // putOpt skips a null key or value without error; with these literals both keys are
            // always set.
            jsonObject.putOpt("api_version", "1");
            jsonObject.putOpt("api_name", "CreateStocktaking");
            // Each RequestDto becomes {"id":…,"epc":…} in input order; an empty list still sends
            // "list":[], and a null list throws NullPointerException before any request is made.
            for (RequestDto requestDto : requestDtos) {
                JSONObject json2 = new JSONObject();
                json2.put("id", requestDto.getId());
                json2.put("epc", requestDto.getEpc());
                jsonArray.put(json2);
            }
            json.put("list", jsonArray);
            jsonObject.put("data", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        okHttpServices.asynPost(new TagServiceImpl().findUrl(MyApplication.getContext()), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                apiCallBackListener.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Type 1 marks the reply to a stocktaking upload.
                    apiCallBackListener.onSuccess(jsonObject,1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 更新商品EPC接口，回调类型5
     * @param requestDtos EPC数据
     */
    public void doUpdateProductEPCPost(List<RequestDto> requestDtos,  final ApiCallBackListener apiCallBackListener) {
        OkHttpServices okHttpServices = new OkHttpServices();
        JSONObject jsonObject = new JSONObject();
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.putOpt("api_version", "1");
            // The envelope and list layout are the same as in checkDataPost; only api_name and the
            // reply type differ.
            jsonObject.putOpt("api_name", "UpdateProductEPC");
            for (RequestDto requestDto : requestDtos) {
                JSONObject json2 = new JSONObject();
                json2.put("id", requestDto.getId());
                json2.put("epc", requestDto.getEpc());
                jsonArray.put(json2);
            }
            json.put("list", jsonArray);
            jsonObject.put("data", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        okHttpServices.asynPost(new TagServiceImpl().findUrl(MyApplication.getContext()), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                apiCallBackListener.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Type 5 marks the reply to an EPC update.
                    apiCallBackListener.onSuccess(jsonObject,5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 售出商品EPC接口，回调类型7
     * @param requestDtos EPC数据
     */
    public void doSoldProductEPCPost(List<RequestDto> requestDtos, final ApiCallBackListener apiCallBackListener) {
        OkHttpServices okHttpServices = new OkHttpServices();
        JSONObject jsonObject = new JSONObject();
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.putOpt("api_version", "1");
            // This also uses the id/epc list layout of the other list operations, under api_name
            // SoldProductEPC.
            jsonObject.putOpt("api_name", "SoldProductEPC");
            for (RequestDto requestDto : requestDtos) {
                JSONObject json2 = new JSONObject();
                json2.put("id", requestDto.getId());
                json2.put("epc", requestDto.getEpc());
                jsonArray.put(json2);
            }
            json.put("list", jsonArray);
            jsonObject.put("data", json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        okHttpServices.asynPost(new TagServiceImpl().findUrl(MyApplication.getContext()), jsonObject.toString(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                apiCallBackListener.onFail();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Type 7 marks the reply to a sold-product upload.
                    apiCallBackListener.onSuccess(jsonObject,7);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }


}
