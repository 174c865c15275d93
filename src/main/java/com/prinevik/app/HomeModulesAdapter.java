/*
 * Supplies the top modules of the home feed: a featured item at position 0, then up to two
 * horizontal rails, trending and then personal, each rail row owning its own
 * HorizontalVideoAdapter. submitItems splits a hero list into the featured item and at most 10
 * trending items, and submitPersonalItems fills the personal rail with at most 10 items. Both
 * compare the row shape before and after, send the matching notification, then push the lists
 * straight into the rail holders recorded in boundRails. Rail scroll positions go into the shared
 * homeRailStates map when a rail is recycled or on saveVisibleRailStates, and are restored once on
 * the next bind of that rail.
 */
package com.prinevik.app;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class HomeModulesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int RAIL_ITEM_OFFSET = 21;

    private static final String RAIL_KEY_TRENDING = "home_rail_trending";
    private static final String RAIL_KEY_PERSONAL = "home_rail_personal";

    /**
     * HomePage joins this adapter with the feed adapter without isolating view types, so these
     * numbers share one space with the feed adapter's types and the same value would be treated as
     * the same kind of holder.
     */
    private static final int VIEW_TYPE_FEATURED = 11;
    private static final int VIEW_TYPE_RAIL = 12;

    private final AdapterBridge bridge;
    private final Map<String, Parcelable> homeRailStates;
    private final VideoClickListener clickListener;
    private final ArrayList<VideoItem> featured = new ArrayList<>();
    private final ArrayList<VideoItem> trending = new ArrayList<>();
    private final ArrayList<VideoItem> fresh = new ArrayList<>();
    /**
     * Maps a rail key to the holder currently showing it, so a submit that changes only content
     * can update a visible rail's inner adapter without rebinding the row.
     */
    private final HashMap<String, RailHolder> boundRails = new HashMap<>();
    /**
     * Each submit keeps its own incremented value and skips the rail push if another submit ran
     * before it got there, so older lists cannot overwrite newer ones.
     */
    private int submitGeneration;

    HomeModulesAdapter(AdapterBridge bridge, Map<String, Parcelable> homeRailStates, VideoClickListener clickListener) {
        this.bridge = bridge;
        this.homeRailStates = homeRailStates;
        this.clickListener = clickListener;
        setHasStableIds(true);
    }

    void submitItems(List<VideoItem> hero) {
        // The old shape is captured before the lists are cleared so it can be compared with the
        // new one for the notifications below.
        int generation = ++submitGeneration;
        VideoItem oldFeatured = featured.isEmpty() ? null : featured.get(0);
        boolean hadTrending = !trending.isEmpty();
        boolean hadFresh = !fresh.isEmpty();
        int oldCount = getItemCount();

        // The personal list is left alone here; it changes only through submitPersonalItems.
        featured.clear();
        trending.clear();
        if (hero != null && !hero.isEmpty()) {
            featured.add(hero.get(0));
            // Starts at 1 because index 0 became the featured item; null items and items without a
            // url are skipped, and filling stops at 10. Example: 15 hero items, all with urls,
            // give featured = item 0 and trending = items 1 to 10.
            for (int i = 1; i < hero.size() && trending.size() < 10; i++) {
                VideoItem item = hero.get(i);
                if (item != null && item.url != null) trending.add(item);
            }
        }

        VideoItem newFeatured = featured.isEmpty() ? null : featured.get(0);
        boolean hasTrending = !trending.isEmpty();
        boolean hasFresh = !fresh.isEmpty();
        int newCount = getItemCount();

        // True when any of the three rows appears or disappears. Example: featured plus trending
        // (2 rows) followed by an empty hero list gives 0 rows, so notifyItemRangeRemoved(0, 2).
        boolean layoutChanged = (oldFeatured == null) != (newFeatured == null)
                || hadTrending != hasTrending
                || hadFresh != hasFresh;
        if (layoutChanged) {
            if (oldCount == 0 && newCount > 0) {
                notifyItemRangeInserted(0, newCount);
            } else if (oldCount > 0 && newCount == 0) {
                notifyItemRangeRemoved(0, oldCount);
            } else {
                // A mixed change, such as trending appearing while the featured row stays, moves
                // rows around, so everything is rebound, which also rebinds the rails.
                notifyDataSetChanged();
            }
        } else if (!sameFeaturedIdentity(oldFeatured, newFeatured)) {
            // Same shape but a different featured item only rebinds position 0; the rails get
            // their new lists through boundRails below.
            notifyItemChanged(0);
        } else if (oldFeatured != null && newFeatured != null) {
            if (!String.valueOf(oldFeatured.meta).equals(String.valueOf(newFeatured.meta))) {
                notifyItemChanged(0);
            }
        }

        if (submitGeneration != generation) return;
        RailHolder trendingHolder = boundRails.get(RAIL_KEY_TRENDING);
        // Rails are not rebound when the shape is unchanged, so the new list has to reach the
        // bound holder's inner adapter directly.
        if (trendingHolder != null) trendingHolder.adapter.submitItems(trending);
        RailHolder personalHolder = boundRails.get(RAIL_KEY_PERSONAL);
        if (personalHolder != null) personalHolder.adapter.submitItems(fresh);
    }

    /**
     * Replaces only the personal rail with the first 10 non-null items that have a url.
     */
    void submitPersonalItems(List<VideoItem> personal) {
        int generation = ++submitGeneration;
        boolean hadFresh = !fresh.isEmpty();
        fresh.clear();
        if (personal != null) {
            for (int i = 0; i < personal.size() && fresh.size() < 10; i++) {
                VideoItem item = personal.get(i);
                if (item != null && item.url != null) fresh.add(item);
            }
        }
        boolean hasFresh = !fresh.isEmpty();
        // The personal row exists only while there is a featured item, so nothing is notified
        // otherwise. Its position is 1 without trending and 2 with it; for example, featured plus
        // trending and a personal list going from empty to filled inserts at 2.
        if (hadFresh != hasFresh && !featured.isEmpty()) {
            int position = 1 + (trending.isEmpty() ? 0 : 1);
            if (!hadFresh && hasFresh) notifyItemInserted(position);
            else if (hadFresh && !hasFresh) notifyItemRemoved(position);
        }
        if (submitGeneration != generation) return;
        RailHolder personalHolder = boundRails.get(RAIL_KEY_PERSONAL);
        if (personalHolder != null) personalHolder.adapter.submitItems(fresh);
    }

    /**
     * Fields are compared through String.valueOf, so two null fields count as equal.
     */
    private boolean sameFeaturedIdentity(VideoItem a, VideoItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return String.valueOf(a.url).equals(String.valueOf(b.url))
                && String.valueOf(a.name).equals(String.valueOf(b.name))
                && String.valueOf(a.thumb).equals(String.valueOf(b.thumb))
                && String.valueOf(a.meta).equals(String.valueOf(b.meta));
    }

    @Override
    public long getItemId(int position) {
        // Featured and rail ids sit in separate high bands with a non-negative hash added. A
        // rail's id comes from its key, not its position, so the personal rail keeps its id when
        // it moves from position 2 to 1 as trending empties, while the featured id follows the
        // featured url.
        long base;
        if (position == 0) {
            VideoItem item = featured.isEmpty() ? null : featured.get(0);
            base = 0x3000000000000000L + (((item != null && item.url != null) ? item.url : "featured_empty").hashCode() & 0x7fffffffL);
        } else {
            String key = position == 1 && !trending.isEmpty() ? RAIL_KEY_TRENDING : RAIL_KEY_PERSONAL;
            base = 0x3100000000000000L + (key.hashCode() & 0x7fffffffL);
        }
        return base;
    }

    /**
     * Entries written here are taken by the next bindRail for the same key.
     */
    void saveVisibleRailStates() {
        for (Map.Entry<String, RailHolder> entry : boundRails.entrySet()) {
            RailHolder holder = entry.getValue();
            if (holder == null || holder.list.getLayoutManager() == null) continue;
            Parcelable state = holder.list.getLayoutManager().onSaveInstanceState();
            if (state != null) homeRailStates.put(entry.getKey(), state);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        if (holder instanceof RailHolder) {
            RailHolder rail = (RailHolder) holder;
            saveRailState(rail);
            // The two-argument remove drops the entry only if the key still maps to this holder,
            // so a different holder that has since taken the key stays registered.
            boundRails.remove(rail.railKey, rail);
        }
        super.onViewRecycled(holder);
    }

    private void saveRailState(RailHolder rail) {
        if (rail == null || rail.railKey == null || rail.list.getLayoutManager() == null) return;
        Parcelable state = rail.list.getLayoutManager().onSaveInstanceState();
        if (state != null) homeRailStates.put(rail.railKey, state);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_FEATURED) {
            return new FeaturedHolder(bridge.buildHomeFeaturedView());
        }
        // Every view type other than the featured one becomes a rail row.
        return new RailHolder(bridge.buildHomeRailView(), bridge, clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FeaturedHolder) {
            bindFeatured((FeaturedHolder) holder, featured.isEmpty() ? null : featured.get(0));
        } else if (holder instanceof RailHolder) {
            // Uses the same position-to-rail rule as getItemId: position 1 is trending only while
            // trending has items, otherwise it is the personal rail.
            if (position == 1 && !trending.isEmpty()) {
                bindRail((RailHolder) holder, RAIL_KEY_TRENDING, "Trending sekarang", trending);
            } else {
                bindRail((RailHolder) holder, RAIL_KEY_PERSONAL, "Pilihan untuk kamu", fresh);
            }
        }
    }

    private void bindFeatured(FeaturedHolder h, VideoItem item) {
        if (h == null) return;
        // A null item clears the text, image and click handler, so a reused holder shows nothing
        // from an earlier item.
        if (item == null) {
            if (h.title != null) h.title.setText("");
            if (h.meta != null) h.meta.setText("");
            if (h.thumb != null) h.thumb.setImageDrawable(null);
            h.itemView.setOnClickListener(null);
            return;
        }
        if (h.title != null) h.title.setText(item.name);
        if (h.meta != null) {
            h.meta.setText(item.meta != null && !item.meta.isEmpty() ? item.meta : bridge.youtubeVideoLabel());
        }
        if (h.thumb != null) {
            // The image is cleared before loading so a reused holder never keeps the previous
            // thumbnail, including when the item has no thumb.
            h.thumb.setImageDrawable(null);
            if (item.thumb != null) bridge.loadThumb(h.thumb, item.thumb);
        }
        h.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onVideoClick(item);
        });
    }

    private void bindRail(RailHolder holder, String railKey, String title, List<VideoItem> items) {
        if (holder == null) return;
        // A holder moving to a different rail gives up its old key, but only if that key still
        // points at this holder.
        if (holder.railKey != null && !holder.railKey.equals(railKey)) {
            boundRails.remove(holder.railKey, holder);
        }
        holder.railKey = railKey;
        boundRails.put(railKey, holder);
        if (holder.title != null) holder.title.setText(title);
        holder.adapter.submitItems(items);
        if (holder.list != null) {
            // The saved state is removed as it is read, so it is applied once and later binds keep
            // the rail's own scroll position.
            Parcelable state = homeRailStates.remove(railKey);
            if (state != null) {
                // The restore is posted to run after the current bind, and it is dropped if the
                // holder has been unbound, lost its layout manager or been rebound to a different
                // rail in the meantime.
                holder.list.post(() -> {
                    if (holder.getBindingAdapterPosition() == RecyclerView.NO_POSITION) return;
                    if (holder.list.getLayoutManager() == null) return;
                    if (!railKey.equals(holder.railKey)) return;
                    holder.list.getLayoutManager().onRestoreInstanceState(state);
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Without a featured item there are no rows at all, even if the rails have items;
        // otherwise the count is 1 to 3.
        if (featured.isEmpty()) return 0;
        int count = 1;
        if (!trending.isEmpty()) count++;
        if (!fresh.isEmpty()) count++;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_FEATURED : VIEW_TYPE_RAIL;
    }

    /**
     * Finds its title and list by view tag in the row the bridge builds; railKey stays null until
     * the first bind.
     */
    static class RailHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final RecyclerView list;
        final HorizontalVideoAdapter adapter;
        String railKey;

        RailHolder(View row, AdapterBridge bridge, VideoClickListener clickListener) {
            super(row);
            title = row.findViewWithTag("rail_title");
            list = row.findViewWithTag("rail_list");
            adapter = new HorizontalVideoAdapter(bridge, clickListener);
            if (list != null) list.setAdapter(adapter);
        }
    }
}
