/*
 * Persists lists of VideoItem under three subdirectories of a root: home feed, search queries and
 * related videos, each with its own maximum age. Each key is hashed with SHA-256 into a file name,
 * and a file holds one item per line as five tab-separated, URI-encoded fields. Reads delete and
 * ignore expired or unreadable files. Writes go through a synced temporary file that is renamed
 * over the target. Looking up a subdirectory also trims it to the newest maxFilesPerDir files, at
 * most once a minute per subdirectory.
 */
package com.prinevik.app;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

class VideoCacheStore {

    private static final String TAG = "VideoCacheStore";

    private final File cacheRoot;
    private final int maxFilesPerDir;
    private final long homeFeedMaxAgeMs;
    private final long queryMaxAgeMs;
    private final long relatedMaxAgeMs;
    /**
     * Time of the last prune per subdirectory, in epoch milliseconds. It is a concurrent map
     * because cacheSubdir is not synchronized, unlike the read and write methods.
     */
    private final ConcurrentHashMap<String, Long> lastPruneTimestamps = new ConcurrentHashMap<>();

    VideoCacheStore(File cacheRoot, int maxFilesPerDir, long homeFeedMaxAgeMs,
                    long queryMaxAgeMs, long relatedMaxAgeMs) {
        this.cacheRoot = cacheRoot;
        this.maxFilesPerDir = maxFilesPerDir;
        this.homeFeedMaxAgeMs = homeFeedMaxAgeMs;
        this.queryMaxAgeMs = queryMaxAgeMs;
        this.relatedMaxAgeMs = relatedMaxAgeMs;
    }

    // ---- Public API (all synchronized for thread safety) ----

    synchronized ArrayList<VideoItem> readHomeFeed(String category) {
        // A null category is stored as "trending", so the two share one file.
        return readVideoItemsCache(videoItemsCacheFile("home_feed", normalizeCategory(category)), homeFeedMaxAgeMs);
    }

    synchronized void writeHomeFeed(String category, List<VideoItem> items) {
        writeVideoItemsCache(videoItemsCacheFile("home_feed", normalizeCategory(category)), items);
    }

    synchronized ArrayList<VideoItem> readQueryDisk(String queryKey) {
        return readVideoItemsCache(videoItemsCacheFile("query_cache", queryKey), queryMaxAgeMs);
    }

    synchronized void writeQueryDisk(String queryKey, List<VideoItem> items) {
        writeVideoItemsCache(videoItemsCacheFile("query_cache", queryKey), items);
    }

    synchronized ArrayList<VideoItem> readRelatedDisk(String relatedKey) {
        return readVideoItemsCache(videoItemsCacheFile("related_cache", relatedKey), relatedMaxAgeMs);
    }

    synchronized void writeRelatedDisk(String relatedKey, List<VideoItem> items) {
        writeVideoItemsCache(videoItemsCacheFile("related_cache", relatedKey), items);
    }

    /**
     * Creates the directory on demand and prunes it when more than 60 s have passed since the last
     * prune of that name. The first call for a name always prunes, since the default timestamp is
     * 0.
     */
    File cacheSubdir(String name) {
        File d = new File(cacheRoot, name);
        if (!d.exists()) d.mkdirs();
        long now = System.currentTimeMillis();
        long last = lastPruneTimestamps.getOrDefault(name, 0L);
        if (now - last > 60_000L) {
            lastPruneTimestamps.put(name, now);
            pruneCacheDir(d, maxFilesPerDir);
        }
        return d;
    }

