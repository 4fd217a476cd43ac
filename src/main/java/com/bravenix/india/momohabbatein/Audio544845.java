/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, drives playback through a
 * bound AudioService and downloads through a bound AudioCacheService, and mirrors their state in a
 * seek bar, title, time labels and shuffle and repeat indicators. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by Audio544845_PlaylistManager,
 * whose results come back as local broadcasts. onStart binds both services and registers the
 * receivers, and onStop saves the list, cancels the cache sync and undoes each binding and
 * registration. Row context menus lead to ringtone setting, track info dialogs, downloads,
 * playback and sharing.
 */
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
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio544845 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ItemContextMenuListener {
    /**
     * Builds the analytics event name at run time: "Audio" lowercased gives "audio", and appending
     * "_event" gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    private static boolean defaultFlag = true;

    /**
     * One checker is shared by every instance of this screen; isParentReachable() asks it whether
     * the "material" parent screen can be reached.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the accent color has not been read yet; onCreate fills it once from AppColors, and
     * the share actions use it to pick a label when no track text is available.
     */
    private int accentColor = -1;
    
    /**
     * Obtained in onCreate; every receiver below is registered on it in onStart and unregistered
     * from it in onStop, so the broadcasts stay inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The list this screen shows. PlaylistManagerReceiver replaces it with each loaded or expanded
     * list, and onServiceConnected swaps in the service's own instance when both describe the same
     * playlist, so both then share one current index and order.
     */
    private Playlist playlist;
    
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it still points
     * at the service between onStop's unbind and the next bind.
     */
    private AudioService audioService;
    
    private AudioServiceReceiver audioServiceReceiver; 
    
    /**
     * Set by cacheConnection once the cache service is bound; the context menu, the cache sync and
     * the download actions use it directly and fall back to startService intents while it is null.
     */
    private AudioCacheService audioCacheService;
    
    private AudioCacheApi audioCacheApi;
    
    /**
     * Non-null once a sync has been started in the current start cycle; onStop cancels it and sets
     * it back to null so the next onStart can run a fresh sync.
     */
    private CacheSyncTask cacheSyncTask;
    
    private SetRingtoneReceiver setRingtoneReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheServiceReceiver cacheServiceReceiver;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast(), so a new message replaces the text of the one
     * on screen instead of queuing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Passed to ViewStub.setInflatedId(); with -1 (View.NO_ID) the inflated controls keep the id
     * given in their own layout file.
     */
    private static final int INVALID_ID = -1; 
    
    private TextView titleView;
    
    /**
     * Last text put in the title label, kept even when the label is missing; it is saved with the
     * instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    
    private TextView totalTimeView;
    
    private ImageButton playButton;
    
    private ImageButton pauseButton;
    
    /**
     * White with alpha 0xDF. It stays in use until a toolbar color is applied.
     */
    private int activeColor = 0xDFFFFFFF; 
    
    /**
     * Color for the shuffle and repeat indicators while their mode is off; applyToolbarColors
     * derives it from activeColor through the toolbar theme.
     */
    private int inactiveColor = 0xDFFFFFFF;
    
    /**
     * True between onServiceConnected and the unbind in onStop; onServiceDisconnected also clears
     * it.
     */
    private boolean audioServiceBound = false;
    
    /**
     * Holds the result of bindService for the cache service, so a failed bind leaves it false and
     * onStop does not unbind.
     */
    private boolean cacheBound;
    
    /**
     * Set just before bindService so a second onStart or a playTrack call does not bind again
     * while the first bind is still pending; only onStop clears it.
     */
    private boolean bindingInProgress = false;
    
    /**
     * These four flags gate both the context menu entries and their handling in
     * onContextItemSelected; all start true and nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    
    private boolean notificationEnabled = true;
    
    private boolean alarmEnabled = true;
    
    private boolean shareMenuEnabled = true;
    
    private boolean shareActionEnabled = true;
    
    /**
     * Request code for the system write-settings screen; it differs from the codes 1 to 3 used for
     * the storage permission request, so onActivityResult can tell them apart.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
     * none. It survives the confirm dialog, the permission request and the trip to the settings
     * screen.
     */
    private int pendingSoundType = -1;
    
    /**
     * Row index of the track waiting to be set as a sound, paired with pendingSoundType; -1 means
     * none.
     */
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    /**
     * Set when the refresh spinner is asked for before the options menu exists;
     * onCreateOptionsMenu sees it and starts the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    
    /**
     * Whether the options menu keeps its refresh item; it is true for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    
    private MenuItem refreshMenuItem;
    
    /**
     * True while the track info dialog (id 2) is showing; its close button and cancel listener
     * reset it, and onCreate uses it to load the playlist with a zero age limit.
     */
    boolean showingTrackInfo;
    
    private boolean playlistExpandable;
    
    /**
     * When true, the first track is played once both a playlist and the service are available;
     * refreshAdapter and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    
    private boolean retainingInstance;
    
    /**
     * The fields from here to trackInfoDescription fill the sections of the track info dialog;
     * empty or null sections are hidden, and all of them are saved with the instance state.
     */
    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    /**
     * Track whose info is being fetched; non-null means a fetch is pending. It is saved as a
     * parcelable so the fetch can start again after the screen is recreated.
     */
    AudioItem trackInfoItem;
    
    /**
     * The fetch task behind dialog 3; cancelling that dialog or destroying the screen cancels it.
     */
    MetadataTask trackInfoTask;
    
    /**
     * Content view of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Uri of the last live stream whose status page gave no usable values; isNewHtml() returns
     * false for it, so later info requests for that stream skip the network. Saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    /**
     * Vertical scroll offset of the info dialog, saved on rotation and applied after the dialog is
     * laid out; 0 puts a newly shown dialog at the top.
     */
    int trackInfoScrollY;

    /**
     * Visibility the elapsed-time label takes on the next blink tick; the blink timer flips it
     * each tick.
     */
    private boolean textBlinkVisible = false;

    /**
     * Created on the thread that builds the activity, so the runnables posted from task callbacks
     * run on the UI thread where dialogs and views may be touched.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Toolbar color applied to the music controls; only non-white swatch colors are stored.
     */
    private int toolbarColor;

    /**
     * Row index taken from the launch intent's "AutoPlayTrack" extra; -1 means none. It is used
     * once, by refreshAdapter or onServiceConnected, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    // soundType is the permission request code: 1 ringtone, 2 notification, 3 alarm
    private void ensureStoragePermission(int soundType, int trackIndex) {
        // The request is remembered first so the dialog callbacks, onRequestPermissionsResult and
        // onActivityResult all know which track and sound type to set.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        // Without the storage permission nothing is set here; the work resumes in
        // onRequestPermissionsResult, which switches on the same request code 1, 2 or 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The system says an explanation is due, so a yes/no dialog comes first and the
            // permission is requested only after a yes.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // pendingSoundType is still the soundType set above, so it
                                        // serves as the request code.
                                        ActivityCompat.requestPermissions(Audio544845.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // A no drops the pending request, so a later permission
                                        // result cannot set a sound.
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    default: {
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the system permission prompt is shown straight away
                // with soundType as the request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }

            // Returning here leaves the pending fields set for the permission callback.
            return;
        }

        // With the permission granted, the request code maps to a RingtoneManager type: 1
        // ringtone, 2 notification, 3 alarm. Any other value sets nothing.
        switch (soundType) {
            case 1: {
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        // The request is done, so the pending fields go back to -1.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    private void ensureWriteSettingsPermission(int soundType, int trackIndex) {
        // The pending request is kept across the settings screen; onActivityResult picks it up
        // when the user comes back.
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // A yes opens the system page where the user lets this app change
                                // system settings; the result arrives in onActivityResult with
                                // WRITE_SETTINGS_PERMISSION_REQUEST.
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.bravenix.india.momohabbatein"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);

                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) there is no separate write-settings grant, so the check
        // passes; from 6.0 on Settings.System.canWrite decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this)
                : true;
    }

    /**
     * Checks the telephony type of the device.
     *
     * @return true if the device has voice calling ability or no telephony manager is available
     */
    private boolean hasTelephony() {
        TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a phone radio, such as a Wi-Fi-only tablet, reports PHONE_TYPE_NONE and
        // gets false; a missing TelephonyManager gives true.
        return tMgr == null || tMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // setAsSound() refuses to set any sound while external storage is not in the MEDIA_MOUNTED
        // state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int activeColor) {
        // A white swatch is not used as a background, so the controls keep their own background;
        // the text and icon colors are still applied below.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;
            LinearLayout containerLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (containerLayout != null) containerLayout.setBackgroundColor(this.toolbarColor);
        }
        applyToolbarColors(activeColor);
    }

    private void applyToolbarColors(int activeColor) {
        // Color.WHITE asks for the toolbar theme's text color; if the theme attribute resolves to
        // 0, activeColor keeps its previous value, first 0xDFFFFFFF.
        if (activeColor == Color.WHITE) {
            int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeAttrs.textColor(ThemeAttrs.themedContext(this, theme));
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }
        
        // inactiveColor starts equal to activeColor and is replaced by the theme's inactive shade
        // when the toolbar theme resolves.
        inactiveColor = this.activeColor;
        
        int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeAttrs.inactiveColor(ThemeAttrs.themedContext(this, theme), this.activeColor);
        }
        
        ImageView iconImage;
        TextView textLabel;

        // Play, pause, previous, next, title and time labels take activeColor; views missing from
        // the layout are skipped.
        iconImage = (ImageView)findViewById(R.id.play);
        if (iconImage != null) iconImage.setColorFilter(this.activeColor, Mode.SRC_IN);
        iconImage = (ImageView)findViewById(R.id.pause);
        if (iconImage != null) iconImage.setColorFilter(this.activeColor, Mode.SRC_IN);

        textLabel = (TextView)findViewById(R.id.track_title);
        if (textLabel != null) textLabel.setTextColor(this.activeColor);
        textLabel = (TextView)findViewById(R.id.time_current);
        if (textLabel != null) textLabel.setTextColor(this.activeColor);

        iconImage = (ImageView)findViewById(R.id.prev);
        if (iconImage != null) iconImage.setColorFilter(this.activeColor, Mode.SRC_IN);
        iconImage = (ImageView)findViewById(R.id.next);
        if (iconImage != null) iconImage.setColorFilter(this.activeColor, Mode.SRC_IN);

        // Both indicators get inactiveColor here whatever the mode; updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode when they run afterwards.
        iconImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iconImage != null) iconImage.setColorFilter(inactiveColor, Mode.SRC_IN);
        iconImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (iconImage != null) iconImage.setColorFilter(inactiveColor, Mode.SRC_IN);

        textLabel = (TextView)findViewById(R.id.time_total);
        if (textLabel != null) textLabel.setTextColor(this.activeColor);
    }

    /**
     * Hands a freshly loaded playlist to the audio service, carrying over the
     * current track index and player state when the service plays the same list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over until the service is bound and a new list exists.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isLoggingEnabled();
                // Callers set the playlist field to newPlaylist before calling, so this asks
                // whether the service already holds that very list; if it does, the index search
                // is skipped and only the player state is copied.
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    // The service is playing some other playlist, so it keeps its own list and
                    // nothing is handed over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept only if it still points at the item
                    // the service is playing.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // Otherwise the playing item is looked up in the new list, first with indexOf
                    // and then by uri. Example: the service plays item b at index 1, and the
                    // reloaded list has one new item in front; b is found at index 2 and that
                    // becomes the current index.
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            currentIndex = newPlaylist.indexOf(trackItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUri(trackItem.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the item is
                    // gone, leaves the new list's own current index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // The new list takes over the service's player state, so the rows show the same
                // playing or paused state as before.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no list at all; the new list then becomes its
            // list, starting at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it compares the service's
                // list with the old list; a service with no list counts as playing this one.
                boolean isPlayingThisOne = (audioService != null &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read first and applied to the incoming list, so a reload keeps the
                // user's shuffle and repeat choice.
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                
                // The manager hands the loaded list over through a static holder, not through the
                // intent.
                Playlist p = Audio544845_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    
                    // When this screen's list was the one playing, the service gets the new
                    // instance, so its next and previous steps follow the fresh list.
                    if (isPlayingThisOne) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshControls();
                    
                    // A paused track of this list resumes the blinking time label after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused){
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if ("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is expanded from the resource arrays; the
                // result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded list, but without a save here: expandPlaylist
                // passes SAVE_AFTER_EXPANDING true to the manager.
                boolean isPlayingThisOne = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));                
                Playlist.RepeatMode currentRepeatMode = currentRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
                
                Playlist p = Audio544845_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (isPlayingThisOne) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Expansion is over, so the refresh spinner stops even when the manager returned
                // no list.
                hideRefreshAction();
            } else if ("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf maps it back to the enum,
                // and only ERROR_EXPANDING needs a reaction here.
                String statusName = intent.getStringExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.bravenix.india.momohabbatein.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this one are ignored, so this screen's
            // controls never show another screen's track.
            if (!isPlayingThisPlaylist()) return;
            if ("com.bravenix.india.momohabbatein.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.STATE");
                intent.getIntExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
                
                // The extra holds an AudioService.State name and valueOf turns it back into the
                // enum.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        // The seek bar is fetched lazily because onStop drops the cached
                        // reference.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        
                        // A stop clears the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        
                        break;
                    }
                    
                    case Playing: {
                    	// A Playing broadcast re-reads duration and position from the service and
                    	// restarts the once-a-second progress updates.
                    	refreshControls(); 

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // A paused track makes the elapsed time blink until playback resumes or
                        // stops.
                        if (blinkTimer != null) blinkTimer.start();
                        break;
                    }

                    case Preparing: {
                        // While a track is preparing, the title shows the service's now-playing
                        // text and the pause button is offered at once.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Each state change redraws the rows so the playing, paused or stopped mark moves
                // with it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.bravenix.india.momohabbatein.broadcast.POSITION_CHANGED".equals(action)) {
                int position = 0;

                if (seekBar != null) {
                    // The service reports the position as an int; the seek bar and the time label
                    // use the same value, so their units match those of getDuration in
                    // refreshControls.
                    position = intent.getIntExtra("com.bravenix.india.momohabbatein.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.bravenix.india.momohabbatein.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; a stopped service blanks the title unless it already
                // shows no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.bravenix.india.momohabbatein.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bravenix.india.momohabbatein.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title label in place of the track name.
                String message = intent.getStringExtra("com.bravenix.india.momohabbatein.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
        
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
    
    /**
     * Runs off the main thread to bring the cache entries of this playlist in line with the files
     * on disk and with what the service is playing, and reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        
        /**
         * Set by startCacheSync() before execute(); the task reads the playlist and both services
         * through it.
         */
        Audio544845 owner;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
        
            if (owner.playlist != null && owner.audioCacheService != null) {
                // The file check below runs only when NetworkState.isDownloadAllowed() is true;
                // otherwise fileExists stays false for every entry.
                boolean downloadingOk = NetworkState.isDownloadAllowed(); 
                boolean streamingOk = NetworkState.isConnected();
                AudioItem selectedItem = null;
                if (owner.audioService != null) {
                    // When the service plays this playlist, its current item is the selected one;
                    // otherwise no row counts as selected for the PLAYING and STREAMING case.
                    boolean isPlayingThis = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    if (isPlayingThis) {
                        selectedItem = owner.audioService.getCurrentItem();
                    } else {
                        selectedItem = AudioItem.empty();
                    }

                    int itemCount = owner.playlist.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        // cancel(true) from onStop is noticed between items, so a long list stops
                        // early.
                        if (isCancelled()) break;
                        
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isSelected = item.isSameAs(selectedItem);
                            
                            if (owner.audioCacheService.containsItem(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);
                                
                                // A fully cached entry whose file cannot be found loses its cached
                                // flag.
                                if (cacheItem.fullyCached) {
                                    boolean fileExists = false;
                                    if (downloadingOk &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(uriString, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (downloadingOk &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uriString, CacheItem.State.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                
                                // QUEUED items are asked for again only while a network is
                                // connected and the item is a downloadable file, not a live stream.
                                switch(cacheItem.state) {
                                    case QUEUED: {
                                        if (streamingOk &&
                                            item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                            owner.audioCacheService.requestDownload(item.uri);
                                        }
                                        break;
                                    }
                                    
                                    case PLAYING:
                                    // A row still marked as playing or streaming that the service
                                    // is no longer on is set to STOPPED, so only one row shows
                                    // playback.
                                    case STREAMING: {
                                        if (!isPlayingThis || !isSelected) {
                                            owner.audioCacheService.setItemState(uriString, CacheItem.State.STOPPED);
                                            cacheChanged = true;
                                        }
                                        
                                        break;
                                    }

                                    default: {
                                        break;
                                    }
                                }
                            }

                            // The selected row gets its state from the service, STREAMING or
                            // PLAYING while playing, PAUSED while paused; this runs whether or not
                            // the cache had an entry for it.
                            if (isPlayingThis && isSelected) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uriString, CacheItem.State.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(uriString, CacheItem.State.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uriString, CacheItem.State.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, and the playback
                    // states are left as they are.
                    int itemCount = owner.playlist.getItemCount();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) break;
                        
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (owner.audioCacheService.containsItem(uriString)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uriString);

                                if (cacheItem.fullyCached) {
                                    boolean fileExists = false;
                                    if (downloadingOk &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(uriString, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (downloadingOk &&
                                                owner.audioCacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(owner.audioCacheService.getCacheFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uriString, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uriString, CacheItem.State.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            
            // Boxed to a Boolean, which onPostExecute casts back.
            return cacheChanged;
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean)result;
            // Runs on the main thread; the rows are redrawn only when the sync changed an entry
            // and was not cancelled.
            if (!isCancelled() && cacheChanged) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final void onCancelled() {
        }
        
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544845_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The shared checker decides whether the parent for the "material" style can be reached
        // from here.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may act as this screen's parent, taken from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Needed before onStart, which registers every receiver on this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio544845_activity_title);
        
        // The music controls are inflated from a stub; with the inflated id set to -1 the controls
        // keep their layout's own root id, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(INVALID_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE); 
        }
        
        // Every control button routes taps to onClick(); missing buttons are skipped.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The layout must provide the recycler view; later code calls it without a null check.
        // Fixed size is set because rows do not change its bounds.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // The same layout manager saves and restores the list position through getPreferences.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean pendingTrackInfo = false;
        
        if (accentColor == -1) {
            accentColor = AppColors.getAccentColor(this);
        }
        
        // State saved by onSaveInstanceState is read back under the same keys, including the oddly
        // named "LastBad7Html".
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track info fetch was under way; pendingTrackInfo then forces a
            // fresh playlist load, and onPrepareDialog for dialog 3 uses the item to fetch again
            // when that dialog comes back.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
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
            // The title is restored at once so it does not flash no_track before the service
            // connects.
            if (statusText != null) setTrackTitle(statusText);
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An index from the launch intent asks for that track to start playing once the list
            // and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading, its broadcast will deliver the list, so no second
        // request is sent.
        if (!Audio544845_PlaylistManager.isLoading(this)) {
            // Whether the list must be expanded depends on the track types and files in the
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                                             R.array.Audio544845_track_types,
                                             R.array.Audio544845_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is a day. It drops to 0 while the track info dialog is showing or
                // its data is being fetched.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || pendingTrackInfo) maxAgeMillis = 0;
                // The manager gets the file name and age limit; its answer arrives as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
                requestPlaylistLoad(maxAgeMillis);
            } else {
                // A list that needs no expansion is built here from the resource arrays, under the
                // same id the manager uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio544845/playlist_986300_849637_544845";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                                      R.array.Audio544845_track_files,
                                      R.array.Audio544845_track_titles,
                                      R.array.Audio544845_track_descriptions,
                                      R.array.Audio544845_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshAdapter();
            }
        } else {
            // With a load already running, a fresh start still works out expandability, while a
            // recreation keeps the values it restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio544845_track_types,
                                                 R.array.Audio544845_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // An expansion in progress shows the refresh spinner, delayed until the menu exists if
            // needed.
            if (Audio544845_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are used until onToolbarSwatchReady supplies swatch colors.
        applyToolbarColors(Color.WHITE);
    }
    
    // The task and item are cleared, so a state save after this point does not restart the fetch.
    void killTrackInfoTasks() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // A new dialog 2 starts at the top.
    void flushTrackInfoCache() {
        trackInfoScrollY = 0;
    }

    // This screen arms no time-out tasks for track info, so there are none to restart.
    void setTimeOutTasks() {
    }

    void showTrackInfo(final AudioItem item, final StreamMetadata result) {
        // The fetch is over, so a state save from here on does not restart it.
        trackInfoTask = null;
        trackInfoItem = null;
        
        if (mainHandler != null) {
            // Task callbacks may come on another thread, so the dialog work is posted to the main
            // thread.
            mainHandler.post(new Runnable() {
                public void run() {
                    // The progress dialog is removed, not just dismissed, so the next request
                    // builds and prepares a new one.
                    removeDialog(3);
                    
                    String separator = System.getProperty("line.separator");
                    
                    // Without metadata the dialog shows only the track title and no stream
                    // section.
                    if (result == null || result == StreamMetadata.none()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A known song title goes under the station title after a blank line, as
                        // in "Station" followed by an empty line and then "Song".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                            item.title + separator +
                                            separator + 
                                            result.getSongTitle()
                                            : item.title;

                        // The stream section lists online or offline status, current and unique
                        // listeners, peak and maximum listeners, and bitrate, one per line.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which copies these fields into
                    // the dialog.
                    showDialog(2);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String uri) {
        // False for a null uri or the uri recorded in lastBadHtml; for example a stream whose
        // status page came back unusable before returns false and is shown without a new request.
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
            case 2: {
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.track_info_dialog_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing or cancelling the dialog clears the flag, so a recreated
                                // screen does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                
                break;
            }
            
            case 3: {
                // Indeterminate progress shown while track info is fetched; onPrepareDialog for id
                // 3 starts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and drops the dialog, so a late
                        // result cannot open dialog 2.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                
                break;
            }
            
            default: {
                // Ids other than 2 and 3 go to the base class.
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        
        return  dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case 2: {                
                // The dialog is filled only while it is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    
                    // Artist, album, year, stream and description sections each have a heading, a
                    // divider line and a text; a section with empty text is hidden whole.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);                                                
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);                                                
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);                                                
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);                                                
                            text.setVisibility(View.VISIBLE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    } else {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);                                                
                            text.setVisibility(View.VISIBLE);

                            // Scrolling is posted because the dialog is not laid out yet; it
                            // restores the offset saved before a rotation, or 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {   
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }); 
                            }
                        }
                    }
                }
                break;
            }
            
            case 3: {
                // A pending item means a fetch should run; without one the progress dialog is only
                // removed.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams get stream metadata from a status page; other tracks get tag
                    // metadata from the file or asset.
                    if (item.type.isLiveStream()) {
                        // A stream whose status page failed before is shown with its plain item
                        // info and no request.
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;

                            final RemoteInfoLoadTask.Listener listener = new RemoteInfoLoadTask.Listener() {
                                public void onMetadataLoaded(final StreamMetadata result) {
                                    // Success and failure both end in showTrackInfo, which removes
                                    // the progress dialog and opens dialog 2.
                                    showTrackInfo(item, result);
                                }

                                // The uri of an unusable status page is kept in lastBadHtml.
                                // onMetadataLoaded follows with StreamMetadata.none().
                                public void onError(String url, int code) {
                                    if (code == RemoteInfoLoadTask.ERROR_BAD_VALUES
                                            || code == RemoteInfoLoadTask.ERROR_NO_VALUES) lastBadHtml = url;
                                }
                            };

                            RemoteInfoLoadTask streamTask = new RemoteInfoLoadTask(listener);
                            // Stored so the progress dialog's cancel listener and onDestroy can
                            // cancel it.
                            trackInfoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.none());
                        }
                    } else {
                        trackInfoItem = item;

                        final TrackInfoCallback listener = new TrackInfoCallback() {
                            public void onTrackInfoLoaded(final TrackInfo metadata) {
                                // The fetch has finished, so a state save no longer asks for it
                                // again.
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            // Tag values win when present; the item's own title
                                            // fills in when the tag title is missing or empty, and
                                            // missing metadata leaves album, artist and year
                                            // empty.
                                            trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ?
                                                                metadata.title :
                                                                item.title;
                                            trackInfoAlbum = metadata != null ? metadata.album : "";
                                            trackInfoArtist = metadata != null ? metadata.artist : "";
                                            trackInfoYear = metadata != null ? metadata.year : "";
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
                        
                        // Bundled assets are opened by descriptor; other items are read from their
                        // uri by FileMetadataTask.
                        if (item.isAsset()) {
                            AssetLoadTask assetLoadTask = new AssetLoadTask(listener);
                            
                            trackInfoTask = assetLoadTask;
                            
                            try {
                                String itemName  = item.uri;
                                // Assets of a playlist with a folder live under it; for example
                                // folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    itemName = folder + "/" + itemName;
                                }

                                assetLoadTask.execute(getAssets().openFd(itemName));
                            } catch (IOException ioe) {
                                // An asset that cannot be opened still gets a dialog, filled from
                                // the item's own title and description.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);

                                            trackInfoTitle = item.title;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(listener);
                
                            trackInfoTask = fileMetadataTask;

                            fileMetadataTask.execute(item.uri);
                        }
                    }
                } else {
                    // No item is pending, for example when the fetch ended before the screen was
                    // recreated, so the restored progress dialog is just removed.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                
                break;
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are dropped; others replace the text of the single reused toast.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Sharing is shown as an always-visible toolbar action with its own icon, or removed from
        // the menu when disabled.
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept for expandable lists, and a spinner asked for before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The submenu's check mark follows the stored shuffle mode: SEQUENTIAL checks off,
                // any other mode checks on.
                MenuItem checkedItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                                            R.id.shuffle_mode_off :
                                                            R.id.shuffle_mode_on);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Repeat starts checked as off and moves to single or all to match the current
                // mode.
                int checkedId = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }

                    default: {
                        break;
                    }
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    // Stopping goes through the service's own stop action as a started-service
                    // intent.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                
                handled = true;
                break;
            }
            
            case R.id.goto_current_track: {
                // This entry only tells the user there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                
                handled = true;
                break;
            }
            
            // Repeat choices need a playlist; without one the item falls through to the base
            // class.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                
                break;
            }
            
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                
                break;
            }
            
            // Shuffle choices leave handled false, so the base class also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                
                break;
            }
            
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                
                break;
            }
            
            case R.id.refresh: {
                // The list position is saved first so the row in view comes back after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                
                handled = true;
                
                eventName();
                getActivityTitleForAnalytics();
                
                break;
            }
            
            case R.id.share: {
                Intent intent;
                String message = "";
                
                // With a prepared track the message uses the now-playing text, skipped when it is
                // the no_track text, and appends the uri of a remote item after a space.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.uri;
                    }
                } else {
                    // Without a prepared track the playlist's current item is described, if it has
                    // one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) message = describeTrack(playlist.getCurrentItem());
                }
                
                // An empty message falls back to a listening_to line built from the app label.
                if (message.length() == 0) message = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                
                handled = true;
                break;
            }
        }
        
        return handled ? true : super.onOptionsItemSelected(item);
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                                   final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and taps outside.
        new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.confirm_dialog_yes, listener)
                    .setNegativeButton(R.string.confirm_dialog_no, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
    }
    
    private void setCurrentTimeText(String text) {
        // Views are looked up lazily and cached, and skipped when the layout lacks them.
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }
    
    private void setTrackTitle(String text) {
        // The text is recorded even when the label is missing, so the instance state still carries
        // it.
        statusText = text;
        
        if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(text);
        }
    }
    
    private void updatePlayPauseButtons(boolean playing) {
        // While the service plays another playlist, this screen shows the play button even when
        // the service is playing.
        playing = playing && isPlayingThisPlaylist();
        
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private final Runnable progressUpdater = new Runnable() {
        // Polls the service once a second on the UI thread, since seekBar.postDelayed runs there,
        // and stops rescheduling itself once playback is no longer playing.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // The service reports -1 when it has no position; the bar then gets -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    private void expandPlaylist() {
        Intent intent = new Intent("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.action.EXPAND",
                                       null,
                                       getApplicationContext(),
                                       Audio544845_PlaylistManager.class);
        
        // The manager's current playlist is set to one built with only id, modes and owner; the
        // EXPAND request then fills it from the resource arrays named in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio544845/playlist_986300_849637_544845";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio544845_PlaylistManager.setCurrentPlaylist(expander.build());
        
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILES_RES_ID", R.array.Audio544845_track_files);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio544845_track_titles);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio544845_track_descriptions);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio544845_track_types);
        // The same file name is used by the load and save requests, so an expanded list is the one
        // loaded next time.
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME", "Audio544845_playlist.json");
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        
        // The expanded list comes back as PLAYLIST_EXPANDED, and the spinner runs until then.
        startService(intent);
        
        showRefreshAction();
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The local cursor moves even when the service is not bound yet.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
        // The item is taken from the adapter; with no adapter or no item nothing is played.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            // The service gets this list before the play request, so TRACK_INDEX refers to a row
            // of this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            
            Intent intent = new Intent(audioService.getPlayAction(),
                                       null,
                                       this,
                                       audioService.getClass());
            intent.putExtra("com.bravenix.india.momohabbatein.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the next title update looks the label up again.
            titleView = null;

            // The first play on an unbound screen also binds with the play intent;
            // bindingInProgress stops onStart from binding a second time.
            if (!audioServiceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        if (audioService != null && playlist != null) {
            // True only when both exist and the service's list is the same playlist as this one.
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        
        return false;
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local list; turning it off only records the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the freshly
                // shuffled local list, so a shared instance is not shuffled twice.
                if (playlist == null || !currentPlaylist.hasSameOrder(playlist)) {
                    currentPlaylist.shuffle();
                }
            }
        }
        
        updateShuffleIndicator(shuffleMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so currentShuffleMode() reads the new value at
                // once.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service learns the new mode first, so the track that is playing already follows
            // it.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        
        updateRepeatIndicator(repeatMode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = -1;
            
            switch (shuffleMode) {
                // Off restores the plain shuffle icon in the inactive color; on keeps the icon and
                // takes the active color.
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                
                case SHUFFLE: {
                    color = activeColor;
                    break;
                }
    
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
                }
            }
            
            imageButton.setColorFilter(color, Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = -1;
            
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                
                // Repeat one uses the repeat-one icon, repeat all the plain icon; both are tinted
                // with the active color, and off with the inactive one.
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
    
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, Mode.SRC_IN);
                    return;
                }
            }
            
            imageView.setColorFilter(color, Mode.SRC_IN);
        }
    }
    
    private Playlist.ShuffleMode currentShuffleMode() {
        // The stored preference wins; the playlist and then the service, and finally SEQUENTIAL,
        // are used only when getPrefs() gives null.
        Playlist.ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        
        return shuffleMode;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // Same precedence as for shuffle, with OFF as the last default.
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        
        return repeatMode;
    }
    
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Stored with name(), so valueOf maps the saved string back; a missing key reads as
            // SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                                         Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A missing key reads as OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                                                                        Playlist.RepeatMode.OFF.name()));
        }
        
        return repeatMode;
    }
    
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending fetch item is saved so the fetch can start again after recreation.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored offset is kept in the field.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // The spinner, refresh-item and expandability flags travel with the state so a recreated
        // menu matches.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, which this screen then calls
            // directly.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;
            refreshControls();

            // A track of this list that is paused on connect starts the blinking time label.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused){
                if (blinkTimer != null) blinkTimer.start();
            }
            
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A non-empty service list for the same playlist is adopted, so screen and service
                // share one instance with the same order and current index.
                if (currentPlaylist != null && currentPlaylist.getItemCount() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(currentPlaylist);
                    }
                } else {
                    // An empty or missing service list is replaced by this screen's list, starting
                    // at position 0; a non-empty list of another playlist stays untouched.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                
                // A launch-intent track index plays once and is then cleared; otherwise a pending
                // auto play starts at the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            
            // The indicators are recolored by mode after the theme colors reset them.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
            // The audio side is now bound; the cache sync starts once the cache service and a
            // playlist are also in place.
            startCacheSync();
        }
        
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first, then this screen's own cache file is merged
            // into it, so the following sync works on the merged entries.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio544845_cache.dat");
            startCacheSync();
        }
        
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the bound flag so onStart binds the cache service again.
            audioCacheApi = null;
        }
    };

    /**
     * Toggles the elapsed-time label on each tick, so a paused track's time blinks.
     * textBlinkVisible holds the state for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                textBlinkVisible = !textBlinkVisible;
            }
        }
    });

    /**
     * Runs CacheSyncTask once per start, as soon as both services are bound and a playlist exists.
     */
    private void startCacheSync() {
        // The task is created per run because an AsyncTask can be executed only once.
        if (audioServiceBound && audioCacheService != null && playlist != null && cacheSyncTask == null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    private void stopTimeBlink() {
        // Stopping the blink also makes the time label visible again, since a tick may have left
        // it hidden.
        if (blinkTimer != null  && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The adapter is made once with this screen as its click and context-menu listener; later
        // lists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio544845));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // The saved scroll position is applied after each new list, and a cache sync is tried
        // because a playlist may have just appeared.
        restoreListPosition();
        startCacheSync();
        
        if (playlist != null && audioService != null) {
            // A launch-intent track plays only when the service is stopped, or paused on another
            // playlist. Example: another playlist paused means play; this playlist paused leaves
            // it alone. The index is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isUs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                                (audioService.isPaused() && !isUs)
                                        ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean isUs = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isUs)
                            ) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }
    }
    
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.action.LOAD",
                                          null,
                                          Audio544845.this,
                                          Audio544845_PlaylistManager.class);
    
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME", "Audio544845_playlist.json");
        // Passed on to the manager to decide whether the saved list is fresh enough.
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        
        Intent intent;
        
        // The bind is skipped while one is still pending or already made.
        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            intent = new Intent("com.bravenix.india.momohabbatein.audio.action.START",
                                        null ,
                                        Audio544845.this,
                                        AudioService.class);
            // The audio service is bound with the START action and player type 0.
            intent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            Intent cacheIntent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.START", null, this,
                                            AudioCacheService.class);
            // Started as well as bound, so a running download outlives the screen.
            startService(cacheIntent);
            cacheBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so a start-stop cycle never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.broadcast.STATE_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.POSITION_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.TRACK_CHANGED");
            filter.addAction("com.bravenix.india.momohabbatein.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bravenix.india.momohabbatein.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.bravenix.india.momohabbatein.AudioCache.broadcast.DELETED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheServiceReceiver, filter);
        }
        
        // Controls are brought up to date at once instead of waiting for the service connection.
        refreshControls();
    }
    
    private void refreshControls() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is active only while the service plays this playlist; otherwise every
            // control is reset.
            if (audioService != null &&
                    isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so progress values are positions on
                    // the same scale.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when it is missing or still shows
                    // no_track, so an error or status message already shown is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String text;
                    int position = audioService.getCurrentPosition();
                    
                    if(position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    
                    text = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 leaves the total at 0:00.
                    if (duration != -1) text = TimeFormat.format(duration);
                    setTotalTimeText(text);

                    // Progress polling runs only while playing; the Playing broadcast calls this
                    // again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code is ignored.
                        if (!fromUser || audioService == null) return;
                        if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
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
                
                // Rows are redrawn so none still shows as playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override 
    public void onStop() {
        super.onStop();
        
        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Audio544845_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            // cancel(true) stops the sync between items, and clearing the field lets the next
            // onStart run a new one.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // A bind still pending is undone too. bindingInProgress is cleared with the binding, so
        // the next onStart() binds again.
        if (audioServiceBound || bindingInProgress) {
            // Unbinding happens before the receivers go, so no state from the service is handled
            // after stop.
            unbindService(playerConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }
        // The rebind in onStart() starts the blink of a paused track again.
        stopTimeBlink();
        if (cacheBound) {
            // The cache service keeps running after unbind because onStart also started it.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // Unregistering and nulling each receiver pairs with the null checks in onStart.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        
        // View references are dropped so the next start looks them up afresh.
        titleView = null;
        seekBar = null;
        
        // The spinner is stopped; onRestart may start a new expansion.
        hideRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed on return: an EXPANDED status expands again, and a
        // SAVED status loads the saved list if it is at most a day old.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio544845_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void showRefreshAction() {
        // The request is kept in startProgressWhenReady when the menu item does not exist yet, and
        // onCreateOptionsMenu starts the spinner later.
        startProgressWhenReady = false;

        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            // Removing the action view brings back the refresh icon.
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        startProgressWhenReady = false;
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.action.SAVE",
                                               null,
                                               Audio544845.this,
                                               Audio544845_PlaylistManager.class);
        intent.putExtra("com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME", "Audio544845_playlist.json");
        // The manager reads the list to save from its static holder, so it is set before the
        // request is sent.
        Audio544845_PlaylistManager.setCurrentPlaylist(playlist);
        
        startService(intent);
    }
    
    @Override 
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so it is in place before the screen may be
        // killed.
        saveListPosition();

        retainingInstance = false;
    }
        
    @Override 
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its result cannot open a dialog on a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        trackInfoItem = null;
        
        audioService = null;

        super.onDestroy();
    }

    private void restoreListPosition() {
        // getPreferences() is this activity's own file, separate from the mode preferences of
        // getPrefs(); a missing index restores to the top row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(position);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible, the top row is saved instead.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION is -1, so it is replaced by 0 before saving.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are saved with the position when a
                        // playlist exists; commit() writes at once.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file.
        return getSharedPreferences("com.bravenix.india.momohabbatein.AudioActivity", MODE_PRIVATE);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    private void setAsSound(int position, int type) {
        // Sounds are set only while external storage is mounted.
        if (!isStorageMounted()) {
            Toast.makeText(Audio544845.this,
                           getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                           Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            
            if (playlist != null) {
                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(Audio544845.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            if (item != null) {
                // Live streams cannot become sounds, so they are refused with a message naming the
                // sound type.
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio544845.this,
                                   getString(R.string.unable_to_set_live_stream,
                                                                    soundTypeName(type)),
                                   Toast.LENGTH_LONG).show();
                    return;
                }
                
                // A ringtone is set only when hasTelephony() returns true. Notification and
                // alarm sounds go to the service on any device.
                if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                    // SetRingtoneService does the setting; it gets the item, the playlist folder
                    // for asset paths and the RingtoneManager type.
                    Intent intent = new Intent(Audio544845.this, SetRingtoneService.class);
                    intent.putExtra("com.bravenix.india.momohabbatein.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bravenix.india.momohabbatein.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bravenix.india.momohabbatein.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(Audio544845.this,
                                   R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio544845.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
            } 
        }
    }
    
    private String soundTypeName(int type) {
        int nameId;
        
        // Only the three RingtoneManager types have names; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(nameId);
    }
    
    private String describeTrack(AudioItem item) {
        // Builds "title (album, artist, year)" with the parts that exist. Examples: album A,
        // artist B and year 1999 give "Song (A, B, 1999)"; artist B alone gives "Song (B)"; album
        // A with year 1999 gives "Song (A, 1999)". No parts means no brackets.
        String trackName = "";

        if (item != null)  {
            String rawTrackName = item.title;
            if (rawTrackName != null && rawTrackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                boolean haveAlbumOrArtistOrYear = haveAlbum || haveArtist || haveYear;

                trackName = haveAlbumOrArtistOrYear ? rawTrackName + " (" : rawTrackName;
                if (haveAlbumOrArtistOrYear && haveAlbum) trackName += album;
                if (haveArtist) {
                    if (haveAlbum) trackName += ", ";
                    trackName += artist;
                    if (haveYear) trackName += ", " + year;
                } else {
                    if (haveYear) {
                        if (haveAlbum) trackName += ", ";
                        trackName += year;
                    }
                }
                if (haveAlbumOrArtistOrYear) trackName += ")";
                // A remote item's uri is appended after a space.
                if (item.isRemote()) {
                    if (trackName.length() > 0) trackName += " ";
                    trackName += item.uri;
                }
            } else {
                // A track with no title is described by its uri, or by an empty name when that is
                // empty too.
                String rawFileName = item.uri;
                if (rawFileName != null && rawFileName.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        
        // The result is always wrapped in the listening_to text.
        return getString(R.string.listening_to, trackName);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry carries the row position as its item id, and its group id tells
        // onContextItemSelected which action was chosen.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                // A row with an item gets its title as the menu header and a track info entry;
                // otherwise a generic header is shown.
                menu.setHeaderTitle(audioItem.title);
                // group 6: track info
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // The ringtone entry follows the same hasTelephony() rule as setAsSound().
                if (hasTelephony()) {
                    // Ringtone is offered only on devices with telephony.
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Groups 11-19 are offered only where onContextItemSelected() acts on this row.
            if (audioItem != null) {
                // Without the cache service bound, every row is treated as not cached.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.containsItem(audioItem.uri) ?
                                          audioCacheService.getItem(audioItem.uri) : CacheItem.empty();
                // Queued and downloading items count as downloading, which swaps the download
                // entries for a cancel entry.
                boolean downloading = cacheItem.state == CacheItem.State.QUEUED ||
                                          cacheItem.state == CacheItem.State.DOWNLOADING;
                // Download entries are offered only for downloadable, non-live items that are
                // neither cached nor already downloading.
                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream() && !cacheItem.fullyCached && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                if (downloading && audioCacheService != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                // The row is current when the service holds it, playing, paused or preparing.
                boolean isCurrent = isPlayingThisPlaylist() && playlist.isCurrentIndex(position) && !audioService.isStopped();
                // A row that is not current gets play; a current paused row gets resume; a current
                // playing row gets pause; a preparing row gets neither.
                if (!isCurrent) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                } else if (audioService.isPaused()) {
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                } else if (audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrent) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
                }
                // Delete is offered only for fully cached rows.
                if (cacheItem.fullyCached) menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 goes to the base
        // class.
        int itemId = item.getItemId();
        
        if (itemId != -1) {
            switch (item.getGroupId()) {
                // set as ringtone
                case 1: {
                    if (ringtoneEnabled) {
                        // Write-settings access is made sure of first; ensureStoragePermission
                        // then handles the storage permission and the actual setting.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, itemId);
                        } else {
                            ensureWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                }
                
                // set as notification sound
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, itemId);
                        } else {
                            ensureWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                }
    
                // set as alarm sound
                case 3: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, itemId);
                        } else {
                            ensureWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                }
                
                // show track info
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Dialog 3 starts the fetch for this item in onPrepareDialog.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    
                    break;
                }
                
                // download, then play
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so a later one with the same action does not reuse an earlier
                                // one with other extras.
                                int requestCode = IdGenerator.next();

                                String autoplayTitle = audioItem.title;

                                // The play request is wrapped in a PendingIntent for the cache
                                // service to fire once the download ends; it carries the row,
                                // playlist id and manager prefix.
                                Intent autoplayIntent = new Intent("com.bravenix.india.momohabbatein.audio.action.PLAY",
                                                                   null,
                                                                   Audio544845.this,
                                                                   AudioService.class);
                                autoplayIntent.putExtra("com.bravenix.india.momohabbatein.extra.TRACK_INDEX", itemId);
                                autoplayIntent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    autoplayIntent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYLIST_ID", playlist.id);
                                }

                                autoplayIntent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYLIST_MANAGER_PREFIX",
                                                        Audio544845_PlaylistManager.getPrefsPrefix());
                                
                                if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                                    autoplayIntent.putExtra("com.bravenix.india.momohabbatein.extra.TITLE", autoplayTitle);
                                }
                                
                                // A second PendingIntent lets the receiver load the saved playlist
                                // first when it is not in memory.
                                Intent requestIntent = Audio544845_PlaylistManager.createLoadIntent(this,
                                                                                                    "Audio544845_playlist.json");
                                autoplayIntent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYLIST_LOAD_INTENT",
                                                          PendingIntent.getService(this,
                                                                                   IdGenerator.next(),
                                                                                   requestIntent,
                                                                                   0));

                                PendingIntent autoplayPendingIntent =
                                            PendingIntent.getService(this,
                                                                     requestCode,
                                                                     autoplayIntent,
                                                                     0);

                                if (autoplayPendingIntent != null) {
                                    // A bound cache service starts the download directly, with
                                    // autoplay on; otherwise the same request goes by intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri,
                                                                        false,
                                                                        true,
                                                                        autoplayPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.DOWNLOAD",
                                                                   null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                        intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY", true);
                                        intent.putExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY_INTENT",
                                                          autoplayPendingIntent);
                                        startService(intent);
                                    }

                                    eventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this,
                                                   R.string.error_unable_to_start_audio_service,
                                                   Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    
                    break;
                }
                
                // queue download
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable()) {
                            if (!audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Queuing does not start playback; without a bound service the
                                    // request goes by intent with autoplay off.
                                    audioCacheService.requestDownload(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.DOWNLOAD",
                                                               null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                    intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.bravenix.india.momohabbatein.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    
                    break;
                }
                
                // cancel download
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Cancelling needs the bound service; there is no intent path for it.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    
                    break;
                }
                
                // remove cached file
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                // Deletion goes through the bound service, or by intent when it is
                                // not bound.
                                audioCacheService.deleteCache(audioItem.uri);
                            } else  {
                                Intent intent = new Intent("com.bravenix.india.momohabbatein.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.bravenix.india.momohabbatein.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    
                    break;
                }
                
                // share
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String message;
                        
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                message = describeTrack(audioItem);
                                // An empty description falls back to the app label.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppColors.getLabel(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        
                        if (intent != null) startActivity(intent);
                    }
                    
                    break;
                }
                
                // play, play selection
                case 14:
                case 15: {
                    // Resume uses the same path as play, which starts the row's track through
                    // playTrack.
                    playTrack(itemId);

                    eventName();
                    getActivityTitleForAnalytics();

                    break;
                }

                // pause
                case 16: {
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the row is this playlist's current track in the
                        // service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   Audio544845.this,
                                                   audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                
                // stop
                case 17: {
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   Audio544845.this,
                                                   audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                
                // reset playback position
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the current track the player seeks to 0 and the cached progress is
                        // cleared; for other rows only the cached progress is cleared, which needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                            changed = true;
                        }
                        
                        // Rows are redrawn so the reset progress shows.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        
        // Every group handled above counts as consumed.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service and plays its current index, or index 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                                       null,
                                                       Audio544845.this,
                                                       audioService.getClass());
                    intent.putExtra("com.bravenix.india.momohabbatein.extra.TRACK_INDEX",
                                       playlist != null ? playlist.getCurrentIndex() : 0);
                    
                    intent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
                    
                    startService(intent);
                    
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                                   null,
                                                   Audio544845.this,
                                                   audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                                                   null,
                                                   Audio544845.this,
                                                   audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    // While this list plays, previous and next go to the service; otherwise only
                    // the local cursor moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                                       null,
                                                       Audio544845.this,
                                                       audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Audio544845.this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                                       null,
                                                       Audio544845.this,
                                                       audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Audio544845.this,
                                           R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                       getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                       getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Tapping repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                    // toast each step.
                    switch (currentRepeatMode()) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                                   getString(R.string.repeating_current_song));
                            break;
                        }
                        
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                                   getString(R.string.repeating_all_songs));
                            break;
                        }
                        
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, 
                                                   getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // A delayed ad load puts a banner in the content ad layout again.
        AdLoader.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override 
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           int[] grantResults) {
        // The request code is the sound type from ensureStoragePermission, so 1, 2 and 3 map to
        // ringtone, notification and alarm; a refusal sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                
                break;
            }
            
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                
                break;
            }
            
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                
                break;
            }
            
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the result, so a later result cannot reuse it.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST: {
                // Back from the settings screen: with access now given, the storage step runs for
                // the pending track; without it the request is dropped.
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }

                break;
            }

            default: {
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }
}
