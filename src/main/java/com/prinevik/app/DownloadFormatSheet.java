/*
 * Builds and shows a half-height bottom dialog where the user picks one download format, edits the
 * file name and folder, and then passes the choice to a callback. showFormatBottomSheet splits the
 * options into audio and downloadable-video lists. It lays out name and folder panels above a
 * scrolling grid of option tiles, and lays a fixed DOWNLOAD button over the bottom padding. Theme
 * colors, sizes, text cleanup, prompts and toasts all come from the Host given at construction.
 * Selection, file name and folder live in one-element arrays that the click lambdas share, and
 * buildOptionGrid registers each tile in a map that a refresh runnable walks to restyle every
 * tile.
 */
package com.prinevik.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/** Bottom sheet pilih format download; pilihan dikirim via callback. */
final class DownloadFormatSheet {
    /**
     * Receives the final choice; StringResult is the one-shot callback through which the host's
     * rename and folder prompts report the entered value.
     */
    interface BottomSheetSelectionCallback {
        void onSelected(DownloadOption option, String fileName, String folder);
        interface StringResult { void onResult(String value); }
    }
    /**
     * Everything the sheet needs from its owner: option classification, styling values, unit
     * conversion, text cleanup and the two edit prompts. pagePad and gapLg are passed through dp
     * here, so they are expected in dp units rather than pixels.
     */
    interface Host {
        boolean isDownloadableVideo(DownloadOption option); boolean isPlayableVideo(DownloadOption option);
        void toast(String message); String sanitize(String value); int themeColor(ThemeManager.ColorKey key);
        int cardColor(); int textColor(); int bgColor(); int gapLg(); int pagePad(); int dp(int value); Context context();
        String folderPathDisplay(String folder); Drawable makeBg(int fill, int radius, int stroke, int strokeWidth); int dialogThemeStyle();
        void showRenamePrompt(String current, BottomSheetSelectionCallback.StringResult result); void showFolderPrompt(String current, BottomSheetSelectionCallback.StringResult result);
    }
    private final Host host;
    DownloadFormatSheet(Host host) { this.host = host; }
    /**
     * Null or empty input, or input with neither audio nor downloadable video, ends with a toast
     * and no dialog. Options that are only playable set a flag for the note. Null entries and any
     * other options are dropped silently.
     */
    void showFormatBottomSheet(ArrayList<DownloadOption> opts, String defName, BottomSheetSelectionCallback cb) {
        if (opts == null || opts.isEmpty()) { host.toast("Belum ada format."); return; }
        ArrayList<DownloadOption> audioList = new ArrayList<>();
        ArrayList<DownloadOption> videoList = new ArrayList<>();
        boolean hasUnsupported = false;
        for (DownloadOption opt : opts) {
            if (opt != null) {
                // Audio is tested first, so an audio-only option goes to the audio list even if
                // the host would also call it a downloadable video.
                if (opt.audioOnly) audioList.add(opt);
                else if (host.isDownloadableVideo(opt)) videoList.add(opt);
                else if (host.isPlayableVideo(opt)) hasUnsupported = true;
            }
        }
        if (videoList.isEmpty() && audioList.isEmpty()) { host.toast("Format tidak didukung."); return; }
        // The default selection prefers video: with two audio and three video options, the first
        // video tile starts highlighted. One-element arrays let the lambdas below reassign the
        // value, because captured locals must be effectively final.
        final DownloadOption[] selected = {videoList.isEmpty() ? audioList.get(0) : videoList.get(0)};
        // A null default name falls back to "PrineVik", and both paths pass through sanitize.
        final String[] fileName = {host.sanitize(defName == null ? "PrineVik" : defName)};
        final String[] folderPath = {"Download"};
        final int accent = host.themeColor(ThemeManager.ColorKey.ACCENT);
        int surface = host.cardColor();
        int textColor = host.textColor();
        // Footer height is used twice, as the content's bottom padding and as the height of the
        // button laid over the bottom of root, so the last rows of the scroll area stay clear of
        // the button.
        int footerH = host.dp(56);
        FrameLayout root = new FrameLayout(host.context());
        root.setBackgroundColor(host.bgColor());
        LinearLayout content = new LinearLayout(host.context());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(host.dp(host.pagePad()), host.dp(host.gapLg()), host.dp(host.pagePad()), footerH);
        root.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView nameLabel = new TextView(host.context());
        nameLabel.setText("Nama File");
        nameLabel.setTextColor(host.textColor());
        nameLabel.setTextSize(11);
        content.addView(nameLabel);
        LinearLayout namePanel = new LinearLayout(host.context());
        namePanel.setOrientation(LinearLayout.HORIZONTAL);
        namePanel.setGravity(Gravity.CENTER_VERTICAL);
        // OR-ing with 0xFF000000 forces the border opaque; a text color of 0x80FFFFFF becomes a
        // 0xFFFFFFFF stroke.
        namePanel.setBackground(host.makeBg(host.cardColor(), 14, 0xFF000000 | host.textColor(), 1));
        namePanel.setPadding(host.dp(host.gapLg()), host.dp(10), host.dp(host.gapLg()), host.dp(10));
        LinearLayout.LayoutParams namePanelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        namePanelLp.topMargin = host.dp(6);
        content.addView(namePanel, namePanelLp);
        TextView nameValue = new TextView(host.context());
        nameValue.setText(fileName[0]);
        nameValue.setTextColor(host.textColor());
        nameValue.setTextSize(13);
        nameValue.setMaxLines(1);
        nameValue.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        // Zero width with weight 1 lets the value fill whatever space the action link leaves, and
        // middle ellipsis keeps both ends of a long name visible.
        namePanel.addView(nameValue, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView renameBtn = new TextView(host.context());
        renameBtn.setText("Ganti Nama");
        renameBtn.setTextColor(accent);
        renameBtn.setTextSize(12);
        renameBtn.setTypeface(Typeface.DEFAULT_BOLD);
        renameBtn.setPadding(host.dp(host.gapLg()), 0, 0, 0);
        // The prompt result is sanitized again before use. If that leaves it empty, a toast is
        // shown and the previous name and label are kept unchanged.
        renameBtn.setOnClickListener(v -> host.showRenamePrompt(fileName[0], val -> {
            String clean = host.sanitize(val);
            if (clean.isEmpty()) { host.toast("Nama tidak boleh kosong."); return; }
            fileName[0] = clean;
            nameValue.setText(clean);
        }));
        namePanel.addView(renameBtn);
        TextView folderLabel = new TextView(host.context());
        folderLabel.setText("Folder Download");
        folderLabel.setTextColor(host.textColor());
        folderLabel.setTextSize(11);
        LinearLayout.LayoutParams folderLabelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        folderLabelLp.topMargin = host.dp(host.gapLg());
        content.addView(folderLabel, folderLabelLp);
        LinearLayout folderPanel = new LinearLayout(host.context());
        folderPanel.setOrientation(LinearLayout.HORIZONTAL);
        folderPanel.setGravity(Gravity.CENTER_VERTICAL);
        folderPanel.setBackground(host.makeBg(host.cardColor(), 14, 0xFF000000 | host.textColor(), 1));
        folderPanel.setPadding(host.dp(host.gapLg()), host.dp(10), host.dp(host.gapLg()), host.dp(10));
        LinearLayout.LayoutParams folderPanelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        folderPanelLp.topMargin = host.dp(6);
        content.addView(folderPanel, folderPanelLp);
        TextView folderValue = new TextView(host.context());
        folderValue.setText(host.folderPathDisplay(folderPath[0]));
        folderValue.setTextColor(host.textColor());
        folderValue.setTextSize(13);
        folderValue.setMaxLines(1);
        folderValue.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        folderPanel.addView(folderValue, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView folderBtn = new TextView(host.context());
        folderBtn.setText("Ubah");
        folderBtn.setTextColor(accent);
        folderBtn.setTextSize(12);
        folderBtn.setTypeface(Typeface.DEFAULT_BOLD);
        folderBtn.setPadding(host.dp(host.gapLg()), 0, 0, 0);
        // The returned path is stored without sanitizing. A null result becomes an empty string
        // rather than the "Download" default, and the label is rebuilt through folderPathDisplay.
        folderBtn.setOnClickListener(v -> host.showFolderPrompt(folderPath[0], val -> {
            folderPath[0] = val == null ? "" : val;
            folderValue.setText(host.folderPathDisplay(folderPath[0]));
        }));
        folderPanel.addView(folderBtn);
        ScrollView scroll = new ScrollView(host.context());
        LinearLayout list = new LinearLayout(host.context());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        scrollLp.topMargin = host.dp(host.gapLg());
        content.addView(scroll, scrollLp);
        // Shared by both grids, so a single refresh restyles audio and video tiles together.
        final HashMap<DownloadOption, TextView> views = new HashMap<>();
        Runnable refresh = () -> {
            for (java.util.Map.Entry<DownloadOption, TextView> e : views.entrySet()) {
                boolean sel = e.getKey() == selected[0];
                TextView v = e.getValue();
                // The selected tile gets the accent at alpha 24 of 255 (about 9%) as fill, plus an
                // accent border and accent text. The others get the card surface, an opaque
                // text-colored border and the normal text color.
                v.setBackground(host.makeBg(sel ? Color.argb(24, Color.red(accent), Color.green(accent), Color.blue(accent)) : surface, 12, sel ? accent : 0xFF000000 | host.textColor(), 1));
                v.setTextColor(sel ? accent : textColor);
            }
        };
        // Audio comes first and its title has no top margin. The video title below gets a gapLg
        // top margin to separate the two sections.
        if (!audioList.isEmpty()) {
            TextView audioTitle = new TextView(host.context());
            audioTitle.setText("Audio");
            audioTitle.setTextColor(host.textColor());
            audioTitle.setTypeface(Typeface.DEFAULT_BOLD);
            audioTitle.setTextSize(14);
            list.addView(audioTitle, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            list.addView(buildOptionGrid(audioList, selected, views, refresh, true));
        }
        if (!videoList.isEmpty()) {
            TextView videoTitle = new TextView(host.context());
            videoTitle.setText("Video");
            videoTitle.setTextColor(host.textColor());
            videoTitle.setTypeface(Typeface.DEFAULT_BOLD);
            videoTitle.setTextSize(14);
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tlp.topMargin = host.dp(host.gapLg());
            list.addView(videoTitle, tlp);
            list.addView(buildOptionGrid(videoList, selected, views, refresh, false));
        }
        // Shown only when some playable option was left out of the download lists.
        if (hasUnsupported) {
            TextView note = new TextView(host.context());
            note.setText("Sebagian resolusi HD tersedia untuk pemutaran saja.");
            note.setTextColor(host.textColor());
            note.setTextSize(11);
            LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            noteLp.topMargin = host.dp(6);
            list.addView(note, noteLp);
        }
        // Tiles are created without background or text color, so this first pass is what makes the
        // default selection visible before any tap.
        refresh.run();
        Button downloadBtn = new Button(host.context());
        downloadBtn.setAllCaps(true);
        downloadBtn.setText("DOWNLOAD");
        downloadBtn.setTextColor(host.textColor());
        downloadBtn.setTypeface(Typeface.DEFAULT_BOLD);
        downloadBtn.setBackground(host.makeBg(accent, 0, 0, 0));
        downloadBtn.setStateListAnimator(null);
        root.addView(downloadBtn, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, footerH, Gravity.BOTTOM));
        // The dialog is created before the button's click listener is attached, because that
        // listener captures sheet in order to dismiss it.
        final Dialog sheet = new Dialog(host.context(), host.dialogThemeStyle());
        sheet.requestWindowFeature(Window.FEATURE_NO_TITLE);
        sheet.setContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The sheet is dismissed before the null check, so it closes in either branch. As set up
        // above, selected starts with an element of a non-empty list and taps only assign listed
        // non-null options.
        downloadBtn.setOnClickListener(v -> {
            DownloadOption chosen = selected[0];
            sheet.dismiss();
            if (chosen == null) { host.toast("Pilih format dulu."); return; }
            cb.onSelected(chosen, fileName[0], folderPath[0]);
        });
        Window sw = sheet.getWindow();
        if (sw != null) {
            sw.setGravity(Gravity.BOTTOM);
            sw.setBackgroundDrawable(new ColorDrawable(host.bgColor()));
            sw.getDecorView().setPadding(0, 0, 0, 0);
            // The window height is half the display height in pixels; a 2400 px tall screen gives
            // a 1200 px sheet, pinned to the bottom edge by the gravity set above.
            sw.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, host.context().getResources().getDisplayMetrics().heightPixels / 2);
        }
        sheet.show();
    }
    private LinearLayout buildOptionGrid(ArrayList<DownloadOption> options, DownloadOption[] selected,
            HashMap<DownloadOption, TextView> views, Runnable refresh, boolean audio) {
        // Tiles go two to a row for audio and three for video; each is registered in views, and a
        // tap selects it and restyles them all.
        LinearLayout grid = new LinearLayout(host.context());
        grid.setOrientation(LinearLayout.VERTICAL);
        // With five video options and perRow 3, rows open at i=0 and i=3, giving rows of three
        // tiles and two tiles.
        int perRow = audio ? 2 : 3;
        LinearLayout row = null;
        for (int i = 0; i < options.size(); i++) {
            // The test is true at i=0, so a row always exists before the first tile is added to
            // it.
            if (i % perRow == 0) {
                row = new LinearLayout(host.context());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, host.dp(6), 0, 0);
                grid.addView(row, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            DownloadOption option = options.get(i);
            TextView tile = new TextView(host.context());
            // detail must be non-null because isEmpty is called on it. An empty detail shows only
            // the label; otherwise the label and detail appear on two lines.
            tile.setText(option.detail.isEmpty() ? option.label : option.label + "\n" + option.detail);
            tile.setTextSize(12);
            tile.setGravity(Gravity.CENTER);
            tile.setPadding(host.dp(8), host.dp(10), host.dp(8), host.dp(10));
            tile.setOnClickListener(v -> { selected[0] = option; refresh.run(); });
            views.put(option, tile);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            // Only the last slot of a row drops the 8 dp right margin. In a partial row of two out
            // of three, the second tile keeps its margin, and weight 1 lets both tiles stretch
            // across the whole row, so they come out wider than tiles in full rows.
            lp.rightMargin = i % perRow == perRow - 1 ? 0 : host.dp(8);
            row.addView(tile, lp);
        }
        return grid;
    }
}
