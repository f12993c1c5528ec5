/*
 * Drives the AlrerexAzan plugin from the page side and checks how it affects the device. It covers
 * the alarm clocks that schedule arms, per-prayer on/off and voice settings, and the path from a
 * fired alarm through AzanReceiver to AzanService playback. It also covers every stop path, the
 * settings screens and the DND state. setUpDevice lowers the alarm stream to 1 and records each
 * sound source the player prepares. startService stands in for the system, because Robolectric
 * only records service starts.
 */
package com.alrerex.adhkar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AzanTest extends AppTest {

    /**
     * Plugin options for schedule. The scheduling test casts these coordinates to float before
     * computing the expected times.
     */
    private static final String MECCA = "{\"lat\":21.4225,\"lng\":39.8262}";

    private Application app;
    private ShadowAlarmManager alarms;
    private AudioManager audio;
    /**
     * Every data source the shadow player was asked to prepare, in order; the last entry is the
     * most recent sound.
     */
    private final List<DataSource> played = new ArrayList<>();
    private ServiceController<AzanService> service;
    /**
     * Increases with every startCommand, so each delivery gets a new start id, as it would from
     * the system.
     */
    private int startId;

    @Before
    public void setUpDevice() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        audio = app.getSystemService(AudioManager.class);
        // Volume 1 is the baseline: playFajr expects playback to raise it, and assertStopped
        // expects it back at exactly 1.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0);
        // The device's decoder: every sound prepares at once and lasts a minute.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        // Launching here, for every test, creates the bridge that send and call need.
        launch(null);
    }

    /** The system starting AzanService with the intent that the app last started it with. */
    private AzanService startService() {
        // Takes the oldest recorded service start and checks that it was AzanService.
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(AzanService.class.getName(), i.getComponent().getClassName());
        // The service is created once per test and then reused, so later starts reach the running
        // instance, as they would on a device.
        if (service == null) service = Robolectric.buildService(AzanService.class, i).create();
        service.withIntent(i).startCommand(0, ++startId);
        // Runs whatever onStartCommand posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    private DataSource raw(String name) throws Exception {
        // Resolves the raw resource by name to an android.resource URI with its numeric id. This
        // matches the way the played entries are recorded, so they can be compared with equals.
        int id = app.getResources().getIdentifier(name, "raw", app.getPackageName());
        return DataSource.toDataSource(app, android.net.Uri.parse("android.resource://" + app.getPackageName() + "/" + id));
    }

    private List<Integer> armedPrayers() {
        List<Integer> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Each alarm's PendingIntent carries its prayer index as the "prayer" extra, read as
            // -1 when missing.
            out.add(shadowOf(a.operation).getSavedIntent().getIntExtra("prayer", -1));
        }
        return out;
    }

    private String error(JSONObject reply) throws Exception {
        // Asserts that the call failed, then returns the error message for prefix checks.
        assertFalse(reply.optBoolean("success"));
        return reply.optJSONObject("error").optString("message");
    }

    private void playFajr() {
        // Preview without a voice; startService then delivers the intent that the plugin started.
        send("AlrerexAzan", "preview", "{\"label\":\"الفجر\"}");
        startService();
        assertTrue(AzanService.isPlaying());
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > 1);
    }

    private void assertStopped() {
        assertFalse(AzanService.isPlaying());
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void scheduleArmsFiveAlarmClocksAndCancelForgetsThem() throws Exception {
        // The reply reports how many alarms were armed and whether exact alarms are allowed.
        JSONObject data = call("AlrerexAzan", "schedule", MECCA).getJSONObject("data");
        assertEquals(5, data.getInt("scheduled"));
        assertTrue(data.has("exactAllowed"));
        assertEquals(5, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            int prayer = shadowOf(a.operation).getSavedIntent().getIntExtra("prayer", -1);
            // The expected time comes from PrayerTimesNative.nextOccurrence with float
            // coordinates; both the alarm-clock trigger and the alarm's own trigger must equal it.
            long at = PrayerTimesNative.nextOccurrence(prayer, (float) 21.4225, (float) 39.8262);
            assertEquals(at, a.getAlarmClockInfo().getTriggerTime());
            assertEquals(at, a.triggerAtTime);
            // A tap on the system's upcoming-alarm indicator opens the app; it does not fire the azan.
            PendingIntent show = a.getAlarmClockInfo().getShowIntent();
            assertTrue(shadowOf(show).isActivityIntent());
            assertEquals(MainActivity.class.getName(), shadowOf(show).getSavedIntent().getComponent().getClassName());
        }

        assertTrue(call("AlrerexAzan", "cancel", "{}").getBoolean("success"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Even a direct scheduleAll arms nothing after cancel.
        AzanScheduler.scheduleAll(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Options without lat make schedule fail with a message that starts with "schedule
        // failed".
        assertTrue(error(call("AlrerexAzan", "schedule", "{\"lng\":39.8}")).startsWith("schedule failed"));
    }

    @Test
    public void prayerConfigDisarmsOffPrayersAndKeepsOnlyKnownVoices() throws Exception {
        call("AlrerexAzan", "schedule", MECCA);
        // Turns prayer 1 off and mixes known voices with a path-like name and "adhan1".
        assertTrue(call("AlrerexAzan", "setPrayerConfig", "{\"on\":[true,false,true,true,true],"
            + "\"voices\":[\"adhan2\",\"../x\",\"adhan10\",\"adhan1\",\"adhan\"]}").getBoolean("success"));
        List<Integer> armed = armedPrayers();
        assertEquals(4, armed.size());
        assertFalse(armed.contains(1));
        // Known voices are kept, while "../x" and "adhan1" are both stored as "adhan", as prayers
        // 1 and 3 show.
        assertEquals("adhan2", AzanScheduler.prayerVoice(app, 0));
        assertEquals("adhan", AzanScheduler.prayerVoice(app, 1));
        assertEquals("adhan10", AzanScheduler.prayerVoice(app, 2));
        assertEquals("adhan", AzanScheduler.prayerVoice(app, 3));

        // Arrays with only two entries are rejected with a message that starts with "config
        // failed".
        assertTrue(error(call("AlrerexAzan", "setPrayerConfig",
            "{\"on\":[true,true],\"voices\":[\"adhan\",\"adhan\"]}")).startsWith("config failed"));
    }

    @Test
    public void setVoiceStoresKnownVoicesOnly() throws Exception {
        call("AlrerexAzan", "setVoice", "{\"voice\":\"adhan7\"}");
        assertEquals("adhan7", app.getSharedPreferences("alrerex", Context.MODE_PRIVATE).getString("azan_voice", ""));
        call("AlrerexAzan", "setVoice", "{\"voice\":\"adhan1\"}");
        // "adhan1" is stored as "adhan" here too, in the "alrerex" prefs under azan_voice.
        assertEquals("adhan", app.getSharedPreferences("alrerex", Context.MODE_PRIVATE).getString("azan_voice", ""));
    }

    @Test
    public void firedAlarmPlaysItsVoiceInTheForegroundAndRearms() throws Exception {
        call("AlrerexAzan", "schedule", MECCA);
        // Gives Asr, index 2, the voice adhan3, so the fired alarm's sound can be recognised.
        call("AlrerexAzan", "setPrayerConfig", "{\"on\":[true,true,true,true,true],"
            + "\"voices\":[\"adhan\",\"adhan\",\"adhan3\",\"adhan\",\"adhan\"]}");
        ShadowAlarmManager.ScheduledAlarm asr = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("prayer", -1) == 2) asr = a;
        }
        // Fires the Asr alarm's PendingIntent; idling lets the receiver run and start the service.
        alarms.fireAlarm(asr);
        shadowOf(Looper.getMainLooper()).idle();
        AzanService svc = startService();

        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals("حان الآن وقت العصر", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(raw("adhan3"), played.get(played.size() - 1));
        assertTrue(AzanService.isPlaying());
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // Playback sets the alarm stream to 60% of its maximum, rounded; a maximum of 7, for
        // example, gives round(4.2) = 4.
        assertEquals(Math.round(max * 0.6f), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // Firing re-arms Asr for its next occurrence.
        assertTrue(armedPrayers().contains(2));

        // A muted prayer neither plays nor re-arms.
        call("AlrerexAzan", "setPrayerConfig", "{\"on\":[true,true,false,true,true],"
            + "\"voices\":[\"adhan\",\"adhan\",\"adhan\",\"adhan\",\"adhan\"]}");
        // Sends AzanReceiver the same extras a fired Asr alarm carries, after Asr has been turned
        // off.
        app.sendBroadcast(new Intent(app, AzanReceiver.class).putExtra("prayer", 2).putExtra("label", "العصر"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(armedPrayers().contains(2));
    }

    @Test
    public void everyStopPathEndsPlaybackAndRestoresTheVolume() throws Exception {
        playFajr();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The notification's first action is the stop intent; it is delivered to the service as a
        // start command.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, ++startId);
        assertStopped();

        playFajr();
        send("AlrerexAzan", "stopPreview", "{}");
        startService();
        assertStopped();

        // A volume key, as the system hands it to the active session: through its callback stub.
        playFajr();
        // Reads the private static volSession and checks that it reports PLAYING, which lets the
        // system route volume keys to it. The test then calls onAdjustVolume on its internal
        // callback stub, as the system would, with ADJUST_LOWER.
        Field session = AzanService.class.getDeclaredField("volSession");
        session.setAccessible(true);
        MediaSession vol = (MediaSession) session.get(null);
        Field state = MediaSession.class.getDeclaredField("mPlaybackState");
        state.setAccessible(true);
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) state.get(vol)).getState());
        Field stub = MediaSession.class.getDeclaredField("mCbStub");
        stub.setAccessible(true);
        Object cb = stub.get(vol);
        cb.getClass().getMethod("onAdjustVolume", String.class, int.class, int.class, int.class)
            .invoke(cb, "com.android.systemui", 0, 1000, AudioManager.ADJUST_LOWER);
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();

        playFajr();
        // The activity consumes even an ordinary key such as KEYCODE_A while the adhan plays, and
        // starts the service to stop it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        startService();
        assertStopped();
    }

    @Test
    public void previewPlaysTheChosenVoiceNow() throws Exception {
        send("AlrerexAzan", "preview", "{\"label\":\"المغرب\",\"voice\":\"adhan5\"}");
        AzanService svc = startService();
        assertEquals("حان الآن وقت المغرب",
            shadowOf(svc).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(raw("adhan5"), played.get(played.size() - 1));
        assertTrue(AzanService.isPlaying());
    }

    @Test
    public void aSecondStartReplacesThePlayingAdhanAndOneStopEndsIt() throws Exception {
        // The service keeps its MediaPlayer in a private static field, read here to compare the
        // players.
        Field player = AzanService.class.getDeclaredField("player");
        player.setAccessible(true);
        send("AlrerexAzan", "preview", "{\"label\":\"المغرب\",\"voice\":\"adhan5\"}");
        startService();
        MediaPlayer first = (MediaPlayer) player.get(null);
        send("AlrerexAzan", "preview", "{\"label\":\"العشاء\",\"voice\":\"adhan9\"}");
        startService();
        MediaPlayer second = (MediaPlayer) player.get(null);
        assertEquals(raw("adhan9"), played.get(played.size() - 1));
        // The first player has been released to END and the second is STARTED, so a new start
        // replaces playback rather than adding to it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());

        send("AlrerexAzan", "stopPreview", "{}");
        startService();
        // A single stopPreview releases the replacing player and restores the volume.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertStopped();
    }

    @Test
    public void settingsScreensAndDndState() throws Exception {
        call("AlrerexAzan", "openExactAlarmSettings", "{}");
        Intent exact = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        // The exact-alarm screen is opened for this app's own package URI.
        assertEquals("package:com.alrerex.adhkar", exact.getDataString());
        call("AlrerexAzan", "openBatterySettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        int[] filters = {NotificationManager.INTERRUPTION_FILTER_ALL, NotificationManager.INTERRUPTION_FILTER_PRIORITY,
            NotificationManager.INTERRUPTION_FILTER_ALARMS, NotificationManager.INTERRUPTION_FILTER_NONE};
        String[] names = {"all", "priority", "alarms_only", "none"};
        // Each interruption filter must be reported under its own name: all, priority, alarms_only
        // or none.
        for (int i = 0; i < 4; i++) {
            nm.setInterruptionFilter(filters[i]);
            assertEquals(names[i], call("AlrerexAzan", "getDndState", "{}").getJSONObject("data").getString("filter"));
        }
    }
}
