package com.prinevik.app;

import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Concrete implementation VideoRepository: cache logic untuk query + related results.
 *
 * Komponen:
 *  - {@link VideoCacheStore} — persistence layer (disk)
 *  - Per-instance LRU memory cache untuk query dan related results
 *
 * Threading contract:
 *  - Cache getters (getCachedQueryResults, getCachedRelatedResults) =
 *    thread-safe via internal lock; disk read sebaiknya dari worker thread.
 *  - Cache writers = thread-safe.
 */
class VideoRepositoryImpl implements VideoRepository {

    // Persistence layer untuk home feed + cache disk.
    private final VideoCacheStore cacheStore;

    // Lock buat guard akses ke query/related result cache (per-instance memory).
    // Selalu pakai write lock karena get() di LinkedHashMap access-order juga
    // mengubah urutan entry.
    private final ReadWriteLock cacheLock = new ReentrantReadWriteLock();

    // Per-instance memory cache untuk cache key yang sama (dedup pass dalam sesi).
    // Pakai LinkedHashMap dengan access-order + maxSize eviction manual supaya
    // tidak unbounded heap-growth.
    private final LinkedHashMap<String, ArrayList<VideoItem>> queryResultCache;
    private final LinkedHashMap<String, ArrayList<VideoItem>> relatedResultCache;

    // Batas ukuran memory cache, diterima lewat ctor.
    private final int queryMemSize;
    /**
     * A size of zero or less evicts right after every put, so that cache never holds an entry.
     */
    private final int relatedMemSize;

    // Max item stored per cache entry — cap biar tidak boros IO/disk.
    private static final int MAX_CACHE_ENTRY_SIZE = 200;

