/*
 * Reads the Bridge's private plugins map by reflection and prints its keys through a TreeSet, so
 * they come out sorted and the same on every run.
 */
package com.alrerex.adhkar;

import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

/**
 * Starts the app under Robolectric, its host here: launches MainActivity with the launcher intent,
 * then prints the plugins that the Capacitor bridge registered and the URL its WebView loaded.
 * Run with the README's start command; the test suite itself does not pick it up.
 */
public class Launch extends AppTest {
    @Test
    public void start() throws Exception {
        launch(null);
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("plugins: " + new TreeSet<>(((Map<String, ?>) plugins.get(bridge)).keySet()));
        System.out.println("url: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
