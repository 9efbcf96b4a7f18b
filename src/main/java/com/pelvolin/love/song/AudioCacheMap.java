/*
 * Keeps one CacheItem per source URI in a HashMap and implements the AudioCacheStore reads and
 * writes over it. Setters create a missing item through obtainItem. Getters hand back a fresh
 * empty CacheItem for an unknown URI without storing it, so reads never grow the map. Only
 * setStatus notifies the listener, and only when the status really changes. writeToParcel and the
 * Parcel constructor must keep the same field order: folder, count, then for each item its URI,
 * path, progress, status name and available flag.
 */
package com.pelvolin.love.song;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of the cache by source URI. Its Parcel carries the items and the cache folder, not the
 * listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * One shared instance; a setter called on it changes it for every holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final HashMap<String, CacheItem> items;
	private final String cacheDir;
	/**
	 * Not parcelled, so a map rebuilt from a Parcel has no listener until setListener is called.
	 */
	private StatusListener listener;
	
	public AudioCacheMap() {
		this.items = new HashMap<String, CacheItem>();
		// the app's own folder on external storage needs no Context and no permission
		this.cacheDir = new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.pelvolin.love.song/cache/audio").getPath();
	}
	
	private AudioCacheMap(final Parcel in) {
		this.items = new HashMap<String, CacheItem>();
		// Reads must follow writeToParcel's order exactly. For example, a map with one item is
		// read as folder, 1, then URI, path, progress, status name and 0 or 1.
		this.cacheDir = in.readString();
		final int count = in.readInt();
		for (int i = 0; i < count; i++) {
			final String fromUri = in.readString();
			final CacheItem item = new CacheItem();
			item.path = in.readString();
			item.progress = in.readInt();
			// The status is stored by enum name, so a renamed constant makes older data fail here
			// with IllegalArgumentException.
			item.status = CacheItem.Status.valueOf(in.readString());
			item.available = in.readInt() != 0;
			this.items.put(fromUri, item);
		}
	}
	
	// makes the item when it is missing
	private CacheItem obtainItem(final String fromUri) {
		CacheItem item = this.items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			this.items.put(fromUri, item);
		}
		return(item);
	}
	
	@Override
	public final CacheItem getItem(final String fromUri) {
		final CacheItem item = this.items.get(fromUri);
		// The fallback is never put in the map, so changing its fields does not touch the store,
		// and containsItem stays false.
		return(item != null ? item : CacheItem.empty());
	}
	
	@Override
	public final String getCacheDirPath() {
		return(this.cacheDir);
	}
	
	@Override
	public final void setListener(final StatusListener listener) {
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(final String fromUri, final int progress) {
		this.obtainItem(fromUri).progress = progress;
	}
	
	@Override
	public final void setProgressAndStatus(final String fromUri, final int progress, final CacheItem.Status status) {
		// Progress is set first, so a listener called from setStatus already sees the new
		// progress.
		this.setProgress(fromUri, progress);
		this.setStatus(fromUri, status);
	}
	
	@Override
	public final void setStatus(final String fromUri, final CacheItem.Status status) {
		final CacheItem item = this.obtainItem(fromUri);
		// Setting the same status again, for example READY twice, makes no callback.
		if (item.status != status) {
			item.status = status;
			if (this.listener != null) {
				this.listener.onStatusChanged(fromUri, status);
			}
		}
	}
	
	@Override
	public final void setPath(final String fromUri, final String path) {
		this.obtainItem(fromUri).path = path;
	}
	
	@Override
	public final void setAvailable(final String fromUri, final boolean available) {
		this.obtainItem(fromUri).available = available;
	}
	
	@Override
	public final boolean containsItem(final String fromUri) {
		return(this.items.containsKey(fromUri));
	}
	
	@Override
	public final boolean isCached(final String fromUri) {
		final CacheItem item = this.items.get(fromUri);
		// An unknown URI counts as not cached. A known item counts only when its available flag is
		// set, whatever its status.
		return(item != null && item.available);
	}
	
	@Override
	public final CacheItem.Status getStatus(final String fromUri) {
		return(this.getItem(fromUri).status);
	}
	
	@Override
	public final String getFilePath(final String fromUri) {
		return(this.getItem(fromUri).path);
	}
	
	@Override
	public final String getFileName(final String key) {
		// the same key always gives the same name
		return(UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
	}
	
	@Override
	public final String generatePath(final String key) {
		// The path is the cache folder joined with the hashed name; no folder is created here.
		return(new File(this.cacheDir, this.getFileName(key)).getPath());
	}
	
	@Override
	public int describeContents() {
		return(0);
	}
	
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.cacheDir);
		// The count goes first so the reader knows how many records follow. Record order is
		// HashMap iteration order, which the reader does not rely on.
		out.writeInt(this.items.size());
		for (final Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.path);
			out.writeInt(item.progress);
			out.writeString(item.status.name());
			out.writeInt(item.available ? 1 : 0);
		}
	}
	
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(final Parcel in) {
			return(new AudioCacheMap(in));
		}
		
		@Override
		public AudioCacheMap[] newArray(final int size) {
			return(new AudioCacheMap[size]);
		}
	};
}
