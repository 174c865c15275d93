/*
 * Builds a themed, scrollable page that starts hidden and holds a bold title, a section header and
 * one horizontal row of four fixed-size image buttons, one per social site. Colours come from
 * ThemeManager at build time, every size goes through the Host's dp(), and each button's tap is
 * forwarded to Callbacks.onOpenUrl with that button's URL. Each build() call creates a fresh view
 * tree, and the page stays hidden until the caller changes its visibility.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Builds the "Situs" landing page: a title, a "Sosial Media" header and a
 * row of rounded site buttons. Padding goes through the host's dp(), and a
 * single callback opens the chosen social media URL.
 */
final class SitesPage {

    /** Layout helpers the host owns. */
    interface Host {
        /**
         * Converts a dp size to pixels; every padding, margin, corner radius and button size here
         * goes through it, for example PAGE_PAD 14 and the 64dp buttons.
         */
        int dp(int value);
        GradientDrawable makeCircleBg(int color);
    }

    /** Outward calls the host injects. Only one: open a URL. */
    interface Callbacks {
        /**
         * Receives exactly the URL string given to addSiteButton for the tapped button.
         */
        void onOpenUrl(String url);
    }

    /**
     * Horizontal inset in dp shared by the title and the section body, so the title, the header
     * and the first button share one left edge.
     */
    private static final int PAGE_PAD = 14;

    private final Context context;
    private final Host host;
    private final Callbacks callbacks;

    SitesPage(Context context, Host host, Callbacks callbacks) {
        this.context = context;
        this.host = host;
        this.callbacks = callbacks;
    }

    /**
     * Reads the colour once when it is called, so views built earlier keep their colours until the
     * page is built again.
     */
    private int color(ThemeManager.ColorKey key) {
        return ThemeManager.getColor(context, key);
    }

    /**
     * Returns the scroll view with visibility GONE, so the page stays invisible until the host
     * shows it.
     */
    ScrollView build() {
        final int TEXT = color(ThemeManager.ColorKey.TEXT);
        final int BG = color(ThemeManager.ColorKey.BG);

        ScrollView sv = new ScrollView(context);
        sv.setVisibility(View.GONE);
        // Stretches the page to at least the viewport height when its content is shorter.
        sv.setFillViewport(true);
        // Clipping is turned off here and on the page so button strokes and outlines near the
        // padding edges are drawn whole rather than cut.
        sv.setClipToPadding(false);
        sv.setClipChildren(false);
        sv.setBackgroundColor(BG);

        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        // Only vertical padding is set here; the horizontal inset is applied separately to the
        // title and the body with PAGE_PAD.
        page.setPadding(0, host.dp(12), 0, host.dp(20));
        page.setClipToPadding(false);
        page.setClipChildren(false);
        sv.addView(page, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView pageTitle = new TextView(context);
        pageTitle.setText("SITUS");
        pageTitle.setTextColor(TEXT);
        pageTitle.setTextSize(20);
        pageTitle.setTypeface(Typeface.DEFAULT_BOLD);
        pageTitle.setPadding(host.dp(PAGE_PAD), host.dp(4), host.dp(PAGE_PAD), host.dp(12));
        page.addView(pageTitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Section body.
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(host.dp(PAGE_PAD), 0, host.dp(PAGE_PAD), 0);
        page.addView(body, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView smHeader = new TextView(context);
        smHeader.setText("Sosial Media");
        smHeader.setTextColor(TEXT);
        smHeader.setTextSize(20);
        smHeader.setTypeface(Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams smHeaderLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Puts 16dp of space between the header and the button row.
        smHeaderLp.bottomMargin = host.dp(16);
        body.addView(smHeader, smHeaderLp);

        // The row never wraps: each button takes 64dp plus a 16dp end margin, so the four need 4 ×
        // 80 = 320dp plus the body's 2 × 14dp of padding.
        LinearLayout smGrid = new LinearLayout(context);
        smGrid.setOrientation(LinearLayout.HORIZONTAL);
        smGrid.setGravity(Gravity.CENTER_VERTICAL);

        // The order of these calls is the left-to-right order on screen.
        addSiteButton(smGrid, R.drawable.fb_logo, "https://m.facebook.com/");
        addSiteButton(smGrid, R.drawable.ig_logo, "https://www.instagram.com/");
        addSiteButton(smGrid, R.drawable.tiktok_logo, "https://www.tiktok.com/");
        addSiteButton(smGrid, R.drawable.x_logo, "https://x.com/");

        body.addView(smGrid, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return sv;
    }

    /**
     * Builds one rounded, card-coloured button with a SUB-coloured 2dp border and an image filling
     * it, then appends it to the container.
     */
    private void addSiteButton(LinearLayout container, int drawableRes, String url) {
        android.widget.FrameLayout btn = new android.widget.FrameLayout(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(host.dp(16));
        bg.setColor(color(ThemeManager.ColorKey.CARD));
        bg.setStroke(host.dp(2), color(ThemeManager.ColorKey.SUB));
        btn.setBackground(bg);
        // The background's corner radius does not crop children on its own; clipToOutline with an
        // outline of the same 16dp radius crops the CENTER_CROP image to the rounded shape.
        btn.setClipToOutline(true);
        final float outlineRadius = host.dp(16);
        btn.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override
            public void getOutline(View view, android.graphics.Outline outline) {
                // The outline uses the view's current size each time it is asked for, so it
                // follows the 64dp layout size.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), outlineRadius);
            }
        });
        btn.setClickable(true);
        btn.setFocusable(true);
        btn.setOnClickListener(v -> {
            // With null callbacks the button stays clickable, but a tap does nothing.
            if (callbacks != null) callbacks.onOpenUrl(url);
        });

        ImageView img = new ImageView(context);
        img.setImageResource(drawableRes);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        android.widget.FrameLayout.LayoutParams imgLp = new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
        btn.addView(img, imgLp);

        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(
                host.dp(64), host.dp(64));
        // The end margin also follows the last button in the row.
        btnLp.setMarginEnd(host.dp(16));
        btn.setLayoutParams(btnLp);

        // The layout params were already set on the button, so this addView call uses them.
        container.addView(btn);
    }
}
