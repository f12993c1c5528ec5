/*
 * Capacitor plugin named AlrerexMedia that bridges the web player and MediaNotifService, sharing
 * that service's static running flag and listener. Playback state goes to the service as intents.
 * Button commands from the service come back through the listener as "action" events. It also
 * toggles immersive mode on MainActivity.
 */
package com.alrerex.adhkar;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AlrerexMedia")
public class AlrerexMediaPlugin extends Plugin {

    @Override
    public void load() {
        // Set on load and cleared in handleOnDestroy, so commands arriving after the plugin is
        // destroyed reach no listener.
        MediaNotifService.listener = cmd -> {
            JSObject o = new JSObject(); o.put("cmd", cmd);
            notifyListeners("action", o);
        };
    }

    @PluginMethod
    public void update(PluginCall call) {
        try {
            Context c = getContext();
            boolean playing = call.getBoolean("playing", false);
            // The default title is used when the web side sends none, and prev and next default to
            // false.
            Intent i = new Intent(c, MediaNotifService.class).setAction(MediaNotifService.ACTION_UPDATE)
                .putExtra("title", call.getString("title", "أثر"))
                .putExtra("sub", call.getString("sub", ""))
                .putExtra("playing", playing)
                .putExtra("prev", call.getBoolean("prev", false))
                .putExtra("next", call.getBoolean("next", false));
            // start as a foreground service only when playing and not yet running
            if (playing && !MediaNotifService.running) ContextCompat.startForegroundService(c, i);
            else c.startService(i);
            call.resolve();
        } catch (Exception e) { call.resolve(); } // never crash the player
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            // The clear action is sent only to a running service, so clearing when nothing is
            // shown does not start the service.
            if (MediaNotifService.running) {
                Context c = getContext();
                c.startService(new Intent(c, MediaNotifService.class).setAction(MediaNotifService.ACTION_CLEAR));
            }
        } catch (Exception e) { /* ignore */ }
        call.resolve();
    }

    /** Toggles immersive mode (optionally landscape) on the main activity. */
    @PluginMethod
    public void immersive(PluginCall call) {
        boolean on = call.getBoolean("on", false);
        boolean land = call.getBoolean("landscape", false);
        // Window changes run on the UI thread, and the call resolves there after the attempt, even
        // when the activity is not MainActivity or the change throws.
        getActivity().runOnUiThread(() -> {
            try {
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).setImmersive(on, land);
            } catch (Exception e) { /* ignore */ }
            call.resolve();
        });
    }

    @Override
    protected void handleOnDestroy() {
        MediaNotifService.listener = null;
        try {
            Context c = getContext();
            if (MediaNotifService.running)
                c.startService(new Intent(c, MediaNotifService.class).setAction(MediaNotifService.ACTION_CLEAR));
        } catch (Exception e) { /* ignore */ }
    }
}
