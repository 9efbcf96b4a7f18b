/*
 * Each intent is one download job, and the worker thread handles jobs in turn. It always
 * broadcasts DOWNLOADING first. It then either skips the fetch, when the target exists and
 * overwrite is off, or streams the HTTP body into TO_PATH plus .part and renames that into place.
 * Normal runs and I/O failures each end with one more broadcast: DOWNLOADED, CANCELLED or ERROR.
 * The volatile flag set by onDestroy is polled between buffer reads.
 */
package com.pelvolin.love.song;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH on its worker thread, and reports by broadcasts. The body goes to a
 * part file first, so an error or a cancel leaves no partial file at TO_PATH.
 */
public class FileDownloader extends IntentService {
	/**
	 * onDestroy sets this on the main thread while the worker may be inside the copy loop; it is
	 * volatile so the loop sees the change.
	 */
	private volatile boolean cancelled;
	
	public FileDownloader() {
		super("FileDownloader");
	}
	
	@Override
	public void onDestroy() {
		// a download still running stops and is reported as CANCELLED
		this.cancelled = true;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fromUri = intent.getStringExtra("com.pelvolin.love.song.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.pelvolin.love.song.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.pelvolin.love.song.extra.ACCEPT_HEADER");
		final boolean autoplay = intent.getBooleanExtra("com.pelvolin.love.song.extra.AUTOPLAY", false);
		final boolean overwrite = intent.getBooleanExtra("com.pelvolin.love.song.extra.OVERWRITE", false);
		final ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.pelvolin.love.song.extra.UNACCEPTABLE_MIME_TYPES");
		
		final Intent downloading = new Intent();
		downloading.setAction("com.pelvolin.love.song.FileDownloader.broadcast.DOWNLOADING");
		downloading.addCategory("android.intent.category.DEFAULT");
		downloading.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
		downloading.putExtra("com.pelvolin.love.song.extra.TO_PATH", toPath);
		// Sent before any network work, so listeners learn of the job even when it then fails.
		this.sendBroadcast(downloading);
		
		final File file = new File(toPath);
		// The part file sits beside the target, so the rename below stays within one folder.
		final File partFile = new File(toPath + ".part");
		HttpURLConnection connection = null;
		try {
			// When the file already exists and overwrite is false, nothing is fetched and control
			// goes straight to the DOWNLOADED broadcast.
			if (overwrite || !file.exists()) {
				connection = (HttpURLConnection) new URL(fromUri).openConnection();
				if (acceptHeader != null) {
					connection.setRequestProperty("Accept", acceptHeader);
				}
				
				final int responseCode = connection.getResponseCode();
				// Any code outside 200 to 299 becomes the ERROR path; for example, 404 gives the
				// message "HTTP 404 for" plus the URI.
				if (responseCode < 200 || responseCode > 299) {
					throw new IOException("HTTP " + responseCode + " for " + fromUri);
				}
				
				final String contentType = connection.getContentType();
				if (contentType != null && unacceptableMimeTypes != null
						&& unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					throw new IOException("Unacceptable content type " + contentType + " for " + fromUri);
				}
				
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(partFile);
				try {
					final byte[] buffer = new byte[8192];
					int count;
					// The flag is tested before each read, so a cancel stops the copy within one 8
					// KB buffer. Setting the flag does not wake a read that is already blocked.
					while (!this.cancelled && (count = in.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					// Closing here releases the part file before it is deleted or renamed below.
					out.close();
					in.close();
				}
				
				// A cancel drops the partial data and returns early, and the finally block still
				// disconnects. The CANCELLED broadcast carries only FROM_URI.
				if (this.cancelled) {
					partFile.delete();
					
					final Intent cancelled = new Intent();
					cancelled.setAction("com.pelvolin.love.song.FileDownloader.broadcast.CANCELLED");
					cancelled.addCategory("android.intent.category.DEFAULT");
					cancelled.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
					this.sendBroadcast(cancelled);
					return;
				}
				
				// The old file is removed first because File.renameTo may fail on some platforms
				// when the target exists. A failed rename goes to the ERROR path, which deletes
				// the part file.
				file.delete();
				if (!partFile.renameTo(file)) {
					throw new IOException("Unable to write " + toPath);
				}
			}
			
			// Copying the DOWNLOADING intent keeps its category, FROM_URI and TO_PATH.
			final Intent downloaded = new Intent(downloading);
			downloaded.setAction("com.pelvolin.love.song.FileDownloader.broadcast.DOWNLOADED");
			downloaded.putExtra("com.pelvolin.love.song.extra.AUTOPLAY", autoplay);
			this.sendBroadcast(downloaded);
		} catch (final IOException e) {
			// Only the part file is removed here.
			partFile.delete();
			
			final Intent error = new Intent();
			error.setAction("com.pelvolin.love.song.FileDownloader.broadcast.ERROR");
			error.addCategory("android.intent.category.DEFAULT");
			error.putExtra("com.pelvolin.love.song.extra.FROM_URI", fromUri);
			// The message is the exception's toString, which includes the class name, for example
			// "java.io.IOException: HTTP 404 for" plus the URI.
			error.putExtra("com.pelvolin.love.song.extra.ERROR_MESSAGE", e.toString());
			this.sendBroadcast(error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
