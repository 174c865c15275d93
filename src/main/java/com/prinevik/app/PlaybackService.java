/*
 * Runs the app's media playback as an Android media session service built around one primary
 * ExoPlayer, and gives the standard controls plus custom commands only to controllers from this
 * package, the platform, or a package with a matching signature. The session callback loads merged
 * video and audio sources, replaces the current item at a position, caches the next track and
 * skips to it. It also switches quality by preparing a muted second player and, when a
 * surface-ready command carries the current generation, moving the session onto it and releasing
 * the old player shortly after. The player listener plays the cached next item when playback ends,
 * or else broadcasts to the app, and broadcasts expiry or error intents on failures. The sleep
 * timer sets an alarm whose intent reaches onStartCommand and pauses playback, while the static
 * running field lets the activity reach the live service.
 */
package com.prinevik.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MergingMediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Opts the whole class into Media3 APIs marked unstable, such as the media source factories,
 * MergingMediaSource and the session's custom layout used below.
 */
@androidx.media3.common.util.UnstableApi
public class PlaybackService extends MediaSessionService {

    /**
     * Used by the lifecycle and player-listener logs; the command handlers log under a separate
     * literal tag instead.
     */
    private static final String TAG = "PrineVikPlaybackService";

    /**
     * Built in onCreate and returned to every controller by onGetSession. Its player is replaced
     * during a quality swap, and it is released and nulled in onDestroy.
     */
    private MediaSession mediaSession;
    /** The service while it runs, so the activity can set and cancel the sleep timer. */
    static volatile PlaybackService running;
    /**
     * Broadcast, limited to this package, when playback ends or the next button is pressed and no
     * next item was cached by set_next.
     */
    public static final String ACTION_NEXT_TRACK        = "com.prinevik.app.NEXT_TRACK";
    /**
     * Broadcast when the listener classifies a player error as an expired stream; it carries
     * EXTRA_POSITION_MS so the refreshed stream can resume at the same point.
     */
    public static final String ACTION_STREAM_EXPIRED    = "com.prinevik.app.STREAM_EXPIRED";
    /**
     * Action of the alarm intent built in sleepPendingIntent and the action onStartCommand matches
     * before pausing.
     */
    public static final String ACTION_SLEEP_TIMER_FIRED = "com.prinevik.app.SLEEP_TIMER_FIRED";
    /**
     * Broadcast each time a background quality player reaches READY, with a
     * "quality_switch_generation" extra that the surface-ready command is expected to send back.
     */
    public static final String ACTION_QUALITY_BG_READY  = "com.prinevik.app.QUALITY_BG_READY";
    /**
     * Broadcast for player errors not treated as expiry, with "error_code" and "error_message"
     * extras.
     */
    public static final String ACTION_PLAYBACK_ERROR    = "com.prinevik.action.PLAYBACK_ERROR";
    /**
     * Holds a long position in milliseconds taken from getCurrentPosition.
     */
    public static final String EXTRA_POSITION_MS         = "extra_position_ms";
    public static final String EXTRA_STREAM_URL          = "extra_stream_url";
    /**
     * Video URI key read by the set_audio, set_media_at_pos and switch_quality commands.
     */
    public static final String EXTRA_VIDEO_URI           = "video_uri";
    /**
     * Audio URI key: set_audio skips the command without it, while switch_quality treats it as
     * optional.
     */
    public static final String EXTRA_AUDIO_URI           = "audio_uri";
    /**
     * Read with getInt, so positions are int milliseconds; the default 0 means no seek is done.
     */
    public static final String EXTRA_VIDEO_POSITION      = "video_position";
    /**
     * Read only by set_audio; when true the merged source is prepared but left paused.
     */
    public static final String EXTRA_NO_AUTOPLAY         = "no_autoplay";
    /**
     * The set_next command stores a next item only when this value is non-empty; otherwise it
     * clears the cached item.
     */
    public static final String EXTRA_NEXT_STREAM_URL     = "next_stream_url";
    /**
     * Optional companion audio stream for the cached next item, merged with the video when it is
     * played.
     */
    public static final String EXTRA_NEXT_AUDIO_URL      = "next_audio_url";
    /**
     * Title, artist and thumbnail keys are read by both set_next and set_audio to fill the item's
     * metadata for the notification.
     */
    public static final String EXTRA_NEXT_TITLE          = "next_title";
    public static final String EXTRA_NEXT_ARTIST         = "next_artist";
    public static final String EXTRA_NEXT_THUMB          = "next_thumb";
    /**
     * When present and non-empty, this value becomes the MediaItem's media id in both set_next and
     * set_audio.
     */
    public static final String EXTRA_NEXT_SOURCE_URL     = "next_source_url";
    // Primary player attached to the media session (swapped on quality switch).
    private ExoPlayer player;

    // ── Background quality-switch player ──────────────────────────────────
    // Second, muted ExoPlayer that loads the NEW quality stream while the
    // PRIMARY player keeps playing.  Once the surface-ready command arrives,
    // the session is swapped to this player and the old one is released.
    private ExoPlayer bgQualityPlayer;
    /**
     * The listener attached to bgQualityPlayer, kept so it can be removed before that player is
     * released or promoted; it is always cleared together with the player field.
     */
    private Player.Listener bgQualityListener;

