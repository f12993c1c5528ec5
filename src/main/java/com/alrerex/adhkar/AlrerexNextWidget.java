/*
 * Renders the compact next-prayer widget. onUpdate repaints each instance and then calls
 * WidgetData.scheduleTick once. update() shows either a prompt to choose a city or the next
 * prayer's name, time, city, progress bar and a live countdown. Any Throwable is swallowed, which
 * leaves that instance with whatever it showed before.
 */
package com.alrerex.adhkar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

/** Compact widget: next prayer name + big countdown + progress bar. Tap opens the app. */
public class AlrerexNextWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(ctx, mgr, id);
        WidgetData.scheduleTick(ctx);
    }

    static void update(Context ctx, AppWidgetManager mgr, int id) {
        try {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_next);
            // np[0] indexes PRAYERS and np[1] is the prayer time in epoch milliseconds; null
            // switches the widget to the setup prompt.
            long[] np = WidgetData.nextPrayer(ctx);
            if (np == null) {
                v.setTextViewText(R.id.wn_name, "حدّد مدينتك");
                v.setTextViewText(R.id.wn_time, "من داخل التطبيق");
                v.setViewVisibility(R.id.wn_cd, View.GONE);
                v.setViewVisibility(R.id.wn_prog, View.GONE);
                v.setTextViewText(R.id.wn_city, "");
            } else {
                v.setTextViewText(R.id.wn_name, WidgetData.PRAYERS[(int) np[0]]);
                v.setTextViewText(R.id.wn_time, WidgetData.hhmm(np[1]));
                v.setTextViewText(R.id.wn_city, WidgetData.city(ctx));

                v.setViewVisibility(R.id.wn_prog, View.VISIBLE);
                v.setProgressBar(R.id.wn_prog, 100, WidgetData.prayerProgress(ctx, np), false);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    v.setViewVisibility(R.id.wn_cd, View.VISIBLE);
                    v.setChronometerCountDown(R.id.wn_chrono, true);
                    // The chronometer base is on the elapsedRealtime clock, so the wall-clock gap
                    // is shifted onto it. For a prayer due in 90 minutes the base is
                    // elapsedRealtime()+5,400,000, and countdown mode shows the time left. Below N
                    // the countdown views stay hidden.
                    v.setChronometer(R.id.wn_chrono,
                            SystemClock.elapsedRealtime() + (np[1] - System.currentTimeMillis()),
                            null, true);
                } else {
                    v.setViewVisibility(R.id.wn_cd, View.GONE);
                }
            }
            // Set in both branches, so a tap always opens the app at "#/prayer".
            v.setOnClickPendingIntent(R.id.wn_root, WidgetData.openApp(ctx, "#/prayer"));
            mgr.updateAppWidget(id, v);
        } catch (Throwable ignored) {}
    }
}
