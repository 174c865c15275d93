/*
 * Loads thumbnail bitmaps into ImageViews from a memory cache, then a disk file, then the network,
 * and merges concurrent requests for the same URL. The first caller for a URL registers a waiter
 * list in the shared map from Host and starts one background task; later callers only append their
 * view. The task fills both caches, removes the waiter list under the map's lock, and hands the
 * result to the UI thread, which updates only views whose tag still matches.
 */
package com.prinevik.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;

final class ThumbnailLoader {
    private final Host host;

    interface Host {
        String optimizeThumbUrl(String url);
        Bitmap thumbCacheGet(String url);
        Map<String, ArrayList<WeakReference<ImageView>>> thumbWaiters();
        ExecutorService backgroundExecutor();
        File thumbCacheFile(String key);
        String normalizeHttpsUrl(String url);
        int thumbConnectTimeoutMs();
        int thumbReadTimeoutMs();
        long thumbCacheMaxAgeMs();
        boolean isCacheFresh(File file, long maxAgeMs);
        void logSoftFailure(String message, Throwable error);
        void thumbCachePut(String key, Bitmap bitmap);
        void runOnUiThread(Runnable action);
        boolean isActivityActive();
    }

    ThumbnailLoader(Host host) {
        this.host = host;
    }

    void loadThumbManual(ImageView imageView, String thumbUrl) {
        if (imageView == null) return;
        String optimizedThumb = host.optimizeThumbUrl(thumbUrl);
        // The tag guards against recycling: if this view is later reused for another URL, its tag
        // changes and a pending result for this URL skips it.
        imageView.setTag(optimizedThumb);
        if (optimizedThumb == null || optimizedThumb.isEmpty()) {
            imageView.setImageDrawable(null);
            return;
        }

        Bitmap cached = host.thumbCacheGet(optimizedThumb);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }

        Map<String, ArrayList<WeakReference<ImageView>>> waiters = host.thumbWaiters();
        boolean firstWaiter;
        // Lookup, creation and append happen under the map's lock, so exactly one caller per
        // pending URL sees firstWaiter true. Views are held weakly so a pending fetch does not
        // keep discarded views alive.
        synchronized (waiters) {
            ArrayList<WeakReference<ImageView>> waiterList = waiters.get(optimizedThumb);
            firstWaiter = waiterList == null;
            if (waiterList == null) {
                waiterList = new ArrayList<>();
                waiters.put(optimizedThumb, waiterList);
            }
            waiterList.add(new WeakReference<>(imageView));
        }
        if (!firstWaiter) return;

        host.backgroundExecutor().execute(() -> {
            Bitmap bmp = null;
            try {
                File thumbFile = host.thumbCacheFile(optimizedThumb);
                // A disk copy older than the Host's max age is deleted and fetched again. RGB_565
                // uses 2 bytes per pixel instead of 4 and has no alpha, which halves bitmap memory
                // for opaque thumbnails.
                if (host.isCacheFresh(thumbFile, host.thumbCacheMaxAgeMs())) {
                    BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
                    decodeOpts.inPreferredConfig = Bitmap.Config.RGB_565;
                    decodeOpts.inDither = true;
                    bmp = BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), decodeOpts);
                } else if (thumbFile.exists()) {
                    thumbFile.delete();
                }
                if (bmp == null) {
                    HttpURLConnection con = null;
                    try {
                        con = (HttpURLConnection) new URL(host.normalizeHttpsUrl(optimizedThumb)).openConnection();
                        con.setConnectTimeout(host.thumbConnectTimeoutMs());
                        con.setReadTimeout(host.thumbReadTimeoutMs());
                        con.setUseCaches(true);
                        con.setRequestProperty("User-Agent", "Mozilla/5.0");
                        try (InputStream is = con.getInputStream()) {
                            BitmapFactory.Options opts = new BitmapFactory.Options();
                            opts.inPreferredConfig = Bitmap.Config.RGB_565;
                            opts.inDither = true;
                            bmp = BitmapFactory.decodeStream(is, null, opts);
                        }
                    } finally {
                        if (con != null) con.disconnect();
                    }
                    if (bmp != null) {
                        // The download is re-encoded as JPEG at quality 90 rather than stored as
                        // fetched bytes. A failed write is only logged, and the bitmap is still
                        // used.
                        try (FileOutputStream fos = new FileOutputStream(thumbFile, false)) {
                            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        } catch (IOException e) {
                            host.logSoftFailure("thumb disk cache write", e);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure leaves bmp null. The waiters are still released below, so their
                // views are cleared instead of waiting forever.
                host.logSoftFailure("thumb fetch", e);
            }

            final Bitmap finalBitmap = bmp;
            if (finalBitmap != null) {
                host.thumbCachePut(optimizedThumb, finalBitmap);
            }

            ArrayList<WeakReference<ImageView>> waitersToNotify;
            synchronized (waiters) {
                // Removing the list ends merging for this URL. A request arriving after this point
                // finds no list and starts a new fetch, or hits the memory cache if the bitmap was
                // stored above.
                waitersToNotify = waiters.remove(optimizedThumb);
            }

            host.runOnUiThread(() -> {
                // If the activity is no longer active, the bitmap still sits in the memory cache,
                // but no view is updated.
                if (waitersToNotify == null || !host.isActivityActive()) return;
                for (WeakReference<ImageView> ref : waitersToNotify) {
                    ImageView waiter = ref.get();
                    if (waiter == null) continue;
                    Object tag = waiter.getTag();
                    if (!(tag instanceof String) || !optimizedThumb.equals(tag)) continue;
                    if (finalBitmap == null) {
                        waiter.setImageDrawable(null);
                    } else {
                        waiter.setImageBitmap(finalBitmap);
                    }
                }
            });
        });
    }
}
