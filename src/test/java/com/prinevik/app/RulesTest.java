package com.prinevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/** The rules the jobs rest on: JSON scans, link and folder rules, interleaving, the intent mark. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private static VideoItem video(String url, String title, String channel) {
        return new VideoItem(title, channel + " • 1K views", url, null);
    }

    @Test
    public void jsonScansReadStringsRawContainersNumbersAndRegions() {
        String json = "{\"video_url\":\"early\",\"media\":{\"video_url\":\"https:\\/\\/a.b\\/v.mp4?x=1\\u0026y=2\",\"dimensions\":{\"width\":720,"
                + "\"height\" : 1280},\"video_versions\":[{\"url\":\"u\"}],\"caption\":null}}";
        assertEquals("early", NetworkUtils.extractJsonValue(json, "video_url"));
        int media = json.indexOf("\"media\"");
        assertEquals("https://a.b/v.mp4?x=1&y=2", NetworkUtils.extractJsonValueFromRegion(json, "video_url", media));
        assertEquals("{\"width\":720,\"height\" : 1280}", NetworkUtils.extractJsonValueFromRegion(json, "dimensions", media));
        assertEquals("[{\"url\":\"u\"}]", NetworkUtils.extractJsonValue(json, "video_versions"));
        assertEquals("1280", NetworkUtils.extractJsonValue(json, "height"));
        assertNull(NetworkUtils.extractJsonValue(json, "caption"));
        assertNull(NetworkUtils.extractJsonValue(json, "missing"));

        assertEquals("https://v16-webapp.tiktokcdn.com/video/1.mp4?a=1\\u0026b=2",
                NetworkUtils.extractTiktokCdnUrl("x \"https://www.tiktok.com/@a\" \"https:\\/\\/v16-webapp.tiktokcdn.com\\/video\\/1.mp4?a=1\\u0026b=2\""));
        assertNull(NetworkUtils.extractFacebookCdnUrl("\"https:\\/\\/scontent.xx.fbcdn.net\\/photo.jpg\""));
    }

    @Test
    public void linksFoldersAndNamesFollowTheirRules() {
        assertEquals("abc", MainActivity.youtubeVideoId("https://www.youtube.com/watch?v=abc&t=3"));
        assertEquals("abc", MainActivity.youtubeVideoId("https://youtu.be/abc?si=x"));
        assertEquals("abc", MainActivity.youtubeVideoId("https://m.youtube.com/shorts/abc"));
        assertNull(MainActivity.youtubeVideoId("https://notyoutube.com/watch?v=abc"));
        assertNull(MainActivity.youtubeVideoId("https://www.youtube.com/feed/trending"));

        assertEquals("Download", MainActivity.relativeDownloadDir(""));
        assertEquals("Download", MainActivity.relativeDownloadDir(" download "));
        assertEquals("Download/Musik", MainActivity.relativeDownloadDir("/Musik/"));
        assertEquals("Download/Musik", MainActivity.relativeDownloadDir("Download/Musik"));

        assertEquals(3725, MainActivity.parseClock("1:02:05"));
        assertEquals(0, MainActivity.parseClock("LIVE"));
    }

    @Test
    public void interleavingTakesTurnsWithoutRepeatsAndSpreadsKeysApart() {
        List<VideoItem> a = Arrays.asList(video("u1", "A1", "c"), video("u2", "A2", "c"), video("u3", "A3", "c"));
        List<VideoItem> b = Arrays.asList(video("u2", "B1", "c"), video("u4", "B2", "c"));
        LinkedHashSet<String> seen = new LinkedHashSet<>(List.of("u1"));
        MainActivity activity = new MainActivity();
        List<VideoItem> out = activity.interleaveQueryBuckets(Arrays.asList(a, b), seen, 3, null);
        assertEquals(Arrays.asList("A2", "B2", "A3"), Arrays.asList(out.get(0).name, out.get(1).name, out.get(2).name));

        List<VideoItem> items = new ArrayList<>(Arrays.asList(video("1", "x", "Satu"), video("2", "y", "Satu"),
                video("3", "z", "Dua"), video("4", "w", "Satu"), video("5", "v", "Dua")));
        MainActivity.spreadOut(items, MainActivity::channelOf);
        for (int i = 1; i < 4; i++) assertFalse(MainActivity.channelOf(items.get(i)).equals(MainActivity.channelOf(items.get(i - 1))));
        assertEquals(5, items.size());
    }

    @Test
    public void onlyTheAppsOwnMarkPassesInternalIntentAuth() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent marked = new Intent("x");
        InternalIntentAuth.put(context, marked);
        assertTrue(InternalIntentAuth.isValid(context, marked));
        Intent forged = new Intent("x").putExtras(marked);
        forged.putExtra("com.prinevik.app.extra.INTERNAL_TOKEN", "tebakan");
        assertFalse(InternalIntentAuth.isValid(context, forged));
        assertFalse(InternalIntentAuth.isValid(context, new Intent("x")));
    }

    @Test
    public void aVideoOnlyStreamWithoutAudioGivesNoOption() {
        List<WebViewStreamExtractor.StreamUrl> streams = List.of(
                new WebViewStreamExtractor.StreamUrl("720p", "video/mp4", "https://g.googlevideo.com/videoplayback?itag=136", false, 136));
        assertTrue(MainActivity.optionsFromStreams(streams, "t").isEmpty());
    }
}
