/*
 * Keeps the app's playlists in memory, shows them as a three-column grid and a per-playlist detail
 * list, and saves them to a line-based text file. The shared list is guarded by playlistsLock:
 * readers take copies through the snapshot helpers, and the find...Locked lookups expect the
 * caller to already hold the lock. Each edit resolves the caller's Playlist to the live instance,
 * changes it under the lock, refreshes the views, then schedules a background save of a fresh
 * snapshot. activePlaylist and activePlaylistId track which playlist the detail page shows, and
 * refreshPlaylistsUi clears them once that playlist is gone.
 */
package com.prinevik.app;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

/**
 * Owns no Activity itself: every context, theme, threading and navigation need goes through Host,
 * and page transitions and player actions are reported out through Callbacks.
 */
final class PlaylistsPage {
    private final Host host;
    private final Callbacks callbacks;
    /**
     * Monitor for the playlists list; every read or write of it below happens inside synchronized
     * blocks on this object, apart from the callers of the ...Locked helpers, which hold it
     * already.
     */
    private final Object playlistsLock = new Object();
    /**
     * Live, authoritative playlists in display order; new playlists are inserted at index 0, so
     * the newest appears first.
     */
    private final ArrayList<Playlist> playlists = new ArrayList<>();
    /**
     * This exact list instance is handed to the detail adapter and passed as the source list when
     * a video is opened, so it is cleared and refilled in place rather than replaced.
     */
    private final ArrayList<VideoItem> playlistDetailItems = new ArrayList<>();

    // Views
    private LinearLayout playlistsPage;
    private RecyclerView playlistsGrid;
    private PlaylistGridAdapter playlistsAdapter;
    private LinearLayout playlistDetailPage;
    private TextView playlistDetailTitle;
    private TextView playlistDetailCount;
    private RecyclerView playlistDetailList;
    private VideoFeedAdapter playlistDetailAdapter;
    private Button playlistDetailManageButton;

    // Active state
    private Playlist activePlaylist;
    /**
     * Preferred key for finding the active playlist again after the list is reloaded or copied;
     * when it is null, lookups fall back to matching activePlaylist by identity or name.
     */
    private String activePlaylistId;

    /**
     * Everything the pages need from the hosting screen: view factories, theme values, the storage
     * file, the save executor and data about the video that is currently playing.
     */
    interface Host {
        Context context();
        AdapterBridge adapterBridge();
        GradientDrawable makeAppBackground();
        RecyclerView buildVideoRecyclerView(boolean centerAlign);
        TextView sectionTitle(String text);
        int dp(int value);
        int pagePad();
        int dialogThemeStyle();
        boolean isActivityActive();
        boolean isSupportedNetworkUrl(String url);
        void toast(String message);
        void logSoftFailure(String stage, Throwable error);
        File playlistsFile();
        ExecutorService playlistSaveExecutor();
        boolean executorsShutdown();
        String readInputStream(InputStream in) throws IOException;

        String currentVideoTitle();
        String currentVideoUploader();
        String currentVideoThumbUrl();
        String stableCurrentVideoSourceUrl();

        void showPage(String id);
        void showPage(String id, boolean remember);
    }

    /**
     * Outgoing notifications, fired after the playlists lock has been released, so that
     * implementations may call back into this class.
     */
    interface Callbacks {
        void onOpenPlaylistDetail(Playlist playlist);
        void onOpenVideoFromFeed(List<VideoItem> source, VideoItem item);
        void onPlayPlaylistInMix(Playlist playlist);
        void onActivePlaylistCleared();
        void onPlaylistDeleted(Playlist playlist);
        void onPlaylistMutated(Playlist playlist);
    }

    PlaylistsPage(Host host, Callbacks callbacks) {
        this.host = host;
        this.callbacks = callbacks;
    }

    // ---------- Page builders ----------

    LinearLayout buildPlaylistsPage() {
        // Built hidden; the host makes it visible through showPage. The body uses height 0 with
        // weight 1 so the grid takes all height left under the title.
        LinearLayout page = new LinearLayout(host.context());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, host.dp(12), 0, host.dp(12));
        page.setClipToPadding(false);
        page.setClipChildren(false);
        page.setBackground(host.makeAppBackground());
        page.setVisibility(View.GONE);

