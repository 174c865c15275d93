/*
 * Loads a YouTube watch page in an off-screen WebView, injects JavaScript that records
 * googlevideo.com URLs the page's player requests, and later reads them back as StreamUrl entries
 * for a Callback. extract builds the WebView, arms a 20-second timeout and installs a
 * WebViewClient whose onPageFinished schedules extractCapturedStreams six seconds later. That
 * method reads the hook's array, falls back to ytInitialPlayerResponse, and finally retries the
 * hook once after five seconds. Within one session each delivery path passes a compareAndSet on
 * callbackFired, so the callback runs at most once, and lambdas compare a captured sessionId so
 * events left over from an earlier extract call return early.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uses a WebView with JavaScript hooks to capture the resolved googlevideo.com stream URLs
 * that YouTube's web player generates internally.
 */
public class WebViewStreamExtractor {

    /**
     * Captures the digits of the first itag query parameter that follows a ? or &; for
     * "videoplayback?expire=1&itag=140&mime=audio" the group is "140".
     */
    private static final Pattern ITAG_PATTERN = Pattern.compile("[?&]itag=(\\d+)");

    /**
     * Receives a copy of the collected streams, possibly empty, plus the space-separated
     * diagnostic trace of the stages that ran.
     */
    public interface Callback {
        void onStreamsExtracted(ArrayList<StreamUrl> streams, String diagnostic);
    }

    /**
     * Immutable record; entries from the hook get quality and mimeType from the itag tables below,
     * entries from the player response take the page's own qualityLabel and full mimeType string.
     */
    public static class StreamUrl {
        public final String quality;
        public final String mimeType;
        public final String url;
        public final boolean isAudio;
        public final int itag;

        public StreamUrl(String quality, String mimeType, String url, boolean isAudio, int itag) {
            this.quality = quality;
            this.mimeType = mimeType;
            this.url = url;
            this.isAudio = isAudio;
            this.itag = itag;
        }
    }

    /**
     * Held weakly so the extractor does not keep the caller's context reachable; extract reports "
     * contextGCd" when it has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Cleared by extract and appended to by each stage, so the text passed to the callback traces
     * one session only.
     */
    private final StringBuilder diagnostic = new StringBuilder();
    /**
     * Shared by both parsers and kept to one entry per itag; callers always get a new ArrayList
     * copy, so the next extract clearing this list does not touch a delivered result.
     */
    private final ArrayList<StreamUrl> streams = new ArrayList<>();
    /**
     * The first of timeout, load error, renderer loss or finishAndCallback to flip this from false
     * to true delivers the result; the others see true and do nothing.
     */
    private final AtomicBoolean callbackFired = new AtomicBoolean(false);
    /**
     * Incremented by each extract; lambdas capture the value current when they were created and
     * return early once it has moved on.
     */
    private volatile int sessionId = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no view is live; pageFinishRunnable and retryRunnable check it before touching
     * the page.
     */
    private WebView webView;
    /**
     * The four runnables are kept in fields so cancelAllRunnables can remove them from mainHandler
     * before they fire.
     */
    private Runnable timeoutRunnable;
    private Runnable pageFinishRunnable;
    private Runnable retryRunnable;
    private Runnable destroyWebViewRunnable;

