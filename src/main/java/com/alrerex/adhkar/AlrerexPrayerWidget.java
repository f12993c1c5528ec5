/*
 * Renders the full prayer widget. update() wraps doUpdate() and, on any Throwable, repaints the
 * bare layout with only a tap-to-open, so the widget is never left blank. doUpdate() fills the
 * next-prayer header as the compact widget does, adds a dhikr line, and, when a location is saved,
 * a five-cell strip from PrayerTimesNative.compute with the next prayer's cell highlighted.
 */
package com.alrerex.adhkar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Prayer-times widget: next prayer + live countdown on top, a dhikr line, and a
 * strip with all five prayer times (next one highlighted) below. The strip only
 * renders when a location is saved; the times are computed natively via
 * PrayerTimesNative.
 */
public class AlrerexPrayerWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(ctx, mgr, id);
        WidgetData.scheduleTick(ctx);
    }

    static void update(Context ctx, AppWidgetManager mgr, int id) {
        try { doUpdate(ctx, mgr, id); }
        catch (Throwable t) {
            // Never let a widget failure go unpainted (it would stay empty/stale).
            try {
                RemoteViews fb = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
                // The fallback opens the app with an empty route rather than the prayer page.
                fb.setOnClickPendingIntent(R.id.wp_root, WidgetData.openApp(ctx, ""));
                mgr.updateAppWidget(id, fb);
            } catch (Throwable ignored) {}
        }
    }

    static void doUpdate(Context ctx, AppWidgetManager mgr, int id) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_prayer);
            // Same contract as the compact widget: np[0] is the prayer index, np[1] the time in
            // epoch milliseconds, and null shows the prompt.
            long[] np = WidgetData.nextPrayer(ctx);
            if (np == null) {
                v.setTextViewText(R.id.wp_name, "حدّد مدينتك");
                v.setTextViewText(R.id.wp_time, "من داخل التطبيق");
                v.setViewVisibility(R.id.wp_cd, View.GONE);
                v.setViewVisibility(R.id.wp_prog, View.GONE);
                v.setTextViewText(R.id.wp_city, "");
            } else {
                v.setTextViewText(R.id.wp_name, WidgetData.PRAYERS[(int) np[0]]);
                v.setTextViewText(R.id.wp_time, WidgetData.hhmm(np[1]));
                v.setTextViewText(R.id.wp_city, WidgetData.city(ctx));
                // Progress through the current prayer window.
                v.setViewVisibility(R.id.wp_prog, View.VISIBLE);
                v.setProgressBar(R.id.wp_prog, 100, WidgetData.prayerProgress(ctx, np), false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.setViewVisibility(R.id.wp_cd, View.VISIBLE);
                    v.setChronometerCountDown(R.id.wp_chrono, true);
                    // The wall-clock time left is moved onto the elapsedRealtime clock. For
                    // example, a prayer 30 minutes away gives base = elapsedRealtime()+1,800,000.
                    v.setChronometer(R.id.wp_chrono,
                            SystemClock.elapsedRealtime() + (np[1] - System.currentTimeMillis()),
                            null, true);
                } else {
                    v.setViewVisibility(R.id.wp_cd, View.GONE);
                }
            }

            v.setTextViewText(R.id.wp_dhikr, WidgetData.contextDhikr());

            // loc[0] and loc[1] are passed unchanged to compute. A null location hides the whole
            // strip, independent of np.
            double[] loc = WidgetData.loc(ctx);
            int[] names = {R.id.pn0, R.id.pn1, R.id.pn2, R.id.pn3, R.id.pn4};
            int[] times = {R.id.pt0, R.id.pt1, R.id.pt2, R.id.pt3, R.id.pt4};
            int[] cells = {R.id.pc0, R.id.pc1, R.id.pc2, R.id.pc3, R.id.pc4};
            if (loc == null) {
                v.setViewVisibility(R.id.wp_row, View.GONE);
            } else {
                v.setViewVisibility(R.id.wp_row, View.VISIBLE);
                // Today's date is taken in the device default zone. Calendar.MONTH is zero-based
                // (January is 0) and is passed as-is.
                Calendar cal = Calendar.getInstance();
                long[] t = PrayerTimesNative.compute(
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH),
                        loc[0], loc[1], TimeZone.getDefault());
                // The loop reads t[0] to t[4] and pairs each with PRAYERS[i]; the same index i is
                // compared with np[0] for highlighting.
                for (int i = 0; i < 5; i++) {
                    // For example, with np[0]==2 the third cell gets the gold chip and dark text
                    // while the others keep the plain cell and light text. When np is null no cell
                    // is highlighted.
                    boolean next = (np != null && np[0] == i);
                    v.setTextViewText(names[i], WidgetData.PRAYERS[i]);
                    v.setTextViewText(times[i], WidgetData.hm(t[i]));
                    v.setInt(cells[i], "setBackgroundResource",
                            next ? R.drawable.wg_gold_chip : R.drawable.wg_cell);
                    v.setTextColor(names[i], next ? 0xFF3F2F0E : 0xFFCFE3E4);
                    v.setTextColor(times[i], next ? 0xFF2A1F08 : 0xFFFBF4E4);
                }
            }

            v.setOnClickPendingIntent(R.id.wp_root, WidgetData.openApp(ctx, "#/prayer"));
            mgr.updateAppWidget(id, v);
    }
}
