/*
 * Keeps tag records and a configuration row in a local SQLite database through one shared
 * DatabaseHelper. Each public method is synchronized and brackets its work with openDB and
 * closeDB, which reuse the instance field db. For that reason the private helpers
 * saveOrUpdate(TagInfo) and updateLastUpdate only work inside such a bracket. Server data reaches
 * t_myTable through updateDB, which parses a JSON payload and replaces rows one by one, while
 * local lists arrive through the list form of saveOrUpdate. Lookups read rows back into TagInfo
 * objects, and t_ConfigParam supplies the url and lastUpdate values.
 */
package one.widebox.eas.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import one.widebox.eas.components.DatabaseHelper;
import one.widebox.eas.entities.TagInfo;
import one.widebox.eas.webservice.ApiCallBackListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every public method opens the database in a transaction with openDB and must end with
 * closeDB, or the transaction is left open.
 */
public class TagServiceImpl implements TagService {

    /**
     * Set by each openDB and used by every statement until closeDB, so all methods of one instance
     * share it; synchronized on the public methods keeps calls on the same instance from
     * overlapping.
     */
    private SQLiteDatabase db;
    /**
     * Static, so every TagServiceImpl instance shares one helper; volatile lets the unlocked null
     * check in getInstance see a helper published by another thread.
     */
    private static volatile DatabaseHelper helper;
    /**
     * Lazily builds the helper with double-checked locking on the DatabaseHelper class object; the
     * first caller's Context builds it, and contexts passed later are not used.
     */
    public static DatabaseHelper getInstance(Context context) {
        if (helper == null) {
            synchronized (DatabaseHelper.class){
                if (helper == null){
                    helper = new DatabaseHelper(context);
                }
            }
        }
        return helper;
    }

    private void openDB(Context context){
        helper = getInstance(context);
        db = helper.getWritableDatabase();
        // Every statement until closeDB joins this transaction, so updateDB's many REPLACE
        // statements commit together.
        db.beginTransaction();  //開始事務
    }

    /**
     * Always marks the transaction successful, so every statement that ran is committed, even
     * after an exception was caught. The helper stays set after close, and the next openDB call
     * reopens it.
     */
    private void closeDB(){
        db.setTransactionSuccessful();  //設置事務處理成功，不設置會自動回滾不交易
        db.endTransaction();            //處理完成
        db.close();
        helper.close();
    }

    @Override
    public synchronized void deleteTab(ApiCallBackListener listener, Context context) {
        openDB(context);
        // A null where clause and null args delete every row of t_myTable; t_ConfigParam,
        // including its lastUpdate, is left as it was.
        db.delete("t_myTable", null, null);
        closeDB();
        // The listener runs only after the delete is committed and the database closed, on the
        // calling thread.
        listener.onSuccess(null, 3);
    }

