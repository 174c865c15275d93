/*
 * Builds the home screen: a vertical page whose pull-to-refresh container wraps one RecyclerView,
 * which shows the modules adapter followed by the feed adapter through a ConcatAdapter. Data,
 * styling and actions all come from the Host, and taps in either adapter open the host's current
 * home items. The rail scroll-state map is owned here and handed to each modules adapter, so saved
 * positions outlive an adapter when the page is rebuilt. Category chips are rebuilt by
 * refreshHomeCategoryTags into a row obtained from the host.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

final class HomePage {

    interface Host {
        Context context();
        int themeColor(ThemeManager.ColorKey key);
        int dp(int value);
        int textColor();
        int lineColor();
        int card2Color();
        Drawable makeBg(int fillColor, int radiusDp, int strokeColor, int strokeWidthDp);
        GradientDrawable makeAppBackground();
        List<VideoItem> getHomeItems();
        String getCurrentHomeCategory();
        List<CategoryTag> buildMoodCategoryTags();
        LinearLayout getHomeCategoryRow();
        void setHomeCategoryRow(LinearLayout row);
        HorizontalScrollView getHomeCategoryScroll();
        void setHomeCategoryScroll(HorizontalScrollView scroll);
        void loadHomeCategory(String query);
        RecyclerView buildVideoRecyclerView(boolean loadMoreOnScroll);
        VideoFeedAdapter buildVideoFeedAdapter(List<VideoItem> items, VideoClickListener onPlay);
        void refreshHomeFast();
        void openVideoFromFeed(List<VideoItem> source, VideoItem clickedItem);
    }

    private final Host host;

    private LinearLayout homePage;
    private LinearLayout homeCategoryRow;
    private RecyclerView homeList;
    private SwipeRefreshLayout homeSwipe;
    private HomeModulesAdapter homeModulesAdapter;
    private VideoFeedAdapter homeAdapter;

    /**
     * Keyed by rail key and shared by reference with each HomeModulesAdapter built here.
     */
    private final LinkedHashMap<String, Parcelable> homeRailStates = new LinkedHashMap<>();

    HomePage(Host host) {
        this.host = host;
    }

    LinearLayout buildHomePage() {
        LinearLayout page = new LinearLayout(host.context());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, host.dp(10), 0, host.dp(10));
        page.setBackground(host.makeAppBackground());
        // A rebuilt page gets a new chip row from the host.
        homeCategoryRow = null;

        // The host's context must also implement AdapterBridge, or this cast throws
        // ClassCastException.
        homeModulesAdapter = new HomeModulesAdapter((AdapterBridge) host.context(), homeRailStates,
                item -> host.openVideoFromFeed(host.getHomeItems(), item));
        // The feed adapter starts empty.
        homeAdapter = host.buildVideoFeedAdapter(new ArrayList<>(), item -> host.openVideoFromFeed(host.getHomeItems(), item));
        homeList = host.buildVideoRecyclerView(true);
        // With view types not isolated, both adapters' types share one pool and the numbers are
        // passed through unchanged.
        ConcatAdapter concatAdapter = new ConcatAdapter(
                new ConcatAdapter.Config.Builder()
                        .setIsolateViewTypes(false)
                        .build(),
                homeModulesAdapter,
                homeAdapter);
        homeList.setAdapter(concatAdapter);
        homeSwipe = new SwipeRefreshLayout(host.context());
        homeSwipe.setColorSchemeColors(host.themeColor(ThemeManager.ColorKey.ACCENT_AMBER));
        homeSwipe.setProgressBackgroundColorSchemeColor(host.themeColor(ThemeManager.ColorKey.PRIMARY));
        homeSwipe.setOnRefreshListener(host::refreshHomeFast);
        homeSwipe.addView(homeList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero height with weight 1 makes the refresh container fill the page's remaining height.
        page.addView(homeSwipe, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        homePage = page;
        return page;
    }

    public LinearLayout getHomePage() { return homePage; }
    public RecyclerView getHomeList() { return homeList; }
    public SwipeRefreshLayout getHomeSwipe() { return homeSwipe; }
    public HomeModulesAdapter getHomeModulesAdapter() { return homeModulesAdapter; }
    public VideoFeedAdapter getHomeAdapter() { return homeAdapter; }
    public LinkedHashMap<String, Parcelable> getHomeRailStates() { return homeRailStates; }

    /**
     * Only the field changes; the ConcatAdapter set on homeList keeps the adapter it was built
     * with.
     */
    public void setHomeAdapter(VideoFeedAdapter adapter) { this.homeAdapter = adapter; }

    /**
     * The row is fetched from the host once it is available and then cached until the page is
     * built again. The method returns silently while there is no row. Buttons are rebuilt on
     * every call.
     */
    public void refreshHomeCategoryTags() {
        if (this.homeCategoryRow == null) {
            this.homeCategoryRow = host.getHomeCategoryRow();
        }
        LinearLayout homeCategoryRow = this.homeCategoryRow;
        if (homeCategoryRow == null) return;
        homeCategoryRow.removeAllViews();
        for (CategoryTag tag : host.buildMoodCategoryTags()) {
            Button tagButton = new Button(host.context());
            tagButton.setText(tag.label);
            tagButton.setAllCaps(false);
            tagButton.setTextColor(host.textColor());
            tagButton.setTextSize(11);
            tagButton.setBackground(host.makeBg(host.card2Color(), 18, host.lineColor(), 1));
            tagButton.setOnClickListener(v -> {
                // Tapping the category already shown does nothing while there are home items; if
                // the list is empty, the same category loads again.
                if (tag.query.equals(host.getCurrentHomeCategory()) && !host.getHomeItems().isEmpty()) {
                    return;
                }
                host.loadHomeCategory(tag.query);
            });
            // Each chip is 104dp wide with an 8dp gap and fills the row's height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(host.dp(104),
                    LinearLayout.LayoutParams.MATCH_PARENT);
            lp.rightMargin = host.dp(8);
            homeCategoryRow.addView(tagButton, lp);
        }
    }
}