    // Monotonic counter — incremented on each SWITCH_QUALITY command.
    // Used to discard stale surface-ready commands from superseded switches.
    private volatile int qualitySwitchGeneration = 0;

    // Old ExoPlayer instances pending delayed release (after session swap).
    // Keep references so they are:
    //  - detached from the surface and muted immediately on swap
    //  - released only after a Handler.postDelayed
    //  - force-released in onDestroy.
    private final java.util.concurrent.CopyOnWriteArrayList<ExoPlayer> pendingOldPlayerReleases =
            new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Bound to the main looper and used only for the delayed release of swapped-out players;
     * onDestroy drops all its pending callbacks at once.
     */
    private final android.os.Handler qualityReleaseHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    // Pending next-track info — set by the set_next command, played on
    // STATE_ENDED without a round trip through the activity.
    private PendingNextItem pendingNextItem;

    /**
     * Immutable pair of the next MediaItem and an optional audio URL, consumed by
     * playPendingNextItem.
     */
    private static class PendingNextItem {
        final MediaItem item;
        final String audioUrl; // empty = no separate audio stream to merge
        PendingNextItem(MediaItem item, String audioUrl) {
            this.item = item;
            // Null is normalised to the empty string, so readers only need an isEmpty check to
            // decide whether to merge an audio stream.
            this.audioUrl = audioUrl != null ? audioUrl : "";
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so the activity can reach the service as soon as creation starts.
        running = this;

        // Movie content with media usage; with handleAudioFocus true the primary player requests
        // and reacts to audio focus, and the noisy handling pauses it when audio output is about
        // to become noisy, such as headphones being unplugged.
        AudioAttributes audioAttrs = new AudioAttributes.Builder()
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .setUsage(C.USAGE_MEDIA)
            .build();

        player = new ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttrs, /* handleAudioFocus= */ true)
            .setHandleAudioBecomingNoisy(true)
            .build();
        // Only the current primary player carries this listener; the quality swap moves it to the
        // new player and removes it from the old one.
        player.addListener(playerListener);

        // Tapping the session notification opens the launcher activity, and SINGLE_TOP reuses it
        // when it is already on top instead of stacking a new instance.
        Intent notifIntent = new Intent(this, com.prinevik.app.MainActivity.class);
        notifIntent.setAction(Intent.ACTION_MAIN);
        notifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions, and
        // UPDATE_CURRENT refreshes any existing intent with request code 0.
        PendingIntent sessionActivityPi = PendingIntent.getActivity(
            this, 0, notifIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The callback decides which commands each controller gets; the fixed id names this single
        // session.
        mediaSession = new MediaSession.Builder(this, player)
            .setCallback(new SessionCallback(this))
            .setId("prinevik-session")
            .setSessionActivity(sessionActivityPi)
            .build();

        // Register custom "next track" button — handled in onCustomCommand.
        SessionCommand nextCmd = new SessionCommand(CUSTOM_CMD_NEXT, new Bundle());
        // Notification button that sends CUSTOM_CMD_NEXT; onConnect grants that command only to
        // trusted controllers, and onCustomCommand rejects it from any other controller.
        CommandButton nextButton = new CommandButton.Builder()
            .setSessionCommand(nextCmd)
            .setIconResId(R.drawable.ic_skip_next)
            .setDisplayName(getString(R.string.action_next))
            .build();
        // Replaces the session's custom layout with just the next button.
        mediaSession.setCustomLayout(ImmutableList.of(nextButton));
    }

    @Nullable
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session; which commands it may use is decided later in
        // onConnect.
        return mediaSession;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, so it is checked before its
        // action is read.
        if (intent != null && ACTION_SLEEP_TIMER_FIRED.equals(intent.getAction())) {
            // The pause runs only when InternalIntentAuth.isValid accepts the intent; otherwise
            // the request is logged and dropped.
            if (InternalIntentAuth.isValid(this, intent)) {
                onSleepTimerFired();
            } else {
                android.util.Log.w(TAG, "Ignoring untrusted sleep timer service intent");
            }
        }
        // The superclass still handles every intent, including media button intents, whether or
        // not it was the sleep action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(@Nullable Intent rootIntent) {
        // Release bg quality player on app swipe-away
        releaseBgQualityPlayer();
        // Local copy so the null check and the item count read the same instance.
        ExoPlayer p = player;
        // The service stops itself on swipe-away only when nothing is loaded; with media loaded it
        // keeps running so playback can continue in the background.
        if (p == null || p.getMediaItemCount() == 0) {
            stopSelf();
        }
        super.onTaskRemoved(rootIntent);
    }

