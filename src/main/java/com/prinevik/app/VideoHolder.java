/*
 * Holds a VideoRow so the adapter can bind its views; the row's root becomes the item view.
 */
package com.prinevik.app;

import androidx.recyclerview.widget.RecyclerView;

class VideoHolder extends RecyclerView.ViewHolder {
    final VideoRow row;

    VideoHolder(VideoRow row) {
        super(row.root);
        this.row = row;
    }
}
