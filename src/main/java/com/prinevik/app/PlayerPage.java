/*
 * Builds the player screen's view tree and keeps references to the parts that other code needs
 * later. buildPlayerPage creates a padded root, a vertical column, and a black video area that
 * stacks the PlayerView, a loading thumbnail and a spinner, then hands the rest of the layout to
 * the Host callbacks. The getters return null until buildPlayerPage has run. showSeekRipple draws
 * a short-lived circle and label over the left or right side of the video area, and uses a view
 * tag to find and clear leftovers from the previous call.
 */
package com.prinevik.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.VideoSize;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

final class PlayerPage {
    /**
     * Supplies the context, dp conversion, colors and drawable factories this class uses, and
     * receives the calls that add overlay controls, size the surface, and build the info card and
     * the content below the video.
     */
    interface Host {
        Context context();
        int dp(int value);
        int displayWidthPx();
        int bgColor();
        int textColor();
        int themeColor(ThemeManager.ColorKey key);
        GradientDrawable makeCircleBg(int circleColor);
        GradientDrawable makeBg(int fillColor, int radius, int borderColor, int strokeWidth);
        void setA11y(View view, int descriptionResId);
        void updatePlayerSurfaceSize(VideoSize videoSize);
        void addPlayerOverlayControls(View surface);
        void buildPlayerInfoCard();
        void buildPlayerBelowContent(LinearLayout parent, FrameLayout overlayHost);
    }

    private final Host host;

    /**
     * Set only by buildPlayerPage; each field stays null until then.
     */
    private FrameLayout playerPage;
    private PlayerView playerView;
    private FrameLayout playerSurfaceWrap;
    private ImageView playerLoadingThumb;
    private ProgressBar playerLoadingSpinner;

    PlayerPage(Host host) {
        this.host = host;
    }

    FrameLayout buildPlayerPage() {
        FrameLayout root = new FrameLayout(host.context());
        root.setBackgroundColor(host.bgColor());
        // Pads the root by the status-bar height on top and the navigation-bar height at the
        // bottom, keeping its side padding. Typed insets are used from API 30 and legacy
        // system-window insets before that. Returning the insets unchanged lets children still
        // receive them.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int statusTop;
            int navBottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets statusBars = insets.getInsets(WindowInsets.Type.statusBars());
                Insets navBars = insets.getInsets(WindowInsets.Type.navigationBars());
                statusTop = statusBars.top;
                navBottom = navBars.bottom;
            } else {
                statusTop = insets.getSystemWindowInsetTop();
                navBottom = insets.getSystemWindowInsetBottom();
            }
            v.setPadding(v.getPaddingLeft(), statusTop, v.getPaddingRight(), navBottom);
            return insets;
        });
        LinearLayout layout = new LinearLayout(host.context());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(0, 0, 0, 0);
        layout.setBackgroundColor(host.bgColor());
        root.addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        playerView = new PlayerView(host.context());
        playerView.setBackground(host.makeBg(Color.BLACK, 0, Color.TRANSPARENT, 0));
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setUseController(false);
        playerSurfaceWrap = new FrameLayout(host.context());
        playerSurfaceWrap.setBackgroundColor(Color.BLACK);
        playerSurfaceWrap.setClipChildren(false);
        playerSurfaceWrap.setClipToPadding(false);
        // The video area is as tall as a 16:9 frame across the display width, but never shorter
        // than dp(280); a 1080 px display gives 607 px, and the larger of that and dp(280) wins.
        int landscapeHeight = (int) (host.displayWidthPx() * 9f / 16f);
        int playerHeight = Math.max(host.dp(280), landscapeHeight);
        layout.addView(playerSurfaceWrap, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, playerHeight));
        // Children of playerSurfaceWrap stack in the order they are added, so the video sits at
        // the bottom, the loading thumbnail and spinner above it, and the host's overlay controls
        // on top.
        playerSurfaceWrap.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        playerLoadingThumb = new ImageView(host.context());
        playerLoadingThumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        playerLoadingThumb.setBackgroundColor(Color.BLACK);
        host.setA11y(playerLoadingThumb, R.string.cd_player_loading_thumb);
        playerLoadingThumb.setVisibility(View.GONE);
        playerSurfaceWrap.addView(playerLoadingThumb, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        playerLoadingSpinner = new ProgressBar(host.context());
        playerLoadingSpinner.setIndeterminateTintList(
                ColorStateList.valueOf(host.themeColor(ThemeManager.ColorKey.ACCENT_AMBER)));
        playerLoadingSpinner.setVisibility(View.GONE);
        FrameLayout.LayoutParams spinnerLp =
                new FrameLayout.LayoutParams(host.dp(48), host.dp(48), Gravity.CENTER);
        playerSurfaceWrap.addView(playerLoadingSpinner, spinnerLp);

        host.addPlayerOverlayControls(playerSurfaceWrap);
        // Sizes the surface before any video size is known, so null is passed.
        host.updatePlayerSurfaceSize(null);

        host.buildPlayerInfoCard();
        // The column receives the remaining content, and the root is given as the overlay host.
        host.buildPlayerBelowContent(layout, root);
        playerPage = root;
        return root;
    }

    public FrameLayout getPlayerPage() { return playerPage; }
    public PlayerView getPlayerView() { return playerView; }
    public FrameLayout getPlayerSurfaceWrap() { return playerSurfaceWrap; }
    public ImageView getPlayerLoadingThumb() { return playerLoadingThumb; }
    public ProgressBar getPlayerLoadingSpinner() { return playerLoadingSpinner; }

