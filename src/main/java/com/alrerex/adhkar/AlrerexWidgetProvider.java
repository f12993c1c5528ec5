/*
 * Draws a card widget holding one text from a bundled JSON list, the Hijri and Gregorian dates,
 * the next prayer time and a seven-day grid that starts on Saturday. The chosen index and the day
 * it was chosen are stored in shared preferences that every instance of the widget shares. A new
 * day picks an index from the day key; tapping the text sends ACTION_REFRESH, which advances the
 * index by one. onUpdate draws each widget and schedules a periodic tick through WidgetData, and
 * each TICK broadcast asks WidgetData to refresh everything. update wraps the drawing so that an
 * error still leaves a clickable frame.
 */
package com.alrerex.adhkar;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.json.JSONArray;

/**
 * ودجت «أذكار اليوم + التقويم» — بطاقة تحوي:
 *   • قسم الأذكار: ذكر اليوم + نقرة على الذكر للتبديل.
 *   • شريط: التاريخ الهجري، والتاريخ الميلادي، ثم أقرب صلاة قادمة.
 *   • شبكة: أيام الأسبوع مع الأرقام الهجرية والميلادية مع إبراز يوم اليوم.
 * الأذكار من assets/widget_adhkar.json، والتقويم عبر WidgetData.
 */
public class AlrerexWidgetProvider extends AppWidgetProvider {

    /**
     * Sent only by the skip PendingIntent built in doUpdate.
     */
    private static final String ACTION_REFRESH = "com.alrerex.adhkar.WIDGET_REFRESH";

