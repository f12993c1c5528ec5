/*
 * Draws a date card with a Hijri date from WidgetData.hijri, the weekday and the Gregorian date,
 * all taken from the current local calendar. update wraps doUpdate so that a failure still leaves
 * a bare layout that opens the app on tap.
 */
package com.alrerex.adhkar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.Calendar;

/** Date card: Hijri month+day, weekday, Gregorian. */
public class AlrerexDateWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) update(c, m, id);
        WidgetData.scheduleTick(c);
    }

    static void update(Context c, AppWidgetManager m, int id) {
        // The fallback is guarded too, so a throw inside it does not propagate out of update.
        try { doUpdate(c, m, id); } catch (Throwable t) {
            try {
                RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_date);
                v.setOnClickPendingIntent(R.id.wd_root, WidgetData.openApp(c, ""));
                m.updateAppWidget(id, v);
            } catch (Throwable ignored) {}
        }
    }

    static void doUpdate(Context c, AppWidgetManager m, int id) {
        Calendar cal = Calendar.getInstance();
        int[] h = WidgetData.hijri(cal);
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_date);
        // Clamped to 0..11 so an out-of-range month value cannot index past HMONTHS.
        int hm = Math.max(0, Math.min(11, h[1]));
        v.setTextViewText(R.id.wd_month, WidgetData.HMONTHS[hm] + " " + h[2]);
        v.setTextViewText(R.id.wd_day, String.valueOf(h[0]));
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives a 0..6 index; MONTH is
        // already 0-based.
        v.setTextViewText(R.id.wd_week, WidgetData.WDAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]);
        v.setTextViewText(R.id.wd_greg,
            cal.get(Calendar.DAY_OF_MONTH) + " " + WidgetData.GMONTHS[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.YEAR));
        v.setOnClickPendingIntent(R.id.wd_root, WidgetData.openApp(c, ""));
        m.updateAppWidget(id, v);
    }
}
