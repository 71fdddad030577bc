/*
 * Defines local storage for tag records and two configuration values, url and lastUpdate, with
 * every call taking an Android Context. Writes come from a JSON payload, a single TagInfo or a
 * list. Reads look rows up by EPC, name or sku, count the matches, or return filtered lists.
 * deleteTab reports completion through an ApiCallBackListener instead of a return value.
 */
package one.widebox.eas.service;

import android.content.Context;

import java.util.List;

import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.webservice.ApiCallBackListener;

import org.json.JSONObject;

public interface TagService {
    public void deleteTab(ApiCallBackListener listener, Context context);

    public boolean updateDB(Context context, JSONObject jsonObject);

    public void saveOrUpdate(Context context, TagInfo tagInfo);

    public boolean saveOrUpdate(Context context, List<TagInfo> tagInfo);
    public void updateLastUpdatePublic(Context context, String lastUpdate);
    public TagInfo findByEpc(Context context, String epc);
    public TagInfo findByName(Context context, String name);
    public int findByNameCount(Context context, String name);
    public int findBySkuCount(Context context, String sku);
    public List<TagInfo> listAllTagInfo(Context context);
    public List<TagInfo> listTagInfoBySKU(Context context, String sku);
    public List<TagInfo> listAllNewTagInfo(Context context);
    public List<TagInfo> listAllLocalInvalidTagInfo(Context context);
    public String findUrl(Context context);
    public String findLastUpdate(Context context);
    public void setUrl(Context context, String url);
}
