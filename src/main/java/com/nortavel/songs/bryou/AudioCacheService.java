package com.nortavel.songs.bryou;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that downloads audio files to the cache.
 * When created, this service registers receivers that get results from FileDownloader
 * and from the cache map saver, loader and updater.
 * When bound to a client, it provides high level methods for downloading audio files and
 * getting the status of ones already downloaded.
 * If the client sets a current file name, we save an updated cache map when it has
 * changed and the service stops or the downloads finish, and load the one for the
 * new file name requested.
 */
public class AudioCacheService extends Service implements AudioCacheController {
	// Broadcast actions
	public final static String ACTION_SAVE_CACHE = "com.nortavel.songs.bryou.AudioCache.action.SAVE_CACHE";
	public final static String ACTION_LOAD_CACHE = "com.nortavel.songs.bryou.AudioCache.action.LOAD_CACHE";
	public final static String ACTION_START = "com.nortavel.songs.bryou.AudioCache.action.START";
	public final static String ACTION_SET_ITEM = "com.nortavel.songs.bryou.AudioCache.action.SET_ITEM";
	public final static String ACTION_DOWNLOAD = "com.nortavel.songs.bryou.AudioCache.action.DOWNLOAD";
	public final static String ACTION_DELETE = "com.nortavel.songs.bryou.AudioCache.action.DELETE";

	// Broadcasts sent by this service.
	private final static String ACTION_ERROR = "com.nortavel.songs.bryou.AudioCache.broadcast.ERROR";
	private final static String ACTION_STATUS_CHANGE = "com.nortavel.songs.bryou.AudioCache.broadcast.STATUS_CHANGE";
	private final static String ACTION_DOWNLOADED = "com.nortavel.songs.bryou.AudioCache.broadcast.DOWNLOADED";
	private final static String ACTION_DOWNLOADING = "com.nortavel.songs.bryou.AudioCache.broadcast.DOWNLOADING";
	private final static String ACTION_LOADED = "com.nortavel.songs.bryou.AudioCache.broadcast.LOADED";
	private final static String ACTION_SAVED = "com.nortavel.songs.bryou.AudioCache.broadcast.SAVED";
	private final static String ACTION_CANCELLED = "com.nortavel.songs.bryou.AudioCache.broadcast.CANCELLED";
	private final static String ACTION_DELETED = "com.nortavel.songs.bryou.AudioCache.broadcast.DELETED";
	private final static String ACTION_ALREADY_IN_CACHE = "com.nortavel.songs.bryou.AudioCache.broadcast.ALREADY_IN_CACHE";

	// Extra names that can be part of an intent.
	public final static String EXTRA_FILENAME = "com.nortavel.songs.bryou.extra.FILENAME";
	private final static String EXTRA_STATUS = "com.nortavel.songs.bryou.extra.STATUS";
	private final static String EXTRA_FROM_URI = "com.nortavel.songs.bryou.extra.FROM_URI";
	private final static String EXTRA_ERROR_MESSAGE = "com.nortavel.songs.bryou.extra.ERROR_MESSAGE";
	private final static String EXTRA_TIMESTAMP = "com.nortavel.songs.bryou.extra.TIMESTAMP";
	private final static String EXTRA_TO_PATH = "com.nortavel.songs.bryou.extra.TO_PATH";
	private final static String EXTRA_FILE = "com.nortavel.songs.bryou.extra.FILE";
	private final static String EXTRA_AUDIO_CACHE_FILENAME = "com.nortavel.songs.bryou.extra.AUDIO_CACHE_FILENAME";

	private static final String SHARED_PREFS = "AudioCacheService";
	private static final String KEY_NOTFOUND_PREFIX = "notfound_";

	// Cache maps by file name, so that the saver, loader and updater
	// can reach maps other than the current one.
	private static Map<String, AudioCacheMap> cacheMaps;

	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private int activeDownloads;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private ItemListener clientListener;
	private String savingFilename;
	private String loadingFilename;
	String currentFile = "";
	private String pendingFile = "";
	private long lastSaveTime;
	private long lastChangeTime;
	private Set<String> pendingDownloads;