    public WebViewStreamExtractor(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Start extracting streams from a YouTube video page.
     * Must be called on the main thread.
     */
    public void extract(String videoId, Callback callback) {
        Context context = contextRef.get();
        if (context == null) {
            // Tears down any view from an earlier call before reporting, so nothing from that
            // session keeps running.
            destroy();
            callback.onStreamsExtracted(new ArrayList<>(), " contextGCd");
            return;
        }
        // Destroy any previous WebView
        destroy();
        // The old view is destroyed before the session counter moves, and the flag and buffers are
        // reset after it, so stale callbacks see a new sessionId and a fresh state.
        callbackFired.set(false);
        final int mySession = ++sessionId;
        diagnostic.setLength(0);
        streams.clear();

        // The application context is used so the WebView does not hold on to the context passed
        // in.
        webView = new WebView(context.getApplicationContext());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        // Mixed content, file access and content access are all turned off; only the https watch
        // page and what it loads over https are needed.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Presents the view as mobile Chrome instead of sending the default WebView user-agent
        // string.
        settings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");

        // Reference point for the pageDone timing written to the diagnostic.
        final long startTime = System.currentTimeMillis();

        // Timeout after 20 seconds — finish with whatever we have
        final boolean[] hookInjected = {false};
        // hookInjected just above is a one-element array so the anonymous client can set it while
        // the local stays effectively final. The timeout delivers whatever streams exist at that
        // moment rather than an empty list.
        timeoutRunnable = () -> {
            if (mySession != sessionId) return;
            if (callbackFired.compareAndSet(false, true)) {
                diagnostic.append(" timeout20s");
                cancelAllRunnables();
                destroyWebView();
                callback.onStreamsExtracted(new ArrayList<>(streams), diagnostic.toString());
            }
        };
        // Counted from extract, not from page load: the 6 s wait after onPageFinished plus a
        // possible 5 s retry fit inside 20 s only if the page finishes within 20 - 6 - 5 = 9 s; a
        // later finish leaves the timeout to deliver.
        mainHandler.postDelayed(timeoutRunnable, 20000);

        webView.setWebViewClient(new WebViewClient() {
            // Per client instance, and a new client is created by each extract, so this flag is
            // per session.
            private boolean hookDone = false;

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                         String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any error reported through this overload ends the session at once with the
                // streams collected so far, after tagging the error code.
                if (mySession != sessionId) return;
                diagnostic.append(" wvErr=").append(errorCode);
                if (callbackFired.compareAndSet(false, true)) {
                    cancelAllRunnables();
                    destroyWebView();
                    callback.onStreamsExtracted(new ArrayList<>(streams), diagnostic.toString());
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view,
                    RenderProcessGoneDetail detail) {
                // Returning true tells WebView the app handled the renderer loss, so the app
                // process is not ended with it; this happens for stale sessions too.
                if (mySession != sessionId) return true;
                diagnostic.append(" wvRenderGone");
                if (callbackFired.compareAndSet(false, true)) {
                    cancelAllRunnables();
                    // The view is destroyed directly instead of going through destroyWebView's
                    // blank-page load and 200 ms delay.
                    try { view.destroy(); } catch (Throwable ignored) {}
                    webView = null;
                    callback.onStreamsExtracted(new ArrayList<>(streams), diagnostic.toString());
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mySession != sessionId) return;
                // Injection happens once per session even if onPageStarted fires again. A second
                // run would replace window._prinevik_streams with an empty array and wrap fetch and
                // XHR a second time.
                if (hookDone) return;
                hookDone = true;
                // Lets onPageFinished know injection was already attempted, so it does not run the
                // hook a second time.
                hookInjected[0] = true;

                // Inject stream hooking JavaScript as early as possible
                // before YouTube's player initializes.
                view.evaluateJavascript(STREAM_CAPTURE_HOOK_JS, result -> {
                    // result is the JSON form of the script's return value, such as the quoted
                    // string ok or err: with a message.
                    if (mySession != sessionId) return;
                    diagnostic.append(" hook=").append(result);
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mySession != sessionId) return;
                // Nothing is scheduled once a result has been delivered.
                if (callbackFired.get()) return;

                long elapsed = System.currentTimeMillis() - startTime;
                diagnostic.append(" pageDone=").append(elapsed).append("ms");

                // If onPageStarted didn't inject the hook, inject it now
                if (!hookInjected[0]) {
                    // Late injection for when onPageStarted did not run the hook; no result
                    // callback is attached, so no hook= token appears in this case.
                    view.evaluateJavascript(STREAM_CAPTURE_HOOK_JS, null);
                }

                // Give the player 6 seconds to initialize, then read the hooked stream URLs
                if (pageFinishRunnable != null) {
                    // onPageFinished can fire more than once, and removing the earlier runnable
                    // restarts the 6 s wait from the latest finish.
                    mainHandler.removeCallbacks(pageFinishRunnable);
                }
                pageFinishRunnable = () -> {
                    if (mySession != sessionId) return;
                    if (callbackFired.get()) return;
                    // destroy() or another path may have dropped the view during the 6 s wait.
                    if (webView == null) return;

                    // Uses the view handed to this callback; the hook's one-second check of the
                    // video element and Performance API runs 30 times, so the 6 s wait lets
                    // several of those checks run first.
                    extractCapturedStreams(view, callback);
                };
                mainHandler.postDelayed(pageFinishRunnable, 6000);
            }
        });

        diagnostic.append(" loadingYT ");
        // hl=en asks for the English page; videoId is inserted as given.
        webView.loadUrl("https://www.youtube.com/watch?v=" + videoId + "&hl=en");
    }

    /**
     * Read the hooked stream URLs from the page and parse them.
     */
    private void extractCapturedStreams(WebView view, Callback callback) {
        // Captured once so every nested callback below compares against the session that started
        // this read.
        final int sid = sessionId;
        try {
            // evaluateJavascript hands back the script's string result JSON-encoded, so the array
            // arrives wrapped in quotes with escaped characters; the parsers undo that wrapping.
            view.evaluateJavascript(STREAM_CAPTURE_JS, result -> {
                if (sid != sessionId) return;
                if (callbackFired.get()) return;

                // Only the first 200 characters are kept so a long array of URLs does not swamp
                // the diagnostic.
                diagnostic.append(" captured=").append(
                        result != null ? result.substring(0, Math.min(200, result.length())) : "null");

                // Parse the captured streams
                parseCapturedStreams(result);

                // Hook results are preferred; the player-response path runs only when none of the
                // captured entries produced a stream.
                if (!streams.isEmpty()) {
                    diagnostic.append(" hookStreams=").append(streams.size());
                    finishAndCallback(view, callback);
                    return;
                }

                // No hook streams — try ytInitialPlayerResponse extraction
                try {
                    // The page's ytInitialPlayerResponse lists formats with direct url fields;
                    // formats without one are not collected.
                    view.evaluateJavascript(YT_PR_STREAM_JS, ytResult -> {
                        if (sid != sessionId) return;
                        if (callbackFired.get()) return;
                        diagnostic.append(" ytPR=").append(
                                ytResult != null ? ytResult.substring(0, Math.min(200, ytResult.length())) : "null");
                        parseYtPRStreams(ytResult);
                        diagnostic.append(" ytPRStreams=").append(streams.size());

                        if (streams.isEmpty()) {
                            // Last resort: wait more, retry captured streams
                            retryRunnable = () -> {
                                // Third attempt: five more seconds for the hook to capture
                                // requests, then one last read whose result is delivered even when
                                // still empty.
                                if (sid != sessionId) return;
                                if (callbackFired.get()) return;
                                if (webView == null) return;
                                try {
                                    view.evaluateJavascript(STREAM_CAPTURE_JS, retryResult -> {
                                        if (sid != sessionId) return;
                                        if (callbackFired.get()) return;
                                        diagnostic.append(" retry=").append(
                                                retryResult != null ? retryResult.substring(0, Math.min(200, retryResult.length())) : "null");
                                        parseCapturedStreams(retryResult);
                                        // Ends the session whether or not the retry added
                                        // anything.
                                        finishAndCallback(view, callback);
                                    });
                                } catch (IllegalStateException e) {
                                    // An IllegalStateException from evaluateJavascript still ends
                                    // the session through finishAndCallback, with what was
                                    // collected so far.
                                    diagnostic.append(" retryWvDestroyed");
                                    finishAndCallback(view, callback);
                                }
                            };
                            mainHandler.postDelayed(retryRunnable, 5000);
                            return;
                        }

                        finishAndCallback(view, callback);
                    });
                } catch (IllegalStateException e) {
                    // Same handling as the retry: the failure is tagged and the current streams
                    // are delivered.
                    diagnostic.append(" wvDestroyed2");
                    finishAndCallback(view, callback);
                }
            });
        } catch (IllegalStateException e) {
            // The first read failed, so neither fallback runs and the session ends with no streams
            // added by this method.
            diagnostic.append(" wvDestroyed1");
            finishAndCallback(view, callback);
        }
    }

    /**
     * Parse the JSON output from STREAM_CAPTURE_JS.
     */
    private void parseCapturedStreams(String jsValue) {
        // The JavaScript literal null or an empty reply adds nothing.
        if (jsValue == null || jsValue.equals("null") || jsValue.isEmpty()) return;

        try {
            String json = jsValue;
            if (json.startsWith("\"") && json.endsWith("\"")) {
                json = json.substring(1, json.length() - 1);
                json = json.replace("\\\"", "\"").replace("\\/", "/");
            }

            // Anything that is not an array, such as an error object, is ignored without a
            // diagnostic token.
            if (!json.startsWith("[")) return;
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                String url = obj.optString("u", "");
                // Blob URLs recorded by the hook for MediaSource objects contain no
                // googlevideo.com and are skipped here.
                if (url.isEmpty() || !url.contains("googlevideo.com")) continue;

                // Metadata comes from the URL alone: a URL without an itag yields 0, so quality
                // "0p" and mimeType video/mp4.
                int itag = extractItag(url);
                // The mime=audio check catches audio URLs whose itag is not among the six known
                // audio itags.
                boolean isAudio = isAudioItag(itag) || url.contains("mime=audio");
                String qualityLabel = qualityFromItag(itag);
                String mimeType = mimeFromItag(itag);

                // The first URL seen for an itag wins; later segment requests for the same format,
                // and every further URL without an itag, are dropped.
                boolean alreadyExists = false;
                for (StreamUrl s : streams) {
                    if (s.itag == itag) { alreadyExists = true; break; }
                }
                if (!alreadyExists) {
                    streams.add(new StreamUrl(qualityLabel, mimeType, url, isAudio, itag));
                }
            }
        } catch (Exception e) {
            // Entries added before the exception stay in streams; only the exception's class name
            // is recorded.
            diagnostic.append(" parseErr=").append(e.getClass().getSimpleName());
        }
    }

    /**
     * Parse the JSON output from YT_PR_STREAM_JS.
     */
    private void parseYtPRStreams(String jsValue) {
        // Same unwrapping rules as parseCapturedStreams; the script's {err:...} reply starts with
        // { and is dropped at the array check, while its text is already in the ytPR token.
        if (jsValue == null || jsValue.equals("null") || jsValue.isEmpty()) return;

        try {
            String json = jsValue;
            if (json.startsWith("\"") && json.endsWith("\"")) {
                json = json.substring(1, json.length() - 1);
                json = json.replace("\\\"", "\"").replace("\\/", "/");
            }

            if (!json.startsWith("[")) { return; }
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                String url = obj.optString("u", "");
                if (url.isEmpty()) continue;

                // Itag, quality, MIME type and audio flag are read from fields the script wrote,
                // with 0, empty strings and false when a field is absent.
                int itag = obj.optInt("i", 0);
                String qualityLabel = obj.optString("q", "");
                String mimeType = obj.optString("m", "");
                boolean isAudio = obj.optBoolean("a", false);

                // Also checks entries added by the hook parser, so a format already captured keeps
                // its earlier URL.
                boolean alreadyExists = false;
                for (StreamUrl s : streams) {
                    if (s.itag == itag) { alreadyExists = true; break; }
                }
                if (!alreadyExists) {
                    streams.add(new StreamUrl(qualityLabel, mimeType, url, isAudio, itag));
                }
            }
        } catch (Exception e) {
            // A malformed reply records its exception class; entries parsed before it are kept.
            diagnostic.append(" ytPRErr=").append(e.getClass().getSimpleName());
        }
    }

