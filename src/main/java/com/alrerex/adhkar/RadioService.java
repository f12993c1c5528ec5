/*
 * Plays an internet radio stream from an Android service, driven by start, pause, resume and stop
 * intents and by commands from the media session and notification. A start intent supplies a list
 * of stream URLs. Each attempt builds a fresh ExoPlayer for one URL. Errors, an ended stream or a
 * 15-second stall call retry, which moves to the next URL after a growing delay. A generation
 * counter shared by these paths lets late player callbacks, stall timers and background URL
 * lookups tell that a newer attempt, pause or stop has happened, and then do nothing. Wake and
 * Wi-Fi locks and audio focus are taken on start or resume and dropped on pause or shutdown, while
 * static fields publish running and paused state and pass state strings to a single listener.
 */
package com.alrerex.adhkar;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/** إذاعة Android:
 *  - شاشة قفل + إشعار وسائط (play/pause/stop عبر AlrerexMediaUi)
 *  - WakeLock جزئي + Wi-Fi Lock (بقاء العمل بالخلفية وعند قفل الشاشة)
 *  - Exo LoadControl سخيّ + استرجاع أسي مستمر + مراقبة تجمّد (listeners)
 *  - إعادة حل رابط Radio Jar إلى https تلقائيًا
 */
public class RadioService extends Service {
  /**
   * Intent actions handled by onStartCommand; ACTION_CMD carries a "cmd" extra of pause, play or
   * stop instead of acting directly.
   */
  public static final String ACTION_PLAY="com.alrerex.adhkar.RADIO_PLAY";
  public static final String ACTION_PAUSE="com.alrerex.adhkar.RADIO_PAUSE";
  public static final String ACTION_RESUME="com.alrerex.adhkar.RADIO_RESUME";
  public static final String ACTION_STOP="com.alrerex.adhkar.RADIO_STOP";
  public static final String ACTION_CMD="com.alrerex.adhkar.RADIO_CMD";
  public static final String CHANNEL="radio";

  /**
   * Static and volatile so other code can read service state and register a listener from any
   * thread without binding.
   */
  public static volatile boolean running=false;
  public static volatile boolean paused=false;
  public interface Listener { void onState(String s); }
  public static volatile Listener listener=null;

  private final Handler h=new Handler(Looper.getMainLooper());
  private ExoPlayer mp;
  private MediaSession ms;
  private AudioManager am;
  private AudioFocusRequest focusReq;
  private PowerManager.WakeLock wl;
  private WifiManager.WifiLock wifi;
  private ArrayList<String> urls=new ArrayList<>();
  private String title="إذاعة القرآن";
  /**
   * idx picks the URL modulo the list size, fails drives the backoff delay, and gen identifies the
   * current attempt so captured copies can detect staleness.
   */
  private int idx=0, fails=0, gen=0;
  /**
   * Set by pause and shutdown so that startStream, retry and stall timers stop scheduling new
   * attempts until resume clears it.
   */
  private boolean userStopped=false;
  /**
   * True only when a transient focus loss paused the player, so regaining focus does not restart
   * playback the user paused.
   */
  private boolean focusPaused=false;
  private String lastText="";
  private Runnable stallWatch;

  /**
   * Reads the volatile listener once into a local so a concurrent unset cannot null it between the
   * check and the call; listener exceptions are swallowed.
   */
  private void emit(String s){ Listener li=listener; if(li!=null){ try{ li.onState(s); }catch(Exception ignore){} } }

  @Override public int onStartCommand(Intent in,int f,int id){
    String a=(in==null)?null:in.getAction();
    // A null intent, as on a system restart, is treated like stop.
    if(in==null || ACTION_STOP.equals(a)){ shutdown(); return START_NOT_STICKY; }
    if(ACTION_CMD.equals(a)){ onCmd(in.getStringExtra("cmd")); return START_NOT_STICKY; }
    if(ACTION_PAUSE.equals(a)){ pause(); return START_NOT_STICKY; }
    if(ACTION_RESUME.equals(a)){
      ArrayList<String> u=in.getStringArrayListExtra("urls");
      // Resume adopts the URLs and title from the intent only when the service holds none, such as
      // after a restart; otherwise the current list is kept.
      if((urls==null || urls.isEmpty()) && u!=null){ urls=u; String t=in.getStringExtra("title"); if(t!=null)title=t; }
      resume(); return START_NOT_STICKY;
    }
    // Any other action, including ACTION_PLAY, starts fresh from the first URL with the failure
    // count reset.
    ArrayList<String> u=in.getStringArrayListExtra("urls");
    String t=in.getStringExtra("title");
    if(u==null || u.isEmpty()){ shutdown(); return START_NOT_STICKY; }
    urls=u; if(t!=null)title=t;
    idx=0; fails=0; userStopped=false; running=true; paused=false;
    showNotification("جاري التشغيل…");
    acquireLocks();
    requestFocus();
    startStream();
    return START_NOT_STICKY;
  }

  private void onCmd(String c){
    if(c==null) return;
    if("pause".equals(c)) pause();
    else if("play".equals(c)) resume();
    else if("stop".equals(c)) shutdown();
  }

