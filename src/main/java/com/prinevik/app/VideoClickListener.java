/*
 * Single-method callback that hands one VideoItem to onVideoClick.
 */
package com.prinevik.app;

interface VideoClickListener {
    void onVideoClick(VideoItem video);
}