    /**
     * Finish and deliver the callback, then clean up the WebView.
     */
    private void finishAndCallback(WebView view, Callback callback) {
        // Losing the race to another delivery path means the result was already sent, so nothing
        // else is done.
        if (!callbackFired.compareAndSet(false, true)) return;
        // Removes the timeout and any pending page-finish or retry runnable so none of them fires
        // after delivery.
        cancelAllRunnables();
        diagnostic.append(" totalStreams=").append(streams.size());
        destroyWebView();
        // The callback runs after the WebView has been blanked and scheduled for destruction.
        callback.onStreamsExtracted(new ArrayList<>(streams), diagnostic.toString());
    }

    /**
     * Destroy WebView and free resources. Safe to call multiple times.
     */
    public void destroy() {
        // Stops timers and tears down the view but does not call the callback or set
        // callbackFired.
        cancelAllRunnables();
        destroyWebView();
    }

    /**
     * Besides unscheduling, this runs a still-pending delayed WebView destroy at once, so no old
     * view outlives the call.
     */
    private void cancelAllRunnables() {
        if (timeoutRunnable != null) { mainHandler.removeCallbacks(timeoutRunnable); }
        if (pageFinishRunnable != null) { mainHandler.removeCallbacks(pageFinishRunnable); }
        if (retryRunnable != null) { mainHandler.removeCallbacks(retryRunnable); }
        if (destroyWebViewRunnable != null) {
            mainHandler.removeCallbacks(destroyWebViewRunnable);
            // Run any pending destroy immediately
            try { destroyWebViewRunnable.run(); } catch (Exception ignored) {}
            // Cleared so the same destroy is not run again by a later call.
            destroyWebViewRunnable = null;
        }
    }

