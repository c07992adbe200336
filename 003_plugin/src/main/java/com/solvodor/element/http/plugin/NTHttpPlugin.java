/*
 * Runs a JSON POST for the "commit" action on a background AsyncTask and reports the reply to the
 * JavaScript caller through its CallbackContext. execute reads the call's arguments, stores the
 * activity and dialog flag in fields, and starts MyTask. MyTask shows and hides the progress
 * dialog on the UI thread and does the request in doInBackground. Each new call overwrites the
 * shared fields.
 */
package com.solvodor.element.http.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.solvodor.element.http.SyncHttp;

import java.net.SocketTimeoutException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;

public class NTHttpPlugin extends CordovaPlugin {

	private MyTask mTask;
	private Activity mActivity;
	/**
	 * isShowJuhua is read by onPreExecute; tips is only written when the request fails.
	 */
	private String tips, isShowJuhua;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {

		mActivity = this.cordova.getActivity();

		if (action.equals("commit")) {

			ProgressDialog dl = new ProgressDialog(this.webView.getContext());
			dl.setMessage("加载中,请稍后...");
			dl.setCancelable(false);
			// Only the exact string "1" makes onPreExecute show the dialog.
			isShowJuhua = args.getString(2);

			mTask = new MyTask(callbackContext, dl);
			// doInBackground reads these by position: 0 base URL, 1 function name, 2 JSON body.
			mTask.execute(args.getString(3), //URL
					args.getString(1), //function
					args.getString(4), //JSON
					args.getString(2)
					);
		}

		// Returns true for every action, so unknown actions do nothing and report no error.
		return true;
	}

	private class MyTask extends AsyncTask<String, Integer, String> {

		private CallbackContext ctx;
		private ProgressDialog dl;

		public MyTask(CallbackContext ctx, ProgressDialog dl) {
			super();
			this.ctx = ctx;
			this.dl = dl;
		}

		@Override
		protected void onPreExecute() {
			if("1".equals(isShowJuhua)){
				this.dl.show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses whether or not the dialog was shown; the returned result is always empty.
			this.dl.dismiss();
		}

		@Override
		protected void onCancelled() {
			this.dl.dismiss();
		}

		@Override
		protected String doInBackground(String... params) {

			try {

				// A base of "host/api" and function "login" give "host/api/login".
				String url = params[0] + "/" + params[1];

				Log.i("xhttp", url);
				Log.i("xhttp", params[2]);

				String reply = SyncHttp.httpPostJson(mActivity, url, params[2]);

				Log.i("xhttp", reply);

				// a leading "@" marks an error message from the server
				if (reply.startsWith("@")) {
					// Removes every "@", not only the first: "@bad@x" becomes "badx".
					reply = reply.replace("@", "");
					this.ctx.error(reply);
				} else {
					this.ctx.success(reply);
				}

			} catch (ConnectTimeoutException e) {
				this.ctx.error("连接超时");
				e.printStackTrace();
				tips = "连接超时";
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				this.ctx.error("连接超时");
				tips = "连接超时";
			} catch (Exception e) {
				e.printStackTrace();
				this.ctx.error("访问异常");
				tips = "访问异常";
			}

			return "";
		}
	}
}
