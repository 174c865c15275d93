/*
 * Checks the mix page and search on MainActivity. openMix waits for the home list, opens the mix
 * page and returns the activity's private MixPage once it has loaded and is not loading more.
 * search types a query, taps the search action and waits until the adapter has left its initial
 * loading state and shows as many rows as the activity's searchItems list. The tests compare URL
 * lists for order, repeats, cache use while StandInServer holds answers, paging, and restoring the
 * mix scroll position after recreation.
 */
package com.prinevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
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
public class MixSearchTest {

    private static List<String> urls(List<VideoItem> items) {
        List<String> out = new ArrayList<>();
        // The copy is taken while holding the list's monitor, so a writer that also synchronizes
        // on the list cannot change it mid-copy.
        synchronized (items) {
            for (VideoItem item : items) out.add(item.url);
        }
        return out;
    }

    private static MixPage openMix(MainActivity activity) throws Exception {
        AppHarness.waitFor("home", () -> !activity.getHomeItems().isEmpty());
        activity.findViewById(android.R.id.content).findViewWithTag("nav_mix").performClick();
        MixPage mix = AppHarness.field(activity, "mixPage");
        // Loaded and not loading more together mean any append has finished, so the item count is
        // stable when read.
        AppHarness.waitFor("mix", () -> mix.isMixLoaded() && !mix.isMixLoadingMore());
        return mix;
    }

    @Test
    public void mixLoadsTrendingAndSearchesWithoutRepeatsAndSwipeShufflesAndAppends() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        MixPage mix = openMix(activity);
        List<String> first = urls(mix.getMixItems());
        assertEquals(MixPage.MIX_INITIAL_SIZE, first.size());
        assertEquals(first.size(), new HashSet<>(first).size());
        // Trending brings a5 (the most viewed); searches bring videos that are not trending.
        assertTrue(first.contains("https://www.youtube.com/watch?v=vid000000a5"));
        // Compares URLs as strings, so any id that sorts at or after the named one satisfies the
        // check.
        assertTrue(first.stream().anyMatch(u -> u.compareTo("https://www.youtube.com/watch?v=vid000000c3") >= 0));

