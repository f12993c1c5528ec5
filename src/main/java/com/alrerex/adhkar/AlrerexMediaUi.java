/*
 * Builds the media session and MediaStyle notification that the playback services share. session()
 * creates an active session whose transport callbacks all reduce to one Cmd word. state() pushes
 * playback state and metadata into that session. channel() creates a silent notification channel
 * once. build() makes the notification, whose buttons send intents carrying a "cmd" extra back to
 * the service. post() and remove() move the service into and out of the foreground. The artwork
 * bitmap is decoded once into a static field that state() and build() both read.
 */
package com.alrerex.adhkar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;

/**
 * Shared, presentation-only media plumbing for the playback services such as
 * {@link RadioService}: a MediaSession (system transport controls) and a
 * MediaStyle notification (transport buttons, skip prev/next, ongoing while
 * playing). Each service owns its own player, channel id and start intent.
 */
final class AlrerexMediaUi {

    /**
     * Single sink for session commands. The callbacks pass "play", "pause", "next", "prev" or
     * "stop", the same words build() puts in the "cmd" extra, so a service can handle taps from
     * the session and from the notification in one place.
     */
    interface Cmd { void on(String c); }

    /**
     * Action id used both when state() adds the custom stop button and when onCustomAction matches
     * it, so the two must stay equal.
     */
    static final String CUSTOM_STOP = "alrerex.stop";

    private AlrerexMediaUi() {}

    /**
     * Cached artwork, kept for the life of the process once decoded. It stays null while decoding
     * fails or returns nothing, so every later call retries the decode.
     */
    private static Bitmap art;
    static Bitmap art(Context c) {
        if (art == null) {
            // Any exception is swallowed, so missing or broken art never blocks a session or
            // notification update; callers then simply get null.
            try { art = BitmapFactory.decodeResource(c.getResources(), R.drawable.alrerex_media_art); }
            catch (Exception ignored) {}
        }
        return art;
    }

