/*
 * Drives the Download page through its input box and scan button and checks the options built from
 * a link. It covers YouTube streams answered through AppHarness, direct media from social posts,
 * empty results, and the format sheet's tile, rename and folder steps that shape the saved file
 * name. setUp opens the page by its nav tag before each test, scan and scanYouTube are the shared
 * entry points, and tearDown calls AppHarness.closeAll.
 */
package com.prinevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.EditText;

import com.prinevik.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadPageTest {
    private static final String WATCH = "https://www.youtube.com/watch?v=vid000000a1";
    private MainActivity activity;
    private View root;

    @After
    public void tearDown() {
        AppHarness.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        activity = AppHarness.launch().get();
        root = activity.findViewById(android.R.id.content);
        root.findViewWithTag("nav_download").performClick();
    }

    /**
     * Types the link and taps the button labelled with action_scan. The list returned is the
     * page's own, which the tests wait on until it fills.
     */
    private List<DownloadOption> scan(String link) throws Exception {
        DownloadPage page = AppHarness.field(activity, "downloadPage");
        page.getDownloadInput().setText(link);
        AppHarness.findText(root, activity.getString(R.string.action_scan)).performClick();
        return page.getDownloadOptions();
    }

    private List<DownloadOption> scanYouTube(int... itags) throws Exception {
        List<DownloadOption> options = scan(WATCH);
        // Answers the page's stream request with URLs that StandInServer builds for the given
        // numbers. With no numbers the answer holds no streams, which the empty-case test relies
        // on.
        AppHarness.answerStreamPage(activity, StandInServer.streamUrls("vid000000a1", itags));
        return options;
    }

    @Test
    public void youTubeStreamsBecomeMuxedVideoOnlyWithAudioPairAndAudioOptions() throws Exception {
        // Expects one option per stream in the order given: a muxed video, a video-only option
        // whose audioPairUrl is the audio option's URL, and an M4A audio option.
        List<DownloadOption> options = scanYouTube(18, 136, 140);
        assertEquals(3, options.size());
        DownloadOption muxed = options.get(0), videoOnly = options.get(1), audio = options.get(2);
        assertEquals(DownloadType.VIDEO_MUXED, muxed.type);
        assertEquals("360p MP4", muxed.label);
        assertEquals(DownloadType.VIDEO_NEEDS_MUX, videoOnly.type);
        assertEquals("720p MP4", videoOnly.label);
        assertEquals(audio.url, videoOnly.audioPairUrl);
        assertEquals(DownloadType.AUDIO_DIRECT, audio.type);
        assertEquals("m4a", audio.extension);
        assertTrue(audio.detail, audio.detail.startsWith("M4A • "));
        assertEquals(26214, muxed.sizeBytes);
        assertEquals("PrineVik_vid000000a1", muxed.title);
    }

    @Test
    public void socialPostsGiveTheirBrowserDirectMediaWithTitles() throws Exception {
        CookieManager.getInstance().setCookie("https://www.instagram.com/", "csrftoken=tok123");
        // Each row holds a post link, the media URL expected from it and the expected title. The
        // TikTok row casts the hash to long before Math.abs, so even Integer.MIN_VALUE gives a
        // positive number.
        String[][] posts = {
                {"https://www.instagram.com/reel/CxYz123/?igsh=abc", "https://scontent.cdninstagram.com/v/t50/CxYz123.mp4?efg=1&_nc_ht=scontent", "PrineVik_instagram_@kreator.cxyz123"},
                {"https://vt.tiktok.com/ZSabc/", "https://v16-webapp.tiktokcdn.com/video/tos/" + Math.abs((long) "ZSabc".hashCode()) + ".mp4?mime_type=video_mp4&br=1200", "PrineVik_tiktok_@kreator"},
                {"https://www.facebook.com/stand.in/videos/987654321/", "https://video.xx.fbcdn.net/v/t42/987654321.mp4?_nc_cat=1&efg=abc", "PrineVik_facebook"},
                {"https://x.com/stand_in/status/1234567890?s=20", "https://video.twimg.com/ext_tw_video/1234567890/pu/vid/720x1280/x.mp4?tag=12", "PrineVik_x"},
        };
        for (String[] post : posts) {
            List<DownloadOption> options = scan(post[0]);
            // Social results arrive later, so the loop waits for the list to fill before asserting
            // a single BROWSER_DIRECT option.
            AppHarness.waitFor(post[0], () -> !options.isEmpty());
            assertEquals(post[0], 1, options.size());
            DownloadOption option = options.get(0);
            assertEquals(DownloadType.BROWSER_DIRECT, option.type);
            assertEquals(post[1], option.url);
            assertEquals(post[2], option.title);
            assertEquals(26214, option.sizeBytes);
            // Dismissing this post's format sheet makes the next scan's sheet the latest dialog.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void emptyInputAndAPageWithoutStreamsEachSaySo() throws Exception {
        // Whitespace-only input counts as empty: the page toasts and adds no option.
        List<DownloadOption> options = scan("   ");
        assertEquals("Tempel link dulu.", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isEmpty());

        // A scan answered with no streams gives its own toast instead.
        scanYouTube();
        assertEquals("Tidak ada format yang bisa diunduh.", ShadowToast.getTextOfLatestToast());
        assertTrue(options.isEmpty());
    }

    @Test
    public void sheetTileSelectionRenameAndFolderReachTheDownload() throws Exception {
        scanYouTube(18, 136, 140);
        Dialog sheet = ShadowDialog.getLatestDialog();
        View sheetRoot = sheet.getWindow().getDecorView();
        // The tile text is the label and the detail on two lines, and clicking the tile selects
        // the audio option.
        View audioTile = AppHarness.findText(sheetRoot, "Audio 128kbps\nM4A • 15.2 KB");
        assertNotNull(audioTile);
        audioTile.performClick();

        // Rename and folder each open a prompt that answer fills. The record's filename then joins
        // Download, the folder, the new name and the option's m4a extension.
        AppHarness.findText(sheetRoot, "Ganti Nama").performClick();
        answer("Lagu Saya");
        AppHarness.findText(sheetRoot, "Ubah").performClick();
        answer("Musik");
        AppHarness.findText(sheetRoot, "DOWNLOAD").performClick();

        List<DownloadRecord> history = AppHarness.field(activity, "downloadHistory");
        // The history record appears later, so the test waits for it before reading its name and
        // source link.
        AppHarness.waitFor("download recorded", () -> !history.isEmpty());
        DownloadRecord record = history.get(0);
        assertEquals("Download/Musik/Lagu Saya.m4a", record.filename);
        assertEquals(WATCH, record.sourceUrl);
    }

    private static void answer(String text) throws InterruptedException {
        // Takes the latest dialog as the prompt, fills its EditText and confirms, then settles so
        // the sheet shows the answer before the next tap.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHarness.find(prompt.getWindow().getDecorView(), EditText.class).setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(30);
    }
}
