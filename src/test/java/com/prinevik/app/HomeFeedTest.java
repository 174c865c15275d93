/*
 * Checks the home page of MainActivity: the first load from StandInServer, the three header rows
 * ahead of the feed rows, the cached list on a second start, empty and failed category loads with
 * retry, paging on scroll, category chips and pull-to-refresh, and rebuilding after a theme
 * toggle. launchHome waits for items and then settles. whileOffline points the app at port 1 so
 * its requests fail. StandInServer.hold and release keep answers back, so a test can see what the
 * app shows before the network replies. Several tests read private fields through
 * AppHarness.field.
 */
package com.prinevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.prinevik.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private static MainActivity launchHome() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        // Items alone are not enough: the extra settle lets the list bind its rows before the
        // tests look for text.
        AppHarness.waitFor("home feed", () -> !activity.getHomeItems().isEmpty());
        AppHarness.settle(200);
        return activity;
    }

    private static List<String> urls(List<VideoItem> items) {
        // Keeps list order, so comparisons between two loads check both content and order.
        List<String> out = new ArrayList<>();
        for (VideoItem item : items) out.add(item.url);
        return out;
    }

    /**
     * Lets the offline block throw checked exceptions, which a Runnable cannot.
     */
    interface Steps {
        void run() throws Exception;
    }

    /** Runs the steps with the stand-in's port closed, so the app's requests fail as without a network. */
    private static void whileOffline(Steps steps) throws Exception {
        String port = System.getProperty("prinevik.standin.port");
        // The old port is restored in finally, so a failing step does not leave later tests
        // without a network.
        System.setProperty("prinevik.standin.port", "1");
        try {
            steps.run();
        } finally {
            System.setProperty("prinevik.standin.port", port);
        }
    }

    @Test
    public void homeShowsTrendingWithFeaturedRailsAndFeed() throws Exception {
        MainActivity activity = launchHome();
        View root = activity.findViewById(android.R.id.content);
        List<VideoItem> items = activity.getHomeItems();
        // The stand-in's trending page lists its most viewed video first.
        assertEquals("Video Lucu Kucing Bikin Ngakak", items.get(0).name);
        assertEquals("https://www.youtube.com/watch?v=vid000000a5", items.get(0).url);
        assertEquals("8:31", items.get(0).duration);
        assertEquals("Dunia Lucu • 9.1M views • 4 hari lalu", items.get(0).meta);
        assertNotNull(AppHarness.findText(root, "Video Lucu Kucing Bikin Ngakak"));
        assertNotNull(AppHarness.findText(root, "Trending sekarang"));
        RecyclerView list = AppHarness.find(root, RecyclerView.class);
        // Featured, trending rail and personal rail, then the feed rows.
        assertEquals(3 + items.size() - 11, list.getAdapter().getItemCount());
        // The personal rail can fill after the feed, so it is waited for rather than asserted at
        // once.
        AppHarness.waitFor("personal rail", () -> personalRailShows(activity));
    }

    /** Scrolls the home list to the personal rail's row and tells whether its title shows. */
    private static boolean personalRailShows(MainActivity activity) {
        View root = activity.findViewById(android.R.id.content);
        // Position 2 is the third header row, the personal rail; scrolling to it binds it, so its
        // title can be found.
        AppHarness.find(root, RecyclerView.class).scrollToPosition(2);
        return AppHarness.findText(root, "Pilihan untuk kamu") != null;
    }

    @Test
    public void secondStartShowsCachedListBeforeTheNetworkAnswers() throws Exception {
        ActivityController<MainActivity> first = AppHarness.launch();
        AppHarness.waitFor("first feed", () -> !first.get().getHomeItems().isEmpty());
        List<String> shown = urls(first.get().getHomeItems());
        // The first activity is taken down completely, so the second launch starts fresh and can
        // only show the earlier list through what the first run stored.
        first.pause().stop().destroy();

        // While held, StandInServer does not answer, so any list the second activity shows comes
        // from the cache; release in finally lets the held requests finish for later steps.
        StandInServer.hold();
        try {
            MainActivity second = AppHarness.launch().get();
            AppHarness.waitFor("cached feed", () -> !second.getHomeItems().isEmpty());
            assertEquals(shown, urls(second.getHomeItems()));
            View root = second.findViewById(android.R.id.content);
            String tagline = second.getString(R.string.splash_tagline);
            // After settling, the splash tagline must not be visible: the cached list replaces the
            // splash without waiting for the network.
            AppHarness.settle(500);
            assertFalse(AppHarness.visibleTexts(root).contains(tagline));
            assertNotNull(AppHarness.findText(root, second.getHomeItems().get(0).name));
        } finally {
            StandInServer.release();
        }
    }

    @Test
    public void emptyCategoryShowsEmptyStateAndRetryLoadsAgain() throws Exception {
        MainActivity activity = launchHome();
        View root = activity.findViewById(android.R.id.content);
        String emptyText = activity.getString(R.string.empty_state_feed);

        // StandInServer has no videos for this query, so the load succeeds with zero rows and the
        // empty state shows.
        activity.loadHomeCategory("zzqx tidakada");
        AppHarness.waitFor("empty state", () -> AppHarness.findText(root, emptyText) != null);
        assertTrue(activity.getHomeItems().isEmpty());

        // A failed load of a real category shows the empty state too; retry loads it again.
        whileOffline(() -> {
            activity.loadHomeCategory("lagu galau");
            AppHarness.waitFor("failed load", () -> AppHarness.findText(root, emptyText) != null);
        });
        // The retried rows are handed to the still empty list, and a refresh starts before their diff is applied.
        java.lang.reflect.Field diffs = VideoFeedAdapter.class.getDeclaredField("DIFF_EXECUTOR");
        diffs.setAccessible(true);
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        ((java.util.concurrent.ExecutorService) diffs.get(null)).execute(() -> {
            try { gate.await(); } catch (InterruptedException ignored) { }
        });
        try {
            AppHarness.findText(root, activity.getString(R.string.action_retry)).performClick();
            AppHarness.waitFor("retried feed", () -> !activity.getHomeItems().isEmpty());
            // Holding answers keeps the refresh pending while the blocked diff is released, so
            // both are in flight together.
            StandInServer.hold();
            activity.refreshHomeFast();
        } finally {
            // countDown in finally frees the executor even if the retry wait fails, so the adapter
            // is not left stuck for the rest of the run.
            gate.countDown();
        }
        try {
            // The refresh's request is released only after a settle, so the diff for the retried
            // rows is applied before the refreshed rows arrive.
            AppHarness.settle(300);
        } finally {
            StandInServer.release();
        }
        FeedPagerState pager = AppHarness.field(activity, "homePager");
        AppHarness.waitFor("refreshed", () -> !pager.isLoading());
        AppHarness.settle(300);
        // Once the diff and the refresh are both done, the adapter count again matches three
        // header rows plus feed rows, the category is unchanged and the empty state is gone.
        assertEquals(3 + activity.getHomeItems().size() - 11, AppHarness.find(root, RecyclerView.class).getAdapter().getItemCount());
        assertEquals("lagu galau", activity.getCurrentHomeCategory());
        assertTrue(activity.getHomeItems().get(0).name.contains("Galau"));
        assertEquals(null, AppHarness.findText(root, emptyText));
    }

    @Test
    public void scrollingToTheEndAppendsTheNextPageAndHidesChrome() throws Exception {
        MainActivity activity = launchHome();
        View root = activity.findViewById(android.R.id.content);
        RecyclerView list = AppHarness.find(root, RecyclerView.class);
        int before = activity.getHomeItems().size();

        // A small scroll down is enough to hide the chrome.
        list.scrollBy(0, 200);
        AppHarness.settle(100);
        assertTrue(activity.isChromeHidden());
        // The first try at the next page fails; once the pause after a failure is over, the same page is asked again.
        whileOffline(() -> {
            // Scrolling far reaches the end and asks for the next page; offline it fails and sets
            // cooldownUntilMs above zero.
            list.scrollBy(0, 100000);
            FeedPagerState pager = AppHarness.field(activity, "homePager");
            AppHarness.waitFor("failed page", () -> pager.cooldownUntilMs > 0);
        });
        // Settles past the pause after the failure; scrolling up and down again then triggers a
        // fresh end-of-list check for the same page.
        AppHarness.settle(1600);
        list.scrollBy(0, -300);
        list.scrollBy(0, 100000);
        AppHarness.waitFor("next page", () -> activity.getHomeItems().size() > before);
        List<String> all = urls(activity.getHomeItems());
        // A set of the same size as the list shows that appending pages added no duplicate URLs.
        assertEquals(all.size(), new HashSet<>(all).size());
        // Page 1 asks for "trending viral", which brings viral videos that are not trending.
        assertTrue(all.contains("https://www.youtube.com/watch?v=vid000000c3"));

        // Back at the top, the chrome shows again.
        list.scrollBy(0, -100000);
        AppHarness.settle(100);
        assertFalse(activity.isChromeHidden());
    }

    @Test
    public void categoryChipSwitchesTheFeedWhateverItsLengthAndARefreshFetchesItAgain() throws Exception {
        MainActivity activity = launchHome();
        View root = activity.findViewById(android.R.id.content);
        RecyclerView list = AppHarness.find(root, RecyclerView.class);
        AppHarness.findText(root, "Santai").performClick();
        // The chip's label differs from the query it loads, and getCurrentHomeCategory reports the
        // query.
        assertEquals("lagu santai", activity.getCurrentHomeCategory());
        AppHarness.waitFor("santai feed", () -> !activity.getHomeItems().isEmpty());
        assertEquals("Lagu Santai Sore Hari Akustik", activity.getHomeItems().get(0).name);
        // The trending feed's first video must be gone, so the rows were replaced rather than
        // added to.
        assertFalse(urls(activity.getHomeItems()).contains("https://www.youtube.com/watch?v=vid000000a5"));

        // Every chip in turn shows its rows: "video lucu" has five videos, a first page too short
        // to scroll, so the next pages follow.
        for (CategoryTag tag : activity.buildMoodCategoryTags()) {
            AppHarness.findText(root, tag.label).performClick();
            // The wait needs both the matching query and rows, so it cannot pass on the previous
            // chip's list.
            AppHarness.waitFor(tag.label, () -> tag.query.equals(activity.getCurrentHomeCategory()) && !activity.getHomeItems().isEmpty());
            AppHarness.settle(300);
            // Each chip must leave bound rows and show its first item's title, however few videos
            // its category has.
            assertTrue(tag.label, list.getChildCount() > 0);
            assertNotNull(tag.label, AppHarness.findText(root, activity.getHomeItems().get(0).name));
        }
        AppHarness.findText(root, "Lucu").performClick();
        AppHarness.waitFor("lucu feed", () -> "video lucu".equals(activity.getCurrentHomeCategory()) && !activity.getHomeItems().isEmpty());

        // Counting requests for the search page shows whether the refresh reached StandInServer or
        // was answered from cache.
        String lucuPage = "www.youtube.com/results?search_query=video+lucu";
        int asked = StandInServer.requests(lucuPage);
        // The SwipeRefreshLayout's private mListener is read through reflection and its onRefresh
        // is called directly, the call a completed pull gesture makes, without simulating a drag.
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipe = AppHarness.find(root, androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) AppHarness.field(swipe, "mListener")).onRefresh();
        AppHarness.waitFor("refresh reaches the stand-in", () -> StandInServer.requests(lucuPage) > asked);
        AppHarness.settle(300);
        assertNotNull(AppHarness.findText(root, "Video Lucu Kucing Bikin Ngakak"));
    }

    @Test
    public void themeToggleRebuildsChipsFeaturedAndBothRails() throws Exception {
        MainActivity activity = launchHome();
        // The rail is waited for before the toggle, so the rebuild has to restore rails that
        // already had content.
        AppHarness.waitFor("personal rail", () -> personalRailShows(activity));
        // Scrolling back to the top binds the chips and the featured row, so their text can be
        // found after the toggle.
        AppHarness.find(activity.findViewById(android.R.id.content), RecyclerView.class).scrollToPosition(0);
        AppHarness.settle(100);
        activity.findViewById(android.R.id.content).findViewWithTag("theme_toggle").performClick();
        AppHarness.settle(200);

        View root = activity.findViewById(android.R.id.content);
        // Every chip label from buildMoodCategoryTags must be present again in the rebuilt views.
        for (CategoryTag tag : activity.buildMoodCategoryTags()) assertNotNull(tag.label, AppHarness.findText(root, tag.label));
        assertNotNull(AppHarness.findText(root, activity.getHomeItems().get(0).name));
        assertNotNull(AppHarness.findText(root, "Trending sekarang"));
        AppHarness.waitFor("personal rail after the toggle", () -> personalRailShows(activity));
    }
}