    /**
     * Two steps: stop and blank the page now, then release the view 200 ms later on the main
     * thread; repeated calls are harmless because webView is null after the first.
     */
    private void destroyWebView() {
        if (webView != null) {
            try {
                webView.stopLoading();
                // Loading about:blank replaces the watch page, so its scripts and media stop
                // before the view is destroyed.
                webView.loadUrl("about:blank");
            } catch (Exception ignored) {}
            // Run any previously scheduled destroy now before scheduling a new one
            if (destroyWebViewRunnable != null) {
                // Only one delayed destroy is kept pending: an earlier one is run now instead of
                // being overwritten.
                mainHandler.removeCallbacks(destroyWebViewRunnable);
                try { destroyWebViewRunnable.run(); } catch (Exception ignored) {}
                destroyWebViewRunnable = null;
            }
            final WebView toDestroy = webView;
            // Cleared before the delayed destroy so the rest of the class treats the view as gone
            // right away.
            webView = null;
            // Schedule actual destroy after a delay (native cleanup)
            destroyWebViewRunnable = () -> {
                try { toDestroy.destroy(); } catch (Exception ignored) {}
            };
            // The 200 ms delay lets the blank-page load begin before destroy() is called.
            mainHandler.postDelayed(destroyWebViewRunnable, 200);
        }
    }

