/*
 * Posts a single, dismissable notification when a download finishes or fails. The notification id
 * is derived from the download's history id, so a later result for the same history id replaces
 * the earlier notification. For a successful download with a known final path, the host maps that
 * path to a URI, and tapping the notification or its "Buka" action opens the file. If
 * notifications are not allowed, the host is asked for permission and that result is dropped, not
 * queued. Failures while building or posting are logged and not thrown.
 */
package com.prinevik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

final class DownloadNotifier {

    /**
     * Lets the notifier check and request the notification permission and turn a saved file path
     * into a URI that another app can open.
     */
    interface Host {
        Context context();
        boolean canPostDownloadNotifications();
        void ensureDownloadNotificationPermission();
        Uri resolvePublishedFileUri(String finalPath);
    }

    private static final String TAG = "PrineVik";

    private final Host host;
    private final String notificationChannel;
    private final int baseNotificationId;

    /**
     * notificationChannel is only used on Android O and later; baseNotificationId shifts the range
     * of ids this class posts.
     */
    DownloadNotifier(Host host, String notificationChannel, int baseNotificationId) {
        this.host = host;
        this.notificationChannel = notificationChannel;
        this.baseNotificationId = baseNotificationId;
    }

    /**
     * Without a final path no open action is attached, even on success.
     */
    void showDownloadResultNotification(long historyId, String title, String text, boolean success) {
        showDownloadResultNotification(historyId, title, text, success, null);
    }

    void showDownloadResultNotification(long historyId, String title, String text, boolean success, String finalPath) {
        // The result that triggered this call is not kept; only the permission request is made.
        if (!host.canPostDownloadNotifications()) {
            host.ensureDownloadNotificationPermission();
            return;
        }
        NotificationManager nm = host.context().getSystemService(NotificationManager.class);
        if (nm == null) {
            return;
        }
        try {
            Notification.Builder nb;
            // From Android O a channel id is required; older versions use the constructor without
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new Notification.Builder(host.context(), notificationChannel);
            } else {
                nb = new Notification.Builder(host.context());
            }
            // Low 31 bits of the history id, used for the notification id and the request code
            long maskedId = historyId & 0x7fffffffL;
            // The id falls between base+10000 and base+19899. For example, historyId 12345 gives
            // 12345 % 9900 = 2445, so the id is base+12445. historyId -1 masks to 2147483647,
            // whose remainder is 5347, so the id is base+15347. Two history ids 9900 apart share
            // an id and replace each other's notification.
            int id = baseNotificationId + 10000 + (int) (maskedId % 9900L);
            nb.setSmallIcon(success ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_notify_error)
                    .setContentTitle(title == null || title.isEmpty() ? "PrineVik" : title)
                    .setContentText(text == null || text.isEmpty() ? (success ? "Download selesai" : "Download gagal") : text)
                    .setOngoing(false)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(false)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setPriority(Notification.PRIORITY_DEFAULT);
            // Any error while resolving the URI or building the intent is swallowed, so the
            // notification is still posted, just without the open action.
            if (success && finalPath != null && !finalPath.isEmpty()) {
                try {
                    Uri fileUri = host.resolvePublishedFileUri(finalPath);
                    if (fileUri != null) {
                        Intent open = new Intent(Intent.ACTION_VIEW, fileUri);
                        // The read grant lets the viewing app open the URI, and NEW_TASK is added
                        // because the activity is started from outside an activity.
                        open.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        open.putExtra("finalPath", finalPath);
                        // The masked id is the request code, so each download gets its own
                        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of a matching
                        // one, and FLAG_IMMUTABLE is required on recent Android versions. The same
                        // intent serves both the tap and the button.
                        PendingIntent openPi = PendingIntent.getActivity(host.context(), (int) maskedId, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        nb.setContentIntent(openPi);
                        nb.addAction(android.R.drawable.ic_menu_view, "Buka", openPi);
                    }
                } catch (Throwable ignored) {}
            }
            nm.notify(id, nb.build());
        } catch (Exception e) {
            Log.w(TAG, "download result notif error", e);
        }
    }
}
