/*
 * Tests the plug-in's file upload action through ExampleHost against a local HttpServer: a
 * successful upload of two files, error answers for an empty list and for an unreachable server,
 * and two uploads queued before either runs.
 */
package com.solvodor.element.fileupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvodor.element.ExampleHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NTFilePluginTest {

	private final ExampleHost host = new ExampleHost().start();

	/**
	 * The arguments are the paths as a JSON array string, the upload URL and the extra query
	 * "t=2".
	 */
	private PluginResult upload(String paths, String url) throws Exception {
		host.exec("NTFilePlugin", "fileUpload", new JSONArray().put(paths).put(url).put("t=2").toString());
		return host.answer(10);
	}

	@Test
	public void uploadsEachFileAsMultipart() throws Exception {
		StringBuilder received = new StringBuilder();
		// Port 0 lets the system pick a free port; the handler records the URI, content type and
		// body, then replies 200 with no body.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.append(exchange.getRequestURI()).append('\n').append(exchange.getRequestHeaders().getFirst("Content-Type"))
					.append('\n').append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			File dir = Files.createTempDirectory("up").toFile();
			File a = new File(dir, "a.txt"), b = new File(dir, "b.txt");
			Files.write(a.toPath(), "第一个文件".getBytes(StandardCharsets.UTF_8));
			Files.write(b.toPath(), "second file".getBytes(StandardCharsets.UTF_8));
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/up?a=1";
			// The two files go in as a JSON array of their paths.
			PluginResult answer = upload(new JSONArray().put(a).put(b).toString(), url);
			assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
			assertEquals("true", new JSONObject(answer.getStrMessage()).getString("content"));
			assertEquals("00", new JSONObject(answer.getStrMessage()).getString("result"));
			String request = received.toString();
			// The extra query must be joined to the URL's existing query with "&", giving
			// "/up?a=1&t=2".
			assertTrue(request, request.startsWith("/up?a=1&t=2\nmultipart/form-data; boundary="));
			// The body must carry a text part "ac" with the value 1.
			assertTrue(request, request.matches("(?s).*name=\"ac\".*\r\n\r\n1\r\n.*"));
			// Each file part is named after the file, and its UTF-8 contents must arrive intact.
			assertTrue(request, request.matches("(?s).*name=\"a.txt\"; filename=\"a.txt\".*\r\n\r\n第一个文件\r\n.*"));
			assertTrue(request, request.matches("(?s).*name=\"b.txt\"; filename=\"b.txt\".*\r\n\r\nsecond file\r\n.*"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void emptyListAndUnreachableServerAnswerErrors() throws Exception {
		// An empty list is refused before any connection, with an error status and its own
		// message.
		PluginResult empty = upload("[]", "http://127.0.0.1:1/up?a=1");
		assertEquals(PluginResult.Status.ERROR.ordinal(), empty.getStatus());
		assertEquals("上传文件路径为空", new JSONObject(empty.getStrMessage()).getString("content"));
		// A path that does not exist, sent to port 1 where nothing is expected to listen, answers
		// result "02".
		PluginResult refused = upload("[\"/no/such.txt\"]", "http://127.0.0.1:1/up?a=1");
		assertEquals("02", new JSONObject(refused.getStrMessage()).getString("result"));
	}

	@Test
	public void secondUploadBeforeTheFirstEndsLeavesEachItsOwnAnswer() throws Exception {
		List<Runnable> queued = new ArrayList<>();
		// Tasks are queued instead of run, so both execs happen before either upload starts.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		host.exec("NTFilePlugin", "fileUpload", "[\"[]\",\"http://127.0.0.1:1/up?a=1\",\"t=2\"]");
		host.exec("NTFilePlugin", "fileUpload", "[\"not json\",\"http://127.0.0.1:1/up?a=1\",\"t=2\"]");
		queued.forEach(Runnable::run);
		// Answers come back in exec order, each with the message for its own input.
		assertEquals("上传文件路径为空", new JSONObject(host.answer(5).getStrMessage()).getString("content"));
		assertEquals("上传文件路径格式解析异常", new JSONObject(host.answer(5).getStrMessage()).getString("content"));
	}
}
