/*
 * Lists one fixed playlist of audio tracks and plays the tapped row through the shared
 * AudioService, which is bound from onStart to onStop. The list is first asked of
 * Audio544839_PlaylistManager as a saved file. If the manager broadcasts that it was not loaded,
 * this screen builds a placeholder that the manager expands from resource arrays. Each loaded or
 * expanded broadcast replaces the shown list, and the new list goes to the service when the
 * service plays the same one. A row's context menu starts a track-info fetch behind progress
 * dialog 3. Its callback or a 15-second time-out then opens dialog 2.
 */
package com.bravenix.india.momohabbatein;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Playlist screen without a transport bar: a tap on a row plays that track in AudioService, and
 * the row's context menu shows the track's info. Loading, expanding and saving the playlist go to
 * Audio544839_PlaylistManager as intents, and the results come back as broadcasts.
 */
public class Audio544839 extends AndromoActivity implements PlaylistAdapter.ItemClickListener,
                                                            PlaylistAdapter.ItemContextMenuListener {
    /**
     * Load, save and expand all name this same file, so the copy saved by one run can be loaded by
     * the next.
     */
    private static final String PLAYLIST_FILE = "Audio544839_playlist.json";

    /**
     * Set as the placeholder playlist's id. The part before the first '/' also serves as the asset
     * folder while no list is loaded.
     */
    private static final String PLAYLIST_ID = "Audio544839/playlist_986300_849637_544839";

    /**
     * A track-info fetch still running after this long is dropped, and dialog 2 shows the item
     * without tags (TrackInfoTimeOut).
     */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 15000L;

    /**
     * One shared instance; it keeps no state between calls.
     */
    private static final AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Null until the manager's first loaded or expanded broadcast arrives; the paths that read it
     * check for null first.
     */
    private Playlist playlist;

    /**
     * Set when the connection arrives and cleared in onDestroy; taps and syncing do nothing while
     * it is null.
     */
    private AudioService audioService;

    /**
     * Set by onServiceConnected, and cleared by onStop or a disconnect.
     */
    private boolean audioServiceBound;

    /**
     * Marks a bindService call whose connection may not have arrived yet. It keeps onStart from
     * binding twice and makes onStop unbind it anyway.
     */
    private boolean bindingInProgress;

    private RecyclerView recyclerView;

    /**
     * Built with the activity on the main thread, so posted dialog work runs on the UI thread;
     * onDestroy drops everything queued on it.
     */
    private final Handler handler = new Handler();

    /**
     * Non-null from the context-menu choice until the fetch ends, times out or is cancelled;
     * onSaveInstanceState and setTimeOutTasks both test it.
     */
    private AudioItem trackInfoItem;

    /**
     * Raw type, because it holds whichever kind of fetch is running; it is kept only so the fetch
     * can be cancelled.
     */
    private MetadataTask trackInfoTask;

    /**
     * The pending TrackInfoTimeOut, kept so that it can be removed from the handler.
     */
    private Runnable trackInfoTimeOut;

    /**
     * The content of dialog 2, inflated when the dialog is created and filled again each time the
     * dialog is prepared.
     */
    private View trackInfoView;

    /**
     * Dialog 2's scroll offset, carried across recreation and reset to 0 for each new result.
     */
    private int trackInfoScrollY;

    // Read and written by the track-info callbacks below. The genre is shown in the year_* views of
    // audio_track_info, the comment (a live stream's status) in the shoutcast_* views.
    boolean trackInfoShown;

    String dialogTitle;

    String dialogArtist;

    String dialogAlbum;

    String dialogGenre;

    String dialogComment;

    String dialogDescription;

    /** The URL of a live stream whose status page was unusable; its info is not fetched again. */
    volatile String lastBadHtml;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio544839_activity_title);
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
        // Up is offered only under a material theme, with a class from activity_000_classes that
        // the manifest declares.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        // Called from the base onCreate before its toolbar lookup, so audio_main must hold both
        // the toolbar and the recycler view.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base inflates the layout and sets up the toolbar here, so the views looked up below
        // exist after this call.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio544839_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // A saved item means a fetch was running: it starts again when dialog 3 is restored.
        if (savedInstanceState != null) {
            trackInfoShown = savedInstanceState.getBoolean("TrackInfoShown");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastErrorMessage");
            dialogTitle = savedInstanceState.getString("DialogTitle");
            dialogArtist = savedInstanceState.getString("DialogArtist");
            dialogAlbum = savedInstanceState.getString("DialogAlbum");
            dialogGenre = savedInstanceState.getString("DialogGenre");
            dialogComment = savedInstanceState.getString("DialogComment");
            dialogDescription = savedInstanceState.getString("DialogDescription");
            // The default of 0 opens dialog 2 at its top when no offset was saved.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // While the manager is loading or expanding, its broadcast brings the list; no second
        // request is sent.
        if (!Audio544839_PlaylistManager.isLoading(this)) {
            requestPlaylistLoad();
        }

        // The volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!audioServiceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service when it is not running.
            Intent intent = new Intent("com.bravenix.india.momohabbatein.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            intent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and nulls the field,
        // so the next start registers it again.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Audio544839_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio544839_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio544839_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            // With this category in the filter, broadcasts that carry CATEGORY_DEFAULT match, and
            // so do broadcasts with no category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            // Sent on any state change of the service, whichever list it plays; the receiver
            // filters by playlist.
            IntentFilter filter = new IntentFilter("com.bravenix.india.momohabbatein.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list goes back to its file, unless the manager is still saving or expanding (an
        // expansion saves on its own).
        if (playlist != null && !Audio544839_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // A bind still pending is undone too, so its connection does not outlive the stop.
        if (audioServiceBound || bindingInProgress) {
            unbindService(playerConnection);
            audioServiceBound = false;
            bindingInProgress = false;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled and posted dialog work dropped, so nothing shows dialogs for
        // a destroyed activity.
        killTrackInfoTasks();
        handler.removeCallbacksAndMessages(null);
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastErrorMessage", lastBadHtml);
        outState.putBoolean("TrackInfoShown", trackInfoShown);
        // The offset is saved only while dialog 2 is showing; otherwise the restored value falls
        // back to 0.
        if (trackInfoShown && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) outState.putInt("TrackInfoScrollY", scrollView.getScrollY());
        }
        outState.putString("DialogTitle", dialogTitle);
        outState.putString("DialogArtist", dialogArtist);
        outState.putString("DialogAlbum", dialogAlbum);
        outState.putString("DialogGenre", dialogGenre);
        outState.putString("DialogComment", dialogComment);
        outState.putString("DialogDescription", dialogDescription);
    }

    /**
     * LocalBroadcastManager delivers on the main thread, so the views and fields can be touched
     * here directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio544839_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved copy, or a stale one: the list is built again from the arrays.
                expandPlaylist();
            } else {
                // LOADED and EXPANDED both end here, and the list is read from the manager's
                // static field, not from the intent. A null result leaves the shown list as it
                // was.
                Playlist p = Audio544839_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    syncServicePlaylist();
                    refreshAdapter();
                }
            }
        }
    }

    /**
     * Rows show the playing track's state, so every state change of this list redraws them. The
     * service is shared with the other screens; another list's changes are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    private void requestPlaylistLoad() {
        // The answer comes back as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent intent = new Intent(Audio544839_PlaylistManager.ACTION_LOAD, null, this, Audio544839_PlaylistManager.class);
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // An older file is expanded afresh.
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        startService(intent);
    }

    /**
     * The manager expands the placeholder it reads through getCurrentPlaylist(), so that is set
     * before the service starts. The placeholder carries this screen's id, the modes the user chose
     * on any audio screen and the owner class.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        SharedPreferences prefs = getSharedPreferences("com.bravenix.india.momohabbatein.AudioActivity", MODE_PRIVATE);
        // The stored names are mapped back to enum constants with valueOf. SEQUENTIAL and OFF
        // apply when nothing is stored.
        expander.shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        expander.repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        expander.ownerClassName = getClass().getName();
        Audio544839_PlaylistManager.setCurrentPlaylist(expander.build());

        Intent intent = new Intent(Audio544839_PlaylistManager.ACTION_EXPAND, null, this, Audio544839_PlaylistManager.class);
        // Only resource ids are sent; the manager reads the arrays itself.
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio544839_track_files);
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio544839_track_titles);
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio544839_track_descriptions);
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio544839_track_types);
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent(Audio544839_PlaylistManager.ACTION_SAVE, null, this, Audio544839_PlaylistManager.class);
        intent.putExtra(Audio544839_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // The manager saves its static current playlist.
        Audio544839_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * When the service plays this list, a newly loaded copy takes over: it gets the playing track's
     * index and the player state, and the service gets the copy, so both hold one object.
     */
    private void syncServicePlaylist() {
        if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            AudioItem current = audioService.getCurrentItem();
            // The playing track is found again in the new copy by its uri. Example: if it sits at
            // index 3 in the copy, the copy's current index becomes 3. A missing uri gives -1,
            // which leaves the copy's index unchanged.
            int index = current != null ? playlist.indexOfUri(current.uri) : -1;
            if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
            playlist.playerState = audioService.getState();
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void refreshAdapter() {
        // The adapter is created for the first list; each later list is swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio544839));
        } else {
            ((PlaylistAdapter)recyclerView.getAdapter()).setPlaylist(playlist);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // audioService may still come out null here, and the check below allows for that.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            audioServiceBound = true;

            // A service already playing this list keeps its object, so the rows follow it.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // An empty list in the service is not adopted, so the loaded rows are not replaced
                // by nothing.
                if (current != null && current.getItemCount() != 0 && playlist.isSamePlaylist(current)) {
                    playlist = current;
                    refreshAdapter();
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are not rows.
        if (position >= 0) playTrack(position);
    }

    /**
     * The service gets this screen's list with the tapped row as its current track, then a PLAY
     * intent for that row. Until the service is bound a tap does nothing.
     */
    private void playTrack(int position) {
        if (playlist == null || audioService == null || !playlist.isValidIndex(position)) return;

        playlist.setCurrentIndex(position);
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumePlayback(false);

        // getPlayAction() supplies the action, and TRACK_INDEX repeats the row that the list
        // already points at.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.TRACK_INDEX", position);
        intent.putExtra("com.bravenix.india.momohabbatein.extra.PLAYER_TYPE", 0);
        startService(intent);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // group 6: track info; the item id carries the row position.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() == 6 && playlist != null) {
            AudioItem item = playlist.getItem(menuItem.getItemId());
            if (item != null) {
                // Stored before showDialog(3), because preparing dialog 3 reads this field to
                // start the fetch.
                trackInfoItem = item;
                showDialog(3);
                return true;
            }
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Dialog 2 shows the track info, dialog 3 is the progress dialog shown while it is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // Inflated without a parent, since the dialog supplies its own. The reference is
                // kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later prepare does not
                                // refill the dialog and the saved state does not mark it as
                                // showing.
                                trackInfoShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShown = false;
                            }
                        })
                        .create();
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait stops the fetch, so it is not restarted after
                        // recreation either.
                        killTrackInfoTasks();
                        removeDialog(3);
                    }
                });
                return progressDialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Every result path sets trackInfoShown just before showDialog(2), so the fields
                // are filled only for a real result.
                if (trackInfoShown && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        title.setText(dialogTitle != null && dialogTitle.length() > 0 ? dialogTitle : getString(R.string.track_has_no_title));
                    }
                    showField(dialogArtist, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
                    showField(dialogAlbum, R.id.album_heading, R.id.album_line, R.id.album_text);
                    showField(dialogGenre, R.id.year_heading, R.id.year_line, R.id.year_text);
                    View genreHeading = trackInfoView.findViewById(R.id.year_heading);
                    // The heading text is replaced, so the year views label the genre.
                    if (genreHeading instanceof TextView) ((TextView)genreHeading).setText(R.string.Audio544839_genre_heading);
                    showField(dialogComment, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);
                    showField(dialogDescription, R.id.description_heading, R.id.description_line, R.id.description_text);

                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted, so it runs once the new texts are laid out.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            }

            // The fetch starts whenever dialog 3 is prepared, which includes its restoring after
            // recreation. Dialog 3 cannot be removed while it is being prepared, so the paths that
            // end at once post their work.
            case 3: {
                startTrackInfoTask();
                break;
            }
        }
    }

    /**
     * Hides a field's heading, divider line and text together when its value is null or empty.
     */
    private void showField(String value, int headingId, int lineId, int textId) {
        // Example: null or "" gives GONE for all three views; "Rock" makes them VISIBLE and sets
        // that text.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null) line.setVisibility(visibility);
        TextView text = (TextView)trackInfoView.findViewById(textId);
        if (text != null) {
            text.setText(value);
            text.setVisibility(visibility);
        }
    }

    /**
     * A live stream's info comes from its status page (StreamInfoListener), an asset's or a file's
     * from its tags (TrackTagsCallback). A live stream whose status page failed before shows at
     * once without it; an asset that cannot be opened ends in the error toast (AssetErrorToast).
     */
    private void startTrackInfoTask() {
        // Read once into a final local, since killTrackInfoTasks clears the field while the fetch
        // runs.
        final AudioItem item = trackInfoItem;
        if (item == null) {
            // With nothing to fetch, the progress dialog is closed in the handler's next message.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                }
            });
        } else if (item.type.isLiveStream()) {
            if (item.uri != null && item.uri.equals(lastBadHtml)) {
                // With none(), showTrackInfo sets only the title and description.
                showTrackInfo(item, StreamMetadata.none());
            } else {
                RemoteInfoLoadTask task = new RemoteInfoLoadTask(new StreamInfoListener(item));
                trackInfoTask = task;
                // The task and its time-out are armed together. Whichever finishes first calls
                // killTrackInfoTasks, which stops the other.
                task.execute(item.uri);
                setTimeOutTasks();
            }
        } else if (item.isAsset()) {
            try {
                // Assets live in the playlist's folder. Example: folder "a" and uri "b.wav" open
                // "a/b.wav". A dialog restored before the list is back takes the folder from the id.
                String folder = playlist != null ? playlist.folder
                                                 : PLAYLIST_ID.substring(0, PLAYLIST_ID.indexOf('/'));
                String name = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                // openFd throws IOException for a missing asset and for one stored compressed, and
                // both cases end in the catch below.
                AssetFileDescriptor fd = getAssets().openFd(name);
                AssetLoadTask task = new AssetLoadTask(new TrackTagsCallback(item));
                trackInfoTask = task;
                // AssetLoadTask closes this descriptor once it has been read.
                task.execute(fd);
                setTimeOutTasks();
            } catch (IOException e) {
                // Clears trackInfoItem, so no time-out is armed and nothing is saved for a
                // restart.
                killTrackInfoTasks();
                handler.post(new AssetErrorToast());
            }
        } else {
            // Any item that is neither a live stream nor an asset is read through its uri.
            FileMetadataTask task = new FileMetadataTask(new TrackTagsCallback(item));
            trackInfoTask = task;
            task.execute(item.uri);
            setTimeOutTasks();
        }
    }

    /**
     * Shows a live stream's info: the item title followed by the song, and the stream's status in
     * the comment. Without metadata, or with StreamMetadata.none(), only the title is set.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Posted to the handler, so the dialogs are switched on the main thread in a later
        // message.
        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);
                killTrackInfoTasks();

                dialogTitle = item.title;
                dialogComment = "";
                // The comparison is by identity, so only the shared none() instance counts as no
                // data.
                if (metadata != null && metadata != StreamMetadata.none()) {
                    if (metadata.getSongTitle().length() > 0) {
                        // Example: the title "Radio" with the song "Tune" gives "Radio\n\nTune";
                        // an empty song title leaves "Radio".
                        dialogTitle = item.title + "\n\n" + metadata.getSongTitle();
                    }
                    // Any non-zero status counts as online.
                    dialogComment = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n" +
                                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + "\n" +
                                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + "\n" +
                                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + "\n" +
                                    getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                dialogArtist = "";
                dialogAlbum = "";
                dialogGenre = "";
                dialogDescription = item.description;
                flushTrackInfoCache();
                trackInfoShown = true;
                showDialog(2);
            }
        });
    }

    /**
     * Stops the fetch in progress: its task, its item and its time-out.
     */
    private void killTrackInfoTasks() {
        if (trackInfoTask != null) trackInfoTask.cancel(true);
        trackInfoTask = null;
        trackInfoItem = null;
        if (trackInfoTimeOut != null) handler.removeCallbacks(trackInfoTimeOut);
        trackInfoTimeOut = null;
    }

    /**
     * Arms the time-out of the fetch in progress afresh. With no fetch in progress, as after
     * killTrackInfoTasks(), it leaves none armed.
     */
    private void setTimeOutTasks() {
        if (trackInfoTimeOut != null) handler.removeCallbacks(trackInfoTimeOut);
        trackInfoTimeOut = null;
        if (trackInfoItem != null) {
            trackInfoTimeOut = new TrackInfoTimeOut(trackInfoItem);
            // Example: a fetch armed at time t is cut off at t + 15000 ms unless its callback
            // comes first.
            handler.postDelayed(trackInfoTimeOut, TRACK_INFO_TIMEOUT_MILLIS);
        }
    }

    /**
     * New track info opens dialog 2 at its top.
     */
    private void flushTrackInfoCache() {
        trackInfoScrollY = 0;
    }

    /** Shows a live stream's info, and keeps the URL of a stream whose status page was unusable. */
    private final class StreamInfoListener implements RemoteInfoLoadTask.Listener {
        private final AudioItem item;

        StreamInfoListener(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onMetadataLoaded(StreamMetadata metadata) {
            showTrackInfo(item, metadata);
        }

        @Override
        public final void onError(String url, int code) {
            // Only these two codes record the URL; any other code is ignored.
            if(code == RemoteInfoLoadTask.ERROR_BAD_VALUES || code == RemoteInfoLoadTask.ERROR_NO_VALUES) {
                lastBadHtml = url;
            }

        }
    }

    /** Shows dialog 2 with the tags of an asset or a file. */
    private final class TrackTagsCallback implements TrackInfoCallback {
        private final AudioItem item;

        TrackTagsCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void onTrackInfoLoaded(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown with the fields set below. A null info leaves
            // artist, album and genre empty, and the comment is always cleared.
            removeDialog(3);
            killTrackInfoTasks();
            dialogTitle = item.title;
            if(info != null) {
                dialogArtist = info.artist;
                dialogAlbum = info.album;
                dialogGenre = info.genre;
            } else {
                dialogArtist = "";
                dialogAlbum = "";
                dialogGenre = "";
            }

            dialogComment = "";
            dialogDescription = item.description;
            flushTrackInfoCache();
            trackInfoShown = true;
            setTimeOutTasks();
            showDialog(2);
        }
    }

    /** Runs when a fetch times out. */
    private final class TrackInfoTimeOut implements Runnable {
        private final AudioItem item;

        TrackInfoTimeOut(AudioItem item) {
            this.item = item;
        }

        @Override
        public final void run() {
            // Shows dialog 2 as the track-info callback does, but with no track data. setTimeOutTasks
            // runs before the fields are set here, whereas it runs after them there.
            removeDialog(3);
            killTrackInfoTasks();
            setTimeOutTasks();
            dialogTitle = item.title;
            dialogArtist = "";
            dialogAlbum = "";
            dialogGenre = "";
            dialogComment = "";
            dialogDescription = item.description;
            flushTrackInfoCache();
            trackInfoShown = true;
            showDialog(2);
        }
    }

    /** Reports an asset that cannot be opened. */
    private final class AssetErrorToast implements Runnable {
        @Override
        public final void run() {
            removeDialog(3);
            // Removes dialog 3 first.
            Toast.makeText(Audio544839.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