    @Override
    public void onUpdate(Context context, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(context, mgr, id, false);
        // The tick is scheduled after drawing so the dates and next prayer keep moving without a
        // system update.
        WidgetData.scheduleTick(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String a = intent.getAction();
        if (ACTION_REFRESH.equals(a)) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context, AlrerexWidgetProvider.class);
            // idx is shared, so only the first instance moves it on; the others then draw it.
            int[] ids = mgr.getAppWidgetIds(cn);
            for (int i = 0; i < ids.length; i++) update(context, mgr, ids[i], i == 0);
        } else if (WidgetData.TICK.equals(a)) {
            // Refreshing all widgets happens in WidgetData rather than here.
            WidgetData.refreshAll(context);
        }
    }

    /** دخول آمن: عند أي خطأ يُعرض إطار احتياطي بدل ودجت فارغ/شفاف. */
    static void update(Context context, AppWidgetManager mgr, int appWidgetId, boolean manualSkip) {
        try {
            doUpdate(context, mgr, appWidgetId, manualSkip);
        } catch (Throwable t) {
            try {
                // The fallback is the bare layout whose root opens the app; if even that fails,
                // the widget is left as it was.
                RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_alrerex);
                v.setOnClickPendingIntent(R.id.widget_root, WidgetData.openApp(context, ""));
                mgr.updateAppWidget(appWidgetId, v);
            } catch (Throwable ignored) {}
        }
    }

    /** يرسم ودجتاً واحداً؛ manualSkip ينتقل إلى الذكر التالي. */
    static void doUpdate(Context context, AppWidgetManager mgr, int appWidgetId, boolean manualSkip) {
        SharedPreferences prefs = WidgetData.prefs(context);

        String[] list = loadList(context);
        Calendar now = Calendar.getInstance();
        // A key unique per calendar day, since day of year never reaches 400; day 45 of year Y
        // gives Y*400+45.
        int todayKey = now.get(Calendar.YEAR) * 400 + now.get(Calendar.DAY_OF_YEAR);

        String dhikr, tag;
        if (list.length > 0) {
            // -1 means no text has been chosen yet.
            int idx = prefs.getInt("idx", -1);
            if (manualSkip) {
                // The skip wraps around: index 6 in a list of 7 becomes 0, and -1 becomes 0.
                idx = (idx + 1) % list.length;
            } else {
                int savedDay = prefs.getInt("day", -1);
                // The index is re-derived on a new day and also when the stored one no longer fits
                // the list, such as after the asset shrinks.
                if (savedDay != todayKey || idx < 0 || idx >= list.length) {
                    // يوم جديد ⇒ ذكر مختلف (يتغيّر يومياً، ويثبت بقية اليوم)
                    idx = Math.abs(todayKey * 31) % list.length;
                }
            }
            // Today's key is stored with the index, so a manual skip stays in place until the day
            // changes.
            prefs.edit().putInt("idx", idx).putInt("day", todayKey).apply();
            // Each entry holds the text, optionally followed by "||" and a tag; without a tag it
            // is empty.
            String[] parts = list[idx].split("\\|\\|");
            dhikr = parts[0];
            tag = parts.length > 1 ? parts[1] : "";
        } else {
            // Used only when the asset list is empty or could not be read.
            dhikr = "\u0633\u064f\u0628\u0652\u062d\u064e\u0627\u0646\u064e \u0627\u0644\u0644\u064e\u0651\u0647\u0650 \u0648\u064e\u0628\u0650\u062d\u064e\u0645\u0652\u062f\u0650\u0647\u0650";
            tag = "متفق عليه";
        }

        RemoteViews v = new RemoteViews(context.getPackageName(), R.layout.widget_alrerex);

        // قسم الأذكار
        v.setTextViewText(R.id.widget_dhikr, dhikr);
        v.setTextViewText(R.id.widget_tag, tag + " · اضغط لذكر آخر");

        // ── التقويم الهجري + الميلادي + أقرب صلاة ──
        int[] hj = WidgetData.hijri(now);
        v.setTextViewText(R.id.wg_hijri,
            hj[0] + " " + WidgetData.HMONTHS[Math.max(0, Math.min(11, hj[1]))] + " " + hj[2]);
        long[] np = WidgetData.nextPrayer(context);
        v.setTextViewText(R.id.wg_greg,
            WidgetData.WDAYS[now.get(Calendar.DAY_OF_WEEK) - 1] + "، "
                + now.get(Calendar.DAY_OF_MONTH) + " "
                + WidgetData.GMONTHS[now.get(Calendar.MONTH)] + " "
                + now.get(Calendar.YEAR));
        v.setTextViewText(R.id.wg_next,
            np == null ? "حدّد مدينتك"
                       : WidgetData.PRAYERS[(int) np[0]] + " " + WidgetData.hhmm(np[1]));

        // ── شبكة الأسبوع تبدأ بالسبت (يوم اليوم مُبرز بخلفية) ──
        Calendar cal = (Calendar) now.clone();
        // Steps back to Saturday: Saturday is 7, so 7 % 7 = 0 keeps it, and Wednesday (4) moves
        // back four days.
        cal.add(Calendar.DAY_OF_YEAR, -(cal.get(Calendar.DAY_OF_WEEK) % 7));
        int[] cellIds = { R.id.cell0, R.id.cell1, R.id.cell2, R.id.cell3,
            R.id.cell4, R.id.cell5, R.id.cell6 };
        int[] wIds = { R.id.wd0, R.id.wd1, R.id.wd2, R.id.wd3,
            R.id.wd4, R.id.wd5, R.id.wd6 };
        int[] gIds = { R.id.gd0, R.id.gd1, R.id.gd2, R.id.gd3,
            R.id.gd4, R.id.gd5, R.id.gd6 };
        int[] hIds = { R.id.hd0, R.id.hd1, R.id.hd2, R.id.hd3,
            R.id.hd4, R.id.hd5, R.id.hd6 };
        for (int i = 0; i < 7; i++) {
            // Both the year and the day of year are compared because the week can cross a year
            // boundary.
            boolean isToday = cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
                && cal.get(Calendar.YEAR) == now.get(Calendar.YEAR);
            int[] ch = WidgetData.hijri(cal);
            v.setTextViewText(wIds[i], WidgetData.WSHORT[cal.get(Calendar.DAY_OF_WEEK) - 1]);
            v.setTextViewText(gIds[i], String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            v.setTextViewText(hIds[i], String.valueOf(ch[0]));
            // RemoteViews can set the background only by naming the view method to call.
            v.setInt(cellIds[i], "setBackgroundResource", isToday ? R.drawable.wg_today : R.drawable.wg_none);
            v.setTextColor(wIds[i], isToday ? 0xFFE9D49A : 0xFF7B6650);
            v.setTextColor(gIds[i], isToday ? 0xFFFFFFFF : 0xFF1F3B3F);
            v.setTextColor(hIds[i], isToday ? 0xFFE9D49A : 0xFFA5842F);
            // Moves to the next cell's day; the clone keeps now untouched for the comparisons
            // above.
            cal.add(Calendar.DAY_OF_YEAR, 1);
        }

        // نقرة على أي مكان في الإطار → فتح التطبيق
        v.setOnClickPendingIntent(R.id.widget_root, WidgetData.openApp(context, ""));
        // نقرة على الذكر → ذكر آخر
        Intent skip = new Intent(context, AlrerexWidgetProvider.class);
        skip.setAction(ACTION_REFRESH);
        // Every instance gets the same request code and intent, so one shared PendingIntent serves
        // them all and reaches onReceive.
        PendingIntent skipPi = PendingIntent.getBroadcast(context, 1, skip,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A click on the text triggers the skip instead of the root's open-app action.
        v.setOnClickPendingIntent(R.id.widget_dhikr, skipPi);

        mgr.updateAppWidget(appWidgetId, v);
    }

    private static String[] loadList(Context context) {
        try (InputStream is = context.getAssets().open("widget_adhkar.json")) {
            // available() is taken as the asset's full size and read in one call; Math.max turns a
            // -1 result on an empty asset into zero length.
            byte[] buf = new byte[is.available()];
            int r = is.read(buf);
            JSONArray arr = new JSONArray(new String(buf, 0, Math.max(r, 0), StandardCharsets.UTF_8));
            String[] out = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) out[i] = arr.getString(i);
            return out;
        } catch (Exception e) {
            // An empty list makes doUpdate fall back to its built-in text.
            return new String[0];
        }
    }
}