    // 接收回來的資料寫入db
    @Override
    public synchronized boolean updateDB(Context context, JSONObject jsonObject) {
        // Returns true only when the whole payload parsed and the config row was updated.
        String lastUpdate, status,localStatus;
        Long id;
        boolean flag = false;
        openDB(context);
        try {
            JSONObject data = jsonObject.getJSONObject("data");
            lastUpdate = data.getString("lastUpdate");
            // The loop trusts this count rather than list.length(): with size 2 and three items
            // only the first two are stored, and with size 4 and three items the fourth
            // getJSONObject throws, so the result is false while the three rows already replaced
            // are still committed by closeDB.
            int size = data.getInt("size");
            //解析陣列
            JSONArray list = data.getJSONArray("list");
            for (int i = 0; i < size; i++) {
                JSONObject jsonObjItem = list.getJSONObject(i);
                id = jsonObjItem.getLong("id");
                String sku = jsonObjItem.getString("sku");
                String epc = jsonObjItem.getString("epc");
                String name = jsonObjItem.getString("name");
                status = jsonObjItem.getString("status");
                // The server status fills both status and localStatus, so freshly synced rows
                // start with the two equal.
                localStatus = status;
                String _lastUpdate = jsonObjItem.getString("lastUpdate");
                // Calls the private overload, which reuses the transaction opened above instead of
                // opening its own.
                saveOrUpdate(new TagInfo(id, sku, epc, name, status,localStatus, _lastUpdate));
            }
            // Runs only after every item parsed, so a failed sync leaves the stored lastUpdate
            // unchanged.
            updateLastUpdate(lastUpdate);
            flag = true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on both the success and the JSONException path, so the transaction always ends.
        closeDB();
        return flag;
    }

    /**
     * Uses the open db, so call only between openDB and closeDB. The seven values must follow
     * the table's column order; REPLACE overwrites a row whose key conflicts instead of adding a
     * second one.
     */
    private synchronized void saveOrUpdate(TagInfo tagInfo) {
        db.execSQL("REPLACE INTO t_myTable VALUES(?, ?, ?,?, ?,?,?)",
                new Object[]{tagInfo.getId(), tagInfo.getSku(), tagInfo.getEpc(), tagInfo.getName(), tagInfo.getStatus(), tagInfo.getLocalStatus(), tagInfo.getLastUpdate()});
    }

    @Override
    public synchronized void saveOrUpdate(Context context, TagInfo tagInfo) {
        openDB(context);
        // Same statement as the private overload, but in a transaction of its own, so the row is
        // committed before this returns.
        db.execSQL("REPLACE INTO t_myTable VALUES(?, ?, ?,?, ?,?,?)",
                new Object[]{tagInfo.getId(), tagInfo.getSku(), tagInfo.getEpc(), tagInfo.getName(), tagInfo.getStatus(), tagInfo.getLocalStatus(), tagInfo.getLastUpdate()});
        closeDB();
    }

    @Override
    public synchronized boolean saveOrUpdate(Context context, List<TagInfo> tagInfo) {
        openDB(context);
        boolean flag = false;
        try {
            for(TagInfo info : tagInfo){
                db.execSQL("REPLACE INTO t_myTable VALUES(?, ?, ?,?, ?,?,?)",
                        new Object[]{info.getId(), info.getSku(), info.getEpc(), info.getName(), "VAILD", "VAILD", info.getLastUpdate()});
            }
            flag = true;
        }catch (Exception e){
            e.printStackTrace();
        }
        closeDB();
        return flag;
    }

    private void updateLastUpdate(String lastUpdate) {
        // No WHERE clause, so every row of t_ConfigParam gets the value, and an empty table stores
        // nothing; it uses the open db, so it is valid only between openDB and closeDB.
        db.execSQL("UPDATE t_ConfigParam SET lastUpdate=?",
                new Object[]{lastUpdate});
    }
    @Override
    public synchronized void updateLastUpdatePublic(Context context, String lastUpdate) {
        openDB(context);
        // Same update as updateLastUpdate, wrapped in its own transaction for callers outside this
        // class.
        db.execSQL("UPDATE t_ConfigParam SET lastUpdate=?",
                new Object[]{lastUpdate});
        closeDB();
    }
    @Override
    public synchronized TagInfo findByEpc(Context context, String epc) {
        openDB(context);
        // Only the first matching row is read; with duplicate EPCs no order is given, so which row
        // wins is up to SQLite.
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc", "name", "status", "localStatus","lastUpdate"}, "epc == ?", new String[]{epc}, null, null, null, null);
        if (cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String sku = cursor.getString(cursor.getColumnIndex("sku"));
            String _epc = cursor.getString(cursor.getColumnIndex("epc"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            // The cursor is closed before closeDB on both paths, so no cursor outlives the
            // database.
            cursor.close();
            closeDB();
            return new TagInfo(id, sku, _epc, name, status, localStatus, lastUpdate);
        }
        cursor.close();
        closeDB();
        // No match yields a placeholder instead of null: id is null, epc echoes the argument and
        // every other field is "無記錄", so a null id is what marks the miss.
        return new TagInfo(null, "無記錄", epc, "無記錄","無記錄","無記錄", "無記錄");
    }
    @Override
    public synchronized TagInfo findByName(Context context, String name) {
        openDB(context);
        // As in findByEpc, only the first row with this exact name is read.
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc", "name", "status", "localStatus", "lastUpdate"}, "name == ?", new String[]{name}, null, null, null, null);
        if (cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String sku = cursor.getString(cursor.getColumnIndex("sku"));
            String _epc = cursor.getString(cursor.getColumnIndex("epc"));
            String _name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            cursor.close();
            closeDB();
            return new TagInfo(id, sku, _epc, _name, status,localStatus, lastUpdate);
        }
        cursor.close();
        closeDB();
        // Unlike findByEpc's placeholder, epc also holds "無記錄" here, since only the name was
        // searched.
        return new TagInfo(null, "無記錄", "無記錄", "無記錄","無記錄","無記錄", "無記錄");
    }

    @Override
    public synchronized int findByNameCount(Context context, String name) {
        openDB(context);
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc", "name", "status", "localStatus", "lastUpdate"}, "name == ?", new String[]{name}, null, null, null, null);
        List<TagInfo> list = new ArrayList<TagInfo>();
        // Every matching row is turned into a TagInfo only to be counted; on an empty cursor
        // moveToFirst fails, isAfterLast is true, and the loop body never runs.
        for (cursor.moveToFirst() ; !cursor.isAfterLast(); cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String sku = cursor.getString(cursor.getColumnIndex("sku"));
            String _epc = cursor.getString(cursor.getColumnIndex("epc"));
            String _name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            list.add(new TagInfo(id, sku, _epc, _name, status,localStatus, lastUpdate));
        }
        cursor.close();
        closeDB();
        // The count of rows whose name equals the argument, 0 when none match.
        return list.size();
    }

    @Override
    public synchronized int findBySkuCount(Context context, String _sku) {
        openDB(context);
        // Counts rows of this sku whatever their status, unlike listTagInfoBySKU, which keeps only
        // status "NEW".
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc", "name", "status", "localStatus", "lastUpdate"}, "sku == ?", new String[]{_sku}, null, null, null, null);
        List<TagInfo> list = new ArrayList<TagInfo>();
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String sku = cursor.getString(cursor.getColumnIndex("sku"));
            String epc = cursor.getString(cursor.getColumnIndex("epc"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            list.add(new TagInfo(id, sku, epc, name, status, localStatus, lastUpdate));
        }
        cursor.close();
        closeDB();
        return list.size();
    }

    @Override
    public synchronized List<TagInfo> listAllTagInfo(Context context) {
        openDB(context);
        // No filter, so every row comes back, sorted by sku descending; an empty table gives an
        // empty list, never null.
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc","name", "status","localStatus", "lastUpdate"}, null, null, null, null, "sku desc", null);
        List<TagInfo> list = new ArrayList<TagInfo>();
        for (cursor.moveToFirst() ; !cursor.isAfterLast(); cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String sku = cursor.getString(cursor.getColumnIndex("sku"));
            String epc = cursor.getString(cursor.getColumnIndex("epc"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            list.add(new TagInfo(id, sku, epc, name, status,localStatus, lastUpdate));
        }
        cursor.close();
        closeDB();
        return list;
    }
    @Override
    public synchronized List<TagInfo> listAllNewTagInfo(Context context) {
        openDB(context);
        // Only rows whose status is exactly "NEW", sorted by sku ascending.
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc","name", "status","localStatus", "lastUpdate"}, "status == ?", new String[]{"NEW"}, null, null, "sku asc", null);
        List<TagInfo> list = new ArrayList<TagInfo>();
        for (cursor.moveToFirst() ; !cursor.isAfterLast(); cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String sku = cursor.getString(cursor.getColumnIndex("sku"));
            String epc = cursor.getString(cursor.getColumnIndex("epc"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            list.add(new TagInfo(id, sku, epc, name, status,localStatus, lastUpdate));
        }
        cursor.close();
        closeDB();
        return list;
    }

    @Override
    public synchronized List<TagInfo> listAllLocalInvalidTagInfo(Context context) {
        openDB(context);
        // Both conditions must hold, status "NEW" and localStatus "VAILD"; no sort order is given,
        // so rows come in whatever order SQLite returns.
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc","name", "status","localStatus", "lastUpdate"}, "status == ? and localStatus== ?", new String[]{"NEW","VAILD"}, null, null, null, null);
        List<TagInfo> list = new ArrayList<TagInfo>();
        for (cursor.moveToFirst() ; !cursor.isAfterLast(); cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String sku = cursor.getString(cursor.getColumnIndex("sku"));
            String epc = cursor.getString(cursor.getColumnIndex("epc"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            list.add(new TagInfo(id, sku, epc, name, status,localStatus, lastUpdate));
        }
        cursor.close();
        closeDB();
        return list;
    }
    @Override
    public synchronized List<TagInfo> listTagInfoBySKU(Context context, String sku) {
        openDB(context);
        // Combines an exact sku match with status "NEW", so the list can be shorter than
        // findBySkuCount's result for the same sku.
        Cursor cursor = db.query("t_myTable", new String[]{"id", "sku", "epc","name", "status","localStatus", "lastUpdate"}, "sku == ?  and status== ?", new String[]{sku, "NEW"}, null, null, null, null);
        List<TagInfo> list = new ArrayList<TagInfo>();
        for (cursor.moveToFirst() ; !cursor.isAfterLast(); cursor.moveToNext()) {
            Long id = cursor.getLong(cursor.getColumnIndex("id"));
            String _sku = cursor.getString(cursor.getColumnIndex("sku"));
            String epc = cursor.getString(cursor.getColumnIndex("epc"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String status = cursor.getString(cursor.getColumnIndex("status"));
            String localStatus = cursor.getString(cursor.getColumnIndex("localStatus"));
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            list.add(new TagInfo(id, _sku, epc, name, status, localStatus, lastUpdate));
        }
        cursor.close();
        closeDB();
        return list;
    }
    @Override
    public synchronized String findUrl(Context context) {
        openDB(context);
        // Only the first row of t_ConfigParam is read, though setUrl and updateLastUpdatePublic
        // write to every row.
        Cursor cursor = db.query("t_ConfigParam", new String[]{"id", "url", "lastUpdate"}, null, null, null, null, null, null);
        if (cursor.moveToNext()) {
            String url = cursor.getString(cursor.getColumnIndex("url"));
            cursor.close();
            closeDB();
            return url;
        }
        cursor.close();
        closeDB();
        // An empty config table gives an empty string rather than null.
        return "";
    }

    @Override
    public synchronized void setUrl(Context context, String url) {
        openDB(context);

        // No WHERE clause, so every config row changes; with an empty table nothing is stored and
        // findUrl keeps returning an empty string.
        db.execSQL("UPDATE t_ConfigParam SET url=?",
                new Object[]{url});
        closeDB();
    }

    @Override
    public synchronized String findLastUpdate(Context context) {
        openDB(context);
        // Reads lastUpdate from the first config row only, the same row findUrl uses.
        Cursor cursor = db.query("t_ConfigParam", new String[]{"id", "url", "lastUpdate"}, null, null, null, null, null, null);
        if (cursor.moveToNext()) {
            String lastUpdate = cursor.getString(cursor.getColumnIndex("lastUpdate"));
            cursor.close();
            closeDB();
            return lastUpdate;
        }
        cursor.close();
        closeDB();
        // An empty config table gives an empty string, the same as findUrl.
        return "";
    }
}
