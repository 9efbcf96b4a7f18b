/*
 * A plain mutable record; its fields are package-private so the cache map can set them directly. A
 * new item has an empty path, zero progress, status NONE and is not available.
 */
package com.pelvolin.love.song;

/**
 * One cached audio file: where it is, how far its download went, its status, and whether the file
 * is there to play.
 */
public class CacheItem {
	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}
	
	String path;
	int progress;
	Status status;
	boolean available;
	
	public CacheItem() {
		this.path = "";
		this.progress = 0;
		this.status = Status.NONE;
		this.available = false;
	}
	
	public static CacheItem empty() {
		return(new CacheItem());
	}
}
