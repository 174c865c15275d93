/*
 * Byte sizes are scaled in steps of 1024, and metadata lookups never throw but return the caller's
 * fallback instead.
 */
package com.prinevik.app;

import android.media.MediaMetadataRetriever;

/**
 * Pure static helpers: byte/label formatting and MediaMetadataRetriever safeMeta.
 */
final class TextUtils {
    private TextUtils() {}

    /**
     * Example: 1536 gives "1.5 KB". Values below 1024, negatives included, print raw as "N B".
     */
    static String formatBytes(long b) {
        if (b < 1024) return b + " B";
        if (b < 1024 * 1024) return String.format("%.1f KB", b / 1024.0);
        if (b < 1024L * 1024 * 1024) return String.format("%.1f MB", b / 1024.0 / 1024.0);
        return String.format("%.2f GB", b / 1024.0 / 1024.0 / 1024.0);
    }

    /**
     * The third element is read as a height: {_, _, 720} gives "720p MP4". Null, too-short or
     * non-positive input gives "Video MP4".
     */
    static String buildVideoLabel(long[] formatInfo) {
        int h = formatInfo != null && formatInfo.length >= 3 ? (int) formatInfo[2] : 0;
        if (h > 0) return h + "p MP4";
        return "Video MP4";
    }

    static String safeMeta(MediaMetadataRetriever r, int id, String fallback) {
        try {
            String v = r == null ? null : r.extractMetadata(id);
            return v == null || v.isEmpty() ? fallback : v;
        } catch (Exception ignored) {
            return fallback;
        }
    }
}
