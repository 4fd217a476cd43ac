/*
 * Plays one playlist as a started and bound service on the main thread. Action intents reach
 * onStartCommand to play, pause, stop or step through the list. For each track, startTrack builds
 * a fresh MediaPlayer and prepares it asynchronously, and onPrepared, onCompletion and onError
 * move the state on from there. Every state change goes through setState, which broadcasts it,
 * mirrors it into the playlist and moves the foreground notification. An auto-play for a list the
 * service does not hold yet waits in the pending fields until a playlist manager reports, through
 * the static hooks, that the list is loaded or expanded.
 */
package com.bravenix.india.momohabbatein;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind it (any intent gets the
 * binder) and start it with the action intents; it answers with local broadcasts. Bundled assets
 * are read from the playlist's folder, remote tracks from the audio cache when fully cached and
 * otherwise from their URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The names are sent in the STATE extra and read back with valueOf. */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String PREFIX = "com.bravenix.india.momohabbatein.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";

    /** The cache file both screens make current in AudioCacheService. */
    static final String CACHE_FILE = "audio_cache.dat";
    /**
     * The channel is created in onCreate on O and later. The one notification id is shared by
     * startForeground and the paused notify, so a single notification is replaced each time.
     */
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The created instance, for the static hooks the managers call on their worker threads. */
    private static volatile AudioService instance;

    /** Where the next prepared track starts, in ms; used once, then reset to 0. */
    public int startPosition;
    private boolean resumePlayback;

    /**
     * Bound to the main looper: the static hooks post through it, so the pending fields and the
     * player are only touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by startTrack: true when a non-asset track has no usable cached file and plays from its
     * URL.
     */
    private boolean streaming;

    // An auto-play request for a list the service does not hold yet.
    private String pendingPlaylistId;
    /**
     * -1 stands for the first track, as it does in play.
     */
    private int pendingIndex = -1;
    private String pendingTitle;
    /**
     * Sent once more by onPlaylistExpanded, which clears it when it does.
     */
    private PendingIntent pendingLoad;

    /**
     * Called by a playlist manager after it loaded a fresh list, before it broadcasts it. A
     * pending auto-play for that list is started with it.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // instance is read once; it is null before onCreate and after onDestroy, and then the call
        // does nothing.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // takePending ignores a list whose id does not match the pending one.
                    service.takePending(loaded);
                }
            });
        }
    }

    /**
     * Called by a playlist manager with the list as it was before expanding, before it saves the
     * expanded list. A pending auto-play for that list has its load sent once more: that LOAD,
     * queued after the save, finds the file, and onPlaylistLoaded starts the track.
     */
    public static void onPlaylistExpanded(final Playlist unexpanded) {
        final AudioService service = instance;
        if (service != null && unexpanded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    PendingIntent load = service.pendingLoad;
                    if (load != null && service.pendingPlaylistId != null
                            && service.pendingPlaylistId.equals(unexpanded.id)) {
                        // Cleared before sending, so each pending auto-play resends its load only
                        // once; a cancelled intent drops the pending auto-play.
                        service.pendingLoad = null;
                        try {
                            load.send();
                        } catch (PendingIntent.CanceledException e) {
                            service.pendingPlaylistId = null;
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // restarting the service with a null intent after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // A track starts only when previous or next returns true; otherwise nothing changes.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem(), null);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem(), null);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so the static hooks stop posting to a service that is going away.
        instance = null;
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * A PLAY that names a list the service does not hold (an auto-play after a download) first
     * has that list loaded through its PendingIntent; onPlaylistLoaded or setPlaylist then plays
     * it, or onPlaylistExpanded loads it again once a missing list is expanded and saved.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // With no id, or the id of the list already held, the track plays straight from the held
        // list.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // With no load intent for a list the service does not hold, the request is dropped.
            if (load != null) {
                // A newer request replaces any earlier pending one; only the last one survives.
                pendingPlaylistId = id;
                pendingIndex = index;
                pendingTitle = title;
                pendingLoad = load;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            }
            return;
        }
        play(index, title);
    }

    private void takePending(Playlist p) {
        // Resets startPosition, so a position kept from an earlier track is not applied to this
        // one.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(p.id)) {
            pendingPlaylistId = null;
            playlist = p;
            startPosition = 0;
            play(pendingIndex, pendingTitle);
        }
    }

    /**
     * Plays the list's track at index (-1: the first). The track already playing goes on, and a
     * paused one resumes.
     */
    private void play(int index, String title) {
        if (playlist == null) {
            return;
        }
        // Example: a PLAY without TRACK_INDEX yields -1 and plays index 0. An index the list
        // cannot resolve leaves everything unchanged.
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The index is made current before the same-track check, so the list points at it even
        // when the track just goes on.
        playlist.setCurrentIndex(index);
        // While Preparing, a request for the same track returns and lets preparation finish; only
        // Paused resumes.
        if (state != State.Stopped && item.isSameAs(currentItem)) {
            if (state == State.Paused) {
                player.start();
                setState(State.Playing);
            }
            return;
        }
        startTrack(item, title);
    }

    private void startTrack(AudioItem item, String title) {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = item;
        nowPlayingText = title != null && title.length() > 0 ? title : textOf(item);
        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                // Example: folder "pl" and uri "a.mp3" open the asset "pl/a.mp3"; with no folder,
                // the uri itself is the asset name.
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                String path = cachedFile(item.uri);
                streaming = path == null;
                mp.setDataSource(streaming ? item.uri : path);
            }
            player = mp;
            setState(State.Preparing);
            // These broadcasts go out before prepareAsync, so receivers learn of the track before
            // onPrepared can report Playing.
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                    .putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure to open the track or set its source releases the new player and reports
            // the track as unplayable.
            player = null;
            mp.release();
            fail();
        }
    }

    /** The fully cached file of a remote track, or null to play its URL. */
    private static String cachedFile(String uri) {
        // A cached file is used only when the map registered as CACHE_FILE marks the uri fully
        // cached and the file is still on disk; otherwise null sends playback to the URL.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getFilePath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private static String textOf(AudioItem item) {
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // The position is kept only when resume is on and a track was prepared; stopSelf then ends
        // the service unless a client is still bound.
        if (resumePlayback && isPrepared()) {
            startPosition = player.getCurrentPosition();
        }
        releasePlayer();
        setState(State.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        stopSelf();
    }

    /** Stops and reports the current track as unplayable. */
    private void fail() {
        // The message uses the current track text; the ERROR broadcast follows the Stopped state
        // and the cleared text.
        String message = getString(R.string.unable_to_play, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A kept startPosition is applied once and cleared, so later tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /** The next track follows by the list's repeat mode; shuffling has already ordered the list. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When next returns false, playback stops and the service stops itself.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(playlist.getCurrentItem(), null);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the list, so whoever holds the Playlist sees the player's state.
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal()));
        // Stopped removes the notification; Paused leaves the foreground but keeps a notification
        // that can be swiped away; Preparing and Playing run in the foreground.
        if (newState == State.Stopped) {
            stopForeground(true);
        } else if (newState == State.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    /**
     * Shows the track and opens the screen that owns the list. While a track plays, AutoPlayTrack
     * names it, so a screen created again from here goes on with it.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setSmallIcon(state == State.Paused
                        ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setOngoing(state != State.Paused)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        if (playlist != null) {
            builder.setContentText(playlist.title);
            if (playlist.ownerClassName != null) {
                // AutoPlayTrack is -1 while paused and the current index otherwise; CLEAR_TOP with
                // SINGLE_TOP reuses a running instance of the screen instead of stacking a new
                // one.
                Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        .putExtra("AutoPlayTrack", state == State.Paused ? -1 : playlist.getCurrentIndex())
                        .putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose extras
                // are replaced on each rebuild.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets the default category, as the cache services' replies do.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands a list over; the track playing goes on. A pending auto-play for it starts now. */
    public void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (newPlaylist != null) {
            takePending(newPlaylist);
        }
    }

    /** With resume set, a stop keeps its position in startPosition for the next start. */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    /** The current track's text; the no_track text while stopped. */
    public String getNowPlayingText() {
        return state == State.Stopped ? getString(R.string.no_track) : nowPlayingText;
    }

    public boolean isPrepared() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** Playing over the network, not from an asset or a cached file. */
    public boolean isStreaming() {
        // False while paused or preparing, even for a network source.
        return isPlaying() && streaming;
    }

    /** In ms; -1 when no track is prepared or the player does not know it. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        if (isPrepared()) {
            // Ignored unless a track is prepared; the broadcast carries the requested ms, not the
            // position actually reached.
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a list the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * The action getters let bound clients build start intents without using the package-private
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