        // A recent search joins the mix's queries and tokens, so the swipe brings its videos.
        search(activity, "podcast");
        // Returns to the mix page after the search, so the refresh acts on the shown mix.
        activity.showPage(MainActivity.PAGE_MIX, false);
        // The refresh first reshuffles the same items, giving an equal set in a different order,
        // and then appends more in the background.
        mix.refreshMixFast();
        List<String> shuffled = urls(mix.getMixItems());
        assertEquals(new HashSet<>(first), new HashSet<>(shuffled));
        assertNotEquals(first, shuffled);
        AppHarness.waitFor("appended mix", () -> mix.isMixLoaded() && !mix.isMixLoadingMore());
        List<String> after = urls(mix.getMixItems());
        assertTrue(after.size() > first.size());
        // The shuffled items stay as a prefix; appended items only follow them and repeat none of
        // them.
        assertEquals(shuffled, after.subList(0, shuffled.size()));
        assertEquals(after.size(), new HashSet<>(after).size());
        assertTrue(after.contains("https://www.youtube.com/watch?v=vid000000e1"));
    }

    @Test
    public void mixScrollPositionSurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        MixPage mix = openMix(controller.get());
        // The adapter count matching the item count means every mix row is bound before the
        // scroll.
        AppHarness.waitFor("mix shown", () -> mix.getMixList().getAdapter().getItemCount() == mix.getMixItems().size());
        LinearLayoutManager layout = (LinearLayoutManager) mix.getMixList().getLayoutManager();
        mix.getMixList().scrollToPosition(12);
        AppHarness.waitFor("scrolled", () -> layout.findFirstVisibleItemPosition() > 0);
        int position = layout.findFirstVisibleItemPosition();

        // Recreation must bring back both the mix page and the first visible position, once the
        // new MixPage has loaded and settled.
        controller.recreate();
        MainActivity recreated = controller.get();
        assertEquals(MainActivity.PAGE_MIX, recreated.getCurrentPage());
        MixPage newMix = AppHarness.field(recreated, "mixPage");
        AppHarness.waitFor("mix again", () -> newMix.isMixLoaded() && !newMix.isMixLoadingMore());
        AppHarness.settle(200);
        assertEquals(position, ((LinearLayoutManager) newMix.getMixList().getLayoutManager()).findFirstVisibleItemPosition());
    }

    private static List<VideoItem> search(MainActivity activity, String query) throws Exception {
        View root = activity.findViewById(android.R.id.content);
        // Navigates only when another page is shown, so repeated searches stay on the search page.
        if (!MainActivity.PAGE_SEARCH.equals(activity.getCurrentPage())) {
            root.findViewWithTag("nav_search").performClick();
        }
        // The search page's input is the first EditText found under the root.
        EditText input = AppHarness.find(root, EditText.class);
        input.setText(query);
        AppHarness.findText(root, activity.getString(R.string.action_search)).performClick();
        // This is the activity's own list, so pages appended later show up in it without another
        // call; the paging test relies on that.
        List<VideoItem> items = AppHarness.field(activity, "searchItems");
        AppHarness.waitFor("search results", () -> {
            VideoFeedAdapter adapter = AppHarness.field(activity, "searchAdapter");
            return !adapter.isShowingInitialLoading() && adapter.getItemCount() == items.size();
        });
        return items;
    }

    @Test
    public void searchShowsResultsRepeatsFromCacheAndPages() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        List<VideoItem> items = search(activity, "lagu");
        assertEquals("Lagu Santai Sore Hari Akustik", items.get(0).name);
        // A completed search puts its term first in recentTerms.
        assertEquals("lagu", activity.recentTerms().get(0));
        List<String> shown = urls(items);

        // The same search again is answered from the query cache while the network is held.
        // (Either list may already have the next page appended, which the list's own layout asks for.)
        List<String> first;
        // With answers held, a repeat search can only be filled from the query cache; release in
        // finally lets held requests continue.
        StandInServer.hold();
        try {
            first = urls(search(activity, "lagu"));
        } finally {
            StandInServer.release();
        }
        // Either list may already include the next page, so only the common prefix, at least 10
        // rows, is compared.
        int common = Math.min(first.size(), shown.size());
        assertTrue(common >= 10);
        assertEquals(shown.subList(0, common), first.subList(0, common));

        RecyclerView list = AppHarness.field(activity, "searchList");
        // Scrolling to the bottom asks for the next page, which is appended after the earlier rows
        // without repeats.
        list.scrollBy(0, 100000);
        AppHarness.waitFor("next page", () -> items.size() > first.size());
        assertEquals(first, urls(items).subList(0, first.size()));
        assertEquals(items.size(), new HashSet<>(urls(items)).size());
        // Page 1 is "lagu viral": viral videos without "lagu" join the list.
        assertTrue(urls(items).contains("https://www.youtube.com/watch?v=vid000000c4"));
    }

    @Test
    public void searchWithNoResultsShowsEmptyStateAndEmptyQueryIsNotSent() throws Exception {
        MainActivity activity = AppHarness.launch().get();
        View root = activity.findViewById(android.R.id.content);
        search(activity, "qwzx tidakada");
        assertNotNull(AppHarness.findText(root, activity.getString(R.string.empty_state_search)));

        // A blank query is not sent: recentTerms keeps the previous term first and the empty state
        // stays.
        activity.submitSearch("   ");
        AppHarness.settle(100);
        assertEquals("qwzx tidakada", activity.recentTerms().get(0));
        assertNotNull(AppHarness.findText(root, activity.getString(R.string.empty_state_search)));
    }
}
