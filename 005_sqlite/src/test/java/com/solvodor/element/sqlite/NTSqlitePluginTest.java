/*
 * Drives the execSql action of NTSqlitePlugin through the shared Cordova host. It checks the text
 * answers to statements, the JSON row arrays answered to queries, and the failure answers to bad
 * SQL and to unknown actions.
 */
package com.solvodor.element.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvodor.element.ExampleHost;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NTSqlitePluginTest {

	private final ExampleHost host = new ExampleHost().start();

	/**
	 * Arguments go as the JSON array [sql, opt]: opt "1" runs a statement answered with 成功 or 失败,
	 * and "0" runs a query answered with rows.
	 */
	private PluginResult execSql(String sql, String opt) throws Exception {
		host.exec("NTSqlitePlugin", "execSql", new org.json.JSONArray().put(sql).put(opt).toString());
		return host.answer(5);
	}

	@Test
	public void createsInsertsAndQueriesRows() throws Exception {
		assertEquals("成功", execSql("CREATE TABLE person (id INTEGER, name TEXT)", "1").getStrMessage());
		assertEquals("成功", execSql("INSERT INTO person VALUES (1, '张三')", "1").getStrMessage());
		assertEquals("成功", execSql("INSERT INTO person VALUES (2, 'Li')", "1").getStrMessage());
		PluginResult rows = execSql("SELECT id, name FROM person ORDER BY id", "0");
		assertEquals(PluginResult.Status.OK.ordinal(), rows.getStatus());
		// Each column value comes back as a JSON string, even the INTEGER id, and the rows keep
		// the ORDER BY order.
		assertEquals("[{\"id\":\"1\",\"name\":\"张三\"},{\"id\":\"2\",\"name\":\"Li\"}]", rows.getStrMessage());
	}

	@Test
	public void queryAnswersQuotesNewlinesAndNullsAsJson() throws Exception {
		execSql("CREATE TABLE note (id INTEGER, text TEXT)", "1");
		// Row 1 holds quotes, a newline and a backslash and row 2 a NULL, so the reply must be
		// escaped as valid JSON.
		execSql("INSERT INTO note VALUES (1, 'say \"hi\"\nC:\\tmp'), (2, NULL)", "1");
		org.json.JSONArray rows = new org.json.JSONArray(execSql("SELECT * FROM note ORDER BY id", "0").getStrMessage());
		assertEquals("say \"hi\"\nC:\\tmp", rows.getJSONObject(0).getString("text"));
		// A SQL NULL must arrive as JSON null, not as the string "null".
		assertTrue(rows.getJSONObject(1).isNull("text"));
	}

	@Test
	public void badSqlAndUnknownActionAnswerFailure() throws Exception {
		// Malformed SQL is answered with the text 失败 rather than an error status, while an unknown
		// action gets ERROR.
		assertEquals("失败", execSql("CREATE TABLE", "1").getStrMessage());
		host.exec("NTSqlitePlugin", "dropAll", "[]");
		assertEquals(PluginResult.Status.ERROR.ordinal(), host.answer(5).getStatus());
	}
}
