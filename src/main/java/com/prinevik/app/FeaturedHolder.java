/*
 * Holds a recycled row's thumbnail and two text views, found once by tag in the item view so
 * binding skips the search; findViewWithTag returns null for a missing tag.
 */
package com.prinevik.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class FeaturedHolder
    extends RecyclerView.ViewHolder
{
    final ImageView thumb;

    final TextView title;

    final TextView meta;

    FeaturedHolder(View itemView)
    {
        super(itemView);

        thumb = itemView.findViewWithTag(
                "featured_thumb");

        title = itemView.findViewWithTag(
                "featured_title");

        meta = itemView.findViewWithTag(
                "featured_meta");
    }
}
