/*
 * Builds a scrollable download-manager screen in code and later refills two of its lists in place.
 * build() creates the view tree and keeps references to the progress text, the active-downloads
 * container and the history container. setProgress, renderActiveDownloads and renderHistory write
 * into those references, so they do nothing until build() has run. Host supplies dp conversion,
 * rounded backgrounds and the source line of each history entry. Callbacks receives back, pause,
 * cancel and history clicks, and may be null because every listener checks it first. Colours are
 * read from ThemeManager each time a method runs, not cached in fields.
 */
package com.prinevik.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class DownloadManagerPage {

    /**
     * Rendering helpers the page needs but does not own: dp-to-pixel conversion, a rounded
     * background with an optional stroke, and the source text shown under each history row.
     */
    interface Host {
        int dp(int value);
        GradientDrawable makeBg(int color, int radiusDp, int strokeColor, int strokeWidth);
        String displayDownloadHistorySource(DownloadRecord record);
    }

    /**
     * Receives the user's actions on this page; each download action carries the id taken from an
     * ActiveDownloadItem.
     */
    interface Callbacks {
        void onBack();
        void onPauseDownload(long downloadId);
        void onCancelDownload(long downloadId);
        void onHistoryClick(DownloadRecord record);
        void onHistoryLongClick(DownloadRecord record);
    }

    /**
     * Immutable row model for one running download; id goes back through onPauseDownload or
     * onCancelDownload, and isPaused only chooses the label of the first button.
     */
    static final class ActiveDownloadItem {
        final long id;
        final String title;
        final String progressText;
        final boolean isPaused;

        ActiveDownloadItem(long id, String title, String progressText, boolean isPaused) {
            this.id = id;
            this.title = title;
            this.progressText = progressText;
            this.isPaused = isPaused;
        }
    }

    /**
     * Horizontal page padding in dp, converted through host.dp when applied.
     */
    private static final int PAGE_PAD = 14;

    private final Context context;
    private final Host host;
    private final Callbacks callbacks;

    /**
     * These three stay null until build() runs; each update method checks its own field and
     * returns early while it is null.
     */
    private TextView progressText;
    private LinearLayout activeDownloadsWrap;
    private LinearLayout historyWrap;

    DownloadManagerPage(Context context, Host host, Callbacks callbacks) {
        this.context = context;
        this.host = host;
        this.callbacks = callbacks;
    }

    /**
     * Reads the theme colour on every call, so a render after a theme change picks up the new
     * colour.
     */
    private int color(ThemeManager.ColorKey key) {
        return ThemeManager.getColor(context, key);
    }

    /**
     * Creates a fresh view tree on every call and overwrites the three container fields, so later
     * updates always go to the most recently built tree. The caller attaches the returned
     * ScrollView.
     */
    ScrollView build() {
        final int bgColor = color(ThemeManager.ColorKey.BG);
        final int card2Color = color(ThemeManager.ColorKey.CARD2);
        final int textColor = color(ThemeManager.ColorKey.TEXT);
        final int subColor = color(ThemeManager.ColorKey.SUB);
        final int lineColor = color(ThemeManager.ColorKey.LINE);

        ScrollView sv = new ScrollView(context);
        // Lets the content column stretch to at least the viewport height when there is little
        // content.
        sv.setFillViewport(true);
        sv.setBackgroundColor(bgColor);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(host.dp(PAGE_PAD), host.dp(10), host.dp(PAGE_PAD), host.dp(10));
        // Height is WRAP_CONTENT so the column can grow past the screen and the ScrollView can
        // scroll it.
        sv.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // Header
        LinearLayout top = new LinearLayout(context);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(0, 0, 0, host.dp(10));
        root.addView(top, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView back = new TextView(context);
        back.setText("←");
        back.setTextColor(textColor);
        back.setTextSize(20);
        back.setPadding(host.dp(4), host.dp(4), host.dp(12), host.dp(4));
        // Back only forwards to the callback; leaving the page is up to the Callbacks
        // implementation.
        back.setOnClickListener(v -> {
            if (callbacks != null) {
                callbacks.onBack();
            }
        });
        top.addView(back);

        TextView title = new TextView(context);
        title.setText("Download Manager");
        title.setTextColor(textColor);
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(title);

        // Progress card
        LinearLayout progressCard = new LinearLayout(context);
        progressCard.setOrientation(LinearLayout.VERTICAL);
        progressCard.setPadding(host.dp(14), host.dp(14), host.dp(14), host.dp(14));
        progressCard.setBackground(host.makeBg(card2Color, 16, lineColor, 1));
        root.addView(progressCard, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView progressLabel = new TextView(context);
        progressLabel.setText("Progress download video");
        progressLabel.setTextColor(subColor);
        progressLabel.setTextSize(12);
        progressCard.addView(progressLabel);

        // Starts empty; its text comes only from setProgress.
        progressText = new TextView(context);
        progressText.setTextColor(textColor);
        progressText.setTextSize(15);
        progressText.setTypeface(Typeface.DEFAULT_BOLD);
        progressText.setPadding(0, host.dp(8), 0, 0);
        progressCard.addView(progressText);

        // Sits inside the progress card under the progress text; renderActiveDownloads fills it
        // and hides it when there is nothing to show.
        activeDownloadsWrap = new LinearLayout(context);
        activeDownloadsWrap.setOrientation(LinearLayout.VERTICAL);
        activeDownloadsWrap.setPadding(0, host.dp(10), 0, 0);
        progressCard.addView(activeDownloadsWrap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // A 1dp line with 14dp above and below separates the progress card from the history
        // section.
        View divider = new View(context);
        divider.setBackgroundColor(lineColor);
        LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, host.dp(1));
        dividerLp.topMargin = host.dp(14);
        dividerLp.bottomMargin = host.dp(14);
        root.addView(divider, dividerLp);

        // History
        root.addView(sectionTitle("History download", textColor),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dp(34)));

        // Stays empty until renderHistory adds rows or the placeholder text.
        historyWrap = new LinearLayout(context);
        historyWrap.setOrientation(LinearLayout.VERTICAL);
        root.addView(historyWrap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        return sv;
    }

    /**
     * A null text clears the label instead of showing "null"; before build() the call is ignored.
     */
    void setProgress(String text) {
        if (progressText != null) {
            progressText.setText(text == null ? "" : text);
        }
    }

    /**
     * Rebuilds the whole list on each call, so the caller passes the full current set, not
     * changes. For two items the container gets two cards, each with a 6dp bottom margin. A null
     * or empty list removes every card and sets GONE, which also drops the container's 10dp top
     * padding from the layout.
     */
    void renderActiveDownloads(List<ActiveDownloadItem> downloads) {
        if (activeDownloadsWrap == null) {
            return;
        }
        activeDownloadsWrap.removeAllViews();
        if (downloads == null || downloads.isEmpty()) {
            activeDownloadsWrap.setVisibility(View.GONE);
            return;
        }

        activeDownloadsWrap.setVisibility(View.VISIBLE);
        // These colours are read once per render and shared by all cards; the SUB colour for the
        // progress line is read per card instead.
        final int amberColor = color(ThemeManager.ColorKey.ACCENT_AMBER);
        final int errorColor = color(ThemeManager.ColorKey.ERROR);
        final int card2Color = color(ThemeManager.ColorKey.CARD2);
        final int textColor = color(ThemeManager.ColorKey.TEXT);
        final int lineColor = color(ThemeManager.ColorKey.LINE);

        for (ActiveDownloadItem item : downloads) {
            LinearLayout card = new LinearLayout(context);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(host.dp(12), host.dp(10), host.dp(12), host.dp(10));
            card.setBackground(host.makeBg(card2Color, 10, lineColor, 1));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = host.dp(6);
            activeDownloadsWrap.addView(card, lp);

            TextView title = new TextView(context);
            title.setText(item.title);
            title.setTextColor(textColor);
            title.setTextSize(13);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setMaxLines(1);
            title.setEllipsize(android.text.TextUtils.TruncateAt.END);
            card.addView(title);

            TextView progress = new TextView(context);
            progress.setText(item.progressText);
            progress.setTextColor(color(ThemeManager.ColorKey.SUB));
            progress.setTextSize(12);
            progress.setPadding(0, host.dp(4), 0, 0);
            card.addView(progress);

            LinearLayout actions = new LinearLayout(context);
            actions.setOrientation(LinearLayout.HORIZONTAL);
            actions.setPadding(0, host.dp(8), 0, 0);
            card.addView(actions, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            TextView pause = new TextView(context);
            // The same button shows "Lanjut" when paused and "Jeda" otherwise, but in both states
            // it calls onPauseDownload with the same id, so the callback decides whether to pause
            // or resume.
            pause.setText(item.isPaused ? "Lanjut" : "Jeda");
            pause.setTextColor(Color.WHITE);
            pause.setTextSize(12);
            pause.setTypeface(Typeface.DEFAULT_BOLD);
            pause.setGravity(Gravity.CENTER);
            pause.setPadding(host.dp(14), host.dp(6), host.dp(14), host.dp(6));
            pause.setBackground(host.makeBg(amberColor, 8, 0, 0));
            // The id is copied into a local so both lambdas capture this card's value; the cancel
            // listener uses the same local.
            long pauseId = item.id;
            pause.setOnClickListener(v -> {
                if (callbacks != null) callbacks.onPauseDownload(pauseId);
            });
            // Width 0 with weight 1 on both buttons splits the row evenly, with the fixed 8dp
            // spacer between them.
            actions.addView(pause, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            View space = new View(context);
            actions.addView(space, new LinearLayout.LayoutParams(host.dp(8), 0));

            TextView cancel = new TextView(context);
            cancel.setText("Batal");
            cancel.setTextColor(Color.WHITE);
            cancel.setTextSize(12);
            cancel.setTypeface(Typeface.DEFAULT_BOLD);
            cancel.setGravity(Gravity.CENTER);
            cancel.setPadding(host.dp(14), host.dp(6), host.dp(14), host.dp(6));
            cancel.setBackground(host.makeBg(errorColor, 8, 0, 0));
            cancel.setOnClickListener(v -> {
                if (callbacks != null) callbacks.onCancelDownload(pauseId);
            });
            actions.addView(cancel, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    /**
     * Clears and rebuilds the list from the given records, in their order. The list is copied into
     * a new ArrayList before iterating, and a null list is treated like an empty one: both show a
     * single placeholder line and no rows.
     */
    void renderHistory(List<DownloadRecord> records) {
        if (historyWrap == null) {
            return;
        }
        historyWrap.removeAllViews();

        List<DownloadRecord> safeRecords = records == null ? new ArrayList<>() : new ArrayList<>(records);
        if (safeRecords.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("Belum ada history download.");
            empty.setTextColor(color(ThemeManager.ColorKey.SUB));
            empty.setTextSize(12);
            historyWrap.addView(empty);
            return;
        }

        for (DownloadRecord record : safeRecords) {
            historyWrap.addView(buildHistoryRow(record), historyRowParams());
        }
    }

    /**
     * A FrameLayout lets the status badge overlay the top-right corner over the text column. Tap
     * and long press both hand back the same record object that was passed in.
     */
    private View buildHistoryRow(DownloadRecord item) {
        final int card2Color = color(ThemeManager.ColorKey.CARD2);
        final int textColor = color(ThemeManager.ColorKey.TEXT);
        final int subColor = color(ThemeManager.ColorKey.SUB);
        final int lineColor = color(ThemeManager.ColorKey.LINE);
        final int accentColor = color(ThemeManager.ColorKey.ACCENT);
        final int successColor = color(ThemeManager.ColorKey.SUCCESS);
        final int errorColor = color(ThemeManager.ColorKey.ERROR);

        FrameLayout row = new FrameLayout(context);
        row.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
        row.setBackground(host.makeBg(card2Color, 14, lineColor, 1));
        row.setOnClickListener(v -> {
            if (callbacks != null) {
                callbacks.onHistoryClick(item);
            }
        });
        // Returning true consumes the long press, so the tap handler does not also fire when the
        // finger lifts.
        row.setOnLongClickListener(v -> {
            if (callbacks != null) {
                callbacks.onHistoryLongClick(item);
            }
            return true;
        });

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(context);
        title.setText(item.title);
        title.setTextColor(textColor);
        title.setTextSize(14);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The 28dp right padding keeps the two-line title clear of the 22dp badge placed in the
        // top-right corner.
        title.setPadding(0, 0, host.dp(28), 0);
        body.addView(title);

        TextView status = new TextView(context);
        // Status and file name share one line; the middle ellipsis keeps both the status at the
        // start and the file extension at the end visible.
        status.setText(item.status + " • " + item.filename);
        status.setTextColor(subColor);
        status.setTextSize(12);
        status.setPadding(0, host.dp(6), 0, 0);
        status.setMaxLines(1);
        status.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        body.addView(status);

        TextView source = new TextView(context);
        source.setText(host.displayDownloadHistorySource(item));
        source.setTextColor(accentColor);
        source.setTextSize(10);
        source.setPadding(0, host.dp(4), 0, 0);
        source.setSingleLine(true);
        source.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        body.addView(source);
        row.addView(body, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));

        // A null status counts as empty. Only "Selesai" (green, check mark) or "Gagal" (red,
        // cross), in any letter case, get a badge; any other status shows no badge.
        String statusText = item.status == null ? "" : item.status;
        boolean done = "Selesai".equalsIgnoreCase(statusText);
        boolean failed = "Gagal".equalsIgnoreCase(statusText);
        if (done || failed) {
            TextView badge = new TextView(context);
            int bg = done ? successColor : errorColor;
            badge.setText(done ? "✓" : "✕");
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(13);
            badge.setTypeface(Typeface.DEFAULT_BOLD);
            badge.setGravity(Gravity.CENTER);
            badge.setBackground(host.makeBg(bg, 11, 0, 0));
            // A 22dp square pinned to the top end; its background radius of 11 is half the side.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(host.dp(22), host.dp(22), Gravity.END | Gravity.TOP);
            row.addView(badge, lp);
        }

        return row;
    }

    /**
     * Builds a new params object for each row rather than sharing one instance across several
     * views.
     */
    private LinearLayout.LayoutParams historyRowParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = host.dp(8);
        return lp;
    }

    /**
     * Used for the history heading; the caller fixes its height at 34dp, and CENTER_VERTICAL
     * centres the text inside that height.
     */
    private TextView sectionTitle(String text, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(15);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }
}
