package com.alrerex.adhkar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Azan scheduler. Arms each prayer via AlarmManager.setAlarmClock(). */
public class AzanScheduler {

    private static final String PREFS = "alrerex_azan";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    /**
     * Each prayer has its own request code, so each owns a separate PendingIntent. cancel() only
     * matches the same code and receiver.
     */
    private static final int BASE = 1000; // request codes 1000..1004
    // prayer names, indexed 0..4
    public static final String[] LABELS = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};

    /** Persists the coordinates to schedule for and arms all 5 prayers. */
    public static void enable(Context ctx, double lat, double lng) {
        prefs(ctx).edit().putFloat(KEY_LAT, (float) lat).putFloat(KEY_LNG, (float) lng).apply();
        scheduleAll(ctx);
    }

    /** Turn Azan off: cancel every armed alarm + forget coordinates. */
    public static void disable(Context ctx) {
        prefs(ctx).edit().remove(KEY_LAT).remove(KEY_LNG).apply();
        cancelAll(ctx);
    }

    /** True while Azan is armed (coords persisted). */
    public static boolean isEnabled(Context ctx) {
        // The saved latitude doubles as the enabled flag. disable() removes it, and scheduleAll
        // and onFired both stop on its absence.
        return prefs(ctx).contains(KEY_LAT);
    }

    public static void scheduleAll(Context ctx) {
        if (!isEnabled(ctx)) return;
        SharedPreferences sp = prefs(ctx);
        double lat = sp.getFloat(KEY_LAT, 0f), lng = sp.getFloat(KEY_LNG, 0f);
        for (int i = 0; i < 5; i++) {
            if (prayerOn(ctx, i)) {
                arm(ctx, i, PrayerTimesNative.nextOccurrence(i, lat, lng));
            } else {
                // muted prayer stays disarmed
                cancelOne(ctx, i);
            }
        }
    }

    // ---- Per-prayer config (enabled + voice) ----
    public static boolean prayerOn(Context ctx, int i) {
        // Prayers with no saved flag count as on.
        return prefs(ctx).getBoolean("en" + i, true);
    }

    public static String prayerVoice(Context ctx, int i) {
        String v = prefs(ctx).getString("voice" + i, "adhan");
        // Accepted names are "adhan", "adhan2" through "adhan9", and "adhan10". "adhan1" and
        // anything else fall back to "adhan".
        return (v != null && v.matches("adhan(10|[2-9])?")) ? v : "adhan";
    }

    /** Bulk per-prayer config (enabled flags + voices), then reschedule. Only voice
     *  names that pass the whitelist regex are persisted; anything else becomes "adhan". */
    public static void setPrayerConfig(Context ctx, boolean[] enabled, String[] voices) {
        SharedPreferences.Editor e = prefs(ctx).edit();
        // Both arrays must hold at least five entries.
        for (int i = 0; i < 5; i++) {
            e.putBoolean("en" + i, enabled[i]);
            String v = voices[i];
            e.putString("voice" + i, (v != null && v.matches("adhan(10|[2-9])?")) ? v : "adhan");
        }
        e.apply();
        scheduleAll(ctx); // re-reads per-prayer enabled; cancels the disabled ones
    }

    private static void cancelOne(Context ctx, int prayer) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi(ctx, prayer));
        } catch (Exception ignored) {}
    }

    /** Receiver re-arms the just-fired prayer for its next occurrence. */
    public static void onFired(Context ctx, int prayer) {
        // The 0..4 bound keeps pi() inside LABELS. A muted prayer is not re-armed, which ends its
        // chain until scheduleAll runs again.
        if (!isEnabled(ctx) || prayer < 0 || prayer > 4 || !prayerOn(ctx, prayer)) return;
        SharedPreferences sp = prefs(ctx);
        arm(ctx, prayer, PrayerTimesNative.nextOccurrence(prayer,
                sp.getFloat(KEY_LAT, 0f), sp.getFloat(KEY_LNG, 0f)));
    }

    public static void cancelAll(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < 5; i++) am.cancel(pi(ctx, i));
    }

    private static void arm(Context ctx, int prayer, long triggerMs) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            PendingIntent op = pi(ctx, prayer);
            // The alarm-clock info intent opens the app when the system's upcoming-alarm indicator
            // is tapped; only the operation fires the azan.
            PendingIntent show = PendingIntent.getActivity(ctx, BASE + prayer,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerMs, show), op);
        } catch (Exception ignored) {
            // on failure the prayer is silently left unarmed
        }
    }

    private static PendingIntent pi(Context ctx, int prayer) {
        Intent i = new Intent(ctx, AzanReceiver.class);
        i.putExtra("prayer", prayer);
        i.putExtra("label", LABELS[prayer]);
        // FLAG_UPDATE_CURRENT refreshes the extras. Re-arming a prayer replaces its earlier alarm
        // instead of adding a second one.
        return PendingIntent.getBroadcast(ctx, BASE + prayer, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
