package com.prinevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void clickItem(int index) throws InterruptedException {
        shadowOf(latestDialog()).clickOnItem(index);
        AppHarness.settle(30);
    }

    /** Types into the latest name prompt and presses its positive button. */
    private static void answerPrompt(String text) throws InterruptedException {
        AlertDialog prompt = latestDialog();
        EditText input = AppHarness.find(prompt.getWindow().getDecorView(), EditText.class);
        input.setText(text);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(30);
    }

    /** Opens the ⋮ menu of the home feed row at the position and picks "Tambah ke playlist". */
    private static void addFromVideoMenu(MainActivity activity, int feedRow) throws InterruptedException {
        RecyclerView list = AppHarness.find(activity.findViewById(android.R.id.content), RecyclerView.class);
        list.scrollToPosition(feedRow);
        AppHarness.settle(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(feedRow);
        ((VideoHolder) holder).row.moreButton.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(activity.getString(R.string.action_add_playlist), menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
    }

    private static List<String> names(List<VideoItem> items) {
        List<String> out = new ArrayList<>();
        for (VideoItem item : items) out.add(item.name);
        return out;
    }

    @Test
    public void playlistEditsSurviveRecreationDuplicatesAreRefusedAndDeleteEmptiesTheGrid() throws Exception {
        ActivityController<MainActivity> controller = AppHarness.launch();
        MainActivity activity = controller.get();
        AppHarness.waitFor("home", () -> !activity.getHomeItems().isEmpty());
        List<VideoItem> home = activity.getHomeItems();

        addFromVideoMenu(activity, 3);
        clickItem(0); // + Buat playlist baru
        answerPrompt("Favorit");
        assertEquals("Playlist \"Favorit\" dibuat.", ShadowToast.getTextOfLatestToast());
        addFromVideoMenu(activity, 4);
        clickItem(1); // Favorit
        addFromVideoMenu(activity, 5);
        clickItem(1);

        View root = activity.findViewById(android.R.id.content);
        root.findViewWithTag("nav_playlists").performClick();
        PlaylistsPage playlists = AppHarness.field(activity, "playlistsPage");
        playlists.openPlaylistDetailPage(playlists.snapshotPlaylists().get(0));
        assertEquals(MainActivity.PAGE_PLAYLIST_DETAIL, activity.getCurrentPage());
        // Newest first: rows 5, 4, 3 of the feed (the feed starts after the featured item and ten rail items).
        String a = home.get(11 + 2).name, b = home.get(11 + 1).name, c = home.get(11).name;
        assertEquals(List.of(a, b, c), names(playlists.getPlaylistDetailItems()));

        View manage = AppHarness.findText(root, "⋮");
        manage.performClick();
        clickItem(3); // Ganti nama
        answerPrompt("Favorit Baru");
        manage.performClick();
        clickItem(1); // Pindahkan video
        clickItem(2); // c
        clickItem(0); // Naik
        manage.performClick();
        clickItem(2); // Hapus video
        clickItem(0); // a
        assertEquals(List.of(c, b), names(playlists.getPlaylistDetailItems()));
        AppHarness.settle(200);

        controller.recreate();
        MainActivity recreated = controller.get();
        PlaylistsPage reread = AppHarness.field(recreated, "playlistsPage");
        AppHarness.waitFor("playlists read back", () -> !reread.snapshotPlaylists().isEmpty());
        Playlist saved = reread.snapshotPlaylists().get(0);
        assertEquals("Favorit Baru", saved.name);
        assertEquals(List.of(c, b), names(saved.items));

        // The detail page comes back with its playlist's rows and menu, and Back leads to the grid.
        View newRoot = recreated.findViewById(android.R.id.content);
        AppHarness.settle(100);
        assertEquals(MainActivity.PAGE_PLAYLIST_DETAIL, recreated.getCurrentPage());
        assertNotNull(AppHarness.findText(newRoot, "2 video"));
        assertNotNull(AppHarness.findText(newRoot, c));
        AppHarness.findText(newRoot, "⋮").performClick();
        assertEquals("Favorit Baru", shadowOf(latestDialog()).getTitle().toString());
        latestDialog().dismiss();
        recreated.onBackPressed();
        assertEquals(MainActivity.PAGE_PLAYLISTS, recreated.getCurrentPage());

        reread.createPlaylist(" favorit baru ", null);
        assertEquals("Nama playlist sudah ada.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, reread.snapshotPlaylists().size());

        RecyclerView grid = AppHarness.find(newRoot.findViewWithTag("page_playlists"), RecyclerView.class);
        assertEquals(1, grid.getAdapter().getItemCount());
        reread.showPlaylistContextMenu(saved);
        clickItem(3); // Hapus playlist
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHarness.settle(200);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertTrue(reread.snapshotPlaylists().isEmpty());
        assertNull(reread.getActivePlaylist());

        // An entry without a thumbnail, as a played direct link gives, is read back too.
        java.io.File file = recreated.playlistsFile();
        AppHarness.waitFor("emptied", () -> file.length() == 0);
        reread.createPlaylist("Tautan", new VideoItem("Klip langsung", "", "https://video.twimg.com/ext_tw_video/7/pu/vid/x.mp4", ""));
        AppHarness.waitFor("saved", () -> file.length() > 0);
        reread.loadPlaylists();
        assertEquals(List.of("Klip langsung"), names(reread.snapshotPlaylists().get(0).items));
    }
}
