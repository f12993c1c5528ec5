/*
 * Base class for the app-level tests. installWebView clears the shared script records and sets the
 * WebView package before every test. launch then builds MainActivity and takes its Bridge, and
 * must run before send, call or listen, which need the bridge. send posts a message and flushes.
 * replies parses the recorded fromNative scripts, and call and events are built on it.
 */
package com.alrerex.adhkar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app in Robolectric and talks to it the way its web page does: plugin calls go to the
 * bridge's "androidBridge" message handler, and replies are read from the scripts that the bridge
 * evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingWebView.class)
public abstract class AppTest {

    /** Keeps every script evaluated in a WebView, with its callback, so a test can answer it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * These lists are static and shared by every WebView and every test; only installWebView
         * clears them.
         */
        static final List<String> scripts = new ArrayList<>();
        static final List<ValueCallback<String>> callbacks = new ArrayList<>();
        /**
         * The WebView that last called loadDataWithBaseURL.
         */
        static WebView lastDataLoaded;
        @RealObject WebView real;

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
            // Calls through, so the base shadow keeps its normal behaviour after recording.
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            lastDataLoaded = real;
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Bridge bridge;
    /**
     * JUnit creates a new instance for each test, so callback ids start again at cb1 in every
     * test.
     */
    private int seq;

    @Before
    public void installWebView() {
        RecordingWebView.scripts.clear();
        RecordingWebView.callbacks.clear();
        // The device's WebView package, whose version Capacitor checks before loading the app.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    protected MainActivity launch(Intent intent) {
        // A null intent means a normal start from the launcher.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setup() takes the activity through create, start and resume until it is visible, so the
        // bridge exists when launch returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        return activity;
    }

    /** Lets the plugin thread and the main looper run until both are idle. */
    protected void flush() {
        // Runs four rounds because a plugin call can pass work back and forth between the plugin
        // thread and the main looper. Each round queues a marker on the bridge's executor, waits
        // up to 10 seconds for it, and then drains the main looper.
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            bridge.execute(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends a plugin call from the page and returns its callback id. */
    protected String send(String pluginId, String method, String options) {
        String id = "cb" + (++seq);
        try {
            // The bridge exposes its handler to the page as the JavaScript interface
            // "androidBridge" on its WebView; the shadow gives access to it.
            MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView())
                .getJavascriptInterface("androidBridge");
            // The message has the shape that the page sends. options must be a JSON object string;
            // anything else ends in an AssertionError.
            handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", pluginId)
                .put("methodName", method).put("options", new JSONObject(options)).toString());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        flush();
        return id;
    }

    /** Every reply that the bridge sent to the page for a callback id, oldest first. */
    protected List<JSONObject> replies(String id) {
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window.Capacitor.fromNative(";
        // Iterates a copy, so scripts recorded meanwhile by other threads cannot disturb the loop.
        for (String s : new ArrayList<>(RecordingWebView.scripts)) {
            if (!s.startsWith(prefix)) continue;
            try {
                // Strips the prefix and the last character, the closing parenthesis, so
                // "window.Capacitor.fromNative({...})" leaves "{...}".
                JSONObject o = new JSONObject(s.substring(prefix.length(), s.length() - 1));
                if (id.equals(o.optString("callbackId"))) out.add(o);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return out;
    }

    /** Sends a plugin call and returns its one reply: {success, data} or {success, error}. */
    protected JSONObject call(String pluginId, String method, String options) {
        List<JSONObject> r = replies(send(pluginId, method, options));
        if (r.isEmpty()) throw new AssertionError("no reply to " + pluginId + "." + method);
        // When a call got several replies, the newest one counts.
        return r.get(r.size() - 1);
    }

    /** The data of each event of that name that the plugin has sent to the page since listening. */
    protected List<JSONObject> events(String listenerId) {
        List<JSONObject> out = new ArrayList<>();
        // The entry is null for a reply that has no data object.
        for (JSONObject o : replies(listenerId)) out.add(o.optJSONObject("data"));
        return out;
    }

    protected String listen(String pluginId, String event) {
        // The returned callback id is the one that events expects. The event name is inserted
        // unescaped, so it must not contain quotes.
        return send(pluginId, "addListener", "{\"eventName\":\"" + event + "\"}");
    }
}
