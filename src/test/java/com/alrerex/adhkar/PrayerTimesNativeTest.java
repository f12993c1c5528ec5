package com.alrerex.adhkar;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import java.util.TimeZone;

public class PrayerTimesNativeTest {

    private final TimeZone saved = TimeZone.getDefault();

    @After
    public void restoreZone() { TimeZone.setDefault(saved); }

    /** Against the same angles worked out by hand (NOAA's low-precision sun): 15 March 2024. */
    @Test
    public void computeGivesFiveTimesInOrderForMecca() {
        TimeZone riyadh = TimeZone.getTimeZone("Asia/Riyadh");
        long[] t = PrayerTimesNative.compute(2024, 2, 15, 21.4225, 39.8262, riyadh);
        java.util.Calendar day = java.util.Calendar.getInstance(riyadh);
        day.clear();
        day.set(2024, 2, 15);
        int[] expectedMinutes = {5 * 60 + 8, 12 * 60 + 30, 15 * 60 + 53, 18 * 60 + 30, 19 * 60 + 41};
        for (int i = 0; i < 5; i++) {
            long minutes = (t[i] - day.getTimeInMillis()) / 60000;
            assertTrue(i + ": " + minutes, Math.abs(minutes - expectedMinutes[i]) <= 2);
            if (i > 0) assertTrue(t[i] > t[i - 1]);
        }
    }

    /** Dhuhr is near local noon: six hours ahead at local dawn, and tomorrow's after local evening. */
    @Test
    public void nextOccurrenceIsTodayWhileAheadElseTomorrow() {
        long now = System.currentTimeMillis();
        double utcHour = (now % 86400000L) / 3600000.0;
        for (int localHour : new int[]{6, 18}) {
            int offset = (int) Math.round(localHour - utcHour);
            offset = ((offset + 12) % 24 + 24) % 24 - 12;
            TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
            long ahead = PrayerTimesNative.nextOccurrence(PrayerTimesNative.DHUHR, 0, offset * 15.0) - now;
            long expected = (12 - localHour + (localHour > 12 ? 24 : 0)) * 3600000L;
            assertTrue(localHour + "h: " + ahead, Math.abs(ahead - expected) < 2 * 3600000L);
        }
    }
}