    /** Release the background quality-switch player if it exists. */
    private void releaseBgQualityPlayer() {
        // Removing the listener before release keeps its callbacks from running on a player that
        // is being torn down, and the fields are cleared so no later code touches the released
        // instance.
        ExoPlayer bgp = bgQualityPlayer;
        if (bgp == null) return;
        if (bgQualityListener != null) bgp.removeListener(bgQualityListener);
        // Exceptions during release are swallowed so teardown always reaches the field reset.
        try { bgp.release(); } catch (Exception ignored) {}
        bgQualityPlayer = null;
        bgQualityListener = null;
    }

    @Override
    public void onDestroy() {
        // Cancel pending delayed releases and force-release old player instances.
        qualityReleaseHandler.removeCallbacksAndMessages(null);
        for (ExoPlayer oldP : pendingOldPlayerReleases) {
            try { oldP.release(); } catch (Exception ignored) {}
        }
        pendingOldPlayerReleases.clear();

        // Cancels the alarm so it cannot pause a player after the service is gone.
        cancelSleepTimer();
        releaseBgQualityPlayer();
        ExoPlayer p = player;
        // The listener is removed before the session and player are released, so their shutdown
        // cannot fire next-track or error broadcasts.
        if (p != null) p.removeListener(playerListener);
        // The session, which wraps the player, is released before the player itself.
        if (mediaSession != null) {
            try { mediaSession.release(); } catch (Exception ignored) {}
            mediaSession = null;
        }
        if (p != null) { try { p.release(); } catch (Exception ignored) {} player = null; }
        // Cleared last, after every resource is released, so the activity stops reaching this
        // instance.
        running = null;
        super.onDestroy();
    }

