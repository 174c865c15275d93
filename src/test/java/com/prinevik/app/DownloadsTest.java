/*
 * Runs whole downloads from MainActivity and checks what they leave: files published into
 * FakeMediaStore, history records, finish notifications, and muxed files whose tracks keep their
 * lengths. It also covers the pause, resume, cancel and failure paths. setUp grants the
 * notification permission, registers FakeMediaStore under the media authority and launches the
 * activity. Tests then scan a link or call startDownload and wait on history status strings.
 * DownloadManager downloads are finished with AppHarness.completeDownloads.
 */
package com.prinevik.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.prinevik.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private static final String WATCH = "https://www.youtube.com/watch?v=vid000000a1";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;
    private FakeMediaStore mediaStore;

    @After
    public void tearDown() {
        AppHarness.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The grant lets finished downloads post the notifications the first test reads.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        controller = AppHarness.launch();
        activity = controller.get();
        root = activity.findViewById(android.R.id.content);
    }

    /** Scans a link on the Download page, closes the format sheet and returns the page's options. */
    private List<DownloadOption> scan(String link, int... itags) throws Exception {
        root.findViewWithTag("nav_download").performClick();
        DownloadPage page = AppHarness.field(activity, "downloadPage");
        page.getDownloadInput().setText(link);
        AppHarness.findText(root, activity.getString(R.string.action_scan)).performClick();
        // Only YouTube scans need the stream page answered; other links pass no numbers.
        if (itags.length > 0) AppHarness.answerStreamPage(activity, StandInServer.streamUrls("vid000000a1", itags));
        AppHarness.waitFor("options", () -> !page.getDownloadOptions().isEmpty());
        // The sheet is dismissed so that rows are tapped on the page's format list instead.
        ShadowDialog.getLatestDialog().dismiss();
        return page.getDownloadOptions();
    }

    /** Taps a row of the page's format list: a download with the default name and folder. */
    private void tapRow(int position) {
        DownloadPage page = AppHarness.field(activity, "downloadPage");
        ListView list = page.getFormatList();
        list.performItemClick(null, position, position);
    }

    private List<DownloadRecord> history() {
        return AppHarness.field(activity, "downloadHistory");
    }

    private void waitForStatus(int index, String status) throws InterruptedException {
        // Polls until a record exists at that index with that status. New records go first, so
        // index 0 is the latest download.
        AppHarness.waitFor(status, () -> history().size() > index && history().get(index).status.equals(status));
    }

    private static byte[] media(String name) throws Exception {
        // Reference files are read from stubs/media relative to the working directory.
        return Files.readAllBytes(Paths.get("stubs", "media", name));
    }

    @Test
    public void fastDownloadsArePublishedRecordedAndAnnounced() throws Exception {
        // With streams 18 and 140, row 0 is the muxed video and row 1 the audio. The second wait
        // is again on index 0 because the newer record is placed first.
        scan(WATCH, 18, 140);
        tapRow(0);
        waitForStatus(0, "Selesai");
        tapRow(1);
        waitForStatus(0, "Selesai");
        assertEquals(2, history().size());
        assertEquals("Selesai", history().get(1).status);

        assertEquals(2, mediaStore.rows.size());
        FakeMediaStore.Row video = mediaStore.rows.get(0), audio = mediaStore.rows.get(1);
        assertEquals("PrineVik_vid000000a1.mp4", video.name);
        assertEquals("Download/", video.relativePath);
        assertArrayEquals(media("muxed.mp4"), Files.readAllBytes(video.file.toPath()));
        assertEquals("PrineVik_vid000000a1.m4a", audio.name);
        assertArrayEquals(media("audio.m4a"), Files.readAllBytes(audio.file.toPath()));
        // The latest record's filename is the URI of the second insert: FakeMediaStore numbers
        // rows by count, so the video gets 1 and the audio gets 2.
        assertEquals("content://media/external/downloads/2", history().get(0).filename);

        // The worker records the status just before it posts the notification.
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // The set keeps texts across polls, so a notification seen in an earlier poll still
        // counts. Each finished notification must offer Buka as its first action.
        Set<String> texts = new HashSet<>();
        AppHarness.waitFor("finished notifications", () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith("Download selesai")) {
                    assertEquals("Buka", n.actions[0].title.toString());
                }
            }
            return texts.containsAll(List.of("Download selesai: PrineVik_vid000000a1.mp4", "Download selesai: PrineVik_vid000000a1.m4a"));
        });
    }

    @Test
    public void videoOnlyAndAudioAreMuxedIntoOneFileWhoseTracksPlayWhole() throws Exception {
        List<DownloadOption> options = scan(WATCH, 136, 140);
        // With streams 136 and 140, the first row needs muxing. Afterwards exactly one file is
        // published and the mux folder under external files is empty.
        assertEquals(DownloadType.VIDEO_NEEDS_MUX, options.get(0).type);
        tapRow(0);
        waitForStatus(0, "Selesai");
        assertEquals(1, mediaStore.rows.size());
        assertEquals(0, new File(activity.getExternalFilesDir(null), "mux").list().length);

        // The inputs differ in length (video 2 s, audio 3.5 s); each output track plays as long as
        // its input, within one of its frames.
        Map<String, Track> inputs = new HashMap<>();
        // Input tracks are keyed by handler, so each output track is matched with its source.
        for (String name : new String[]{"video.mp4", "audio.m4a"}) {
            for (Track track : MovieCreator.build(Paths.get("stubs", "media", name).toString()).getTracks()) inputs.put(track.getHandler(), track);
        }
        List<String> handlers = new ArrayList<>();
        for (Track track : MovieCreator.build(mediaStore.rows.get(0).file.getAbsolutePath()).getTracks()) {
            handlers.add(track.getHandler());
            Track input = inputs.get(track.getHandler());
            // The gap in seconds becomes timescale units. For example, a 0.01 s gap at timescale
            // 1000 is 10 units, which passes if the first sample lasts at least 10.
            long units = Math.round(Math.abs(MainActivity.playedSeconds(track) - MainActivity.playedSeconds(input))
                    * track.getTrackMetaData().getTimescale());
            assertTrue(track.getHandler() + " off by " + units, units <= track.getSampleDurations()[0]);
        }
        // The output holds exactly the video track and then the audio track.
        assertEquals(List.of("vide", "soun"), handlers);

        // A join that keeps the inputs' edit lists, as DefaultMp4Builder writes them, plays for microseconds.
        Movie kept = new Movie();
        kept.addTrack(inputs.get("vide"));
        kept.addTrack(inputs.get("soun"));
        File broken = new File(activity.getCacheDir(), "edit-lists-kept.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            new DefaultMp4Builder().build(kept).writeContainer(out.getChannel());
        }
        // verifyPublishedFilePlayable must reject the file written with the edit lists kept.
        assertFalse(activity.verifyPublishedFilePlayable(broken.getAbsolutePath()));
    }

    @Test
    public void downloadManagerDownloadCompletesThroughTheBroadcastAndHistorySurvivesRestart() throws Exception {
        scan("https://www.facebook.com/stand.in/videos/987654321/");
        tapRow(0);
        // The record reads Mengunduh until completeDownloads finishes the single DownloadManager
        // download.
        assertEquals("Mengunduh", history().get(0).status);
        assertEquals(1, AppHarness.completeDownloads(activity));
        waitForStatus(0, "Selesai");
        assertArrayEquals(media("muxed.mp4"), Files.readAllBytes(mediaStore.rows.get(0).file.toPath()));
        DownloadRecord done = history().get(0);
        assertEquals("https://www.facebook.com/stand.in/videos/987654321/", done.sourceUrl);

        // After a destroy and relaunch, the history read from the new activity must keep the
        // title, filename and status.
        controller.pause().stop().destroy();
        activity = AppHarness.launch().get();
        DownloadRecord reread = history().get(0);
        assertEquals(done.title, reread.title);
        assertEquals(done.filename, reread.filename);
        assertEquals("Selesai", reread.status);
        root = activity.findViewById(android.R.id.content);
        activity.showPage(MainActivity.PAGE_DOWNLOAD_MANAGER, true);
        assertNotNull(AppHarness.findText(root, "facebook.com/stand.in/videos/987654321/"));
    }

    @Test
    public void halvesWithoutRangeSupportAreMuxedFromWhereDownloadManagerWroteThem() throws Exception {
        String post = "https://video.twimg.com/ext_tw_video/4455/pu/";
        // Built with a separate audio URL, so two DownloadManager downloads are completed. The
        // folder argument Klip puts the file under Download/Klip/.
        DownloadOption option = new DownloadOption("480p MP4", "", post + "vid/480x852/v.mp4", "mp4", false, "Klip X", 0, post + "aud/a.m4a");
        activity.startDownload(option, "Klip X", "Klip");
        assertEquals(2, AppHarness.completeDownloads(activity));
        waitForStatus(0, "Selesai");
        assertEquals("Download/Klip/", mediaStore.rows.get(0).relativePath);
    }

    @Test
    public void aFailingHalfMarksTheJobFailedAndDeletesItsTemporaryFiles() throws Exception {
        List<String> urls = StandInServer.streamUrls("vid000000a1", 136, 140);
        // The audio URL has its expire parameter renamed, and the test expects this to fail the
        // whole job.
        DownloadOption option = new DownloadOption("720p MP4", "", urls.get(0), "mp4", false, "Rusak", 0,
                urls.get(1).replace("expire=", "kadaluarsa="));
        activity.startDownload(option, "Rusak", "Download");
        waitForStatus(0, "Gagal");
        File mux = new File(activity.getExternalFilesDir(null), "mux");
        // After the failure the temporary files are removed and nothing is published.
        AppHarness.waitFor("temporary files deleted", () -> mux.list().length == 0);
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void pauseHoldsAndResumeFinishesWhileCancelStops() throws Exception {
        scan(WATCH, 18, 140);
        // The first download is started and paused while StandInServer is held. The release is in
        // finally, so a failing step still releases it.
        StandInServer.hold();
        try {
            tapRow(0);
            activity.showPage(MainActivity.PAGE_DOWNLOAD_MANAGER, true);
            AppHarness.waitFor("running card", () -> AppHarness.findText(root, "Jeda") != null);
            AppHarness.findText(root, "Jeda").performClick();
            assertNotNull(AppHarness.findText(root, "Lanjut"));
        } finally {
            StandInServer.release();
        }
        // Even after the release and a settle, a paused job stays Mengunduh and publishes nothing
        // until Lanjut is pressed.
        AppHarness.settle(1500);
        assertEquals("Mengunduh", history().get(0).status);
        assertTrue(mediaStore.rows.isEmpty());
        AppHarness.findText(root, "Lanjut").performClick();
        waitForStatus(0, "Selesai");

        StandInServer.hold();
        try {
            // Row 1 is the audio option. Cancelling it makes the newest record Dibatalkan and
            // leaves only the first download's file published.
            activity.showPage(MainActivity.PAGE_DOWNLOAD, false);
            tapRow(1);
            activity.showPage(MainActivity.PAGE_DOWNLOAD_MANAGER, true);
            AppHarness.waitFor("running card", () -> AppHarness.findText(root, "Batal") != null);
            AppHarness.findText(root, "Batal").performClick();
        } finally {
            StandInServer.release();
        }
        waitForStatus(0, "Dibatalkan");
        assertEquals(1, mediaStore.rows.size());
    }
}
