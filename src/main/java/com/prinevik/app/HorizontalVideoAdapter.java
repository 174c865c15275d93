/*
 * Renders one horizontal rail of video cards, built entirely in code, for a rail row of the home
 * modules. submitItems copies the given list, diffs it against what is on screen, keeping an item
 * when its url matches and comparing all shown fields, then swaps in the copy and dispatches the
 * changes. Ids, binding and both click handlers read from that rendered copy. Card taps go to the
 * click listener, the overflow symbol opens the bridge's menu, and Glide requests for a card's
 * thumbnail are cleared when it is recycled.
 */
package com.prinevik.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

class HorizontalVideoAdapter extends RecyclerView.Adapter<HorizontalVideoAdapter.Holder> {
    private final AdapterBridge bridge;
    private final VideoClickListener clickListener;
    private final ArrayList<VideoItem> rendered = new ArrayList<>();

    HorizontalVideoAdapter(AdapterBridge bridge, VideoClickListener clickListener) {
        this.bridge = bridge;
        this.clickListener = clickListener;
        setHasStableIds(true);
    }

    void submitItems(List<VideoItem> source) {
        // Both lists are copies, so later changes to the caller's list, such as HomeModulesAdapter
        // clearing and refilling its trending list, do not touch what this adapter shows.
        final ArrayList<VideoItem> oldItems = new ArrayList<>(rendered);
        final ArrayList<VideoItem> newItems = new ArrayList<>();
        if (source != null) newItems.addAll(source);
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldItems.size(); }
            @Override public int getNewListSize() { return newItems.size(); }
            // Items are the same when their urls match as text, and a null item never matches
            // anything.
            @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                VideoItem a = oldItems.get(oldPos);
                VideoItem b = newItems.get(newPos);
                return a != null && b != null && String.valueOf(a.url).equals(String.valueOf(b.url));
            }
            @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                return sameHorizontalItem(oldItems.get(oldPos), newItems.get(newPos));
            }
        }, true);
        // The data is swapped before dispatching so any bind caused by the dispatch reads the new
        // list.
        rendered.clear();
        rendered.addAll(newItems);
        diff.dispatchUpdatesTo(this);
    }

    @Override
    public long getItemId(int position) {
        // The id is taken from the url hash in its own high band. Items without a url use their
        // position instead; for example, such an item at position 3 hashes "3", so it has no
        // identity that survives a move.
        VideoItem item = position >= 0 && position < rendered.size() ? rendered.get(position) : null;
        String key = item == null || item.url == null || item.url.isEmpty() ? String.valueOf(position) : item.url;
        return 0x2000000000000000L + (key.hashCode() & 0x7fffffffL);
    }

    /**
     * Like the featured check in HomeModulesAdapter, with the duration added; two null fields
     * count as equal.
     */
    private boolean sameHorizontalItem(VideoItem a, VideoItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return String.valueOf(a.name).equals(String.valueOf(b.name))
                && String.valueOf(a.meta).equals(String.valueOf(b.meta))
                && String.valueOf(a.url).equals(String.valueOf(b.url))
                && String.valueOf(a.thumb).equals(String.valueOf(b.thumb))
                && String.valueOf(a.duration).equals(String.valueOf(b.duration));
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout card = new LinearLayout(bridge.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, 0, bridge.dp(10), 0);
        card.setClickable(true);
        card.setFocusable(true);
        // Cards are 176dp wide, and the 10dp right padding is the gap to the next card.
        card.setLayoutParams(new RecyclerView.LayoutParams(bridge.dp(176), ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView thumb = new ImageView(bridge.getContext());
        thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.setBackground(bridge.makeBg(bridge.colorCard2(), 8, bridge.colorLine(), 1));
        card.addView(thumb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bridge.dp(98)));

        TextView title = new TextView(bridge.getContext());
        title.setTextColor(bridge.colorText());
        title.setTextSize(12);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(true);
        title.setLineSpacing(bridge.dp(2), 1.05f);
        title.setPadding(0, bridge.dp(6), 0, bridge.dp(4));
        // The 46dp minimum matches the overflow button height, so a one-line title still gives the
        // same row height.
        title.setMinHeight(bridge.dp(46));
        LinearLayout titleRow = new LinearLayout(bridge.getContext());
        titleRow.setOrientation(LinearLayout.HORIZONTAL);
        titleRow.setGravity(Gravity.TOP);
        card.addView(titleRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        titleRow.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView more = new TextView(bridge.getContext());
        more.setText("⋮");
        more.setTextColor(bridge.colorText());
        more.setTextSize(18);
        more.setGravity(Gravity.CENTER);
        more.setTypeface(Typeface.DEFAULT_BOLD);
        more.setClickable(true);
        more.setFocusable(true);
        more.setBackgroundColor(Color.TRANSPARENT);
        titleRow.addView(more, new LinearLayout.LayoutParams(bridge.dp(30), bridge.dp(46)));

        TextView meta = new TextView(bridge.getContext());
        meta.setTextColor(bridge.colorSub());
        meta.setTextSize(10);
        meta.setMaxLines(1);
        meta.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(meta, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Holder holder = new Holder(card, thumb, title, meta, more);
        // Listeners are set once per holder and look up the position at tap time, so a rebound
        // holder acts on its current item; NO_POSITION means the holder has been removed and the
        // tap is ignored.
        holder.moreButton.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            ArrayList<VideoItem> snapshot = new ArrayList<>(rendered);
            VideoItem item = pos >= 0 && pos < snapshot.size() ? snapshot.get(pos) : null;
            if (item != null) bridge.showVideoMoreMenu(holder.moreButton, item);
        });
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getBindingAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            ArrayList<VideoItem> snapshot = new ArrayList<>(rendered);
            VideoItem item = pos >= 0 && pos < snapshot.size() ? snapshot.get(pos) : null;
            if (item != null && clickListener != null) {
                clickListener.onVideoClick(item);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        // Out-of-range positions are ignored rather than throwing.
        if (position < 0 || position >= rendered.size()) return;
        VideoItem item = rendered.get(position);
        h.title.setText(item == null ? "" : item.name);
        String meta = item == null ? null : item.meta;
        // An empty or missing meta shows the bridge's generic label instead.
        h.meta.setText(meta == null || meta.isEmpty() ? bridge.youtubeVideoLabel() : meta);
        // The old image is cleared first so a reused card does not keep the previous thumbnail
        // while the new one loads or when there is none.
        h.thumb.setImageDrawable(null);
        if (item != null && item.thumb != null) bridge.loadThumb(h.thumb, item.thumb);
    }


    @Override
    public void onViewRecycled(@NonNull Holder h) {
        // Clear only the thumbnail requests for this recycled horizontal card.
        if (h.thumb != null) Glide.with(h.thumb).clear(h.thumb);
        super.onViewRecycled(h);
    }

    @Override
    public int getItemCount() { return rendered.size(); }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView title;
        final TextView meta;
        final TextView moreButton;
        Holder(View root, ImageView thumb, TextView title, TextView meta, TextView moreButton) {
            super(root);
            this.thumb = thumb;
            this.title = title;
            this.meta = meta;
            this.moreButton = moreButton;
        }
    }
}
