package com.alrerex.adhkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeProvider;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

/** Foreground audio service. Plays the bundled Adhan on the alarm stream,
 *  stoppable via the notification's "إيقاف الأذان" action.
 *
 *  Further stop paths: a pick-up/shake spike, holding the phone face-down,
 *  any volume key via a MediaSession volume provider, and the power button
 *  via screen off/on. The sensor and screen paths only arm after a short delay,
 *  so the adhan is heard first. */
public class AzanService extends Service {
    public static final String CHANNEL = "azan";
    public static final String ACTION_STOP = "com.alrerex.adhkar.AZAN_STOP";
    public static final String ACTION_PLAY = "com.alrerex.adhkar.AZAN_PLAY";

    private static MediaPlayer player;
    private static PowerManager.WakeLock wakeLock;
    /**
     * This is set only in onPrepared, so it stays false while prepareAsync is still running.
     */
    private static volatile boolean playing; // set true only when audio actually starts

    /** True only while the adhan is audibly playing (not during prepareAsync). */
    public static boolean isPlaying() { return playing; }

    private SensorManager sm;
    private SensorEventListener flipListener;
    private BroadcastReceiver screenRx;
    private static MediaSession volSession;
    private long faceDownSince = 0;
    private long startedAt = 0;
    private int prevAlarmVol = -1;
    private float prevMag = -1f;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as a stop request, so nothing plays without a prayer label.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopAzan();
            return START_NOT_STICKY;
        }
        String label = intent.getStringExtra("label");
        if (label == null) label = "الصلاة";

        // Silent channel + stop action + tap-to-app.
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel is created only once. A notification channel's sound cannot be changed by
        // the app after creation, so the silent setting applies only on first creation.
        if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, "تنبيه الأذان", NotificationManager.IMPORTANCE_HIGH);
            ch.setSound(null, null); // we play the audio ourselves; channel stays quiet
            nm.createNotificationChannel(ch);
        }
        PendingIntent stopPi = PendingIntent.getService(this, 0,
            new Intent(this, AzanService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent openPi = PendingIntent.getActivity(this, 0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification n = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle("حان الآن وقت " + label)
            .setContentText("يُرفع الأذان الآن — اخبط الهاتف خبطًا خفيفًا أو اقلبه أو اضغط أي زر لإيقافه")
            .setContentIntent(openPi)
            .addAction(0, "إيقاف الأذان", stopPi)
            .setOngoing(true)
            .build();
        // startForeground is called before any audio setup, so the service is already in the
        // foreground even if the setup below fails and stops it. API 34 and later require the
        // service type to be given here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // media-playback foreground service type
            ServiceCompat.startForeground(this, 7001, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(7001, n);
        }

        try {
            // Clearing listeners first means a second alarm arriving during playback does not
            // leave a duplicate receiver, sensor listener or volume session registered.
            cleanup(); // drop stop listeners left from an earlier run
            stopPlayback(); // and the player of an adhan still playing
            // Per-prayer `voice` extra, else the persisted voice; falls back to
            // adhan if the name is invalid or the asset is missing.
            String voice = intent.getStringExtra("voice");
            if (voice == null) {
                voice = getSharedPreferences("alrerex", Context.MODE_PRIVATE)
                    .getString("azan_voice", "adhan");
            }
            // This is the same name whitelist AzanScheduler applies.
            if (!voice.matches("adhan(10|[2-9])?")) voice = "adhan";
            int azanRes = getResources().getIdentifier(voice, "raw", getPackageName());
            // getIdentifier returns 0 when no raw resource has that name.
            if (azanRes == 0) azanRes = getResources().getIdentifier("adhan", "raw", getPackageName());
            player = new MediaPlayer();
            // play on the alarm stream rather than media
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            player.setAudioAttributes(attrs);
            player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + azanRes));
            // partial wake lock (max 5 min) keeps playback going with the screen off
            PowerManager pmWl = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pmWl != null ? pmWl.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "alrerex:azan") : null;
            // The 300000 ms timeout releases the lock after five minutes even if stopAzan never
            // runs.
            if (wakeLock != null) wakeLock.acquire(300000);
            player.setOnPreparedListener(mp -> { playing = true; mp.start(); });
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            player.setOnErrorListener((mp, what, extra) -> { stopAzan(); return true; });
            player.setOnCompletionListener(mp -> stopAzan());
            // The call returns without waiting. Playback starts in onPrepared.
            player.prepareAsync();
            raiseAlarmVolume();
            armStopSensors();
        } catch (Exception e) {
            stopAzan();
        }
        return START_NOT_STICKY;
    }

    /** Raises the alarm stream to at least 60% of its maximum; cleanup() restores it. */
    private void raiseAlarmVolume() {
        try {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            int cur = am.getStreamVolume(AudioManager.STREAM_ALARM);
            // For example, a maximum of 7 gives round(4.2) = 4. The target is never below 1.
            int want = Math.max(1, Math.round(max * 0.6f));
            // The previous volume is recorded only when it is raised, so cleanup restores only a
            // change made here.
            if (cur < want) { prevAlarmVol = cur; am.setStreamVolume(AudioManager.STREAM_ALARM, want, 0); }
        } catch (Exception ignored) {}
    }

    /** Wires the "stop the adhan" inputs:
     *   • any volume key,
     *   • power button (screen off/on) after 1.5s,
     *   • a pick-up/shake motion spike after 1.4s,
     *   • the phone held face-down for 350ms, after 1s. */
    private void armStopSensors() {
        try { // any volume key stops
            volSession = new MediaSession(this, "alrerexAzanVol");
            // While this session is active, volume keys reach this provider instead of changing a
            // stream. The fixed 100/50 values never take effect, since any key press stops the
            // adhan.
            volSession.setPlaybackToRemote(new VolumeProvider(VolumeProvider.VOLUME_CONTROL_ABSOLUTE, 100, 50) {
                // A direction of 0 is not a key press.
                @Override public void onAdjustVolume(int dir) { if (dir != 0) stopAzan(); }
                @Override public void onSetVolumeTo(int value) { stopAzan(); }
            });
            // The session hands volume keys to its provider only through a callback handler, and
            // the system routes them only to a session whose playback state is active.
            volSession.setCallback(new MediaSession.Callback() {});
            volSession.setPlaybackState(new PlaybackState.Builder()
                .setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
            volSession.setActive(true);
        } catch (Exception ignored) {}
        try { // power button / screen off-on, ignored during the first 1.5s
            // startedAt is shared by the screen delay and the sensor delays, so it is set before
            // either is registered.
            startedAt = System.currentTimeMillis();
            prevMag = -1f;
            screenRx = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    // Both screen-off and screen-on count as a press.
                    if (System.currentTimeMillis() - startedAt > 1500) stopAzan();
                }
            };
            IntentFilter f = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            f.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenRx, f);
        } catch (Exception ignored) {}
        try { // gesture: pick-up spike OR confirmed face-down flip
            sm = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor s = sm != null ? sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
            if (s != null) {
                faceDownSince = 0;
                flipListener = new SensorEventListener() {
                    @Override public void onSensorChanged(SensorEvent ev) {
                        long since = System.currentTimeMillis() - startedAt;
                        float mag = (float) Math.sqrt(ev.values[0] * ev.values[0]
                            + ev.values[1] * ev.values[1] + ev.values[2] * ev.values[2]);
                        // The first sample has no predecessor, so its delta is 0 to avoid a false
                        // spike.
                        float delta = (prevMag < 0) ? 0 : Math.abs(mag - prevMag);
                        prevMag = mag;
                        // pick-up/shake spike stops it
                        if (since > 1400 && (delta > 3.2f || Math.abs(mag - 9.8f) > 4.2f)) {
                            stopAzan();
                            return;
                        }
                        // face-down must be held so a brief glance doesn't stop it
                        if (since > 1000 && ev.values[2] < -7.8f) {
                            // The first face-down sample only starts the timer. A later sample
                            // more than 350 ms on stops the adhan.
                            if (faceDownSince == 0) faceDownSince = System.currentTimeMillis();
                            else if (System.currentTimeMillis() - faceDownSince > 350) stopAzan();
                        } else {
                            faceDownSince = 0;
                        }
                    }
                    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}
                };
                sm.registerListener(flipListener, s, SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Exception ignored) {}
    }

    private void stopAzan() {
        stopPlayback();
        cleanup();
        stopSelf();
    }

    /** Undo this azan's stop listeners and restore the alarm volume. */
    private void cleanup() {
        try { if (screenRx != null) unregisterReceiver(screenRx); } catch (Exception ignored) {}
        screenRx = null;
        if (prevAlarmVol >= 0) { // restore the alarm volume we raised for the azan
            try { ((AudioManager) getSystemService(AUDIO_SERVICE))
                .setStreamVolume(AudioManager.STREAM_ALARM, prevAlarmVol, 0); } catch (Exception ignored) {}
            prevAlarmVol = -1;
        }
        try { if (volSession != null) { volSession.setActive(false); volSession.release(); } } catch (Exception ignored) {}
        volSession = null;
        try { if (sm != null && flipListener != null) sm.unregisterListener(flipListener); } catch (Exception ignored) {}
        flipListener = null;
    }

    /**
     * cleanup and stopPlayback null their fields, so running them again after stopAzan does
     * nothing.
     */
    @Override public void onDestroy() { stopPlayback(); cleanup(); super.onDestroy(); }

    static void stopPlayback() {
        playing = false;
        // stop() is only valid while playing. release() runs in both cases.
        try { if (player != null) { if (player.isPlaying()) player.stop(); player.release(); } } catch (Exception ignored) {}
        player = null;
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        wakeLock = null;
    }

    @Override public IBinder onBind(Intent i) { return null; }
}
