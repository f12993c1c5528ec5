/*
 * Keeps a media-control notification in step with intents: ACTION_UPDATE stores the title,
 * subtitle and button flags and reposts the notification, ACTION_CMD hands a command string to the
 * static listener, and a null or any other action removes the notification and stops the service.
 * The static running flag records whether a notification is showing. The MediaSession is created
 * on the first update, reused after that, and released on clear, on destroy or when the task is
 * removed.
 */
package com.alrerex.adhkar;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.session.MediaSession;
import android.os.IBinder;

public class MediaNotifService extends Service {
  static final String CHANNEL = "alrerex_media";
  static final int NID = 7003;
  public static final String ACTION_CMD = "com.alrerex.adhkar.MEDIA_CMD";
  public static final String ACTION_UPDATE = "com.alrerex.adhkar.MEDIA_UPDATE";
  public static final String ACTION_CLEAR = "com.alrerex.adhkar.MEDIA_CLEAR";

  public interface Listener { void onCmd(String cmd); }
  /**
   * Set from outside the service; emit reads it once into a local, so a concurrent change cannot
   * null it between the check and the call.
   */
  public static volatile Listener listener;
  public static volatile boolean running = false;

  private MediaSession ms;
  private String title = "أثر", sub = "";
  private boolean playing = false, prev = false, next = false;

  /** يمرّر أمر الإشعار إلى المعالِج إن وُجد، وإلا يزيل الإشعار ويوقف الخدمة. */
  private void emit(String cmd) {
    Listener l = listener;
    // With no listener nothing can act on the command, so the notification is torn down instead of
    // staying stale.
    if (l == null) { clear(); return; }
    // Exceptions thrown by the listener are swallowed so a failing command never ends
    // onStartCommand early.
    try { l.onCmd(cmd); } catch (Exception ignored) {}
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent == null ? null : intent.getAction();
    if (ACTION_UPDATE.equals(action)) {
      title = str(intent.getStringExtra("title"), "أثر");
      sub = str(intent.getStringExtra("sub"), "");
      playing = intent.getBooleanExtra("playing", false);
      prev = intent.getBooleanExtra("prev", false);
      next = intent.getBooleanExtra("next", false);
      running = true; show();
    } else if (ACTION_CMD.equals(action)) {
      String cmd = intent.getStringExtra("cmd");
      if (cmd != null) emit(cmd);
      if (!running) stopSelf();      // no notification is showing
    } else {
      clear();
    }
    // START_NOT_STICKY means the system does not recreate the service after killing it; only a new
    // intent brings it back.
    return START_NOT_STICKY;
  }

  /**
   * str(null, "x") and str("", "x") both give "x"; any non-empty value is kept.
   */
  private static String str(String s, String def) { return s == null || s.isEmpty() ? def : s; }

  private void show() {
    // Buttons pressed on the session are routed through emit, exactly like ACTION_CMD intents.
    if (ms == null) ms = AlrerexMediaUi.session(this, "alrerex-media", this::emit);
    AlrerexMediaUi.channel(this, CHANNEL, "مشغّل الصوتيات");
    AlrerexMediaUi.state(this, ms, title, sub, playing, false, prev, next);
    Notification n = AlrerexMediaUi.build(this, CHANNEL, ms, MediaNotifService.class, ACTION_CMD, 40,
      title, sub, playing, prev, next, null);
    AlrerexMediaUi.post(this, NID, n, playing);
  }

  private void clear() {
    running = false;
    AlrerexMediaUi.remove(this, NID);
    if (ms != null) {
      try { ms.setActive(false); ms.release(); } catch (Exception ignored) {}
      ms = null;
    }
    stopSelf();
  }

  @Override public void onDestroy() {
    running = false;
    if (ms != null) {
      try { ms.release(); } catch (Exception ignored) {}
      ms = null;
    }
    super.onDestroy();
  }

  @Override public void onTaskRemoved(Intent r) { clear(); }

  @Override public IBinder onBind(Intent i) { return null; }
}
