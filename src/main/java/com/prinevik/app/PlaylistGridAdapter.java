/*
 * Shows playlists in a RecyclerView as cards with a cover, a name and a video count. rendered
 * holds the list currently on screen; submitItems diffs it against a new list, swaps it in and
 * dispatches the changes, and onBindViewHolder reads from it by position. Stable ids come from
 * each playlist's identity, so rows keep their views when the list is reordered. Taps and long
 * presses go to the Callbacks with the bound playlist.
 */
package com.prinevik.app;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

class PlaylistGridAdapter extends RecyclerView.Adapter<PlaylistGridAdapter.Holder> {

    interface Callbacks {
        void onOpen(Playlist playlist);
        void onLongPress(Playlist playlist);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView placeholder;
        final TextView name;
        final TextView count;

        Holder(View root, ImageView cover, TextView placeholder, TextView name, TextView count) {
            super(root);
            this.cover = cover;
            this.placeholder = placeholder;
            this.name = name;
            this.count = count;
        }
    }

    private final AdapterBridge bridge;
    private final Callbacks callbacks;
    private final int pagePad;
    /**
     * Snapshot of the displayed list; only the constructor and submitItems change it.
     */
    private final ArrayList<Playlist> rendered = new ArrayList<>();

    PlaylistGridAdapter(AdapterBridge bridge, List<Playlist> initialItems, int pagePad, Callbacks callbacks) {
        this.bridge = bridge;
        this.pagePad = pagePad;
        this.callbacks = callbacks;
        if (initialItems != null) rendered.addAll(initialItems);
        setHasStableIds(true);
    }

