package com.alrerex.adhkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** The widgets as their host sees them: drawn on an AppWidgetManager update, driven by clicks. */
public class WidgetsTest extends AppTest {

    private Application app;
    private ShadowAppWidgetManager host;

    @Before
    public void setUpHost() {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    private String text(int widget, int view) {
        return ((TextView) host.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private int color(int widget, int view) {
        return ((TextView) host.getViewFor(widget).findViewById(view)).getCurrentTextColor();
    }

    private int visibility(int widget, int view) {
        return host.getViewFor(widget).findViewById(view).getVisibility();
    }

    private void click(int widget, int view) {
        host.getViewFor(widget).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return host.createWidget(provider, layout);
    }

    private SharedPreferences prefs() { return WidgetData.prefs(app); }

    private void saveMecca() { WidgetData.saveLocation(app, 21.4225, 39.8262, "مكة"); }

    @Test
    public void alrerexShowsDhikrDatesPromptAndWeekFromSaturday() {
        int id = place(AlrerexWidgetProvider.class, R.layout.widget_alrerex);
        assertTrue(text(id, R.id.widget_tag).endsWith("اضغط لذكر آخر"));
        assertEquals("حدّد مدينتك", text(id, R.id.wg_next));
        Calendar now = Calendar.getInstance();
        int[] h = WidgetData.hijri(now);
        assertTrue(text(id, R.id.wg_hijri).contains(WidgetData.HMONTHS[h[1]]));
        assertTrue(text(id, R.id.wg_greg).contains(WidgetData.GMONTHS[now.get(Calendar.MONTH)]));
        assertEquals("سبت", text(id, R.id.wd0));
        int today = now.get(Calendar.DAY_OF_WEEK) % 7;
        int[] greg = {R.id.gd0, R.id.gd1, R.id.gd2, R.id.gd3, R.id.gd4, R.id.gd5, R.id.gd6};
        for (int i = 0; i < 7; i++) {
            assertEquals(i == today ? 0xFFFFFFFF : 0xFF1F3B3F, color(id, greg[i]));
        }
        assertEquals(String.valueOf(now.get(Calendar.DAY_OF_MONTH)), text(id, greg[today]));
    }

    @Test
    public void oneTapOnTheDhikrMovesEveryPlacedWidgetOnByOne() throws Exception {
        int a = place(AlrerexWidgetProvider.class, R.layout.widget_alrerex);
        int b = place(AlrerexWidgetProvider.class, R.layout.widget_alrerex);
        int idx = prefs().getInt("idx", -1);
        JSONArray list;
        try (InputStream in = app.getAssets().open("widget_adhkar.json")) {
            list = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals(list.getString(idx).split("\\|\\|")[0], text(b, R.id.widget_dhikr));

        click(a, R.id.widget_dhikr);
        int next = (idx + 1) % list.length();
        assertEquals(next, prefs().getInt("idx", -1));
        assertEquals(list.getString(next).split("\\|\\|")[0], text(a, R.id.widget_dhikr));
        assertEquals(text(a, R.id.widget_dhikr), text(b, R.id.widget_dhikr));
    }

    @Test
    public void prayerShowsStripWithNextOnGoldOnlyWithLocation() {
        int id = place(AlrerexPrayerWidget.class, R.layout.widget_prayer);
        assertEquals("حدّد مدينتك", text(id, R.id.wp_name));
        assertEquals(View.GONE, visibility(id, R.id.wp_row));

        saveMecca();
        long[] np = WidgetData.nextPrayer(app);
        assertEquals(WidgetData.PRAYERS[(int) np[0]], text(id, R.id.wp_name));
        assertEquals(WidgetData.hhmm(np[1]), text(id, R.id.wp_time));
        assertEquals(View.VISIBLE, visibility(id, R.id.wp_cd));
        assertEquals(View.VISIBLE, visibility(id, R.id.wp_row));
        int[] names = {R.id.pn0, R.id.pn1, R.id.pn2, R.id.pn3, R.id.pn4};
        for (int i = 0; i < 5; i++) {
            assertEquals(i == np[0] ? 0xFF3F2F0E : 0xFFCFE3E4, color(id, names[i]));
        }
    }

    @Test
    public void nextShowsCountdownOrPrompt() {
        int id = place(AlrerexNextWidget.class, R.layout.widget_next);
        assertEquals("حدّد مدينتك", text(id, R.id.wn_name));
        assertEquals(View.GONE, visibility(id, R.id.wn_cd));
        saveMecca();
        long[] np = WidgetData.nextPrayer(app);
        assertEquals(WidgetData.PRAYERS[(int) np[0]], text(id, R.id.wn_name));
        assertEquals("مكة", text(id, R.id.wn_city));
        assertEquals(View.VISIBLE, visibility(id, R.id.wn_cd));
    }

    @Test
    public void ayahNextMovesOnlyThatWidgetAndDeleteForgetsIt() {
        int a = place(AlrerexAyahWidget.class, R.layout.widget_ayah);
        int b = place(AlrerexAyahWidget.class, R.layout.widget_ayah);
        String first = text(a, R.id.wa_text);
        assertEquals(first, text(b, R.id.wa_text));
        click(a, R.id.wa_next);
        assertNotEquals(first, text(a, R.id.wa_text));
        assertEquals(first, text(b, R.id.wa_text));
        assertEquals(1, prefs().getInt("ay_off_" + a, 0));

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .setClass(app, AlrerexAyahWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, a));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().contains("ay_off_" + a));
    }

    @Test
    public void dateShowsHijriAndGregorian() {
        int id = place(AlrerexDateWidget.class, R.layout.widget_date);
        Calendar now = Calendar.getInstance();
        int[] h = WidgetData.hijri(now);
        assertEquals(String.valueOf(h[0]), text(id, R.id.wd_day));
        assertEquals(WidgetData.HMONTHS[h[1]] + " " + h[2], text(id, R.id.wd_month));
        assertEquals(WidgetData.WDAYS[now.get(Calendar.DAY_OF_WEEK) - 1], text(id, R.id.wd_week));
        assertEquals(now.get(Calendar.DAY_OF_MONTH) + " " + WidgetData.GMONTHS[now.get(Calendar.MONTH)]
            + " " + now.get(Calendar.YEAR), text(id, R.id.wd_greg));
    }

    @Test
    public void readShowsStartThenSyncedPage() {
        int id = place(AlrerexReadWidget.class, R.layout.widget_read);
        assertEquals("ابدأ وردك من سورة الفاتحة", text(id, R.id.wr_title));
        prefs().edit().putInt("sync_page", 100).apply();
        WidgetData.refreshSynced(app);
        assertEquals("سورة النساء", text(id, R.id.wr_title));
        assertEquals("صفحة ١٠٠ من ٦٠٤ · الجزء ٥", text(id, R.id.wr_sub));
    }

    @Test
    public void tasbeehCountsCompletesPhaseAndResets() throws Exception {
        int id = place(AlrerexTasbeehWidget.class, R.layout.widget_tasbeeh);
        click(id, R.id.wt_tap);
        assertEquals("١", text(id, R.id.wt_count));
        for (int i = 1; i < 33; i++) click(id, R.id.wt_tap);
        assertEquals("الحمد لله", text(id, R.id.wt_phrase));
        assertEquals("٠", text(id, R.id.wt_count));
        JSONObject day = new JSONObject(prefs().getString("tsb_pend", "{}")).getJSONObject(WidgetData.today());
        assertEquals(33, day.getInt("taps"));
        assertEquals(33, day.getInt("done"));
        assertEquals("سُبْحَانَ الله", day.getJSONArray("log").getJSONObject(0).getString("p"));

        click(id, R.id.wt_tap);
        String pend = prefs().getString("tsb_pend", "");
        click(id, R.id.wt_reset);
        assertEquals("٠", text(id, R.id.wt_count));
        assertEquals("سبحان الله", text(id, R.id.wt_phrase));
        assertEquals(pend, prefs().getString("tsb_pend", ""));

        prefs().edit().putString("tsb_day", "2000-01-01").putInt("tsb_phase", 2).putInt("tsb_count", 20).apply();
        click(id, R.id.wt_tap);
        assertEquals("سبحان الله", text(id, R.id.wt_phrase));
        assertEquals("١", text(id, R.id.wt_count));
    }

    @Test
    public void wirdShowsFourRowsWithPendingTasbeehAndTotal() throws Exception {
        int id = place(AlrerexWirdWidget.class, R.layout.widget_wird);
        assertEquals("أذكار الصباح", text(id, R.id.ww_t0));
        assertEquals("٠٪", text(id, R.id.ww_pct));

        JSONArray wird = new JSONArray(AlrerexWirdWidget.DEFAULT);
        wird.getJSONObject(0).put("d", 1);
        wird.getJSONObject(2).put("d", 2);
        prefs().edit().putString("sync_day", WidgetData.today()).putString("sync_wird", wird.toString())
            .putString("tsb_pend", new JSONObject().put(WidgetData.today(), new JSONObject().put("done", 50)).toString())
            .apply();
        WidgetData.refreshSynced(app);
        assertEquals("تمّ", text(id, R.id.ww_c0));
        assertEquals("٤٠٪", text(id, R.id.ww_c2));
        assertEquals("٥٠ / ١٠٠", text(id, R.id.ww_s3));
        // (1 + 0 + 0.4 + 0.5) / 4 = 47.5%, rounded.
        assertEquals("٤٨٪", text(id, R.id.ww_pct));
    }

    @Test
    public void tickRedrawsAllAndArmsItselfAgain() {
        int id = place(AlrerexNextWidget.class, R.layout.widget_next);
        prefs().edit().putFloat("lat", 21.4225f).putFloat("lng", 39.8262f).apply();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        alarms.getScheduledAlarms().clear();
        app.sendBroadcast(new Intent("com.alrerex.adhkar.WIDGET_TICK").setClass(app, AlrerexWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
        long[] np = WidgetData.nextPrayer(app);
        assertEquals(WidgetData.PRAYERS[(int) np[0]], text(id, R.id.wn_name));
        ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
        assertEquals("com.alrerex.adhkar.WIDGET_TICK", shadowOf(tick.operation).getSavedIntent().getAction());
        assertTrue(tick.triggerAtTime <= np[1]);
    }

    @Test
    public void tappingAWidgetOpensTheAppOnItsRoute() {
        int id = place(AlrerexNextWidget.class, R.layout.widget_next);
        click(id, R.id.wn_root);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("#/prayer", opened.getStringExtra("alrerex_route"));
        launch(opened);
        assertTrue(RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1)
            .contains("window.__alrerexGo(\"#\\/prayer\")"));
    }
    @Test
    public void azanPluginSyncsPullsAndCountsWidgets() throws Exception {
        int prayer = place(AlrerexPrayerWidget.class, R.layout.widget_prayer);
        int read = place(AlrerexReadWidget.class, R.layout.widget_read);
        launch(null);
        assertTrue(call("AlrerexAzan", "saveWidgetLocation",
            "{\"lat\":21.4225,\"lng\":39.8262,\"city\":\"مكة\"}").getBoolean("success"));
        assertEquals(View.VISIBLE, visibility(prayer, R.id.wp_row));

        assertTrue(call("AlrerexAzan", "widgetSync", "{\"wird\":" + AlrerexWirdWidget.DEFAULT
            + ",\"tsb\":7,\"page\":100}").getBoolean("success"));
        assertEquals(WidgetData.today(), prefs().getString("sync_day", ""));
        assertEquals(7, prefs().getInt("sync_tsb", 0));
        assertEquals(4, new JSONArray(prefs().getString("sync_wird", "[]")).length());
        assertEquals("سورة النساء", text(read, R.id.wr_title));

        prefs().edit().putString("tsb_pend", "{\"2026-01-01\":{\"taps\":3}}").apply();
        JSONObject days = call("AlrerexAzan", "widgetPull", "{}").getJSONObject("data").getJSONObject("days");
        assertEquals(3, days.getJSONObject("2026-01-01").getInt("taps"));
        assertFalse(prefs().contains("tsb_pend"));

        JSONObject placed = call("AlrerexAzan", "widgetInfo", "{}").getJSONObject("data").getJSONObject("placed");
        assertEquals(1, placed.getInt("prayer"));
        assertEquals(1, placed.getInt("read"));
        assertEquals(0, placed.getInt("next"));
        assertFalse(call("AlrerexAzan", "pinWidget", "{\"kind\":\"clock\"}").getJSONObject("data").getBoolean("ok"));
    }
}
