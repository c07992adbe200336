/*
 * Hands the Cordova action "getLocation" to the NTLocation singleton of the hosting activity,
 * which answers through the given callback; any other action is declined.
 */
package com.solvodor.element.location.plugin;

import com.solvodor.element.location.NTLocation;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 定位插件
 */
public class NTLocationPlugin extends CordovaPlugin {

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		if (action.equals("getLocation")) {
			NTLocation.getInstance(cordova.getActivity()).getLocation(callbackContext);
			return true;
		}
		// Returning false makes Cordova answer the JavaScript caller with an invalid-action error.
		return false;
	}
}
