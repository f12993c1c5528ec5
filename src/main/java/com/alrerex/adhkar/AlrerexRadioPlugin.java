/*
 * Bridges page calls to RadioService through intents. play starts the service as a foreground
 * service with the URL list and a title. stop, pause and resume send action intents, and status
 * reads the service's static running and paused flags. load() installs a static listener that
 * re-emits each state as a "radio" event. A main-looper Handler held in a static field drives the
 * sleep timer, and the volume methods map STREAM_MUSIC to a 0..1 fraction.
 */
package com.alrerex.adhkar;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

/**
 * Quran radio bridge. Plays a list of URLs through {@link RadioService}, relays
 * its playback state as "radio" events, and offers a sleep timer and
 * music-stream volume control.
 */
@CapacitorPlugin(name = "AlrerexRadio")
public class AlrerexRadioPlugin extends Plugin {

    // Sleep timer (app-lifetime).
    private static final Handler SLEEP_H = new Handler(Looper.getMainLooper());
    /**
     * The pending sleep stop, or null when no timer is armed; read and written only while holding
     * the SLEEP_H monitor.
     */
    private static Runnable sleepR;

    @Override
    public void load() {
        // The listener is a static field, so each load replaces the previous one and only the
        // latest plugin instance receives events.
        RadioService.listener = state -> {
            JSObject o = new JSObject();
            o.put("state", state);
            notifyListeners("radio", o);
        };
    }

    @PluginMethod
    public void play(PluginCall call) {
        try {
            // Any exception while reading the array lands in the catch below and rejects the call.
            JSArray arr = call.getArray("urls");
            ArrayList<String> urls = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) urls.add(arr.getString(i));
            // An empty list is rejected before any service start.
            if (urls.isEmpty()) { call.reject("no urls"); return; }

            Context ctx = getContext();
            Intent intent = new Intent(ctx, RadioService.class)
                    .setAction(RadioService.ACTION_PLAY);
            intent.putStringArrayListExtra("urls", urls);
            intent.putExtra("title",
                    call.getString("title", "إذاعة القرآن"));
            // ContextCompat uses startForegroundService on O and later and plain startService
            // before that.
            ContextCompat.startForegroundService(ctx, intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("radio start failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        try {
            Context ctx = getContext();
            ctx.startService(new Intent(ctx, RadioService.class)
                    .setAction(RadioService.ACTION_STOP));
            call.resolve();
        } catch (Exception e) {
            // Resolves even on failure, so a stop request never surfaces an error to the page.
            call.resolve();
        }
    }

    @PluginMethod
    public void pause(PluginCall call) {
        try {
            Context ctx = getContext();
            // Sent only while the service reports running, so pausing never starts a stopped
            // service; the call resolves either way.
            if (RadioService.running) {
                ctx.startService(new Intent(ctx, RadioService.class)
                        .setAction(RadioService.ACTION_PAUSE));
            }
        } catch (Exception ignored) {}
        call.resolve();
    }

    @PluginMethod
    public void resume(PluginCall call) {
        // Unlike pause, resume rejects when the service is not running.
        if (!RadioService.running) { call.reject("not running"); return; }
        try {
            Context ctx = getContext();
            ctx.startService(new Intent(ctx, RadioService.class)
                    .setAction(RadioService.ACTION_RESUME));
            call.resolve();
        } catch (Exception e) {
            call.reject("resume failed");
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject o = new JSObject();
        o.put("running", RadioService.running);
        o.put("paused", RadioService.paused);
        call.resolve(o);
    }

    /**
     * Arm (or cancel) the sleep timer: after {ms}, stop radio. ms<=0 cancels.
     * Re-schedulable in place.
     */
    @PluginMethod
    public void setSleep(PluginCall call) {
        try {
            // The page's number arrives as an Integer, which PluginCall.getLong does not read.
            long ms = call.getData().optLong("ms", 0L);
            // One lock guards sleepR for both setSleep and the firing runnable, so a cancel and a
            // fire cannot both act on the same timer.
            synchronized (SLEEP_H) {
                // Any armed timer is cancelled first, so each call replaces the last. For example,
                // setSleep(1,800,000) followed by setSleep(600,000) stops the radio after 10
                // minutes, and ms<=0 only cancels.
                if (sleepR != null) { SLEEP_H.removeCallbacks(sleepR); sleepR = null; }
                if (ms > 0) {
                    // The application context outlives the calling activity for the whole delay.
                    final Context app = getContext().getApplicationContext();
                    sleepR = new Runnable() {
                        @Override public void run() {
                            // Cleared before stopping, so a later setSleep does not try to remove a
                            // callback that has already run; a timer armed meanwhile is kept.
                            synchronized (SLEEP_H) { if (sleepR == this) sleepR = null; }
                            try {
                                app.startService(new Intent(app, RadioService.class)
                                        .setAction(RadioService.ACTION_STOP));
                            } catch (Exception ignored) {}
                        }
                    };
                    SLEEP_H.postDelayed(sleepR, ms);
                }
            }
            call.resolve();
        } catch (Exception e) {
            call.resolve();
        }
    }

    /** Current music-stream volume as a 0..1 fraction. */
    @PluginMethod
    public void getVolume(PluginCall call) {
        JSObject o = new JSObject();
        try {
            AudioManager am = (AudioManager) getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            // Taking at least 1 avoids division by zero. For example, volume 9 of max 15 gives
            // 0.6.
            int max = Math.max(1, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            o.put("value", (double) am.getStreamVolume(AudioManager.STREAM_MUSIC) / max);
        } catch (Exception e) {
            // Falls back to 0.6 if the audio service query fails.
            o.put("value", 0.6);
        }
        call.resolve(o);
    }

    /** Set the music-stream volume from a 0..1 fraction. */
    @PluginMethod
    public void setVolume(PluginCall call) {
        try {
            // The value is clamped to 0..1, then scaled and rounded. For example, 0.5 with max 15
            // gives round(7.5)=8. Flag 0 shows no system volume UI.
            double v = Math.max(0, Math.min(1, call.getDouble("value", 0.6)));
            AudioManager am = (AudioManager) getContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) Math.round(v * am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
        } catch (Exception ignored) {}
        call.resolve();
    }
}
