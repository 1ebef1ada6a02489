/*
 * Downloads the viewer's video over HTTP on a background thread into a temp file in the cache
 * directory, sending the viewer's cookie when present and reporting progress as it copies. On a
 * 200 response it hands the file to VideoSourceRunnable on the UI thread. Any other status posts
 * DownloadErrorRunnable, and any exception is logged and shown through showError.
 */
package com.weltalia.tapestrymobile;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class VideoDownloader implements Runnable {
	final ViewVideo viewer;

	VideoDownloader(ViewVideo viewVideo) {
		viewer = viewVideo;
	}

	@Override
	public void run() {
		try { 
			URL videoUrl = new URL(viewer.media.url);
			String cookieHeader = viewer.getCookie(videoUrl.toString());
		    HttpURLConnection urlConnection = (HttpURLConnection)videoUrl.openConnection();
		    if (cookieHeader != null) {
		    	urlConnection.setRequestProperty("Cookie", cookieHeader);
			}
		    urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();
			int statusCode = urlConnection.getResponseCode();
			if (statusCode == 200) {
				// getContentLength returns -1 when the server sends no length, and the progress
				// check below treats that as unknown.
				int lengthOfFile = urlConnection.getContentLength();
				// Stored on the viewer so that VideoSourceRunnable can point the VideoView at it.
				viewer.videoFile = File.createTempFile("Video", "mp4", viewer.getCacheDir());
			    InputStream input = new BufferedInputStream(urlConnection.getInputStream(), 8192); 
		        OutputStream output = new FileOutputStream(viewer.videoFile);       
		        byte data[] = new byte[1024];
		        long totalCount = 0;
		        int count;
		        while ((count = input.read(data)) != -1) {
		            totalCount += count;
		            output.write(data, 0, count);
		        	// Progress is scaled 0–10000, and the long math avoids int overflow. For
		        	// example, 2,500,000 of 10,000,000 bytes gives 2500. Without a length none is shown.
		        	if (lengthOfFile > 0) {
		        		int currentProgress = (int)(10000 * totalCount / lengthOfFile);
		        		viewer.updateProgress(currentProgress);
		        	}
		        }
		        output.flush();
		        output.close();
		        input.close();
		        viewer.runOnUiThread(new VideoSourceRunnable(this));
			}
			else {
				// The open connection is passed along so DownloadErrorRunnable can read its
				// response message on the UI thread.
				viewer.runOnUiThread(new DownloadErrorRunnable(this, urlConnection));
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			viewer.showError(e.getLocalizedMessage());
		}
	}
}
