/*
 * Renders a home-screen widget of four wird rows, each with a progress ring, a percentage, a
 * title, a count status and a tap target that opens the app at the row's route. update reads the
 * synced wird JSON from WidgetData's prefs, and uses the built-in DEFAULT list when that JSON is
 * missing, malformed or shorter than four items. Stored done counts are used only when sync_day
 * equals today, and the "tsb" row also adds today's pending tasbeeh count from
 * AlrerexTasbeehWidget. The header percentage is the average of the four row fractions.
 */
package com.alrerex.adhkar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wird Ring — today's wird as four progress-ring rows. Reads the synced wird
 * from the widget prefs and falls back to the default four items. Each row deep-links.
 */
public class AlrerexWirdWidget extends AppWidgetProvider {

    /**
     * Parallel view-id arrays indexed by row 0..3; update uses the same index i in each, so all
     * five must keep the same order and a length of four.
     */
    static final int[] ITEM_CLICK_IDS =
            { R.id.ww_i0, R.id.ww_i1, R.id.ww_i2, R.id.ww_i3 };
    static final int[] PROGRESS_IDS =
            { R.id.ww_r0, R.id.ww_r1, R.id.ww_r2, R.id.ww_r3 };
    static final int[] PCT_TEXT_IDS =
            { R.id.ww_c0, R.id.ww_c1, R.id.ww_c2, R.id.ww_c3 };
    static final int[] TITLE_IDS =
            { R.id.ww_t0, R.id.ww_t1, R.id.ww_t2, R.id.ww_t3 };
    static final int[] STATUS_IDS =
            { R.id.ww_s0, R.id.ww_s1, R.id.ww_s2, R.id.ww_s3 };

    // default four wird items
    static final String DEFAULT =
            "[{\"k\":\"morning\",\"t\":\"أذكار الصباح\",\"d\":0,\"g\":1,\"to\":\"#/section/morning\"},"
            + "{\"k\":\"evening\",\"t\":\"أذكار المساء\",\"d\":0,\"g\":1,\"to\":\"#/section/evening\"},"
            + "{\"k\":\"quran\",\"t\":\"ورد القرآن\",\"d\":0,\"g\":5,\"to\":\"#/m\"},"
            + "{\"k\":\"tsb\",\"t\":\"التسبيح\",\"d\":0,\"g\":100,\"to\":\"#/tasbeeh\"}]";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(ctx, mgr, id);
        // After every widget id is refreshed, the next periodic tick is scheduled through
        // WidgetData.
        WidgetData.scheduleTick(ctx);
    }

    static void update(Context ctx, AppWidgetManager mgr, int id) {
        // Any failure, including a JSON error in the fallback, leaves this widget id unchanged
        // instead of crashing the provider.
        try {
            SharedPreferences p = WidgetData.prefs(ctx);
            String day = WidgetData.today();
            // A stored day other than today means the synced "d" counts are stale, so each row's
            // done count starts from zero.
            boolean sameDay = day.equals(p.getString("sync_day", ""));
            JSONArray wird;
            try { wird = new JSONArray(p.getString("sync_wird", DEFAULT)); }
            catch (Exception e) { wird = new JSONArray(DEFAULT); }
            // Only the first four entries are shown; with fewer than four, getJSONObject would
            // throw, so the default list is used instead.
            if (wird.length() < 4) wird = new JSONArray(DEFAULT);

            int rawTasbeeh = AlrerexTasbeehWidget.pendingToday(ctx)[1];
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.widget_wird);
            double sum = 0;
            for (int i = 0; i < 4; i++) {
                JSONObject r = wird.getJSONObject(i);
                // The goal is floored at 1 so the division below never divides by zero.
                int g = Math.max(1, r.optInt("g", 1));
                int d = sameDay ? r.optInt("d", 0) : 0;
                if ("tsb".equals(r.optString("k"))) d += rawTasbeeh; // add today's pending tasbeeh count
                // The fraction is capped at 1; d=40 with g=100 gives 0.4, "40%" and a status of 40
                // / 100, while d=150 gives 1.0 and the done label.
                double f = Math.min(1.0, (double) d / g);
                sum += f;
                rv.setProgressBar(PROGRESS_IDS[i], 100, (int) Math.round(f * 100), false);
                rv.setTextViewText(PCT_TEXT_IDS[i],
                    f >= 1.0 ? "تمّ" : WidgetData.ar(Math.round(f * 100)) + "٪");
                rv.setTextColor(PCT_TEXT_IDS[i],
                    f >= 1.0 ? 0xFFE9D49A : 0xFFFBF4E4);
                rv.setTextViewText(TITLE_IDS[i], r.optString("t"));
                rv.setTextViewText(STATUS_IDS[i],
                    d > 0 ? (WidgetData.ar(Math.min(d, g)) + " / " + WidgetData.ar(g))
                          : ("الهدف " + WidgetData.ar(g)));
                rv.setOnClickPendingIntent(ITEM_CLICK_IDS[i],
                    WidgetData.openApp(ctx, r.optString("to", "#/")));
            }
            // Averages the four capped fractions; 1, 1, 0.4 and 0 sum to 2.4, which gives 60.
            int pct = (int) Math.round((sum / 4.0) * 100);
            rv.setTextViewText(R.id.ww_pct, pct >= 100 ? "اكتمل" : (WidgetData.ar(pct) + "٪"));
            rv.setTextViewText(R.id.ww_title,
                pct >= 100 ? "أتممت وردك، تقبّل الله" : "وِردي اليوم");
            rv.setOnClickPendingIntent(R.id.ww_head, WidgetData.openApp(ctx, "#/"));
            mgr.updateAppWidget(id, rv);
        } catch (Throwable ignored) { }
    }
}
