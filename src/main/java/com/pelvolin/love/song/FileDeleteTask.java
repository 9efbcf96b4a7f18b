/*
 * An AsyncTask that deletes only the first path it is given and passes File.delete's result to the
 * callback. A non-empty folder or a missing file gives false rather than an exception.
 */
package com.pelvolin.love.song;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, and reports on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(final boolean success);
	}
	
	private final DeleteCallback callback;
	
	public FileDeleteTask(final DeleteCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(final String... paths) {
		return(new File(paths[0]).delete());
	}
	
	@Override
	protected void onPostExecute(final Boolean success) {
		this.callback.onResult(success);
	}
}
