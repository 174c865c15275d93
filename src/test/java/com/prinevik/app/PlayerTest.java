/*
 * Checks the hand-off between MainActivity and PlaybackService: opening a video passes its streams
 * to the service's player, the end of a track moves to the next item, an expired stream is
 * resolved again, the sleep timer pauses, quality switches swap in a background player by
 * generation, and related videos page. setUp binds the service before launching the activity, and
 * tearDown closes the harness before destroying the service. Stream pages are answered by hand
 * through AppHarness.answerStreamPage, so each test decides what streams a page yields. The
 * service's player and private fields are read through AppHarness.field.
 */
package com.prinevik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.prinevik.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp") // a phone's height leaves room for the related list below the player
public class PlayerTest {
    private org.robolectric.android.controller.ServiceController<PlaybackService> serviceController;
    private PlaybackService service;
    private MainActivity activity;
    private View root;
    /**
     * The activity's own home list, so queue indexes match the items the activity moves through.
     */
    private List<VideoItem> queue;

    @Before
    public void setUp() throws Exception {
        // The service is bound before the activity launches; tearDown destroys it after
        // AppHarness.closeAll.
        serviceController = AppHarness.bindPlaybackService();
        service = serviceController.get();
        activity = AppHarness.launch().get();
        root = activity.findViewById(android.R.id.content);
        AppHarness.waitFor("home", () -> !activity.getHomeItems().isEmpty());
        queue = activity.getHomeItems();
    }

    @After
    public void tearDown() {
        AppHarness.closeAll();
        serviceController.destroy();
    }

    private static String id(VideoItem item) {
        // Takes the text after the first "v=" as the id passed to StandInServer.streamUrls.
        return item.url.substring(item.url.indexOf("v=") + 2);
    }

    /** The service player's state, read on the main thread where the player lives. */
    private <T> T onPlayer(java.util.function.Function<ExoPlayer, T> read) {
        // The field is read on every call because a quality switch replaces the service's player
        // with the background one.
        ExoPlayer player = AppHarness.field(service, "player");
        return read.apply(player);
    }

    private String playingUri() {
        return onPlayer(p -> {
            MediaItem item = p.getCurrentMediaItem();
            // Null while no item is set or the item has no local configuration, so waits comparing
            // against a stream URL keep waiting.
            return item == null || item.localConfiguration == null ? null : item.localConfiguration.uri.toString();
        });
    }

    /**
     * Opens the first home video with its video-only and audio streams, then pauses it with the
     * overlay's play/pause button: the host's clock jumps while pages are answered, and a playing
     * track of a few seconds would end on its own.
     */
    private List<String> openFirstVideo() throws Exception {
        activity.openVideoFromFeed(queue, queue.get(0));
        assertEquals(MainActivity.PAGE_PLAYER, activity.getCurrentPage());
        // The two numbers select which stream entries StandInServer lists; the first URL is the
        // one the service must end up playing.
        List<String> streams = StandInServer.streamUrls(id(queue.get(0)), 136, 140);
        // Answers the pending page of the activity's playerExtractor with these streams, which
        // starts the hand-off to the service.
        AppHarness.answerStreamPage(activity, "playerExtractor", streams);
        AppHarness.waitFor("service playing the video stream", () -> streams.get(0).equals(playingUri()));
        playPause(false);
        return streams;
    }

    /** Taps the overlay's play/pause button and waits for the player, its playback thread and the button's icon to follow. */
    private void playPause(boolean play) throws InterruptedException {
        android.widget.ImageButton button = AppHarness.field(activity, "playPauseButton");
        // The button toggles, so the wait first ensures the state differs from the target; the
        // click then always moves toward it.
        AppHarness.waitFor("controller state", () -> onPlayer(Player::getPlayWhenReady) != play);
        button.performClick();
        AppHarness.waitFor("player follows", () -> onPlayer(Player::getPlayWhenReady) == play);
        // ExoPlayer applies it on its playback thread, which runs its messages in order: a message
        // posted there now runs after it, before the host's clock moves on.
        CountDownLatch applied = new CountDownLatch(1);
        new Handler(onPlayer(ExoPlayer::getPlaybackLooper)).post(applied::countDown);
        assertTrue("playback thread follows", applied.await(15, TimeUnit.SECONDS));
        // The icon shows the action the button will take: pause while playing, play while paused.
        int icon = play ? R.drawable.ic_pause : R.drawable.ic_play;
        AppHarness.waitFor("icon", () -> shadowOf(button.getDrawable()).getCreatedFromResId() == icon);
    }