  private void showNotification(String text){
    lastText=text;
    if(ms==null){
      // The session is created once and reused; its commands are posted to the main handler so
      // they run on the same thread as the rest of the state changes.
      ms = AlrerexMediaUi.session(this, "alrerex-radio", c -> h.post(() -> onCmd(c)));
    }
    AlrerexMediaUi.channel(this, CHANNEL, "إذاعة القرآن");
    boolean ongoing=!paused;
    // Until the text reads "يعمل" (READY), a running stream is still buffering or reconnecting.
    boolean buffering=ongoing && !text.startsWith("يعمل");
    AlrerexMediaUi.state(this, ms, title, text, ongoing, buffering, false, false);
    // Tapping the notification sends a resume intent carrying the current URLs and title, which
    // lets a service that has lost its list rebuild it.
    Intent content=new Intent(this, RadioService.class)
        .setAction(ACTION_RESUME).putStringArrayListExtra("urls", urls).putExtra("title", title);
    Notification n = AlrerexMediaUi.build(this, CHANNEL, ms, RadioService.class, ACTION_CMD,
        20, title, text, ongoing, false, false,
        content);
    AlrerexMediaUi.post(this, 7002, n, ongoing);
  }

  private void pause(){
    // Repeated pause calls, or a pause with nothing to play, are ignored.
    if(paused || urls==null || urls.isEmpty()) return;
    // Bumping gen makes pending stall timers and any in-flight URL lookup discard themselves.
    paused=true; userStopped=true; gen++;
    cancelStall();
    releasePlayer();
    releaseLocks();
    showNotification("متوقف مؤقتًا — اضغط تشغيل للاستكمال");
    emit("paused");
  }

  private void resume(){
    if(urls==null || urls.isEmpty()){ shutdown(); return; }
    paused=false; userStopped=false; fails=0; running=true;
    showNotification("جاري التشغيل…");
    acquireLocks();
    requestFocus();
    startStream();
  }

