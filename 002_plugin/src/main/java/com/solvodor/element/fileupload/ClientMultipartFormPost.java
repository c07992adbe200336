/*
 * Sends a multipart/form-data POST over HttpURLConnection: every text parameter, then every file,
 * each as a part after the boundary, closed by the final boundary. The method blocks until the
 * server's status arrives and reports only whether it was 200.
 */
package com.solvodor.element.fileupload;

import android.app.Activity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Multipart form upload to the app's server; call off the UI thread.
 */
public class ClientMultipartFormPost {

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	/**
	 * POSTs params as text parts and files as file parts, each under its map key, and returns true
	 * when the server answers 200. A connect time-out throws ConnectTimeoutException, a read
	 * time-out SocketTimeoutException.
	 */
	public static boolean post(Activity activity, String url, Map<String, String> params,
			Map<String, File> files) throws Exception {
		// A random UUID without dashes makes it unlikely that the boundary also appears inside a
		// file's bytes.
		String boundary = "----NT" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// HttpURLConnection reports a connect time-out as SocketTimeoutException; wrapping it
			// lets callers tell it apart from a read time-out.
			try {
				conn.connect();
			} catch (SocketTimeoutException e) {
				throw new ConnectTimeoutException(e.getMessage());
			}
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Each text part is "--boundary", a Content-Disposition header with the key, a
				// UTF-8 text/plain type, a blank line, then the value and CRLF.
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
						+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + param.getValue() + "\r\n")
						.getBytes("UTF-8"));
			}
			for (Map.Entry<String, File> file : files.entrySet()) {
				out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
						+ "\"; filename=\"" + file.getValue().getName()
						+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				// The file part's filename is the file's own name; the key is used as the part
				// name.
				FileInputStream in = new FileInputStream(file.getValue());
				byte[] buf = new byte[4096];
				// Copies the file in 4 KB chunks, so large files are never held in memory whole.
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
				}
				in.close();
				// A CRLF ends the file data before the next boundary.
				out.write("\r\n".getBytes("UTF-8"));
			}
			// A boundary followed by "--" marks the end of the body.
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// Reading the response code completes the request; any status other than 200, even
			// another 2xx, gives false.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} finally {
			// The connection is dropped on success and on every exception alike.
			conn.disconnect();
		}
	}
}
