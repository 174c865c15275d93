/*
 * Downloads a video stream and its paired audio stream as two separate files, merges them into one
 * MP4, and publishes the result to shared storage. There are two paths. Ordinary URLs are queued
 * as two DownloadManager requests whose ids both map to one MuxJob, and handleMuxDownloadComplete
 * is fed each half's terminal event. Range-capable URLs go to two FastDownloader tasks under
 * negative synthetic ids, and their callbacks meet in checkFastMuxReady. Both paths end in
 * runMuxJob, which runs on the host's heavy executor. It muxes natively, falls back to mp4parser,
 * checks the output, publishes and verifies it, deletes temp files, and reports through Host.
 */
package com.prinevik.app;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Owns:
 *   - The mux pipeline: MuxJob (per-job state), muxJobsByDownload (download
 *     ID → job map), runMuxJob/runMuxJobLocked heavy work, mp4 ftyp validation.
 *   - enqueueMuxedDownload (DownloadManager flow): video and audio are
 *     enqueued as two separate downloads into per-job tmp paths.
 *   - enqueueFastMuxedDownload (FastDownloader flow for range-capable URLs).
 *   - checkFastMuxReady: coordinates video+audio completion for fast path.
 *   - handleMuxDownloadComplete: called when one half of a mux job
 *     finishes; runs runMuxJob once both halves are complete.
 *   - Stale mux tmp file cleanup.
 *   - Download status queries.
 *
 * Helpers that live elsewhere (writeFileToPublicStorage,
 * verifyPublishedFilePlayable, updateDownloadNotification,
 * showDownloadResultNotification, updateMuxHistory, etc.) are reached through
 * {@link Host}.
 */
final class DownloadCoordinator {

    /**
     * Synthetic negative download IDs for fast-download path.
     * DownloadManager IDs are always positive, so negative values are safe.
     */
    private static final AtomicLong SYNTHETIC_ID_GEN = new AtomicLong(0);

    // -------------------------------------------------------------------------
    // MuxJob data class
    // -------------------------------------------------------------------------
    static class MuxJob {
        /**
         * runMuxJobLocked also builds the name of the ".out.mp4" temp output from jobId and puts
         * it in the video file's directory, so jobs that share a directory need distinct ids.
         */
        final String jobId; // unique per-job, used to build tmp filenames
        final File videoFile;
        final File audioFile;
        final String destSubFolder;
        final String destFilename;
        final String displayTitle;
        final String sourceUrl;
        /**
         * In the DownloadManager path these flags are written inside synchronized(job) in
         * handleMuxDownloadComplete. They are volatile so other threads can read them without that
         * lock. In the fast path both done flags are set directly before the job is handed to
         * runMuxJob.
         */
        volatile boolean videoDone;
        volatile boolean audioDone;
        volatile boolean videoFailed;
        volatile boolean audioFailed;
        /**
         * When runMuxJob sees this set, it deletes both input files and returns without muxing or
         * touching history.
         */
        volatile boolean cancelled;
        /**
         * The failure reasons and byte counts are copied from a DownloadManager row snapshot, so
         * they hold that snapshot's defaults (reason 0, bytes -1) when the row or column could not
         * be read.
         */
        volatile int videoFailureReason;
        volatile int audioFailureReason;
        volatile long videoBytesDownloaded;
        volatile long audioBytesDownloaded;
        volatile long videoTotalBytes;
        volatile long audioTotalBytes;
        /**
         * In the DownloadManager path both ids come from enqueue and both are keys in
         * muxJobsByDownload. In the fast path only videoDownloadId is set, to the negative
         * synthetic id, and audioDownloadId stays 0. The video id keys every post-process marker,
         * history update and result notification.
         */
        volatile long videoDownloadId;
        volatile long audioDownloadId;
        /**
         * Set to true only after a successful publish in runMuxJobLocked. After that, runMuxJob
         * and handleMuxDownloadComplete return early for this job.
         */
        volatile boolean finalized;

        /**
         * Stores only identity and destination data; every flag, byte count and id starts at false
         * or zero.
         */
        MuxJob(String jobId, File videoFile, File audioFile, String destSubFolder, String destFilename, String displayTitle, String sourceUrl) {
            this.jobId = jobId;
            this.videoFile = videoFile;
            this.audioFile = audioFile;
            this.destSubFolder = destSubFolder;
            this.destFilename = destFilename;
            this.displayTitle = displayTitle;
            this.sourceUrl = sourceUrl;
        }
    }

    // -------------------------------------------------------------------------
    // Primitive snapshot of a DownloadManager row state.
    // -------------------------------------------------------------------------
    static class DownloadStatusSnapshot {
        /**
         * These defaults mean "unknown". queryDownloadStatusSnapshot leaves them in place when
         * there is no manager, no matching row, no such column, or the query throws.
         */
        int status = -1;
        int reason = 0;
        long bytesDownloaded = -1L;
        long totalBytes = -1L;
        String localUri = "";
    }

    // -------------------------------------------------------------------------
    // Host: callbacks for state and helpers.
    // -------------------------------------------------------------------------
    interface Host {
        // Context and UI
        Context context();
        /**
         * May return null. Every caller here checks for that and either shows a toast or returns a
         * default.
         */
        DownloadManager getDownloadManager();
        /**
         * Each UI-thread runnable here checks this first, so toasts and the UI-side work in those
         * runnables are skipped once the activity is no longer active.
         */
        boolean isActivityActive();
        void runOnUiThread(Runnable r);
        void toast(String msg);
        String string(int resId);
        /**
         * Root of the "mux" temp directory; a null value aborts enqueueMuxedDownload before
         * anything is queued.
         */
        File getExternalFilesDir();