    /**
     * Returns 64 lowercase hex characters from the 32-byte digest; %02x prints a negative byte
     * unsigned, so -1 becomes "ff". If the digest cannot be created, the key's hashCode in hex is
     * used, and a null key maps to the literal "null".
     */
    String digestKey(String key) {
        if (key == null) return "null";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        } catch (Exception ignored) {
            return Integer.toHexString(key.hashCode());
        }
    }

    // ---- Private helpers ----

    private String normalizeCategory(String category) {
        return category == null ? "trending" : category;
    }

    private File videoItemsCacheFile(String cacheSubdir, String keyRaw) {
        return new File(cacheSubdir(cacheSubdir), digestKey(keyRaw) + ".txt");
    }

    /**
     * Sorts by last-modified time, oldest first, and deletes the surplus: with maxFiles 50 and 53
     * entries, the three oldest go. Every entry counts, leftover .tmp files included, and a delete
     * that throws is only logged.
     */
    private void pruneCacheDir(File dir, int maxFiles) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || files.length <= maxFiles) return;
        ArrayList<File> all = new ArrayList<>();
        Collections.addAll(all, files);
        Collections.sort(all, Comparator.comparingLong(File::lastModified));
        int extra = all.size() - maxFiles;
        for (int i = 0; i < extra; i++) {
            try {
                //noinspection ResultOfMethodCallIgnored
                all.get(i).delete();
            } catch (Exception e) {
                Log.w(TAG, "prune failed", e);
            }
        }
    }

    private boolean isCacheFresh(File file, long maxAgeMs) {
        if (file == null || !file.exists()) return false;
        // The age limit is inclusive: with maxAgeMs 600000, a file modified exactly 10 minutes ago
        // is still fresh.
        return (System.currentTimeMillis() - file.lastModified()) <= maxAgeMs;
    }

    private ArrayList<VideoItem> readVideoItemsCache(File file, long maxAgeMs) {
        if (!isCacheFresh(file, maxAgeMs)) {
            if (file != null && file.exists()) //noinspection ResultOfMethodCallIgnored
                file.delete();
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            String content = readAllUtf8(in);
            ArrayList<VideoItem> out = new ArrayList<>();
            // An empty file yields an empty list, not null, so a cached empty result differs from
            // a miss. Lines with fewer than four fields are skipped, and a missing fifth field
            // becomes an empty duration.
            for (String line : content.split("\n")) {
                if (line == null || line.trim().isEmpty()) continue;
                String[] p = line.split("\t", -1);
                if (p.length < 4) continue;
                out.add(new VideoItem(
                        Uri.decode(p[0]), Uri.decode(p[1]),
                        Uri.decode(p[2]), Uri.decode(p[3]),
                        p.length >= 5 ? Uri.decode(p[4]) : ""
                ));
            }
            return out;
        } catch (IOException e) {
            // Going over the 2 MB limit in readAllUtf8 also lands here, so an oversized file is
            // deleted as well as skipped.
            Log.w(TAG, "read failed", e);
            if (file != null && file.exists()) //noinspection ResultOfMethodCallIgnored
                file.delete();
            return null;
        }
    }

    private void writeVideoItemsCache(File file, List<VideoItem> items) {
        if (file == null || items == null) return;
        StringBuilder sb = new StringBuilder();
        for (VideoItem v : items) {
            // Items without a url are dropped. URI-encoding escapes tabs and newlines inside
            // fields, so they cannot break the line format.
            if (v == null || v.url == null || v.url.isEmpty()) continue;
            sb.append(Uri.encode(v.name == null ? "" : v.name)).append('\t')
                    .append(Uri.encode(v.meta == null ? "" : v.meta)).append('\t')
                    .append(Uri.encode(v.url)).append('\t')
                    .append(Uri.encode(v.thumb == null ? "" : v.thumb)).append('\t')
                    .append(Uri.encode(v.duration == null ? "" : v.duration))
                    .append("\n");
        }
        // Write to a temp file, then rename over the target.
        // If rename fails, fall back to a direct write.
        File tmpFile = new File(file.getParentFile(), file.getName() + ".tmp");
        // Syncing before the rename puts the contents on disk before the file takes the target's
        // name. On a write failure the temp file is removed and the previous cache file is kept.
        try (FileOutputStream out = new FileOutputStream(tmpFile, false)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            out.getFD().sync();
        } catch (IOException e) {
            Log.w(TAG, "write failed", e);
            tmpFile.delete();
            return;
        }
        // Rename — best-effort
        if (!tmpFile.renameTo(file)) {
            // Rename failed — delete target then rename
            file.delete();
            if (!tmpFile.renameTo(file)) {
                // Ultimate fallback: write directly
                Log.w(TAG, "rename failed, falling back to direct write");
                tmpFile.delete();
                try (FileOutputStream out = new FileOutputStream(file, false)) {
                    out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    out.getFD().sync();
                } catch (IOException e2) {
                    Log.w(TAG, "direct write failed", e2);
                }
            }
        }
    }

    private static String readAllUtf8(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            // Caps the content at 2 MB (2,097,152 bytes). The check runs before each append, so a
            // file of exactly 2 MB still passes.
            if (bo.size() + n > 2 * 1024 * 1024) {
                throw new IOException("Cache file exceeds 2 MB limit");
            }
            bo.write(b, 0, n);
        }
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }
}
