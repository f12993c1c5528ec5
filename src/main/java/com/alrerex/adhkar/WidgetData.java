/*
 * Gathers what the widget providers share: a private prefs file with the saved location,
 * prayer-time lookups built on PrayerTimesNative, Hijri and Arabic-digit formatting, and
 * PendingIntents. saveLocation writes the coordinates and then calls refreshAll. refreshAll
 * redraws every placed widget of the eight providers and ends with scheduleTick, so each refresh
 * leaves one alarm armed for the next prayer or the next midnight. nextPrayer, prayerProgress and
 * scheduleTick all read the location from prefs. They answer null, 0 or midnight only while no
 * location has been saved, so callers must handle that case.
 */
package com.alrerex.adhkar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.chrono.HijrahDate;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared data for the home-screen widgets: their prefs, the saved location and the next prayer,
 * the Hijri date, Arabic names and digits, and the intents that open the app or reach a provider.
 */
final class WidgetData {

    /**
     * Action that scheduleTick puts on its broadcast to AlrerexWidgetProvider.
     */
    static final String TICK = "com.alrerex.adhkar.WIDGET_TICK";

    /**
     * Twelve Hijri month names in calendar order; the month that hijri returns is already 0-based
     * and indexes this array directly.
     */
    static final String[] HMONTHS = {"محرّم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى",
        "جمادى الآخرة", "رجب", "شعبان", "رمضان", "شوّال", "ذو القعدة", "ذو الحجة"};
    /**
     * Twelve Gregorian month names in calendar order, so a 0-based month such as Calendar.MONTH
     * indexes it directly.
     */
    static final String[] GMONTHS = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو", "يوليو",
        "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
    // Indexed by Calendar.DAY_OF_WEEK - 1, so Sunday comes first.
    static final String[] WDAYS = {"الأحد", "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"};
    /**
     * Short weekday names, in the same Sunday-first order as WDAYS.
     */
    static final String[] WSHORT = {"أحد", "إثن", "ثلا", "أرب", "خمي", "جمع", "سبت"};
    /**
     * Refers to AzanScheduler.LABELS itself rather than a copy, so both classes read one array.
     */
    static final String[] PRAYERS = AzanScheduler.LABELS;

    /**
     * The 114 surah names in mushaf order; the 1-based number from surahAtPage, minus one, picks a
     * page's surah here.
     */
    static final String[] SURAH = {"الفاتحة", "البقرة", "آل عمران", "النساء", "المائدة", "الأنعام",
        "الأعراف", "الأنفال", "التوبة", "يونس", "هود", "يوسف", "الرعد", "إبراهيم", "الحجر", "النحل",
        "الإسراء", "الكهف", "مريم", "طه", "الأنبياء", "الحج", "المؤمنون", "النور", "الفرقان",
        "الشعراء", "النمل", "القصص", "العنكبوت", "الروم", "لقمان", "السجدة", "الأحزاب", "سبأ",
        "فاطر", "يس", "الصافات", "ص", "الزمر", "غافر", "فصلت", "الشورى", "الزخرف", "الدخان",
        "الجاثية", "الأحقاف", "محمد", "الفتح", "الحجرات", "ق", "الذاريات", "الطور", "النجم",
        "القمر", "الرحمن", "الواقعة", "الحديد", "المجادلة", "الحشر", "الممتحنة", "الصف", "الجمعة",
        "المنافقون", "التغابن", "الطلاق", "التحريم", "الملك", "القلم", "الحاقة", "المعارج", "نوح",
        "الجن", "المزمل", "المدثر", "القيامة", "الإنسان", "المرسلات", "النبأ", "النازعات", "عبس",
        "التكوير", "الانفطار", "المطففين", "الانشقاق", "البروج", "الطارق", "الأعلى", "الغاشية",
        "الفجر", "البلد", "الشمس", "الليل", "الضحى", "الشرح", "التين", "العلق", "القدر", "البينة",
        "الزلزلة", "العاديات", "القارعة", "التكاثر", "العصر", "الهمزة", "الفيل", "قريش", "الماعون",
        "الكوثر", "الكافرون", "النصر", "المسد", "الإخلاص", "الفلق", "الناس"};