    /** Create a media session wired to system transport commands (play/pause/next/prev/stop). */
    static MediaSession session(Context c, String tag, final Cmd cmd) {
        MediaSession s = new MediaSession(c, tag);
        s.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() { cmd.on("play"); }
            @Override public void onPause() { cmd.on("pause"); }
            @Override public void onSkipToNext() { cmd.on("next"); }
            @Override public void onSkipToPrevious() { cmd.on("prev"); }
            @Override public void onStop() { cmd.on("stop"); }
            @Override public void onCustomAction(String a, Bundle e) {
                // The custom "alrerex.stop" action shown in the transport controls is handled the
                // same way as a system stop.
                if (CUSTOM_STOP.equals(a)) cmd.on("stop");
            }
        });
        // Kept in its own try so that a failure setting the flags still lets the session be
        // activated below.
        try { s.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS); } catch (Exception ignored) {}
        // Only an active session has media buttons and transport controls routed to it.
        s.setActive(true);
        return s;
    }

    static void state(Context c, MediaSession s, String title, String sub,
                      boolean playing, boolean buffering, boolean hasPrev, boolean hasNext) {
        // A null session is ignored, so callers may push state before a session exists or after
        // they drop it.
        if (s == null) return;
        // Play, pause, toggle and stop are always offered. Skip actions are added only when a
        // neighbour exists, so system controls never offer a skip with nothing to skip to.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP;
        if (hasPrev) actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        if (hasNext) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        // Buffering takes precedence: playing=true with buffering=true reports STATE_BUFFERING.
        // The speed below still follows playing alone, so it is 1.0 in that case.
        int st = buffering ? PlaybackState.STATE_BUFFERING
                : (playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED);
        PlaybackState.Builder b = new PlaybackState.Builder()
                .setActions(actions)
                .setState(st, PlaybackState.PLAYBACK_POSITION_UNKNOWN, playing ? 1.0f : 0f)
                .addCustomAction(new PlaybackState.CustomAction.Builder(
                        CUSTOM_STOP, "إيقاف", android.R.drawable.ic_menu_close_clear_cancel).build());
        // State and metadata sit in separate try blocks, so metadata is still set if the state
        // update throws.
        try { s.setPlaybackState(b.build()); } catch (Exception ignored) {}
        try {
            // The subtitle goes in the artist slot and the album is a fixed label.
            MediaMetadata.Builder m = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, sub)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, "أثر");
            Bitmap art = art(c);
            if (art != null) {
                m.putBitmap(MediaMetadata.METADATA_KEY_ART, art);
            }
            s.setMetadata(m.build());
        } catch (Exception ignored) {}
    }

    /**
     * Before O there are no channels, so this does nothing. A channel that already exists under
     * the id is left as it is, so a different name passed later does not rename it.
     */
    static void channel(Context c, String id, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null || nm.getNotificationChannel(id) != null) return;
        NotificationChannel ch = new NotificationChannel(id, name,
                NotificationManager.IMPORTANCE_LOW);
        // A silent channel with no launcher badge, so the frequent re-posts on each state change
        // do not sound or badge.
        ch.setSound(null, null);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    /**
     * Build the MediaStyle notification. {@code play} may be null, in which case
     * the play button sends a "play" command to {@code svc}.
     */
    static Notification build(Context c, String channel, MediaSession s,
                              Class<?> svc, String action, int reqBase, String title, String sub,
                              boolean playing, boolean hasPrev, boolean hasNext, Intent play) {
        // Request codes reqBase to reqBase+5 keep the six PendingIntents apart. The service
        // intents differ only in extras, so with FLAG_UPDATE_CURRENT a shared code would overwrite
        // one button's "cmd" with another's. Another caller needs a base at least 6 away; for
        // example, base 100 uses 100 to 105.
        PendingIntent open = PendingIntent.getActivity(c, reqBase,
                new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Also used as the delete intent, so swiping the notification away sends "stop" to the
        // service.
        PendingIntent stopApp = PendingIntent.getService(c, reqBase + 1,
                new Intent(c, svc).setAction(action).putExtra("cmd", "stop"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pauseP = PendingIntent.getService(c, reqBase + 2,
                new Intent(c, svc).setAction(action).putExtra("cmd", "pause"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent playP;
        // On O and later a caller-supplied play intent is wrapped with getForegroundService, so it
        // may start the service from the background. Without a caller intent, or below O, a plain
        // service intent is used, defaulting to cmd=play.
        if (play != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            playP = PendingIntent.getForegroundService(c, reqBase + 3, play,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            playP = PendingIntent.getService(c, reqBase + 3,
                    play != null ? play : new Intent(c, svc).setAction(action).putExtra("cmd", "play"),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        PendingIntent nextP = PendingIntent.getService(c, reqBase + 4,
                new Intent(c, svc).setAction(action).putExtra("cmd", "next"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent prevP = PendingIntent.getService(c, reqBase + 5,
                new Intent(c, svc).setAction(action).putExtra("cmd", "prev"),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id only applies on O and later; older builders take none.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, channel) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_stat_alrerex)
         .setContentTitle(title).setContentText(sub)
         .setContentIntent(open)
         .setDeleteIntent(stopApp)
         .setOngoing(playing)
         .setShowWhen(false).setOnlyAlertOnce(true)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setColor(0xFF1F4A39)
         .setCategory(Notification.CATEGORY_TRANSPORT);
        Bitmap art = art(c);
        if (art != null) b.setLargeIcon(art);

        // Buttons: previous (if any), play/pause, next (if any), stop.
        // The compact view shows all but stop.
        int[] idx = new int[3];
        // k counts compact-view slots and n is the index the next added action will get. With both
        // neighbours: prev=0, play/pause=1, next=2, stop=3, giving compact [0,1,2]. With neither:
        // play/pause=0, stop=1, giving compact [0].
        int k = 0, n = 0;
        if (hasPrev) { b.addAction(android.R.drawable.ic_media_previous, "السابق", prevP); idx[k++] = n; n++; }
        if (playing) b.addAction(android.R.drawable.ic_media_pause, "إيقاف مؤقت", pauseP);
        else b.addAction(android.R.drawable.ic_media_play, "تشغيل", playP);
        idx[k++] = n; n++;
        // The k<3 check keeps the write inside idx's three slots.
        if (hasNext) { b.addAction(android.R.drawable.ic_media_next, "التالي", nextP); if (k < 3) idx[k++] = n; }
        b.addAction(android.R.drawable.ic_menu_close_clear_cancel, "إيقاف", stopApp);

        // MediaStyle takes exactly the indices listed, so the array is trimmed to the k slots
        // actually filled.
        int[] compact = new int[k];
        System.arraycopy(idx, 0, compact, 0, k);
        Notification.MediaStyle style = new Notification.MediaStyle().setShowActionsInCompactView(compact);
        // Attaching the session token ties these controls to the session for the system media UI.
        if (s != null) style.setMediaSession(s.getSessionToken());
        b.setStyle(style);
        return b.build();
    }

    /** Post the notification, in the foreground or not; pre-Q foreground needs no type. */
    static void post(Service svc, int notifId, Notification n, boolean goForeground) {
        // With goForeground, the service enters the foreground, using the media-playback type on Q
        // and later. If startForeground throws, the notification is still posted as a plain one.
        // Otherwise the service leaves the foreground and the notification is re-posted.
        NotificationManager nm = svc.getSystemService(NotificationManager.class);
        if (goForeground) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    svc.startForeground(notifId, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    svc.startForeground(notifId, n);
                }
                // Returns here so the stopForeground path below never runs after a successful
                // promotion.
                return;
            } catch (Exception ignored) {
                // fall back to a plain notification
                if (nm != null) nm.notify(notifId, n);
                return;
            }
        }
        // Leave the foreground but keep the notification up.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // DETACH drops foreground status but keeps the notification showing, independent
                // of the service.
                svc.stopForeground(Service.STOP_FOREGROUND_DETACH);
            } else {
                svc.stopForeground(false);
            }
        } catch (Exception ignored) {}
        // Re-posting under the same id replaces the detached notification's content with n.
        if (nm != null) nm.notify(notifId, n);
    }

    /** Fully dismiss the media notification. */
    static void remove(Service svc, int notifId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // REMOVE drops foreground status together with its notification. The cancel below
                // also clears a notification that was posted with notify() or detached earlier.
                svc.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            } else {
                svc.stopForeground(true);
            }
        } catch (Exception ignored) {}
        NotificationManager nm = svc.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(notifId);
    }
}
