/*
 * Creates the local SQLite database: an item table with an autoincrement id and text columns for
 * sku, epc, name, status, local status and update time, plus a config table seeded with one server
 * URL row. When VERSION rises, onUpgrade drops both tables and rebuilds them through onCreate.
 */
package one.widebox.eas.components;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
  /**
   * Raising this makes the platform call onUpgrade on existing installs, which discards every
   * stored row.
   */
  public static final Integer VERSION = 1;
  private static final String DB_NAME = "mydata.db";
  public static final String TABLE_NAME = "t_myTable";
  public static final String CONFIG_PARAM = "t_ConfigParam";
  
  public DatabaseHelper(Context context) {
	super(context, DB_NAME, null, VERSION);
  }
  
  @Override
  public void onCreate(SQLiteDatabase db) {
	Log.d("DatabaseHelper","DatabaseHelper onCreate");
	StringBuffer mytableSql = new StringBuffer();
	StringBuffer configSql = new StringBuffer();
	mytableSql.append("CREATE TABLE [").append(TABLE_NAME).append("] (")
	.append("[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
	.append("[sku] TEXT,")
	.append("[epc] TEXT,")
	.append("[name] TEXT,")
	.append("[status] TEXT,")
	.append("[localStatus] TEXT,")
	.append("[lastUpdate] TEXT);");
	
	configSql.append("CREATE TABLE [").append(CONFIG_PARAM).append("] (")
	.append("[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ")
	.append("[url] TEXT, ")
	.append("[lastUpdate] TEXT);");
	//create table
	db.execSQL(mytableSql.toString());
	// The seed insert below supplies id 1 itself and names the config table literally, so renaming
	// CONFIG_PARAM would break it.
	db.execSQL(configSql.toString());
	//initialize parameters
	db.execSQL("INSERT INTO t_ConfigParam VALUES(1, 'https://server.example/eas/api/MainApi', '2015-04-01 00:00:00');");
	
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	LogUtil.d("DatabaseHelper,DatabaseHelper onUpgrade");
	db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	db.execSQL("DROP TABLE IF EXISTS " + CONFIG_PARAM);
	onCreate(db);
  }
  
  @Override 
  public void onOpen (SQLiteDatabase db){
	super.onOpen(db);
	LogUtil.d("DatabaseHelper,DatabaseHelper onOpen");
  }
}
