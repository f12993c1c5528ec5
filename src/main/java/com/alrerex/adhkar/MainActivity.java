package com.alrerex.adhkar;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

/**
 * الشاشة الرئيسية لتطبيق أثر.
 *
 * غلاف حول {@link BridgeActivity} من Capacitor: يسجّل الإضافات المحلية،
 * ويضبط حشوة حواف الشاشة، ويمرّر زر الرجوع إلى الموقع، ويسلّم رابط
 * تسجيل الدخول ووجهة التنقل إلى الموقع.
 */
public class MainActivity extends BridgeActivity {

  /** حالة ملء الشاشة الحالية — تُلغى حشوة الحواف عند تفعيلها. */
  static volatile boolean immersive = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // تسجيل الإضافات المحلية قبل انطلاق دورة حياة Capacitor.
    registerPlugin(AlrerexAzanPlugin.class);
    registerPlugin(AlrerexPrintPlugin.class);
    registerPlugin(AlrerexRadioPlugin.class);
    registerPlugin(AlrerexMediaPlugin.class);
    registerPlugin(AlrerexSharePlugin.class);
    // Plugins must be registered before this call, while the bridge is still being set up.
    super.onCreate(savedInstanceState);

    View root = findViewById(android.R.id.content);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams lp = getWindow().getAttributes();
      // السماح بالرسم داخل منطقة انحناء الشاشة: ALWAYS من أندرويد 11،
      // و SHORT_EDGES على الإصدارات الأقدم.
      lp.layoutInDisplayCutoutMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
          ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
          : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(lp);
    }
    if (root != null) {
      // The listener runs on every insets pass and reads immersive each time, so setImmersive has
      // to re-request insets. The insets are returned consumed, so child views never apply them a
      // second time.
      ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
        if (immersive) {
          // ملء الشاشة: لا حشوة، فيمتد المحتوى حتى أطراف الشاشة.
          v.setPadding(0, 0, 0, 0);
          return WindowInsetsCompat.CONSUMED;
        }
        // الوضع العادي: يُدفع المحتوى بعيداً عن أشرطة النظام ومنطقة الانحناء.
        Insets b = insets.getInsets(
          WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(b.left, b.top, b.right, b.bottom);
        return WindowInsetsCompat.CONSUMED;
      });
    }

    // أيقونات شريط الحالة فاتحة اللون.
    try {
      android.view.Window w = getWindow();
      WindowInsetsControllerCompat c =
        WindowCompat.getInsetsController(w, w.getDecorView());
      c.setAppearanceLightStatusBars(false);
    } catch (Exception e) { /* اختياري */ }

    // زر الرجوع: يُسأل الموقع أولاً عبر __alrerexBack، وإن لم يعالجه
    // يُرسل التطبيق إلى الخلفية.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        final WebView wv = getBridge() != null ? getBridge().getWebView() : null;
        if (wv == null) { moveTaskToBack(true); return; }
        // The callback gets the JSON-encoded result. Only the literal true keeps the app in front.
        // A missing __alrerexBack, a thrown error, false or null all send the task to the back.
        wv.evaluateJavascript("(function(){try{return window.__alrerexBack?window.__alrerexBack():false}catch(e){return false}})()", res -> {
          if (!"true".equals(res)) moveTaskToBack(true);
        });
      }
    });
  }

  /**
   * يبدّل وضع ملء الشاشة: يخفي أشرطة النظام ويجعل الخلفية سوداء،
   * ويثبّت الاتجاه أفقياً عند طلب ذلك.
   */
  void setImmersive(boolean full, boolean landscape) {
    // This is set before requestApplyInsets at the end, so the insets listener sees the new mode
    // and drops or restores the padding.
    immersive = full;
    View root = findViewById(android.R.id.content);
    WindowInsetsControllerCompat c =
      WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    if (full) {
      c.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
      c.hide(WindowInsetsCompat.Type.systemBars());
      if (root != null) root.setBackgroundColor(Color.BLACK);
      setRequestedOrientation(landscape
          ? android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
          : android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else {
      c.show(WindowInsetsCompat.Type.systemBars());
      if (root != null) root.setBackgroundColor(Color.TRANSPARENT);
      setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    if (root != null) ViewCompat.requestApplyInsets(root);
  }

  /**
   * يسلّم رابط الدخول (com.alrerex.adhkar://auth…) إلى الموقع عبر
   * window.__alrerexAuth، ثم يستبدل الـ Intent بآخر فارغ كي لا يُسلَّم مجدداً.
   * إن لم يكن الموقع جاهزاً تُعاد المحاولة بفواصل قصيرة.
   */
  private void deliverAuth(Intent intent, int attempt) {
    if (intent == null || intent.getData() == null) return;
    String url = intent.getDataString();
    if (url == null || !url.startsWith("com.alrerex.adhkar://auth")) return;
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) {
      // The WebView does not exist yet. Up to 20 retries at 700 ms each give it about 14 seconds.
      if (attempt < 20) retryLater(() -> deliverAuth(intent, attempt + 1));
      return;
    }
    // JSONObject.quote turns the URL into a quoted, escaped literal, so quotes or backslashes in
    // it stay inside the string argument.
    String js = "(function(){try{if(window.__alrerexAuth){window.__alrerexAuth("
      + JSONObject.quote(url) + ");return true}}catch(e){}return false})()";
    wv.evaluateJavascript(js, res -> {
      // The current intent is replaced so that onResume finds no data and skips the link. Retries
      // keep the captured intent, not getIntent().
      if ("true".equals(res)) { setIntent(new Intent()); return; }
      if (attempt < 20) retryLater(() -> deliverAuth(intent, attempt + 1));
    });
  }
  /**
   * Every retry is posted to the main looper, where evaluateJavascript has to be called.
   */
  private void retryLater(Runnable r) { new Handler(Looper.getMainLooper()).postDelayed(r, 700); }

  /**
   * يوجّه الموقع إلى الشاشة المحددة في alrerex_route عبر window.__alrerexGo،
   * مع إعادة المحاولة إن لم يكن جاهزاً. يُحذف الحقل بعد التسليم كي
   * لا يُعاد عند الاستئناف.
   */
  private void deliverRoute(Intent intent, int attempt) {
    if (intent == null) return;
    String route = intent.getStringExtra("alrerex_route");
    if (route == null || !route.startsWith("#/")) return;
    WebView wv = getBridge() != null ? getBridge().getWebView() : null;
    if (wv == null) {
      if (attempt < 25) retryLater(() -> deliverRoute(intent, attempt + 1));
      return;
    }
    String js = "(function(){try{if(window.__alrerexGo){window.__alrerexGo("
      + JSONObject.quote(route) + ");return true}}catch(e){}return false})()";
    wv.evaluateJavascript(js, res -> {
      // The extra is removed from the intent object itself, which is the current intent, so a
      // later onResume finds no route. 25 retries cover about 17.5 seconds.
      if ("true".equals(res)) { intent.removeExtra("alrerex_route"); return; }
      if (attempt < 25) retryLater(() -> deliverRoute(intent, attempt + 1));
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stored so that getIntent() in onResume returns this intent and not the launch intent. The
    // system always resumes the activity after onNewIntent, and onResume hands the link and route
    // on once, so they are not handed here a second time.
    setIntent(intent);
  }

  /** يسلّم رابط الدخول أو الوجهة العالقين في الـ Intent الحالي عند الاستئناف. */
  @Override
  public void onResume() {
    super.onResume();
    deliverAuth(getIntent(), 0);
    deliverRoute(getIntent(), 0);
  }

  // أي ضغطة زر توقف الأذان إذا كان يُعزف؛ غير ذلك تعمل طبيعياً.
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Only key-down is consumed while azan plays. Every other event, including the matching
    // key-up, goes to the normal dispatch.
    if (event.getAction() == KeyEvent.ACTION_DOWN && AzanService.isPlaying()) {
      startService(new Intent(this, AzanService.class).setAction(AzanService.ACTION_STOP));
      return true; // نستهلك الضغطة لإيقاف الأذان
    }
    return super.dispatchKeyEvent(event);
  }
}
