package com.alrerex.adhkar;

import android.content.Context;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native printing. Renders the supplied HTML in an off-screen WebView and hands
 * it to Android's PrintManager, which opens the system print dialog (printers
 * and save-as-PDF).
 */
@CapacitorPlugin(name = "AlrerexPrint")
public class AlrerexPrintPlugin extends Plugin {

    /** The latest off-screen WebView, held so that it is not collected before its page loads. */
    private WebView printView;

    @PluginMethod
    public void printHtml(final PluginCall call) {
        final String html = call.getString("html");
        final String job = call.getString("jobName", "أثر - ALREREX");
        // Empty or missing HTML is rejected before any UI work is done.
        if (html == null || html.isEmpty()) {
            call.reject("empty html");
            return;
        }
        // The WebView must be created and driven on the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                final WebView wv = new WebView(getContext());
                printView = wv;
                wv.getSettings().setJavaScriptEnabled(false);
                // Load the markup with the app asset base URL so bundled
                // assets referenced by the page resolve during printing.
                wv.getSettings().setAllowFileAccess(true);
                wv.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // The print job starts only after the page finishes loading, so the
                        // adapter captures the complete render.
                        PrintManager pm = (PrintManager) getContext()
                                .getSystemService(Context.PRINT_SERVICE);
                        PrintAttributes attrs = new PrintAttributes.Builder().build();
                        pm.print(job, view.createPrintDocumentAdapter(job), attrs);
                    }
                });
                // The assets base URL lets relative references in the markup resolve to bundled
                // files under public/.
                wv.loadDataWithBaseURL("file:///android_asset/public/", html,
                        "text/HTML", "UTF-8", null);
                // The call resolves as soon as loading starts, before any dialog appears. Failures
                // inside onPageFinished never reach the caller.
                JSObject res = new JSObject();
                res.put("started", true);
                call.resolve(res);
            } catch (Exception e) {
                call.reject("print failed: " + e.getMessage());
            }
        });
    }
}