	/**
	 * This passes the map's deletion results on as DELETED or ERROR broadcasts.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
	{
		@Override
		public final void onDeleted(String fromUri, String toPath, boolean success)
		{
			if (success)
			{
				broadcastDeleted(fromUri, toPath);
			}
			else
			{
				String msg = getString(R.string.unable_to_delete_file, toPath);
				broadcastError(fromUri, msg);
			}
		}
	};

	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Each status change moves lastChangeTime forward, which makes isDirty true until a later save
	 * is confirmed.
	 */
	private ItemListener itemListener = new ItemListener()
	{
		@Override
		public final void onStatusChanged(String fromUri, CacheItem.State status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(fromUri, status);

			// Call the client listener if there is one:
			if (clientListener != null)
			{
				clientListener.onStatusChanged(fromUri, status);
			}
		}
	};


	/**
	 * Register the cache map for the given file, or remove it if the map is null.
	 */
	public static void registerMap(String file, AudioCacheMap map)
	{
		// A null or empty file name is never registered, so getCacheMap never finds one.
		if (file != null && file.length() > 0)
		{
			// ConcurrentHashMap rejects null keys and values. The checks around these lines keep
			// both out; a null map removes the entry.
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<>();
			}

			if (cacheMaps != null)
			{
				if (map != null)
				 	cacheMaps.put(file, map);
				else
					cacheMaps.remove(file);
			}
		}
	}


	/**
	 * Check to see if the given file has already been marked as NOTFOUND.
	 */
	static boolean wasNotFound(Context context, String fn)
	{
		boolean nf = false;
		// fn must not be null. An empty name always reads as not found = false.
		if (fn.length() > 0)
		{
			SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
			if (sp != null)
			{
				// For example, a file name "songs.map" is stored under the key
				// "notfound_songs.map".
				String key = KEY_NOTFOUND_PREFIX + fn;
				nf = sp.getBoolean(key, false);
			}
		}
		return nf;
	}


	/**
	 * Save this cache map if it has changed since it was last saved.
	 */
	private void saveIfChanged()
	{
		// Saves go under currentFile. An empty currentFile makes startSaver do nothing.
		if (isDirty())
		{
			startSaver(currentFile, cacheMap);
		}
	}


	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		// This skips a second save of the same file while one is running. savingFilename is
		// cleared when the saver reports SAVED, CANCELLED or ERROR.
		if (filename != null && filename.length() > 0
			&& cacheMap != null && !filename.equals(savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered before the saver starts, so the saver can reach it by file
			// name through getCacheMap.
			AudioCacheService.registerMap(filename, cacheMap);
			intent.putExtra(EXTRA_FILENAME, filename);
			savingFilename = filename;
			// On API 26 and later, a service started this way must call startForeground soon
			// after, or the system stops it.
			ContextCompat.startForegroundService(this, intent);
		}
	}


	/**
	 * Load a map into the list of maps to be managed.
	 */
	final void loadCache(String filename)
	{
		// This skips a second load of a file whose load is still outstanding. The loader receiver
		// clears loadingFilename.
		if (filename != null && filename.length() > 0
			&& !filename.equals(loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFilename = filename;
			startService(intent);

			// A pending file counts as handled once its load has been requested.
			if (filename.equals(pendingFile))
				pendingFile = "";
		}
	}


	/**
	 * Get the map for the given filename.
	 * If the file hasn't been loaded yet, there will be no cache map.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		// This returns null for an empty name, an unloaded file, or before any map has been
		// registered.
		AudioCacheMap m = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null)
			m = cacheMaps.get(filename);
		return m;
	}


	private static void markNotFound(Context context, String fn)
	{
		if (fn != null && fn.length() > 0)
		{
			SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					String key = KEY_NOTFOUND_PREFIX + fn;
					editor.putBoolean(key, true);
					// apply() updates the in-memory preferences at once and writes to storage
					// later, so wasNotFound sees the mark immediately.
					editor.apply();
				}
			}
		}
	}


	/**
	 * Both times start at 0, so a new service is not dirty. lastSaveTime is set only when the
	 * saver's SAVED broadcast arrives.
	 */
	private boolean isDirty()
	{
		return (lastChangeTime > lastSaveTime);
	}


	/**
	 * The builder is shared so every progress update edits one notification. Its channel id must
	 * match the channel created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory("service")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}

		return notificationBuilder;
	}


	/**
	 * A null set means no downloads are pending. Receivers set it back to null once it becomes
	 * empty.
	 */
	private void addPending(String fromUri)
	{
		if (pendingDownloads == null)
		{
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}


	/**
	 * This is a generic error with an empty file and no message.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastStatusChange(String fromUri, CacheItem.State status)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status must not be null. The enum is sent by name as a String.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}


	final void broadcastError(String file, String msg)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
		intent.putExtra(EXTRA_FILE, file);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * Calling this causes the current cache map to be saved to the specified file.
	 */
	final void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}


	/**
	 * Sets the filename for cache items that will be downloaded.
	 * If the map for this filename has not been loaded,
	 * set up a new empty map and kick off a request to
	 * load data from flash storage. (If none exists, no
	 * cache map data will be loaded.)
	 * If the map is already loaded, just set it active.
	 */
	final void setCurrentFile(String filename, boolean mergeCurrent)
	{
		// If the file is not loaded, the new empty map replaces the current one and mergeCurrent
		// is not used. When LOADED arrives for this file, the receiver calls this method again
		// with mergeCurrent true.
		AudioCacheMap m = getCacheMap(filename);
		if (m == null)
		{
			// Set up a new empty map:
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.itemListener = itemListener; // set the callback

			// Add this map to the global collection of maps.
			registerMap(filename, cacheMap);

			// Request an asynchronous load from flash storage:
			loadCache(filename);
		}
		else
		{
			// Listeners are attached again because onDestroy clears them on the current map, and
			// other maps in cacheMaps may not have them.
			m.mapListener = mapListener;
			m.itemListener = itemListener; // set the callback
			// Before setting the new map active, merge in the data
			// of the current one if requested.
			if (mergeCurrent && cacheMap != null && m != cacheMap)
				m.merge(cacheMap);
			cacheMap = m;
		}
		currentFile = filename;
	}


	/**
	 * Start download immediately.
	 * Returns true if the download is already pending, the file is already
	 * in the cache or the download was started; false otherwise.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite,
		boolean autoplay, PendingIntent autoplayIntent)
	{
		// If this download is already pending, we are cool.
		if (isPending(fromUri))
			return true;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			// If not overwriting, check cache first:
			String filePath;
			// With overwrite set, the lookup is skipped and a fresh download always starts. A map
			// entry whose file no longer exists also falls through to a download.
			if (!overwrite && cacheMap.isInCache(fromUri))
			{
				filePath = cacheMap.getPath(fromUri);
				File f = new File(filePath);
				if (f.exists())
				{
					cacheMap.setState(fromUri, CacheItem.State.READY);
					Intent i = new Intent();
					i.setAction(ACTION_ALREADY_IN_CACHE);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FROM_URI, fromUri);
					i.putExtra(EXTRA_TO_PATH, filePath);
					localBroadcastManager.sendBroadcast(i);
					return true;
				}
			}

			// Without connectivity nothing is queued, and the method returns false.
			if (ConnectivityChecker.isAvailable())
			{
				cacheMap.setState(fromUri, CacheItem.State.QUEUED);
		
				// Make sure the target directory exists.
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();

				// Come up with a filename to use.
				filePath = cacheMap.makeFilename(fromUri);
				// The path is stored before the download starts, so getFilePath and later
				// broadcasts see the target.
				cacheMap.setPath(fromUri, filePath);
				String targetFile = cacheMap.getPath(fromUri);

				// Foreground status starts only when a download is requested. It ends when
				// activeDownloads drops to 0 in one of the result receivers.
				Notification n = getNotificationBuilder().setContentText("").build();

				activeDownloads++;
				// The same notification id is used for progress updates, so they replace this notification
				// instead of adding another.
				startForeground(R.id.audio_download_notification, n);

				// Start the download:
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra(EXTRA_FROM_URI, fromUri);

				i.putExtra(EXTRA_TO_PATH, targetFile);
				i.putExtra("com.nortavel.songs.bryou.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.nortavel.songs.bryou.extra.AUTOPLAY", autoplay);
				// The receiver compares this name with currentFile to decide whether the result
				// goes into the current map or through AudioCacheUpdater.
				i.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				i.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

				if (autoplayIntent != null)
				{
					i.putExtra("com.nortavel.songs.bryou.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				
				i.putExtra("com.nortavel.songs.bryou.extra.OVERWRITE", false);
				ArrayList<String> bad = new ArrayList<String>();
				bad.add("text/html");
				i.putStringArrayListExtra("com.nortavel.songs.bryou.extra.UNACCEPTABLE_MIME_TYPES", bad);
				startService(i);

				// Adding the same uri again on DOWNLOADING is harmless, because the set ignores
				// duplicates.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}


	/**
	 * Download if needed.
	 * (See also startDownload)
	 * Returns false if there is an error.
	 */
	public final boolean download(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}


	/**
	 * Delete a file if it is in the cache.
	 */
	public final boolean delete(final String fromUri)
	{
		// This returns true as soon as the item is in the cache, before any deletion finishes. The
		// outcome arrives later as a DELETED or ERROR broadcast.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0)
		{
			if (cacheMap.isInCache(fromUri))
			{
				final String filePath = cacheMap.getPath(fromUri);
				if (filePath != null && filePath.length() > 0)
				{
					// Before trying to delete it, see if the file exists:
					File file = new File(filePath);
					if (file.exists())
					{
						// Delete it in a background thread.
						FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
						{
							@Override
							public void onResult(boolean success)
							{
								if (success)
								{
									cacheMap.setKeep(fromUri, false);
									cacheMap.setState(fromUri, CacheItem.State.READY);
									broadcastDeleted(fromUri, filePath);
								}
								else
								{
									String msg = getString(R.string.unable_to_delete_file, filePath);
									broadcastError(fromUri, msg);
								}
							}
						});
	
						t.execute(filePath);
					}
					else
					{
						// The file is already gone, so the item is reset with no broadcast.
						cacheMap.setKeep(fromUri, false);
						cacheMap.setState(fromUri, CacheItem.State.READY);
					}
				}
				return true;
			}	
		}
		return false;
	}


	/**
	 * Returns the file path associated with the given url.
	 */
	public final String getFilePath(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getPath(fromUri);
		}
		return "";
	}


	/**
	 * Returns the path of a cache item's local file: the cache map's directory joined with the
	 * item's file name.
	 */
	public final String getLocalPath(String localFilename)
	{
		if (cacheMap != null)
		{
			return cacheMap.getDirectory() + "/" + localFilename;
		}
		return "";
	}


	/**
	 * Get the cache item for the given url.
	 */
	public final CacheItem getItem(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}


	/**
	 * Get the cached status.
	 */
	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(fromUri);
		}
		return false;
	}


	/**
	 * Returns true if an item is in the cache.
	 */
	public final boolean isInCache(String fromUri)
	{
		if (cacheMap != null)
		{
			return cacheMap.isInCache(fromUri);
		}
		return false;
	}


	/**
	 * Set cache item status.
	 */
	public final void setItemState(String fromUri, CacheItem.State status)
	{
		if (cacheMap != null)
		{
			cacheMap.setState(fromUri, status);
		}
	}


	/**
	 * Set cached status.
	 */
	public final void setKeep(String fromUri, boolean k)
	{
		if (cacheMap != null)
		{
			cacheMap.setKeep(fromUri, k);
		}
	}


	/**
	 * Set progress.
	 */
	public final void setProgress(String fromUri, int p)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(fromUri, p);
		}
	}


	final boolean isPending(String fromUri)
	{
		if (pendingDownloads != null && fromUri != null)
		{
			return pendingDownloads.contains(fromUri);
		}
		
		return false;
	}


	/**
	 * Called by the system when the service is first created. Do not call this method directly.
	 *
	 * Use this to set up the intent filtering.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.init(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on API 26 and later. This one must exist before
		// startForeground posts to "audio_cache".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = getString(R.string.audio_manager_notification_channel);
			NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// This ensures the listener below is never attached to AudioCacheMap.EMPTY.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(mapListener);
		}
			
		cacheMap.itemListener = itemListener; // set the callback

		// The receivers are registered here with the local broadcast
		// manager so they work independently of any binding by clients.
		if (downloaderReceiver == null)
		{
			// Set up to listen for items being downloaded:
			IntentFilter isf = new IntentFilter("com.nortavel.songs.bryou.FileDownloader.broadcast.DOWNLOADED");
			isf.addAction("com.nortavel.songs.bryou.FileDownloader.broadcast.DOWNLOADING");
			isf.addAction("com.nortavel.songs.bryou.FileDownloader.broadcast.PROGRESS");
			isf.addAction("com.nortavel.songs.bryou.FileDownloader.broadcast.CANCELLED");
			isf.addAction("com.nortavel.songs.bryou.FileDownloader.broadcast.ERROR");
			isf.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, isf);
			}
		}

		if (saverReceiver == null)
		{
			// Set up to listen for the indication that our cache map
			// has been saved to flash memory.
			IntentFilter isf = new IntentFilter("com.nortavel.songs.bryou.AudioCacheSaver.broadcast.SAVED");
			isf.addAction("com.nortavel.songs.bryou.AudioCacheSaver.broadcast.CANCELLED");
			isf.addAction("com.nortavel.songs.bryou.AudioCacheSaver.broadcast.ERROR");
			isf.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, isf);
				// An empty string, not null, marks "no save running" for startSaver's equals
				// check.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			// Set up to listen for the indication that a cache map
			// has been loaded from flash memory.
			IntentFilter isf = new IntentFilter("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.LOADED");
			isf.addAction("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			isf.addAction("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.CANCELLED");
			isf.addAction("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.ERROR");
			isf.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, isf);
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			// Set up to listen for the indication that another cache map
			// has been updated.
			IntentFilter isf = new IntentFilter("com.nortavel.songs.bryou.AudioCacheUpdater.broadcast.SAVED");
			isf.addAction("com.nortavel.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED");
			isf.addAction("com.nortavel.songs.bryou.AudioCacheUpdater.broadcast.ERROR");
			isf.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null)
			{
				localBroadcastManager.registerReceiver(updaterReceiver, isf);
			}
		}
	}


	/**
	 * Called by the system to notify a Service that it is no longer used and is being removed.
	 * Use this to unregister the receivers.
	 */
	@Override
	public void onDestroy()
	{
		// The receivers are unregistered before the final saveIfChanged below, so that save's
		// SAVED result is never seen here.
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}

		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();

		if (cacheMap != null)
		{
			// cacheMaps is static and may still hold this map, so the listeners are detached to
			// stop it calling into a destroyed service.
			cacheMap.itemListener = null; // clear the callback
			cacheMap.mapListener = null;
		}

		cacheMap = null;
 
		super.onDestroy();
	}


	/**
	 * Called by the system when the overall system is running low
	 * on memory, and actively running processes should trim their
	 * memory usage. Overriding this method is optional.
	 */
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Returns a communication channel to the service.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}


	/**
	 * Called when the last client of the service has unbound from it.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Allow rebinding:
		return true;
	}


	/**
	 * Called when the task is removed and the service is still running.
	 * Overriding this method is optional.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}


    /**
     * This handles all commands passed to the service as an intent.
     * onStartCommand() can be called many times if the service is needed
     * in many places. This can be called even when a binding is in place.
     *
     * Returns START_NOT_STICKY.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_NOT_STICKY means the system does not restart this service with a null intent.
		// Every start intent must still carry an action.
		String action = intent.getAction();
		if (action.equals(ACTION_START))
		{
			// Nothing to do; this only gets the service started.
		}
		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name falls back to currentFile. If both are empty, nothing is saved.
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			// Test to see if we should always save or not:
			boolean fOnlyIfChanged = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.ONLY_IF_CHANGED", false);
			if (!fOnlyIfChanged || isDirty())
				saveCache(filename);
		}
		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if (filename == null || filename.length() == 0)
			{
				if (currentFile != null && currentFile.length() > 0)
					filename = currentFile;
			}
			loadCache(filename);
		}
		else if (action.equals(ACTION_SET_ITEM))
		{
			// Nothing to do.
		}
		else if (action.equals(ACTION_DOWNLOAD))
		{
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.nortavel.songs.bryou.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals(ACTION_DELETE))
		{
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			delete(fromUri);
		}
		
		return START_NOT_STICKY;
	}


	/*************************************************************************************/


 	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * The onReceive method handles the downloaded signal
		 * and any other ones relating to FileDownloader. It is called
		 * on the main thread so it must return fast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action;		
			String fromUri, toPath;
			action = intent.getAction();

			// A broadcast is for the current cache map if it names the current file.
			boolean isCurrent = false;
			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			if (filename != null && filename.equals(currentFile))
			{
				isCurrent = true;
			}

			if ("com.nortavel.songs.bryou.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					// A DOWNLOADING result also marks the uri pending, even when this call did not
					// start it.
					if (isCurrent || cacheMap.isCached(fromUri))
					{
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setState(fromUri, CacheItem.State.DOWNLOADING);
						addPending(fromUri);

						// Pass this on for others to see.
						Intent i = new Intent();
						i.setAction(ACTION_DOWNLOADING);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_FROM_URI, fromUri);
						i.putExtra(EXTRA_TO_PATH, toPath);
						localBroadcastManager.sendBroadcast(i);
					}
				}
			}

			if ("com.nortavel.songs.bryou.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.isCached(fromUri))
					{
						toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setKeep(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.State.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.AUTOPLAY", false);
						if (autoplay)
						{
							// Send the intent the downloader gave us.
							PendingIntent pi = intent.getParcelableExtra("com.nortavel.songs.bryou.extra.AUTOPLAY_INTENT");
							if (pi != null)
							{
								try
								{
									// If the PendingIntent has been cancelled, autoplay is skipped
									// silently.
									pi.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}

						// This is read before the removal below, because isPending returns false
						// once the entry is gone.
						boolean wasPending = isPending(fromUri);

						// Remove it from the pending list and if the pending
						// list is now empty, change it to null.
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
							{
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Only downloads for the current map, or ones this service has pending,
						// count towards activeDownloads. The count is clamped at 0, so an
						// unmatched result cannot leave it negative.
						if (isCurrent || wasPending)
						{
							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								// The dirty map is queued for saving before foreground status is
								// dropped, while the service is still foreground.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// If this file wasn't for the current cache map, we need
					// to get the information into the proper cache map:
					if (!isCurrent)
					{
						String key = intent.getStringExtra(EXTRA_FROM_URI);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (filename != null && !filename.isEmpty()
							&& key != null && !key.isEmpty()
							&& path != null && !path.isEmpty())
						{
							Intent i2 = new Intent("com.nortavel.songs.bryou.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
							{
								// All of the downloader's extras are copied, including AUTOPLAY
								// and AUTOPLAY_INTENT, so the updater's SAVED broadcast can carry
								// them back. The three extras put below override any copied values
								// with the same names.
								i2.putExtras(intent.getExtras());
							}

							i2.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							i2.putExtra("com.nortavel.songs.bryou.extra.KEY", key);
							i2.putExtra("com.nortavel.songs.bryou.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, i2);
						}
					}
				}
			}
			else if ("com.nortavel.songs.bryou.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.isCached(fromUri))
					{
						long progress = intent.getLongExtra("com.nortavel.songs.bryou.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.nortavel.songs.bryou.extra.TOTAL_BYTES", 0);
						String path = intent.getStringExtra(EXTRA_TO_PATH);
	 
						// Show the progress in a notification with the file's name.
						String displayName = "";
						if (path != null)
						{
							// The name shown is the text after the last '/', or after the last
							// '\\' if there is no '/'. For example, "/data/cache/a1.mp3" shows
							// "a1.mp3".
							final char DIRECTORY_SEPARATOR1 = '/';
							final char DIRECTORY_SEPARATOR2 = '\\';

							String p = path;
							int io;

							io = p.lastIndexOf(DIRECTORY_SEPARATOR1);
							if (io < 0)
								io = p.lastIndexOf(DIRECTORY_SEPARATOR2);
							if (io >= 0)
								p = p.substring(io+1);

							displayName = p;
						}

						NotificationCompat.Builder builder = getNotificationBuilder();
						Notification n = builder.setContentText(displayName)
							.setProgress((int)total, (int)progress, false)
							.build();
						// Using the foreground notification's id updates that notification in
						// place.
						notificationManager.notify(R.id.audio_download_notification, n);
					}
				}
			}
			else if ("com.nortavel.songs.bryou.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.isCached(fromUri))
					{
						cacheMap.setState(fromUri, CacheItem.State.CANCELLED);

						// Remove it from the pending list and if
						// the pending list is now empty, change it to null.
						boolean wasPending = isPending(fromUri);

						if (isCurrent || wasPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.nortavel.songs.bryou.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrent || cacheMap.isCached(fromUri))
					{
						cacheMap.setState(fromUri, CacheItem.State.ERROR);

						// If there is a message, pass it on.
						// If not, pass this one on as a generic one.
						String msg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if (msg != null && msg.length() > 0)
						{
							Intent i = new Intent();
							i.setAction(ACTION_ERROR);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_ERROR_MESSAGE, msg);
							i.putExtra(EXTRA_FILE, fromUri);
							localBroadcastManager.sendBroadcast(i);
						}
						else
						{
							broadcastError();
						}

						// If this one was queued we need to remove it:
						boolean wasPending = isPending(fromUri);
						if (isCurrent || wasPending)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
								{
									pendingDownloads = null;
								}
							}

							activeDownloads--;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}


	/*************************************************************************************/


	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * This handles the saver's results for the file in savingFilename.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.nortavel.songs.bryou.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Results for any name other than savingFilename are ignored. Only a confirmed
				// save moves lastSaveTime and so clears the dirty state.
				if (filename != null && filename.equals(savingFilename))
				{
					lastSaveTime = System.currentTimeMillis();

					Intent i = new Intent();
					i.setAction(ACTION_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);

					savingFilename = "";

					// If there is a pending file, load it.
					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.nortavel.songs.bryou.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
			else if ("com.nortavel.songs.bryou.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";

					if (pendingFile != null && pendingFile.length() > 0)
					{
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}


	/*************************************************************************************/


	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The updater has put a download into a cache map other than
			// the current one. Clear the pending entry and decrement
			// activeDownloads here if the download was ours.
			if ("com.nortavel.songs.bryou.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.nortavel.songs.bryou.extra.KEY");
				if (key != null && key.length() > 0)
				{
					String path = intent.getStringExtra("com.nortavel.songs.bryou.extra.PATH");
	
					boolean autoplay = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.AUTOPLAY", false);
	
					if (autoplay)
					{
						// Send the intent the downloader gave us.
						PendingIntent pi = intent.getParcelableExtra("com.nortavel.songs.bryou.extra.AUTOPLAY_INTENT");
						if (pi != null)
						{
							try
							{
								pi.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}	

					// If it was in the pending list, remove it now and if
					// the pending list is now empty, change it to null.
					if (isPending(key))
					{
						// isPending returned true, so pendingDownloads is not null here.
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
					{
						// This one wasn't expected, but we will broadcast it anyway.
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.nortavel.songs.bryou.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.nortavel.songs.bryou.extra.KEY");
				if (key != null && key.length() > 0)
				{
					// If it was in the pending list, remove it now and if
					// the pending list is now empty, change it to null.
					if (isPending(key))
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.nortavel.songs.bryou.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.nortavel.songs.bryou.extra.KEY");

				if (key != null && key.length() > 0)
				{
					// If it was in the pending list, remove it now and if
					// the pending list is now empty, change it to null.
					if (isPending(key))
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
						{
							pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}


	/*************************************************************************************/


	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		/**
		 * This handles the loader's results. Plain loads apply only to currentFile;
		 * merge-and-delete loads fold another file's map into the current one.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.MERGE_AND_DELETE", false);
					// The loaded map replaces the current one but stays registered under
					// currentFile. Its own stored file is then deleted, recorded as not found, and
					// dropped from cacheMaps, so only the merged copy remains.
					if (mergeAndDelete)
					{
						// Make the loaded map the current one, merge the
						// previous current map into it and delete the
						// loaded file, which is no longer needed.
						boolean fMergedAndDeleted = false;
						// This never runs for currentFile, since that would delete the file
						// backing the current map.
						if (filename != null && filename.length() > 0 && !filename.equals(currentFile))
						{
							// This method returns a non-null cache map only if flash
							// storage has already been loaded for it.
							AudioCacheMap loadedMap = getCacheMap(filename);
							if (loadedMap != null)
							{
								if (loadedMap != null)
								{
									loadedMap.mapListener = mapListener;
									loadedMap.itemListener = itemListener;
		
									// Save a reference to the old one, which might need to
									// be merged with the new one.
									AudioCacheMap previousMap = cacheMap;
									cacheMap = loadedMap;

									if (loadedMap != previousMap)
									{
										if (previousMap != null)
											loadedMap.merge(previousMap);
									}

									// Register the new map under the current file name:
									registerMap(currentFile, cacheMap);
								}

								// Now delete the loaded file:
								File f = getFileStreamPath(filename);
								String filepath = f.getAbsolutePath();
								if (f.exists())
								{
									FileDeleteTask t = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public void onResult(boolean success)
										{
										}
									});

									t.execute(filepath);
								}

								// The mark is persisted so that wasNotFound returns true for this
								// name later.
								markNotFound(AudioCacheService.this, filename);

								if (filename.length() > 0)
								{
									if (cacheMaps != null)
									{
										cacheMaps.remove(filename);
									}
								}
								fMergedAndDeleted = true;
							}						
						}
	
						if (fMergedAndDeleted)
						{
							// Bumping the change time makes isDirty true, so the merged data is
							// saved under currentFile at the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentFile))
					{
						// Make the loaded map the current one.
						setCurrentFile(filename, true);
	
						if (filename.equals(pendingFile))
							pendingFile = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.MERGE_AND_DELETE", false);
				// With merge-and-delete, a missing file is only recorded, so the merge is not
				// attempted again. No error is broadcast.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename);
				}
				else if (filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.nortavel.songs.bryou.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String  filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra("com.nortavel.songs.bryou.extra.MERGE_AND_DELETE", false);
				if (!mergeAndDelete && filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}
}
