/*
 * Cordova plugin that passes the "execSql" action from JavaScript to a SqLiteDao. The first
 * argument is the SQL and the second picks the mode: "1" executes a statement, and any other value
 * runs a query whose JSON text is sent back.
 */
package com.solvodor.element.sqlite.plugin;

import com.solvodor.element.sqlite.SqLiteDao;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Sqlite插件
 */

public class NTSqlitePlugin extends CordovaPlugin {
	private static CallbackContext mCallbackContext;
	private SqLiteDao sqLiteDao;
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		mCallbackContext = callbackContext;	
		
		// The DAO is built on the first call and reused afterwards.
		if(sqLiteDao == null){
			sqLiteDao = new SqLiteDao(cordova.getActivity());
		}
		
		if(action.equals("execSql")) {
			String sql = args.getString(0);
			String opt = args.getString(1);
			// Only the exact string "1" selects execution, so "0" or any other value runs a query.
			if("1".equals(opt)){
				boolean res = sqLiteDao.execSQL(sql);
				// Both outcomes go through success, with the result carried in the text.
				mCallbackContext.success(res?"成功":"失败");
			}else{
				String json = sqLiteDao.query(sql);
				mCallbackContext.success(json);
			}
		}else{
			mCallbackContext.error(0);
		}
		// Unknown actions also return true, because their error is already reported through the
		// callback.
		return true;
	}
}
