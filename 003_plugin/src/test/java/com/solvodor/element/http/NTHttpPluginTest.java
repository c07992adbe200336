/*
 * Tests the plug-in's commit action through ExampleHost against a local HttpServer. The server
 * records the request path, body and content type and replies with a fixed JSON body, or, for a
 * path starting with /fail, with a text holding "@" marks that must become an error answer.
 */
package com.solvodor.element.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvodor.element.ExampleHost;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NTHttpPluginTest {

	private final ExampleHost host = new ExampleHost().start();
	private HttpServer server;
	/**
	 * Volatile because the server thread writes these and the test thread reads them.
	 */
	private volatile String received, contentType;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			// The "/fail" reply wraps its message in "@" marks.
			byte[] reply = (received.startsWith("/fail") ? "@用户@不存在" : "{\"ok\":1}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private PluginResult commit(String function, String spinner) throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The arguments are an empty first value, the function name appended to the base URL as
		// its path, the spinner flag, the base URL and the JSON body.
		host.exec("NTHttpPlugin", "commit", new JSONArray().put("").put(function).put(spinner).put(base).put("{\"name\":\"张三\"}").toString());
		// A spinner of "1" must leave a dialog showing while the request runs; "0" must show none.
		assertEquals("1".equals(spinner), ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return host.answer(10);
	}

	@Test
	public void commitPostsTheBodyAndAnswersTheReply() throws Exception {
		PluginResult answer = commit("login", "1");
		assertEquals("/login {\"name\":\"张三\"}", received);
		assertTrue(contentType.startsWith("application/json"));
		assertEquals(PluginResult.Status.OK.ordinal(), answer.getStatus());
		assertEquals("{\"ok\":1}", answer.getStrMessage());
	}

	@Test
	public void replyWithAtAnswersAnError() throws Exception {
		PluginResult answer = commit("fail", "0");
		assertEquals(PluginResult.Status.ERROR.ordinal(), answer.getStatus());
		// The error answer is the reply with its "@" marks removed.
		assertEquals("用户不存在", answer.getStrMessage());
	}
}
