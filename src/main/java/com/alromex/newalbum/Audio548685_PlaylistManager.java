package com.alromex.newalbum;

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

//-------------------------------------------------------------------------
// PlaylistManager is an IntentService which loads and saves Playlist
// files, and expands Playlists by holding the Playlist object in memory.
//
// It pushes state data to a SharedPreferences file and notifies activities
// using broadcast Intents.
//

public class Audio548685_PlaylistManager
	extends IntentService
{
	public  static final String ACTION_PREFIX           = "com.alromex.newalbum.Audio548685.PlaylistManager.";
	public  static final String ACTION_LOAD             = ACTION_PREFIX + "action.LOAD";
	public  static final String ACTION_EXPAND           = ACTION_PREFIX + "action.EXPAND";
	public  static final String ACTION_SAVE             = ACTION_PREFIX + "action.SAVE";
	public  static final String ACTION_CANCEL           = ACTION_PREFIX + "action.CANCEL";
	/**
	 * EXTRA_PREFIX lacks the Audio548685 segment that ACTION_PREFIX has, so senders must use these
	 * constants rather than rebuilding the strings.
	 */
	public  static final String EXTRA_PREFIX            = "com.alromex.newalbum.PlaylistManager.extra.";
	public  static final String EXTRA_FILENAME          = EXTRA_PREFIX + "FILENAME";
	public  static final String EXTRA_MAX_AGE           = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public  static final String EXTRA_PLAYLIST_ID       = EXTRA_PREFIX + "PLAYLIST_ID";
	public  static final String EXTRA_FILES_RES_ID      = EXTRA_PREFIX + "FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID     = EXTRA_PREFIX + "TITLES_RES_ID";
	public  static final String EXTRA_DESCRIP_RES_ID    = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public  static final String EXTRA_STATUS            = EXTRA_PREFIX + "STATUS";

	public  static final String BROADCAST_PREFIX        = ACTION_PREFIX + "broadcast.";
	public  static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public  static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public  static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public  static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public  static final String BROADCAST_PLAYLIST_ERROR  = BROADCAST_PREFIX + "ERROR";

	public  static final String PREFS_FILENAME          = "com.alromex.newalbum.Audio548685.PlaylistManager";
	public  static final String PREF_STATUS             = "STATUS";

	/**
	 * 86400000 ms is 24 hours. It is used when a LOAD intent carries no max-age extra.
	 */
	public  static final long   DEFAULT_MAX_AGE         = 86400000L;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are written on the main thread by onStartCommand and onDestroy, and read on the
	 * worker thread.
	 */
	private volatile PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.Loader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio548685_PlaylistManager()
	{
		super("Audio548685_PlaylistManager");
	}
	
	//   Short-hand for creating an Intent to load a saved playlist in the
	// PlaylistManager. The max age is set to 0, i.e. the saved playlist is
	// never treated as stale.
	// 
	//   fileName   The filename as would be taken by openFileInput().
	// 
	//   Returns an Intent which can be passed to Context.startService().
	// 
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio548685_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// This should be called from the worker thread.
		this.loader = new Playlist.Loader();
		Playlist.Loader playlistLoader = this.loader;
		Playlist        playlist       = null;
		if(playlistLoader != null)
		{
			try
			{
				// Taken before the read, so the time spent loading does not add to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				// A cancelled or failed load returns null. onHandleIntent then reports
				// CANCELLED_LOADING, or NOT_LOADED with status ERROR_LOADING.
				if(playlistLoader.state == Playlist.Loader.State.FAILED)
				{
					setStatus(PlaylistLoadStatus.ERROR_LOADING);
				}
				if(playlistLoader.isCancelled() || playlistLoader.state == Playlist.Loader.State.FAILED)
				{
					return playlist;
				}
				long delta = now - playlistLoader.timestamp;
				// The file is stale when older than maxAge or when its timestamp is in the future;
				// a maxAge of 0 or less skips the check. Example: maxAge 86400000 and saved 25 h
				// ago gives delta 90000000, so STALE.
				if(maxAge > 0L && (delta < 0L || delta > maxAge))
				{
					setStatus(PlaylistLoadStatus.STALE);
					return playlist;
				}
				playlist = new Playlist(playlistLoader, this, (byte)0);
				setStatus(PlaylistLoadStatus.FRESH);
				AudioService.playlistLoaded(playlist);
			} 
			catch(FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and must be caught first, so
				// a missing file is NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistLoadStatus.NOT_FOUND);
			} 
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistLoadStatus readStatus(ContextWrapper context)
	{
		PlaylistLoadStatus status = PlaylistLoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS))
		{
			// The stored name must match a PlaylistLoadStatus constant, or valueOf throws
			// IllegalArgumentException.
			status = PlaylistLoadStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistLoadStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() 
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// If no Playlist or filename could be determined, return error.
		if(playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistLoadStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistLoadStatus.SAVING);	
		loader = new Playlist.Loader(playlist);
		if(loader == null)
		{
			return;
		}
		// Mark the loader as saving.
		loader.state = Playlist.Loader.State.SAVING;
		try
		{
			DataOutputStream out = null;
			try
			{
				out =
					new DataOutputStream(
						new BufferedOutputStream(
							openFileOutput(fileName, MODE_PRIVATE)
						)
					);
				loader.write(out);
				loader.state = Playlist.Loader.State.SAVED;
			} 
			catch(IOException e)
			{
				loader.state = Playlist.Loader.State.FAILED;
			        // Rethrown after marking FAILED, so the outer catch sets ERROR_SAVING and
			        // broadcasts the error.
			        throw e;
			} 
			finally
			{
				if(out != null)
				{
					// An IOException from flush or close also reaches the outer catch, so a
					// failure while closing counts as a failed save.
					try
					{
						out.flush();
					}
					finally
					{
						out.close();
					}
				}
			}
			//    If this isn't returned due to IOException, then we should have
			// saved the playlist just fine.
			setStatus(PlaylistLoadStatus.SAVED);
			// Send a broadcast with the information and we're done.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcast);
			return;
		} 
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// Reached only through the outer catch; a successful save returns above.
		setStatus(PlaylistLoadStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistLoadStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(fileName != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if(playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	//   Return the most recently Playlist loaded or constructed by the
	// playlist manager. This reference will change each time the service
	// successfully loads/constructs a Playlist object.
	// 
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistLoadStatus status = readStatus(context);
		return status == PlaylistLoadStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistLoadStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return
			status  == PlaylistLoadStatus.LOADING ||
			status  == PlaylistLoadStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistLoadStatus status = readStatus(context);
		return
			status  == PlaylistLoadStatus.SAVING ||
			status  == PlaylistLoadStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		// Cancel a load in progress, unless a save is running.
		if(status != PlaylistLoadStatus.SAVING && 
				loader != null && 
				(loader.state == Playlist.Loader.State.LOADING || 
				 loader.state == Playlist.Loader.State.SAVING))
		{
			loader.state = Playlist.Loader.State.CANCELLED;
		}
		// Cancel an expansion in progress.
		if(expander != null && (expander.state == Playlist.Expander.State.READY ||
				       expander.state == Playlist.Expander.State.EXPANDING))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Skip empty intents.
		if(intent == null)
		{
			return;
		}
		// Get the action.
		String intentAction = intent.getAction();
		// Intents are handled one at a time on the worker thread, so a CANCEL only reaches here
		// after earlier work. onStartCommand acts on it at once.
		if(ACTION_LOAD.equals(intentAction))
		{
			// Load a saved playlist file.
			setStatus(PlaylistLoadStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means a 24-hour limit; createLoadIntent passes 0 to disable the
			// check.
			long   maxAge   = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
			// A filename is required.
			if(fileName == null || "".equals(fileName))
			{
				setStatus(PlaylistLoadStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist playlist = loadPlaylist(fileName, maxAge);
			// Broadcast an error if we've been cancelled.
			if(cancelled || 
					(loader    != null && loader.isCancelled()) ||
					(expander  != null && expander.isCancelled()))
			{
				// Checked after loading, so a cancel that lands mid-load overrides even a
				// successful load.
				setStatus(PlaylistLoadStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// Note: if playlist loaded = null, then it either needs to be fetched
			// or is too old.
			if(playlist == null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			//      If at this point a playlist object has been constructed (not null)
			// go right ahead and set the playlist.
			if(playlist != null)
			{
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast, so receivers calling getCurrentPlaylist get this
				// playlist.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			return;
		} 
		else if(ACTION_EXPAND.equals(intentAction))
		{
			// Expand the current Playlist with the given parameters.
			setStatus(PlaylistLoadStatus.EXPANDING);
			Playlist baseList = currentPlaylist;
			if(baseList != null)
			{
				String  playlistId       = baseList.id;
				int     filesResId       = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int     titlesResId      = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int     descripResId     = intent.getIntExtra(EXTRA_DESCRIP_RES_ID, 0);
				int     trackTypeResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String  fileName         = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand  = !"".equals(fileName) && 
							   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Don't keep going if cancelled.
				Playlist expanded = null;
				if(cancelled) 
				{
					setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseList.id);
					return;
				} 
				else if(baseList != null)
				{
					Resources res = getResources();
					if(res != null)
					{
						// Build the expanded array and return the resulting playlist.
						expander = new Playlist.Expander(baseList.id, baseList.name);
						if(expander != null)
						{
							String[]  files       =  res.getStringArray(filesResId);
							String[]  titles      =  res.getStringArray(titlesResId);
							String[]  descrip     =  res.getStringArray(descripResId);
							String[]  trackTypes  =  res.getStringArray(trackTypeResId);
							expander.title        =  baseList.title;
							expander.category     =  baseList.category;
							expander.description  =  baseList.description;
							expander.version      =  baseList.version;
							expanded              =  expander.expand(
								files,
								titles,
								descrip,
								trackTypes
							).build();
						}
					}
				}
				// A cancel during expand() takes precedence over any result it produced.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistLoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if(expanded != null)
				{
					setStatus(PlaylistLoadStatus.EXPANDED);	
					// Notify the AudioService of the update.
					AudioService.playlistExpanded(expanded);
					// Broadcast a message that we were succesful and return the playlist.
					if(expanded != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast so receivers read the expanded playlist.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// If the "saveAfterExpand" option was specified, initiate a 
					// savePlaylist.
					if(saveAfterExpand)
					{
						// Runs after the EXPANDED broadcast; status then moves on to SAVING, and
						// then SAVED or ERROR_SAVING.
						savePlaylist(expanded, fileName);
					}
				}
				else
				{
					setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistLoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		}
		else if(ACTION_SAVE.equals(intentAction))
		{
			// Save the currently loaded playlist to the specified filename.
			setStatus(PlaylistLoadStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment. A null playlist or filename
			// reports ERROR_SAVING.
			savePlaylist(
				currentPlaylist, 
				intent.getStringExtra(EXTRA_FILENAME)
			);
			return;
		}
		else if(ACTION_CANCEL.equals(intentAction))
		{
			// Cancelling is handled by onStartCommand(). Nothing
			// extra to do here.
			return;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Skip empty intents.
		if(intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect without waiting behind queued work. super still queues it, and
			// onHandleIntent then ignores it.
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				//    Set the manager to be cancelled and stop any Playlist
				// construction that may occur as well as ending the service
				// immediately afterwards.
				cancelled = true;
				// cancelled is never reset, so it stays true for the rest of this service
				// instance.
				if(loader != null)
				{
					loader.state = Playlist.Loader.State.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