    // ---- Helpers ----

    private static int extractItag(String url) {
        // A number too large for an int makes parseInt throw, and that case also returns 0, as
        // does a URL with no itag parameter.
        try {
            Matcher m = ITAG_PATTERN.matcher(url);
            if (m.find()) return Integer.parseInt(m.group(1));
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Fixed itag table where audio itags give bitrates and others give heights; any other value n
     * gives n followed by p, so 0 gives "0p" and 313 gives "313p".
     */
    private static String qualityFromItag(int itag) {
        switch (itag) {
            case 18: return "360p";
            case 22: return "720p";
            case 37: return "1080p";
            case 38: return "3072p";
            case 133: return "240p";
            case 134: return "360p";
            case 135: return "480p";
            case 136: return "720p";
            case 137: return "1080p";
            case 138: return "2160p";
            case 160: return "144p";
            case 264: return "1440p";
            case 266: return "2160p";
            case 271: return "1440p";
            case 272: return "2160p";
            case 298: return "720p";
            case 299: return "1080p";
            case 242: return "240p";
            case 243: return "360p";
            case 244: return "480p";
            case 247: return "720p";
            case 248: return "1080p";
            case 82: return "360p";
            case 83: return "480p";
            case 84: return "720p";
            case 85: return "1080p";
            case 139: return "48kbps";
            case 140: return "128kbps";
            case 141: return "256kbps";
            case 249: return "50kbps";
            case 250: return "70kbps";
            case 251: return "160kbps";
            case 401: return "2160p";
            case 400: return "1440p";
            case 399: return "1080p";
            default: return itag + "p";
        }
    }

    /**
     * The same six itags that mimeFromItag treats as audio through its ranges 139 to 141 and 249
     * to 251.
     */
    private static boolean isAudioItag(int itag) {
        return itag == 139 || itag == 140 || itag == 141
                || itag == 249 || itag == 250 || itag == 251;
    }

    /**
     * Range checks run in order and anything unmatched, such as 82 or 399, falls through to
     * video/mp4; the ranges also cover itags missing from the quality table, so 245 maps to
     * video/webm and 265 to video/mp4.
     */
    private static String mimeFromItag(int itag) {
        if (itag >= 139 && itag <= 141) return "audio/mp4";
        if (itag >= 249 && itag <= 251) return "audio/webm";
        if (itag == 18 || itag == 22 || itag == 37 || itag == 38) return "video/mp4";
        if (itag >= 133 && itag <= 138) return "video/mp4";
        if (itag == 160) return "video/mp4";
        if (itag >= 242 && itag <= 248) return "video/webm";
        if (itag >= 264 && itag <= 266) return "video/mp4";
        if (itag >= 271 && itag <= 272) return "video/webm";
        return "video/mp4";
    }

    // ---- JavaScript ----

    /**
     * JavaScript stream hook. Injected at onPageStarted so we can intercept
     * URLs loaded via src=, fetch(), etc.
     *
     * Hooks:
     *   - media.src property setter (catches video.src= googlevideo URLs)
     *   - fetch() (catches fetch-based stream loads)
     *   - XHR open (catches XHR-based stream loads)
     *   - URL.createObjectURL (catches blob URLs from MediaSource)
     *   - Object.defineProperty (notes when the player response is defined)
     *   - Periodic check of the <video> element and Performance API entries
     *
     * All captured URLs are stored in window._prinevik_streams for later retrieval.
     * The script is a single line, so it must not contain // comments.
     */
    private static final String STREAM_CAPTURE_HOOK_JS =
            "(function(){" +
            "  try{" +
            "    var captured = [];" +
            "    window._prinevik_streams = captured;" +
            // Strategy 1: Hook media src setter
            "    var origDesc = Object.getOwnPropertyDescriptor(HTMLMediaElement.prototype, 'src');" +
            "    if (origDesc && origDesc.set) {" +
            "      Object.defineProperty(HTMLMediaElement.prototype, 'src', {" +
            "        set: function(url) {" +
            "          if (url && typeof url === 'string' && url.indexOf('googlevideo.com') >= 0) {" +
            "            captured.push({u:url, t:'src'});" +
            "          }" +
            "          return origDesc.set.call(this, url);" +
            "        }," +
            "        get: function(){" +
            "          return origDesc.get ? origDesc.get.call(this) : '';" +
            "        }" +
            "      });" +
            "    }" +
            // Strategy 2: Hook fetch and XHR
            "    var origFetch = window.fetch;" +
            "    window.fetch = function(){" +
            "      var url = arguments[0];" +
            "      if (url && typeof url === 'string' && url.indexOf('googlevideo.com') >= 0) {" +
            "        captured.push({u:url, t:'fetch'});" +
            "      }" +
            "      return origFetch.apply(this, arguments);" +
            "    };" +
            "    var origOpen = XMLHttpRequest.prototype.open;" +
            "    XMLHttpRequest.prototype.open = function(){" +
            "      var url = arguments[1];" +
            "      if (url && typeof url === 'string' && url.indexOf('googlevideo.com') >= 0) {" +
            "        captured.push({u:url, t:'xhr'});" +
            "      }" +
            "      return origOpen.apply(this, arguments);" +
            "    };" +
            // Strategy 3: Hook URL.createObjectURL to catch blob URLs from MediaSource
            "    var origCreateObjectURL = URL.createObjectURL;" +
            "    URL.createObjectURL = function(obj) {" +
            "      var result = origCreateObjectURL.apply(this, arguments);" +
            "      if (obj && obj.constructor && obj.constructor.name === 'MediaSource') {" +
            "        captured.push({u:result, t:'mse-blob', ms:true});" +
            "      }" +
            "      return result;" +
            "    };" +
            // Strategy 4: Note when ytInitialPlayerResponse / playerResponse is defined
            "    var origDefineProperty = Object.defineProperty;" +
            "    var ytPRIntercepted = false;" +
            "    Object.defineProperty = function(obj, prop, descriptor) {" +
            "      if (prop === 'ytInitialPlayerResponse' || (!ytPRIntercepted && prop === 'playerResponse')) {" +
            "        ytPRIntercepted = true;" +
            "      }" +
            "      return origDefineProperty.apply(this, arguments);" +
            "    };" +
            // Strategy 5: Periodically check video element for resolved URLs
            "    var checkCount = 0;" +
            "    var checkInterval = setInterval(function(){" +
            "      checkCount++;" +
            "      if (checkCount > 30) { clearInterval(checkInterval); return; }" +
            "      try {" +
            "        var vid = document.querySelector('video');" +
            "        if (vid) {" +
            "          var src = vid.src || vid.currentSrc || '';" +
            "          if (src && src.indexOf('googlevideo.com') >= 0) {" +
            "            captured.push({u:src, t:'video-src'});" +
            "          }" +
            // Check video network requests via Performance API
            "          var entries = performance.getEntriesByType('resource');" +
            "          for (var i = 0; i < entries.length; i++) {" +
            "            var e = entries[i];" +
            "            if (e.name && e.name.indexOf('googlevideo.com') >= 0 && e.name.indexOf('videoplayback') >= 0) {" +
            "              var found = false;" +
            "              for (var j = 0; j < captured.length; j++) {" +
            "                if (captured[j].u === e.name) { found = true; break; }" +
            "              }" +
            "              if (!found) captured.push({u:e.name, t:'perf-api'});" +
            "            }" +
            "          }" +
            "        }" +
            "      } catch(ex){}" +
            "    }, 1000);" +
            "    return 'ok';" +
            "  }catch(e){return 'err:'+e.message;}" +
            "})()";

    /**
     * JavaScript to retrieve captured stream URLs from the hook.
     */
    private static final String STREAM_CAPTURE_JS =
            "(function(){return JSON.stringify(window._prinevik_streams||[]);})()";

    /**
     * Extract stream URLs from ytInitialPlayerResponse embedded in the page.
     * Used as a fallback when the JS hook didn't capture anything.
     * Only formats that carry a url field are collected.
     */
    private static final String YT_PR_STREAM_JS =
            "(function(){" +
            "  try{" +
            "    var d = window.ytInitialPlayerResponse;" +
            "    if (!d) return JSON.stringify({err:'no_ytPR'});" +
            "    var sd = d.streamingData || {};" +
            "    var res = [];" +
            // Collect progressive format URLs
            "    if (sd.formats) sd.formats.forEach(function(f){" +
            "      if (f.url) res.push({i:f.itag,q:f.qualityLabel||'',m:f.mimeType||'',u:f.url,a:false});" +
            "    });" +
            // Collect adaptive format URLs
            "    if (sd.adaptiveFormats) sd.adaptiveFormats.forEach(function(f){" +
            "      if (f.url) res.push({i:f.itag,q:f.qualityLabel||'',m:f.mimeType||'',u:f.url,a:(f.mimeType||'').indexOf('audio/')>=0});" +
            "    });" +
            "    return JSON.stringify(res);" +
            "  }catch(e){return JSON.stringify({err:e.message});}" +
            "})()";
}
