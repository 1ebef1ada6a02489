package com.weltalia.tapestrymobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Queues observation uploads, media uploads and media deletes and runs them
 * one at a time on a single background thread.
 * 
 * Request types: 1 uploads a media file, 2 uploads the observation, 3 deletes
 * a media file from the server.
 */

public class UploadQueue {
	/**
	 * Static, so every UploadQueue shares this one thread and at most one upload runs in the
	 * process at a time.
	 */
	private static final ExecutorService uploadExecutor = Executors
			.newFixedThreadPool(1);
	private final BlockingQueue<UploadRequest> queue;
	private final ArrayList<UploadRequest> completed;
	protected EditObservation observation;
	private long savedUploadedBytes;
	public long totalBytes;
	public long uploadedBytes;
	private UploadTask currentUpload;
	private ConnectivityReceiver connectivityReceiver;
	private boolean networkAvailable;
	private boolean loginExpired;

	public UploadQueue(EditObservation obs) {
		// Capacity is 100; queue.add throws IllegalStateException once 100 requests are pending.
		queue = new ArrayBlockingQueue<UploadRequest>(100);
		completed = new ArrayList<UploadRequest>();
		observation = obs;
		// -1 means no snapshot has been taken; startNextUpload sets it before each task starts.
		savedUploadedBytes = -1;
		totalBytes = 0;
		uploadedBytes = 0;
		currentUpload = null;
		connectivityReceiver = null;
		networkAvailable = true;
		loginExpired = false;
	}

	public String getObservationKey() {
		return observation.getPageUploadKey();
	}

	/**
	 * Only the latest observation data is kept; any queued type 2 request is dropped first.
	 */
	public synchronized void queueObservation(String observationData) {
		removeQueuedObservations();
		UploadRequest req = new UploadRequest(this, 2, observationData);
		queue.add(req);
		totalBytes += req.getDataLength();
	}

	/**
	 * Uploads are matched by file path. A repeat is ignored, and a pending delete of the same path
	 * is dropped so the upload wins.
	 */
	public synchronized void queueUpload(MediaItem mediaFile) {
		TapestryLog.debug("Uploader", "Trying to que " + mediaFile.getPath());
		// avoid duplicates in the queue
		if (isQueued(mediaFile)) {
			return;
		}
		removeQueuedDeletes(mediaFile);

		UploadRequest req = new UploadRequest(this, 1, mediaFile);
		queue.add(req);
		totalBytes += req.getDataLength();
	}

	/**
	 * If the file's upload is still queued and not running, removing it is enough because it never
	 * reached the server. Delete requests add nothing to totalBytes.
	 */
	public synchronized void queueDelete(MediaItem mediaFile) {
		if (!cancelQueuedUpload(mediaFile)) {
			// just add a new tuple
			TapestryLog.info("Removing media from server:"
					+ mediaFile.getPath());
			UploadRequest req = new UploadRequest(this, 3, mediaFile);
			queue.add(req);
		}
	}

	/**
	 * Returns true while anything is queued, including when a task is already running. Returns
	 * false only when the queue is empty.
	 */
	public synchronized boolean startNextUpload() {
		if (queue.size() == 0) {
			TapestryLog.info("Nothing more to upload.");
			return false;
		}

		if (currentUpload != null) {
			TapestryLog
					.info("Upload in progress, data will be uploaded once queue has been processed");
			return true;
		}

		// element() only peeks, so the request stays at the head until onUploadResult removes it
		// on success, and a failure retries the same request.
		UploadRequest req = queue.element();
		// Snapshot so rollbackCurrent can undo this task's partial bytes.
		savedUploadedBytes = uploadedBytes;
		currentUpload = new UploadTask(observation, req);
		currentUpload.setCallback(new UploadListener(this));
		registerReceiver();
		uploadExecutor.execute(currentUpload);
		return true;
	}

	/**
	 * Everything, including already completed requests, becomes pending again and progress
	 * restarts from zero.
	 */
	public synchronized void reset() {
		loginExpired = false;
		restoreQueue();
		rollbackCurrent();
		resetCounters();
		recalcTotal();
	}

