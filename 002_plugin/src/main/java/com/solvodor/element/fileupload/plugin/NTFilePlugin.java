/*
 * Uploads local files from a Cordova web page to a server in the background while a non-cancelable
 * progress dialog is shown. execute records the call's callback and starts one MyTask, which
 * captures that callback when it is created. doInBackground turns the JSON path list into
 * name-keyed files, posts them as a multipart form and answers through the callback with a JSON
 * string whose result is "00" or "02".
 */
package com.solvodor.element.fileupload.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.solvodor.element.fileupload.ClientMultipartFormPost;

import java.io.File;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;

public class NTFilePlugin extends CordovaPlugin {

	/**
	 * Static and replaced on every execute call, so it only holds the most recent caller's
	 * callback; each task copies it when it is constructed.
	 */
	private static CallbackContext cContext;
	private Activity mActivity;
	private MyTask mTask;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public boolean execute(String method, JSONArray data,
			CallbackContext callbackContext) throws JSONException {

		// Must be set before the new MyTask is built, because MyTask's field initializer reads
		// this value.
		cContext = callbackContext;

		mActivity = this.cordova.getActivity();

		// 上传文件
		if (method.equals("fileUpload")) {

			mTask = new MyTask();
			// Arguments: JSON array text of file paths, the base address and a second part
			// appended after "&".
			mTask.execute(data.getString(0), data.getString(1),
					data.getString(2));

		}

		// True is returned for any method name; only "fileUpload" starts any work.
		return true;
	}

	private class MyTask extends AsyncTask<String, Integer, String> {
		// Each upload keeps the callback of its own call and its own dialog, so a second call made
		// while it runs neither takes its answer nor leaves its dialog on screen.
		private final CallbackContext cContext = NTFilePlugin.cContext;
		private ProgressDialog dialog;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();

		}

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(webView.getContext());
			dialog.setMessage("正在上传文件，请稍后。。。");
			dialog.setCancelable(false);// 设置是否可以通过点击Back键取消
			dialog.show();

		}

		@Override
		protected void onProgressUpdate(Integer... progresses) {
		}

		@Override
		protected String doInBackground(String... params) {
			try {

				String files = params[0];

				JSONArray jsonArray = new JSONArray(files);

				// An empty array reports error "02" and returns before anything is posted.
				if (jsonArray.length() <= 0) {

					String json = "{\"content\": " + "\"上传文件路径为空\""
							+ ",\"result\": \"" + "02" + "\"}";

					cContext.error(json);

					return null;
				}

				Map<String, File> upfiles = new HashMap<String, File>();

				for (int i = 0; i < jsonArray.length(); i++) {

					File file = new File(jsonArray.getString(i));

					// Keyed by file name, so the paths "/a/x.jpg" then "/b/x.jpg" leave only
					// "x.jpg" mapped to "/b/x.jpg".
					upfiles.put(file.getName(), file);

				}

				Map<String, String> fields = new HashMap<String, String>();
				fields.put("ac", "1");

				// The address joins the two strings, for example "up?u=1" and "t=2" give
				// "up?u=1&t=2".
				boolean isSuccess = ClientMultipartFormPost.post(mActivity,
						params[1] + "&" + params[2], fields, upfiles);

				// Success is sent even when the post returned false; content then carries "false"
				// while result stays "00".
				String json = "{\"content\": " + "\"" + isSuccess + "\""
						+ ",\"result\": \"" + "00" + "\"}";

				cContext.success(json);

			} catch (ConnectTimeoutException e) {

				String json = "{\"content\": " + "\"连接服务器超时\""
						+ ",\"result\": \"" + "02" + "\"}";

				cContext.error(json);

				e.printStackTrace();

			} catch (SocketTimeoutException e) {

				String json = "{\"content\": " + "\"请求超时\"" + ",\"result\": \""
						+ "02" + "\"}";

				cContext.error(json);

				e.printStackTrace();

			} catch (JSONException e) {

				String json = "{\"content\": " + "\"上传文件路径格式解析异常\""
						+ ",\"result\": \"" + "02" + "\"}";

				cContext.error(json);

				e.printStackTrace();

			} catch (Exception e) {

				String json = "{\"content\": " + "\"访问失败\"" + ",\"result\": \""
						+ "02" + "\"}";

				cContext.error(json);

				e.printStackTrace();
			}

			return null;
		}
	}

}
