package com.prinevik.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevik.stubs.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the stand-in and the app as the host would, and waits on the main looper. */
final class AppHarness {
    private AppHarness() {}

    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    static ActivityController<MainActivity> launch() throws Exception {
        StandInServer.start();
        // A device has free storage; Robolectric's StatFs reports none until told.
        org.robolectric.shadows.ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        return controller;
    }

    /** Destroys the activities this test launched, so their background work stops touching the UI. */
    static void closeAll() {
        for (ActivityController<MainActivity> controller : launched) {
            MainActivity activity = controller.get();
            boolean thisTest = activity.getApplication() == org.robolectric.RuntimeEnvironment.getApplication();
            if (thisTest && !activity.isDestroyed()) controller.pause().stop().destroy();
        }
        launched.clear();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Lets background work and the main looper (its clock moving with real time) settle for a while. */
    static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Answers WebViewStreamExtractor's page as YouTube's watch page would: the page loads, and its
     * capture script returns the googlevideo URLs the player fetched (none: an empty list, twice).
     */
    static void answerStreamPage(MainActivity activity, List<String> streamUrls) throws Exception {
        answerStreamPage(activity, "streamExtractor", streamUrls);
    }

    /** The same for the extractor held in the named field of the activity. */
    static void answerStreamPage(MainActivity activity, String extractorField, List<String> streamUrls) throws Exception {
        WebViewStreamExtractor extractor = field(activity, extractorField);
        android.webkit.WebView webView = field(extractor, "webView");
        org.robolectric.shadows.ShadowWebView page = shadowOf(webView);
        // The load type applies to the next load, so the watch page is loaded once more.
        page.performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl(page.getLastLoadedUrl());
        // The extractor reads the captured list 6 s after the page finished loading.
        for (int i = 0; i < 20 && !String.valueOf(page.getLastEvaluatedJavascript()).contains("_prinevik_streams||[]"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // JSON.stringify's text of the captured list, handed back as a JSON string value.
        StringBuilder captured = new StringBuilder("[");
        for (String url : streamUrls) captured.append(captured.length() > 1 ? "," : "").append("{\"u\":\"").append(url).append("\",\"t\":\"xhr\"}");
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(jsString(captured.append("]").toString()));
        if (streamUrls.isEmpty()) {
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(jsString("{\"err\":\"no_ytPR\"}"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            page.getLastEvaluatedJavascriptCallback().onReceiveValue(jsString("[]"));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Creates PlaybackService and has Robolectric hand its session binder to a MediaController's
     * bindService, as the system would.
     */
    static org.robolectric.android.controller.ServiceController<PlaybackService> bindPlaybackService() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        org.robolectric.android.controller.ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
        PlaybackService service = controller.get();
        android.content.ComponentName name = new android.content.ComponentName(app, PlaybackService.class);
        android.os.IBinder binder = service.onBind(new android.content.Intent(androidx.media3.session.MediaSessionService.SERVICE_INTERFACE).setComponent(name));
        shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
        return controller;
    }

    /**
     * Does the system DownloadManager's part: fetches each pending request from the stand-in into
     * its destination, marks it done or failed, and sends ACTION_DOWNLOAD_COMPLETE.
     */
    static int completeDownloads(android.content.Context context) throws Exception {
        android.app.DownloadManager dm = (android.app.DownloadManager) context.getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        org.robolectric.shadows.ShadowDownloadManager shadow = shadowOf(dm);
        int completed = 0;
        for (long id = 0; id <= shadow.getRequestCount() + 1; id++) {
            android.app.DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) continue;
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest state = shadowOf(request);
            if (state.getStatus() == android.app.DownloadManager.STATUS_SUCCESSFUL
                    || state.getStatus() == android.app.DownloadManager.STATUS_FAILED) continue;
            try (java.io.InputStream in = new java.net.URL(state.getUri().toString()).openStream()) {
                byte[] body = in.readAllBytes();
                java.nio.file.Files.write(new java.io.File(state.getDestination().getPath()).toPath(), body);
                state.setTotalSize(body.length);
                state.setBytesSoFar(body.length);
                state.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
            } catch (java.io.IOException e) {
                state.setStatus(android.app.DownloadManager.STATUS_FAILED);
            }
            context.sendBroadcast(new android.content.Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id));
            completed++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return completed;
    }

    private static String jsString(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A private field of the object, for checks on state that no view shows whole. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The first visible view of the type below root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        return type.cast(findFirst(root, type::isInstance));
    }

    /** The visible view whose text is exactly `text`, or null. */
    static View findText(View root, String text) {
        return findFirst(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    private static View findFirst(View root, java.util.function.Predicate<View> match) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findFirst(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text of every visible TextView below the view, in layout order. */
    static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
