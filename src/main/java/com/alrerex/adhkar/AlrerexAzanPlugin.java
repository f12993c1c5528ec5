/*
 * Capacitor plugin named AlrerexAzan that lets the web app drive native azan and widget features.
 * Scheduling and per-prayer settings go to AzanScheduler, while playback and stopping go to
 * AzanService as started intents. The voice choice is written to the "alrerex" preferences. The
 * widget methods share WidgetData preferences with the home widgets: widgetSync writes the web
 * app's state and refreshes them, widgetPull takes the tasbeeh deltas they queued, and widgetInfo
 * and pinWidget map kind ids to provider classes through one table. Most methods catch exceptions
 * and reject the call with a message instead of throwing.
 */
package com.alrerex.adhkar;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "AlrerexAzan")
public class AlrerexAzanPlugin extends Plugin {

    @PluginMethod
    public void schedule(PluginCall call) {
        try {
            // getDouble returns a boxed value, so a missing lat or lng fails on unboxing and is
            // reported through the reject below.
            double lat = call.getDouble("lat");
            double lng = call.getDouble("lng");
            AzanScheduler.enable(getContext(), lat, lng);
            AlarmManager am = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            JSObject out = new JSObject();
            // A fixed count of five, reported whatever the per-prayer toggles are.
            out.put("scheduled", 5);
            // Exact alarms need no permission below Android 12 (API 31), and short-circuiting
            // keeps canScheduleExactAlarms from being called on older releases.
            out.put("exactAllowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms());
            call.resolve(out);
        } catch (Exception e) {
            call.reject("schedule failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        AzanScheduler.disable(getContext());
        call.resolve();
    }

    @PluginMethod
    public void openExactAlarmSettings(PluginCall call) {
        try {
            // On older releases nothing is opened, but the call still resolves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent i = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
            call.resolve();
        } catch (Exception e) { call.reject("cannot open settings: " + e.getMessage()); }
    }

    @PluginMethod
    public void preview(PluginCall call) {
        try {
            Intent svc = new Intent(getContext(), AzanService.class);
            svc.setAction(AzanService.ACTION_PLAY);
            svc.putExtra("label", call.getString("label", "الصلاة"));
            String voice = call.getString("voice");
            // The voice extra is added only when the caller gives one; otherwise the intent
            // carries no voice.
            if (voice != null) svc.putExtra("voice", voice);
            ContextCompat.startForegroundService(getContext(), svc);
            call.resolve();
        } catch (Exception e) { call.reject("preview failed: " + e.getMessage()); }
    }

    /** Global muadhin voice. */
    @PluginMethod
    public void setVoice(PluginCall call) {
        String v = call.getString("voice", "adhan");
        // The pattern accepts adhan, adhan2 through adhan9 and adhan10; anything else, such as
        // adhan1 or adhan11, is stored as adhan.
        if (!v.matches("adhan(10|[2-9])?")) v = "adhan"; // only known tokens
        getContext().getSharedPreferences("alrerex", Context.MODE_PRIVATE).edit()
            .putString("azan_voice", v).apply();
        call.resolve();
    }

    /** Per-prayer toggle + voice for the five prayers.
     *  Call: on = [bool*5], voices = [token*5] */
    @PluginMethod
    public void setPrayerConfig(PluginCall call) {
        try {
            JSArray on = call.getArray("on");
            JSArray vs = call.getArray("voices");
            boolean[] o = new boolean[5];
            String[] v = new String[5];
            // Both arrays must carry at least five entries; a missing array or entry throws and
            // the call is rejected before anything is saved.
            for (int i = 0; i < 5; i++) { o[i] = on.getBoolean(i); v[i] = vs.getString(i); }
            AzanScheduler.setPrayerConfig(getContext(), o, v);
            call.resolve();
        } catch (Exception e) { call.reject("config failed: " + e.getMessage()); }
    }

    @PluginMethod
    public void openBatterySettings(PluginCall call) {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) { call.reject("cannot open settings"); }
    }

    /** Push the coords the launcher widgets use for prayer times. */
    @PluginMethod
    public void saveWidgetLocation(PluginCall call) {
        try {
            WidgetData.saveLocation(getContext(), call.getDouble("lat"), call.getDouble("lng"),
                call.getString("city", ""));
            call.resolve();
        } catch (Exception e) { call.reject("widget location failed"); }
    }

    @PluginMethod
    public void stopPreview(PluginCall call) {
        Intent svc = new Intent(getContext(), AzanService.class);
        svc.setAction(AzanService.ACTION_STOP);
        // A plain startService, unlike preview's foreground start; this intent only carries the
        // stop action.
        getContext().startService(svc);
        call.resolve();
    }

    // ── DND (Silence mode) ──
    // Reports the current interruption filter of the notification manager.
    @PluginMethod
    public void getDndState(PluginCall call) {
        NotificationManager nm = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        int f = nm.getCurrentInterruptionFilter();
        // INTERRUPTION_FILTER_ALL and any other or unknown value map to "all".
        String m = f == NotificationManager.INTERRUPTION_FILTER_PRIORITY ? "priority"
            : f == NotificationManager.INTERRUPTION_FILTER_ALARMS ? "alarms_only"
            : f == NotificationManager.INTERRUPTION_FILTER_NONE ? "none" : "all";
        JSObject o = new JSObject(); o.put("filter", m); call.resolve(o);
    }

    // ── Home-widget sync (2-way) ────────────────────────────────────────────

    // id → AppWidgetProvider class name
    private static final String[][] WIDGETS = {
        {"next","AlrerexNextWidget"}, {"prayer","AlrerexPrayerWidget"}, {"ayah","AlrerexAyahWidget"},
        {"tasbeeh","AlrerexTasbeehWidget"}, {"wird","AlrerexWirdWidget"},
        {"read","AlrerexReadWidget"}, {"date","AlrerexDateWidget"}, {"alrerex","AlrerexWidgetProvider"},
    };

    /**
     * Builds the component from the app package plus the table's class name; an unknown kind
     * returns null, which pinWidget treats as not ok.
     */
    private ComponentName widgetCn(String kind) {
        for (String[] w : WIDGETS) if (w[0].equals(kind))
            return new ComponentName(getContext(), getContext().getPackageName() + "." + w[1]);
        return null;
    }

    /** Push the web app's current day/wird/tasbeeh/page so the home widgets match. */
    @PluginMethod
    public void widgetSync(PluginCall call) {
        try {
            SharedPreferences.Editor e = WidgetData.prefs(getContext()).edit();
            e.putString("sync_day", call.getString("day", WidgetData.today()));
            JSArray w = call.getArray("wird");
            // The wird array is stored as its JSON text only when it has at least four entries;
            // otherwise the previously stored value stays.
            if (w != null && w.length() >= 4) e.putString("sync_wird", w.toString());
            // A missing tsb count is written as 0, while a missing page leaves the stored page
            // unchanged.
            e.putInt("sync_tsb", call.getInt("tsb", 0));
            Integer pg = call.getInt("page");
            if (pg != null) e.putInt("sync_page", pg);
            e.apply();
            // Runs after apply, which updates the in-memory preferences at once, so the refresh
            // reads the new values.
            WidgetData.refreshSynced(getContext());
            call.resolve();
        } catch (Exception e) { call.reject("widgetSync failed: " + e.getMessage()); }
    }

    /** Take the widget's pending tasbeeh deltas and clear them. */
    @PluginMethod
    public void widgetPull(PluginCall call) {
        try {
            String pend;
            // Reads and clears under the AlrerexTasbeehWidget class lock, so any writer holding the
            // same lock can't add a delta between the read and the remove.
            synchronized (AlrerexTasbeehWidget.class) {
                SharedPreferences sp = WidgetData.prefs(getContext());
                pend = sp.getString("tsb_pend", "{}");
                // commit writes synchronously inside the lock, so the removal is finished before
                // another holder of the lock can append.
                sp.edit().remove("tsb_pend").commit();
            }
            // With nothing pending, the default text gives an empty days object.
            JSObject o = new JSObject(); o.put("days", new JSObject(pend)); call.resolve(o);
        } catch (Exception e) { call.reject("widgetPull failed: " + e.getMessage()); }
    }

    /** Which widgets are placed + whether pinning is supported. */
    @PluginMethod
    public void widgetInfo(PluginCall call) {
        AppWidgetManager wm = AppWidgetManager.getInstance(getContext());
        JSObject placed = new JSObject();
        for (String[] w : WIDGETS) {
            // A failed lookup for one kind counts it as zero instead of failing the whole call.
            try { placed.put(w[0], wm.getAppWidgetIds(widgetCn(w[0])).length); }
            catch (Exception e) { placed.put(w[0], 0); }
        }
        JSObject o = new JSObject();
        // Pin requests need Android 8 (API 26); the version test runs first, so the manager check
        // is skipped on older releases.
        boolean pin = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && wm.isRequestPinAppWidgetSupported();
        o.put("pinSupported", pin); o.put("placed", placed); call.resolve(o);
    }

    /** One-tap "add to home screen". Returns ok=true if the system accepted the request. */
    @PluginMethod
    public void pinWidget(PluginCall call) {
        try {
            ComponentName cn = widgetCn(call.getString("kind", ""));
            AppWidgetManager wm = AppWidgetManager.getInstance(getContext());
            // Each condition short-circuits, so requestPinAppWidget is reached only for a known
            // kind on API 26 or later with pinning supported.
            boolean ok = cn != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && wm.isRequestPinAppWidgetSupported() && wm.requestPinAppWidget(cn, null, null);
            JSObject o = new JSObject(); o.put("ok", ok); call.resolve(o);
        } catch (Exception e) { call.reject("pinWidget failed: " + e.getMessage()); }
    }
}
