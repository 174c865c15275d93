/*
 * Builds and runs the "Mix Video" tab: a vertical page with a title and a swipe-to-refresh
 * RecyclerView whose rows live in one shared synchronized list. Each load runs as a background
 * task. It merges trending items (on refresh only) with results from several search queries, then
 * ranks and interleaves them and trims them to the request size. It then posts to the UI thread,
 * where a version counter and page number drop stale results before new rows are merged by URL.
 * All view building, networking, threading and ranking go through the Host given at construction,
 * and the views exist only after buildMixPage runs.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Collections;
import java.util.concurrent.ThreadLocalRandom;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

final class MixPage {

    /**
     * Owner callbacks. The calls from buildMixCandidates through interleaveByChannel, plus
     * showError and logSoftFailure, are made from the background task rather than the UI thread.
     */
    interface Host {
        Context context();
        int dp(int value);
        GradientDrawable makeAppBackground();
        TextView sectionTitle(String text);
        FeedPagerState newFeedPager();
        VideoFeedAdapter buildVideoFeedAdapter(List<VideoItem> items, VideoClickListener clickListener);
        RecyclerView buildVideoRecyclerView(boolean horizontal);
        int themeColor(ThemeManager.ColorKey key);
        View buildEmptyState(String message, Runnable retryAction);
        void openVideoFromFeed(List<VideoItem> queue, VideoItem item);

        boolean isActivityActive();
        boolean hasNetwork();
        void runOnUiThread(Runnable action);
        void safeBackgroundExecute(Runnable task);
        void setBusy(boolean busy, String message);
        void toast(String message);
        void showError(Throwable error);
        void logSoftFailure(String operation, Throwable error);

        List<String> buildMixCandidates();
        List<String> buildMixContextTokens();
        List<VideoItem> fetchYouTubeTrendingItems(int limit);
        List<VideoItem> searchItemsFor(
                String query,
                int limit,
                List<String> timeParams,
                String extraParams
        ) throws Exception;
        List<VideoItem> interleaveQueryBuckets(
                List<List<VideoItem>> buckets,
                LinkedHashSet<String> seenUrls,
                int limit,
                String shuffleSeed
        );
        void sortVideoItemsByRelevance(
                List<VideoItem> items,
                List<String> tokens,
                String primeKeyword
        );
        void interleaveByTopic(List<VideoItem> items);
        void interleaveByChannel(List<VideoItem> items);
    }

    /**
     * Rows requested by a refresh that clears the list first, such as the first load or a retry
     * from the error view.
     */
    static final int MIX_INITIAL_SIZE = 24;
    /**
     * Rows requested by each load-more and by a refresh that keeps current rows: Math.min(12, 24)
     * gives 12.
     */
    static final int MIX_APPEND_BATCH_SIZE = 12;
    /**
     * Result count asked of each search call. With requestSize 24 or 12, ceil(size / 24) is 1, so
     * each query is searched once.
     */
    static final int MIX_SEARCH_BATCH_SIZE = 24;

    private final Host host;
    /**
     * Shared by the adapter, by the click handler as the playback queue, and by the loaders. Rows
     * are added only inside the UI-thread callback, while the background failure path only reads
     * it.
     */
    private final List<VideoItem> mixItems = Collections.synchronizedList(new ArrayList<VideoItem>());

    private RecyclerView mixList;
    private VideoFeedAdapter mixAdapter;
    private final FeedPagerState mixPager;

    private LinearLayout mixPage;
    private SwipeRefreshLayout mixSwipe;
    private View mixErrorView;

    private boolean mixLoaded;
    private boolean mixLoadingMore;
    private int mixLoadPage = 0;

    /**
     * Volatile because the background failure path reads it off the UI thread. Each load
     * increments it, so only the newest request's callbacks apply their results.
     */
    private volatile int mixRequestVersion = 0;
    /**
     * Layout-manager scroll state taken from a saved Bundle. It is kept until a restore succeeds,
     * then cleared so it is applied only once.
     */
    private Parcelable pendingMixListState;
    private boolean mixLoadFailed;
    /**
     * Set by refreshMixFast so that refresh appends to the shuffled rows instead of clearing them.
     * Both the success and failure callbacks reset it.
     */
    private boolean preserveMixDuringRefresh;

    MixPage(Host host) {
        this.host = host;
        this.mixPager = host.newFeedPager();
    }

    LinearLayout buildMixPage() {
        LinearLayout root = new LinearLayout(host.context());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, host.dp(10), 0, host.dp(10));
        root.setBackground(host.makeAppBackground());

        TextView title = host.sectionTitle("Mix Video");
        title.setPadding(host.dp(14), 0, host.dp(14), 0);
        root.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                host.dp(36)
        ));

        // A tap opens the item with the live mixItems list as its queue, so later loads also
        // extend the queue.
        mixAdapter = host.buildVideoFeedAdapter(mixItems, item -> host.openVideoFromFeed(mixItems, item));
        mixList = host.buildVideoRecyclerView(false);
        mixList.setAdapter(mixAdapter);

        // Applies any state restored from a Bundle before the page was built. It does nothing when
        // none is pending.
        restoreMixListStateSoon();

        mixSwipe = new SwipeRefreshLayout(host.context());
        mixSwipe.setColorSchemeColors(host.themeColor(ThemeManager.ColorKey.ACCENT_AMBER));
        mixSwipe.setProgressBackgroundColorSchemeColor(host.themeColor(ThemeManager.ColorKey.PRIMARY));
        mixSwipe.setOnRefreshListener(this::refreshMixFast);
        mixSwipe.addView(mixList, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Height 0 with weight 1 makes the swipe layout fill the space left below the 36dp title.
        root.addView(mixSwipe, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1
        ));

        mixPage = root;
        return root;
    }

    void saveMixListState(Bundle outState) {
        if (mixList != null && mixList.getLayoutManager() != null) {
            // The key must match the one read in restoreMixListStateFromBundle.
            outState.putParcelable("mixListState", mixList.getLayoutManager().onSaveInstanceState());
        }
    }

    void restoreMixListStateFromBundle(Bundle savedInstanceState) {
        // Only stores the state. It is applied once the list exists and rows are committed, so
        // restoring into an empty list cannot lose it.
        pendingMixListState = savedInstanceState.getParcelable("mixListState");
    }

    public void restoreMixListStateSoon() {
        if (mixList == null || pendingMixListState == null) return;
        // Posted to run after the current layout pass. Fields are checked again because they may
        // have changed before the post runs.
        mixList.post(() -> {
            if (mixList != null && pendingMixListState != null && mixList.getLayoutManager() != null) {
                mixList.getLayoutManager().onRestoreInstanceState(pendingMixListState);
                pendingMixListState = null;
            }
        });
    }

    /**
     * Starts one load: refresh resets the page to 0 and restarts the pager, while load-more uses
     * the page set by loadMoreMixVideos. For example, the first open requests 24 rows, a swipe
     * over 30 existing rows requests 12 and appends, and a load-more requests 12.
     */
    void loadMixVideos(boolean refresh) {
        if (refresh) {
            mixLoadPage = 0;
            mixPager.startRefresh();
        }

        final int requestVersion = ++mixRequestVersion;
        final int requestedPage = mixLoadPage;
        // Keeps existing rows only for a refresh started by refreshMixFast on a non-empty list.
        // Any other refresh clears the list at once.
        final boolean preserveCurrentItems = refresh && preserveMixDuringRefresh && !mixItems.isEmpty();
        final int requestSize = refresh
                ? (preserveCurrentItems
                ? Math.min(MIX_APPEND_BATCH_SIZE, MIX_INITIAL_SIZE)
                : MIX_INITIAL_SIZE)
                : MIX_APPEND_BATCH_SIZE;

        // Blocks loadMoreMixVideos until this load's success or failure callback clears the flag.
        mixLoadingMore = true;
        host.setBusy(true, refresh ? "Memuat mix video..." : "Memuat mix lainnya...");

        // Clears now so the user sees an empty list scrolled to the top while the network call
        // runs.
        if (refresh && !preserveCurrentItems) {
            mixItems.clear();
            if (mixAdapter != null) mixAdapter.submitItems(mixItems);
            if (mixList != null) mixList.scrollToPosition(0);
        }

        host.safeBackgroundExecute(() -> {
            try {
                final ArrayList<VideoItem> incoming = new ArrayList<>();
                final LinkedHashSet<String> seenUrls = new LinkedHashSet<>();

                // Trending items are fetched only on refresh, capped at Math.min(12, requestSize),
                // which is 12 for both refresh sizes. Their URLs enter seenUrls, which is then
                // handed to interleaveQueryBuckets.
                if (refresh) {
                    final List<VideoItem> trending =
                            host.fetchYouTubeTrendingItems(Math.min(MIX_APPEND_BATCH_SIZE, requestSize));
                    for (VideoItem item : trending) {
                        if (item == null || item.url == null) continue;
                        if (seenUrls.add(item.url)) incoming.add(item);
                    }
                }

                final List<String> candidateQueries = host.buildMixCandidates();
                final int pagesPerQuery = Math.max(
                        1, (int) Math.ceil((double) requestSize / MIX_SEARCH_BATCH_SIZE));
                final List<List<VideoItem>> queryBuckets = new ArrayList<>();

                // A query whose search throws is skipped, and empty results add no bucket. The
                // loop stops at Math.min(8, candidates) buckets: 12 candidates stop after 8
                // non-empty buckets, while 5 candidates run through all five.
                for (String query : candidateQueries) {
                    try {
                        final List<VideoItem> merged = new ArrayList<>();
                        for (int page = 0; page < pagesPerQuery; page++) {
                            merged.addAll(host.searchItemsFor(query, MIX_SEARCH_BATCH_SIZE, null, null));
                        }
                        if (!merged.isEmpty()) queryBuckets.add(merged);
                    } catch (Exception ignored) {
                    }
                    if (queryBuckets.size() >= Math.min(8, candidateQueries.size())) break;
                }

                incoming.addAll(host.interleaveQueryBuckets(queryBuckets, seenUrls, requestSize, null));
                // Relevance sorting and the topic and channel interleaves reorder the whole batch,
                // trending items included.
                host.sortVideoItemsByRelevance(incoming, host.buildMixContextTokens(), null);
                host.interleaveByTopic(incoming);
                host.interleaveByChannel(incoming);

                // Trims to the request size. For example, 12 trending items plus up to 24
                // interleaved items on a full refresh gives at most 36, cut to 24.
                final ArrayList<VideoItem> finalIncoming = incoming.size() > requestSize
                        ? new ArrayList<>(incoming.subList(0, requestSize))
                        : incoming;

                host.runOnUiThread(() -> {
                    // Drop results of requests superseded by a newer load.
                    if (!host.isActivityActive() || requestVersion != mixRequestVersion
                            || requestedPage != mixLoadPage) {
                        return;
                    }

                    // A clearing refresh replaces whatever the list holds at commit time. A
                    // preserving refresh and a load-more append instead.
                    if (refresh && !preserveCurrentItems) mixItems.clear();
                    final int before = mixItems.size();

                    // Incoming rows are deduplicated against the rows already shown, and rows with
                    // a null item or URL are skipped. If 12 arrive and 3 URLs are already listed,
                    // 9 are added.
                    final HashSet<String> existingUrls = new HashSet<>();
                    for (VideoItem item : mixItems) {
                        if (item != null && item.url != null) existingUrls.add(item.url);
                    }

                    for (VideoItem item : finalIncoming) {
                        if (item != null && item.url != null && existingUrls.add(item.url)) {
                            mixItems.add(item);
                        }
                    }

                    // The saved scroll state is restored once the new rows are committed, so a
                    // layout of the still-empty list cannot drop it.
                    if (mixAdapter != null) mixAdapter.submitItems(mixItems, this::restoreMixListStateSoon);

                    // The pager is told only how many rows were actually new, not how many were
                    // fetched.
                    final int added = Math.max(0, mixItems.size() - before);
                    mixPager.finish(added, false);
                    mixLoadingMore = false;
                    preserveMixDuringRefresh = false;
                    mixLoaded = true;

                    // The error view appears only when a refresh found nothing and the list is
                    // empty. A preserving refresh that finds nothing keeps the old rows.
                    if (refresh && finalIncoming.isEmpty() && mixItems.isEmpty()) {
                        setMixErrorState(host.hasNetwork() ? "Feed kosong." : "Tidak ada jaringan.");
                    } else {
                        setMixErrorState(null);
                    }

                    host.setBusy(false, finalIncoming.isEmpty() ? "Mix video kosong." : "");
                });
            } catch (Exception e) {
                // A failed load is dropped only when a newer request exists; the page number is
                // not checked here. The error view is shown only if no rows remain.
                host.runOnUiThread(() -> {
                    if (!host.isActivityActive() || requestVersion != mixRequestVersion) return;
                    host.setBusy(false, "");
                    mixPager.fail();
                    mixLoadingMore = false;
                    preserveMixDuringRefresh = false;
                    if (mixItems.isEmpty()) {
                        setMixErrorState(host.hasNetwork() ? "Feed kosong." : "Tidak ada jaringan.");
                    }
                });

                // Runs on the background thread. It shows a full error when nothing is on screen
                // and a soft log when rows are already visible.
                if (requestVersion == mixRequestVersion) {
                    if (mixItems.isEmpty()) host.showError(e);
                    else host.logSoftFailure("mix videos", e);
                }
            }
        });
    }

    /**
     * Skipped while a load is in flight, or when startNextPage returns a negative value. Recording
     * mixLoadPage first lets the commit check match this page.
     */
    void loadMoreMixVideos() {
        if (mixLoadingMore) return;
        final int next = mixPager.startNextPage();
        if (next < 0) return;
        mixLoadPage = next;
        loadMixVideos(false);
    }

    /**
     * The shuffle gives instant feedback, the load then appends fresh rows, and the spinner stops
     * at once without waiting for the network.
     */
    void refreshMixFast() {
        preserveMixDuringRefresh = true;
        instantShuffleMixForRefresh();
        mixLoaded = false;
        loadMixVideos(true);
        finishSwipeFast();
    }

    public void instantShuffleMixForRefresh() {
        if (mixItems.size() > 1) {
            Collections.shuffle(mixItems, ThreadLocalRandom.current());
            if (mixAdapter != null) mixAdapter.submitItems(mixItems);
        }
        setMixErrorState(null);
        if (mixList != null) mixList.scrollToPosition(0);
    }

    public void finishSwipeFast() {
        if (mixSwipe != null) mixSwipe.setRefreshing(false);
    }

    /**
     * A null message hides the error and shows the list. Otherwise it replaces any earlier error
     * view with a new one added below the hidden list. mixLoadFailed is updated even before the
     * page is built.
     */
    public void setMixErrorState(String message) {
        mixLoadFailed = message != null;
        if (mixPage == null || mixList == null) return;

        if (mixErrorView != null) mixPage.removeView(mixErrorView);

        if (message == null) {
            mixErrorView = null;
            mixList.setVisibility(View.VISIBLE);
            return;
        }

        // Retry clears the error and starts a new refresh.
        mixErrorView = host.buildEmptyState(message, () -> {
            setMixErrorState(null);
            mixLoaded = false;
            loadMixVideos(true);
        });

        mixList.setVisibility(View.GONE);
        mixPage.addView(mixErrorView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Returns the live shared list itself, which the adapter and the playback queue also use.
     */
    public List<VideoItem> getMixItems() { return mixItems; }
    public RecyclerView getMixList() { return mixList; }
    public VideoFeedAdapter getMixAdapter() { return mixAdapter; }
    public boolean isMixLoaded() { return mixLoaded; }
    public void setMixLoaded(boolean loaded) { mixLoaded = loaded; }
    public boolean isMixLoadingMore() { return mixLoadingMore; }
    public FeedPagerState getMixPager() { return mixPager; }
    public int getMixLoadPage() { return mixLoadPage; }
    public boolean isMixLoadFailed() { return mixLoadFailed; }
    public SwipeRefreshLayout getMixSwipe() { return mixSwipe; }
    public LinearLayout getMixPage() { return mixPage; }
}