    // ── Autoplay next track ────────────────────────────────────────────────
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // Only the ENDED state matters here; other state changes are ignored.
            if (state == Player.STATE_ENDED) {
                ExoPlayer p = player;
                if (p == null) return;
                // Try to load the next track directly without MainActivity
                PendingNextItem pending = pendingNextItem;
                // Clearing the cache before playing means a repeated ENDED callback or a later
                // next command cannot start the same item twice.
                pendingNextItem = null; // consume immediately to avoid double-trigger
                if (pending != null && pending.item != null) {
                    playPendingNextItem(pending);
                } else {
                    // No pending item cached — fall back to broadcast
                    Intent intent = new Intent(ACTION_NEXT_TRACK);
                    intent.setPackage(getPackageName());
                    InternalIntentAuth.put(PlaybackService.this, intent);
                    sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            ExoPlayer p = player;
            if (p == null) return;
            // Bad HTTP status and file-not-found always count as an expired stream. An unspecified
            // IO error counts only when its message matches a keyword; for example, a message of
            // "Malformed container" lower-cases to "malformed container", matches, and takes the
            // expiry path. Every other error code is reported as a plain playback error.
            int code = error.errorCode;
            boolean isUrlExpired = (code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                || (code == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
                || (code == PlaybackException.ERROR_CODE_IO_UNSPECIFIED && isLikelyRecoverablePlaybackError(error));
            if (isUrlExpired) {
                android.util.Log.w(TAG, "stream expired — broadcasting refresh", error);
                Intent intent = new Intent(ACTION_STREAM_EXPIRED);
                intent.setPackage(getPackageName());
                InternalIntentAuth.put(PlaybackService.this, intent);
                // Attach current ExoPlayer position so the receiver can resume
                // the refreshed stream from the same point.
                if (player != null) {
                    // Position in milliseconds on the primary player at the time of failure.
                    intent.putExtra(EXTRA_POSITION_MS, player.getCurrentPosition());
                }
                sendBroadcast(intent);
            } else {
                android.util.Log.w(TAG, "playback error (code=" + code + ")", error);
                Intent intent = new Intent(ACTION_PLAYBACK_ERROR);
                intent.setPackage(getPackageName());
                InternalIntentAuth.put(PlaybackService.this, intent);
                // Extras carry the raw code and the exception message, which may be null.
                intent.putExtra("error_code", code);
                intent.putExtra("error_message", error.getMessage());
                sendBroadcast(intent);
            }
        }

        private boolean isLikelyRecoverablePlaybackError(PlaybackException error) {
            // Error code 0 and a missing message both rule out the keyword match.
            if (error == null || error.errorCode == 0) return false;
            String msg = error.getMessage();
            if (msg == null) return false;
            // Lower-casing with Locale.US keeps the keyword match stable whatever the device
            // language, which matters for locales with different case rules.
            String lower = msg.toLowerCase(java.util.Locale.US);
            return lower.contains("malformed")
                || lower.contains("parsing")
                || lower.contains("container")
                || lower.contains("moov")
                || lower.contains("fragment");
        }
    };

    /**
     * Private because only the notification button and the trust-checked onConnect use it.
     */
    private static final String CUSTOM_CMD_NEXT = "prinevik.cmd.next";

    /** Start the next queued track and optionally merge a companion audio stream. */
    private void playPendingNextItem(PendingNextItem pending) {
        // Nothing happens without a queued item and a live primary player.
        if (pending == null || pending.item == null || player == null) return;
        ExoPlayer p = player;
        // Stops the player, moving it to idle, before the whole playlist is replaced by a single
        // source.
        p.stop();
        // A non-empty audio URL is played in parallel with the video through MergingMediaSource;
        // if the merge constructor throws, the video plays alone.
        if (pending.audioUrl != null && !pending.audioUrl.isEmpty()) {
            DefaultDataSource.Factory dsf = new DefaultDataSource.Factory(this);
            MediaSource videoSrc = new ProgressiveMediaSource.Factory(dsf)
                .createMediaSource(pending.item);
            MediaSource audioSrc = new ProgressiveMediaSource.Factory(dsf)
                .createMediaSource(new MediaItem.Builder().setUri(pending.audioUrl).build());
            MediaSource merged;
            try {
                merged = new MergingMediaSource(videoSrc, audioSrc);
            } catch (Throwable t) {
                android.util.Log.w("PrineVik", "QUEUE: merge failed, video-only", t);
                merged = videoSrc;
            }
            player.setMediaSource(merged);
        } else {
            // Without companion audio the plain item is set, which starts from the item's default
            // position.
            player.setMediaItem(pending.item);
        }
        // Prepare and play run unconditionally, so a skip always starts playback.
        player.prepare();
        player.play();
    }

    /**
     * Reduces a URL for log output. When both scheme and host parse, only scheme, host and path
     * are kept, dropping the query and fragment. Otherwise the string is cut at the first '?' or,
     * if there is none, the first '&'. The q > 0 check keeps a string that starts with '?' whole.
     * Any result over 180 characters is cut to 180 plus "...", so a 200-character path logs as 183
     * characters.
     */
    private static String safeDebugUrl(String value) {
        if (value == null) return "null";
        try {
            android.net.Uri uri = android.net.Uri.parse(value);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (scheme != null && host != null) {
                String path = uri.getPath();
                String safe = scheme + "://" + host + (path != null ? path : "");
                return safe.length() > 180 ? safe.substring(0, 180) + "..." : safe;
            }
        } catch (Throwable ignored) {}
        // Fallback used when parsing throws or the URI has no scheme or host.
        int q = value.indexOf('?');
        if (q < 0) q = value.indexOf('&');
        String safe = q > 0 ? value.substring(0, q) : value;
        return safe.length() > 180 ? safe.substring(0, 180) + "..." : safe;
    }

    // ── SessionCallback ───────────────────────────────────────────────────
    public static final String CUSTOM_CMD_SET_NEXT = "prinevik.cmd.set_next";
    /**
     * Custom command actions: trusted controllers are granted them in onConnect and each one is
     * dispatched in onCustomCommand.
     */
    public static final String CUSTOM_CMD_SET_MEDIA_AT_POS = "prinevik.cmd.set_media_at_pos";
    public static final String CUSTOM_CMD_SET_AUDIO = "prinevik.cmd.set_audio";
    public static final String CUSTOM_CMD_SWITCH_QUALITY = "prinevik.cmd.switch_quality";
    /**
     * Its arguments are a "quality_switch_generation" int and a "surface" Surface parcelable.
     */
    public static final String CUSTOM_CMD_QUALITY_SURFACE_READY = "prinevik.cmd.quality_surface_ready";

    /**
     * Static nested class holding an explicit service reference, through which it reads and swaps
     * the service's private player fields.
     */
    private static class SessionCallback implements MediaSession.Callback {

        private final PlaybackService service;

        SessionCallback(PlaybackService service) {
            this.service = service;
        }

        /**
         * Trust holds only for this app's own package, the "android" platform package, or a
         * package whose signing certificates match this app's; a null controller or package name
         * is never trusted.
         */
        private boolean isTrustedController(MediaSession.ControllerInfo controllerInfo) {
            if (controllerInfo == null || controllerInfo.getPackageName() == null) {
                return false;
            }
            String pkg = controllerInfo.getPackageName();
            if (service.getPackageName().equals(pkg)) {
                return true;
            }
            if ("android".equals(pkg)) {
                // Framework-owned internal controller used by the platform.
                return true;
            }
            PackageManager pm = service.getPackageManager();
            if (pm == null) {
                return false;
            }
            // checkSignatures returns SIGNATURE_MATCH only when both packages are signed with the
            // same certificates.
            return pm.checkSignatures(service.getPackageName(), pkg)
                == PackageManager.SIGNATURE_MATCH;
        }

        @Override
        public MediaSession.ConnectionResult onConnect(
                MediaSession session,
                MediaSession.ControllerInfo controller) {
            // Only the packages accepted above get the prinevik custom commands and the full player
            // command set.
            boolean trusted = isTrustedController(controller);
            // Trusted controllers get the default session commands plus all six custom commands;
            // every other controller gets only the defaults, so no custom command is available to
            // it.
            SessionCommands allowedCommands = trusted
                ? MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                    .add(new SessionCommand(CUSTOM_CMD_NEXT, new Bundle()))
                    .add(new SessionCommand(CUSTOM_CMD_SET_NEXT, new Bundle()))
                    .add(new SessionCommand(CUSTOM_CMD_SET_AUDIO, new Bundle()))
                    .add(new SessionCommand(CUSTOM_CMD_SET_MEDIA_AT_POS, new Bundle()))
                    .add(new SessionCommand(CUSTOM_CMD_SWITCH_QUALITY, new Bundle()))
                    .add(new SessionCommand(CUSTOM_CMD_QUALITY_SURFACE_READY, new Bundle()))
                    .build()
                : MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS;

            // Untrusted controllers get a fixed subset: play, pause, stop, seeking, skipping to
            // the next item, reading the item, timeline, metadata and audio attributes, and
            // reading or setting volume. Playlist changes are not included.
            Player.Commands playerCommands = trusted
                ? MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                : new Player.Commands.Builder()
                    .add(Player.COMMAND_PLAY_PAUSE)
                    .add(Player.COMMAND_STOP)
                    .add(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
                    .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                    .add(Player.COMMAND_SEEK_FORWARD)
                    .add(Player.COMMAND_SEEK_BACK)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                    .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
                    .add(Player.COMMAND_GET_TIMELINE)
                    .add(Player.COMMAND_GET_METADATA)
                    .add(Player.COMMAND_GET_AUDIO_ATTRIBUTES)
                    .add(Player.COMMAND_GET_VOLUME)
                    .add(Player.COMMAND_SET_VOLUME)
                    .build();

            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(allowedCommands)
                .setAvailablePlayerCommands(playerCommands)
                .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session,
                MediaSession.ControllerInfo controller,
                SessionCommand command,
                Bundle args) {
            // Checked again per command, so a controller that is not trusted gets
            // PERMISSION_DENIED even if it sends a custom action directly.
            if (!isTrustedController(controller)) {
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
            }

            String action = command.customAction;

            // Set the video+audio merged stream (builds MergingMediaSource)
            if (CUSTOM_CMD_SET_AUDIO.equals(action)) {
                String videoUri = args.getString(EXTRA_VIDEO_URI);
                String audioUri = args.getString(EXTRA_AUDIO_URI);
                int position = args.getInt(EXTRA_VIDEO_POSITION, 0);
                String nextTitle   = args.getString(EXTRA_NEXT_TITLE);
                String nextArtist  = args.getString(EXTRA_NEXT_ARTIST);
                String nextThumb   = args.getString(EXTRA_NEXT_THUMB);
                String nextSrcUrl  = args.getString(EXTRA_NEXT_SOURCE_URL);
                // URLs pass through safeDebugUrl so query strings are not written to the log.
                android.util.Log.d("PrineVik", "SET_AUDIO: video=" + safeDebugUrl(videoUri) + " audio=" + safeDebugUrl(audioUri) + " pos=" + position + " player=" + (service.player != null));
                boolean noAutoplay = args.getBoolean(EXTRA_NO_AUTOPLAY, false);
                // Both URIs and a live player are required; otherwise the command is only logged,
                // and it still reports success.
                if (service.player != null && videoUri != null && audioUri != null) {
                    // Build media items for video + audio
                    DefaultDataSource.Factory dsf = new DefaultDataSource.Factory(service);

                    // Build video MediaItem with metadata so the notification
                    // can show the track's thumbnail and title.
                    androidx.media3.common.MediaMetadata.Builder metaBuilder =
                        new androidx.media3.common.MediaMetadata.Builder();
                    // The metadata lets the notification show the title, artist and artwork of the
                    // item now playing.
                    if (nextTitle != null) metaBuilder.setTitle(nextTitle);
                    if (nextArtist != null) metaBuilder.setArtist(nextArtist);
                    if (nextThumb != null && !nextThumb.isEmpty()) {
                        metaBuilder.setArtworkUri(android.net.Uri.parse(nextThumb));
                    }
                    MediaItem.Builder mediaItemBuilder = new MediaItem.Builder()
                        .setUri(videoUri)
                        .setMediaMetadata(metaBuilder.build());
                    // A non-empty source URL becomes the media id, as in set_next.
                    if (nextSrcUrl != null && !nextSrcUrl.isEmpty()) {
                        mediaItemBuilder.setMediaId(nextSrcUrl);
                    }
                    MediaItem videoItem = mediaItemBuilder.build();
                    MediaSource videoSrc = new ProgressiveMediaSource.Factory(dsf)
                        .createMediaSource(videoItem);

                    // Build audio MediaItem
                    MediaItem audioItem = new MediaItem.Builder().setUri(audioUri).build();
                    MediaSource audioSrc = new ProgressiveMediaSource.Factory(dsf)
                        .createMediaSource(audioItem);

                    // Merge streams
                    MediaSource merged;
                    try {
                        merged = new MergingMediaSource(videoSrc, audioSrc);
                    } catch (Throwable t) {
                        android.util.Log.w("PrineVik", "SET_AUDIO: merge failed, video-only", t);
                        merged = videoSrc;
                    }
                    // With resetPosition false the player keeps its current position on the new
                    // source, so when no position is sent playback continues from the old source's
                    // position instead of the start.
                    service.player.setMediaSource(merged, false);
                    service.player.prepare();
                    // The seek happens after prepare, and only for a positive position.
                    if (position > 0) service.player.seekTo(position);
                    if (!noAutoplay) service.player.play();
                    android.util.Log.d("PrineVik", "SET_AUDIO: MergingMediaSource set OK" + (noAutoplay ? " (no autoplay)" : ""));
                } else {
                    android.util.Log.w("PrineVik", "SET_AUDIO: skipped - player=" + (service.player != null) + " video=" + (videoUri != null) + " audio=" + (audioUri != null));
                }
                // Reports success even when the command was skipped for missing inputs.
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }

            // Replace the primary player's media item with a video-only URL,
            // paused, at the given position.
            if (CUSTOM_CMD_SET_MEDIA_AT_POS.equals(action)) {
                // The position uses the same int millisecond key and default 0 as set_audio.
                String videoUrl = args.getString(EXTRA_VIDEO_URI);
                int position = args.getInt(EXTRA_VIDEO_POSITION, 0);
                if (service.player != null && videoUrl != null) {
                    MediaItem item = new MediaItem.Builder().setUri(videoUrl).build();
                    // Paused before the swap, so the replaced item does not start playing.
                    service.player.setPlayWhenReady(false);
                    // With items present only index 0 is replaced, leaving the rest of the
                    // playlist alone; an empty player gets the item set fresh.
                    if (service.player.getMediaItemCount() > 0) {
                        service.player.replaceMediaItem(0, item);
                    } else {
                        service.player.setMediaItem(item);
                    }
                    if (position > 0) service.player.seekTo(position);
                }
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }

            // Load the requested quality in a muted background player while the
            // primary keeps playing; the session swap happens on surface-ready.
            // Discards any pending bg player — a new quality switch supersedes
            // any in-flight swap from the previous switch.
            if (CUSTOM_CMD_SWITCH_QUALITY.equals(action)) {
                String freshUrl = args.getString(EXTRA_VIDEO_URI);
                String freshAudioUrl = args.getString(EXTRA_AUDIO_URI);
                int position = args.getInt(EXTRA_VIDEO_POSITION, 0);

                // A quality switch needs a live primary player and a new video URL; otherwise
                // nothing changes and success is still returned.
                if (service.player != null && freshUrl != null) {
                    // Discard any existing bg player
                    if (service.bgQualityPlayer != null) {
                        // The old background player's listener is removed first, so releasing it
                        // cannot run its error cleanup against the fields being reset.
                        if (service.bgQualityListener != null) {
                            service.bgQualityPlayer.removeListener(service.bgQualityListener);
                        }
                        try { service.bgQualityPlayer.release(); } catch (Exception ignored) {}
                        service.bgQualityPlayer = null;
                        service.bgQualityListener = null;
                    }

                    // Create a SECOND ExoPlayer without audio focus handling
                    // that loads the new quality stream while the primary
                    // keeps playing.
                    AudioAttributes audioAttrs = new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                        .setUsage(C.USAGE_MEDIA)
                        .build();
                    // Built with handleAudioFocus false so it does not take focus from the playing
                    // primary, and muted so its audio never mixes in during preparation.
                    service.bgQualityPlayer = new ExoPlayer.Builder(service)
                        .setAudioAttributes(audioAttrs, /* handleAudioFocus= */ false)
                        .build();
                    service.bgQualityPlayer.setVolume(0);

                    DefaultDataSource.Factory dsf = new DefaultDataSource.Factory(service);
                    MediaSource src;
                    // A non-empty audio URL is merged with the video, falling back to video only
                    // if the merge throws; otherwise a plain video source is used.
                    if (freshAudioUrl != null && !freshAudioUrl.isEmpty()) {
                        MediaItem vidItem = new MediaItem.Builder().setUri(freshUrl).build();
                        MediaSource vidSrc = new ProgressiveMediaSource.Factory(dsf)
                            .createMediaSource(vidItem);
                        MediaItem aItem = new MediaItem.Builder().setUri(freshAudioUrl).build();
                        MediaSource aSrc = new ProgressiveMediaSource.Factory(dsf)
                            .createMediaSource(aItem);
                        try {
                            src = new MergingMediaSource(vidSrc, aSrc);
                        } catch (Throwable t) {
                            android.util.Log.w("PrineVik", "BG_QUALITY: merge failed, video-only", t);
                            src = vidSrc;
                        }
                    } else {
                        MediaItem item = new MediaItem.Builder().setUri(freshUrl).build();
                        src = new ProgressiveMediaSource.Factory(dsf).createMediaSource(item);
                    }

                    // It is prepared at the requested position while the primary keeps playing.
                    service.bgQualityPlayer.setMediaSource(src, /* resetPosition= */ false);
                    service.bgQualityPlayer.prepare();
                    if (position > 0) service.bgQualityPlayer.seekTo(position);
                    // Bump generation — surface-ready commands from a previous
                    // switch will be discarded
                    final int thisGen = ++service.qualitySwitchGeneration;

                    // Capture this bg player so its callbacks only act on it,
                    // even if a later switch replaces the field.
                    final ExoPlayer capturedBgPlayer = service.bgQualityPlayer;
                    service.bgQualityListener = new Player.Listener() {
                        @Override
                        public void onPlaybackStateChanged(int s) {
                            // READY can be reached more than once, for example after rebuffering,
                            // and each time the same generation is broadcast again.
                            if (s == Player.STATE_READY && capturedBgPlayer != null) {
                                // Signal that the bg player is ready for the
                                // surface handoff via QUALITY_BG_READY intent.
                                Intent readyIntent = new Intent(ACTION_QUALITY_BG_READY);
                                readyIntent.setPackage(service.getPackageName());
                                readyIntent.putExtra("quality_switch_generation", thisGen);
                                service.sendBroadcast(readyIntent);
                                android.util.Log.d("PrineVik",
                                    "SWITCH_QUALITY: bg player ready, broadcast sent");
                            }
                        }
                        @Override
                        public void onPlayerError(PlaybackException error) {
                            android.util.Log.w("PrineVik",
                                "SWITCH_QUALITY: bg player error", error);
                            // Clean up bg player on error — remove self first.
                            capturedBgPlayer.removeListener(this);
                            try { capturedBgPlayer.release(); } catch (Exception ignored) {}
                            if (service.bgQualityPlayer == capturedBgPlayer) {
                                service.bgQualityPlayer = null;
                                service.bgQualityListener = null;
                            }
                        }
                    };
                    // Attached after the generation bump, so the first ready broadcast already
                    // carries thisGen.
                    service.bgQualityPlayer.addListener(service.bgQualityListener);
                    android.util.Log.d("PrineVik",
                        "SWITCH_QUALITY: bg player preparing, old player still playing");
                }
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }

            // ── Quality-switch surface handoff ──────────────────────────
            // Carries the new Surface; swaps the session to the bg player.
            if (CUSTOM_CMD_QUALITY_SURFACE_READY.equals(action)) {
                // ── Generation guard ─────────────────────────────────────────────
                // Reject surface-ready calls for superseded switches.  During
                // rapid-fire switches, only the LAST one proceeds.
                int gen = args.getInt("quality_switch_generation", -1);
                // A missing generation reads as -1 and skips the guard; a stale value such as 2
                // while the counter is 3 returns early with success and changes nothing.
                if (gen >= 0 && gen != service.qualitySwitchGeneration) {
                    android.util.Log.d("PrineVik", "SWITCH_QUALITY: stale surface-ready (gen=" + gen
                        + " expected=" + service.qualitySwitchGeneration + "), ignoring");
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                }
                // The swap needs a prepared background player, the session and a primary player;
                // otherwise the command succeeds without effect.
                if (service.bgQualityPlayer != null && service.mediaSession != null
                        && service.player != null) {
                    // The old player kept playing while the background player prepared, so its
                    // current position is taken now and the new player is moved to it.
                    long pos = service.player.getCurrentPosition();
                    ExoPlayer newPlayer = service.bgQualityPlayer;

                    // The typed getParcelable overload exists from API 33; older versions use the
                    // untyped call and a cast.
                    Surface newSurface = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? args.getParcelable("surface", Surface.class)
                        : (Surface) args.getParcelable("surface");

                    // Clear bg player refs
                    Player.Listener cl = service.bgQualityListener;
                    // The fields are cleared and the listener removed before the swap, so a later
                    // switch or error callback cannot release the player that is about to become
                    // primary.
                    service.bgQualityPlayer = null;
                    service.bgQualityListener = null;
                    if (cl != null) newPlayer.removeListener(cl);

                    // Configure the new player: position, surface, full volume
                    // and audio focus handling.
                    if (pos > 0) newPlayer.seekTo(pos);
                    if (newSurface != null) newPlayer.setVideoSurface(newSurface);
                    // Restores full volume, audio focus handling and noisy handling, which the
                    // background player was built without.
                    newPlayer.setVolume(1f);
                    newPlayer.setAudioAttributes(
                        new AudioAttributes.Builder()
                            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                            .setUsage(C.USAGE_MEDIA)
                            .build(),
                        true);
                    newPlayer.setHandleAudioBecomingNoisy(true);

                    ExoPlayer oldPlayer = service.player;

                    // Session swap to the new player.
                    service.mediaSession.setPlayer(newPlayer);
                    service.player = newPlayer;
                    // The shared listener moves with the swap, so autoplay and error reporting
                    // follow the active player.
                    newPlayer.addListener(service.playerListener);

                    // Remove playerListener from OLD player so its STATE_ENDED
                    // callback cannot trigger pendingNextItem fallback playback.
                    oldPlayer.removeListener(service.playerListener);

                    // Detach surface + silence OLD immediately.
                    try { oldPlayer.clearVideoSurface(); } catch (Exception ignored) {}
                    try { oldPlayer.setVolume(0f); } catch (Exception ignored) {}

                    // Capture post-swap player so the cleanup closure can
                    // verify it is not releasing the active player.
                    final ExoPlayer postSwapPlayer = service.player;

                    // Track this old player so onDestroy can force-release
                    // it if the service dies before the delayed release fires.
                    service.pendingOldPlayerReleases.add(oldPlayer);

                    // Release old player after a short delay.
                    service.qualityReleaseHandler.postDelayed(() -> {
                        service.pendingOldPlayerReleases.remove(oldPlayer);
                        if (oldPlayer != null && oldPlayer != postSwapPlayer
                                && oldPlayer != service.player) {
                            try { oldPlayer.release(); } catch (Exception ignored) {}
                        }
                    }, 150);

                    android.util.Log.d("PrineVik", "SWITCH_QUALITY: session swapped, "
                        + "old player releasing in 500ms");
                }
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }

            // Overwrites any earlier cached item; a missing or empty stream URL clears the cache
            // instead.
            if (CUSTOM_CMD_SET_NEXT.equals(action)) {
                String uri = args.getString(EXTRA_NEXT_STREAM_URL);
                if (uri != null && !uri.isEmpty()) {
                    androidx.media3.common.MediaMetadata.Builder metaBuilder =
                        new androidx.media3.common.MediaMetadata.Builder();
                    String nextTitle   = args.getString(EXTRA_NEXT_TITLE);
                    String nextArtist  = args.getString(EXTRA_NEXT_ARTIST);
                    String nextThumb   = args.getString(EXTRA_NEXT_THUMB);
                    String nextSrcUrl  = args.getString(EXTRA_NEXT_SOURCE_URL);
                    String nextAudioUrl = args.getString(EXTRA_NEXT_AUDIO_URL);
                    if (nextTitle != null) metaBuilder.setTitle(nextTitle);
                    if (nextArtist != null) metaBuilder.setArtist(nextArtist);
                    if (nextThumb != null && !nextThumb.isEmpty()) {
                        metaBuilder.setArtworkUri(android.net.Uri.parse(nextThumb));
                    }
                    MediaItem.Builder itemBuilder = new MediaItem.Builder()
                        .setUri(uri)
                        .setMediaMetadata(metaBuilder.build());
                    if (nextSrcUrl != null && !nextSrcUrl.isEmpty()) {
                        itemBuilder.setMediaId(nextSrcUrl);
                    }
                    // The audio URL may be null here; the constructor turns that into the empty
                    // string.
                    service.pendingNextItem = new PendingNextItem(itemBuilder.build(), nextAudioUrl);
                } else {
                    service.pendingNextItem = null;
                }
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }

            // Consumes the cache before deciding, so the same item is never played twice.
            if (CUSTOM_CMD_NEXT.equals(action)) {
                PendingNextItem pending = service.pendingNextItem;
                service.pendingNextItem = null;

                if (pending != null && pending.item != null && service.player != null) {
                    // Fast path: play the cached next item directly.
                    service.playPendingNextItem(pending);
                    return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
                }

                // Slow path: nothing cached — broadcast to Activity
                Intent intent = new Intent(ACTION_NEXT_TRACK);
                intent.setPackage(service.getPackageName());
                InternalIntentAuth.put(service, intent);
                service.sendBroadcast(intent);
                return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
            }
            // Any other action reports NOT_SUPPORTED.
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
    }

    // ── Sleep timer ───────────────────────────────────────────────────────

    private static final int SLEEP_ALARM_REQUEST = 4101;

    /**
     * The existing alarm is cancelled first, so at most one sleep alarm exists and a delay of zero
     * or less just cancels. The trigger uses elapsed realtime, which keeps counting while the
     * device sleeps, and is never less than 50 ms ahead; a 10 ms delay is raised to 50 ms. Without
     * exact-alarm permission on Android 12 and later an inexact alarm is set.
     */
    void scheduleSleepTimer(long delayMs) {
        cancelSleepTimer();
        if (delayMs <= 0) return;
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        long triggerAt = android.os.SystemClock.elapsedRealtime() + delayMs;
        if (triggerAt <= android.os.SystemClock.elapsedRealtime() + 50) {
            triggerAt = android.os.SystemClock.elapsedRealtime() + 50;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, sleepPendingIntent());
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                triggerAt, sleepPendingIntent());
        }
    }

    /**
     * Cancel finds the alarm by an equal PendingIntent: same request code, component and action,
     * with extras ignored.
     */
    void cancelSleepTimer() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (am == null) return;
        am.cancel(sleepPendingIntent());
    }

    /**
     * The fixed request code makes scheduling and cancelling refer to the same PendingIntent, and
     * UPDATE_CURRENT refreshes the extras added by InternalIntentAuth.put.
     */
    private PendingIntent sleepPendingIntent() {
        Intent intent = new Intent(this, SleepTimerReceiver.class);
        intent.setAction(ACTION_SLEEP_TIMER_FIRED);
        InternalIntentAuth.put(this, intent);
        return PendingIntent.getBroadcast(this, SLEEP_ALARM_REQUEST, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Pauses when playing or when playback is merely requested, such as while buffering; the
     * loaded media and position are kept.
     */
    void onSleepTimerFired() {
        ExoPlayer p = player;
        if (p != null && (p.isPlaying() || p.getPlayWhenReady())) {
            p.pause();
        }
    }
}
