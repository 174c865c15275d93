package com.prinevik.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * What the feed and rail adapters need from the activity: views, colours, thumbnails and the
 * video menu. HomePage casts its host's context to this type.
 */
interface AdapterBridge {
    Context getContext();
    int dp(int value);
    int colorText();
    int colorSub();
    int colorLine();
    int colorCard2();
    Drawable makeBg(int fillColor, int radiusDp, int strokeColor, int strokeWidthDp);
    int feedThumbHeight();
    String youtubeVideoLabel();
    VideoRow createVideoRow(ViewGroup parent);
    View buildHomeFeaturedView();
    View buildHomeRailView();
    void loadThumb(ImageView imageView, String url);
    void showVideoMoreMenu(View anchor, VideoItem item);
    void postMaybeContinueFeed(VideoFeedAdapter adapter);
}
