/*
 * Renders the "continue reading" widget from the saved page in the "sync_page" preference. A page
 * below 1 shows a start prompt that links to page 1. Otherwise it shows the surah at that page,
 * the page and juz numbers, and progress out of 604. A tap opens the app at "#/m/p/<page>". Unlike
 * the prayer widgets, onUpdate schedules no tick.
 */
package com.alrerex.adhkar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

/** Compact "continue reading" widget — resumes the mushaf from the saved page. */
public class AlrerexReadWidget extends AppWidgetProvider {

    @Override public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        for (int id : ids) update(ctx, mgr, id);
    }

    static void update(Context ctx, AppWidgetManager mgr, int id) {
        try {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_read);
            // A missing preference reads as 0, which selects the start prompt.
            int page = WidgetData.prefs(ctx).getInt("sync_page", 0);
            if (page < 1) {
                v.setTextViewText(R.id.wr_kicker, "المصحف");
                v.setTextViewText(R.id.wr_title, "ابدأ وردك من سورة الفاتحة");
                v.setTextViewText(R.id.wr_sub, "صفحة ١ من ٦٠٤");
                v.setProgressBar(R.id.wr_prog, 604, 0, false);
                v.setTextViewText(R.id.wr_go, "ابدأ");
                page = 1;
            } else {
                int s = WidgetData.surahAtPage(page);
                // Pages below 22 are juz 1; later pages use (page-2)/20+1, capped at 30. For
                // example, page 22 gives 2, page 42 gives 3, and page 604 computes 31, which is
                // capped to 30.
                int juz = (page < 22) ? 1 : Math.min(30, (page - 2) / 20 + 1);
                v.setTextViewText(R.id.wr_kicker, "متابعة القراءة");
                // SURAH is zero-based, so the surah number from surahAtPage is shifted down by
                // one.
                v.setTextViewText(R.id.wr_title, "سورة " + WidgetData.SURAH[s - 1]);
                v.setTextViewText(R.id.wr_sub,
                        "صفحة " + WidgetData.ar(page) + " من ٦٠٤ · الجزء " + WidgetData.ar(juz));
                v.setProgressBar(R.id.wr_prog, 604, page, false);
                v.setTextViewText(R.id.wr_go, "تابِع");
            }
            // On the prompt branch page was reset to 1, so the link opens page 1.
            v.setOnClickPendingIntent(R.id.wr_root, WidgetData.openApp(ctx, "#/m/p/" + page));
            mgr.updateAppWidget(id, v);
        } catch (Throwable ignored) {}
    }
}
