package com.prinevik.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one video row. `root` becomes the ViewHolder's item view, and the other views are
 * filled on bind.
 */
class VideoRow {
    final View root;
    final ImageView thumb;
    final TextView title;
    final TextView meta;
    // Duration overlay di thumbnail. Bisa null; adapter cek null sebelum dipakai.
    final TextView durationBadge;
    // Tombol menu di baris video. Bisa null; selalu null-check before use.
    final TextView moreButton;

    VideoRow(View root, ImageView thumb, TextView title, TextView meta, TextView durationBadge, TextView moreButton) {
        this.root = root;
        this.thumb = thumb;
        this.title = title;
        this.meta = meta;
        this.durationBadge = durationBadge;
        this.moreButton = moreButton;
    }
}
