/*
 * On the worker thread, flattens the AudioCacheMap passed in the intent into a Parcel, marshalls
 * it to bytes and writes them to a private app file. This is the format AudioCacheLoader reads
 * back. The result string picks the broadcast action, and FILENAME is echoed whatever the outcome.
 */
package com.pelvolin.love.song;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE, as its Parcel, to the app's file FILENAME, and broadcasts SAVED, ERROR or
 * CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private volatile boolean cancelled;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}
	
	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
		// If the extra is missing, cache is null; the NullPointerException at writeToParcel is
		// then caught below and reported as ERROR.
		final AudioCacheMap cache = intent.getParcelableExtra("com.pelvolin.love.song.extra.AUDIO_CACHE");
		
		String result = "ERROR";
		final Parcel parcel = Parcel.obtain();
		try {
			cache.writeToParcel(parcel, 0);
			final byte[] bytes = parcel.marshall();
			// Checked after marshalling but before the file is opened, so a cancel leaves any
			// earlier file untouched.
			if (this.cancelled) {
				result = "CANCELLED";
			} else {
				final FileOutputStream out = this.openFileOutput(filename, MODE_PRIVATE);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
				result = "SAVED";
			}
		} catch (final IOException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			parcel.recycle();
		}
		
		final Intent data = new Intent();
		data.setAction("com.pelvolin.love.song.AudioCacheSaver.broadcast." + result);
		data.addCategory("android.intent.category.DEFAULT");
		data.putExtra("com.pelvolin.love.song.extra.FILENAME", filename);
		this.sendBroadcast(data);
	}
}
