/*
 * Declares what a cache of audio files keyed by source URI offers. There are setters for each
 * item's progress, status, path and availability, lookups by URI, and helpers that turn a key into
 * a file name and into a path under the cache folder. setListener registers a StatusListener.
 */
package com.pelvolin.love.song;

/**
 * Cache of audio files by source URI.
 */
public interface AudioCacheStore {
	CacheItem getItem(final String fromUri);
	
	String getCacheDirPath();
	
	void setListener(final StatusListener listener);
	
	void setProgress(final String fromUri, final int progress);
	
	void setProgressAndStatus(final String fromUri, final int progress, final CacheItem.Status status);
	
	void setStatus(final String fromUri, final CacheItem.Status status);
	
	void setPath(final String fromUri, final String path);
	
	void setAvailable(final String fromUri, final boolean available);
	
	boolean containsItem(final String fromUri);
	
	boolean isCached(final String fromUri);
	
	CacheItem.Status getStatus(final String fromUri);
	
	String getFilePath(final String fromUri);
	
	String getFileName(final String key);
	
	String generatePath(final String key);
}
