package com.solvodor.element;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Cordova host as an app joins it: an activity, CordovaInterfaceImpl and a PluginManager made from
 * res/xml/config.xml. Run `mvn -q test -Dtest=ExampleHost -Dcalls=FILE`, FILE holding lines of
 * `Service action jsonArgs`; it prints each answer and the Intent of each screen a call opens.
 * The tests use the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	public AppCompatActivity activity;
	public CordovaInterfaceImpl cordova;
	public PluginManager pluginManager;
	private final LinkedBlockingQueue<PluginResult> answers = new LinkedBlockingQueue<>();
	private int callbackId;

	public ExampleHost start() {
		activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		CordovaWebView webView = mock(CordovaWebView.class);
		when(webView.getContext()).thenReturn(activity);
		doAnswer(call -> answers.add(call.getArgument(0))).when(webView).sendPluginResult(any(), any());
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity);
		cordova = new CordovaInterfaceImpl(activity);
		pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
		cordova.onCordovaInit(pluginManager);
		return this;
	}

	/** As cordova.exec(ok, fail, service, action, args) from JavaScript. */
	public void exec(String service, String action, String jsonArgs) {
		pluginManager.exec(service, action, "cb" + (++callbackId), jsonArgs);
	}

	/** The next answer other than NO_RESULT, waiting up to the given seconds while the main looper runs; null if none. */
	public PluginResult answer(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			PluginResult result = answers.poll(20, TimeUnit.MILLISECONDS);
			if (result != null && result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
				return result;
			}
		}
		return null;
	}

	/** The screen the last call opened, or null. */
	public Intent screen() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Hands a screen's result to the plug-in that asked, as CordovaActivity does. */
	public void result(int requestCode, int resultCode, Intent data) {
		cordova.onActivityResult(requestCode, resultCode, data);
	}

	@Test
	public void calls() throws Exception {
		start();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] call = line.trim().split("\\s+", 3);
			if (call.length < 3) {
				continue;
			}
			System.out.println("> " + line.trim());
			exec(call[0], call[1], call[2]);
			Intent screen = screen();
			if (screen != null) {
				System.out.println("screen: " + screen + " " + screen.getExtras());
			}
			PluginResult answer = answer(screen == null ? 5 : 0);
			if (answer != null) {
				System.out.println(PluginResult.StatusMessages[answer.getStatus()] + ": " + answer.getMessage());
			}
		}
	}
}
