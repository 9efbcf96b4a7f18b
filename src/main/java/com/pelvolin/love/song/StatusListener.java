/*
 * A single-method callback, so callers may pass a lambda, as the tests do.
 */
package com.pelvolin.love.song;

/**
 * Hears every status change of a cached item, by its source URI.
 */
public interface StatusListener {
	void onStatusChanged(final String fromUri, final CacheItem.Status status);
}