    // The page on which each surah starts in the 604-page Madani mushaf.
    private static final int[] SURAH_PAGE = {1, 2, 50, 77, 106, 128, 151, 177, 187, 208, 221, 235,
        249, 255, 262, 267, 282, 293, 305, 312, 322, 332, 342, 350, 359, 367, 377, 385, 396, 404,
        411, 415, 418, 428, 434, 440, 446, 453, 458, 467, 477, 483, 489, 496, 499, 502, 507, 511,
        515, 518, 520, 523, 526, 528, 531, 534, 537, 542, 545, 549, 551, 553, 554, 556, 558, 560,
        562, 564, 566, 568, 570, 572, 574, 575, 577, 578, 580, 582, 583, 585, 586, 587, 587, 589,
        590, 591, 591, 592, 593, 594, 595, 595, 596, 596, 597, 597, 598, 598, 599, 599, 600, 600,
        601, 601, 601, 602, 602, 602, 603, 603, 603, 604, 604, 604};

    /**
     * Never instantiated; every member is static.
     */
    private WidgetData() {}

    static SharedPreferences prefs(Context ctx) {
        // Every read and write in this class goes through this one prefs name; renaming it would
        // orphan all stored widget values.
        return ctx.getSharedPreferences("alrerex_widget", Context.MODE_PRIVATE);
    }

    /** The local day key, as stored in sync_day and tsb_day and used in tsb_pend. */
    static String today() {
        // Locale.US keeps the digits ASCII whatever the device language, and the default time zone
        // makes the key change at local midnight. A new formatter is built on each call because
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    static void saveLocation(Context ctx, double lat, double lng, String city) {
        // Coordinates are stored as floats, which keep about seven significant digits, so what loc
        // returns can differ slightly from what was passed. A null city is stored as "".
        prefs(ctx).edit().putFloat("lat", (float) lat).putFloat("lng", (float) lng)
            .putString("city", city == null ? "" : city).apply();
        // Redraws right away and re-arms the tick, so the new location shows without waiting for
        // the next alarm.
        refreshAll(ctx);
    }

    /** {lat, lng}, or null while no location is saved. */
    static double[] loc(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // saveLocation writes lat and lng in one edit, so testing for lat alone tells whether a
        // location exists.
        if (!p.contains("lat")) return null;
        return new double[]{p.getFloat("lat", 0f), p.getFloat("lng", 0f)};
    }

    static String city(Context ctx) { return prefs(ctx).getString("city", ""); }

    private static long[] timesOn(Calendar day, double[] loc) {
        // Passes the 0-based Calendar month unchanged, together with the device's default time
        // zone. nextPrayer compares the entries of the result with currentTimeMillis, so they are
        // epoch milliseconds indexed by prayer.
        return PrayerTimesNative.compute(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
            day.get(Calendar.DAY_OF_MONTH), loc[0], loc[1], TimeZone.getDefault());
    }

    /**
     * Returns the current moment moved by whole days. timesOn reads only its date fields, and
     * scheduleTick clears the time fields itself. Adding to DAY_OF_MONTH rolls the month and the
     * year over, so January 31 plus one day gives February 1.
     */
    private static Calendar dayFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c;
    }

    /** {prayer index 0..4, time in ms} of the first prayer after now; null without a location. */
    static long[] nextPrayer(Context ctx) {
        double[] loc = loc(ctx);
        if (loc == null) return null;
        long now = System.currentTimeMillis();
        long[] t = timesOn(dayFromToday(0), loc);
        // Takes the first of the five times that is strictly after now; a prayer falling exactly
        // at now counts as already passed.
        for (int i = 0; i < 5; i++) if (t[i] > now) return new long[]{i, t[i]};
        // Once today's last prayer has passed, answers with tomorrow's Fajr, computed for the next
        // calendar date.
        return new long[]{PrayerTimesNative.FAJR, timesOn(dayFromToday(1), loc)[PrayerTimesNative.FAJR]};
    }