        // Shared download state
        ConcurrentHashMap<Long, FastDownloader> activeFastDownloads();
        /**
         * These maps are keyed by download id, including the negative synthetic ids. Fast-path
         * listeners write the bytes so far, a SystemClock.elapsedRealtime timestamp and the
         * current speed on every progress callback.
         */
        ConcurrentHashMap<Long, Long> downloadProgressBytes();
        ConcurrentHashMap<Long, Long> downloadProgressTimes();
        ConcurrentHashMap<Long, Long> latestSpeedBytesPerSec();

        // Helpers
        void appendDownloadDebugLog(String msg);
        String safeDebugText(String s);
        String safeDebugUrl(String s);
        long safeFileLength(File f);
        void safeDelete(File f);
        /**
         * Both FastDownloader transfers and every runMuxJob call are submitted through this, so
         * the network work and the muxing stay off the calling thread.
         */
        void safeHeavyExecute(Runnable task);
        /**
         * Receives the audio id of each pair, whether real or synthetic.
         */
        void markMuxAudioId(long id);
        void trackActiveDownload(long id);
        void untrackActiveDownload(long id);
        /**
         * The mux phase is marked with trackPostProcessDownload under the video id. Every outcome
         * of runMuxJobLocked, and the fast-path failure branch, calls clearPostProcessDownload
         * with that same id.
         */
        void trackPostProcessDownload(long id, String msg);
        void clearPostProcessDownload(long id);
        void addDownloadHistory(DownloadRecord record);
        void refreshDownloadProgress();
        void startDownloadProgressUpdates();
        void updateDownloadHistoryStatus(long id, String status);
        void updateDownloadNotification();
        void showDownloadResultNotification(long id, String title, String status, boolean ok);
        void showDownloadResultNotification(long id, String title, String status, boolean ok, String path);
        /**
         * Gets the whole job plus a status label; the path is null for every failure status passed
         * from this class.
         */
        void updateMuxHistory(MuxJob job, String status, String path);
        String downloadReasonText(int r);
        String normalizedFilenameBase(String base, String title, String extension);
        String buildDownloadFilename(String baseName, String extension, boolean forceWebm);
        String composeDownloadRelPath(String relPath, String filename);
        String sourceUrlForDownloadHistory(DownloadOption option);
        /**
         * Decides whether a DownloadManager pair that both reported success may be muxed, given
         * the file on disk and the byte counts reported by the manager.
         */
        boolean isCompleteDownloadedFile(File f, long bytesDownloaded, long totalBytes);

        // Mux and file operations
        void muxSeparateMediaFilesNative(File videoFile, File audioFile, File outputFile, String logTag) throws IOException;
        void muxSeparateMediaFilesMp4Parser(File videoFile, File audioFile, File outputFile) throws IOException;
        /**
         * Returns the published path, or null. runMuxJobLocked treats null as a failure and
         * throws.
         */
        String writeFileToPublicStorage(File srcFile, String destSubFolder, String destFilename);
        boolean verifyPublishedFilePlayable(String publicPath);
    }

    /**
     * Supplies all context, shared progress state and helpers; the only state this class keeps
     * itself is the job map and the synthetic id counter.
     */
    private final Host host;

    // Download ID → MuxJob mapping
    private final ConcurrentHashMap<Long, MuxJob> muxJobsByDownload = new ConcurrentHashMap<>();

    DownloadCoordinator(Host host) {
        this.host = host;
        // The stale-file sweep runs synchronously on the constructing thread, before this instance
        // can enqueue anything, and removes only files older than the age limit.
        cleanupStaleMuxTempFiles(host.context());
    }

    // -------------------------------------------------------------------------
    // Stale tmp cleanup (files older than one hour)
    // -------------------------------------------------------------------------
    static void cleanupStaleMuxTempFiles(Context context) {
        // Every exception in the sweep is caught and logged, so a file-system problem never stops
        // construction.
        try {
            File baseDir = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, in which case
            // there is nothing to clean.
            if (baseDir == null) return;
            // 60 * 60 * 1000 = 3,600,000 ms, one hour.
            long maxAge = 60L * 60L * 1000L;
            long now = System.currentTimeMillis();
            // Sweeps the "mux" temp directory that enqueueMuxedDownload writes into, plus two
            // sibling directories under the same root; only files directly inside each directory
            // are examined.
            cleanupDir(new File(baseDir, "mux"), now, maxAge);
            cleanupDir(new File(baseDir, "mux_tmp"), now, maxAge);
            cleanupDir(new File(baseDir, "direct_download"), now, maxAge);
        } catch (Exception e) {
            Log.w("DlCoord", "cleanupStaleMuxTempFiles error: " + e.getMessage());
        }
    }

