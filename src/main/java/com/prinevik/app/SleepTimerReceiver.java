/*
 * Handles the sleep-timer broadcast by passing it on from a background thread in two ways: a start
 * command to PlaybackService tagged through InternalIntentAuth, then a broadcast limited to this
 * app's package. goAsync keeps the broadcast open until that worker ends.
 */
package com.prinevik.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SleepTimerReceiver extends BroadcastReceiver {
    private static final String TAG = "SleepTimerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (!PlaybackService.ACTION_SLEEP_TIMER_FIRED.equals(action)) return;

        // The broadcast stays pending after onReceive returns; the finish() call in finally
        // releases it whether the handler succeeds or throws.
        final PendingResult pendingResult = goAsync();
        Thread thread = new Thread(() -> {
            try {
                handleSleepTimerFired(context);
            } catch (Throwable t) {
                // OutOfMemoryError is rethrown, and any other throwable is only logged.
                if (t instanceof OutOfMemoryError) throw (Error) t;
                Log.w(TAG, "sleep timer: handler crashed", t);
            } finally {
                pendingResult.finish();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void handleSleepTimerFired(Context context) {
        try {
            Intent svc = new Intent(context, PlaybackService.class);
            svc.setAction(PlaybackService.ACTION_SLEEP_TIMER_FIRED);
            InternalIntentAuth.put(context, svc);
            context.startService(svc);
        } catch (Throwable t) {
            if (t instanceof OutOfMemoryError) throw (Error) t;
            Log.w(TAG, "sleep timer: startService failed", t);
        }
        // Sent even when starting the service failed; setPackage limits delivery to receivers in
        // this app.
        Intent localIntent = new Intent(PlaybackService.ACTION_SLEEP_TIMER_FIRED);
        localIntent.setPackage(context.getPackageName());
        try {
            context.sendBroadcast(localIntent);
        } catch (Throwable t) {
            Log.w(TAG, "sleep timer: local broadcast failed", t);
        }
    }
}
