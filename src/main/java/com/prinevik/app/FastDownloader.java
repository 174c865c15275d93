/*
 * Downloads a URL to a local file over HttpURLConnection. It first sends a HEAD request, plus a
 * one-byte Range probe when needed, to learn the size, content type and range support. When ranges
 * work, the body exceeds 1 MiB and more than one chunk is requested, it splits the body into byte
 * ranges fetched on a thread pool into ".partN" files, then checks and joins them; otherwise it
 * streams one connection into a ".tmp" file and moves it into place. The instance flags cancelled,
 * userCancelled and paused are shared with every worker thread and polled after each buffer read.
 * Each attempt ends with onComplete or onError on the listener; downloadWithSequentialFallback
 * adds one single-connection retry after a failure.
 */
package com.prinevik.app;

import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

class FastDownloader {
    private static final String TAG = "FastDL";
    private static volatile File debugDir;
    /**
     * Default chunk count for both public entry points, and also the thread pool size in chunked
     * mode.
     */
    private static final int PARALLEL_CHUNKS = 4;
    /**
     * Buffer size used for network reads, the part merge and the copy fallback in moveFile.
     */
    private static final int BUFFER_SIZE = 32768;
    /**
     * Also used as the read timeout for the HEAD request and the range probe, which read no body.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Per-read timeout for body transfers; it is what ends a stalled chunk, because the chunked
     * latch wait has no limit of its own.
     */
    private static final int READ_TIMEOUT_MS = 60000;
    /**
     * Volatile so pool threads see it; checked after every buffer read, set by cancel() or by an
     * interrupt of the chunked wait, and cleared again before the fallback retry.
     */
    private volatile boolean cancelled;
    private volatile boolean userCancelled;
    /** Temporary pause. Download thread blocks — same HttpURLConnection continues on Resume. */
    private volatile boolean paused;

    /**
     * userCancelled blocks the single-connection retry. cancelled alone is also set internally on
     * an interrupt.
     */
    void cancel() { userCancelled = true; cancelled = true; }
    boolean isCancelled() { return cancelled; }

    /** Pause download — blocked on read until resume() or cancel(). */
    void pause() { paused = true; }

    /**
     * Clears the flag only; a thread blocked in awaitIfPaused notices within one 200 ms poll.
     */
    void resume() { paused = false; }

    boolean isPaused() { return paused; }

