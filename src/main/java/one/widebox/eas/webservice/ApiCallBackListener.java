package one.widebox.eas.webservice;

import org.json.JSONObject;

/**
 * Description:服务器请求回调
 */
public interface ApiCallBackListener {
    /*
    成功回调
     */
    void onSuccess(JSONObject jsonObject, Integer type);
    /*
    失败回调
     */
    void onFail();
}