	/**
	 * Drops all work, deletes the upload temp files and zeroes progress.
	 */
	public synchronized void clearQueue() {
		resetCounters();
		cancelCurrent();
		unregisterReceiver();
		notifyObservationDone();
		completed.clear();
		queue.clear();
	}

	/**
	 * Here `uploaded` holds the bytes still to send. For example, totalBytes 200 and uploadedBytes
	 * 50 give 150 remaining, 1 - 0.75 = 0.25, so the result is 25. With a zero total the result is
	 * 100.
	 */
	public int getProgress() {
		long uploaded = totalBytes - uploadedBytes;
		return totalBytes > 0 ? Math
				.round((1.0f - (float) uploaded / totalBytes) * 100)
				: 100;
	}

	public synchronized void addUploadedBytes(int bytes) {
		uploadedBytes += bytes;
	}

	// Implementation methods

	// Remove queued uploads of the file, but not the running head; returns whether any was found
	private boolean cancelQueuedUpload(MediaItem mediaFile) {
		String filePath = mediaFile.getPath();
		// Look for the upload request in the queue, remove it if found
		Iterator<UploadRequest> iter = queue.iterator();
		boolean found = false;
		while (iter.hasNext()) {
			UploadRequest req = iter.next();
			if (req.getRequestType() == 1) {
				if (req.getFilePath().equals(filePath) && !(currentUpload != null && req == queue.peek())) {
					// Keeps totalBytes matching only what will still be sent.
					totalBytes -= req.getDataLength();
					iter.remove();
					found = true;
				}

			}
		}
		return found;
	}

	// Remove all observation requests in the queue
	private void removeQueuedObservations() {
		Iterator<UploadRequest> iter = queue.iterator();
		while (iter.hasNext()) {
			UploadRequest req = iter.next();
			if (req.getRequestType() == 2) {
				TapestryLog.info("Removing existing observation");
				totalBytes -= req.getDataLength();
				iter.remove();
			}
		}
	}

	/**
	 * Deletes add no bytes to totalBytes, so there is nothing to subtract here.
	 */
	private void removeQueuedDeletes(MediaItem file) {
		Iterator<UploadRequest> iter = queue.iterator();
		while (iter.hasNext()) {
			UploadRequest req = iter.next();
			if (req.getRequestType() == 3) {
				if (req.getFilePath().equals(file.getPath())) {
					TapestryLog.debug("Removing delete request for "
							+ file.getPath());
					iter.remove();
				}
			}
		}
	}

	private boolean isQueued(MediaItem localUrl) {
		for (UploadRequest req : queue) {
			if (req.getRequestType() == 1) {
				MediaItem mediaFile = (MediaItem) req.getPayload();
				if (mediaFile.getPath().equals(localUrl.getPath())) {
					// Found request with filePath == localUrl
					TapestryLog.debug("Local URL: " + localUrl
							+ " is already queued for upload");
					return true;
				}
			}
		}
		return false;
	}

	private synchronized void notifyObservationDone() {
		observation.deleteUploadTempFiles();
	}

	// Reset the byte counters
	private void resetCounters() {
		savedUploadedBytes = -1;
		totalBytes = 0;
		uploadedBytes = 0;
	}

	private void cancelCurrent() {
		if (currentUpload != null) {
			currentUpload.cancel();
			currentUpload = null;
		}
	}

	private void restoreQueue() {
		// Put all completed requests back into the queue
		queue.drainTo(completed);
		queue.clear();
		queue.addAll(completed);
		completed.clear();
	}

	/**
	 * Restores uploadedBytes to the value it had when this task started, so a retry does not count
	 * the same bytes twice.
	 */
	private void rollbackCurrent() {
		if (currentUpload != null) {
			currentUpload.cancel();
			uploadedBytes = savedUploadedBytes;
			currentUpload = null;
		}
	}

	/**
	 * Adds to the current total, so it relies on resetCounters having zeroed totalBytes first.
	 */
	private void recalcTotal() {
		for (UploadRequest req : queue) {
			totalBytes += req.getDataLength();
		}
	}

	/**
	 * At most one receiver is registered at a time. Starting a task assumes the network is up.
	 */
	private void registerReceiver() {
		networkAvailable = true;
		if (connectivityReceiver == null) {
			connectivityReceiver = new ConnectivityReceiver(this);
			IntentFilter intentFilter = new IntentFilter(
					ConnectivityManager.CONNECTIVITY_ACTION);
			observation.registerReceiver(connectivityReceiver, intentFilter);
		}
	}

