/*
 * Runs on the IntentService worker thread. It reads the whole named private file into a byte array
 * sized from the file's length, unmarshalls those bytes into a Parcel, and rebuilds an
 * AudioCacheMap through its CREATOR. The outcome picks the suffix of the broadcast action, and
 * FILENAME is echoed whatever the outcome. onDestroy sets the shared volatile flag from the main
 * thread, and the worker checks it only after parsing.
 */
package com.pelvolin.love.song;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's file FILENAME, written by AudioCacheSaver, into a new AudioCacheMap, and
 * broadcasts LOADED with it as AUDIO_CACHE, or ERROR or CANCELLED, with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Written by onDestroy on the main thread and read on the worker thread, so it must be
	 * volatile for the worker to see it.
	 */
	private volatile boolean cancelled;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	public void onDestroy() {
		this.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("com.pelvolin.love.song.extra.FILENAME");
		
		final Intent data = new Intent();
		data.addCategory("android.intent.category.DEFAULT");
		data.putExtra("com.pelvolin.love.song.extra.FILENAME", filename);
		
		// Stays ERROR unless parsing completes. Any IOException or RuntimeException skips the
		// assignments below, for example a missing file or a status name that valueOf rejects.
		String result = "ERROR";
		final Parcel parcel = Parcel.obtain();
		try {
			final byte[] bytes = new byte[(int) this.getFileStreamPath(filename).length()];
			final DataInputStream in = new DataInputStream(this.openFileInput(filename));
			try {
				in.readFully(bytes);
			} finally {
				in.close();
			}
			
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end of the data, so it must be rewound before
			// the CREATOR reads.
			parcel.setDataPosition(0);
			final AudioCacheMap cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
			// Cancellation is checked only after the full parse, so a cancelled load still reads
			// the whole file but attaches no cache.
			if (this.cancelled) {
				result = "CANCELLED";
			} else {
				data.putExtra("com.pelvolin.love.song.extra.AUDIO_CACHE", cache);
				result = "LOADED";
			}
		} catch (final IOException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			parcel.recycle();
		}
		
		data.setAction("com.pelvolin.love.song.AudioCacheLoader.broadcast." + result);
		this.sendBroadcast(data);
	}
}
