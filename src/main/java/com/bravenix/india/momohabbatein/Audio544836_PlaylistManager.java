/*
 * Runs playlist work on the background thread of an IntentService: loading a playlist file,
 * expanding the current playlist with track data from string-array resources, and saving it.
 * Results go out as local broadcasts, and the current playlist is kept in a static field that load
 * and expand replace and that expand and save read. Each status change is written both to a
 * volatile field and to private SharedPreferences, so static helpers can report progress without a
 * service instance. A CANCEL intent is handled on the calling thread in onStartCommand and sets
 * flags that the worker checks after its long steps.
 */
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

/**
 * Intents are handled one at a time on a single worker thread, so a load, an expand and a save
 * never overlap. Only onStartCommand runs on another thread, which is why the cancel and progress
 * fields are volatile.
 */
public class Audio544836_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast action string below starts with this prefix; the extra keys use a
	 * different one.
	 */
	private static final String ACTION_PREFIX = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.";
	private static final String ACTION_LOAD = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_ERROR = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.bravenix.india.momohabbatein.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.bravenix.india.momohabbatein.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.bravenix.india.momohabbatein.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bravenix.india.momohabbatein.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bravenix.india.momohabbatein.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Used when a LOAD intent carries no max-age extra; createLoadIntent always supplies 0
	 * instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	private static final String PREFS_NAME = "com.bravenix.india.momohabbatein.Audio544836.PlaylistManager";
	private static final String PREF_NAME = "STATUS";
	/**
	 * Mirrors the persisted status for this instance; broadcastError reads it, so callers set the
	 * status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
	 * by other components.
	 */
	private static Playlist currentPlaylist;

	public Audio544836_PlaylistManager() {
		super("Audio544836_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader wraps the playlist being saved, so it is left
		// unmarked and the save can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Reads the persisted status, so it reflects the last status written by any instance, even one
	 * already destroyed.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				Audio544836_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			if (settings.contains(Audio544836_PlaylistManager.PREF_NAME)) {
				retval = PlaylistStatus.valueOf(settings.getString(
						Audio544836_PlaylistManager.PREF_NAME,
						PlaylistStatus.UNKNOWN.name()));
			}
		}

		return (retval);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio544836_PlaylistManager.ACTION_LOAD,
				null, context, Audio544836_PlaylistManager.class);

		intent.putExtra(Audio544836_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its timestamp, so loads
		// started here are never reported as STALE.
		intent.putExtra(Audio544836_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				(long) 0);

		return (intent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// Runs on the main thread while onHandleIntent may be busy, so it only sets flags that
			// the worker checks after loading or building. The intent is still queued through
			// super, and onHandleIntent ignores it.
			if (Audio544836_PlaylistManager.ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return (super.onStartCommand(intent, flags, startId));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (Audio544836_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Written first so that isLoadingOrExpanding reports true for the whole load,
				// including a run that ends early on a bad filename.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(Audio544836_PlaylistManager.EXTRA_FILENAME);
				long maxAgeMilliseconds = intent
						.getLongExtra(
								Audio544836_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								Audio544836_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					Playlist playlist = loadPlaylist(filename,
							maxAgeMilliseconds);

					// Cancellation is checked before the result, so a cancelled load sends only an
					// error broadcast and no LOADED one. Any playlist it produced does not become
					// the current playlist here.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						Intent loadedIntent = null;

						if (playlist != null) {
							loadedIntent = new Intent();

							if (loadedIntent != null) {
								loadedIntent
										.setAction(Audio544836_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
								loadedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast is sent, so a receiver can read the new
								// playlist through getCurrentPlaylist by the id it receives.
								Audio544836_PlaylistManager.currentPlaylist = playlist;
								loadedIntent
										.putExtra(
												Audio544836_PlaylistManager.EXTRA_FILENAME,
												filename);
								loadedIntent
										.putExtra(
												Audio544836_PlaylistManager.EXTRA_PLAYLIST_ID,
												playlist.id);
								broadcastManager
										.sendBroadcast(loadedIntent);
							}
						}

						return;
					} else {
						// Status here is whatever loadPlaylist left, for example STALE for a file
						// two days old under the one-day default, or NOT_FOUND; receivers tell the
						// cases apart by the STATUS extra.
						Intent notLoadedIntent = new Intent();

						if (notLoadedIntent != null) {
							notLoadedIntent
									.setAction(Audio544836_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent
									.putExtra(
											Audio544836_PlaylistManager.EXTRA_STATUS,
											status.name());
							notLoadedIntent
									.putExtra(
											Audio544836_PlaylistManager.EXTRA_FILENAME,
											filename);
							broadcastManager
									.sendBroadcast(notLoadedIntent);
						}

						return;
					}
				}
			} else if (Audio544836_PlaylistManager.ACTION_EXPAND
					.equals(action)) {
				Resources resources = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the last loaded or expanded playlist; with none, it stops at
				// once with ERROR_EXPANDING and an error broadcast that carries no id.
				final Playlist playlistToExpand = Audio544836_PlaylistManager.currentPlaylist;
				String id = null;

				if (playlistToExpand != null) {
					id = playlistToExpand.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The four resource ids default to 0, which names no resource, so getStringArray
				// below would throw; the caller must supply all four.
				int filesResId = intent.getIntExtra(
						Audio544836_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(
						Audio544836_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						Audio544836_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						Audio544836_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent
						.getStringExtra(Audio544836_PlaylistManager.EXTRA_FILENAME);
				boolean saveAfterExpanding = false;

				// A save is considered only for a non-empty filename; savePlaylist rejects null
				// and empty names anyway.
				if (!"".equals(saveFileName)) {
					saveAfterExpanding = intent
							.getBooleanExtra(
									Audio544836_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);
				}

				Playlist expandedPlaylist = null;

				// a cancelled expansion ends here, with one error broadcast
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					resources = getResources();

					if (resources != null) {
						// Stored in the field so that onStartCommand and onDestroy can cancel a
						// build that is still running.
						expander = new Playlist.PlaylistExpander(
								playlistToExpand.id, playlistToExpand.title);

						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							// Copies the playlist's metadata so the expanded playlist keeps the
							// same description, folder, author, category and owner class as the
							// original.
							expander.description = playlistToExpand.description;
							expander.folder = playlistToExpand.folder;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;
							expander.ownerClassName = playlistToExpand.ownerClassName;

							expandedPlaylist = expander.setTrackData(files,
									titles, descriptions, trackTypes).build();
						}
					}
				}

				// This also catches a cancel that arrives while build() is running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (expandedPlaylist != null) {
					// AudioService is told before currentPlaylist is replaced and receives the
					// playlist as it was before expansion.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlistToExpand);
					Intent expandedIntent = null;

					if (expandedPlaylist != null) {
						expandedIntent = new Intent();

						if (expandedIntent != null) {
							expandedIntent
									.setAction(Audio544836_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							Audio544836_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent
									.putExtra(
											Audio544836_PlaylistManager.EXTRA_PLAYLIST_ID,
											expandedPlaylist.id);
							broadcastManager
									.sendBroadcast(expandedIntent);
						}
					}

					// Runs after the EXPANDED broadcast, so receivers see EXPANDED first and then
					// SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveFileName);
					}

					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
					return;
				}
			} else if (Audio544836_PlaylistManager.ACTION_SAVE.equals(action)) {
				// Written before savePlaylist so that isSavingOrExpanding is true as soon as the
				// SAVE intent is picked up.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio544836_PlaylistManager.currentPlaylist, intent
						.getStringExtra(Audio544836_PlaylistManager.EXTRA_FILENAME));
				return;
			} else if (Audio544836_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Replaces the loader field, so a later CANCEL marks this loader. Returns null unless the file
	 * loaded, was not cancelled or failed, and is fresh enough.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist retval = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before reading the file. For example, now = 1,000,000 with a
				// stored timestamp of 400,000 gives an age of 600,000, which is STALE under a max
				// age of 500,000.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = now - loader.timestamp;
					// a non-positive max age accepts a playlist of any age;
					// otherwise an unknown (negative) age or one above the
					// max age makes the playlist stale
					if (maxAgeMilliseconds > 0
							&& (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						retval = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is told inside the load, before the caller checks for
						// cancellation.
						AudioService.onPlaylistLoaded(retval);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException because FileNotFoundException is a subclass of it; a
				// missing file gets its own status rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (retval);
	}

	/**
	 * Any null or empty argument, or an IOException, ends in ERROR_SAVING and an error broadcast
	 * that carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Set again here because after an expand the status is EXPANDED, and onDestroy must
			// see SAVING to leave the new loader alone.
			setStatus(PlaylistStatus.SAVING);
			// A loader built from an existing playlist serves as the writer; it replaces the
			// field, so onDestroy and CANCEL now act on it.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance and its broadcasts, while the preference serves the static
	 * getStatus readers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREF_NAME, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();

		if (savedIntent != null) {
			savedIntent
					.setAction(Audio544836_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(Audio544836_PlaylistManager.EXTRA_FILENAME,
					filename);
			broadcastManager.sendBroadcast(savedIntent);
		}
	}

	/**
	 * Null arguments are simply left out of the intent, so receivers must allow for a missing
	 * filename or playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		if (intent != null) {
			intent.setAction(Audio544836_PlaylistManager.ACTION_BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(Audio544836_PlaylistManager.EXTRA_STATUS,
					status.name());

			if (filename != null) {
				intent.putExtra(Audio544836_PlaylistManager.EXTRA_FILENAME,
						filename);
			}

			if (playlistId != null) {
				intent.putExtra(Audio544836_PlaylistManager.EXTRA_PLAYLIST_ID,
						playlistId);
			}

			broadcastManager.sendBroadcast(intent);
		}
	}

	private void saveStatus(String name, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(
				Audio544836_PlaylistManager.PREFS_NAME, MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				// commit writes synchronously, so a getStatus call made right after setStatus
				// returns already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Lets callers match every action and broadcast action of this service by its prefix.
	 */
	public static String getActionPrefix() {
		return (Audio544836_PlaylistManager.ACTION_PREFIX);
	}

}