    @Test
    public void openingAVideoHandsTheServiceItsStreamsAndTheEndOfATrackMovesToTheNext() throws Exception {
        openFirstVideo();
        assertEquals(queue.get(0).name, onPlayer(p -> String.valueOf(p.getMediaMetadata().title)));
        assertEquals(queue.get(0).url, onPlayer(p -> p.getCurrentMediaItem().mediaId));
        assertNotNull(AppHarness.findText(root, queue.get(0).name));

        List<String> next = StandInServer.streamUrls(id(queue.get(1)), 18);
        AppHarness.answerStreamPage(activity, "nextExtractor", next);
        // The next item's streams are resolved ahead of time and kept in pendingNextItem until the
        // current track ends.
        AppHarness.waitFor("next item queued", () -> AppHarness.field(service, "pendingNextItem") != null);
        Player.Listener listener = AppHarness.field(service, "playerListener");
        // Calling the service's listener directly ends the track without playing it through.
        listener.onPlaybackStateChanged(Player.STATE_ENDED);
        AppHarness.waitFor("next item playing", () -> next.get(0).equals(playingUri()));
        AppHarness.waitFor("activity follows", () -> AppHarness.findText(root, queue.get(1).name) != null);
    }

    @Test
    public void anExpiredStreamIsResolvedAgainAndResumesAtItsPosition() throws Exception {
        List<String> streams = openFirstVideo();
        Intent expired = new Intent(PlaybackService.ACTION_STREAM_EXPIRED).setPackage(activity.getPackageName())
                .putExtra(PlaybackService.EXTRA_POSITION_MS, 1500L);
        // Sent without InternalIntentAuth's mark, so the refresh toast must not appear.
        activity.sendBroadcast(expired);
        AppHarness.settle(50);
        // Without InternalIntentAuth's mark the broadcast is not acted on.
        assertFalse(activity.getString(R.string.stream_url_refresh).equals(ShadowToast.getTextOfLatestToast()));

        InternalIntentAuth.put(activity, expired);
        activity.sendBroadcast(expired);
        AppHarness.settle(50);
        assertEquals(activity.getString(R.string.stream_url_refresh), ShadowToast.getTextOfLatestToast());
        // Seeking to 0 first makes the later position of at least 1500 ms come from the
        // broadcast's EXTRA_POSITION_MS rather than from where playback already was.
        onPlayer(p -> { p.seekTo(0); return null; });
        AppHarness.answerStreamPage(activity, "playerExtractor", streams);
        AppHarness.waitFor("resumed at 1.5 s", () -> onPlayer(p -> p.getCurrentPosition() >= 1500));
    }

