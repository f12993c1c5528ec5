package com.alrerex.adhkar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Exact-alarm trigger: starts the foreground audio service, then re-arms this prayer
 *  for its next occurrence. Silent no-op if the user muted this prayer's notification. */
public class AzanReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        int prayer = intent.getIntExtra("prayer", -1);
        String label = intent.getStringExtra("label");
        if (label == null) label = "الصلاة";

        // A missing prayer extra (-1) always plays, because the per-prayer mute flag needs an
        // index.
        boolean notify = (prayer < 0) || AzanScheduler.prayerOn(ctx, prayer);
        if (notify) {
            try {
                Intent svc = new Intent(ctx, AzanService.class);
                svc.setAction(AzanService.ACTION_PLAY);
                svc.putExtra("label", label);
                if (prayer >= 0) svc.putExtra("voice", AzanScheduler.prayerVoice(ctx, prayer));
                ContextCompat.startForegroundService(ctx, svc);
            } catch (Exception e) {
                // service start refused — still re-arm below
            }
        }
        // Re-arming runs even if the service start was refused, so one failed start does not end
        // the daily alarm chain. A missing index is never re-armed.
        if (prayer >= 0) AzanScheduler.onFired(ctx, prayer);
    }
}