  private void acquireLocks(){
    try{ PowerManager pm=(PowerManager)getSystemService(POWER_SERVICE);
      if(pm!=null && wl==null){ wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"alrerex:radio"); wl.setReferenceCounted(false);} 
      // The timeout is 12*60*60*1000 = 43,200,000 ms (12 hours). With reference counting off, one
      // release frees the lock however many times it was acquired.
      if(wl!=null && !wl.isHeld()) wl.acquire(12*60*60*1000L);
    }catch(Exception ignore){}
    try{ WifiManager wm=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
      if(wm!=null && wifi==null){ wifi=wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"alrerex:radio"); wifi.setReferenceCounted(false);} 
      if(wifi!=null && !wifi.isHeld()) wifi.acquire();
    }catch(Exception ignore){}
  }
  private void releaseLocks(){
    try{ if(wl!=null && wl.isHeld()) wl.release(); }catch(Exception ignore){}
    try{ if(wifi!=null && wifi.isHeld()) wifi.release(); }catch(Exception ignore){}
  }

  private final AudioManager.OnAudioFocusChangeListener focusL=ch->{
    // A permanent loss pauses the whole service; transient losses only pause the player and
    // remember it in focusPaused.
    if(ch==AudioManager.AUDIOFOCUS_LOSS){ h.post(this::pause); }
    else if(ch==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || ch==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK){
      if(mp!=null){ try{ if(mp.getPlayWhenReady()){ mp.pause(); focusPaused=true; } }catch(Exception ignore){} }
    }else if(ch==AudioManager.AUDIOFOCUS_GAIN){
      if(mp!=null && focusPaused){ try{ mp.play(); }catch(Exception ignore){} focusPaused=false; }
    }
  };
  private void requestFocus(){
    try{
      am=(AudioManager)getSystemService(AUDIO_SERVICE);
      if(am==null) return;
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
        focusReq=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            .setOnAudioFocusChangeListener(focusL).build();
        am.requestAudioFocus(focusReq);
      } else {
        am.requestAudioFocus(focusL, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
      }
    }catch(Exception ignore){}
  }

  private void releasePlayer(){
    // Clears every pending runnable on the handler, including scheduled retries and stall checks,
    // so nothing from the old attempt fires after teardown.
    h.removeCallbacksAndMessages(null);
    if(mp!=null){
      try{ mp.stop(); }catch(Exception ignore){}
      try{ mp.release(); }catch(Exception ignore){}
      mp=null;
    }
  }

  private void startStream(){
    if(userStopped) return;
    releasePlayer();
    // Every new attempt takes a new generation number, which its listener and stall timer capture
    // and compare against later.
    final int myGen=++gen;
    // With 3 URLs and idx 4, this picks urls[1], so retries cycle through the list.
    final String url=urls.get(idx % urls.size());
    emit("buffering");
    if(url.indexOf("radiojar.com")>=0){
      // The lookup does network I/O, so it runs off the main thread. Its result is used only if no
      // newer attempt, pause or stop happened in the meantime.
      new Thread(() -> {
        String resolved=url;
        try{ resolved=resolveHttps(url); }catch(Exception ignore){}
        final String fin=resolved;
        h.post(() -> { if(myGen==gen && !userStopped) startWithUrl(fin, myGen); });
      }).start();
      return;
    }
    startWithUrl(url, myGen);
  }

  private String resolveHttps(String src){
    HttpURLConnection c=null;
    try{
      c=(HttpURLConnection)new URL(src).openConnection();
      // Redirects are not followed so the Location header can be read. The one-byte Range asks the
      // server for almost no body.
      c.setInstanceFollowRedirects(false);
      c.setConnectTimeout(6000); c.setReadTimeout(6000);
      c.setRequestProperty("User-Agent","Alrerex/1.0");
      c.setRequestProperty("Range","bytes=0-0");
      c.connect();
      int code=c.getResponseCode();
      String loc=c.getHeaderField("Location");
      if(loc!=null && (code==301||code==302||code==303||code==307||code==308)){
        // An http redirect target is rewritten to https. Any failure or non-redirect response
        // falls back to the original URL.
        if(loc.startsWith("http://")) loc="https://"+loc.substring(7);
        if(loc.startsWith("https://")) return loc;
      }
    }catch(Exception ignore){}
    finally{ if(c!=null){ try{ c.disconnect(); }catch(Exception ignore){} } }
    return src;
  }

  private void startWithUrl(String url, final int myGen){
    try{
      DefaultHttpDataSource.Factory df=new DefaultHttpDataSource.Factory()
          .setUserAgent("Alrerex/1.0")
          .setConnectTimeoutMs(8000)
          .setReadTimeoutMs(10000)
          .setAllowCrossProtocolRedirects(true);
      DefaultLoadControl lc=new DefaultLoadControl.Builder()
          .setBufferDurationsMs(20000, 60000, 1500, 4000)
          .setPrioritizeTimeOverSizeThresholds(true)
          .build();
      mp=new ExoPlayer.Builder(getApplicationContext())
          .setMediaSourceFactory(new DefaultMediaSourceFactory(df))
          .setLoadControl(lc)
          .setWakeMode(C.WAKE_MODE_NETWORK)
          .build();
      mp.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
          .setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
      mp.addListener(new Player.Listener(){
        @Override public void onPlaybackStateChanged(int st){
          // Events from a player belonging to an older generation are ignored.
          if(myGen!=gen) return;
          if(st==Player.STATE_READY){
            fails=0; cancelStall(); showNotification("يعمل الآن — بث مباشر"); emit("playing");
          } else if(st==Player.STATE_BUFFERING){
            emit("buffering"); armStall(myGen);
          } else if(st==Player.STATE_ENDED){
            retry();
          }
        }
        @Override public void onPlayerError(PlaybackException e){ if(myGen==gen) retry(); }
      });
      mp.setMediaItem(MediaItem.fromUri(url));
      mp.setPlayWhenReady(true);
      mp.prepare();
      // If READY does not arrive within 15 s, the stall timer triggers a retry.
      armStall(myGen);
    }catch(Exception e){ retry(); }
  }

  private void armStall(final int myGen){
    cancelStall();
    stallWatch=() -> { if(myGen==gen && !userStopped) retry(); };
    h.postDelayed(stallWatch, 15000L);
  }
  private void cancelStall(){ if(stallWatch!=null){ h.removeCallbacks(stallWatch); stallWatch=null; } }

  private void retry(){
    if(userStopped) return;
    // Bumping gen before releasing the player keeps callbacks from the dying player from starting
    // a second retry.
    gen++;
    cancelStall();
    releasePlayer();
    idx++;
    // The exponent is capped at 3. For fails 0, 1 and 2 or more, the delay is 600*2=1200 ms,
    // 600*4=2400 ms, then 600*8=4800 ms for every later attempt. READY resets fails to 0.
    long delay=Math.min(8000L, 600L * (1L<<Math.min(fails+1,3)));
    fails++;
    showNotification("جاري إعادة الاتصال…");
    emit("reconnecting");
    h.postDelayed(this::startStream, delay);
  }

  private void shutdown(){
    // userStopped and the gen bump stop any pending retry, stall timer or URL lookup from
    // restarting playback during teardown.
    userStopped=true; running=false; paused=false; gen++;
    cancelStall();
    releasePlayer();
    releaseLocks();
    try{
      if(am!=null){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && focusReq!=null) am.abandonAudioFocusRequest(focusReq);
        else am.abandonAudioFocus(focusL);
      }
    }catch(Exception ignore){}
    emit("stopped");
    AlrerexMediaUi.remove(this, 7002);
    if(ms!=null){ try{ ms.setActive(false); ms.release(); }catch(Exception ignore){} ms=null; }
    // Audio focus, the notification and the media session are all released before the service
    // stops itself.
    stopSelf();
  }

  @Override public void onDestroy(){
    userStopped=true; running=false; paused=false;
    releasePlayer();
    if(ms!=null){ try{ ms.release(); }catch(Exception ignore){} ms=null; }
    super.onDestroy();
  }
  @Override public void onTaskRemoved(Intent rootIntent){ }
  @Override public IBinder onBind(Intent intent){ return null; }
}
