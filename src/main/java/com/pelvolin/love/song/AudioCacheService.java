/*
 * Keeps an in-memory map of audio cache items, answers every AudioCacheStore call by forwarding to
 * that map, and drives three helper services (FileDownloader, AudioCacheSaver, AudioCacheLoader)
 * through intents. Their results come back as broadcasts to three inner receivers registered in
 * onCreate, which update the map and rebroadcast under AudioCache actions. Save and load share the
 * saving, loading and pendingLoadFileName state: a load requested while a save runs is parked and
 * started once the saver reports saved, cancelled or error. onDestroy unregisters the receivers,
 * saves back to the last loaded file name, detaches the status listener and nulls the map, after
 * which the delegates return their neutral defaults.
 */
package com.pelvolin.love.song;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each AudioCacheStore override forwards to cache when it is non-null; otherwise it does nothing
 * or returns a neutral value such as an empty item, an empty string, false or Status.NONE.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	private final Handler handler;
	/**
	 * Package-private and replaced as a whole when a load completes, and set to null in onDestroy,
	 * which is why every delegate checks it first.
	 */
	AudioCacheStore cache;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * External listener, called after the STATUS_CHANGE broadcast for each status change of the
	 * current map.
	 */
	private StatusListener listener;
	
	/**
	 * Set when a save is started and cleared when the saver receiver sees a result for
	 * savingFileName; while true, loadCache parks its file name in pendingLoadFileName.
	 */
	private boolean saving;
	private String savingFileName;
	
	/**
	 * Set when a load is started and cleared by the loader receiver on a matching result;
	 * loadingFileName stops a second start for the same file.
	 */
	private boolean loading;
	private String loadingFileName;
	
	/**
	 * Name of the last successfully loaded cache file; onDestroy saves to it, so while it stays
	 * empty no save happens on destroy.
	 */
	String cacheFileName;
	/**
	 * Holds a single parked load; a second load requested during the same save overwrites the
	 * first, so only the latest file is loaded afterwards.
	 */
	String pendingLoadFileName;
	
	/**
	 * The map is created here so the delegates already work on a service object that has not yet
	 * gone through onCreate.
	 */
	public AudioCacheService() {
		this.cacheFileName = "";
		this.pendingLoadFileName = "";
		
		this.cache = new AudioCacheMap();
		
		this.handler = new Handler();
	}
	
	@Override
	public final CacheItem getItem(final String fromUri) {
		if (this.cache != null) {
			return this.cache.getItem(fromUri);
		} else {
			return CacheItem.empty();
		}
	}
	
	@Override
	public final String getCacheDirPath() {
		if (this.cache != null) {
			return this.cache.getCacheDirPath();
		} else {
			return "";
		}
	}
	
	@Override
	public final void setListener(final StatusListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(final String fromUri, final int progress) {
		if (this.cache != null) {
			this.cache.setProgress(fromUri, progress);
		}
	}
	
	@Override
	public final void setProgressAndStatus(final String fromUri, final int progress, final CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setProgressAndStatus(fromUri, progress, status);
		}
	}
	
	@Override
	public final void setStatus(final String fromUri, final CacheItem.Status status) {
		if (this.cache != null) {
			this.cache.setStatus(fromUri, status);
		}
	}
	
	@Override
	public final void setPath(final String fromUri, final String path) {
		if (this.cache != null) {
			this.cache.setPath(fromUri, path);
		}
	}
	
	@Override
	public final void setAvailable(final String fromUri, final boolean available) {
		if (this.cache != null) {
			this.cache.setAvailable(fromUri, available);
		}
	}
	
	/**
	 * Returns true when it either reports the file as already cached or starts FileDownloader;
	 * returns false when cache is null, fromUri is null or empty, or the network is unavailable.
	 * Example: overwrite false, item cached, file on disk gives READY plus ALREADY_IN_CACHE and no
	 * download; same case with the file deleted from disk falls through to a new download;
	 * overwrite true always skips the cache check.
	 */
	public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay) {
		boolean invoked = false;
		
		boolean canProceed = this.cache != null;
		
		if (canProceed) {
			canProceed = (fromUri != null && fromUri.length() > 0);
			if (canProceed) {
				if (!overwrite && this.cache.isCached(fromUri)) {
					// for previously cached items
					final String toPath = this.cache.getFilePath(fromUri);
					// download again when the cached file is missing
					canProceed = !(new File(toPath).exists());
					
					if (!canProceed) {
						// mark cached item as already downloaded
						this.cache.setStatus(fromUri, CacheItem.Status.READY);
						// extras to broadcast
						final Intent data = new Intent();
						data.setAction("com.pelvolin.love.song.AudioCache.broadcast.ALREADY_IN_CACHE");
						data.addCategory("android.intent.category.DEFAULT");
						data.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
						data.putExtra("com.pelvolin.love.song.extra.TO_PATH", toPath);
						data.putExtra("com.pelvolin.love.song.extra.AUTOPLAY", autoplay);
						// broadcast result
						this.sendBroadcast(data);
						// it worked
						invoked = true;
					}
				}
				
				if (canProceed) {
					// Without network nothing is changed, the item keeps its old status and false
					// is returned.
					if (NetworkUtils.isAvailable()) {
						// mark item as queued for download
						this.cache.setStatus(fromUri, CacheItem.Status.QUEUED);
						// create the items local storage directory, if necessary
						new File(this.cache.getCacheDirPath()).mkdirs();
						// get file path for cached item
						final String toPath = this.cache.generatePath(fromUri);
						// store file path associated with cached item
						this.cache.setPath(fromUri, toPath);	
						// create download intent
						final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
						intent.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
						intent.putExtra("com.pelvolin.love.song.extra.TO_PATH", this.cache.getFilePath(fromUri));
						intent.putExtra("com.pelvolin.love.song.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.pelvolin.love.song.extra.AUTOPLAY", autoplay);
						intent.putExtra("com.pelvolin.love.song.extra.OVERWRITE", overwrite);
						
						final ArrayList<String> mimeTypes = new ArrayList<String>();
						mimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.pelvolin.love.song.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
						// start download service
						this.startService(intent);
						// it worked
						invoked = true;
					}
				}
			}
		}
		
		return(invoked);
	}
	
	/**
	 * Generic error with an empty FILE extra and no ERROR_MESSAGE; used for download errors
	 * without a message and for every save or load error.
	 */
	final void broadcastError() {
		// extras to broadcast
		final Intent data = new Intent();
		data.setAction("com.pelvolin.love.song.AudioCache.broadcast.ERROR");
		data.addCategory("android.intent.category.DEFAULT");
		data.putExtra("com.pelvolin.love.song.extra.FILE", "");
		// broadcast result
		this.sendBroadcast(data);
	}
	
	/**
	 * The status travels as its enum name, so a receiver can turn it back with
	 * CacheItem.Status.valueOf.
	 */
	final void broadcastStatusChange(final String fromUri, final CacheItem.Status status) {
		// extras to broadcast
		final Intent data = new Intent();
		data.setAction("com.pelvolin.love.song.AudioCache.broadcast.STATUS_CHANGE");
		data.addCategory("android.intent.category.DEFAULT");
		data.putExtra("com.pelvolin.love.song.extra.STATUS", status.name());
		data.putExtra("com.pelvolin.love.song.extra.FILE", fromUri);
		// broadcast result
		this.sendBroadcast(data);		
	}
	
	@Override
	public final boolean containsItem(final String fromUri) {
		if (this.cache != null) {
			return this.cache.containsItem(fromUri);
		} else {
			return false;
		}
	}
	
	@Override
	public final boolean isCached(final String fromUri) {
		if (this.cache != null) {
			return this.cache.isCached(fromUri);
		} else {
			return false;
		}
	}
	
	@Override
	public final CacheItem.Status getStatus(final String fromUri) {
		if (this.cache != null) {
			return this.cache.getStatus(fromUri);
		} else {
			return CacheItem.Status.NONE;
		}
	}
	
	@Override
	public final String getFilePath(final String fromUri) {
		if (this.cache != null) {
			return this.cache.getFilePath(fromUri);
		} else {
			return "";
		}
	}
	
	@Override
	public final String getFileName(final String key) {
		if (this.cache != null) {
			return this.cache.getFileName(key);
		} else {
			return "";
		}
	}
	
	@Override
	public final String generatePath(final String key) {
		if (this.cache != null) {
			return this.cache.generatePath(key);
		} else {
			return "";
		}
	}
	
	/**
	 * Skips an empty or null name, a null cache, or a name equal to the save already running. The
	 * map is sent as an extra through a cast, so cache must be an AudioCacheMap or a
	 * ClassCastException follows. Example: save A then save B before A finishes sets
	 * savingFileName to B, and the later SAVED result for A is ignored by the saver receiver.
	 */
	final void saveCache(final String filename) {
		boolean canProceed = (filename != null && filename.length() > 0);
			
		if (canProceed) {
			canProceed = (this.cache != null);
			if (canProceed) {
				canProceed = !filename.equals(this.savingFileName);
				if (canProceed) {
					final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
					intent.putExtra("com.pelvolin.love.song.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
					intent.putExtra("com.pelvolin.love.song.extra.FILENAME", filename);
					
					this.saving = true;
					this.savingFileName = filename;
					
					this.startService(intent);
				}
			}
		}
	}
	
	/**
	 * While a save runs the name is only parked and the method returns; the parked load is started
	 * by the saver receiver after it clears saving. A request for the file already loading is
	 * dropped.
	 */
	final void loadCache(final String filename) {
		boolean canProceed = (filename != null && filename.length() > 0);
			
		if (canProceed) {
			canProceed = (this.cache != null);
			if (canProceed) {
				canProceed = !filename.equals(this.loadingFileName);
				if (canProceed && this.saving) {
					this.pendingLoadFileName = filename;
				} else if (canProceed) {
					final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
					intent.putExtra("com.pelvolin.love.song.extra.FILENAME", filename);
					
					this.loading = true;
					this.loadingFileName = filename;
					
					this.startService(intent);
					
					// When this call is the parked load being started, the slot is cleared so the
					// same file is not loaded twice.
					if (filename.equals(this.pendingLoadFileName)) {
						this.pendingLoadFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Returns true as soon as the item is cached and the network is available, even when the
	 * stored path is empty or the file is missing. A missing file is handled at once by marking
	 * the item unavailable and READY; an existing file is deleted asynchronously by FileDeleteTask
	 * and the outcome is broadcast from the callback.
	 */
	public final boolean deleteFile(final String fromUri) {
		boolean invoked = false;
		
		boolean canProceed = this.cache != null;
		
		if (canProceed) {
			canProceed = (fromUri != null && fromUri.length() > 0);
			if (canProceed) {
				canProceed = (NetworkUtils.isAvailable());
				if (canProceed) {
					canProceed = this.cache.isCached(fromUri);
					if (canProceed) {
						invoked = true;
						
						final String toPath = this.cache.getFilePath(fromUri);
						
						canProceed = (toPath != null && toPath.length() > 0);
						if (canProceed) {
							canProceed = (new File(toPath).exists());
							if (canProceed) {
								FileDeleteTask.DeleteCallback callback =
										new FileDeleteTask.DeleteCallback() {
									@Override
									public void onResult(final boolean success) {
										if (success) {
											// The delegates, since cache is null once the service is destroyed.
											AudioCacheService.this.setAvailable(fromUri, false);
											AudioCacheService.this.setStatus(fromUri, CacheItem.Status.READY);
											
											// extras to broadcast
											final Intent data = new Intent();
											data.setAction("com.pelvolin.love.song.AudioCache.broadcast.DELETED");
											data.addCategory("android.intent.category.DEFAULT");
											data.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
											data.putExtra("com.pelvolin.love.song.extra.TO_PATH", toPath);
											// broadcast result
											AudioCacheService.this.sendBroadcast(data);
										} else {
											// The failure message comes from the
											// unable_to_delete_file string resource formatted with
											// the file path.
											final String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
											
											// extras to broadcast
											final Intent data = new Intent();
											data.setAction("com.pelvolin.love.song.AudioCache.broadcast.ERROR");
											data.addCategory("android.intent.category.DEFAULT");
											data.putExtra("com.pelvolin.love.song.extra.ERROR_MESSAGE", errorMessage);
											data.putExtra("com.pelvolin.love.song.extra.FILE", fromUri);
											// broadcast result
											AudioCacheService.this.sendBroadcast(data);
										}
									}
								};
								new FileDeleteTask(callback).execute(toPath);
							} else {
								this.cache.setAvailable(fromUri, false);
								this.cache.setStatus(fromUri, CacheItem.Status.READY);
							}
						}
					}
				}
			}
		}
		
		return(invoked);
	}
	
	/**
	 * Shared by the saver and loader receivers for their CANCELLED results; carries only the file
	 * name.
	 */
	final void broadcastCancelled(final String filename) {
		final Intent data = new Intent();
        data.setAction("com.pelvolin.love.song.AudioCache.broadcast.CANCELLED");
        data.addCategory("android.intent.category.DEFAULT");
        data.putExtra("com.pelvolin.love.song.extra.FILENAME", filename);
        this.sendBroadcast(data);
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Bound clients receive a ServiceBinder wrapping this service and call its public methods
		// directly.
		return(new ServiceBinder<>(this));
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, here the inherited default, when a client
		// binds again after all had unbound.
		return(true);
	}
	
	@Override
	public void onCreate() {
		// Replaces the map when onDestroy has nulled it or when it is the EMPTY sentinel, so a
		// recreated service starts with a usable map.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
			this.cache = new AudioCacheMap();
		}
		
		// Every status change of the map is both broadcast as STATUS_CHANGE and forwarded to the
		// external listener if one is set.
		this.cache.setListener(new StatusListener() {
			@Override
			public void onStatusChanged(final String fromUri, final CacheItem.Status status) {	
				AudioCacheService.this.broadcastStatusChange(fromUri, status);
				if (AudioCacheService.this.listener != null) {
					AudioCacheService.this.listener.onStatusChanged(fromUri, status);
				}
			}			
		});
		
		// register downloader receiver
		if (this.downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.pelvolin.love.song.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.pelvolin.love.song.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.pelvolin.love.song.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.pelvolin.love.song.FileDownloader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			this.downloaderReceiver = new FileDownloaderReceiver();
			if (this.downloaderReceiver != null) {
				this.registerLocalReceiver(this.downloaderReceiver, filter);
			}
		}
		
		// register saver receiver
		if (this.saverReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.pelvolin.love.song.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.pelvolin.love.song.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.pelvolin.love.song.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			this.saverReceiver = new AudioCacheSaverReceiver();
			if (this.saverReceiver != null) {
				this.registerLocalReceiver(this.saverReceiver, filter);
				
				// Save and load state are reset only when the receiver is newly registered, so a
				// result for a save started before the receiver existed cannot be matched.
				this.saving = false;
				this.savingFileName = "";
			}
		}
		
		// register loader receiver
		if (this.loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.pelvolin.love.song.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.pelvolin.love.song.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.pelvolin.love.song.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if (this.loaderReceiver != null) {
				this.registerLocalReceiver(this.loaderReceiver, filter);
				
				this.loading = false;
				this.loadingFileName = "";
			}
		}
	}
	
	private void registerLocalReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
		// From API 33 the receivers are registered as not exported, so they only get broadcasts
		// sent by this app or the system; older versions use the two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			this.registerReceiver(receiver, filter);
		}
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so the SAVED result of that save no
		// longer reaches the saver receiver.
		if (this.downloaderReceiver != null) {
			this.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		
		if (this.saverReceiver != null) {
			this.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			
			this.saving = false;
			this.savingFileName = "";
		}
		
		if (this.loaderReceiver != null) {
			this.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			
			this.loading = false;
			this.loadingFileName = "";
		}
		
		// Must run before cache is nulled because saveCache needs the map; with an empty
		// cacheFileName it does nothing.
		this.saveCache(this.cacheFileName);
		
		if (this.cache != null) {
			this.cache.setListener(null);
		}
		
		this.cache = null;
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The action is matched against fixed strings; START and SET_ITEM only make sure the
		// service is running, and unknown actions are ignored.
		final String action = intent.getAction();
		
		if (action.equals("com.pelvolin.love.song.AudioCache.action.START")) {
			
		} else if (action.equals("com.pelvolin.love.song.AudioCache.action.SAVE_CACHE")) {
			// save cache
			String filename = intent.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// Save and load share this default name, so requests without a FILENAME extra
				// write and read the same file.
				filename = "com.pelvolin.love.song_cache.dat";
			}
			
			this.saveCache(filename);
			
		} else if (action.equals("com.pelvolin.love.song.AudioCache.action.LOAD_CACHE")) {
			// load cache
			String filename = intent.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.pelvolin.love.song_cache.dat";
			}
			
			this.loadCache(filename);
			
		} else if (action.equals("com.pelvolin.love.song.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.pelvolin.love.song.AudioCache.action.DOWNLOAD")) {
			// extract download file extras
			final String fromUri = intent.getStringExtra("com.pelvolin.love.song.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.pelvolin.love.song.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.pelvolin.love.song.extra.AUTOPLAY", false);
			
			// download file
			this.downloadFile(fromUri, overwrite, autoplay);
			
		} else if (action.equals("com.pelvolin.love.song.AudioCache.action.DELETE")) {
			// extract delete file extras
			final String fromUri = intent.getStringExtra("com.pelvolin.love.song.extra.FROM_URI");
			
			// delete file
			this.deleteFile(fromUri);
			
		}
		
		// no recreate intent
		return(START_NOT_STICKY);
	}
	
	// local component that waits for download completed
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String fromUri; 

			// Each action only updates items already present in the current map; broadcasts for
			// other URIs, for example from a download started before a new map was loaded, are
			// ignored.
			if ("com.pelvolin.love.song.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent
						.getStringExtra("com.pelvolin.love.song.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) { 
					final boolean canProceed = AudioCacheService.this.cache
							.containsItem(fromUri);
					if (canProceed) {
						final String toPath = intent
								.getStringExtra("com.pelvolin.love.song.extra.TO_PATH");
						AudioCacheService.this.cache.setStatus(fromUri,
								CacheItem.Status.DOWNLOADING);
						
						// extras to broadcast
						final Intent data = new Intent();
						data.setAction("com.pelvolin.love.song.AudioCache.broadcast.DOWNLOADING");
						data.addCategory("android.intent.category.DEFAULT");
						data.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
						data.putExtra("com.pelvolin.love.song.extra.TO_PATH", toPath);
						// broadcast result
						AudioCacheService.this.sendBroadcast(data);
					}
				}			
			}

			// AUTOPLAY is the value downloadFile put into the downloader intent and is passed on
			// unchanged in the DOWNLOADED broadcast.
			if ("com.pelvolin.love.song.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// retrieved downloaded file
				fromUri = intent
						.getStringExtra("com.pelvolin.love.song.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean canProceed = AudioCacheService.this.cache
							.containsItem(fromUri);
					if (canProceed) {
						final String toPath = intent
								.getStringExtra("com.pelvolin.love.song.extra.TO_PATH");
						AudioCacheService.this.cache.setAvailable(fromUri, true);
						AudioCacheService.this.cache.setStatus(fromUri,
								CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent
								.getBooleanExtra(
										"com.pelvolin.love.song.extra.AUTOPLAY",
										false);
						
						// extras to broadcast
						final Intent data = new Intent();
						data.setAction("com.pelvolin.love.song.AudioCache.broadcast.DOWNLOADED");
						data.addCategory("android.intent.category.DEFAULT");
						data.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
						data.putExtra("com.pelvolin.love.song.extra.TO_PATH", toPath);
						data.putExtra("com.pelvolin.love.song.extra.AUTOPLAY", autoplay);
						// broadcast result
						AudioCacheService.this.sendBroadcast(data);
					}
				}
			} else if ("com.pelvolin.love.song.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// download cancelled
				fromUri = intent
						.getStringExtra("com.pelvolin.love.song.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean canProceed = AudioCacheService.this.cache
							.containsItem(fromUri);
					// A cancelled download only changes the status; the STATUS_CHANGE broadcast
					// from the map listener is the only notice sent.
					if (canProceed) AudioCacheService.this.cache.setStatus(fromUri,
							CacheItem.Status.CANCELLED);
				}
			} else if ("com.pelvolin.love.song.FileDownloader.broadcast.ERROR".equals(action)) {
				// download error
				fromUri = intent
						.getStringExtra("com.pelvolin.love.song.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					boolean canProceed = AudioCacheService.this.cache
							.containsItem(fromUri);
					if (canProceed) {
						AudioCacheService.this.cache.setStatus(fromUri, CacheItem.Status.ERROR);

						final String errorMessage = intent
								.getStringExtra("com.pelvolin.love.song.extra.ERROR_MESSAGE");

						// A non-empty downloader message is forwarded with the URI; otherwise the
						// generic error without a file is broadcast.
						if (errorMessage != null && errorMessage.length() > 0) {
							// extras to broadcast
							final Intent data = new Intent();
							data.setAction("com.pelvolin.love.song.AudioCache.broadcast.ERROR");
							data.addCategory("android.intent.category.DEFAULT");
							data.putExtra("com.pelvolin.love.song.extra.ERROR_MESSAGE", errorMessage);
							data.putExtra("com.pelvolin.love.song.extra.FILE", fromUri);
							// broadcast result
							AudioCacheService.this.sendBroadcast(data);
						} else {
							AudioCacheService.this.broadcastError();
						}
					}
				}
			}
		}
	}

	// local component that waits for cache save completed
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename;

			// Only results for the current savingFileName are handled; the three branches differ
			// in what they broadcast but each clears the save state and then starts any parked
			// load.
			if ("com.pelvolin.love.song.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				// retrieve filename saved
				filename = intent
						.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					// extras to broadcast
					final Intent data = new Intent();
					data.setAction("com.pelvolin.love.song.AudioCache.broadcast.SAVED");
					data.addCategory("android.intent.category.DEFAULT");
					data.putExtra("com.pelvolin.love.song.extra.FILENAME", filename);
					// broadcast result
					AudioCacheService.this.sendBroadcast(data);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
						// saving is cleared first, otherwise loadCache would just park the name
						// again and the load would never start.
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			} else if ("com.pelvolin.love.song.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// save cancelled
				filename = intent
						.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			} else if ("com.pelvolin.love.song.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// save error
				filename = intent
						.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.saving = false;
					AudioCacheService.this.savingFileName = "";

					if (AudioCacheService.this.pendingLoadFileName != null && AudioCacheService.this.pendingLoadFileName.length() > 0) {
						AudioCacheService.this.loadCache(AudioCacheService.this.pendingLoadFileName);
						AudioCacheService.this.pendingLoadFileName = "";
					}
				}
			}
		}
	}

	// local component that waits for cache load completed
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String filename;

			// The loaded map replaces the current one entirely, so items in the old map are
			// dropped; cacheFileName is recorded so onDestroy saves back to the same file.
			if ("com.pelvolin.love.song.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				// retrieve filename loaded
				filename = intent
						.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.cacheFileName = filename;

					AudioCacheService.this.cache = (AudioCacheMap)intent
							.getParcelableExtra("com.pelvolin.love.song.extra.AUDIO_CACHE");

					if (filename.equals(AudioCacheService.this.pendingLoadFileName)) {
						AudioCacheService.this.pendingLoadFileName = "";
					}

					// The new map is a different object with no listener of its own, so the
					// forwarding listener from onCreate is attached again.
					AudioCacheService.this.cache.setListener(new StatusListener() {
						@Override
						public void onStatusChanged(final String fromUri, final CacheItem.Status status) {	
							AudioCacheService.this.broadcastStatusChange(fromUri, status);
							if (AudioCacheService.this.listener != null) {
								AudioCacheService.this.listener.onStatusChanged(fromUri, status);
							}
						}			
					});

					// extras to broadcast
					final Intent data = new Intent();
					data.setAction("com.pelvolin.love.song.AudioCache.broadcast.LOADED");
					data.addCategory("android.intent.category.DEFAULT");
					data.putExtra("com.pelvolin.love.song.extra.FILENAME", filename);
					// broadcast result
					AudioCacheService.this.sendBroadcast(data);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.pelvolin.love.song.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				// load cancelled
				filename = intent
						.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
				// A cancelled or failed load keeps the previous map and cacheFileName, only
				// clearing the load state.
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastCancelled(filename);

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			} else if ("com.pelvolin.love.song.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// load error
				filename = intent
						.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
				if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
					AudioCacheService.this.broadcastError();

					AudioCacheService.this.loading = false;
					AudioCacheService.this.loadingFileName = "";
				}
			}
		}
	}
}
