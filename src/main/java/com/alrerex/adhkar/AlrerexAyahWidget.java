/*
 * Renders a home-screen widget showing one ayah from a bundled JSON asset, chosen by the local day
 * number plus a per-widget offset stored in WidgetData preferences. The parsed list is held in a
 * static cache shared by every widget instance. update builds the views and wires the taps.
 * onReceive handles the next action by bumping that widget's offset and re-rendering it, and
 * onDeleted drops the offsets of removed widgets.
 */
package com.alrerex.adhkar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rotating ayah widget. The ayah is picked from the bundled list by the local
 * day count plus a per-widget offset that the next button bumps.
 */
public class AlrerexAyahWidget extends AppWidgetProvider {

    static final String NEXT = "com.alrerex.adhkar.AYAH_NEXT";
    private static JSONArray cache;

    /**
     * Loads the asset once per process; a read or parse failure caches an empty array, so later
     * calls return it without retrying and update then shows no ayah.
     */
    static JSONArray ayat(Context c) {
        if (cache != null) return cache;
        try (InputStream in = c.getAssets().open("widget_ayat.json")) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            cache = new JSONArray(buf.toString("UTF-8"));
        } catch (Exception e) { cache = new JSONArray(); }
        return cache;
    }

    @Override
    public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        for (int id : ids) update(c, m, id);
        WidgetData.scheduleTick(c);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if (NEXT.equals(i.getAction())) {
            int id = i.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            if (id >= 0) {
                String k = "ay_off_" + id;
                // Offsets only grow from 0, so each press advances the index by one and wraps
                // through the modulo in update.
                WidgetData.prefs(c).edit().putInt(k, WidgetData.prefs(c).getInt(k, 0) + 1).apply();
                update(c, AppWidgetManager.getInstance(c), id);
            }
        }
    }

    @Override
    public void onDeleted(Context c, int[] ids) {
        android.content.SharedPreferences.Editor e = WidgetData.prefs(c).edit();
        for (int id : ids) e.remove("ay_off_" + id);
        e.apply();
    }

    static void update(Context c, AppWidgetManager m, int id) {
        try {
            RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_ayah);
            JSONArray lst = ayat(c);
            if (lst.length() > 0) {
                Calendar cal = Calendar.getInstance();
                // Adding the zone offset turns UTC milliseconds into local wall-clock
                // milliseconds, so the day number changes at local midnight rather than UTC
                // midnight.
                long now = cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis());
                long day = now / 86400000L + WidgetData.prefs(c).getInt("ay_off_" + id, 0);
                // With 30 entries, local day 20000 and offset 3, the index is 20003 % 30 = 23.
                JSONObject a = lst.getJSONObject((int) (day % lst.length()));
                v.setTextViewText(R.id.wa_text, "\ufd3f" + a.getString("t") + "\ufd3e");
                v.setTextViewText(R.id.wa_ref, a.getString("s") + " " + WidgetData.ar(a.getInt("a")));
                v.setOnClickPendingIntent(R.id.wa_head, WidgetData.openApp(c, "#/m/v/" + a.getInt("n") + "/" + a.getInt("a")));
                v.setOnClickPendingIntent(R.id.wa_text, WidgetData.openApp(c, "#/m/v/" + a.getInt("n") + "/" + a.getInt("a")));
            }
            // Wired outside the length check, so the next button works even when the list is
            // empty.
            v.setOnClickPendingIntent(R.id.wa_next, WidgetData.self(c, AlrerexAyahWidget.class, NEXT, id));
            m.updateAppWidget(id, v);
        } catch (Throwable t) { /* never crash the host launcher */ }
    }
}