    VideoRepositoryImpl(VideoCacheStore cacheStore, int queryMemSize, int relatedMemSize) {
        this.cacheStore = cacheStore;
        this.queryMemSize = queryMemSize;
        this.relatedMemSize = relatedMemSize;
        // Access order makes get() reorder entries. With a size of 3, a fourth put evicts the
        // entry least recently read or written.
        this.queryResultCache = new LinkedHashMap<String, ArrayList<VideoItem>>(queryMemSize, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, ArrayList<VideoItem>> eldest) {
                return size() > queryMemSize;
            }
        };
        this.relatedResultCache = new LinkedHashMap<String, ArrayList<VideoItem>>(relatedMemSize, 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<String, ArrayList<VideoItem>> eldest) {
                return size() > relatedMemSize;
            }
        };
    }

    /* Home Feed APIs (delegate ke cacheStore) */
    @Override
    public ArrayList<VideoItem> readHomeFromCache(String feedSource) {
        return cacheStore.readHomeFeed(feedSource);
    }
    @Override
    public void writeHomeToCache(String feedSource, List<VideoItem> videos) {
        cacheStore.writeHomeFeed(feedSource, videos);
    }

    /* Query Result Cache */

    /**
     * Return cached result untuk cache key, atau null kalau belum ada.
     * Check memory dulu (per-instance LRU), fallback ke disk cache.
     * Thread-safe. Sebaiknya dipanggil dari worker thread, bukan main thread;
     * kalau dari main thread akan log warning.
     *
     * @param cacheKey Format: "normalizedQuery|rotation|normalizedIntent|contextTokens",
     *                 lihat buildQueryCacheKey.
     * @return ArrayList<VideoItem> atau null.
     */
    ArrayList<VideoItem> getCachedQueryResults(String cacheKey) {
        // Safety guard: log warning kalau disk read dipanggil dari main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // This only warns. The disk read below still runs on the calling thread.
            Log.w("PrineVik", "getCachedQueryResults called on main thread for key=" + cacheKey);
        }
        // Memory first — fast, no IO.
        cacheLock.writeLock().lock();
        try {
            ArrayList<VideoItem> mem = queryResultCache.get(cacheKey);
            // Hand out a copy so callers can modify it without touching the cached list.
            if (mem != null) return new ArrayList<>(mem);
        } finally {
            cacheLock.writeLock().unlock();
        }
        // Disk fallback — this call does IO.
        ArrayList<VideoItem> disk = cacheStore.readQueryDisk(cacheKey);
        if (disk == null) return null;
        // Store back ke memory biar panggilan berikutnya hit cepat.
        cacheLock.writeLock().lock();
        try {
            // Double-check supaya tidak overwrite kalau dua thread disk-load bareng.
            ArrayList<VideoItem> again = queryResultCache.get(cacheKey);
            // Another thread stored this key meanwhile. Its entry wins, so the map keeps a single
            // value per key.
            if (again != null) return new ArrayList<>(again);
            // The map stores one copy and the caller gets another, so neither side shares a list
            // with the other.
            queryResultCache.put(cacheKey, new ArrayList<>(disk));
        } finally {
            cacheLock.writeLock().unlock();
        }
        return new ArrayList<>(disk);
    }

    /**
     * Simpan hasil fetch ke cache (memory + disk), maksimal MAX_CACHE_ENTRY_SIZE item.
     */
    void putCachedQueryResults(String cacheKey, ArrayList<VideoItem> results) {
        // Null or empty results are never stored, so an empty fetch stays a miss and returns null
        // next time.
        if (results == null || results.isEmpty()) return;
        // For example, 250 results keep only the first 200, both on disk and in memory.
        ArrayList<VideoItem> capped = results.size() > MAX_CACHE_ENTRY_SIZE
                ? new ArrayList<>(results.subList(0, MAX_CACHE_ENTRY_SIZE))
                : new ArrayList<>(results);
        // Disk is written first and outside the lock. `capped` is a fresh list, so later changes
        // by the caller don't reach the cache.
        cacheStore.writeQueryDisk(cacheKey, capped);
        cacheLock.writeLock().lock();
        try {
            queryResultCache.put(cacheKey, capped);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /* Related Result Cache */
    // Sama pattern dengan query cache, pakai map dan disk store sendiri.

    ArrayList<VideoItem> getCachedRelatedResults(String cacheKey) {
        // Same flow as getCachedQueryResults, without the main-thread warning.
        cacheLock.writeLock().lock();
        try {
            ArrayList<VideoItem> mem = relatedResultCache.get(cacheKey);
            if (mem != null) return new ArrayList<>(mem);
        } finally {
            cacheLock.writeLock().unlock();
        }
        ArrayList<VideoItem> disk = cacheStore.readRelatedDisk(cacheKey);
        if (disk == null) return null;
        cacheLock.writeLock().lock();
        try {
            ArrayList<VideoItem> again = relatedResultCache.get(cacheKey);
            if (again != null) return new ArrayList<>(again);
            relatedResultCache.put(cacheKey, new ArrayList<>(disk));
        } finally {
            cacheLock.writeLock().unlock();
        }
        return new ArrayList<>(disk);
    }

    void putCachedRelatedResults(String cacheKey, ArrayList<VideoItem> results) {
        if (results == null || results.isEmpty()) return;
        ArrayList<VideoItem> capped = results.size() > MAX_CACHE_ENTRY_SIZE
                ? new ArrayList<>(results.subList(0, MAX_CACHE_ENTRY_SIZE))
                : new ArrayList<>(results);
        cacheStore.writeRelatedDisk(cacheKey, capped);
        cacheLock.writeLock().lock();
        try {
            relatedResultCache.put(cacheKey, capped);
        } finally {
            cacheLock.writeLock().unlock();
        }
    }

    /* Query cache helpers — build key + lookup */

    /** Lookup cached results buat user query + intent state sekarang. Delegate
     *  ke getCachedQueryResults dengan key dari buildQueryCacheKey. */
    ArrayList<VideoItem> cachedSearchItemsFor(String query, int rotation, List<String> queryContextTokens, String queryIntent) {
        return getCachedQueryResults(buildQueryCacheKey(query, rotation, queryContextTokens, queryIntent));
    }

    /** Build query cache key.
     *  Format: "normalizedQuery|rotation|normalizedIntent|contextTokens". */
    String buildQueryCacheKey(String query, int rotation, List<String> queryContextTokens, String queryIntent) {
        // Example: query "Lagu Baru!", rotation 2, null intent and tokens [lagu, baru] give "lagu
        // baru|2||lagu,baru". Token order changes the key.
        String q = normalizeText(query);
        return q + "|" + rotation + "|" + normalizeText(queryIntent) + "|" + join(queryContextTokens, ",");
    }

    /** Extract context token dari query untuk buildQueryCacheKey. Return lowercase
     *  word list yang length >= 3 + bukan number, tanpa duplikat. */
    List<String> queryContextTokens(String query) {
        // Insertion order plus de-duplication keep the key stable for the same query text.
        LinkedHashSet<String> tokens = new LinkedHashSet<>();
        // Brackets are stripped before normalizeText turns them into spaces. The noise words match
        // anywhere, even inside longer words. "Video Klip (Live) [HD] official" becomes "Klip".
        String cleaned = cleanQuery(query);
        String normalized = normalizeText(cleaned);
        if (normalized.isEmpty()) return new ArrayList<>();
        for (String token : normalized.split("\\s+")) {
            // "ab" is dropped for being shorter than 3, "123" for being all digits, and "abc1" is
            // kept.
            if (token.length() >= 3 && !token.matches("\\d+")) tokens.add(token);
        }
        return new ArrayList<>(tokens);
    }

    /** Return query string yang ditambah rotation token buat paging variety.
     *  pageIndex <= 0 → query asli; selain itu token dipilih modulo 8. */
    String queryForPage(String query, int pageIndex) {
        // Page 1 adds "viral", page 7 "official", page 8 wraps to "terbaru". Index 0 is reached
        // only from page 8 onward.
        if (pageIndex <= 0) return query;
        String[] rotation = {"terbaru", "viral", "populer", "rekomendasi", "indonesia", "live", "album", "official"};
        String extra = rotation[Math.abs(pageIndex) % rotation.length];
        return query + " " + extra;
    }

    private static String normalizeText(String value) {
        if (value == null) return "";
        // Locale.US keeps lowercasing independent of the device locale. Any character outside a-z,
        // 0-9 and space, accented letters included, becomes a space.
        return value.toLowerCase(Locale.US)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /** Strip bracketed tokens and known noise words, collapse whitespace — leaves
     *  just meaningful query terms for tokenization. */
    private static String cleanQuery(String value) {
        if (value == null) return "";
        return value.replaceAll("\\[[^\\]]*\\]", " ")
                .replaceAll("\\([^\\)]*\\)", " ")
                .replaceAll("(?i)official|video|lyrics|lirik|full|hd|4k", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    private static String join(List<String> values, String delimiter) {
        if (values == null || values.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) sb.append(delimiter);
            sb.append(values.get(i));
        }
        return sb.toString();
    }

}