    void submitItems(List<Playlist> newItems) {
        // Both lists are copies, so later changes to the caller's list reach neither the diff nor
        // the rows.
        final ArrayList<Playlist> oldItems = new ArrayList<>(rendered);
        final ArrayList<Playlist> nextItems = new ArrayList<>();
        if (newItems != null) nextItems.addAll(newItems);

        // Rows match by identity and are rebound only when samePlaylist reports a change; the true
        // flag also detects moves.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override public int getOldListSize() { return oldItems.size(); }
            @Override public int getNewListSize() { return nextItems.size(); }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                Playlist a = oldItems.get(oldItemPosition);
                Playlist b = nextItems.get(newItemPosition);
                return a != null && b != null && playlistIdentity(a).equals(playlistIdentity(b));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return samePlaylist(oldItems.get(oldItemPosition), nextItems.get(newItemPosition));
            }
        }, true);

        // rendered is replaced before dispatch so that the rebinds the dispatch triggers read the
        // new items.
        rendered.clear();
        rendered.addAll(nextItems);
        result.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        FrameLayout card = new FrameLayout(bridge.getContext());
        int spacing = bridge.dp(4);
        RecyclerView.LayoutParams rootLp = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        rootLp.setMargins(spacing, spacing, spacing, spacing);
        card.setLayoutParams(rootLp);

        LinearLayout body = new LinearLayout(bridge.getContext());
        body.setOrientation(LinearLayout.VERTICAL);
        card.addView(body, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        FrameLayout thumb = new FrameLayout(bridge.getContext());
        // Keeps the text color's RGB and sets alpha to 0x46, which gives a faint outline in the
        // current theme; the placeholder below sets alpha 0xAA the same way.
        int stroke = (bridge.colorText() & 0x00FFFFFF) | 0x46000000;
        thumb.setBackground(bridge.makeBg(bridge.colorCard2(), 14, stroke, 1));
        thumb.setClipToOutline(true);

        int screenW = bridge.getContext().getResources().getDisplayMetrics().widthPixels;
        // The thumb is as tall as a third of the screen width minus both page pads and dp(24); at
        // 1080 px, pagePad 16 and 3 px per dp that is (1080 − 96 − 72) / 3 = 304 px.
        int contentW = screenW - bridge.dp(pagePad * 2) - bridge.dp(24);
        int tileW = contentW / 3;
        body.addView(thumb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, tileW));

        ImageView cover = new ImageView(bridge.getContext());
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumb.addView(cover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView noCover = new TextView(bridge.getContext());
        noCover.setText("PLAYLIST");
        noCover.setTextColor((bridge.colorText() & 0x00FFFFFF) | 0xAA000000);
        noCover.setTextSize(12f);
        noCover.setTypeface(Typeface.DEFAULT_BOLD);
        noCover.setGravity(Gravity.CENTER);
        thumb.addView(noCover, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView name = new TextView(bridge.getContext());
        name.setTextColor(bridge.colorText());
        name.setTextSize(12f);
        name.setTypeface(Typeface.DEFAULT_BOLD);
        name.setMaxLines(2);
        name.setEllipsize(android.text.TextUtils.TruncateAt.END);
        name.setPadding(0, bridge.dp(6), 0, 0);
        body.addView(name, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView count = new TextView(bridge.getContext());
        count.setTextColor(bridge.colorSub());
        count.setTextSize(10f);
        body.addView(count, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return new Holder(card, cover, noCover, name, count);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Playlist playlist = rendered.get(position);
        // A null entry leaves the holder showing whatever it last bound.
        if (playlist == null) return;

        holder.name.setText(playlist.name);
        int size = playlist.items.size();
        holder.count.setText(size + (size == 1 ? " video" : " videos"));

        // The first item's thumbnail becomes the cover. With no items or no thumbnail, the
        // PLAYLIST label shows and the image is cleared, so a reused holder shows no old cover.
        VideoItem first = playlist.items.isEmpty() ? null : playlist.items.get(0);
        String thumb = first == null ? null : first.thumb;
        if (thumb != null && !thumb.isEmpty()) {
            holder.placeholder.setVisibility(View.GONE);
            bridge.loadThumb(holder.cover, thumb);
        } else {
            holder.placeholder.setVisibility(View.VISIBLE);
            holder.cover.setImageDrawable(null);
        }

        // Listeners are set on every bind so they capture the playlist now at this position.
        holder.itemView.setOnClickListener(v -> {
            if (callbacks != null) callbacks.onOpen(playlist);
        });

        holder.itemView.setOnLongClickListener(v -> {
            if (callbacks != null) callbacks.onLongPress(playlist);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public void onViewRecycled(@NonNull Holder holder) {
        // Cancels any pending Glide load so that it cannot land on the view after the view is
        // reused.
        if (holder.cover != null) Glide.with(holder.cover).clear(holder.cover);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return rendered.size();
    }

    @Override
    public long getItemId(int position) {
        Playlist playlist = position >= 0 && position < rendered.size() ? rendered.get(position) : null;
        String identity = playlist == null ? String.valueOf(position) : playlistIdentity(playlist);
        // Masks the hash to a non-negative 31-bit value and sets bit 61; a hash of −1 becomes
        // 2147483647 | 2^61. A position with no playlist hashes its index string instead.
        return (identity.hashCode() & 0x7FFFFFFFL) | (1L << 61);
    }

    /**
     * Returns the id when present and otherwise the name as text, so a null name yields "null".
     */
    private String playlistIdentity(Playlist playlist) {
        if (playlist == null) return "";
        if (playlist.id != null && !playlist.id.isEmpty()) return playlist.id;
        return String.valueOf(playlist.name);
    }

    /**
     * Only the identity, the name, the item count and the first item's thumbnail decide equality,
     * so other item changes do not rebind a row.
     */
    private boolean samePlaylist(Playlist a, Playlist b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        String firstA = a.items.isEmpty() || a.items.get(0) == null ? "" : a.items.get(0).thumb;
        String firstB = b.items.isEmpty() || b.items.get(0) == null ? "" : b.items.get(0).thumb;
        return playlistIdentity(a).equals(playlistIdentity(b))
                && String.valueOf(a.name).equals(String.valueOf(b.name))
                && a.items.size() == b.items.size()
                && String.valueOf(firstA).equals(String.valueOf(firstB));
    }
}
