package com.alrerex.adhkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;

import java.time.Duration;

public class MainActivityTest extends AppTest {

    /** Index of the last script that contains the text, or -1. */
    private static int lastScript(String text) {
        for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
            if (RecordingWebView.scripts.get(i).contains(text)) return i;
        }
        return -1;
    }

    private static void answer(int script, String value) {
        ValueCallback<String> cb = RecordingWebView.callbacks.get(script);
        cb.onReceiveValue(value);
    }

    private static int count(String text) {
        int n = 0;
        for (String s : RecordingWebView.scripts) if (s.contains(text)) n++;
        return n;
    }

    @Test
    public void launchRegistersTheFivePlugins() {
        launch(null);
        for (String id : new String[]{"AlrerexAzan", "AlrerexPrint", "AlrerexRadio", "AlrerexMedia", "AlrerexShare"}) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        assertEquals("https://localhost", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void backStaysOnlyWhenThePageAnswersTrue() {
        launch(null);
        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(lastScript("__alrerexBack"), "true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        activity.getOnBackPressedDispatcher().onBackPressed();
        answer(lastScript("__alrerexBack"), "null");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void signInLinkIsHandedQuotedAndRetriedUntilAccepted() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.alrerex.adhkar://auth?code=abc"));
        launch(link);
        String handed = "window.__alrerexAuth(\"com.alrerex.adhkar:\\/\\/auth?code=abc\")";
        int first = lastScript(handed);
        assertTrue(first >= 0);
        answer(first, "false");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        int retry = lastScript(handed);
        assertTrue(retry > first);
        answer(retry, "true");
        assertNull(activity.getIntent().getData());

        // As the system delivers a new intent to the running activity: paused, onNewIntent, resumed.
        controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.alrerex.adhkar://auth?code=xyz"))).resume();
        assertEquals(1, count("auth?code=xyz"));
    }

    @Test
    public void routeIsHandedToTheWebAppThenRemoved() {
        launch(new Intent(Intent.ACTION_MAIN).putExtra("alrerex_route", "#/prayer"));
        answer(lastScript("window.__alrerexGo(\"#\\/prayer\")"), "true");
        assertFalse(activity.getIntent().hasExtra("alrerex_route"));

        assertEquals(1, count("__alrerexGo"));

        controller.newIntent(new Intent().putExtra("alrerex_route", "prayer"));
        assertEquals(1, count("__alrerexGo"));
        controller.pause().newIntent(new Intent().putExtra("alrerex_route", "#/azan")).resume();
        assertEquals(2, count("__alrerexGo"));
    }

    @Test
    public void immersiveHidesTheBarsAndLocksLandscape() {
        launch(null);
        assertTrue(call("AlrerexMedia", "immersive", "{\"on\":true,\"landscape\":true}").optBoolean("success"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        assertFalse(insets.isVisible(WindowInsetsCompat.Type.statusBars()));

        call("AlrerexMedia", "immersive", "{\"on\":false}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        assertTrue(insets.isVisible(WindowInsetsCompat.Type.statusBars()));
    }
}
