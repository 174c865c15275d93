package com.prinevik.app;

/**
 * One video of a feed, playlist or queue. `url` is the page the video plays from (a YouTube
 * watch URL), `meta` the line under the title, `duration` the badge text ("" when unknown).
 */
final class VideoItem {
    final String name;
    final String meta;
    final String url;
    final String thumb;
    final String duration;

    VideoItem(String name, String meta, String url, String thumb) {
        this(name, meta, url, thumb, "");
    }

    VideoItem(String name, String meta, String url, String thumb, String duration) {
        this.name = name;
        this.meta = meta;
        this.url = url;
        this.thumb = thumb;
        this.duration = duration;
    }
}
