package com.bravenix.india.momohabbatein;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
* PlaylistManager
*
* This intent service loads, expands and saves playlists. A playlist is loaded
* from a file, expanded with tracks from string array resources and saved back
* to a file. The current state is stored in the preferences and the results are
* sent as local broadcasts.
*/
public class Audio544839_PlaylistManager extends IntentService{

	/*
	 * Actions to be taken by this service
	 */
	public static final String ACTION_LOAD = "com.bravenix.india.momohabbatein.Audio544839.PlaylistManager.action.LOAD";
	/**
	 * Each action is handled in turn on the worker thread. CANCEL is handled as soon as it arrives
	 * in onStartCommand.
	 */
	public static final String ACTION_SAVE = "com.bravenix.india.momohabbatein.Audio544839.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.bravenix.india.momohabbatein.Audio544839.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.bravenix.india.momohabbatein.Audio544839.PlaylistManager.action.CANCEL";

	/**
	 * Shared by all instances of the service. Only broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist = null;

	private static final String PREFS_NAME = "com.bravenix.india.momohabbatein.Audio544839.PlaylistManager";
	private static final String PREFIX = "com.bravenix.india.momohabbatein.Audio544839.PlaylistManager.";

	//Extra data for actions and broadcasts
	public static final String EXTRA_FILENAME = "com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.india.momohabbatein.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.PLAYLIST_ID"; 
	public static final String EXTRA_STATUS = "com.bravenix.india.momohabbatein.PlaylistManager.extra.STATUS"; 
	

	//Broadcast actions sent after the service has performed the associated action. 
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR"; 
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	//Extra data for EXPAND
	public static final String EXTRA_FILES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.india.momohabbatein.PlaylistManager.extra.SAVE_AFTER_EXPANDING";           
	
	/**
	 * 24 h (24 * 60 * 60 * 1000). Applies only when a LOAD intent has no max age extra. A value of
	 * 0 or less turns the age check off.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	private volatile Playlist.PlaylistLoader loader;		//Loads and saves playlist files
	private volatile Playlist.PlaylistExpander expander;  //Builds the expanded playlist
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread. It is never reset within one instance.
	 */
	private volatile boolean cancelled;         //Set if the service has been cancelled by a client

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager; //for broadcasting status
	
	public Audio544839_PlaylistManager() {
		super("Audio544839_PlaylistManager");
	}

	
	/*
	 * Creates an intent that starts this service to load the given file.
	 * If the service is already performing a task this action will be queued.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio544839_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
			
		return intent;
	}
	
	
	/**
	 * Loads the playlist file from disk.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			long currentTime = 0;
			
			try {
				currentTime = System.currentTimeMillis();
				
				loader.load(this, filename);	
				
				if (loader.isCancelled() || loader.hasFailed())  {
					return playlist;
				}

				// A negative diff means timestamp is later than now, and it counts as stale too.
				// Example: with maxAge 86400000, a file fetched 25 h ago gives diff 90000000,
				// which is STALE.
				long diff = currentTime - loader.timestamp;
				
				if (maxAgeMillis > 0L) {
					if (diff < 0L || diff > maxAgeMillis) {
						setStatus(PlaylistStatus.STALE);	
						return playlist;						
					}
				}

				playlist = loader.createPlaylist(this);	
				setStatus(PlaylistStatus.FRESH);	
				// AudioService hears of the playlist before currentPlaylist is replaced, because
				// that happens in broadcastPlaylistLoaded.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	

	
	/**
	 * Read the current service state written to the preferences. 
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;	
	}
	
	/**
	 * Determines whether this service is currently loading or expanding.
	 * @return true if loading is in progress
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts as loading, and isSaving counts it as saving too, because an expansion
		// may end in a save.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;	
		}
		return false;
	}
	
	/**
	 * Determines whether this service is currently expanding a playlist.
	 * @return true if this service is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}
		return false;
	}
	
	/**
	 * Determines whether this service is currently saving a playlist file to disk
	 * or expanding a playlist.
	 * @return true if this service is saving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;	
		}
		return false;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	static void setCurrentPlaylist(Playlist playlist) { 
		Audio544839_PlaylistManager.currentPlaylist = playlist;
	}	
	
	
	public static String getPrefix() {
		return PREFIX;
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is saving is not cancelled when the service is destroyed. Only a running
		// load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
		
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// The day-long default applies only when the extra is absent. createLoadIntent
				// always sets it to 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				//Invalid filename
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after loadPlaylist returns, so a cancel during the load
				// replaces any result with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {	
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;					
				}

				if (playlist != null) {
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					}
				} else {
					//Load failure
					broadcastPlaylistNotLoaded(filename);
				}
				return; //load is processed
			}
			
			/*
			 * Expand the current playlist with the tracks from the given string array resources.
			 * If the save flag is set the expanded playlist is saved under the given filename.
			 */
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String id = oldPlaylist.id;

					// All four resource ids are needed. A missing extra reads as 0, and
					// getStringArray throws Resources.NotFoundException for an id that does not
					// exist.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test and the flag is still read. savePlaylist
					// then rejects that filename with ERROR_SAVING.
					if (!"".equals(expandedFilename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
					}
					Playlist playlist = null;

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						final Resources rsrc = getResources();
						if (rsrc != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if (expander != null) {
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] descs = rsrc.getStringArray(descriptionsResId);
								String[] types = rsrc.getStringArray(trackTypesResId);

								// The expanded playlist keeps the old playlist's description,
								// folder, author, category and owner screen.
								expander.description = oldPlaylist.description;
								expander.folder = oldPlaylist.folder;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.ownerClassName = oldPlaylist.ownerClassName;
								playlist = expander.setTrackData(files, titles, descs, types).build();
							}
						}
					}

					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);

						return;					
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the old playlist. The following broadcast is what
						// makes the expanded one current.
						AudioService.onPlaylistExpanded(oldPlaylist);

						if (playlist != null) {
							broadcastPlaylistExpanded(playlist);
						}

						if (saveAfterExpanding) {
							//Save under the given filename
							savePlaylist(playlist, expandedFilename);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}

					return;
				}

				//No playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If no playlist has been loaded or expanded, currentPlaylist is null and this
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				//Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Handles a cancel action as soon as it arrives instead of queueing it:
	 * stops a running load or expansion and stops the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// This runs on the main thread before the intent is queued. It can therefore interrupt
			// a load or expansion that the worker thread is running now.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				//Cancel a running load or expansion immediately
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service calls onDestroy, which cancels the loader and the expander
				// again if they are still active.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
/**
	 * Set the current status and save it in the preferences so other components can read it
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is kept in preferences so that readStatus works from other components without
		// a reference to this service.
		writeStatus("STATUS", status);
	}
	
	/**
	 * Notify other activities that a playlist was saved 
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the error status first, so receivers can tell from this extra which step
		// failed.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Write the given status to the preferences under the given key.
	 */
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();	
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus that runs after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Null or empty input sets ERROR_SAVING without creating a loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader from an earlier load. onDestroy relies on status SAVING to leave
		// this loader alone.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers calling getCurrentPlaylist get the
		// playlist named in this broadcast.
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);             
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);             
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent= new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());             
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
