/*
 * Wraps one writable SQLite database, opened through the helper when the object is built, and runs
 * raw SQL against it. execSQL reports only whether the statement ran without throwing. query turns
 * every row of a result into a JSON array string of objects that map column names to values.
 */
package com.solvodor.element.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

/**
 * @ClassName: SqLiteDao
 */
public class SqLiteDao {

	
	private NTSQLiteHelper helper = null;
	private SQLiteDatabase database = null;

	/**
	* 
	* @Title: 构造
	* @Description: 初始化执行类。
	* @param context
	 */
	public SqLiteDao(Context context) {  
		
		helper = new NTSQLiteHelper(context);
		// The database is opened once here and reused by every later call.
		database = helper.getWritableDatabase();
		
    }
	/**
	* 
	* @Title: execSQL
	* @Description: 执行SQL
	* @param sql 
	* @return boolean
	 */
	public boolean execSQL(String sql){
		if(database == null){
			return false;
		}
		
		try{
			database.execSQL(sql);
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	* 
	* @Title: query
	* @Description: 执行查询，结果以JSON数组字符串返回，出错时返回空字符串
	* @param sql
	* @return String
	 */
	public String query(String sql){
		
		
		Cursor cursor = null;
		try {
			StringBuffer result = new StringBuffer();
			cursor = database.rawQuery(sql, new String[]{});
			if(cursor == null){
				return "";
			}
			result.append("[");
			String[] names = cursor.getColumnNames();
			while(cursor.moveToNext()){
				result.append("{");
				for(int i = 0; i < names.length ; i++){
					String value = cursor.getString(i);
					// Each column is read with getString, so numbers come back quoted, and SQL
					// NULL becomes bare null; for example id 1 with a NULL name gives
					// {"id":"1","name":null}.
					result.append(JSONObject.quote(names[i])+":"+(value == null ? "null" : JSONObject.quote(value)));
					if(i < names.length-1){
						result.append(",");
					}
				}
				result.append("}");
				// Using isLast puts commas only between rows, so there is no trailing comma, and
				// an empty result yields "[]".
				if(!cursor.isLast()){
					result.append(",");
				}
			}
			result.append("]");
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// On failure this returns "" rather than "[]", so a caller can tell an error from an
			// empty result.
			return "";
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
	}
	
	
}