    @Test
    public void sleepTimerFiresAndPausesWhileAnUnmarkedSleepIntentIsIgnored() throws Exception {
        openFirstVideo();
        AppHarness.findText(root, activity.getString(R.string.sleep_timer_title)).performClick();
        // Choosing the dialog's first entry schedules an alarm with AlarmManager.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);

        playPause(true);
        // A start command with the bare action lacks the mark and is ignored, so playback
        // continues.
        service.onStartCommand(new Intent(PlaybackService.ACTION_SLEEP_TIMER_FIRED), 0, 1);
        assertTrue(onPlayer(Player::getPlayWhenReady));

        // Firing the alarm's PendingIntent runs the receiver, which starts the service with a
        // marked intent.
        alarm.operation.send();
        // The receiver starts the service with the marked intent; Robolectric leaves its delivery to us.
        Intent[] fired = new Intent[1];
        AppHarness.waitFor("receiver starts the service", () -> {
            Intent started;
            // Drains every recorded service start and keeps the last sleep-timer one, skipping
            // unrelated starts.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (PlaybackService.ACTION_SLEEP_TIMER_FIRED.equals(started.getAction())) fired[0] = started;
            }
            return fired[0] != null;
        });
        // Delivering the marked intent pauses the player, and a toast reports that the timer
        // fired.
        service.onStartCommand(fired[0], 0, 2);
        assertFalse(onPlayer(Player::getPlayWhenReady));
        AppHarness.waitFor("fired message", () -> activity.getString(R.string.sleep_timer_fired).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aQualitySwitchHandsTheSurfaceOverOnlyForTheLatestGeneration() throws Exception {
        openFirstVideo();
        // While answers are held, the test sends the ready broadcasts itself and can choose which
        // generation is reported.
        StandInServer.hold();
        try {
            // Two picks in a row raise qualitySwitchGeneration to 2; only the latest background
            // player may take over.
            for (int i = 0; i < 2; i++) {
                AppHarness.findText(root, activity.getString(R.string.action_choose_resolution)).performClick();
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            }
            AppHarness.waitFor("background player", () -> AppHarness.field(service, "bgQualityPlayer") != null
                    && (int) AppHarness.field(service, "qualitySwitchGeneration") == 2);
            ExoPlayer primary = AppHarness.field(service, "player");
            ExoPlayer background = AppHarness.field(service, "bgQualityPlayer");

            // A ready broadcast for generation 1 is stale, so the primary player stays.
            activity.sendBroadcast(new Intent(PlaybackService.ACTION_QUALITY_BG_READY).setPackage(activity.getPackageName())
                    .putExtra("quality_switch_generation", 1));
            AppHarness.settle(300);
            assertSame(primary, AppHarness.field(service, "player"));

            // Generation 2 matches, so the service swaps its player for the background one.
            activity.sendBroadcast(new Intent(PlaybackService.ACTION_QUALITY_BG_READY).setPackage(activity.getPackageName())
                    .putExtra("quality_switch_generation", 2));
            AppHarness.waitFor("session swapped", () -> AppHarness.field(service, "player") == background);
            assertNotSame(primary, background);
        } finally {
            StandInServer.release();
        }
    }

    /** Chooses the first quality of the dialog and hands the surface over, as the service's ready broadcast would. */
    private void switchQuality() throws Exception {
        AppHarness.findText(root, activity.getString(R.string.action_choose_resolution)).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        AppHarness.waitFor("background player", () -> AppHarness.field(service, "bgQualityPlayer") != null);
        ExoPlayer background = AppHarness.field(service, "bgQualityPlayer");
        activity.sendBroadcast(new Intent(PlaybackService.ACTION_QUALITY_BG_READY).setPackage(activity.getPackageName())
                .putExtra("quality_switch_generation", (int) AppHarness.field(activity, "qualitySwitchGeneration")));
        AppHarness.waitFor("session swapped", () -> AppHarness.field(service, "player") == background);
        AppHarness.settle(100);
    }

    @Test
    public void aQualitySwitchKeepsPlayingOrPaused() throws Exception {
        openFirstVideo();
        android.widget.ImageButton button = AppHarness.field(activity, "playPauseButton");
        StandInServer.hold();
        try {
            playPause(true);
            switchQuality();
            // After a switch the new player keeps the earlier play state, and the button icon
            // agrees.
            assertTrue(onPlayer(Player::getPlayWhenReady));
            assertEquals(R.drawable.ic_pause, shadowOf(button.getDrawable()).getCreatedFromResId());

            playPause(false);
            switchQuality();
            assertFalse(onPlayer(Player::getPlayWhenReady));
            assertEquals(R.drawable.ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        } finally {
            StandInServer.release();
        }
    }

    @Test
    public void anUnplayableNextItemLeavesTheServiceNothingStaleToReplay() throws Exception {
        openFirstVideo();
        List<String> second = StandInServer.streamUrls(id(queue.get(1)), 18);
        AppHarness.answerStreamPage(activity, "nextExtractor", second);
        AppHarness.waitFor("second item queued", () -> AppHarness.field(service, "pendingNextItem") != null);

        // The overlay's next button, beside play/pause.
        View playPause = AppHarness.field(activity, "playPauseButton");
        ((android.view.ViewGroup) playPause.getParent()).getChildAt(1).performClick();
        // After the overlay's next button, the second item's page is answered with the same
        // streams that were queued.
        AppHarness.answerStreamPage(activity, "playerExtractor", second);
        AppHarness.waitFor("second item playing", () -> second.get(0).equals(playingUri()));
        playPause(false);
        // The third item's page yields no streams.
        AppHarness.answerStreamPage(activity, "nextExtractor", List.of());
        // A stream page with no streams must clear pendingNextItem, so nothing from the second
        // item is kept as the next one.
        AppHarness.settle(100);
        assertNull(AppHarness.<Object>field(service, "pendingNextItem"));

        Player.Listener listener = AppHarness.field(service, "playerListener");
        // With no pending item, the end of the track is passed to the activity, which opens the
        // third item; the player stays paused.
        listener.onPlaybackStateChanged(Player.STATE_ENDED);
        // The end asks the activity for the next item, which opens the third one; the second does not start again.
        AppHarness.waitFor("third item opened", () -> AppHarness.findText(root, queue.get(2).name) != null);
        assertFalse(onPlayer(Player::getPlayWhenReady));
    }

    @Test
    public void aVideoWithoutStreamsLeavesNothingOfThePreviousOneUnderIt() throws Exception {
        // Paused: answering a page moves the host's clock past the end of a playing track.
        openFirstVideo();
        activity.openVideoFromFeed(queue, queue.get(3));
        // The fourth item's page yields no streams, so the activity shows the not-playable toast.
        AppHarness.answerStreamPage(activity, "playerExtractor", List.of());
        AppHarness.waitFor("error", () -> activity.getString(R.string.error_video_not_playable).equals(ShadowToast.getTextOfLatestToast()));
        AppHarness.settle(200);
        // The failed item's title stays shown, the button offers play, and the player holds no
        // media items from the earlier video.
        assertNotNull(AppHarness.findText(root, queue.get(3).name));
        android.widget.ImageButton button = AppHarness.field(activity, "playPauseButton");
        assertEquals(R.drawable.ic_play, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertFalse(onPlayer(Player::getPlayWhenReady));
        assertEquals(0, (int) onPlayer(Player::getMediaItemCount));
    }

    @Test
    public void relatedVideosLoadFromTheTitleAndPage() throws Exception {
        openFirstVideo();
        List<VideoItem> related = AppHarness.field(activity, "relatedItems");
        AppHarness.waitFor("related", () -> !related.isEmpty());
        // The current video is never listed among its own related videos.
        for (VideoItem item : related) assertFalse(item.url.equals(queue.get(0).url));
        int first = related.size();
        androidx.recyclerview.widget.RecyclerView list = AppHarness.field(activity, "relatedList");
        // Scrolling to the end of the related list loads another page into the same list.
        list.scrollBy(0, 100000);
        AppHarness.waitFor("next related page", () -> related.size() > first);
    }
}
