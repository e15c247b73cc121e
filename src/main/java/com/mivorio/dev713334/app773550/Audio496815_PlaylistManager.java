package com.mivorio.dev713334.app773550;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A background service that loads/expands Playlists and saves Playlists to disk.
 * <p/>
 * Instances of this class are created implicitly through intents sent via
 * <code>Context.startService(Intent)</code>.
 * <p/>
 * Intents must specify an action, even if an intent is being used to cancel an ongoing action (i.e. the action
 * of the intent should be <code>{@link #ACTION_CANCEL_LOADING}</code>).
 * <p/>
 */
public class Audio496815_PlaylistManager extends IntentService {
	/**
	 * Action Constant: Load playlist
	 */
	public static final String ACTION_LOAD_PLAYLIST
		= getActionPrefix() +"action.LOAD";

	/**
	 * Action Constant: Expand playlist
	 */
	public static final String ACTION_EXPAND_PLAYLIST
		= getActionPrefix() +"action.EXPAND";

	/**
	 * Action Constant: Save playlist
	 */
	public static final String ACTION_SAVE_PLAYLIST
		= getActionPrefix() +"action.SAVE";

	/**
	 * Action Constant: Cancel Loading/Expanding/Saving
	 */
	public static final String ACTION_CANCEL_LOADING
		= getActionPrefix() +"action.CANCEL";

	/**
	 * Broadcast Constant: Playlist loaded successfully
	 */
	public static final String BROADCAST_PLAYLIST_LOADED
		= getActionPrefix() +"broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast Constant: Playlist loaded with error/not found
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
		= getActionPrefix() +"broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast Constant: Playlist expanded successfully
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED
		= getActionPrefix() +"broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast Constant: Playlist saved successfully
	 */
	public static final String BROADCAST_PLAYLIST_SAVED
		= getActionPrefix() +"broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast Constant: Playlist load/expand/save aborted or failed
	 */
	public static final String BROADCAST_PLAYLIST_ERROR
		= getActionPrefix() +"broadcast.ERROR";

	/**
	 * Broadcast Extra Constant: status of playlist manager
	 */
	public static final String EXTRA_STATUS
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.STATUS";

	/**
	 * Broadcast Extra Constant: name of playlist that has been loaded/saved/expanded
	 */
	public static final String EXTRA_PLAYLIST_ID
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Broadcast Extra Constant: name of file that playlist was loaded from/saved to
	 */
	public static final String EXTRA_FILENAME
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.FILENAME";

	/**
	 * Intent Extra Constant: filename to use during 'load playlist' or 'save playlist'
	 */
	public static final String EXTRA_INTENT_FILENAME
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.FILENAME";

	/**
	 * Intent Extra Constant: maximum age of file to load in milliseconds; if 0 then no age limit
	 */
	public static final String EXTRA_INTENT_MAX_AGE_MILLISECS
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Intent Extra Constant: boolean to indicate if playlist should be saved after expanding
	 */
	public static final String EXTRA_INTENT_SAVE_AFTER_EXPANDING
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent Extra Constant: resource id of array of file URLs to expand into playlist
	 */
	public static final String EXTRA_INTENT_FILES_RES_ID
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Intent Extra Constant: resource id of array of file titles corresponding to URLs (above)
	 */
	public static final String EXTRA_INTENT_TITLES_RES_ID
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Intent Extra Constant: resource id of array of file descriptions corresponding to URLs (above)
	 */
	public static final String EXTRA_INTENT_DESCRIPTIONS_RES_ID
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent Extra Constant: resource id of array of file track types corresponding to URLs (above)
	 */
	public static final String EXTRA_INTENT_TRACK_TYPES_RES_ID
		= "com.mivorio.dev713334.app773550.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Preferences name to save/retrieve playlist manager status from
	 */
	private static final String PREFS_NAME = "com.mivorio.dev713334.app773550.Audio496815.PlaylistManager";

	/**
	 * Preferences key to save/retrieve playlist manager status
	 */
	private static final String PREFS_STATUS = "STATUS";

	/**
	 * In-memory link to current playlist (if any) in use by service.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Current status of playlist manager.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * In-memory link to current playlist file being loaded/saved (if any) in use by service.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null;

	/**
	 * In-memory link to current playlist expander (if any) in use by service.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	/**
	 * Set to <code>true</code> when playlist loading or expanding is cancelled.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager bm = null;

	/**
	 * Constructor.
	 */
	public Audio496815_PlaylistManager() {
		// The name labels the IntentService worker thread, which handles intents one at a time in
		// arrival order.
		super("Audio496815_PlaylistManager");
	}

	/**
	 * Create and return an Intent with the ACTION_LOAD_PLAYLIST action and a filename parameter.
	 *
	 * @param context Context.
	 * @param filename name of file to load
	 *
	 * @return Intent
	 */
	/*package*/ static Intent createLoadIntent(Context context, String filename) {
		// An explicit max age of 0 means no age limit; an intent without this extra gets the
		// 86,400,000 ms (24 hour) default in onHandleIntent.
		return new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio496815_PlaylistManager.class)
			.putExtra(EXTRA_INTENT_FILENAME, filename)
			.putExtra(EXTRA_INTENT_MAX_AGE_MILLISECS, 0L);
	}

	/**
	 * Load a playlist from disk.
	 *
	 * @param filename name of file to load
	 * @param maxAge maximum age of file to load in milliseconds; if 0 or below then no age limit
	 *
	 * @return Loaded playlist or <code>null</code> if load fails
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		// create a new playlist instance to load into
		playlistFile = new Playlist.PlaylistFile();

		if(playlistFile != null) {
			try {
				// The time is taken before loading, so a slow read does not add to the file's age.
				// Example: now 10,000, timestamp 4,000 and maxAge 5,000 give age 6,000, so the
				// file is STALE.
				long now = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// A cancelled or FAILED load leaves status unchanged (normally LOADING) and
				// returns null; the caller checks cancellation itself.
				if(!playlistFile.isCancelled() && (playlistFile.state
					!= Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
					// loaded playlist without error
					long age = (now - playlistFile.timestamp);

					// A negative age, from a timestamp later than now, counts as stale unless
					// maxAge turns the limit off.
					if(maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService hears of the playlist here; the static currentPlaylist is
						// only set later, by onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					}
					else {
						// loaded playlist but it looks too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Read the current status of the playlist manager.
	 *
	 * @return current status of the playlist manager
	 */
	/*package*/ static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = c.getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null) {
			if(prefs.contains(PREFS_STATUS)) {
				// Status is stored as the enum constant name, so renaming a PlaylistStatus
				// constant makes values stored earlier fail in valueOf. A missing key yields
				// UNKNOWN.
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	/**
	 * Get an action prefix that is the same for all intent actions of this service.
	 *
	 * @return Action prefix
	 */
	public static String getActionPrefix() {
		// Every ACTION_ and BROADCAST_ constant is built from this during class initialization;
		// the EXTRA_ keys do not use it.
		return "com.mivorio.dev713334.app773550.Audio496815.PlaylistManager.";
	}

	/**
	 * Record new playlist object.
	 *
	 * @param playlist new playlist object
	 */
	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to disk.
	 *
	 * @param playlist playlist to save
	 * @param filename name of file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty arguments fail at once with ERROR_SAVING and an error broadcast that
		// carries no playlist id.
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);

			if(playlistFile != null) {
				try {
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;

					DataOutputStream out = null;

					try {
						// MODE_PRIVATE replaces any existing file of this name in the app's
						// private storage.
						out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistFile.write(out);
						playlistFile.state
							= Playlist.PlaylistFile.PlaylistFileState.COMPLETE;
					}
					catch(IOException e) {
						playlistFile.state
							= Playlist.PlaylistFile.PlaylistFileState.FAILED;
						throw e;
					}
					finally {
						// Flush and close run on both paths, close even when flush fails; an
						// IOException from them reaches the outer catch, so the save still ends as
						// ERROR_SAVING.
						if(out != null) {
							try {
								out.flush();
							}
							finally {
								out.close();
							}
						}
					}

					// SAVED is recorded only after the stream has closed without error.
					setStatus(PlaylistStatus.SAVED);

					Intent i = new Intent();
					i.setAction(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					bm.sendBroadcast(i);
				}
				catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Update the current status of the playlist manager.
	 *
	 * @param value new status of the playlist manager
	 */
	private void setStatus(PlaylistStatus value) {
		// The field is set first because broadcastError reads it for EXTRA_STATUS.
		status = value;

		SharedPreferences prefs = getSharedPreferences(
			PREFS_NAME, Context.MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(PREFS_STATUS, status.name());
				// commit() writes synchronously, so static readers such as isLoading see the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error.
	 *
	 * @param filename name of file that load/expand/save was attempted on
	 * @param playlistId id of the playlist that the load/expand/save was attempted on
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling this so the extra carries the failure. A null
		// filename or id is left out of the intent.
		i.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		bm.sendBroadcast(i);
	}

	/**
	 * In-memory link to current playlist (if any) in use by service.
	 *
	 * @return current playlist or <code>null</code>
	 */
	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determine whether playlist expanding is in progress or not
	 *
	 * @return <code>true</code> if playlist expanding in progress
	 */
	/*package*/ static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Determine whether playlist loading or expanding is in progress or not
	 *
	 * @return <code>true</code> if playlist loading or expanding in progress
	 */
	/*package*/ static boolean isLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		// Expanding counts as loading here.
		return ((s == PlaylistStatus.LOADING)
			|| (s == PlaylistStatus.EXPANDING));
	}

	/**
	 * Determine whether playlist saving or expanding is in progress or not
	 *
	 * @return <code>true</code> if playlist saving or expanding in progress
	 */
	/*package*/ static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		return ((s == PlaylistStatus.SAVING)
			|| (s == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// bm is only set here; the result paths in onHandleIntent and savePlaylist depend on
		// onCreate having run.
		bm = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Override of onDestroy that ensures that the currently loading PlaylistFile is updated
	 * to reflect its partial state if needed.
	 */
	@Override
	public void onDestroy() {
		// Outside a save, a file still loading or saving is marked CANCELLED so its state shows
		// the interruption; while status is SAVING the file state is left alone.
		if(status != PlaylistStatus.SAVING
			&& playlistFile != null
			&& (playlistFile.state
			== Playlist.PlaylistFile.PlaylistFileState.LOADING
			|| (playlistFile.state
			== Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
			playlistFile.state
				= Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if(playlistExpander != null && ((playlistExpander.state
			== Playlist.PlaylistExpander.PlaylistExpanderState.PENDING) || (playlistExpander.state
			== Playlist.PlaylistExpander.PlaylistExpanderState.EXPANDING))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();

			if(ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is persisted before any work, so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(
					EXTRA_INTENT_FILENAME);
				long maxAge = intent.getLongExtra(
					EXTRA_INTENT_MAX_AGE_MILLISECS,
					86400000L);

				if(filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over any result, even a playlist that did load.
					if(cancelled
						|| ((playlistFile != null) && playlistFile.isCancelled())
						|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						Intent i = new Intent();
						i.setAction(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						i.putExtra(EXTRA_FILENAME, filename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						bm.sendBroadcast(i);
					}
					else {
						// The status extra gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or
						// still LOADING if the file state ended FAILED.
						Intent i = new Intent();
						i.setAction(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						bm.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND_PLAYLIST.equals(action)) {
				Playlist newPlaylist = null;

				setStatus(PlaylistStatus.EXPANDING);

				Playlist currentPlaylist = getCurrentPlaylist();

				if(currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					// All four resource ids must be supplied; 0 names no resource, and
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_INTENT_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_INTENT_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_INTENT_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_INTENT_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_INTENT_FILENAME);
					boolean savePlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_INTENT_SAVE_AFTER_EXPANDING, false);

					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						// Reported once; the checks below would report it again, as an error.
						return;
					}
					else {
						Resources res = getResources();

						if(res != null) {
							playlistExpander
								= new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist
								.title);

							if(playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								playlistExpander.author = currentPlaylist.author;
								playlistExpander.description = currentPlaylist.description;
								playlistExpander.artworkUrl
									= currentPlaylist.artworkUrl;
								playlistExpander.category = currentPlaylist.category;

								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if(newPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The new playlist, not the local currentPlaylist it was expanded from.
							AudioService.onPlaylistExpanded(newPlaylist);

							Intent i = new Intent();
							i.setAction(Audio496815_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The local currentPlaylist shadows the static field, so the class
							// name is needed to replace the shared playlist.
							Audio496815_PlaylistManager.currentPlaylist = newPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							bm.sendBroadcast(i);

							// Saving runs after the expanded broadcast, so status moves EXPANDED,
							// then SAVING, then SAVED or ERROR_SAVING.
							if(savePlaylist) {
								savePlaylist(newPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE_PLAYLIST.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist or a missing filename
				// ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_INTENT_FILENAME));
			}
			else if(ACTION_CANCEL_LOADING.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests right away, before they are queued for onHandleIntent.
	 *
	 * @param intent Intent
	 * @param flags Flags
	 * @param startId Start id
	 *
	 * @return result of the superclass implementation
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as each intent arrives, while onHandleIntent may still be
		// busy on the worker thread; that is why these fields are volatile.
		if(intent != null && ACTION_CANCEL_LOADING.equals(intent.getAction())) {
			cancelled = true;

			if(playlistFile != null) {
				playlistFile.state
					= Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}

			if(playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf() without a start id stops the service even with intents still queued;
			// onDestroy then cancels the expander if it is pending or expanding.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