    /**
     * Polls every 200 ms instead of waiting on a monitor, so pause and resume need no locking. It
     * returns on resume, on cancel or on interrupt. On InterruptedException it restores the
     * interrupt flag and breaks, because the loop condition then sees the flag and each further
     * sleep would throw at once.
     */
    private void awaitIfPaused() {
        while (paused && !cancelled && !Thread.currentThread().isInterrupted()) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    /**
     * In chunked mode onProgress is called from several pool threads at once, so the values may
     * arrive slightly out of order; onComplete and onError come from the thread that called
     * download.
     */
    interface ProgressListener {
        void onProgress(long downloadedBytes, long totalBytes, long speedBytesPerSec);
        void onComplete(File file);
        void onError(String error);
    }

    /**
     * Uses the default chunk count and makes no retry on failure.
     */
    void download(String url, File dest, Map<String, String> extraHeaders, ProgressListener listener) {
        download(url, dest, extraHeaders, listener, PARALLEL_CHUNKS);
    }

    /**
     * Try chunked download first; if that fails, retry once with a single connection.
     */
    void downloadWithSequentialFallback(String url, File dest,
            Map<String, String> extraHeaders, ProgressListener listener) {
        // Lets only the first error start a retry; the retry reports straight to the caller's
        // listener, so its own errors bypass this wrapper.
        final AtomicBoolean sequentialRetried = new AtomicBoolean(false);
        ProgressListener wrapped = new ProgressListener() {
            @Override public void onProgress(long downloaded, long total, long speed) {
                if (listener != null) listener.onProgress(downloaded, total, speed);
            }
            @Override public void onComplete(File file) {
                if (listener != null) listener.onComplete(file);
            }
            @Override public void onError(String error) {
                // A user cancel is forwarded as an error with no retry.
                if (userCancelled || !sequentialRetried.compareAndSet(false, true)) {
                    if (listener != null) listener.onError(error);
                    return;
                }
                // An interrupt of the chunked wait sets cancelled on this instance, so it must be
                // cleared first. Otherwise the single-connection retry would stop at its first
                // read. Pause is reset too, so the retry does not block.
                cancelled = false;
                paused = false;
                // Removes the destination and every sibling whose name starts with the destination
                // name plus ".part", so the retry starts from an empty state.
                if (dest != null && dest.exists()) dest.delete();
                if (dest != null && dest.getParentFile() != null) {
                    File parent = dest.getParentFile();
                    String prefix = dest.getName() + ".part";
                    File[] parts = parent.listFiles((dir, name) -> name.startsWith(prefix));
                    if (parts != null) {
                        for (File p : parts) {
                            if (p.exists()) p.delete();
                        }
                    }
                }
                Log.w(TAG, "Parallel download failed, retrying single connection: " + error);
                // A chunk count of 1 fails both the probe and the chunked conditions, so the retry
                // always takes the sequential path, after repeating HEAD and the storage check. It
                // runs synchronously inside this onError, so it finishes before the first download
                // call returns.
                download(url, dest, extraHeaders, listener, 1);
            }
        };
        download(url, dest, extraHeaders, wrapped, PARALLEL_CHUNKS);
    }

    /**
     * Blocks the calling thread for the whole transfer: it validates input, sends HEAD, rejects
     * non-media types, probes ranges, checks free space and then picks chunked or sequential.
     */
    void download(String url, File dest, Map<String, String> extraHeaders, ProgressListener listener, int parallelChunks) {
        if (url == null || url.isEmpty()) {
            if (listener != null) listener.onError("URL kosong");
            return;
        }
        if (dest == null) {
            if (listener != null) listener.onError("File tujuan tidak valid");
            return;
        }

        // A null map selects the default browser-like headers; an empty map sends no extra
        // headers.
        Map<String, String> headers = extraHeaders != null ? extraHeaders : youtubeHeaders();
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();

        // 1. HEAD untuk FILE SIZE
        long totalSize = -1;
        boolean supportsRange = false;
        String serverContentType = null;
        HttpURLConnection conn = null;
        // A failed HEAD is only logged; totalSize stays -1 and supportsRange false, so the probe
        // is skipped and the sequential path is taken.
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(CONNECT_TIMEOUT_MS);
            for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            int code = conn.getResponseCode();
            // Other status codes leave the defaults in place; the sequential GET later reports its
            // own code.
            if (code == 200 || code == 206) {
                totalSize = contentLength(conn);
                // Only the value "bytes" counts; a missing header or "none" leaves the decision to
                // the probe below.
                supportsRange = "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"));
                serverContentType = conn.getContentType();
            }
        } catch (Exception e) {
            Log.w(TAG, "HEAD failed: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }

        // Tolak respons non-media (mis. halaman error text/html).
        if (serverContentType != null && isNonMediaContentType(serverContentType)) {
            String msg = "Server mengembalikan Content-Type tidak valid: " + serverContentType
                    + " (kemungkinan URL 404/error)";
            Log.w(TAG, msg);
            if (listener != null) listener.onError(msg);
            return;
        }

        // Probe Range jika HEAD tidak mengiklankan Accept-Ranges.
        if (!supportsRange && totalSize > 1024 * 1024 && parallelChunks > 1) {
            supportsRange = probeRangeSupport(url, headers);
        }

        Log.d(TAG, "HEAD: size=" + totalSize + " range=" + supportsRange + " url=" + safeDebugUrl(url));

        // 2. CEK STORAGE
        if (totalSize > 0 && dest != null) {
            File f = dest.getParentFile();
            if (f != null) {
                try {
                    StatFs sf = new StatFs(f.getAbsolutePath());
                    long free = sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
                    if (free < (long) (totalSize * 1.05)) {
                        String msg = "Penyimpanan tidak cukup: butuh " + (totalSize/1024/1024) + " MB, tersedia " + (free/1024/1024) + " MB";
                        Log.w(TAG, msg);
                        if (listener != null) listener.onError(msg);
                        return;
                    }
                } catch (Throwable ignored) {}
            }
        }

        // 3. CHUNKED jika: range OK + file besar + parallel enabled
        if (supportsRange && totalSize > 1024 * 1024 && parallelChunks > 1) {
            downloadChunked(url, dest, totalSize, headers, listener, parallelChunks);
        } else {
            Log.d(TAG, "Fallback single-conn: range=" + supportsRange + " size=" + totalSize);
            downloadSequential(url, dest, headers, listener, totalSize);
        }
    }

    /**
     * Uses ceiling division so the chunks cover every byte. Example: 10,000,001 bytes in 4 chunks
     * gives chunkSize 2,500,001 and ranges 0-2500000, 2500001-5000001, 5000002-7500002 and
     * 7500003-10000000, the last being 2,499,998 bytes.
     */
    private void downloadChunked(String url, File dest, long totalSize, Map<String, String> headers, ProgressListener listener, int chunks) {
        long chunkSize = (totalSize + chunks - 1) / chunks;
        Log.d(TAG, "Chunked: " + chunks + "x" + (chunkSize/1024) + "KB, total=" + (totalSize/1024) + "KB");

        File dir = dest.getParentFile();
        File[] partFiles = new File[chunks];
        for (int i = 0; i < chunks; i++) partFiles[i] = new File(dir, dest.getName() + ".part" + i);

        // Shared byte count across all chunks, used for progress and speed.
        AtomicLong downloaded = new AtomicLong(0);
        AtomicBoolean failed = new AtomicBoolean(false);
        // Keeps only the first chunk's error, since compareAndSet ignores later ones.
        AtomicReference<String> errMsg = new AtomicReference<>(null);
        // Counted down in each task's finally, so the wait ends even when tasks throw.
        CountDownLatch latch = new CountDownLatch(chunks);
        long start = System.currentTimeMillis();
        // Each worker registers its connection here so this thread can disconnect any still open
        // after the wait.
        ConcurrentLinkedQueue<HttpURLConnection> activeConns = new ConcurrentLinkedQueue<>();
        ExecutorService executor = Executors.newFixedThreadPool(chunks);

        for (int i = 0; i < chunks; i++) {
            final int idx = i;
            final long offset = i * chunkSize;
            final long end = Math.min(offset + chunkSize - 1, totalSize - 1);
            executor.execute(() -> {
                try {
                    // A failed chunk does not stop the others; they run to their own end or until
                    // cancel, and the latch waits for all of them.
                    downloadRange(url, partFiles[idx], offset, end, headers, downloaded, totalSize, listener, start, activeConns);
                } catch (Exception e) {
                    failed.set(true);
                    String m = e.getMessage();
                    errMsg.compareAndSet(null, "Chunk " + idx + ": " + (m != null && !m.isEmpty() ? m : e.getClass().getSimpleName()));
                } finally {
                    latch.countDown();
                }
            });
        }

        try {
            // No overall limit: a pause may last any time, and each read has its own timeout.
            latch.await();
        } catch (InterruptedException e) {
            // Setting the instance flag makes the workers throw at their next read.
            cancelled = true;
            failed.compareAndSet(false, true);
            errMsg.compareAndSet(null, "Interrupted");
        }
        // shutdownNow interrupts any workers still running, and disconnect ends reads blocked on
        // the network; after a normal wait all tasks have already finished.
        executor.shutdownNow();
        for (HttpURLConnection c : activeConns) {
            try {
                c.disconnect();
            } catch (Throwable ignored) {
            }
        }
        activeConns.clear();

        // Jangan gabungkan / lanjut jika ada satu chunk gagal atau dibatalkan.
        if (failed.get() || cancelled) {
            cleanup(partFiles);
            String err = errMsg.get() != null ? errMsg.get() : "Download dibatalkan";
            writeDebug(dest.getParentFile(), url, err, totalSize);
            if (listener != null) listener.onError(err);
            return;
        }

        // MERGE
        String mergeErr = mergeChunks(partFiles, dest, chunkSize, totalSize);
        if (mergeErr != null || !validateCompleteFile(dest, totalSize)) {
            cleanup(partFiles);
            if (dest.exists()) dest.delete();
            String msg = mergeErr != null ? mergeErr : "Validasi file gagal";
            if (listener != null) listener.onError("Download tidak lengkap: " + msg);
            return;
        }
        // Parts are deleted only after the merged file has passed validation.
        cleanup(partFiles);

        Log.d(TAG, "Chunked complete: " + dest.getName());
        if (listener != null) listener.onComplete(dest);
    }

    /**
     * Signals failure only by throwing; downloadChunked records the message and counts the latch.
     */
    private void downloadRange(String url, File partFile, long rangeStart, long rangeEnd, Map<String, String> headers, AtomicLong downloaded, long totalSize, ProgressListener listener, long startTime, ConcurrentLinkedQueue<HttpURLConnection> activeConns) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (activeConns != null) activeConns.add(conn);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // Set before the extra headers, so a Range key in the headers map would replace it.
            conn.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
            for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());

            int code = conn.getResponseCode();
            Log.d(TAG, "chunk " + rangeStart + "-" + rangeEnd + " HTTP " + code + " url=" + safeDebugUrl(url));
            // 206 wajib: 200 penuh bisa jadi error HTML / body salah untuk potongan Range.
            if (code != 206) throw new Exception("HTTP " + code);

            // Range ends are inclusive: 0-2500000 expects 2,500,001 bytes. The value -1 turns the
            // length check off.
            long expectedBytes = (rangeEnd >= rangeStart) ? (rangeEnd - rangeStart + 1) : -1L;
            long readBytes = 0L;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(partFile)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int len;
                while ((len = in.read(buf)) != -1) {
                    // Cancel is checked both before and after the pause wait, so a cancel during a
                    // pause stops without writing the buffer already read.
                    if (cancelled) throw new Exception("Cancelled");
                    awaitIfPaused();
                    if (cancelled) throw new Exception("Cancelled");
                    out.write(buf, 0, len);
                    readBytes += len;
                    // Speed is the total across all chunks over the time since the chunked start:
                    // 5,000,000 bytes after 2,000 ms gives 2,500,000 bytes per second.
                    long curr = downloaded.addAndGet(len);
                    if (listener != null) {
                        long elapsed = System.currentTimeMillis() - startTime;
                        listener.onProgress(curr, totalSize, elapsed > 0 ? (curr * 1000) / elapsed : 0);
                    }
                }
            }

            // Server bisa menutup stream lebih awal; part harus tepat sebesar range yang diminta.
            if (expectedBytes > 0 && readBytes != expectedBytes) {
                throw new Exception("Chunk tidak lengkap " + readBytes + "/" + expectedBytes);
            }
        } finally {
            // The connection stays in activeConns until downloadChunked clears the queue.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Streams into a ".tmp" sibling and moves it over dest only after the checks pass, so dest
     * never holds a partial body from this path.
     */
    private void downloadSequential(String url, File dest, Map<String, String> headers, ProgressListener listener, long totalSize) {
        File tmp = new File(dest.getParentFile(), dest.getName() + ".tmp");
        HttpURLConnection conn = null;
        long expectedSize = totalSize;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());

            int code = conn.getResponseCode();
            // 206 is accepted as well, which covers a Range header supplied in the headers map.
            if (code != 200 && code != 206) {
                if (listener != null) listener.onError("HTTP " + code);
                return;
            }
            // The HEAD size is preferred; if HEAD gave -1, the GET's Content-Length is used, and
            // if that is also missing the size stays -1, meaning unknown.
            long contentLen = totalSize > 0 ? totalSize : contentLength(conn);
            expectedSize = contentLen;
            long downloaded = 0;
            long start = System.currentTimeMillis();
            boolean endOfStream;
            boolean complete;

            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Breaks instead of throwing, leaving the completion decision to the code
                    // after the loop.
                    if (cancelled) break;
                    awaitIfPaused();
                    if (cancelled) break;
                    out.write(buf, 0, n);
                    downloaded += n;
                    if (listener != null) {
                        long elapsed = System.currentTimeMillis() - start;
                        listener.onProgress(downloaded, contentLen, elapsed > 0 ? (downloaded * 1000) / elapsed : 0);
                    }
                }
                // True only when read returned -1; a cancel break leaves n positive.
                endOfStream = n == -1;
                // Dibatalkan di tengah stream tetap dianggap lengkap bila semua byte yang diharapkan sudah diterima.
                complete = (!endOfStream && downloaded == contentLen && contentLen > 0) || !cancelled;
            }
            // Tanpa panjang yang diketahui, akhir stream berarti selesai.
            if (endOfStream && contentLen <= 0) complete = true;

            // Success needs an exact size match (or at least 10 KiB when the size is unknown), an
            // ftyp check for muxed MP4 names such as "clip.mp4" but not "clip.video.mp4", and a
            // successful move.
            if ((complete || (!cancelled && contentLen > 0 && downloaded == contentLen))
                    && validateCompleteFile(tmp, contentLen)
                    && (!isLikelyMuxedMp4(dest.getName()) || looksLikeValidMuxedMp4(tmp))
                    && moveFile(tmp, dest)) {
                if (listener != null) {
                    listener.onComplete(dest);
                }
                return;
            }

            // A cancel that still counted as complete deletes a non-empty temp file and reports
            // the cancel.
            if (cancelled && complete) {
                if (tmp.exists() && tmp.length() > 0) {
                    tmp.delete();
                }
                if (listener != null) {
                    listener.onError("Download dibatalkan");
                }
                return;
            }

            // Any other failure drops the temp file and reports either the short byte count or a
            // save failure or cancel.
            tmp.delete();
            if (contentLen > 0 && downloaded != contentLen && !cancelled) {
                if (listener != null) {
                    listener.onError("Download tidak lengkap " + downloaded + "/" + contentLen);
                }
            } else if (listener != null) {
                listener.onError(!cancelled ? "Gagal menyimpan file" : "Download dibatalkan");
            }
        } catch (Exception e) {
            // Covers timeouts, I/O and URL errors; an empty message falls back to the exception's
            // simple class name.
            tmp.delete();
            writeDebug(dest.getParentFile(), url, e.getMessage(), expectedSize);
            String m = e.getMessage();
            if (m == null || m.isEmpty()) {
                m = e.getClass().getSimpleName();
            }
            if (listener != null) {
                listener.onError(m);
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * @return null jika OK, atau pesan alasan gagal (untuk logcat/UI).
     */
    private static String mergeChunks(File[] partFiles, File dest, long chunkSize, long totalSize) {
        // Validasi dulu: semua part harus ada & ukurannya sesuai.
        long sumParts = 0;
        // Checks every part before writing anything, so a bad part leaves dest untouched.
        for (int i = 0; i < partFiles.length; i++) {
            File f = partFiles[i];
            // Expected size of part i is the smaller of chunkSize and what remains: in the
            // 10,000,001-byte example, part 3 expects 10,000,001 - 7,500,003 = 2,499,998.
            long expect = Math.min(chunkSize, totalSize - i * chunkSize);
            sumParts += expect;
            // An empty part is rejected even where its expected size would also be positive.
            if (f == null || !f.exists() || f.length() == 0) {
                return "Chunk " + i + " missing atau kosong";
            }
            if (f.length() != expect) {
                return "Chunk " + i + " size=" + f.length() + " expected=" + expect;
            }
        }

        // Opening the stream truncates any existing dest, and the parts are appended in index
        // order.
        try (FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[BUFFER_SIZE];
            for (File f : partFiles) {
                try (InputStream in = new FileInputStream(f)) {
                    int len;
                    while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
                }
            }
            out.flush();
        } catch (Exception e) {
            return "Merge gagal: " + e.getClass().getSimpleName() + ": " + e.getMessage();
        }

        // Compares against the sum of expected sizes, which equals totalSize when the chunks cover
        // the whole body.
        long got = dest.length();
        if (got != sumParts) {
            return "Merge size mismatch: dest=" + got + " sum=" + sumParts;
        }
        return null;
    }

    /**
     * Deletion results are ignored; a part that cannot be deleted stays on disk.
     */
    private static void cleanup(File[] partFiles) {
        for (File f : partFiles) {
            if (f != null && f.exists()) f.delete();
        }
    }

    /**
     * Deletes an existing dest first, then tries a rename, and falls back to a byte copy when the
     * rename fails. A copy that succeeds but cannot delete the source still returns true. On a
     * copy error the partial dest is removed and src is kept.
     */
    private static boolean moveFile(File src, File dest) {
        if (src == null || dest == null || !src.exists()) return false;
        if (dest.exists() && !dest.delete()) return false;
        if (src.renameTo(dest)) return true;
        try (InputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buf)) != -1) out.write(buf, 0, len);
            out.flush();
            if (!src.delete()) {
                Log.w(TAG, "moveFile: src.delete() failed (non-fatal): " + src.getName());
            }
            return true;
        } catch (Exception e) {
            if (dest.exists()) dest.delete();
            Log.e(TAG, "Move fallback failed", e);
            return false;
        }
    }

    /**
     * With a known size, only exact equality passes. With an unknown size (0 or less), any file of
     * at least 10,240 bytes passes.
     */
    private static boolean validateCompleteFile(File file, long totalSize) {
        if (file == null || !file.exists()) return false;
        if (totalSize <= 0) {
            // Tanpa panjang yang diketahui: terima file asal tidak terlalu kecil.
            if (file.length() < 10 * 1024) {
                Log.w(TAG, "File too small without expected size: " + file.length());
                return false;
            }
            Log.w(TAG, "Accepting file with unknown expected size (weak heuristic): "
                    + file.getName() + " size=" + file.length());
            return true;
        }
        long actual = file.length();
        if (actual == totalSize) return true;
        Log.w(TAG, "Incomplete file " + file.getName() + " bytes=" + actual + "/" + totalSize);
        return false;
    }

    /** File .mp4/.m4v yang bukan stream terpisah .video./.audio. */
    private static boolean isLikelyMuxedMp4(String fileName) {
        // Lowercases with Locale.US so the device locale cannot change the suffix match;
        // "a.audio.m4v" and "a.video.mp4" count as separate streams and are excluded.
        if (fileName == null) return false;
        String lower = fileName.toLowerCase(Locale.US);
        if (!lower.endsWith(".mp4") && !lower.endsWith(".m4v")) return false;
        return !lower.contains(".video.") && !lower.contains(".audio.");
    }

    /**
     * Needs at least 24 bytes, but checks only bytes 4 to 7, which must spell "ftyp", the type
     * field of the first box in an ISO base media file.
     */
    private static boolean looksLikeValidMuxedMp4(File file) {
        if (file == null || !file.exists() || file.length() < 24) return false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            byte[] head = new byte[24];
            int n = raf.read(head);
            if (n < 24) return false;
            // Offset 4: "ftyp"
            if (head[4] != 'f' || head[5] != 't' || head[6] != 'y' || head[7] != 'p') {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "MP4 sanity check IO error", e);
            return false;
        }
    }

    /**
     * Parses the raw header as a long first, because getContentLength returns an int and gives -1
     * for values too large for it. Zero, negative or unparsable values all yield -1, meaning
     * unknown.
     */
    private static long contentLength(HttpURLConnection conn) {
        if (conn == null) return -1;
        String s = conn.getHeaderField("Content-Length");
        if (s != null) {
            try {
                long v = Long.parseLong(s.trim());
                if (v > 0) return v;
            } catch (NumberFormatException ignored) {
            }
        }
        int il = conn.getContentLength();
        return il > 0 ? il : -1L;
    }

    /**
     * Strips parameters before matching: "text/html; charset=utf-8" becomes "text/html" and
     * returns true. Types outside the listed text-like ones, such as image types, return false and
     * are allowed.
     */
    private static boolean isNonMediaContentType(String serverContentType) {
        if (serverContentType == null) return false;
        String ct = serverContentType.toLowerCase(Locale.US);
        int semi = ct.indexOf(';');
        if (semi > 0) ct = ct.substring(0, semi).trim();
        if (ct.startsWith("video/") || ct.startsWith("audio/")) return false;
        if ("application/octet-stream".equals(ct) || "binary/octet-stream".equals(ct)) return false;
        return ct.startsWith("text/")
            || ct.startsWith("application/json")
            || ct.startsWith("application/xml")
            || ct.startsWith("application/javascript")
            || ct.startsWith("application/xhtml");
    }

    /**
     * Asks for one byte; only 206 counts, because a 200 means the server ignored the Range header.
     * The body is never read, and the connection is disconnected in finally.
     */
    private static boolean probeRangeSupport(String url, Map<String, String> headers) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(CONNECT_TIMEOUT_MS);
            conn.setRequestProperty("Range", "bytes=0-0");
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            int code = conn.getResponseCode();
            return code == 206;
        } catch (Exception e) {
            Log.w(TAG, "Range probe failed: " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    static void setDebugDir(File dir) {
        debugDir = dir;
    }

    /**
     * Only logs, passing the URL through safeDebugUrl so query parameters stay out of logcat.
     */
    private static void writeDebug(File fallbackDir, String url, String error, long totalSize) {
        Log.w(TAG, "download failed size=" + totalSize + " error=" + error + " url=" + safeDebugUrl(url));
    }

    /**
     * Matches by substring anywhere in the lowercased URL, so the text can also match inside a
     * query string.
     */
    static boolean isRangeSupportedUrl(String url) {
        if (url == null) return false;
        String l = url.toLowerCase(Locale.US);
        return l.contains("googlevideo.com") || l.contains("youtube.com/videoplayback");
    }

    /**
     * Used when download receives a null header map. The map is unmodifiable, and LinkedHashMap
     * keeps the headers in insertion order.
     */
    static Map<String, String> youtubeHeaders() {
        LinkedHashMap<String, String> h = new LinkedHashMap<>();
        h.put("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
        h.put("Referer", "https://www.youtube.com/");
        h.put("Origin", "https://www.youtube.com");
        return Collections.unmodifiableMap(h);
    }

    /**
     * Rebuilds only scheme, host and path, dropping the port, query and fragment, and caps the
     * result at 180 characters plus "...".
     */
    static String safeDebugUrl(String url) {
        if (url == null) return "null";
        try {
            Uri u = Uri.parse(url);
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme != null && host != null) {
                String path = u.getPath();
                String out = scheme + "://" + host + (path != null ? path : "");
                if (out.length() > 180) return out.substring(0, 180) + "...";
                return out;
            }
        } catch (Throwable ignored) {
        }
        // Fallback when no scheme or host is found: the URL is cut at the first '?', or else at
        // the first '&'. A cut at index 0 is ignored, so "?x=1" is kept whole while "/a?b=1"
        // becomes "/a".
        int q = url.indexOf('?');
        if (q < 0) q = url.indexOf('&');
        String trimmed = q > 0 ? url.substring(0, q) : url;
        if (trimmed.length() > 180) return trimmed.substring(0, 180) + "...";
        return trimmed;
    }
}
