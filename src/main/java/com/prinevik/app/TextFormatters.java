/*
 * Formats numbers for display: seconds as clock-style durations, view counts with K/M/B suffixes,
 * and string lists joined with null or empty entries dropped. Non-positive numbers yield an empty
 * string.
 */
package com.prinevik.app;

final class TextFormatters {
    private TextFormatters() {}

    /**
     * Example: 3725 gives h=1, m=125/60=2, s=5, so "1:02:05"; 125 gives "2:05", with no hour
     * field.
     */
    static String formatDuration(long totalSec) {
        if (totalSec <= 0) return "";
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        if (h > 0) return String.format(java.util.Locale.US, "%d:%02d:%02d", h, m, s);
        return String.format(java.util.Locale.US, "%d:%02d", m, s);
    }

    static String formatViews(long viewCount) {
        if (viewCount <= 0) return "";
        if (viewCount >= 1_000_000_000L) return String.format(java.util.Locale.US, "%.1fB views", viewCount / 1e9f);
        if (viewCount >= 1_000_000L) return String.format(java.util.Locale.US, "%.1fM views", viewCount / 1e6f);
        if (viewCount >= 1_000L) return String.format(java.util.Locale.US, "%.1fK views", viewCount / 1e3f);
        return viewCount + " views";
    }

    /**
     * For ["a", "", null, "b"] and ", " this yields "a, b".
     */
    static String join(java.util.List<String> values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (v == null || v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(v);
        }
        return sb.toString();
    }
}