        TextView title = new TextView(host.context());
        title.setText("PLAYLIST");
        title.setTextColor(ThemeManager.getColor(host.context(), ThemeManager.ColorKey.TEXT));
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(host.dp(host.pagePad()), host.dp(4), host.dp(host.pagePad()), host.dp(12));
        page.addView(title, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout body = new LinearLayout(host.context());
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(host.dp(host.pagePad()), 0, host.dp(host.pagePad()), 0);
        page.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        playlistsGrid = new RecyclerView(host.context());
        // Fixed three-column grid of playlist tiles; a tap opens the detail page and a long press
        // opens the context menu.
        playlistsGrid.setLayoutManager(new GridLayoutManager(host.context(), 3));
        playlistsAdapter = new PlaylistGridAdapter(host.adapterBridge(), snapshotPlaylists(), host.pagePad(), new PlaylistGridAdapter.Callbacks() {
            @Override public void onOpen(Playlist playlist) {
                openPlaylistDetailPage(playlist);
            }
            @Override public void onLongPress(Playlist playlist) {
                showPlaylistContextMenu(playlist);
            }
        });
        // Pushes the current snapshot again only when playlists are already loaded; otherwise
        // loadPlaylists fills the grid later through refreshPlaylistsUi.
        if (!playlists.isEmpty()) playlistsAdapter.submitItems(snapshotPlaylists());
        playlistsGrid.setAdapter(playlistsAdapter);
        playlistsGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With no item animator, resubmitting the whole snapshot after each edit redraws the grid
        // without change animations.
        playlistsGrid.setItemAnimator(null);
        body.addView(playlistsGrid, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        playlistsPage = page;
        return page;
    }

    LinearLayout buildPlaylistDetailPage() {
        LinearLayout page = new LinearLayout(host.context());
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(0, host.dp(10), 0, host.dp(10));
        page.setBackground(host.makeAppBackground());
        page.setVisibility(View.GONE);

        LinearLayout headerRow = new LinearLayout(host.context());
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        headerRow.setPadding(host.dp(host.pagePad()), 0, host.dp(host.pagePad()), host.dp(8));

        LinearLayout headerText = new LinearLayout(host.context());
        headerText.setOrientation(LinearLayout.VERTICAL);
        headerText.setPadding(0, 0, host.dp(10), 0);
        // Title is limited to one line with an end ellipsis so that long playlist names cannot
        // push the manage button out of the fixed 44dp header row.
        playlistDetailTitle = host.sectionTitle("Playlist");
        playlistDetailTitle.setMaxLines(1);
        playlistDetailTitle.setEllipsize(android.text.TextUtils.TruncateAt.END);
        playlistDetailCount = new TextView(host.context());
        playlistDetailCount.setTextColor(ThemeManager.getColor(host.context(), ThemeManager.ColorKey.TEXT));
        playlistDetailCount.setTextSize(11);
        headerText.addView(playlistDetailTitle, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, host.dp(24)));
        headerText.addView(playlistDetailCount, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, host.dp(18)));
        headerRow.addView(headerText, new LinearLayout.LayoutParams(0, host.dp(44), 1f));

