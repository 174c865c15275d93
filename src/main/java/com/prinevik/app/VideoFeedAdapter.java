package com.prinevik.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Renders the feed. While the first load is pending and the list is empty, it shows SKELETON_COUNT
 * placeholder cards. Once items exist, FOOTER_SKELETON_COUNT footer placeholders can follow them.
 * Content rows come from `rendered`, and click and bind handlers read `snapshot`.
 */
class VideoFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_VIDEO = 1;
    private static final int VIEW_TYPE_LOADING = 2;
    private static final int SKELETON_COUNT = 6;
    private static final int FOOTER_SKELETON_COUNT = 6;
    // Single-thread executor untuk hitung DiffUtil di luar main thread;
    // hasil diff di-post balik via mainHandler buat publish ke RecyclerView.
    private static final ExecutorService DIFF_EXECUTOR = Executors.newSingleThreadExecutor();

    // Warna shimmer skeleton, dipakai di loading card.
    private int skeletonColor() {
        return bridge.colorCard2();
    }

    private final AdapterBridge bridge;
    private final VideoClickListener clickListener;
    // Internal list yang menjadi source of truth untuk adapter.
    // Semua mutation harus lewat submitItems/setLoading → notify incremental.
    private final ArrayList<VideoItem> rendered = new ArrayList<>();
    // Snapshot yang dibaca binder/click listener. Diganti utuh (reference baru)
    // setiap commit, sebelum notifyXxx dispatch.
    // Volatile biar write terbaru langsung visible ke readers tanpa synchronized.
    private volatile ArrayList<VideoItem> snapshot = new ArrayList<>();
    private boolean loading;
    private boolean footerLoading;
    // Counter increment per submitItems call. Hasil diff dari submit lama dibuang
    // kalau sudah ada submit yang lebih baru.
    private int submitGeneration = 0;
    // Posting hasil diff balik ke main thread untuk update `rendered` + `snapshot`
    // + notifyXxx.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    VideoFeedAdapter(AdapterBridge bridge, List<VideoItem> initialItems, VideoClickListener clickListener) {
        this.bridge = bridge;
        this.clickListener = clickListener;
        if (initialItems != null) {
            rendered.addAll(initialItems);
        }
        snapshot = new ArrayList<>(rendered);
        // Stable IDs must be turned on before any observer is registered, since RecyclerView
        // rejects the change after that. Keep this call in the constructor.
        setHasStableIds(true);
    }

    /**
     * Toggling `loading` only changes the count while `rendered` is empty. For example, going from
     * empty and not loading to loading inserts 0..5. With items loaded, before equals after and
     * nothing is notified.
     */
    void setLoading(boolean loading) {
        if (this.loading == loading) return;
        int before = getItemCount();
        this.loading = loading;
        int after = getItemCount();
        // Pakai notify incremental via count change supaya ItemAnimator bisa fade+scale
        if (before == 0 && after > 0) {
            notifyItemRangeInserted(0, after);
        } else if (before > 0 && after == 0) {
            notifyItemRangeRemoved(0, before);
        } else if (after > before) {
            notifyItemRangeInserted(before, after - before);
        } else if (before > after) {
            notifyItemRangeRemoved(after, before - after);
        }
    }

    void setFooterLoading(boolean footerLoading) {
        // getItemCount ignores the footer over an empty list. Forcing the flag off keeps it
        // matching the count, so a later setFooterLoading(false) never removes rows that were
        // never inserted.
        if (footerLoading && rendered.isEmpty()) footerLoading = false;
        if (this.footerLoading == footerLoading) return;
        int before = getItemCount();
        this.footerLoading = footerLoading;
        int after = getItemCount();
        if (after > before) {
            notifyItemRangeInserted(before, after - before);
        } else if (before > after) {
            notifyItemRangeRemoved(after, before - after);
        }
    }

    boolean isShowingInitialLoading() {
        return loading && rendered.isEmpty();
    }

    /**
     * Async-version dari submitItems - DiffUtil dijalanin di background thread, biar UI
     * tidak freeze pas list besar. Incremental atau atomic replace tergantung kondisi
     * loading skeleton.
     *
     * Aman dipanggil dari main thread. Hasil diff dipublish balik via mainHandler.post;
     * snapshot di-update SEBELUM notifyXxx() supaya binder/click listener selalu lihat
     * data konsisten.
     */
    void submitItems(List<VideoItem> next) {
        submitItems(next, null);
    }

    /**
     * Terima `Runnable commitCallback` opsional, dipanggil di main thread SETELAH
     * rendered + snapshot di-update dan notifyXxx selesai.
     */
    void submitItems(List<VideoItem> next, Runnable commitCallback) {
        // Copy on the main thread so the background diff never reads a list that later commits
        // mutate.
        final ArrayList<VideoItem> oldItems = new ArrayList<>(rendered);
        final ArrayList<VideoItem> newItems = new ArrayList<>();
        if (next != null) newItems.addAll(next);
        // Captured before the skeleton or footer flags change. The commit below decides between a
        // full refresh and a diff dispatch from this value, or from skeletons shown since.
        final boolean replaceInitialLoading = loading && rendered.isEmpty() && !newItems.isEmpty();
        // An empty result while skeletons are showing removes all six at once. The diff then runs
        // from an empty list to an empty list and dispatches nothing.
        if (loading && rendered.isEmpty() && newItems.isEmpty()) {
            loading = false;
            notifyItemRangeRemoved(0, SKELETON_COUNT);
        }
        // The diff covers `rendered` only, so footer rows must leave the adapter before
        // dispatchUpdatesTo runs. They are re-added after the commit.
        final boolean removeFooter = footerLoading && !rendered.isEmpty();
        if (removeFooter) {
            footerLoading = false;
            notifyItemRangeRemoved(rendered.size(), FOOTER_SKELETON_COUNT);
        }
        // Bump generation — submit lain nanti akan invalidate hasil diff INI kalau
        // selesai lebih lambat.
        final int myGeneration = ++submitGeneration;

        // A single worker runs diffs in submission order. Results can still be superseded, which
        // is why the generation check is needed.
        DIFF_EXECUTOR.execute(() -> {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return oldItems.size(); }
                @Override public int getNewListSize() { return newItems.size(); }
                @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                    VideoItem a = oldItems.get(oldPos);
                    VideoItem b = newItems.get(newPos);
                    // A null item never matches. Two items with null urls both become "null" and
                    // count as the same item.
                    return a != null && b != null && String.valueOf(a.url).equals(String.valueOf(b.url));
                }
                @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                    return sameVideoItem(oldItems.get(oldPos), newItems.get(newPos));
                }
            }, true);

            mainHandler.post(() -> {
                // Cek generation — kalau ada submit lain yang lebih baru, hasil ini stale
                if (submitGeneration != myGeneration) return;
                rendered.clear();
                rendered.addAll(newItems);
                // Replace snapshot dengan list baru SEBELUM notifyXxx — binder
                // baca snapshot, bukan rendered.
                snapshot = new ArrayList<>(rendered);
                // The adapter was showing six skeleton rows while the diff's old list was empty.
                // Dispatching the diff would report the wrong counts, so everything is refreshed
                // instead.
                if (replaceInitialLoading || (loading && oldItems.isEmpty() && !newItems.isEmpty())) {
                    loading = false;
                    notifyDataSetChanged();
                } else {
                    result.dispatchUpdatesTo(this);
                    // Emptied while loading: the skeleton rows, hidden behind the old rows when
                    // loading was set, now count and are announced.
                    if (loading && rendered.isEmpty() && !oldItems.isEmpty()) notifyItemRangeInserted(0, SKELETON_COUNT);
                }
                // The footer comes back only if this submit removed it and there are rows to
                // follow.
                if (removeFooter && !rendered.isEmpty()) {
                    footerLoading = true;
                    notifyItemRangeInserted(rendered.size(), FOOTER_SKELETON_COUNT);
                }
                // Caller commitCallback dipanggil SETELAH adapter sudah full update.
                if (commitCallback != null) {
                    // The exception is caught so that a failing callback still lets
                    // postMaybeContinueFeed run.
                    try { commitCallback.run(); } catch (Throwable t) { android.util.Log.e("PrineVik", "commitCallback failed", t); }
                }
                // Minta bridge cek lagi apakah feed perlu dilanjutkan setelah diff applied.
                bridge.postMaybeContinueFeed(this);
            });
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getItemCount. The initial load is all skeletons, and any position past
        // the content is a footer skeleton.
        if (loading && rendered.isEmpty()) return VIEW_TYPE_LOADING;
        if (position >= rendered.size()) return VIEW_TYPE_LOADING;
        return VIEW_TYPE_VIDEO;
    }

    // Stable IDs biar RecyclerView bisa animate item move/insert lebih smooth
    // (preserve identity antar submit, animate hanya yang berubah). Skeleton cards
    // pakai ID dari posisi, content cards pakai hashCode dari URL (atau posisi
    // kalau URL kosong). Beda range supaya skeleton dan konten ga konflik.
    @Override
    public long getItemId(int position) {
        if (loading && rendered.isEmpty()) {
            // There are three disjoint ID ranges. Content IDs reach at most 0x100000007FFFFFFF,
            // below the skeleton base 0x1100000000000000. Footer slot 2 gets 0x1200000000000002.
            return 0x1100000000000000L + position;
        }
        if (position >= rendered.size()) {
            return 0x1200000000000000L + (position - rendered.size());
        }
        // Reads `rendered`, while the binder reads `snapshot`. The two hold equal contents after
        // each commit.
        VideoItem item = position >= 0 && position < rendered.size() ? rendered.get(position) : null;
        String key = item != null && item.url != null && !item.url.isEmpty() ? item.url : String.valueOf(position);
        // The mask drops the sign bit, so the hash adds 0..2^31-1. An item without a url is keyed
        // by its position and changes ID when it moves.
        return (key.hashCode() & 0x7FFFFFFF) + 0x1000000000000000L;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            return new LoadingViewHolder(buildLoadingCard());
        }
        VideoRow row = bridge.createVideoRow(parent);
        VideoHolder holder = new VideoHolder(row);
        // Click feedback: bounce scale (0.96 → 1.0) sebelum navigate supaya user merasakan
        // tap response. setOnClickListener di root + ambil position live via bindingAdapterPosition.
        holder.itemView.setOnClickListener(v -> {
            v.animate().scaleX(0.96f).scaleY(0.96f).setDuration(80)
                    .withEndAction(() -> {
                        v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                        int pos = holder.getBindingAdapterPosition();
                        if (pos == RecyclerView.NO_POSITION) return;
                        // Read the volatile field once, so the bounds check and get() use the same
                        // list.
                        ArrayList<VideoItem> data = snapshot;
                        VideoItem item = pos >= 0 && pos < data.size() ? data.get(pos) : null;
                        if (item != null && clickListener != null) clickListener.onVideoClick(item);
                    })
                    .start();
        });
        if (row.moreButton != null) {
            row.moreButton.setOnClickListener(v -> {
                // Reset pressed state biar tidak tertahan setelah menu ditutup.
                v.setPressed(false);
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) return;
                ArrayList<VideoItem> data = snapshot;
                VideoItem item = pos >= 0 && pos < data.size() ? data.get(pos) : null;
                // Buka menu aksi untuk video ini.
                if (item != null) bridge.showVideoMoreMenu(row.moreButton, item);
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skeleton cards are fully built in buildLoadingCard and have nothing to bind.
        if (holder instanceof LoadingViewHolder) return;
        ArrayList<VideoItem> data = snapshot;
        // Guards positions that `snapshot` does not cover.
        if (position < 0 || position >= data.size()) return;
        VideoHolder videoHolder = (VideoHolder) holder;
        VideoItem item = data.get(position);
        // A null item shows an empty title, and its meta falls back to youtubeVideoLabel().
        videoHolder.row.title.setText(item == null ? "" : item.name);
        // Set ulang gaya judul setiap bind.
        videoHolder.row.title.setTypeface(Typeface.DEFAULT_BOLD);
        videoHolder.row.title.setTextColor(bridge.colorText());
        String meta = item == null ? "" : item.meta;
        videoHolder.row.meta.setText(meta != null && !meta.isEmpty() ? meta : bridge.youtubeVideoLabel());
        videoHolder.row.meta.setTextColor(bridge.colorSub());
        // Clear the image first so a recycled holder never keeps the previous row's image,
        // including for items without a thumb.
        videoHolder.row.thumb.setImageDrawable(null);
        if (item != null && item.thumb != null) bridge.loadThumb(videoHolder.row.thumb, item.thumb);
        // Duration badge: kalau item.duration kosong, badge disembunyikan.
        if (videoHolder.row.durationBadge != null) {
            if (item != null && item.duration != null && !item.duration.isEmpty()) {
                videoHolder.row.durationBadge.setText(item.duration);
                videoHolder.row.durationBadge.setVisibility(View.VISIBLE);
            } else {
                videoHolder.row.durationBadge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Cancel pending Glide request saat holder di-recycle supaya thumbnail lama
        // tidak muncul di item baru.
        if (holder instanceof VideoHolder) {
            VideoHolder vh = (VideoHolder) holder;
            if (vh.row.thumb != null) Glide.with(vh.row.thumb).clear(vh.row.thumb);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        // Examples: empty and loading gives 6, empty and idle gives 0, and 20 items with the
        // footer gives 26.
        if (rendered.isEmpty()) return loading ? SKELETON_COUNT : 0;
        return rendered.size() + (footerLoading ? FOOTER_SKELETON_COUNT : 0);
    }

    static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    // Helper compare item per-field buat DiffUtil contents-same check
    private boolean sameVideoItem(VideoItem a, VideoItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return String.valueOf(a.name).equals(String.valueOf(b.name))
                && String.valueOf(a.meta).equals(String.valueOf(b.meta))
                && String.valueOf(a.url).equals(String.valueOf(b.url))
                && String.valueOf(a.thumb).equals(String.valueOf(b.thumb))
                && String.valueOf(a.duration).equals(String.valueOf(b.duration));
    }

    private View buildLoadingCard() {
        LinearLayout card = new LinearLayout(bridge.getContext());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(0, 0, 0, bridge.dp(8));
        card.setBackgroundColor(Color.TRANSPARENT);
        // The card is the item root, so it takes RecyclerView.LayoutParams.
        card.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout thumb = new FrameLayout(bridge.getContext());
        card.addView(thumb, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                bridge.feedThumbHeight()));
        View thumbShimmer = new View(bridge.getContext());
        thumbShimmer.setBackground(bridge.makeBg(skeletonColor(), 12, 0, 0));
        thumbShimmer.setTag("shimmer_view");
        thumb.addView(thumbShimmer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout text = new LinearLayout(bridge.getContext());
        text.setOrientation(LinearLayout.VERTICAL);
        // Padding atas supaya judul skeleton ga terlalu deket ke thumb
        text.setPadding(0, bridge.dp(8), 0, bridge.dp(2));
        card.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        View line1 = new View(bridge.getContext());
        line1.setBackgroundColor(bridge.colorLine());
        line1.setTag("shimmer_view");
        text.addView(line1, new LinearLayout.LayoutParams(bridge.dp(220), bridge.dp(14)));
        View line2 = new View(bridge.getContext());
        line2.setBackgroundColor(bridge.colorCard2());
        line2.setTag("shimmer_view");
        LinearLayout.LayoutParams line2Lp = new LinearLayout.LayoutParams(bridge.dp(140), bridge.dp(10));
        line2Lp.topMargin = bridge.dp(4);
        text.addView(line2, line2Lp);
        return card;
    }
}
