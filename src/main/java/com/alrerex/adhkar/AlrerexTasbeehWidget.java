/*
 * Keeps a daily tasbeeh counter that is driven entirely by taps on a home-screen widget. The state
 * lives in shared preferences: the current phase and count, the day they belong to, and a JSON map
 * of per-day pending totals. update() wires the tap and reset buttons to broadcasts back to this
 * provider; onReceive changes the state under a class lock, then redraws every counter widget and,
 * after a tap, every wird widget. A stored day that differs from today resets the phase and count
 * both when they are read for drawing and when they are changed.
 */
package com.alrerex.adhkar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ودجت «عدّاد التسبيح» — لمسة على الودجت نفسه تُحدّث العدّاد وشريط التقدّم
 * فوراً على الشاشة الرئيسية.
 *
 * ثلاثة أطوار (33 + 33 + 34 = 100). الحالة (الطور/العدّ/اليوم) محفوظة في
 * SharedPreferences، وتتراكم تسبيحات كل يوم (نقرات + أطوار مكتملة) في tsb_pend.
 */
public class AlrerexTasbeehWidget extends AppWidgetProvider {

    /**
     * Private actions carried by the widget's own PendingIntents; any other broadcast is left to
     * the base class.
     */
    static final String TAP   = "com.alrerex.adhkar.TSB_TAP";
    static final String RESET = "com.alrerex.adhkar.TSB_RESET";

    // اسم مختصر للعرض + الذكر الكامل (تشكيل) للسجل
    static final String[] PHRASES      = {"سبحان الله", "الحمد لله", "الله أكبر"};
    static final String[] PHRASES_FULL = {"سُبْحَانَ الله", "الْحَمْدُ لله", "اللهُ أَكْبَر"};
    /**
     * Parallel to both phrase arrays by phase index; the three targets add up to one hundred per
     * full round.
     */
    static final int[]    TARGETS      = {33, 33, 34};

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(context, mgr, id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class still dispatches the standard update broadcasts to onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (TAP.equals(action) || RESET.equals(action)) {
            // The lock serialises the read-modify-write of the counters, so taps arriving close
            // together in this process are not lost; apply updates the in-memory preferences at
            // once even though it writes to disk later.
            synchronized (AlrerexTasbeehWidget.class) {
                SharedPreferences p = WidgetData.prefs(context);
                String today = WidgetData.today();
                int phase = p.getInt("tsb_phase", 0);
                int count = p.getInt("tsb_count", 0);
                // يوم جديد ⇒ يبدأ العدّ من جديد
                if (!today.equals(p.getString("tsb_day", ""))) {
                    phase = 0; count = 0;
                }
                // The day is stamped on every tap or reset, so the next event sees the same day
                // and keeps counting.
                SharedPreferences.Editor ed = p.edit().putString("tsb_day", today);
                if (RESET.equals(action)) {
                    phase = 0; count = 0;            // تصفير دون تسجيل في tsb_pend
                } else {
                    // Every tap is recorded under today's date, even the one that completes a
                    // phase.
                    count += 1;
                    JSONObject pend = pending(p);
                    try {
                        JSONObject d = pend.optJSONObject(today);
                        if (d == null) { d = new JSONObject(); pend.put(today, d); }
                        d.put("taps", d.optInt("taps", 0) + 1);
                        // Example: phase 0 at count 32, a tap makes 33, which reaches 33, so done
                        // grows by 33, a log entry is added, and the counter moves to phase 1 at
                        // 0; from phase 2 it wraps back to phase 0.
                        if (count >= TARGETS[phase]) {
                            d.put("done", d.optInt("done", 0) + TARGETS[phase]);
                            JSONArray log = d.optJSONArray("log");
                            if (log == null) { log = new JSONArray(); d.put("log", log); }
                            log.put(new JSONObject().put("p", PHRASES_FULL[phase]).put("n", TARGETS[phase]));
                            phase = (phase + 1) % 3; count = 0;  // ينتقل للتسبيح التالي
                        }
                    } catch (Exception ignored) {}
                    ed.putString("tsb_pend", pend.toString());
                }
                ed.putInt("tsb_phase", phase).putInt("tsb_count", count).apply();
            }
            // تحديث فوري لودجتات العدّاد، وودجتات الورد عند كل لمسة فقط
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            int[] ids = mgr.getAppWidgetIds(new ComponentName(context, AlrerexTasbeehWidget.class));
            for (int id : ids) update(context, mgr, id);
            if (TAP.equals(action)) {
                int[] wids = mgr.getAppWidgetIds(new ComponentName(context, AlrerexWirdWidget.class));
                for (int id : wids) AlrerexWirdWidget.update(context, mgr, id);
            }
        }
    }

    /* التسبيحات المعلّقة مفهرسة باليوم: {يوم: {taps, done, log}} */
    static JSONObject pending(SharedPreferences p) {
        // A missing or unparsable value yields an empty object instead of an exception.
        try { return new JSONObject(p.getString("tsb_pend", "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /* {taps, done} المعلّقة لليوم */
    static int[] pendingToday(Context context) {
        JSONObject pend = pending(WidgetData.prefs(context));
        JSONObject d = pend.optJSONObject(WidgetData.today());
        // With no entry for today, both totals read as zero.
        if (d == null) return new int[]{0, 0};
        return new int[]{ d.optInt("taps", 0), d.optInt("done", 0) };
    }

    static void update(Context context, AppWidgetManager mgr, int id) {
        try {
            SharedPreferences p = WidgetData.prefs(context);
            String today = WidgetData.today();
            // A stale day is drawn as phase 0 with count 0 without writing anything back.
            boolean sameDay = today.equals(p.getString("tsb_day", ""));
            int phase = sameDay ? p.getInt("tsb_phase", 0) : 0;
            int count = sameDay ? p.getInt("tsb_count", 0) : 0;

            RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_tasbeeh);
            v.setTextViewText(R.id.wt_phrase, PHRASES[phase]);
            v.setTextViewText(R.id.wt_count, WidgetData.ar(count));
            v.setTextViewText(R.id.wt_goal, "من " + WidgetData.ar(TARGETS[phase]));
            // The ring's maximum is the phase target, so 10 taps in the last phase show 10 of 34.
            v.setProgressBar(R.id.wt_ring, TARGETS[phase], count, false);

            // مجموع اليوم = sync_tsb (إن كان sync_day هو اليوم) + نقرات tsb_pend لليوم.
            int served = today.equals(p.getString("sync_day", "")) ? p.getInt("sync_tsb", 0) : 0;
            int[] pd = pendingToday(context);
            // Only taps are added, because done counts the same taps again whenever a phase
            // completes.
            int total = served + pd[0];
            v.setTextViewText(R.id.wt_total,
                total > 0
                    ? "تسبيحك اليوم: " + WidgetData.ar(total)
                    : "اضغط الدائرة للتسبيح");

            // Tap and reset broadcast back to this provider, which handles them in onReceive.
            v.setOnClickPendingIntent(R.id.wt_tap,
                WidgetData.self(context, AlrerexTasbeehWidget.class, TAP, id));
            v.setOnClickPendingIntent(R.id.wt_reset,
                WidgetData.self(context, AlrerexTasbeehWidget.class, RESET, id));
            v.setOnClickPendingIntent(R.id.wt_total,
                WidgetData.openApp(context, "#/tasbeeh"));
            v.setOnClickPendingIntent(R.id.wt_phrase,
                WidgetData.openApp(context, "#/tasbeeh"));
            // Any failure is ignored, which leaves the widget showing its previous layout.
            mgr.updateAppWidget(id, v);
        } catch (Throwable ignored) {
        }
    }
}