/**
 * Call only after buildPlayerPage, since every step goes through playerSurfaceWrap.
 */
public void showSeekRipple(boolean backward) {
        // Walks the children from last to first so that removing one does not shift the indices
        // still to visit; this clears the circle and label from an earlier call whose animations
        // have not finished.
        for (int i = getPlayerSurfaceWrap().getChildCount() - 1; i >= 0; i--) {
            View c = getPlayerSurfaceWrap().getChildAt(i);
            if (c.getTag() != null && "seek_ripple".equals(c.getTag())) {
                c.animate().cancel();
                getPlayerSurfaceWrap().removeViewAt(i);
            }
        }

        int w = getPlayerSurfaceWrap().getWidth();
        int h = getPlayerSurfaceWrap().getHeight();
        // Centers the effect a quarter of the width from the left for backward and from the right
        // otherwise; a width of 1080 gives x 270 or 810.
        int centerX = backward ? (w / 4) : (w * 3 / 4);
        int centerY = h / 2;

        View ripple = new View(host.context());
        ripple.setTag("seek_ripple");
        ripple.setBackground(host.makeCircleBg(Color.argb(45, 255, 255, 255)));
        int r = host.dp(80);
        FrameLayout.LayoutParams rLp = new FrameLayout.LayoutParams(r, r);
        // Sets the top-left margins so the circle's center lands on the chosen point.
        rLp.leftMargin = centerX - r / 2;
        rLp.topMargin = centerY - r / 2;
        getPlayerSurfaceWrap().addView(ripple, rLp);
        ripple.setAlpha(0.8f);
        // Fades from 0.8 to fully clear over 500 ms, then removes itself.
        ripple.animate().alpha(0f).setDuration(500).withEndAction(() -> {
            try { getPlayerSurfaceWrap().removeView(ripple); } catch (Exception ignored) {}
        }).start();

        TextView tv = new TextView(host.context());
        tv.setTag("seek_ripple");
        tv.setText(backward ? "-10" : "+10");
        tv.setTextColor(host.textColor());
        tv.setTextSize(20f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER);
        int tvSize = host.dp(60);
        FrameLayout.LayoutParams tvLp = new FrameLayout.LayoutParams(tvSize, tvSize);
        tvLp.leftMargin = centerX - tvSize / 2;
        tvLp.topMargin = centerY - tvSize / 2;
        getPlayerSurfaceWrap().addView(tv, tvLp);
        // The label starts invisible and dp(10) low and rises into place over 150 ms. After a 200
        // ms delay it fades and lifts dp(16) over 350 ms, then removes itself.
        tv.setAlpha(0f);
        tv.setTranslationY(host.dp(10));
        tv.animate().alpha(1f).translationY(0f).setDuration(150).withEndAction(() ->
            tv.animate().alpha(0f).translationY(-host.dp(16)).setDuration(350).setStartDelay(200)
                .withEndAction(() -> {
                    try { getPlayerSurfaceWrap().removeView(tv); } catch (Exception ignored) {}
                }).start()
        ).start();
    }

}