    /** How far now is, 0..100, from the prayer before np to np. */
    static int prayerProgress(Context ctx, long[] np) {
        double[] loc = loc(ctx);
        if (loc == null || np == null) return 0;
        long now = System.currentTimeMillis();
        // Finds the latest prayer time at or before now across yesterday and today. This gives the
        // span between last night's final prayer and this morning's first prayer a start.
        long prev = Long.MIN_VALUE;
        for (int d = -1; d <= 0; d++) {
            for (long t : timesOn(dayFromToday(d), loc)) if (t <= now && t > prev) prev = t;
        }
        // When there is no earlier prayer, or np is not after it, the method returns 0 instead of
        // dividing by zero or by a negative span.
        if (prev == Long.MIN_VALUE || np[1] <= prev) return 0;
        // Integer percent of the span that has passed, clamped to 0..100. For example, prev at
        // 12:00, np at 15:00 and now at 13:30 give 90 min * 100 / 180 min = 50.
        return (int) Math.max(0, Math.min(100, (now - prev) * 100 / (np[1] - prev)));
    }

    /** {day, month 0..11, year} of the Hijri (Umm al-Qura) date of cal. */
    static int[] hijri(Calendar cal) {
        // Builds a LocalDate from cal's fields, adding one to the 0-based month, so the civil date
        // follows cal's own time zone. A date outside the range the Hijrah chronology covers
        // throws DateTimeException.
        HijrahDate h = HijrahDate.from(LocalDate.of(cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)));
        // MONTH_OF_YEAR is 1-based, so one is subtracted to index HMONTHS.
        return new int[]{h.get(ChronoField.DAY_OF_MONTH), h.get(ChronoField.MONTH_OF_YEAR) - 1,
            h.get(ChronoField.YEAR)};
    }

    /** The number in Arabic-Indic digits. */
    static String ar(long n) { return arDigits(Long.toString(n)); }

    private static String arDigits(String s) {
        StringBuilder b = new StringBuilder(s.length());
        // Shifts each ASCII digit by its offset from U+0660 and passes every other character
        // through, so "12:05" becomes "١٢:٠٥" and a minus sign stays as it is.
        for (char c : s.toCharArray()) b.append(c >= '0' && c <= '9' ? (char) ('٠' + (c - '0')) : c);
        return b.toString();
    }

    /** The time of day for the headers, with its morning or evening mark: "٥:١٢ ص". */
    static String hhmm(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Appends the Arabic morning or evening mark to hm's text, judged by AM_PM in the default
        // time zone.
        return hm(ms) + (c.get(Calendar.AM_PM) == Calendar.AM ? " ص" : " م");
    }

    /** The time of day for the five-time strip: "٥:١٢". */
    static String hm(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // Calendar.HOUR runs 0..11, so 0 is shown as 12. For example, 00:30 gives "12:30" and
        // 13:05 gives "1:05".
        int h = c.get(Calendar.HOUR);
        // Formats with Locale.US first, so that arDigits finds ASCII digits to convert.
        return arDigits(String.format(Locale.US, "%d:%02d", h == 0 ? 12 : h, c.get(Calendar.MINUTE)));
    }

    /** A dhikr line that fits the hour of the day. */
    static String contextDhikr() {
        // Hours 4..11, 12..14 and 15..19 get their own lines; every other hour, 20..3, falls
        // through to the last line.
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (h >= 4 && h < 12) return "أصبحنا وأصبح الملك لله";
        if (h >= 12 && h < 15) return "سبحان الله وبحمده، سبحان الله العظيم";
        if (h >= 15 && h < 20) return "أمسينا وأمسى الملك لله";
        return "باسمك اللهم أموت وأحيا";
    }

    /** The 1-based surah at a page of the 604-page Madani mushaf. */
    static int surahAtPage(int page) {
        // Counts forward while the next surah starts on or before the page, so the result is the
        // last surah beginning at or before it. Page 50: SURAH_PAGE[1]=2 gives s=2,
        // SURAH_PAGE[2]=50 gives s=3, and SURAH_PAGE[3]=77 stops the scan, giving 3. Where several
        // surahs share a page the last one wins, so page 604 gives 114. A page below 2 gives 1.
        int s = 1;
        while (s < SURAH_PAGE.length && SURAH_PAGE[s] <= page) s++;
        return s;
    }

    /** Opens MainActivity, which hands the route to the web app. Each route has its own intent. */
    static PendingIntent openApp(Context ctx, String route) {
        Intent i = new Intent(ctx, MainActivity.class).putExtra("alrerex_route", route)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // PendingIntents that differ only in their extras are treated as one, so the route's
        // hashCode serves as the request code to keep routes apart. FLAG_UPDATE_CURRENT refreshes
        // the extras of a matching one.
        return PendingIntent.getActivity(ctx, route.hashCode(), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A broadcast to the provider with the action and widget id; each pair has its own. */
    static PendingIntent self(Context ctx, Class<?> provider, String action, int widgetId) {
        Intent i = new Intent(ctx, provider).setAction(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id as request code separates widgets. The action also takes part in intent
        // matching, so different actions for the same widget stay distinct.
        return PendingIntent.getBroadcast(ctx, widgetId, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Arms WIDGET_TICK for the next prayer or the next local midnight, whichever comes first. */
    static void scheduleTick(Context ctx) {
        // Next local midnight: tomorrow's date with every time field set to zero.
        Calendar midnight = dayFromToday(1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long at = midnight.getTimeInMillis();
        long[] np = nextPrayer(ctx);
        // An earlier next prayer wins; without a saved location only midnight is armed.
        if (np != null && np[1] < at) at = np[1];
        // The fixed request code 0 and the same action mean each call replaces the previous tick
        // instead of adding another one. An RTC alarm does not wake the device; it is delivered
        // when the device is next awake.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
            new Intent(ctx, AlrerexWidgetProvider.class).setAction(TICK),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, at, pi);
    }

    /**
     * Ids of the placed widgets of one provider; the array is empty when none are placed, so the
     * loops below do nothing.
     */
    private static int[] ids(Context ctx, AppWidgetManager m, Class<?> provider) {
        return m.getAppWidgetIds(new ComponentName(ctx, provider));
    }

    /** Redraws every placed widget of all eight providers, then arms the next tick. */
    static void refreshAll(Context ctx) {
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        // AlrerexWidgetProvider.update takes an extra flag, passed here as false.
        for (int id : ids(ctx, m, AlrerexWidgetProvider.class)) AlrerexWidgetProvider.update(ctx, m, id, false);
        for (int id : ids(ctx, m, AlrerexPrayerWidget.class)) AlrerexPrayerWidget.update(ctx, m, id);
        for (int id : ids(ctx, m, AlrerexNextWidget.class)) AlrerexNextWidget.update(ctx, m, id);
        for (int id : ids(ctx, m, AlrerexAyahWidget.class)) AlrerexAyahWidget.update(ctx, m, id);
        for (int id : ids(ctx, m, AlrerexDateWidget.class)) AlrerexDateWidget.update(ctx, m, id);
        // The three synced providers are redrawn through refreshSynced, which can also be called
        // alone.
        refreshSynced(ctx);
        // Arming comes last, so any path that calls refreshAll leaves the following tick armed.
        scheduleTick(ctx);
    }

    /** Redraws the widgets that show data synced from the web app: tasbeeh, wird and read. */
    static void refreshSynced(Context ctx) {
        // Redraws only these three providers and does not re-arm the tick.
        AppWidgetManager m = AppWidgetManager.getInstance(ctx);
        for (int id : ids(ctx, m, AlrerexTasbeehWidget.class)) AlrerexTasbeehWidget.update(ctx, m, id);
        for (int id : ids(ctx, m, AlrerexWirdWidget.class)) AlrerexWirdWidget.update(ctx, m, id);
        for (int id : ids(ctx, m, AlrerexReadWidget.class)) AlrerexReadWidget.update(ctx, m, id);
    }
}
