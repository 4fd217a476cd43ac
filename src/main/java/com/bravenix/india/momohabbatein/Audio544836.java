package com.bravenix.india.momohabbatein;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every player control and the item-click and
 * context-menu listener for PlaylistAdapter rows, so the row and button paths all meet in the
 * methods of this class.
 */
public class Audio544836 extends AndromoActivity
                     implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                             PlaylistAdapter.ItemContextMenuListener {

    /**
     * Each of the four receivers is created and registered in onStart and unregistered and set
     * back to null in onStop; a null field therefore means the receiver is not registered, and
     * onStart uses that to avoid registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set from the cache binder when that connection is made; download, cancel, delete and reset
     * handlers call it directly when it is set and otherwise start AudioCacheService with an
     * intent carrying the same request.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still hold the last service reference while serviceBound is false.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The playlist shown in the list. It is swapped for the service's own instance when both are
     * the same playlist, and for the playlist manager's result after a load or an expand, so code
     * that keeps an older reference may be editing a list the screen no longer shows.
     */
    private Playlist playlist;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached for the given style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean ready = true;

    private int toolbarColor;
    /**
     * The pair remembers which sound action waits for a permission (1 ringtone, 2 notification, 3
     * alarm) and for which row, across the system permission prompt and the write-settings screen;
     * -1 in both means nothing is pending, and every decline, cancel and result path resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;

    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text put in the track-title view. It survives rotation through the saved state, and
     * several paths compare it with R.string.no_track to decide whether a new title may replace
     * it.
     */
    private String statusText;

    /**
     * Non-null from the first sync of a start until onStop cancels and clears it; since it is not
     * cleared when the task finishes, startCacheSync runs at most one sync per start.
     */
    private CacheSyncTask cacheTask;
    /**
     * The metadata load behind progress dialog 3; cancelling that dialog and onDestroy both cancel
     * it, and the load callbacks set it back to null.
     */
    private MetadataTask currentTask;
    /**
     * URI of the last live stream whose status page gave unusable values; isNewHtml compares a URI
     * with it so that stream skips the network next time. It is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * The trackInfo fields carry the info dialog's content from the metadata callbacks to
     * onPrepareDialog(2) and across rotation through the saved state; trackInfoItem is set while a
     * load is requested or running and cleared when it ends.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoYear;
    /**
     * Inflated once in onCreateDialog(2) and reused; onPrepareDialog(2) refills its views each
     * time the dialog is shown, and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    private AudioCacheApi audioCacheApi;

    /**
     * One Toast is reused by showToast, so a new shuffle or repeat message replaces the text of
     * the one still on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * These views are looked up lazily by the methods that use them; onStop sets seekBar and
     * trackTitleView back to null so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints for the player controls. applyThemeColor recomputes both; the shuffle and repeat
     * indicators are tinted with activeColor when their mode is on and inactiveColor when it is
     * off.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The toolbar refresh item, null before the menu is built or when the refresh entry was
     * removed; startRefreshAnimation falls back to setting startProgress while it is null.
     */
    private MenuItem refreshItem;

    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the connection arrives and
     * onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * True only for expandable playlists; onCreateOptionsMenu keeps the refresh entry only while
     * it is set. Saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh animation was asked for before refreshItem existed; onCreateOptionsMenu
     * starts the animation once the item is there. Saved across rotation.
     */
    private boolean startProgress;
    /**
     * True while dialog 2 is open; closing or cancelling it resets the flag, and it decides
     * whether onPrepareDialog(2) fills the view and whether the scroll position is saved.
     */
    boolean showingTrackInfo;
    private boolean retaining;
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Each flag gates both its context-menu entry and the matching case in onContextItemSelected,
     * which checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * -1 means not yet resolved; onCreate fills it with the app's accent color, and the share
     * paths pass it to AppColors.getLabel for the fallback text.
     */
    int themeColor = -1;

    /**
     * Toggled on each blink tick; the value decides whether the next tick shows or hides the
     * current-time view.
     */
    private boolean textBlinkVisible = false;

    /**
     * Created with the activity, so runnables posted from the metadata callbacks run on the thread
     * that owns the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Row from the start intent's AutoPlayTrack extra, -1 for none. It is played once, either when
     * the service connects or when refreshAdapter runs with a service present, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Built in onCreate; refreshAdapter attaches or updates the PlaylistAdapter, and several
     * handlers call notifyDataSetChanged on that adapter to redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Display rotation captured in onCreate, -1 when no display was returned.
     */
    private int rotation = -1;

    /**
     * Connection for AudioService, bound in onStart and again by playTrack when the service is not
     * bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference; the null checks below allow
            // for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Done before the playlist exchange below, so the controls first show whatever the
            // service is already playing for this playlist, or the idle state.
            updateSeekBar();
            if (audioService != null && isPlayingThisPlaylist()) {
                // A track of this playlist that is already paused makes the current time blink at
                // once, matching what the Paused broadcast does later.
                if (audioService.getState() == AudioService.State.Paused && blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with items is either adopted, when it is the same playlist,
                // or left alone; only an absent or empty service playlist is replaced by this
                // screen's list.
                if (servicePlaylist != null && servicePlaylist.getItemCount() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the list rows and the service
                        // share one current index and player state; the adapter is pointed at the
                        // same object.
                        playlist = servicePlaylist;
                        // Resetting startPosition and turning resume off keep a later play request
                        // from continuing at an old saved position.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // A pending AutoPlayTrack row wins over autoPlayPending, which would start row 0;
                // both flags are cleared so the play happens once per request.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn from the effective modes; because readSavedRepeatMode and
            // readSavedShuffleMode supply a default whenever preferences exist, the playlist and
            // service fallbacks in the getters apply only when getPrefs returns null.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
            // Both connections call startCacheSync, which needs the audio service bound and the
            // cache service set, so whichever connection arrives second starts the sync.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so later calls on
            // it still depend on the null checks elsewhere rather than on this flag.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService, bound in onStart right after the service is also started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Names the file the cache service works from, then passes this screen's own file to
            // loadAndMerge before the first sync runs against the result.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio544836_cache.dat");
            // Starts the row sync if the audio service connected first; otherwise the audio
            // connection starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind again.
            cacheBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and hidden, so the position of a paused
     * track flashes; stopTimeBlink stops the timer and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (textBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Maps a RingtoneManager type to the label used in the toast texts; any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager types.
     */
    private String getSoundTypeName(int type) {
        final int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    @Override
    public final void onItemClick(int listIndex) {
        if (listIndex < 0) {
            return;
        }
        playTrack(listIndex);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // An invalid row or a missing playlist yields an empty menu.
        if (playlist != null && playlist.isValidIndex(listIndex)) {
            AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; it is offered only when the row has an item, and the
                // header falls back to a generic title otherwise.
                menu.add(6, listIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone; startSetRingtone repeats the same telephony check
            // for safety when the entry is chosen.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
            }
            // Groups 11-19 are offered only where their handler acts on this row.
            if (item != null) {
                // A URI unknown to the cache, or an unbound cache service, is treated as
                // CacheItem.empty(), so such rows get the download offers and none of the
                // cache-only entries.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.containsItem(item.uri)
                        ? audioCacheService.getItem(item.uri) : CacheItem.empty();
                // Queued and downloading both count as in progress, which hides the download
                // entries and, with a bound service, offers cancel instead.
                boolean downloading = cacheItem.state == CacheItem.State.QUEUED
                        || cacheItem.state == CacheItem.State.DOWNLOADING;
                // Download and download-and-play appear only for downloadable, non-live items that
                // are neither fully cached nor already in progress.
                if (item.isDownloadable() && !item.type.isLiveStream() && !cacheItem.fullyCached
                        && !downloading) {
                    menu.add(11, listIndex, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
                }
                if (downloading && audioCacheService != null) {
                    menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
                }
                // isCurrent: the service has this row loaded, playing, paused or preparing.
                boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(listIndex)
                        && !audioService.isStopped();
                // At most one of Play, Resume and Pause is added. A row that is not current gets
                // Play (14); a current paused row gets Resume (15), which the handler treats like
                // Play; a current playing row gets Pause (16); a current row that is preparing
                // gets none of the three.
                if (!isCurrent) {
                    menu.add(14, listIndex, 0, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(15, listIndex, 0, R.string.audio_context_menu_resume);
                } else if (audioService.isPlaying()) {
                    menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
                }
                // Stop and reset-position need the row to be the one the service holds, since both
                // act on the service's current track.
                if (isCurrent) {
                    menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, listIndex, 0, R.string.audio_context_menu_reset_position);
                }
                // Delete is offered only for a fully cached file.
                if (cacheItem.fullyCached) {
                    menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the screens that may act as parent, read from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the style name "material".
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    requestSoundPermission(pendingPermissionRequest, pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        Intent intent;
        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 when there is no playlist; the extra PLAYER_TYPE is always 0 here.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.bravenix.india.momohabbatein.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous is sent to the service; otherwise
            // only the local selection moves back and the rows are redrawn, and without any
            // playlist a toast explains why nothing happened.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service steps forward when it holds this playlist,
            // otherwise the local playlist advances with reason MANUAL.
            if (isPlayingThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
            // saved and announced by a toast.
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean adapterUpdateNeeded = false;
        Intent intent = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a ringtone, notification or alarm sound. With write-settings
            // already allowed, the storage permission step runs next; otherwise the write-settings
            // request comes first, and both record the sound type and row as pending.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // The share text names the row's title, details and, for remote items, its URI; a
                // missing item or playlist ends in a toast and no share.
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem i = playlist.getItem(position);
                        if (i != null) {
                            String nowPlayingText = nowPlayingText(i);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText =
                                        getString(R.string.listening_to,
                                                AppColors.getLabel(this, themeColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download and play: a PLAY intent for this row, carrying the playlist id, the
            // playlist manager's action prefix, an optional title and a PendingIntent that loads
            // the saved playlist file, is wrapped in a PendingIntent and handed to the cache
            // service with the download request.
            case 11:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent distinct, because
                        // PendingIntent.getService returns an existing one when request code and
                        // intent match, and extras do not take part in that match.
                        int requestCode = IdGenerator.next();
                        String title = i.title;
                        Intent playIntent = new Intent("com.bravenix.india.momohabbatein.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.bravenix.india.momohabbatein.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio544836_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.bravenix.india.momohabbatein.extra.TITLE", title);
                        }
                        Intent loadIntent =
                                Audio544836_PlaylistManager.createLoadIntent(this,
                                        "Audio544836_playlist.json");
                        playIntent
                                .putExtra(
                                        "com.bravenix.india.momohabbatein.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service gets the request directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same URI, the autoplay flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(i.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", i.uri);
                                intent.putExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.bravenix.india.momohabbatein.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download, with the same bound-or-intent split and autoplay set to false.
            case 12:
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null && i.isDownloadable() && !i.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(i.uri);
                        } else {
                            intent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", i.uri);
                            intent.putExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancel needs the bound service, which is also the only case in which the menu offers
            // it.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        audioCacheService.cancelDownload(i.uri);
                    }
                }
                break;
            case 14:
                // intentional fallthrough
            case 15:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause acts only when the service holds this same playlist and this row is its
                // current one; the stored start position and resume flag are reset first.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        intent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset position: for the current row the service seeks to 0 and the cached
                // progress is set to 0; for any other row only the cached progress is cleared,
                // which needs the bound cache service. Rows are redrawn when either happened.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (isCurrent) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        }
                        adapterUpdateNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
                        adapterUpdateNeeded = true;
                    }
                    if (adapterUpdateNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete removes the cached file through the bound service or, without one,
                // through a DELETE intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(i.uri);
                        } else {
                            intent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", i.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                // Track info for the row; a missing item makes the entry do nothing.
                if (playlist != null) {
                    AudioItem i = playlist.getItem(position);
                    if (i != null) {
                        // The item is kept in trackInfoItem, and showing dialog 3 triggers
                        // onPrepareDialog, which starts the metadata load for it.
                        trackInfoItem = i;
                        showDialog(3);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group reports the item as handled, including cases whose checks stopped them
        // from doing anything.
        return true;
    }

    private void startSetRingtone(int position, int type) {
        // Setting a sound needs mounted external storage, a playlist, a valid row with an item, a
        // non-live track and, for a ringtone, a phone. The item, the playlist folder and the type
        // go to SetRingtoneService; each failed check shows its own toast instead.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position)
                                      ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.bravenix.india.momohabbatein.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.bravenix.india.momohabbatein.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view during super.onCreate, so the views looked up below
        // already exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio544836_activity_title);
        // The stub is replaced by the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps its own id, which onToolbarSwatchReady later finds.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedControls = viewStub.inflate();
            if (inflatedControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // All control buttons share onClick, which tells them apart by view id; buttons missing
        // from the layout are skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize lets RecyclerView skip relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.getAccentColor(this);
        }

        // A trackInfoItem in the saved state means a metadata load was under way when the state
        // was saved; it forces the playlist load below to treat any saved file as too old.
        boolean pendingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                pendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title right away avoids an empty title until the service reports
            // again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // AutoPlayTrack from the launching intent names a row to start once the service and
            // playlist are ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the playlist manager is not already busy, the screen decides how to get its list:
        // an expandable playlist is loaded from its saved file, and any other playlist is built
        // here from the resource arrays and shown at once.
        if (!Audio544836_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio544836_track_types,
                    R.array.Audio544836_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 while a track-info dialog is being restored, so any saved
                // file qualifies as too old. Otherwise it is a day.
                startPlaylistLoad(
                        showingTrackInfo || pendingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // The builder combines the files, titles, descriptions and types arrays into a
                // playlist with a fixed id, so isSamePlaylist can recognise it in the service
                // later; the current shuffle and repeat modes are applied before build.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio544836/playlist_986300_849637_544836";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio544836_track_files,
                        R.array.Audio544836_track_titles,
                        R.array.Audio544836_track_descriptions,
                        R.array.Audio544836_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getEffectiveShuffleMode();
                tracks.repeatMode = getEffectiveRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a fresh start recomputes the expandable flags, while a
            // restored start keeps the saved ones; an expand in progress shows the refresh
            // animation, which waits via startProgress until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio544836_track_types,
                                R.array.Audio544836_track_files);
            }
            if (Audio544836_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = mgr.getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 makes applyThemeColor take the text color of the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder b = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.track_info_dialog_close, new DialogInterface.OnClickListener() {
                                // Closing or cancelling the info dialog clears showingTrackInfo,
                                // so onPrepareDialog(2) and onSaveInstanceState stop treating it
                                // as open.
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
                d = b.create();
                break;
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running load, forgets the item and
                // removes dialog 3 so the next request builds it anew; without a running task
                // nothing is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share entry always sits in the toolbar with its icon; otherwise
        // it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry exists only for expandable playlists; an animation asked for before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        switch (item.getItemId()) {
            // This entry always shows the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the list position, starts an expand of the playlist and shows the
            // refresh animation.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // With a prepared service the text is the service's now-playing text, unless empty
                // or the no-track text, plus the URI of a remote current item; otherwise the
                // playlist's current row is described; a still empty text falls back to the app
                // label.
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0
                            && !status.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, status);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = nowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch (id) {
            case 3:
                // The item comes from trackInfoItem, which survives rotation through the saved
                // state.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // For a live stream the status page is fetched unless this URI is the last one
                    // that gave unusable values; in that case the dialog opens at once with
                    // StreamMetadata.none().
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            RemoteInfoLoadTask newTask = new RemoteInfoLoadTask(
                                    new RemoteInfoLoadTask.Listener() {

                                @Override
                                public final void onMetadataLoaded(StreamMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }

                                @Override
                                public final void onError(String url, int code) {
                                    // The URL of an unusable status page is remembered so the next
                                    // request for it skips the network. onMetadataLoaded follows
                                    // with StreamMetadata.none() and shows the dialog.
                                    if (code == RemoteInfoLoadTask.ERROR_BAD_VALUES
                                            || code == RemoteInfoLoadTask.ERROR_NO_VALUES) {
                                        lastBadHtml = url;
                                    }
                                }
                            });
                            currentTask = newTask;

                            newTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.none());
                        }
                    } else {
                        trackInfoItem = item;
                        // For files, the callback clears the pending state and posts the swap from
                        // dialog 3 to dialog 2 to the handler, so the dialogs change on the
                        // activity's thread.
                        TrackInfoCallback metadataListener = new TrackInfoCallback() {

                            @Override
                            public final void onTrackInfoLoaded(final TrackInfo info) {
                                trackInfoItem = null;
                                currentTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // An empty or missing title in the metadata falls back
                                            // to the item's title; for example info.title "" with
                                            // item.title "Intro" gives "Intro".
                                            trackInfoTitle = info != null && info.title != null
                                                    && info.title.length() > 0 ? info.title : item.title;
                                            trackInfoAlbum = info != null ? info.album : null;
                                            trackInfoArtist = info != null ? info.artist : null;
                                            trackInfoYear = info != null ? info.year : null;
                                            // An empty stream-status text hides that section of
                                            // dialog 2.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset tracks are read through an AssetFileDescriptor; the path gets the
                        // playlist folder as prefix when one is set, so folder "tracks" and uri
                        // "a.mp3" open "tracks/a.mp3".
                        if (item.isAsset()) {
                            AssetLoadTask task = new AssetLoadTask(metadataListener);
                            currentTask = task;
                            try {
                                String localizedFileName =
                                        playlist.folder != null
                                                && !"".equals(playlist.folder) ? (playlist.folder + "/"
                                                        + item.uri) : item.uri;
                                AssetFileDescriptor afd = getAssets().openFd(localizedFileName);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Non-asset tracks are read by FileMetadataTask from their URI.
                            FileMetadataTask task = new FileMetadataTask(metadataListener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Without an item there is nothing to load, so the progress dialog is removed,
                    // posted to run after the current show completes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            case 2:
                // Each section, artist, album, year, stream status and description, shows its
                // heading, line and text only when its value is non-empty, and hides all three
                // otherwise; the title falls back to the no-title text.
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView description =
                            (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out the new
                            // text; trackInfoScrollY is 0 for a new load and the saved value after
                            // rotation.
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenu = menu.findItem(R.id.shuffle_mode);
        if (subMenu != null) {
            SubMenu shuffleMenu = subMenu.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                              ? R.id.shuffle_mode_off
                              : R.id.shuffle_mode_on;
                MenuItem sub = shuffleMenu.findItem(id);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        subMenu = menu.findItem(R.id.repeat_mode);
        if (subMenu != null) {
            SubMenu repeatMenu = subMenu.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF is the default, so any repeat mode not listed below checks the off entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem sub = repeatMenu.findItem(id);
                if (sub != null) {
                    sub.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
               String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart. An expanded but unsaved list is expanded
        // again, and a saved one is reloaded if it is no older than a day.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio544836_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live dialog view, so reopening after rotation
        // scrolls back to where the reader was.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent;
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type 0 travel in the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.bravenix.india.momohabbatein.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            intent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // Started as well as bound, so a running download outlives the screen.
            startService(intent);
            // cacheBound records whether bindService succeeded, so a failed bind is tried again on
            // the next start.
            cacheBound = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with the LocalBroadcastManager, so they see only broadcasts
        // sent inside this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.india.momohabbatein.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        // Shows the idle controls until the service connection arrives and updates them again.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio544836_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Clearing cacheTask lets startCacheSync run a new sync on the next start.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still pending is undone too, so its connection does not outlive the stop.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The rebind in onStart starts the blink of a paused track again.
        stopTimeBlink();
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Forgetting these views makes the next update look them up again.
        trackTitleView = null;
        seekBar = null;
        // The refresh entry loses its spinner when the screen stops; startProgress is cleared too.
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int titleSwatch, int bodySwatch) {
        if (titleSwatch != -1) {
            toolbarColor = titleSwatch;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(bodySwatch);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Yields "audio_event", built from "Audio" in lower case plus "_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs CacheSyncTask once per start, as soon as both services are bound and a playlist exists.
     */
    private void startCacheSync() {
        if (serviceBound && audioCacheService != null && playlist != null && cacheTask == null) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Before Android M, apps need no extra grant to write system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Background pass over the playlist that brings each row's cache entry in line with the files
     * on disk and with the service's current track; it returns whether anything changed so
     * onPostExecute knows to redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads the activity's fields through it.
         */
        Audio544836 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both network checks are read once per pass and used for every row.
                final boolean downloadingOk = NetworkState.isDownloadAllowed();
                final boolean isOnAnyNetwork = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // When the service holds this playlist, its current item marks the active row;
                    // otherwise AudioItem.empty() is used, so no row matches it.
                    final boolean isCurrent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem selectedItem;
                    if (isCurrent) {
                        selectedItem = owner.audioService.getCurrentItem();
                    } else {
                        selectedItem = AudioItem.empty();
                    }
                    final int n = owner.playlist.getItemCount();
                    for (int j = 0; j < n && !isCancelled(); j++) {
                        AudioItem item = owner.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameItem = item.isSameAs(selectedItem);
                        if (owner.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                            // A fully cached entry keeps its flag only if downloading is allowed
                            // and its file exists at the cache path; otherwise the flag is cleared
                            // and the row redrawn.
                            if (cacheItem.fullyCached) {
                                boolean fileExists = downloadingOk && owner.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (!fileExists) {
                                    owner.audioCacheService.setItemFlag(uri, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                boolean fullyCached = downloadingOk && owner.audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                if (fullyCached) {
                                    owner.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                }
                                result = true;
                            }
                            final CacheItem.State currentCacheState = cacheItem.state;
                            // Queued entries are requested again only while a network is
                            // connected, and only for downloadable, non-live items.
                            if (isOnAnyNetwork && currentCacheState == CacheItem.State.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.audioCacheService.requestDownload(item.uri);
                                    }
                                }
                            } else if (currentCacheState == CacheItem.State.PLAYING
                                    || currentCacheState == CacheItem.State.STREAMING) {
                                boolean active = isCurrent && sameItem;
                                if (!active) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The active row mirrors the service: STREAMING or PLAYING while playing,
                        // PAUSED while paused; any other service state leaves the row as it is and
                        // skips result.
                        if (isCurrent && sameItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemState(uri, CacheItem.State.PLAYING);
                                }
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemState(uri, CacheItem.State.PAUSED);
                            } else {
                                continue;
                            }
                            result = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left
                    // untouched.
                    final int n = owner.playlist.getItemCount();
                    for (int j = 0; j < n && !isCancelled(); j++) {
                        AudioItem item = owner.playlist.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.fullyCached) {
                                    boolean fileExists = downloadingOk && owner.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean fullyCached = downloadingOk && owner.audioCacheService != null
                                                && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                && new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                        if (fullyCached) {
                                            owner.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            owner.audioCacheService.setItemState(uri, CacheItem.State.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled pass never redraws; otherwise rows are redrawn only when the pass
            // changed some entry.
            if (!isCancelled()) {
                if (((Boolean) result).booleanValue() && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A color of -1 takes the text color of the toolbar theme when that attribute resolves, and
     * otherwise keeps the previous activeColor; inactiveColor is then derived from activeColor
     * through the same theme, or equals it.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeRefId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRefId != 0) {
                activeColor = ThemeAttrs.textColor(
                        ThemeAttrs.themedContext(this, themeRefId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRefId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRefId != 0) {
            inactiveColor = ThemeAttrs.inactiveColor(
                    ThemeAttrs.themedContext(this, themeRefId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView) findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
     }

    /**
     * Builds the share text for an item. A titled item adds a parenthesised list of album, artist
     * and year, whichever are present; for example title "Song", artist "B" and year "2001" give
     * "Song (B, 2001)". Remote items append their URI. An untitled item uses its URI alone, and a
     * null item gives an empty title.
     */
    private String nowPlayingText(AudioItem item) {
        String itemTitle = "";
        if (item != null) {
            itemTitle = item.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                itemTitle = item.uri;
                if (itemTitle != null && itemTitle.length() > 0) {
                    itemTitle = item.uri;
                } else {
                    itemTitle = "";
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtistName = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtistName || hasYear) {
                    itemTitle += " (";
                    if (hasAlbum) {
                        itemTitle += album;
                        if (hasArtistName) {
                            itemTitle += ", " + artist;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasArtistName) {
                        itemTitle += artist;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }
                    itemTitle += ")";
                }
                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Records the pending sound request, then asks for storage permission, first through a
     * rationale dialog when Android suggests one, and uses the sound type as request code so
     * onRequestPermissionsResult can map it back. If the permission is already held, the sound is
     * set at once and the pending pair cleared.
     */
    private void requestSoundPermission(int requestCode, int index) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE :
                                ActivityCompat.requestPermissions(Audio544836.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE :
                                // intentional fallthrough
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            pendingPermissionRequest);
                return;
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Records the pending request and asks the user to confirm; yes opens the system
     * write-settings screen for this package with request code 50, which onActivityResult handles,
     * while no or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE :
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bravenix.india.momohabbatein"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE :
                        // intentional fallthrough
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Yes and no share one listener, which tells them apart by the button value it receives.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(R.string.confirm_dialog_yes, listener)
                .setNegativeButton(R.string.confirm_dialog_no, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each when turning
     * shuffle on. The service playlist is shuffled only if its order differs from this playlist,
     * so when both are the same object after adoption it is not shuffled twice. The mode is then
     * saved and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            boolean shuffle = true;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null) {
                    shuffle = true;
                } else {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", shuffleMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null texts show nothing; otherwise the single reused Toast shows the new text.
     */
    private void showToast(String str) {
        if (str == null || str.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(str);
            toast.show();
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, saves it under REPEAT_MODE and
     * shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode set
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; the other modes use the plain repeat icon, active
     * for ALL_TRACKS and inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ends the load for a live stream and posts the swap from dialog 3 to dialog 2. With real
     * metadata, the title becomes the item title, a blank line and the song title, and the status
     * text lists online state, listeners, peak, maximum and bitrate on separate lines; otherwise
     * only the item title is shown.
     */
    private void showTrackInfo(final AudioItem i, final StreamMetadata metadata) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // StreamMetadata.none() is compared by identity, so only that exact value
                    // counts as no metadata.
                    if (metadata != null && metadata != StreamMetadata.none()) {
                        String separator = System.getProperty("line.separator");
                        String info = metadata.getSongTitle();
                        if (info.length() > 0) {
                            info = i.title + separator + separator + info;
                        } else {
                            info = i.title;
                        }
                        trackInfoTitle = info;
                        // A non-zero streamStatus counts as online.
                        int statusId = metadata.streamStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutcastInfo = getString(statusId) + separator
                                + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = i.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = i.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(i.uri);
                }
            });
        }
    }

    /**
     * The repeat and shuffle modes live in this named preference file, separate from the
     * activity's own preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bravenix.india.momohabbatein.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * The default name means a missing entry reads as OFF; valueOf throws for a stored name that
     * is not a RepeatMode constant.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    /**
     * Same as the repeat read, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row stored by saveListPosition, row 0 when nothing was
     * stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Attaches a PlaylistAdapter on first use and otherwise points the existing one at the current
     * playlist, then restores the scroll and starts the cache sync. A pending auto-play starts
     * only when the service is stopped, or paused on a different playlist, so it never interrupts
     * this playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                         R.layout.audio_list_row_audio544836));
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        startCacheSync();
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayPending) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so autoPlayPending is left as it is.
                    return;
                }
                autoPlayPending = false;
            }
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row together with the playlist's player state and current
        // index in the activity's own preferences.
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row may be fully visible, for example in an empty list; position 0 is then
            // stored.
            if (firstIndex == RecyclerView.NO_POSITION) {
                firstIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True only when the service is known and holds the same playlist as this screen, by
     * isSamePlaylist rather than by identity.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is saved and
     * restored anyway.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; maxAge is the largest file age in
     * milliseconds that the load accepts.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.action.LOAD", null, this,
                Audio544836_PlaylistManager.class);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME",
                "Audio544836_playlist.json");
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an empty playlist template with this screen's id and modes, hands it to the manager
     * through a static setter, and sends the resource array ids so the manager can expand it and
     * save the result to the same file.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio544836_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio544836/playlist_986300_849637_544836";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio544836_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio544836_track_files);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio544836_track_titles);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio544836_track_descriptions);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio544836_track_types);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME",
                "Audio544836_playlist.json");
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * A null URI is never new; any other URI is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * With no refresh item yet, the request is remembered in startProgress and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        startProgress = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            startProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgress = false;
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the playlist field first, so the identity check
        // compares the service's list with the new one. A service list for a different playlist is
        // left alone. For the same playlist, the service's current item is located again: by the
        // service's index when that still points at the same item, otherwise by item and then by
        // URI in the new list; a found index becomes the new list's current one, and the service's
        // player state is copied before the list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded list replaces the screen's playlist, a
     * failed load falls back to expanding, and an expand error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // isCurrent is false without a service; it is true when the service has no
                // playlist or holds the same playlist as the one being replaced. For example a
                // service playing another screen's list gives false, so that list is not replaced
                // below.
                boolean isCurrent = !(audioService == null
                        || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist p = Audio544836_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    // The new list takes the effective modes, so a reload keeps the user's shuffle
                    // and repeat choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A freshly loaded list is saved again through the manager.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays.
                startPlaylistExpand();
            } else if ("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrent = !(audioService == null
                        || audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist p = Audio544836_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The animation stops after any expanded broadcast, even when the manager had no
                // playlist to give.
                stopRefreshAnimation();
            } else if ("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue =
                        intent.getStringExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * The manager receives the playlist through its static setter and the file name through the
     * intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.action.SAVE", null, this,
                Audio544836_PlaylistManager.class);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME",
                "Audio544836_playlist.json");
        Audio544836_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A download or delete changes the rows' saved state.
            RecyclerView.Adapter adapter = recyclerView != null ? recyclerView.getAdapter() : null;
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void playTrack(int index) {
        // The current index is set before the checks below, so even an aborted play moves the
        // selection.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The row must resolve through the adapter and the service must be known; otherwise
        // nothing is started.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem i = adapter != null
                          ? adapter.getItem(index) : null;
        if (i == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);
        Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        startIntent.putExtra("com.bravenix.india.momohabbatein.extra.TRACK_INDEX", index);
        startService(startIntent);
        // Forgetting the title view lets the next update take the service's title again.
        trackTitleView = null;
        // The started service may not be bound yet, for example before the first connection, so it
        // is bound here too; once bound the controls are refreshed immediately.
        if (!serviceBound) {
            bindRequested = true;
            bindService(startIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * With the service on this playlist, the bar is enabled and, once prepared, takes the duration
     * as maximum and the position as progress; both texts use TimeFormat with "0:00" for -1, and
     * playing schedules progressUpdater after a second. Otherwise every control is reset to the
     * idle state and the rows are redrawn.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // status is known, or the no-track text is showing.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this playlist;
                // programmatic setProgress calls pass through without seeking.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                                                            boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause while this playlist is playing, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; otherwise it stops the blink and
     * leaves the time visible.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them while the service is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.bravenix.india.momohabbatein.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState =
                        intent.getStringExtra("com.bravenix.india.momohabbatein.extra.STATE");
                intent.getIntExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state, so the service must always send a
                // State name.
                final AudioService.State state =
                        AudioService.State.valueOf(playbackState);
                switch (state) {
                    // Preparing already shows the pause button and resets the time to 0:00 before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing re-reads duration and position through updateSeekBar, which also
                        // starts the per-second updates.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the bar and time and blanks the title unless it already
                        // shows the no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the rows so their playback marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bravenix.india.momohabbatein.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;
                // The position is applied only when the seek bar has been found.
                if (seekBar != null) {
                    position = intent
                            .getIntExtra("com.bravenix.india.momohabbatein.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.bravenix.india.momohabbatein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track text; a text that arrives while the service is
                // stopped is blanked, unless the title currently shows the no-track text.
                if (status == null || status.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if ("com.bravenix.india.momohabbatein.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.india.momohabbatein.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; no message leaves it as is.
                String error = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.bravenix.india.momohabbatein.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Polls the service position once a second while it plays, rescheduling itself each time, and
     * stops rescheduling as soon as playback ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
}