	private void unregisterReceiver() {
		if (connectivityReceiver != null) {
			observation.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
	}

	private void onNetworkAvailable() {
		networkAvailable = true;
		observation.clearUploadStatus();
		startNextUpload();
	}

	/**
	 * This only stops the failure handlers from restarting. A running task is not cancelled here.
	 */
	private void onNetworkLost() {
		networkAvailable = false;
		observation.showNoInternetWarning();
	}

	/**
	 * The head request is retried at once when the network is flagged as available.
	 */
	synchronized void onUploadFailed(UploadRequest currentRequest) {
		TapestryLog.debug("Failed to upload data. Request: "
				+ currentRequest.toString() + ". Response: "
				+ currentRequest.getResponse());
		observation.setStatusText(currentRequest.getResponse());
		rollbackCurrent();
		if (networkAvailable) {
			startNextUpload();
		}
	}

	private synchronized void onUploadError(String message) {
		observation.setStatusText(message);
		rollbackCurrent();
	}

	/**
	 * Starts the queue again if an expired login stopped it, now that the unlock has renewed it.
	 */
	synchronized void resumeAfterUnlock() {
		if (loginExpired) {
			loginExpired = false;
			startNextUpload();
		}
	}

	/**
	 * Only status "ok" advances the queue. Any other status goes to the error paths.
	 */
	final synchronized void onUploadResult(UploadRequest request,
			org.json.simple.JSONObject output) {
		String resultStatus = (String) output.get("status");
		if (resultStatus != null && resultStatus.equals("ok")) {
			// Kept in completed so reset() can send it again.
			queue.remove(request);
			completed.add(request);
			if (request.getRequestType() == 1) {
				MediaItem mediaFile = (MediaItem) request.getPayload();
				TapestryLog.info("Successfully uploaded file: "
						+ mediaFile.getPath());
				observation.getMediaList().add(mediaFile);
			} else if (request.getRequestType() == 2) {
				TapestryLog.info("Successfully uploaded observation");
			}
			// Prepare for next one
			currentUpload = null;
			// false means the queue is empty, so the whole batch is done.
			if (!startNextUpload()) {
				// We finished uploading
				unregisterReceiver();
				notifyObservationDone();
				observation.runOnUiThread(new UploadDoneRunnable(this));
			}
		} else {
			// An expired login is reported as the screen having been locked during upload
			String error = (String)output.get("error");
			// Matches a case-insensitive substring of the error text.
			if (error != null && error.toLowerCase().contains("the login has expired")) {
				// No retry until the unlock: EditObservation calls resumeAfterUnlock when it resumes.
				loginExpired = true;
				onUploadError("Screen locked during upload");
			}
			else {
				handleServerError(output);
			}
			
		}
	}

	private void handleServerError(org.json.simple.JSONObject output) {
		// Unregistered first so the receiver is dropped even when the activity is finishing.
		unregisterReceiver();
		if (observation == null || observation.isFinishing()) {
			return;
		}
		reset();
		observation.runOnUiThread(new ServerErrorDialog(this, output));
	}

	/**
	 * Watches connectivity changes and pauses or resumes the uploads.
	 */
	public class ConnectivityReceiver extends BroadcastReceiver {
		public boolean connected;
		private final UploadQueue owner;

		public ConnectivityReceiver(UploadQueue uploadQueue) {
			owner = uploadQueue;
			connected = true;
		}

		// We need an onReceive to capture the notifications for connect and
		// disconnect
		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager conMann = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo activeNetwork = conMann.getActiveNetworkInfo();

			boolean networkConnected = (activeNetwork != null && activeNetwork
					.isConnected());

			// Only state changes act. Repeated broadcasts with the same state do nothing.
			if (networkConnected && !connected) {
				TapestryLog.info("Have a network connection");
				connected = true;
				owner.onNetworkAvailable();
			} else if (!networkConnected && connected) {
				TapestryLog.info("Lost network connection");
				connected = false;
				owner.onNetworkLost();
			}
		}
	}
}