        playlistDetailManageButton = new Button(host.context());
        playlistDetailManageButton.setText("⋮");
        playlistDetailManageButton.setTextColor(ThemeManager.getColor(host.context(), ThemeManager.ColorKey.ACCENT));
        playlistDetailManageButton.setTextSize(24);
        playlistDetailManageButton.setAllCaps(false);
        playlistDetailManageButton.setTypeface(Typeface.DEFAULT_BOLD);
        playlistDetailManageButton.setBackgroundColor(Color.TRANSPARENT);
        // The ⋮ button acts on whichever playlist is active when it is pressed, not on the one
        // shown when the page was built.
        playlistDetailManageButton.setOnClickListener(v -> showActivePlaylistActions());
        headerRow.addView(playlistDetailManageButton, new LinearLayout.LayoutParams(host.dp(48), host.dp(44)));
        page.addView(headerRow, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Constructed around playlistDetailItems itself, so the tapped item and the list it came
        // from reach onOpenVideoFromFeed together and the feed can move through the playlist in
        // order.
        playlistDetailAdapter = new VideoFeedAdapter(host.adapterBridge(), playlistDetailItems, item -> {
            callbacks.onOpenVideoFromFeed(playlistDetailItems, item);
        });
        playlistDetailList = host.buildVideoRecyclerView(false);
        playlistDetailList.setAdapter(playlistDetailAdapter);
        playlistDetailList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        playlistDetailList.setItemAnimator(null);
        page.addView(playlistDetailList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        playlistDetailPage = page;
        return page;
    }

    // ---------- Lifecycle ----------

    void onActivityReady() {
        // Reads the saved playlists once the host is ready to provide the file and the main
        // looper.
        loadPlaylists();
    }

    /**
     * Parses the file into a temporary list first and swaps it into playlists under the lock, so
     * readers never see a half-built list. Any failure is logged; a read error leaves the list
     * empty, and a crash before the swap keeps the old contents.
     */
    void loadPlaylists() {
        Log.d("PrineVik", "PlaylistsPage.loadPlaylists() called");
        ArrayList<Playlist> loaded = new ArrayList<>();
        try {
            File file = host.playlistsFile();
            Log.d("PrineVik", "playlistsFile=" + file + " exists=" + file.exists());
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    String body = host.readInputStream(in);
                    Log.d("PrineVik", "playlists body length=" + (body == null ? -1 : body.length()));
                    Playlist current = null;
                    // Format: a header line "#id<TAB>name" starts a playlist, and each following
                    // line "name<TAB>meta<TAB>url<TAB>thumb" adds a video to it. Every field is
                    // Uri-encoded, so tabs and newlines inside values cannot break the layout.
                    for (String rawLine : body.split("\n")) {
                        String line = rawLine == null ? "" : rawLine.trim();
                        if (line.isEmpty()) continue;
                        // Reaching a new header closes the playlist being built, so each playlist
                        // is added once, when the next header or the end of the file is reached.
                        if (line.startsWith("#")) {
                            if (current != null) loaded.add(current);
                            String payload = line.substring(1);
                            String[] head = payload.split("\t", 2);
                            // A header without a tab (for example "#Rock") is read as a name only,
                            // through the one-argument Playlist constructor.
                            current = head.length == 2
                                    ? new Playlist(Uri.decode(head[0]), Uri.decode(head[1]))
                                    : new Playlist(Uri.decode(payload));
                        } else if (current != null) {
                            // Limit -1 keeps trailing empty fields, so a line ending in an empty
                            // thumb still splits into four parts. Lines with fewer fields, and
                            // item lines before the first header, are dropped.
                            String[] parts = rawLine.split("\t", -1);
                            if (parts.length >= 4) {
                                current.items.add(new VideoItem(Uri.decode(parts[0]), Uri.decode(parts[1]), Uri.decode(parts[2]), Uri.decode(parts[3])));
                            }
                        }
                    }
                    if (current != null) loaded.add(current);
                } catch (IOException e) {
                    host.logSoftFailure("playlists load", e);
                }
            }
            synchronized (playlistsLock) {
                playlists.clear();
                playlists.addAll(loaded);
            }
            // The UI refresh is posted to the main thread, so the load itself can run on any
            // thread; it is skipped if the activity is no longer active by the time it runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!host.isActivityActive()) return;
                refreshPlaylistsUi();
            });
        } catch (Throwable t) {
            Log.e("PrineVik", "PlaylistsPage.loadPlaylists() crashed", t);
        }
    }

    /**
     * Writes a complete copy of the playlists, never the live list. Null playlists and items with
     * no URL are left out. Null ids, names, meta and thumbs are written as empty fields, so the
     * loader's four-field check still passes.
     */
    public void savePlaylistsSnapshot(List<Playlist> snapshot) {
        StringBuilder out = new StringBuilder();
        if (snapshot != null) {
            for (Playlist playlist : snapshot) {
                if (playlist == null) continue;
                out.append('#')
                        .append(Uri.encode(playlist.id == null ? "" : playlist.id))
                        .append('\t')
                        .append(Uri.encode(playlist.name == null ? "" : playlist.name))
                        .append('\n');
                for (VideoItem item : playlist.items) {
                    if (item == null || item.url == null || item.url.isEmpty()) continue;
                    out.append(Uri.encode(item.name == null ? "" : item.name))
                            .append('\t')
                            .append(Uri.encode(item.meta == null ? "" : item.meta))
                            .append('\t')
                            .append(Uri.encode(item.url))
                            .append('\t')
                            .append(Uri.encode(item.thumb == null ? "" : item.thumb))
                            .append('\n');
                }
            }
        }
        // AtomicFile writes to a separate file and swaps it in only on finishWrite, so a crash
        // mid-write leaves the previous save readable. failWrite discards the partial write, and
        // the error is logged rather than thrown.
        AtomicFile atomicFile = new AtomicFile(host.playlistsFile());
        FileOutputStream os = null;
        try {
            os = atomicFile.startWrite();
            os.write(out.toString().getBytes(StandardCharsets.UTF_8));
            // Forces the bytes to storage before the commit, so the new file is complete on disk
            // before it replaces the old one.
            os.getFD().sync();
            atomicFile.finishWrite(os);
        } catch (IOException e) {
            if (os != null) {
                atomicFile.failWrite(os);
            }
            host.logSoftFailure("playlists save", e);
        }
    }

    /**
     * The snapshot is taken on the caller's thread, under the lock, before the hand-off, so the
     * background save sees the state at the moment of the edit. After shutdown, or if the executor
     * rejects the task, the save is skipped without error.
     */
    public void scheduleSavePlaylists() {
        ArrayList<Playlist> snapshot = snapshotPlaylists();
        if (host.executorsShutdown() || host.playlistSaveExecutor() == null) return;
        try {
            host.playlistSaveExecutor().execute(() -> savePlaylistsSnapshot(snapshot));
        } catch (RejectedExecutionException ignored) {}
    }

    // ---------- Lookup / snapshot ----------

    ArrayList<Playlist> snapshotPlaylists() {
        // Returns each playlist's copy() rather than the live object, so callers can iterate or
        // keep the result without the lock. Playlists found through these copies must be resolved
        // back with findPlaylistLocked before they are changed.
        synchronized (playlistsLock) {
            ArrayList<Playlist> out = new ArrayList<>();
            for (Playlist playlist : playlists) {
                if (playlist != null) out.add(playlist.copy());
            }
            return out;
        }
    }

    /**
     * Copies the item list of the matching live playlist; returns an empty list when nothing
     * matches, so callers need no null check.
     */
    public ArrayList<VideoItem> snapshotPlaylistItems(Playlist playlist) {
        synchronized (playlistsLock) {
            Playlist live = findPlaylistLocked(playlist);
            return live == null ? new ArrayList<>() : new ArrayList<>(live.items);
        }
    }

    /**
     * Caller must hold playlistsLock. Matching runs in three passes of falling strength: same
     * object, then same non-empty id, then equal name (exact, case-sensitive). A copy from
     * snapshotPlaylists therefore resolves through its id, and a playlist with an empty id
     * resolves through its name.
     */
    public Playlist findPlaylistLocked(Playlist target) {
        if (target == null) return null;
        for (Playlist playlist : playlists) {
            if (playlist == target) return playlist;
        }
        for (Playlist playlist : playlists) {
            if (playlist != null && target.id != null && !target.id.isEmpty() && target.id.equals(playlist.id)) return playlist;
        }
        for (Playlist playlist : playlists) {
            if (playlist != null && String.valueOf(playlist.name).equals(String.valueOf(target.name))) return playlist;
        }
        return null;
    }

    /**
     * Caller must hold playlistsLock. Null or empty ids never match.
     */
    public Playlist findPlaylistByIdLocked(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Playlist playlist : playlists) {
            if (playlist != null && id.equals(playlist.id)) return playlist;
        }
        return null;
    }

    /**
     * Caller must hold playlistsLock. Comparison trims both sides and ignores case, so " Rock" and
     * "rock" count as the same name; this is the uniqueness rule that create and rename enforce.
     */
    public Playlist findPlaylistByNameLocked(String name) {
        for (Playlist playlist : playlists) {
            if (playlist != null && String.valueOf(playlist.name).trim().equalsIgnoreCase(String.valueOf(name).trim())) return playlist;
        }
        return null;
    }

    /**
     * Same id rule as findPlaylistByIdLocked, but searches a list the caller already copied, so no
     * lock is needed.
     */
    public Playlist findPlaylistByIdSnapshot(List<Playlist> snapshot, String id) {
        if (snapshot == null || id == null || id.isEmpty()) return null;
        for (Playlist playlist : snapshot) {
            if (playlist != null && id.equals(playlist.id)) return playlist;
        }
        return null;
    }

    /**
     * Same trimmed, case-insensitive rule as findPlaylistByNameLocked, applied to a copied list.
     */
    public Playlist findPlaylistByNameSnapshot(List<Playlist> snapshot, String name) {
        if (snapshot == null) return null;
        for (Playlist playlist : snapshot) {
            if (playlist != null && String.valueOf(playlist.name).trim().equalsIgnoreCase(String.valueOf(name).trim())) return playlist;
        }
        return null;
    }

    // ---------- Refresh ----------

    public void refreshPlaylistsUi() {
        // Redraws the grid, then checks whether the active playlist still exists in the new
        // snapshot: by id when one is known, otherwise by name. With no active playlist, or when
        // it is still present, it returns early. Only a vanished playlist clears the active fields
        // and fires onActivePlaylistCleared.
        if (!host.isActivityActive()) return;
        ArrayList<Playlist> snapshot = snapshotPlaylists();
        if (playlistsAdapter != null) playlistsAdapter.submitItems(snapshot);
        // Read into a local once, so both the check and the later clear use the same value.
        String activePlaylistId = this.activePlaylistId;
        if (activePlaylistId != null) {
            if (findPlaylistByIdSnapshot(snapshot, activePlaylistId) != null) return;
        } else if (activePlaylist == null || findPlaylistByNameSnapshot(snapshot, activePlaylist.name) != null) {
            return;
        }
        activePlaylist = null;
        this.activePlaylistId = null;
        callbacks.onActivePlaylistCleared();
    }

    /**
     * Resolves the active playlist by id first, falling back to findPlaylistLocked on
     * activePlaylist, then rebinds both active fields to the live instance. The items are copied
     * under the lock and the shared detail list is refilled outside it.
     */
    public void refreshPlaylistDetailUi() {
        Playlist playlist;
        ArrayList<VideoItem> snapshotItems;
        synchronized (playlistsLock) {
            playlist = activePlaylistId != null
                    ? findPlaylistByIdLocked(activePlaylistId)
                    : null;
            if (playlist == null) playlist = findPlaylistLocked(activePlaylist);
            if (playlist != null) {
                activePlaylist = playlist;
                activePlaylistId = playlist.id;
            }
            snapshotItems = playlist == null ? new ArrayList<>() : new ArrayList<>(playlist.items);
        }
        playlistDetailItems.clear();
        playlistDetailItems.addAll(snapshotItems);
        if (playlistDetailTitle != null) {
            playlistDetailTitle.setText(playlist == null ? "Playlist" : playlist.name);
        }
        if (playlistDetailCount != null) {
            // Shows the size of the copied list, so the count always matches the rows just
            // submitted to the adapter.
            playlistDetailCount.setText(snapshotItems.size() + " video");
        }
        if (playlistDetailAdapter != null) {
            playlistDetailAdapter.submitItems(playlistDetailItems);
        }
    }

    /**
     * Nothing happens when the playlist no longer exists in the live list. Otherwise it becomes
     * active, the detail rows are refreshed, and the host is asked to show the detail page.
     */
    public void openPlaylistDetailPage(Playlist playlist) {
        if (playlist == null) return;
        synchronized (playlistsLock) {
            activePlaylist = findPlaylistLocked(playlist);
            activePlaylistId = activePlaylist == null ? null : activePlaylist.id;
        }
        if (activePlaylist == null) return;
        refreshPlaylistDetailUi();
        callbacks.onOpenPlaylistDetail(activePlaylist);
    }

    // ---------- Context menus ----------

    public void showActivePlaylistActions() {
        // Captures the active playlist once, so the chosen action applies to it even if another
        // playlist becomes active while the dialog is open. Options map by index: 0 mix, 1 move, 2
        // remove, 3 rename, 4 delete.
        Playlist target = activePlaylist;
        if (target == null) return;
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle(target.name)
                .setItems(new String[]{"Putar di Mix", "Pindahkan video", "Hapus video", "Ganti nama", "Hapus playlist"}, (dialog, which) -> {
                    if (which == 0) callbacks.onPlayPlaylistInMix(target);
                    else if (which == 1) showMovePlaylistItemDialog(target);
                    else if (which == 2) showRemovePlaylistItemDialog(target);
                    else if (which == 3) showRenamePlaylistPrompt(target);
                    else if (which == 4) confirmDeletePlaylist(target);
                }).show();
    }

    /**
     * Long-press menu on a grid tile; options map by index: 0 open, 1 mix, 2 rename, 3 delete. The
     * playlist passed in may be a snapshot copy; each action resolves it to the live one later.
     */
    public void showPlaylistContextMenu(Playlist playlist) {
        if (playlist == null) return;
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle(playlist.name)
                .setItems(new String[]{"Buka", "Putar di Mix", "Ganti nama", "Hapus playlist"}, (dialog, which) -> {
                    if (which == 0) openPlaylistDetailPage(playlist);
                    else if (which == 1) callbacks.onPlayPlaylistInMix(playlist);
                    else if (which == 2) showRenamePlaylistPrompt(playlist);
                    else if (which == 3) confirmDeletePlaylist(playlist);
                }).show();
    }

    /**
     * Reordering needs at least two videos. The labels come from a snapshot, and the chosen item
     * is matched back to the live list by URL in movePlaylistItem.
     */
    public void showMovePlaylistItemDialog(Playlist playlist) {
        ArrayList<VideoItem> items = snapshotPlaylistItems(playlist);
        if (items.size() < 2) {
            host.toast("Butuh minimal 2 video.");
            return;
        }
        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            VideoItem item = items.get(i);
            labels[i] = item == null || item.name == null || item.name.isEmpty() ? "Video" : item.name;
        }
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle("Pindahkan video")
                .setItems(labels, (dialog, which) -> showMovePlaylistItemDirectionDialog(playlist, items.get(which)))
                .show();
    }

    /**
     * The first option moves the video up (direction -1), the second moves it down (+1).
     */
    public void showMovePlaylistItemDirectionDialog(Playlist playlist, VideoItem item) {
        if (playlist == null || item == null) return;
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle(item.name == null || item.name.isEmpty() ? "Video" : item.name)
                .setItems(new String[]{"Naik", "Turun"}, (dialog, which) -> movePlaylistItem(playlist, item, which == 0 ? -1 : 1))
                .show();
    }

    /**
     * Finds the first item whose URL matches and shifts it one place, clamped to the list bounds.
     * Example with three items: index 1 and direction +1 gives target 2, so the item is removed
     * and reinserted at 2; index 0 and direction -1 clamps to 0 and changes nothing. An unknown
     * URL or an edge move returns before any refresh or save.
     */
    public void movePlaylistItem(Playlist playlist, VideoItem item, int direction) {
        if (playlist == null || item == null || direction == 0) return;
        synchronized (playlistsLock) {
            Playlist live = findPlaylistLocked(playlist);
            if (live == null) return;
            int index = -1;
            for (int i = 0; i < live.items.size(); i++) {
                VideoItem current = live.items.get(i);
                if (current != null && String.valueOf(current.url).equals(String.valueOf(item.url))) {
                    index = i;
                    break;
                }
            }
            if (index < 0) return;
            int target = Math.max(0, Math.min(live.items.size() - 1, index + direction));
            if (target == index) return;
            VideoItem moved = live.items.remove(index);
            live.items.add(target, moved);
            activePlaylist = live;
            activePlaylistId = live.id;
        }
        // Same post-edit order as the other mutators: notify, redraw the grid, redraw the detail
        // rows, then schedule a save of the new state.
        callbacks.onPlaylistMutated(activePlaylist);
        refreshPlaylistsUi();
        refreshPlaylistDetailUi();
        scheduleSavePlaylists();
    }

    /**
     * Uses the live playlist for the labels when it can be found, otherwise the instance passed
     * in. An empty list shows a message instead of the dialog.
     */
    public void showRemovePlaylistItemDialog(Playlist playlist) {
        Playlist live;
        synchronized (playlistsLock) {
            live = findPlaylistLocked(playlist);
        }
        if (live == null) live = playlist;
        ArrayList<VideoItem> items = snapshotPlaylistItems(live);
        if (items.isEmpty()) {
            host.toast("Playlist masih kosong.");
            return;
        }
        String[] labels = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            VideoItem item = items.get(i);
            labels[i] = item == null || item.name == null || item.name.isEmpty() ? "Video" : item.name;
        }
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle("Hapus video")
                .setItems(labels, (dialog, which) -> removePlaylistItem(playlist, items.get(which)))
                .show();
    }

    /**
     * Removes only the first item with a matching URL. When no item matches, the playlist is still
     * made active, and the refresh and save steps still run.
     */
    public void removePlaylistItem(Playlist playlist, VideoItem item) {
        if (playlist == null || item == null) return;
        synchronized (playlistsLock) {
            Playlist live = findPlaylistLocked(playlist);
            if (live == null) return;
            for (int i = 0; i < live.items.size(); i++) {
                VideoItem current = live.items.get(i);
                if (current != null && String.valueOf(current.url).equals(String.valueOf(item.url))) {
                    live.items.remove(i);
                    break;
                }
            }
            activePlaylist = live;
            activePlaylistId = live.id;
        }
        callbacks.onPlaylistMutated(activePlaylist);
        refreshPlaylistsUi();
        refreshPlaylistDetailUi();
        scheduleSavePlaylists();
    }

    // ---------- Playlist CRUD prompts ----------

    public void showRenamePlaylistPrompt(Playlist playlist) {
        // Pre-fills the prompt with the current name. The new name goes through renamePlaylist's
        // duplicate check.
        if (playlist == null) return;
        showPlaylistNamePrompt("Ganti nama playlist", "Simpan", playlist.name, name -> renamePlaylist(playlist, name));
    }

    /**
     * A clash is reported only when the name belongs to a different playlist, so changing only the
     * case or spacing of a playlist's own name is allowed.
     */
    public void renamePlaylist(Playlist playlist, String name) {
        synchronized (playlistsLock) {
            Playlist live = findPlaylistLocked(playlist);
            if (live == null) return;
            Playlist duplicate = findPlaylistByNameLocked(name);
            if (duplicate != null && duplicate != live) {
                host.toast("Nama playlist sudah ada.");
                return;
            }
            live.name = name.trim();
            activePlaylist = live;
            activePlaylistId = live.id;
        }
        callbacks.onPlaylistMutated(activePlaylist);
        refreshPlaylistsUi();
        refreshPlaylistDetailUi();
        scheduleSavePlaylists();
    }

    /**
     * Deletion runs only after the positive button is pressed; the negative button just closes the
     * dialog.
     */
    public void confirmDeletePlaylist(Playlist playlist) {
        if (playlist == null) return;
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle("Hapus playlist")
                .setMessage(playlist.name)
                .setPositiveButton("Hapus", (dialog, which) -> deletePlaylist(playlist))
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Clears the active fields only when the deleted object is the active one. The callback
     * receives the argument as passed, which may be a snapshot copy. The detail view is not
     * refreshed here.
     */
    public void deletePlaylist(Playlist playlist) {
        synchronized (playlistsLock) {
            Playlist live = findPlaylistLocked(playlist);
            if (live == null) return;
            playlists.remove(live);
            if (activePlaylist == live) {
                activePlaylist = null;
                activePlaylistId = null;
            }
        }
        callbacks.onPlaylistDeleted(playlist);
        refreshPlaylistsUi();
        scheduleSavePlaylists();
    }

    // ---------- Add / create helpers ----------

    VideoItem currentPlaylistEntry() {
        // Returns null unless the current source URL is supported; a missing title becomes "Video"
        // and a missing uploader becomes an empty string.
        String url = host.stableCurrentVideoSourceUrl();
        if (!host.isSupportedNetworkUrl(url)) return null;
        return new VideoItem(host.currentVideoTitle() == null ? "Video" : host.currentVideoTitle(), host.currentVideoUploader() == null ? "" : host.currentVideoUploader(), url, host.currentVideoThumbUrl());
    }

    /**
     * Adds the video that is playing now; reports that no video is active when the player has no
     * supported URL.
     */
    void showAddToPlaylistDialog() {
        VideoItem stable = currentPlaylistEntry();
        if (stable == null || !host.isSupportedNetworkUrl(stable.url)) {
            host.toast("Tidak ada video aktif.");
            return;
        }
        showAddToPlaylistDialogForEntry(stable);
    }

    /**
     * Row 0 always creates a new playlist. Rows 1 and up map to snapshot.get(which - 1); for
     * example, with two playlists, row 2 means the second one. When no playlists exist, row 1 is a
     * placeholder and a tap on it does nothing.
     */
    public void showAddToPlaylistDialogForEntry(VideoItem item) {
        if (item == null || !host.isSupportedNetworkUrl(item.url)) {
            host.toast("Source link tidak tersedia.");
            return;
        }
        ArrayList<Playlist> snapshot = snapshotPlaylists();
        ArrayList<String> labels = new ArrayList<>();
        labels.add("+ Buat playlist baru");
        if (snapshot.isEmpty()) {
            labels.add("(Belum ada playlist)");
        } else {
            for (Playlist playlist : snapshot) labels.add(playlist.name + "  (" + playlist.items.size() + ")");
        }
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle("Tambah ke playlist")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) {
                        showCreatePlaylistPrompt(item);
                    } else if (!snapshot.isEmpty()) {
                        addItemToPlaylist(snapshot.get(which - 1), item);
                    }
                }).show();
    }

    /**
     * Two fixed rows come first (0 opens the mix page, 1 creates a playlist), so playlist rows map
     * to snapshot.get(which - 2). The placeholder row is ignored when no playlists exist.
     */
    void showPlaylistHubDialog() {
        ArrayList<Playlist> snapshot = snapshotPlaylists();
        ArrayList<String> labels = new ArrayList<>();
        labels.add("Mix Video (acak)");
        labels.add("+ Buat playlist baru");
        if (snapshot.isEmpty()) {
            labels.add("(Belum ada playlist)");
        } else {
            for (Playlist playlist : snapshot) labels.add(playlist.name + "  (" + playlist.items.size() + ")");
        }
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle("Playlist & Mix")
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    if (which == 0) host.showPage("mix");
                    else if (which == 1) showCreatePlaylistPrompt(null);
                    else if (!snapshot.isEmpty()) openPlaylistDetailPage(snapshot.get(which - 2));
                }).show();
    }

    /**
     * The pending item, which may be null, is added to the new playlist once it is created.
     */
    public void showCreatePlaylistPrompt(VideoItem pendingItem) {
        showPlaylistNamePrompt("Buat playlist", "Buat", "", name -> createPlaylist(name, pendingItem));
    }

    /**
     * Receives the trimmed, non-empty name entered in showPlaylistNamePrompt.
     */
    interface PlaylistNameCallback {
        void onName(String name);
    }

    /**
     * Shared text prompt for create and rename. The entered text is trimmed on confirm, and a
     * blank entry just closes the dialog without calling back.
     */
    public void showPlaylistNamePrompt(String title, String positiveText, String initialName, PlaylistNameCallback callback) {
        EditText input = new EditText(host.context());
        input.setHint("Nama playlist");
        input.setText(initialName == null ? "" : initialName);
        input.setSelectAllOnFocus(true);
        input.setTextColor(ThemeManager.getColor(host.context(), ThemeManager.ColorKey.TEXT));
        input.setHintTextColor(ThemeManager.getColor(host.context(), ThemeManager.ColorKey.SUB));
        input.setBackground(host.adapterBridge().makeBg(ThemeManager.getColor(host.context(), ThemeManager.ColorKey.BG), 12, ThemeManager.getColor(host.context(), ThemeManager.ColorKey.LINE), 1));
        input.setPadding(host.dp(12), host.dp(12), host.dp(12), host.dp(12));
        FrameLayout wrap = new FrameLayout(host.context());
        wrap.setPadding(host.dp(16), host.dp(8), host.dp(16), host.dp(8));
        wrap.addView(input);
        new AlertDialog.Builder(host.context(), host.dialogThemeStyle())
                .setTitle(title)
                .setView(wrap)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    if (callback != null) callback.onName(name);
                })
                .setNegativeButton("Batal", null)
                .show();
    }

    /**
     * Rejects names that clash with an existing one under the trimmed, case-insensitive rule. A
     * new playlist goes to the front of the list and gets the pending item only when that item has
     * a non-empty URL. If no playlist was active, the new one becomes active.
     */
    public void createPlaylist(String name, VideoItem pendingItem) {
        Playlist playlist;
        synchronized (playlistsLock) {
            if (findPlaylistByNameLocked(name) != null) {
                host.toast("Nama playlist sudah ada.");
                return;
            }
            playlist = new Playlist(name);
            playlists.add(0, playlist);
            if (pendingItem != null && pendingItem.url != null && !pendingItem.url.isEmpty()) {
                playlist.items.add(pendingItem);
            }
        }
        refreshPlaylistsUi();
        if (activePlaylist == null) {
            activePlaylist = playlist;
        }
        scheduleSavePlaylists();
        host.toast("Playlist \"" + playlist.name + "\" dibuat.");
    }

    /**
     * The snapshot copy from the add dialog is resolved to the live playlist here. A URL already
     * in the playlist is refused with a message. New items go to the front, and the detail rows
     * are redrawn only when this playlist is the active one.
     */
    public void addItemToPlaylist(Playlist playlist, VideoItem item) {
        if (playlist == null || item == null || item.url == null || item.url.isEmpty()) return;
        Playlist live;
        synchronized (playlistsLock) {
            live = findPlaylistLocked(playlist);
            if (live == null) return;
            for (VideoItem existing : live.items) {
                if (existing != null && item.url.equals(existing.url)) {
                    host.toast("Sudah ada di playlist ini.");
                    return;
                }
            }
            live.items.add(0, item);
        }
        refreshPlaylistsUi();
        if (activePlaylist == live) refreshPlaylistDetailUi();
        scheduleSavePlaylists();
        host.toast("Ditambahkan ke \"" + live.name + "\".");
    }

    // ---------- Accessors ----------

    Playlist getActivePlaylist() {
        // Returns the active playlist as last resolved; it can be stale until
        // refreshPlaylistDetailUi or refreshPlaylistsUi next runs.
        return activePlaylist;
    }

    String getActivePlaylistId() {
        return activePlaylistId;
    }

    void setActivePlaylist(Playlist playlist) {
        // Sets both active fields directly without checking the live list; later refreshes decide
        // whether the playlist still exists.
        activePlaylist = playlist;
        activePlaylistId = playlist == null ? null : playlist.id;
    }

    ArrayList<VideoItem> snapshotItemsForMix(Playlist playlist) {
        // Hands the mix player a copy of the items, so changes to the playlist during playback
        // don't alter the list it is playing.
        return snapshotPlaylistItems(playlist);
    }

    Playlist findLivePlaylist(Playlist target) {
        // Lock-taking wrapper around findPlaylistLocked, for callers that don't already hold
        // playlistsLock.
        synchronized (playlistsLock) {
            return findPlaylistLocked(target);
        }
    }

    LinearLayout getPlaylistsPage() {
        return playlistsPage;
    }

    LinearLayout getPlaylistDetailPage() {
        return playlistDetailPage;
    }

    ArrayList<VideoItem> getPlaylistDetailItems() {
        // Returns the list that backs the detail adapter, not a copy; refreshPlaylistDetailUi
        // refills it in place.
        return playlistDetailItems;
    }
}