    private static void cleanupDir(File dir, long now, long maxAge) {
        // A missing directory, or a path that is a plain file, means nothing to do; listFiles can
        // still return null on an I/O error, which is checked next.
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Only regular files are removed; subdirectories are skipped. For example, a file last
            // modified 7,200,000 ms ago exceeds 3,600,000 and is deleted, while one 1,800,000 ms
            // old is kept. A failed delete is only logged and the loop goes on.
            if (f.isFile() && (now - f.lastModified()) > maxAge) {
                if (!f.delete()) Log.w("DlCoord", "Failed to delete stale mux tmp: " + f.getName());
            }
        }
    }

    // -------------------------------------------------------------------------
    // Enqueue (DownloadManager flow)
    // -------------------------------------------------------------------------
    private void allowFastDownloadNetwork(DownloadManager.Request req) {
        // Permits metered and roaming networks. Any Throwable is swallowed, so a failure to set
        // these never aborts the enqueue.
        try {
            req.setAllowedOverMetered(true);
            req.setAllowedOverRoaming(true);
        } catch (Throwable ignored) {}
    }

    private void applyYouTubeDownloadHeaders(DownloadManager.Request req) {
        // Browser-like headers for YouTube CDN requests
        try {
            // Browser-style User-Agent, Referer and Origin headers go on each DownloadManager
            // request; the fast path gets its headers from FastDownloader.youtubeHeaders()
            // instead.
            req.addRequestHeader(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            );
            req.addRequestHeader("Referer", "https://www.youtube.com/");
            req.addRequestHeader("Origin", "https://www.youtube.com");
        } catch (Throwable ignored) {}
    }

    /**
     * The caller learns the outcome only through toasts and the debug log. The method builds names
     * and temp paths, hands range-capable URLs to the fast path, and otherwise enqueues video and
     * then audio. It registers the MuxJob under both ids only after both enqueues succeed.
     */
    void enqueueMuxedDownload(DownloadOption option, String customFilename, String subFolder) {
        // The base name comes from the custom filename or the title, and the final name always
        // gets an mp4 extension because forceWebm is false.
        String baseName = host.normalizedFilenameBase(customFilename, option.title, "mp4");
        String dlFilename = host.buildDownloadFilename(baseName, "mp4", false);

        if (subFolder == null) Log.w("DlCoord", "subFolder is null, defaulting to \"Download\"");
        // A null subfolder falls back to "Download". A non-null one is only trimmed, so a blank
        // value passes through as an empty string.
        String chosenSubFolder = subFolder != null ? subFolder.trim() : "Download";
        // Hex of the current millis, a dash, then hex of a random int in [0, 0xFFFFFF); for
        // example, millis 255 and random 4095 give "ff-fff".
        String jobId = Long.toHexString(System.currentTimeMillis()) + "-" + Integer.toHexString(ThreadLocalRandom.current().nextInt(0xFFFFFF));

        File tmpRoot = host.getExternalFilesDir();
        if (tmpRoot == null) {
            Log.w("DlCoord", "enqueueDownloadMuxed: externalFilesDir is null, aborting");
            return;
        }
        // The File paths built here and the "mux" destinations given to the requests below use the
        // same jobId-based names, so the MuxJob later reads the files the manager writes.
        File muxTmpDir = new File(tmpRoot, "mux");
        // Existence is checked first so that mkdirs returning false for an existing directory is
        // not treated as failure.
        if (!muxTmpDir.exists() && !muxTmpDir.mkdirs()) {
            Log.w("DlCoord", "enqueueDownloadMuxed: failed to create " + muxTmpDir);
            return;
        }
        File audioTmpFile = new File(muxTmpDir, jobId + ".audio.m4a");
        File videoTmpFile = new File(muxTmpDir, jobId + ".video.mp4");

        String historySource = host.sourceUrlForDownloadHistory(option);
        String composedDLRelPath = host.composeDownloadRelPath(chosenSubFolder, dlFilename);

        // Only the video URL is tested; when it supports ranges, the whole pair, audio included,
        // goes through FastDownloader.
        if (FastDownloader.isRangeSupportedUrl(option.url)) {
            enqueueFastMuxedDownload(option, jobId, videoTmpFile, audioTmpFile, chosenSubFolder, dlFilename, composedDLRelPath, historySource);
            return;
        }

        DownloadManager dm = host.getDownloadManager();
        if (dm == null) {
            host.toast("DownloadManager tidak tersedia.");
            return;
        }

        DownloadManager.Request videoReq = new DownloadManager.Request(Uri.parse(option.url.trim()));
        videoReq.setTitle(option.title + " (video)");
        videoReq.setDescription(option.label + " - PrineVik [mux 1/2]");
        // The video request is visible while the audio request is hidden, so each job shows one
        // system download notification.
        videoReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        videoReq.setDestinationInExternalFilesDir(host.context(), "mux", jobId + ".video.mp4");
        allowFastDownloadNetwork(videoReq);
        applyYouTubeDownloadHeaders(videoReq);

        // This check comes before any enqueue, so a missing audio URL leaves nothing queued.
        if (option.audioPairUrl == null || option.audioPairUrl.isEmpty()) {
            host.toast("Gagal: URL audio tidak tersedia");
            return;
        }

        DownloadManager.Request audioReq = new DownloadManager.Request(Uri.parse(option.audioPairUrl.trim()));
        audioReq.setTitle(option.title + " (audio)");
        audioReq.setDescription(option.label + " - PrineVik [mux 2/2]");
        audioReq.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        audioReq.setDestinationInExternalFilesDir(host.context(), "mux", jobId + ".audio.m4a");
        allowFastDownloadNetwork(audioReq);
        applyYouTubeDownloadHeaders(audioReq);

        // Logged before enqueueing, so a failed attempt still leaves the URLs and temp paths in
        // the debug log.
        host.appendDownloadDebugLog("mux enqueue attempt job=" + jobId
                + " title=" + host.safeDebugText(option.title)
                + " label=" + host.safeDebugText(option.label)
                + " source=" + host.safeDebugUrl(historySource)
                + " videoUrl=" + host.safeDebugUrl(option.url)
                + " audioUrl=" + host.safeDebugUrl(option.audioPairUrl)
                + " videoTmp=" + host.safeDebugText(videoTmpFile.getAbsolutePath())
                + " audioTmp=" + host.safeDebugText(audioTmpFile.getAbsolutePath())
                + " dest=" + host.safeDebugText(composedDLRelPath));

        long videoId;
        try {
            // If enqueue throws, nothing has been registered yet, so the method only logs, shows a
            // toast and returns.
            videoId = dm.enqueue(videoReq);
        } catch (Exception e) {
            host.appendDownloadDebugLog("mux enqueue error job=" + jobId
                    + " error=" + e.getClass().getName()
                    + " message=" + host.safeDebugText(e.getMessage()));
            host.toast("Gagal mulai download video: " + e.getMessage());
            return;
        }
        // A returned id of -1 is treated as a rejection, the same as an exception.
        if (videoId == -1) {
            host.appendDownloadDebugLog("mux enqueue rejected (video) job=" + jobId);
            host.toast("Gagal mulai download video");
            return;
        }

        long audioId;
        try {
            audioId = dm.enqueue(audioReq);
        } catch (Exception e) {
            // The video half is already queued, so it is removed best-effort to avoid leaving one
            // half running; errors from removal are ignored.
            try { dm.remove(videoId); } catch (Exception ignored) {}
            host.appendDownloadDebugLog("mux enqueue error job=" + jobId
                    + " error=" + e.getClass().getName()
                    + " message=" + host.safeDebugText(e.getMessage()));
            host.toast("Gagal mulai download audio: " + e.getMessage());
            return;
        }
        if (audioId == -1) {
            try { dm.remove(videoId); } catch (Exception ignored) {}
            host.appendDownloadDebugLog("mux enqueue rejected (audio) job=" + jobId);
            host.toast("Gagal mulai download audio");
            return;
        }

        // The job is created only once both ids exist, so the map never holds a job with a missing
        // half.
        MuxJob job = new MuxJob(jobId, videoTmpFile, audioTmpFile, chosenSubFolder, dlFilename, option.title, historySource);
        job.videoDownloadId = videoId;
        job.audioDownloadId = audioId;

        host.appendDownloadDebugLog("mux enqueue job=" + jobId
                + " title=" + host.safeDebugText(option.title)
                + " label=" + host.safeDebugText(option.label)
                + " videoId=" + videoId
                + " audioId=" + audioId
                + " source=" + host.safeDebugUrl(historySource)
                + " videoUrl=" + host.safeDebugUrl(option.url)
                + " audioUrl=" + host.safeDebugUrl(option.audioPairUrl)
                + " dest=" + host.safeDebugText(composedDLRelPath));

        // Both ids point to the same job so handleMuxDownloadComplete can find it from either
        // completion. Both puts happen under the map's monitor, so the synchronized lookups and
        // removals there never see only one of the pair.
        synchronized (muxJobsByDownload) {
            muxJobsByDownload.put(videoId, job);
            muxJobsByDownload.put(audioId, job);
        }
        host.markMuxAudioId(audioId);
        host.trackActiveDownload(videoId);
        host.trackActiveDownload(audioId);
        // History is keyed by the video id only; runMuxJobLocked and the failure branches later
        // update it through updateMuxHistory.
        host.addDownloadHistory(new DownloadRecord(videoId, option.title, historySource, composedDLRelPath, "Mengunduh + mux"));
        host.startDownloadProgressUpdates();
        host.toast("Download HD dimulai: " + dlFilename);
    }

    // -------------------------------------------------------------------------
    // Fast enqueue (raw FastDownloader)
    // -------------------------------------------------------------------------
    private void enqueueFastMuxedDownload(DownloadOption option, String jobId,
            File videoTmpFile, File audioTmpFile, String chosenSubFolder,
            String dlFilename, String composedDLRelPath, String historySource) {

        // The fast branch is chosen before enqueueMuxedDownload checks the audio URL, so the same
        // check is repeated here.
        if (option.audioPairUrl == null || option.audioPairUrl.isEmpty()) {
            host.toast("Gagal: URL audio tidak tersedia");
            return;
        }

        // The counter starts at 0, so the first fast job gets -1 for video and -2 for audio, and
        // the next gets -3 and -4; these can never collide with manager ids.
        long syntheticVideoId = -SYNTHETIC_ID_GEN.incrementAndGet();
        long syntheticAudioId = -SYNTHETIC_ID_GEN.incrementAndGet();

        FastDownloader fastVideo = new FastDownloader();
        FastDownloader fastAudio = new FastDownloader();

        // The downloaders are registered before they start, so progress tracking sees them from
        // the first callback; each listener removes its own entry on completion or error.
        host.activeFastDownloads().put(syntheticVideoId, fastVideo);
        host.activeFastDownloads().put(syntheticAudioId, fastAudio);

        host.markMuxAudioId(syntheticAudioId);
        host.trackActiveDownload(syntheticVideoId);
        host.trackActiveDownload(syntheticAudioId);
        host.addDownloadHistory(new DownloadRecord(syntheticVideoId, option.title, historySource, composedDLRelPath, "Mengunduh + mux"));
        host.startDownloadProgressUpdates();

        // These per-call atomics are shared by the two listeners in place of MuxJob's flags during
        // the transfer; a MuxJob is created only once both halves end.
        Map<String, String> headers = FastDownloader.youtubeHeaders();
        AtomicBoolean videoDone = new AtomicBoolean(false);
        AtomicBoolean audioDone = new AtomicBoolean(false);
        AtomicBoolean anyFailed = new AtomicBoolean(false);
        AtomicBoolean finalized = new AtomicBoolean(false);
        AtomicReference<String> failMsg = new AtomicReference<>(null);

        host.toast("Download HD dimulai (fast): " + dlFilename);

        // Each transfer runs as its own heavy task, so the two listeners can fire concurrently on
        // different threads, which is why all shared flags are atomic.
        host.safeHeavyExecute(() -> fastVideo.download(option.url.trim(), videoTmpFile, headers, new FastDownloader.ProgressListener() {
            @Override public void onProgress(long downloaded, long total, long speedBps) {
                host.downloadProgressBytes().put(syntheticVideoId, downloaded);
                host.downloadProgressTimes().put(syntheticVideoId, SystemClock.elapsedRealtime());
                host.latestSpeedBytesPerSec().put(syntheticVideoId, speedBps);
            }
            @Override public void onComplete(File destFile) {
                host.activeFastDownloads().remove(syntheticVideoId);
                host.untrackActiveDownload(syntheticVideoId);
                // "Done" means the transfer has ended; onError sets it too, and anyFailed tells
                // the two cases apart.
                videoDone.set(true);
                checkFastMuxReady(videoDone, audioDone, anyFailed, finalized, failMsg,
                        videoTmpFile, audioTmpFile, syntheticVideoId, option, chosenSubFolder, dlFilename, composedDLRelPath, historySource);
            }
            @Override public void onError(String error) {
                host.activeFastDownloads().remove(syntheticVideoId);
                host.untrackActiveDownload(syntheticVideoId);
                anyFailed.set(true);
                // compareAndSet keeps only the first error, so if both halves fail, the toast
                // shows whichever reported first, prefixed "Video:" or "Audio:".
                failMsg.compareAndSet(null, "Video: " + error);
                videoDone.set(true);
                checkFastMuxReady(videoDone, audioDone, anyFailed, finalized, failMsg,
                        videoTmpFile, audioTmpFile, syntheticVideoId, option, chosenSubFolder, dlFilename, composedDLRelPath, historySource);
            }
        }));

        host.safeHeavyExecute(() -> fastAudio.download(option.audioPairUrl.trim(), audioTmpFile, headers, new FastDownloader.ProgressListener() {
            @Override public void onProgress(long downloaded, long total, long speedBps) {
                host.downloadProgressBytes().put(syntheticAudioId, downloaded);
                host.downloadProgressTimes().put(syntheticAudioId, SystemClock.elapsedRealtime());
                host.latestSpeedBytesPerSec().put(syntheticAudioId, speedBps);
            }
            @Override public void onComplete(File destFile) {
                host.activeFastDownloads().remove(syntheticAudioId);
                host.untrackActiveDownload(syntheticAudioId);
                audioDone.set(true);
                checkFastMuxReady(videoDone, audioDone, anyFailed, finalized, failMsg,
                        videoTmpFile, audioTmpFile, syntheticVideoId, option, chosenSubFolder, dlFilename, composedDLRelPath, historySource);
            }
            @Override public void onError(String error) {
                host.activeFastDownloads().remove(syntheticAudioId);
                host.untrackActiveDownload(syntheticAudioId);
                anyFailed.set(true);
                failMsg.compareAndSet(null, "Audio: " + error);
                audioDone.set(true);
                checkFastMuxReady(videoDone, audioDone, anyFailed, finalized, failMsg,
                        videoTmpFile, audioTmpFile, syntheticVideoId, option, chosenSubFolder, dlFilename, composedDLRelPath, historySource);
            }
        }));
    }

    /**
     * Called by every terminal callback of both halves; work proceeds only on the call that finds
     * both done flags set.
     */
    private void checkFastMuxReady(AtomicBoolean videoDone, AtomicBoolean audioDone,
            AtomicBoolean anyFailed, AtomicBoolean finalized,
            AtomicReference<String> failMsg,
            File videoTmpFile, File audioTmpFile,
            long syntheticVideoId, DownloadOption option,
            String chosenSubFolder, String dlFilename,
            String composedDLRelPath, String historySource) {

        // For example, if video finishes first, audioDone is still false and this returns; when
        // audio finishes, both are true and execution continues.
        if (!videoDone.get() || !audioDone.get()) return;
        // If both callbacks end at nearly the same moment, each can see both flags set; the
        // compareAndSet lets exactly one of them finalize.
        if (!finalized.compareAndSet(false, true)) return;

        // Any failure discards both temp files, including a half that finished successfully, and
        // no mux is attempted.
        if (anyFailed.get()) {
            videoTmpFile.delete();
            audioTmpFile.delete();
            host.clearPostProcessDownload(syntheticVideoId);
            // The history status, progress refresh, notifications and toast all run inside this
            // runnable, so none of them happen while the activity is inactive.
            host.runOnUiThread(() -> {
                if (!host.isActivityActive()) return;
                host.updateDownloadHistoryStatus(syntheticVideoId, "Gagal");
                host.refreshDownloadProgress();
                host.updateDownloadNotification();
                host.showDownloadResultNotification(syntheticVideoId, option.title, "Download HD gagal", false);
                String msg = failMsg.get();
                host.toast("Download HD gagal: " + (msg != null ? msg : "Unknown"));
            });
            return;
        }

        // Marked under the synthetic video id, which is the id the history record was created
        // with.
        host.trackPostProcessDownload(syntheticVideoId, "Menggabungkan video dan audio...");

        // The "fast-" + nanoTime id differs from the jobId used for the temp input names, so the
        // mux output becomes "fast-<n>.out.mp4" in the same directory. The done flags are preset
        // as if handleMuxDownloadComplete had run, and audioDownloadId and the total sizes stay 0.
        MuxJob muxJob = new MuxJob("fast-" + System.nanoTime(), videoTmpFile, audioTmpFile,
                chosenSubFolder, dlFilename, option.title, historySource);
        muxJob.videoDone = true;
        muxJob.audioDone = true;
        muxJob.videoBytesDownloaded = videoTmpFile.length();
        muxJob.audioBytesDownloaded = audioTmpFile.length();
        muxJob.videoDownloadId = syntheticVideoId;

        // Fast jobs are never put in muxJobsByDownload, because their completion is handled here
        // rather than by handleMuxDownloadComplete.
        host.safeHeavyExecute(() -> runMuxJob(muxJob));
    }

    // -------------------------------------------------------------------------
    // Mux completion (one half of a DownloadManager mux job reached a terminal state)
    // -------------------------------------------------------------------------
    boolean handleMuxDownloadComplete(long downloadId, int status) {
        // Returns false only when the id belongs to no registered mux job, leaving the caller to
        // treat it as an ordinary download. Otherwise it returns true, even while still waiting
        // for the other half.
        MuxJob job;
        synchronized (muxJobsByDownload) {
            job = muxJobsByDownload.get(downloadId);
        }
        if (job == null) return false;

        boolean failed = status == DownloadManager.STATUS_FAILED;
        // The manager query runs before taking the job's lock, so the database read never blocks
        // other threads waiting on that job.
        DownloadStatusSnapshot snapshot = queryDownloadStatusSnapshot(downloadId);
        boolean runMux = false;
        synchronized (job) {
            // A terminal event that arrives after a successful mux is ignored, but still reported
            // as handled.
            if (job.finalized) return true;
            if (downloadId == job.videoDownloadId) {
                job.videoDone = true;
                job.videoFailed = failed;
                job.videoFailureReason = snapshot.reason;
                job.videoBytesDownloaded = snapshot.bytesDownloaded;
                job.videoTotalBytes = snapshot.totalBytes;
            } else if (downloadId == job.audioDownloadId) {
                job.audioDone = true;
                job.audioFailed = failed;
                job.audioFailureReason = snapshot.reason;
                job.audioBytesDownloaded = snapshot.bytesDownloaded;
                job.audioTotalBytes = snapshot.totalBytes;
            }
            host.appendDownloadDebugLog("mux half terminal job=" + job.jobId
                    + " part=" + (downloadId == job.videoDownloadId ? "video" : "audio")
                    + " id=" + downloadId
                    + " status=" + status
                    + " failed=" + failed
                    + " reason=" + snapshot.reason
                    + " reasonText=" + host.downloadReasonText(snapshot.reason)
                    + " bytes=" + snapshot.bytesDownloaded + "/" + snapshot.totalBytes
                    + " localUri=" + host.safeDebugText(snapshot.localUri));

            // For example, if audio finishes first, only audioDone is true and the method returns
            // true; when the video event arrives, both flags are set and runMux is chosen. The
            // heavy work below runs outside the job lock.
            if (job.videoDone && job.audioDone) {
                runMux = true;
            }
        }
        if (!runMux) return true;

        // Once both halves are terminal, the job leaves the map and active tracking, so later
        // events for these ids return false at the lookup above.
        synchronized (muxJobsByDownload) {
            muxJobsByDownload.remove(job.videoDownloadId);
            muxJobsByDownload.remove(job.audioDownloadId);
        }
        host.untrackActiveDownload(job.videoDownloadId);
        host.untrackActiveDownload(job.audioDownloadId);

        // A failure of either half discards both temp files and records a download failure; no mux
        // is attempted.
        if (job.videoFailed || job.audioFailed) {
            host.appendDownloadDebugLog("mux download failed job=" + job.jobId
                    + " videoFailed=" + job.videoFailed
                    + " videoReason=" + job.videoFailureReason + ":" + host.downloadReasonText(job.videoFailureReason)
                    + " videoBytes=" + job.videoBytesDownloaded + "/" + job.videoTotalBytes
                    + " audioFailed=" + job.audioFailed
                    + " audioReason=" + job.audioFailureReason + ":" + host.downloadReasonText(job.audioFailureReason)
                    + " audioBytes=" + job.audioBytesDownloaded + "/" + job.audioTotalBytes
                    + " videoFileBytes=" + host.safeFileLength(job.videoFile)
                    + " audioFileBytes=" + host.safeFileLength(job.audioFile));
            host.safeDelete(job.videoFile);
            host.safeDelete(job.audioFile);
            host.updateMuxHistory(job, "Gagal (download)", null);
            host.showDownloadResultNotification(job.videoDownloadId, job.displayTitle, "Download video/audio gagal", false);
            host.runOnUiThread(() -> {
                if (!host.isActivityActive()) return;
                host.toast(host.string(R.string.toast_download_failed_mux_cancel));
            });
        } else {
            host.appendDownloadDebugLog("mux downloads complete job=" + job.jobId
                    + " videoFileBytes=" + host.safeFileLength(job.videoFile)
                    + " audioFileBytes=" + host.safeFileLength(job.audioFile));
            // Even when both halves report success, muxing starts only if each file passes
            // isCompleteDownloadedFile against the byte counts from the manager.
            if (host.isCompleteDownloadedFile(job.videoFile, job.videoBytesDownloaded, job.videoTotalBytes)
                    && host.isCompleteDownloadedFile(job.audioFile, job.audioBytesDownloaded, job.audioTotalBytes)) {
                host.trackPostProcessDownload(job.videoDownloadId, "Menggabungkan video dan audio...");
                // runMuxJob is queued on the heavy executor and the toast is posted right away, so
                // it only announces that muxing has started.
                host.safeHeavyExecute(() -> runMuxJob(job));
                host.runOnUiThread(() -> {
                    if (!host.isActivityActive()) return;
                    host.toast(host.string(R.string.toast_mux_in_progress));
                });
            } else {
                host.appendDownloadDebugLog("mux download incomplete job=" + job.jobId
                        + " videoBytes=" + job.videoBytesDownloaded + "/" + job.videoTotalBytes
                        + " videoFileBytes=" + host.safeFileLength(job.videoFile)
                        + " audioBytes=" + job.audioBytesDownloaded + "/" + job.audioTotalBytes
                        + " audioFileBytes=" + host.safeFileLength(job.audioFile));
                // An incomplete half is handled like a failure, with its own history status and
                // notification text.
                host.safeDelete(job.videoFile);
                host.safeDelete(job.audioFile);
                host.updateMuxHistory(job, "Gagal (download tidak lengkap)", null);
                host.refreshDownloadProgress();
                host.updateDownloadNotification();
                host.showDownloadResultNotification(job.videoDownloadId, job.displayTitle, "Download video/audio tidak lengkap", false);
                host.runOnUiThread(() -> {
                    if (!host.isActivityActive()) return;
                    host.toast("Download tidak lengkap. Coba ulangi.");
                });
            }
        }
        return true;
    }

    /**
     * Reads the first row matching the id and copies status, reason, byte counts and local URI,
     * keeping a default for any column that is missing. Exceptions are logged rather than thrown,
     * and the cursor is always closed.
     */
    private DownloadStatusSnapshot queryDownloadStatusSnapshot(long downloadId) {
        DownloadStatusSnapshot snapshot = new DownloadStatusSnapshot();
        DownloadManager dm = host.getDownloadManager();
        if (dm == null) return snapshot;

        Cursor cursor = null;
        try {
            cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int reasonIdx = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                int uriIdx = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                snapshot.status = statusIdx >= 0 ? cursor.getInt(statusIdx) : -1;
                snapshot.reason = reasonIdx >= 0 ? cursor.getInt(reasonIdx) : 0;
                snapshot.bytesDownloaded = bytesIdx >= 0 ? cursor.getLong(bytesIdx) : -1L;
                snapshot.totalBytes = totalIdx >= 0 ? cursor.getLong(totalIdx) : -1L;
                snapshot.localUri = uriIdx >= 0 ? cursor.getString(uriIdx) : "";
            }
        } catch (Exception e) {
            host.appendDownloadDebugLog("download status query failed id=" + downloadId
                    + " error=" + e.getClass().getSimpleName() + ":" + host.safeDebugText(e.getMessage()));
        } finally {
            if (cursor != null) cursor.close();
        }
        return snapshot;
    }

    // Returns the download's status if it is terminal (successful or failed), otherwise -1
    int queryDownloadTerminalStatus(long downloadId) {
        // Also returns -1 when there is no manager, no matching row, no status column, or the
        // query throws; that last case is silent.
        DownloadManager dm = host.getDownloadManager();
        if (dm == null) return -1;
        Cursor cursor = null;
        try {
            cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId));
            if (cursor != null && cursor.moveToFirst()) {
                int statusIdx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = statusIdx >= 0 ? cursor.getInt(statusIdx) : -1;
                if (isTerminalDownloadStatus(status)) return status;
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        return -1;
    }

    /**
     * Only successful and failed count as terminal; pending, running and paused statuses return
     * false.
     */
    private boolean isTerminalDownloadStatus(int status) {
        return status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED;
    }

    // -------------------------------------------------------------------------
    // Mux processing (heavy work)
    // -------------------------------------------------------------------------
    private void runMuxJob(MuxJob job) {
        // The job's monitor orders this with the flag updates in handleMuxDownloadComplete and
        // stops two mux runs on the same job from overlapping. finalized is only set on success,
        // so the early return skips jobs that have already been published.
        synchronized (job) {
            if (job.finalized) {
                host.appendDownloadDebugLog("mux skipped (already finalized) job=" + job.jobId);
                return;
            }
            // A cancelled job deletes its inputs and returns without updating history or
            // notifications.
            if (job.cancelled) {
                host.appendDownloadDebugLog("mux skipped (cancelled) job=" + job.jobId);
                host.safeDelete(job.videoFile);
                host.safeDelete(job.audioFile);
                return;
            }
            // The whole mux, publish and verify sequence runs while holding the job lock.
            runMuxJobLocked(job);
        }
    }

    private void runMuxJobLocked(MuxJob job) {
        // The output sits next to the video input, so it is covered by the same directory sweep
        // and by the deletes below.
        File outTmp = new File(job.videoFile.getParentFile(), job.jobId + ".out.mp4");
        try {
            host.appendDownloadDebugLog("mux start job=" + job.jobId
                    + " videoFile=" + host.safeDebugText(job.videoFile == null ? null : job.videoFile.getAbsolutePath())
                    + " videoBytes=" + host.safeFileLength(job.videoFile)
                    + " audioFile=" + host.safeDebugText(job.audioFile == null ? null : job.audioFile.getAbsolutePath())
                    + " audioBytes=" + host.safeFileLength(job.audioFile));

            // The native muxer runs first; only an IOException triggers the fallback, and any
            // other throwable goes straight to the outer catch.
            try {
                host.muxSeparateMediaFilesNative(job.videoFile, job.audioFile, outTmp, job.jobId);
            } catch (IOException nativeError) {
                host.appendDownloadDebugLog("mux native failed, fallback mp4parser job=" + job.jobId
                        + " error=" + nativeError.getClass().getSimpleName() + ":" + host.safeDebugText(nativeError.getMessage()));
                // Partial native output is deleted before the retry, so the parser starts from a
                // missing file.
                host.safeDelete(outTmp);
                try {
                    host.muxSeparateMediaFilesMp4Parser(job.videoFile, job.audioFile, outTmp);
                } catch (IOException mp4Error) {
                    // When both muxers fail, the combined message carries both errors, with the
                    // parser's exception kept as the cause.
                    throw new IOException("Mux gagal (native + mp4parser). Native: " + nativeError.getMessage() + " | Parser: " + mp4Error.getMessage(), mp4Error);
                }
            }

            // If the muxer produced no file, opening it read-only throws FileNotFoundException,
            // which is rethrown as an IOException with a clearer message.
            try (RandomAccessFile raf = new RandomAccessFile(outTmp, "r")) {
                long outSize = raf.length();
                // Output under 100 bytes is rejected before the header check; for example, a
                // 64-byte file fails here even if its header is valid.
                if (outSize < 100) {
                    throw new IOException("Mux output invalid: size=" + outSize + " bytes (terlalu kecil)");
                }
                if (!hasValidMp4Ftyp(raf)) {
                    throw new IOException("Mux output invalid: tidak ada ftyp box (file bukan MP4 valid)");
                }
            } catch (FileNotFoundException e) {
                throw new IOException("Mux output missing: " + e.getMessage(), e);
            }

            // A null return leads to the "Gagal menyimpan" exception; that message contains
            // "simpan", which the catch below maps to the "Gagal (simpan file)" status.
            String publicPath = host.writeFileToPublicStorage(outTmp, job.destSubFolder, job.destFilename);
            if (publicPath == null) {
                host.appendDownloadDebugLog("mux public write returned null job=" + job.jobId
                        + " outTmpBytes=" + host.safeFileLength(outTmp)
                        + " destSubFolder=" + host.safeDebugText(job.destSubFolder)
                        + " destFilename=" + host.safeDebugText(job.destFilename));
                throw new IOException("Gagal menyimpan file hasil mux.");
            }
            // Post-publish integrity verification before declaring success.
            if (!host.verifyPublishedFilePlayable(publicPath)) {
                // Throwing here sends control to the catch, which deletes the temp files and the
                // inputs; the file already written at publicPath is not deleted by this method.
                host.appendDownloadDebugLog("mux post-publish integrity FAILED job=" + job.jobId
                        + " finalPath=" + host.safeDebugText(publicPath));
                throw new IOException("Mux selesai tapi file tidak playable (track corrupt). Coba download lagi.");
            }

            // The inputs and the temp output are deleted only after publishing and verification
            // have both succeeded.
            host.safeDelete(job.videoFile);
            host.safeDelete(job.audioFile);
            host.safeDelete(outTmp);

            if (publicPath != null) {
                try {
                    // Asks the media scanner to index the published file as video/mp4; any
                    // exception from the scan is ignored and does not affect the result.
                    MediaScannerConnection.scanFile(host.context(), new String[]{publicPath}, new String[]{"video/mp4"}, null);
                } catch (Exception ignored) {}
            }
            // Set before the user is notified, so any later runMuxJob or handleMuxDownloadComplete
            // call for this job returns early.
            job.finalized = true;
            host.appendDownloadDebugLog("mux success job=" + job.jobId
                    + " finalPath=" + host.safeDebugText(publicPath)
                    + " destFilename=" + host.safeDebugText(job.destFilename));
            String finalPath = publicPath != null ? publicPath
                    : host.composeDownloadRelPath(job.destSubFolder, job.destFilename);
            // Everything from here on is keyed by videoDownloadId, which is the negative synthetic
            // id in the fast path.
            host.clearPostProcessDownload(job.videoDownloadId);
            host.updateMuxHistory(job, "Selesai", finalPath);
            host.updateDownloadNotification();
            host.showDownloadResultNotification(job.videoDownloadId, job.displayTitle, "Download selesai: " + job.destFilename, true, publicPath);
            host.runOnUiThread(() -> {
                if (!host.isActivityActive()) return;
                host.toast("Mux selesai: " + job.destFilename);
            });
        } catch (Throwable e) {
            // Catching Throwable means runtime errors also clean up the temp output and both
            // inputs and report failure, instead of escaping the executor task. The message falls
            // back to the exception's class name when it is null.
            host.safeDelete(outTmp);
            host.safeDelete(job.videoFile);
            host.safeDelete(job.audioFile);
            String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            host.clearPostProcessDownload(job.videoDownloadId);
            // The status is chosen by the message text. The public-write failure message contains
            // "simpan", so it gives "Gagal (simpan file)", while a muxer or validation error such
            // as "Mux output invalid..." gives "Gagal (mux)".
            String status = msg.toLowerCase(Locale.US).contains("simpan") ? "Gagal (simpan file)" : "Gagal (mux)";
            host.updateMuxHistory(job, status, null);
            host.updateDownloadNotification();
            host.showDownloadResultNotification(job.videoDownloadId, job.displayTitle, status, false);
            host.runOnUiThread(() -> {
                if (!host.isActivityActive()) return;
                host.toast("Mux gagal: " + msg);
            });
        }
    }

    // Validates MP4 ftyp box in first 8 bytes — fast structural check of mux output.
    private static boolean hasValidMp4Ftyp(RandomAccessFile raf) throws IOException {
        // An ISO base-media file starts with a box made of a 4-byte size and a 4-byte type; only
        // the type bytes, offsets 4 to 7, are compared with "ftyp", and the size is not checked.
        // Files shorter than 8 bytes or a short read return false, and seek(0) makes the read
        // start at the beginning whatever the current position.
        if (raf.length() < 8) return false;
        byte[] header = new byte[8];
        raf.seek(0);
        if (raf.read(header) != 8) return false;
        return header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
    }
}
