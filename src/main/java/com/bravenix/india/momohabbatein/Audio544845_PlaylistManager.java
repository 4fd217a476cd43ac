/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each result with a local broadcast. Progress is kept in the status field and
 * also persisted to SharedPreferences, so the static isLoading, isExpanding and isSaving helpers
 * can read it from other components. The static currentPlaylist carries data between requests: a
 * successful load or expand sets it, and a later expand or save works on it. A cancel request
 * skips the queue: onStartCommand marks the current loader and expander cancelled, and the worker
 * checks those flags after its step returns.
 */
package com.bravenix.india.momohabbatein;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bravenix.india.momohabbatein.Playlist.PlaylistExpander;
import com.bravenix.india.momohabbatein.Playlist.PlaylistLoader;
import com.bravenix.india.momohabbatein.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio544845_PlaylistManager extends IntentService {

	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel request on the main thread and never cleared, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	
	public static final String BROADCAST_ERROR = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_FILENAME = "com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.india.momohabbatein.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.india.momohabbatein.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.bravenix.india.momohabbatein.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Static so it outlives each service instance; expand and save read it, and it is null until a
	 * load, expand or setCurrentPlaylist supplies one.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_CANCEL = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.action.SAVE"; 
	
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent carries no max
	 * age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	/**
	 * Max age 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Audio544845_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	/**
	 * Returns null on every failure. Stale, not-found and I/O cases set their own status, while a
	 * failed or cancelled loader leaves the status at LOADING. Example: maxAge 86,400,000 and a
	 * timestamp 90,000,000 ms old gives age > maxAge, so the result is STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		
		// Kept in a field so onStartCommand and onDestroy can mark this load cancelled from the
		// main thread.
		loader = new PlaylistLoader();
		if (loader == null)
			return null;
		
		try {
			
			// Read before load() runs, so the time spent loading does not count toward the
			// playlist's age.
			long current = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// loading cancelled or failed

			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}
			
			// playlist loaded; check age against max

			long age = current - loader.timestamp;

			// A negative age means the stored timestamp is later than now; it is treated as stale
			// too.
			if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// playlist fresh (or max age is zero)
			
			playlist = loader.createPlaylist(this);
				
			setStatus(PlaylistStatus.FRESH);			
				
			// AudioService is told before onHandleIntent sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);

			return playlist;
			
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;
	}

	/**
	 * Reads the same preferences file that saveStatus writes; valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = cw.getSharedPreferences("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp != null) {
			if (sp.contains("STATUS"))
				readStatus = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return readStatus;
	}
	
	public static String getPrefsPrefix() {
		return "com.bravenix.india.momohabbatein.Audio544845.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio544845_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// Status is set before broadcastError because the broadcast carries the status field.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces any earlier loader. onDestroy leaves this one alone while the status is SAVING,
		// so a save is not cut short.
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * commit() writes the preferences synchronously, so the persisted status is up to date when
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);		
		
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences("com.bravenix.india.momohabbatein.Audio544845.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller sets the status first; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);			
		
	}
	
	public Audio544845_PlaylistManager() {
		super("Audio544845_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both return true while
	 * an expansion runs.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus readStatus = readStatus(cw);
		return ((readStatus == PlaylistStatus.LOADING) ||
				(readStatus == PlaylistStatus.EXPANDING));	
	}

	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus readStatus = readStatus(cw);
		return ((readStatus == PlaylistStatus.SAVING) ||
				(readStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast method depends on it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Stops a pending or running load, but not while saving; a running expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoadState.CANCELLED;
				}
			}			
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;       

	    final String action = intent.getAction();
	    
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Falls back to one day when the extra is absent; createLoadIntent always sends 0.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked even when a playlist came back, so a late cancel throws away the result. A
			// cancelled expander left over from an earlier expand request in this instance also
			// counts.
			if ((cancelled) || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist changes only when a load succeeds; a failed load leaves the
					// previous playlist in place.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
			} else {
				// The status sent here tells why the load failed: STALE, NOT_FOUND, ERROR_LOADING,
				// or LOADING when the loader reported failure without throwing.
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(i);
				
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			
			setStatus(PlaylistStatus.EXPANDING);			
			
			int descriptionsResId = 0;
			int filesResId = 0;
			int titlesResId = 0;
			int trackTypesResId = 0;
			String filename = null;
			boolean saveAfterExpanding = false;
			
			String playlistId = null;
			Playlist playlist = null;
			
			// Expansion builds on whatever playlist is current; if there is none, it ends with
			// ERROR_EXPANDING.
			Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist != null) {
				
				playlistId = unexpandedPlaylist.id;

				// Missing resource ids default to 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; if saving is then requested, savePlaylist
				// rejects it with ERROR_SAVING.
				if (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					saveAfterExpanding = true;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.id);
					return;
				} else if (unexpandedPlaylist != null) {
					
					final Resources resources = getResources();
					if (resources != null) {
					
						expander = new PlaylistExpander(unexpandedPlaylist.id,
								unexpandedPlaylist.title);
						if (expander != null) {
						
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
	
							// The expanded playlist keeps the metadata of the unexpanded one; only
							// the track data comes from the resource arrays.
							expander.description = unexpandedPlaylist.description;
							expander.folder = unexpandedPlaylist.folder;
							expander.author = unexpandedPlaylist.author;
							expander.category = unexpandedPlaylist.category;
							expander.ownerClassName = unexpandedPlaylist.ownerClassName;
							
							playlist = expander.setTrackData(fileNames, titles,
									descriptions, trackTypes).build();
						}
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		
			// Checked after build(), so a cancel that arrives during expansion throws away the
			// built playlist.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the unexpanded playlist, before currentPlaylist is
				// replaced below.
				AudioService.onPlaylistExpanded(unexpandedPlaylist);
				
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(i);
				}
				
				if (saveAfterExpanding) {
					// The status then moves from EXPANDED to SAVING and ends at SAVED or
					// ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			
			setStatus(PlaylistStatus.SAVING);			

			// Saves whatever playlist is current; if it is null, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
