/*
 * Builds the splash screen as a view tree made in code: an orange vertical gradient holding a
 * logo, a spinner with a loading message, and a bold tagline near the bottom. Everything tied to
 * the platform comes through Host, which supplies the Context, dp-to-pixel conversion,
 * accessibility labels and the gradient drawable. build must run before getProgressText returns
 * anything but null, because the status TextView is only created there. Each call to build makes a
 * fresh tree and replaces both stored references.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

final class SplashOverlay {
    private final Host host;
    private LinearLayout root;
    private TextView progressText;

    interface Host {
        Context context();

        int dp(int value);

        void setA11y(View view, int stringRes);

        GradientDrawable makeGradient(int startColor, int endColor);
    }

    SplashOverlay(Host host) {
        this.host = host;
    }

    /**
     * Returns the root without attaching it, so the caller places it. The two weighted spacers
     * share the height left after the logo, status row and footer. With weights 1.0 and 0.78 the
     * top spacer gets 1/1.78, about 56%, so the logo block sits a little below the middle of the
     * space above the footer.
     */
    View build() {
        root = new LinearLayout(host.context());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(host.dp(28), host.dp(28), host.dp(28), host.dp(28));
        root.setBackground(host.makeGradient(Color.rgb(0xFF, 0x6F, 0x2E), Color.rgb(0xC8, 0x46, 0x14)));

        View topSpacer = new View(host.context());
        root.addView(topSpacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1.0f
        ));

        ImageView logo = new ImageView(host.context());
        logo.setImageResource(R.drawable.app_logo_splash);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        host.setA11y(logo, R.string.cd_app_logo);
        root.addView(logo, new LinearLayout.LayoutParams(host.dp(248), host.dp(248)));

        LinearLayout statusRow = new LinearLayout(host.context());
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER);
        statusRow.setPadding(0, host.dp(2), 0, 0);

        ProgressBar progressBar = new ProgressBar(host.context());
        progressBar.setIndeterminate(true);
        LinearLayout.LayoutParams progressLp = new LinearLayout.LayoutParams(host.dp(16), host.dp(16));
        progressLp.rightMargin = host.dp(8);
        statusRow.addView(progressBar, progressLp);

        // Kept in a field so callers can change the loading message later through getProgressText.
        progressText = new TextView(host.context());
        progressText.setText(R.string.loading_videos);
        progressText.setTextColor(Color.WHITE);
        progressText.setTextSize(13);
        progressText.setGravity(Gravity.CENTER);
        statusRow.addView(progressText);
        root.addView(statusRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        View bottomSpacer = new View(host.context());
        root.addView(bottomSpacer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                0.78f
        ));

        TextView footerText = new TextView(host.context());
        footerText.setText(R.string.splash_tagline);
        // Alpha 220 of 255 leaves the tagline about 86% opaque white against the gradient.
        footerText.setTextColor(Color.argb(220, 255, 255, 255));
        footerText.setTextSize(20);
        footerText.setTypeface(Typeface.DEFAULT_BOLD);
        footerText.setGravity(Gravity.CENTER);
        footerText.setPadding(0, 0, 0, host.dp(14));
        root.addView(footerText, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        return root;
    }

    public TextView getProgressText() { return progressText; }
}
