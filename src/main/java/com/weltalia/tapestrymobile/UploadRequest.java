/*
 * Performs one server call for an upload queue, chosen by request type: 1 uploads a media file, 2
 * posts a page as form data and 3 asks the API to remove a media item. execute dispatches on the
 * type and leaves the raw body in response and its parsed JSON in jsonResponse, or an exception
 * message in response on failure. Media goes either as one multipart POST or, when the session
 * allows it, as a series of multipart chunks. The chunk size is static and therefore shared by
 * every request; it is tuned between 64 KB and 16 MB by how long each chunk took. Credentials come
 * from the UserSession singleton as query parameters.
 */
package com.weltalia.tapestrymobile;

import android.content.pm.PackageInfo;
import android.util.Log;
import android.webkit.CookieManager;

import com.crashlytics.android.Crashlytics;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class UploadRequest {

	private final UploadQueue uploadQueue;

	private final Object payload;
	/**
	 * 1 = media upload, 2 = page save, 3 = media removal; any other value makes execute return
	 * false.
	 */
	private int requestType = 0;
	/**
	 * HTTP status of the last reply; during a chunked upload each chunk overwrites it.
	 */
	private int responseCode = 0;
	/**
	 * Reset to empty at the start of each execute, then filled with the reply body, an error
	 * message from the server, or an exception message.
	 */
	private String response = "";
	/**
	 * Not reset by execute, so after a failure that happens before parsing it still holds any
	 * earlier reply.
	 */
	private JSONObject jsonResponse = null;
	/**
	 * Cached by getDataLength; 0 means not yet computed, so an empty payload is measured again on
	 * every call.
	 */
	private long dataLength = 0;

	// thresholds that change the chunk size
	private static long slowThresholdMs = 20 * 1000;
	/**
	 * A non-last chunk slower than slowThresholdMs halves the chunk size and one faster than this
	 * doubles it; times in between leave it unchanged.
	 */
	private static long fastThresholdMs = 10 * 1000;
	/**
	 * Static, so the size tuned by one upload carries over to later requests in the same process.
	 */
	private static long chunkSize = 1024 * 1024;         // begin with 1MB chunks

	/**
	 * data must match the type: a MediaItem for types 1 and 3, a String for type 2.
	 */
	public UploadRequest(UploadQueue uploadQueue, int requestType, Object data) {
		this.uploadQueue = uploadQueue;
		this.requestType = requestType;
		this.payload = data;
	}

	/**
	 * Returns the media path, or an empty string when the payload is null.
	 */
	public String getFilePath() {
		MediaItem media = (MediaItem) this.payload;
		if (media != null) {
			return media.getPath();
		}
		return "";
	}

	/**
	 * For type 1 the length is the file's size on disk; for type 2 it is the byte count of the
	 * string in the platform default charset; other types leave it at 0.
	 */
	public long getDataLength() {
		if (this.dataLength == 0) {
			switch (requestType) {
				case 1:
					MediaItem media = (MediaItem) this.payload;
					File file = new File(media.getPath());
					dataLength = file.length();
					break;
				case 2:
					String data = (String) this.payload;
					dataLength = data.getBytes().length;
					break;
			}
		}
		return dataLength;
	}

	public void cancel() {

	}

	public int getRequestType() {
		return this.requestType;
	}

	public boolean execute() {
		this.response = "";

		if (this.requestType == 1) {
			return uploadMedia();
		} else if (this.requestType == 2) {
			return savePage();
		} else if (this.requestType == 3) {
			return removeMedia();
		}
		return false;
	}

	public Object getPayload() {
		return this.payload;
	}

	public JSONObject getJsonResponse() {
		return this.jsonResponse;
	}

	public String getResponse() {
		return this.response;
	}

	@Override
	public String toString() {
		return String.format("Request type(%d), data(%s), serverResponse(%s)", this.requestType, this.payload, this.response);
	}

	/**
	 * The session decides per call whether the server accepts chunked uploads.
	 */
	private boolean uploadMedia() {
		if (UserSession.getInstance().canChunkUploads()) {
			return this.uploadChunked();
		} else {
			return this.uploadSingle();
		}
	}

	/**
	 * Sends the whole file in one multipart/form-data POST to the media URL, tagged with the
	 * queue's observation key.
	 */
	private boolean uploadSingle() {

		boolean status = false;
		UserSession session = UserSession.getInstance();
		String uploadUrl = String.format("%s?user_id=%d&user_login_key=%s&school_id=%d", session.getMediaUploadUrl(), session.userId, session.getLoginKey(), session.schoolId);
		uploadUrl = String.format("%s&method=accept_media&post_key=%s", uploadUrl, this.uploadQueue.getObservationKey());

		MediaItem media = (MediaItem) this.payload;
		File file = new File(media.getPath());
		String fileName = file.getName();
		long fileSize = file.length();
		String crlf = "\r\n";
		String boundry = "TapestryRocks";
		String statement = "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + fileName + "\"" + crlf;
		String header = "Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + crlf + crlf;
		String footer = crlf + "--" + boundry + "--" + crlf + crlf;

		// The body size must be known before sending: file size plus the ASCII lengths of the
		// boundary line (17 bytes for "--TapestryRocks\r\n"), the disposition line, the content
		// type header and the closing boundary (23 bytes).
		int lengthInt = (int) fileSize;

		try {
			String header1 = "--" + boundry + crlf;
			int length = 0;
			length += lengthInt;
			length += header1.getBytes("ASCII").length;
			length += statement.getBytes("ASCII").length;
			length += header.getBytes("ASCII").length;
			length += footer.getBytes("ASCII").length;
			// the full url carries the login key, so only the base url is logged
			TapestryLog.info("Upload file of content type " + URLConnection.guessContentTypeFromName(fileName) + " and length: " + String.valueOf(length) + " to url " + session.getMediaUploadUrl());

			URL url = new URL(uploadUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", this.getUserAgent());
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundry);
			conn.setRequestProperty("Content-Length", String.valueOf(length));
			// Fixed-length streaming sends without buffering the whole body, so the bytes written
			// below must add up to exactly this length.
			conn.setFixedLengthStreamingMode(length);

			BufferedOutputStream outs = new BufferedOutputStream(conn.getOutputStream());
			outs.write(header1.getBytes("ASCII"));
			outs.write(statement.getBytes("ASCII"));
			outs.write(header.getBytes("ASCII"));

			BufferedInputStream ins = new BufferedInputStream(new FileInputStream(file));
			byte[] bytes = new byte[1024 * 40];

			// Each buffer is added to the queue's progress count before it is written.
			int read = 0;
			while ((read = ins.read(bytes)) != -1) {
				this.uploadQueue.addUploadedBytes(read);
				outs.write(bytes, 0, read);
			}
			ins.close();
			outs.write(footer.getBytes("ASCII"));
			outs.flush();
			outs.close();

			// getResponseCode waits for the server's reply; the body is then read line by line and
			// joined without line breaks.
			this.responseCode = conn.getResponseCode();
			StringBuilder sb = new StringBuilder();
			InputStream is = (InputStream) conn.getContent();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			this.response = sb.toString();
			this.jsonResponse = (JSONObject) JSONValue.parse(this.response);

			conn.disconnect();
			// The status is true whenever the exchange completes, whatever the HTTP code or body,
			// so callers must inspect jsonResponse for the outcome.
			status = true;
		} catch (Exception e) {
			this.response = e.getMessage();
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * Uploads the file as consecutive multipart POSTs, each carrying the next slice of one open
	 * file stream. The first reply supplies file_name and chunk_auth, and every later chunk sends
	 * both back so the server can join the pieces.
	 */
	private boolean uploadChunked() {

		boolean status = false;

		UserSession session = UserSession.getInstance();

		MediaItem media = (MediaItem) this.payload;
		File file = new File(media.getPath());
		String fileName = file.getName();
		long fileSize = file.length();

		String crlf = "\r\n";
		String boundry = "TapestryRocks";
		String statement = "Content-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + fileName + "\"" + crlf;
		String header = "Content-Type: " + URLConnection.guessContentTypeFromName(fileName) + crlf + crlf;
		String footer = crlf + "--" + boundry + "--" + crlf + crlf;
		String postKey = this.uploadQueue.getObservationKey();

		String urlRoot = String.format("%s?user_id=%d&user_login_key=%s&school_id=%d", session.getMediaUploadUrl(), session.userId, session.getLoginKey(), session.schoolId);

		// Ceiling division: a 2.5 MB file with 1 MB chunks gives 3.
		int totalChunks = (int) ((fileSize + chunkSize - 1) / chunkSize);   // how many chunks

		try {
			BufferedInputStream ins = new BufferedInputStream(new FileInputStream(file));
			byte[] bytes = new byte[1024 * 40];
			int read = 0;

			long bytesLeft = fileSize;

			int currentChunk = 0;
			String fileNameServer = "";
			String chunkAuth = "";

			while (bytesLeft > 0) {

				// Recomputed on each pass because chunkSize may have changed after the previous
				// chunk. For example, with 3 MB left after two chunks, a 1 MB size gives 2 + 3 = 5
				// chunks, while a size doubled to 2 MB gives 2 + 2 = 4.
				int chunksToAdd = (int) ((chunkSize + bytesLeft - 1) / chunkSize);
				totalChunks = currentChunk + chunksToAdd;
				boolean isFirstChunk = (currentChunk == 0);
				// True once the remaining bytes fit in a single chunk.
				boolean isLastChunk = (currentChunk == (totalChunks - 1));

				String uploadUrl = "";

				if (isFirstChunk) {
					uploadUrl = String.format("%s&method=accept_media&post_key=%s&chunks=%d&chunk=%d",
							urlRoot,
							postKey,
							totalChunks,
							currentChunk
					);
				} else {
					uploadUrl = String.format("%s&method=accept_media&post_key=%s&chunks=%d&chunk=%d&file_name=%s&chunk_auth=%s",
							urlRoot,
							postKey,
							totalChunks,
							currentChunk,
							fileNameServer,
							chunkAuth);
				}

				// Every chunk except the last is exactly chunkSize bytes, and the last takes the
				// remainder, which is never more than chunkSize; the 16 MB cap keeps both within
				// an int.
				int bytesThisChunk = (int) chunkSize;
				if (isLastChunk) {
					bytesThisChunk = (int) bytesLeft;
				}

				String header1 = "--" + boundry + crlf;
				int length = 0;
				length += bytesThisChunk;
				length += header1.getBytes("ASCII").length;
				length += statement.getBytes("ASCII").length;
				length += header.getBytes("ASCII").length;
				length += footer.getBytes("ASCII").length;

				// the full url carries the login key and chunk auth, so only the base url is logged
				TapestryLog.info("Upload chunk " + String.valueOf(currentChunk + 1) + " of " + String.valueOf(totalChunks) + " of content type " + URLConnection.guessContentTypeFromName(fileName) + " and length: " + String.valueOf(length) + " to url " + session.getMediaUploadUrl());
				URL url = new URL(uploadUrl);

				// Timing starts before the connection opens, so it covers connecting, sending and
				// waiting for the reply.
				long chunkStMs = System.currentTimeMillis();

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				// WebView cookies stored for this URL go with each chunk request.
				String cookies = this.getCookies(uploadUrl);
				if (cookies != null) {
					conn.setRequestProperty("Cookie", cookies);
				}

				conn.setRequestMethod("POST");
				conn.setRequestProperty("User-Agent", this.getUserAgent());
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundry);
				conn.setRequestProperty("Content-Length", String.valueOf(length));
				conn.setFixedLengthStreamingMode(length);

				BufferedOutputStream outs = new BufferedOutputStream(conn.getOutputStream());
				outs.write(header1.getBytes("ASCII"));
				outs.write(statement.getBytes("ASCII"));
				outs.write(header.getBytes("ASCII"));

				// Each read asks for at most the buffer size or what the chunk still needs, so a
				// chunk never takes bytes meant for the next one; an early end of file stops the
				// chunk short.
				while (bytesThisChunk > 0) {
					int toRead = bytesThisChunk > bytes.length ? bytes.length : bytesThisChunk;
					read = ins.read(bytes, 0, toRead);
					if (read == -1) {
						break;
					}
					this.uploadQueue.addUploadedBytes(read);
					outs.write(bytes, 0, read);
					bytesThisChunk -= read;
					bytesLeft -= read;
				}
				outs.write(footer.getBytes("ASCII"));
				outs.flush();
				outs.close();

				this.responseCode = conn.getResponseCode();
				StringBuilder sb = new StringBuilder();
				InputStream is = (InputStream) conn.getContent();
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader br = new BufferedReader(isr);
				String line = "";
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				conn.disconnect();

				long ms = (System.currentTimeMillis() - chunkStMs);

				// Only full-size chunks feed their timing back into chunkSize; the final remainder
				// does not.
				if (!isLastChunk) {
					this.adjustChunkSize(this.responseCode, ms);
				}

				this.response = sb.toString();
				this.jsonResponse = (JSONObject) JSONValue.parse(this.response);

				// A reply with an error key ends the upload at once, puts its message in response
				// and sends no further chunks.
				if (this.jsonResponse.containsKey("error")) {
					this.response = (String) this.jsonResponse.get("error");
					ins.close();
					return false;
				}
				// Only the first reply issues the server file name and chunk authorisation that
				// later chunks reuse.
				if (isFirstChunk) {
					fileNameServer = (String) this.jsonResponse.get("file_name");
					chunkAuth = (String) this.jsonResponse.get("chunk_auth");
				}
				currentChunk++;
			}
			ins.close();

			status = true;
		} catch (Exception e) {
			this.response = e.getMessage();
			// Any exception also halves the shared chunkSize, so the next chunked upload in this
			// process starts with smaller chunks.
			this.decreaseChunkSize();
			e.printStackTrace();
			status = false;
		}
		return status;
	}

	/**
	 * 408 and 504 halve the size whatever the timing; otherwise a chunk over 20 s halves it and
	 * one under 10 s doubles it. For example, a 1 MB chunk sent in 5 s raises the size to 2 MB,
	 * and one taking 25 s lowers it to 512 KB.
	 */
	private void adjustChunkSize(int responseCode, long ms) {

		TapestryLog.info("Chunk uploaded in " + String.valueOf(ms / 1000) + " seconds and server responded with " + String.valueOf(responseCode));

		if (responseCode == 408) {
			this.decreaseChunkSize();
		} else if (responseCode == 504) {
			this.decreaseChunkSize();
		} else if (ms > UploadRequest.slowThresholdMs) {
			this.decreaseChunkSize();
		} else if (ms < UploadRequest.fastThresholdMs) {
			this.increaseChunkSize();
		}
	}

	/**
	 * Doubling from 1 MB gives 2, 4, 8 and then 16 MB, where it stays.
	 */
	private void increaseChunkSize() {
		TapestryLog.info("Increasing upload chunk size");
		UploadRequest.chunkSize *= 2;
		if (UploadRequest.chunkSize > (1024 * 1024 * 16)) {  // 16 meg max
			UploadRequest.chunkSize = (1024 * 1024 * 16);
		}
	}

	/**
	 * Halving from 1 MB reaches 64 KB after four steps and stops there.
	 */
	private void decreaseChunkSize() {
		TapestryLog.info("Decreasing upload chunk size");
		UploadRequest.chunkSize /= 2;
		if (UploadRequest.chunkSize < (1024 * 64)) {  // 64k min
			UploadRequest.chunkSize = (1024 * 64);
		}
	}

	/**
	 * Returns null when no CookieManager is available, and the caller then sets no Cookie header.
	 */
	private String getCookies(String url) {
		CookieManager cm = CookieManager.getInstance();
		if (cm == null) {
			return null;
		}

		return cm.getCookie(url);
	}

	/**
	 * POSTs the String payload as URL-encoded form data to the API's save_page method; like the
	 * single upload, it reports success whenever the exchange completes.
	 */
	private boolean savePage() {
		boolean status = false;
		UserSession session = UserSession.getInstance();
		String host = session.getApiUrl();
		String payload = (String) this.payload;
		String uploadUrl = String.format("%s?method=%s&apiversion=2001&user_id=%d&user_login_key=%s&school_id=%d", session.getApiUrl(), "save_page", session.userId, session.getLoginKey(), session.schoolId);

		// the full url carries the login key, so only the host is logged
		TapestryLog.info("Upload URL: " + host);
		try {

			URL url = new URL(uploadUrl);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("User-Agent", this.getUserAgent());
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

			DataOutputStream outs = new DataOutputStream(conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so the payload must already be
			// ASCII, as URL-encoded form data is.
			outs.writeBytes(payload);
			this.responseCode = conn.getResponseCode();
			outs.flush();
			outs.close();

			InputStream is = (InputStream) conn.getContent();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			this.response = sb.toString();
			this.jsonResponse = (JSONObject) JSONValue.parse(this.response);

			conn.disconnect();

			status = true;
		} catch (Exception e) {
			this.response = e.getMessage();
			status = false;
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Asks the API's remove_media method to drop the item identified by the MediaItem's page and
	 * media ids; both ids travel in the query string and no body is written.
	 */
	private boolean removeMedia() {
		boolean status = false;
		UserSession session = UserSession.getInstance();
		String url = String.format("%s?user_id=%d&user_login_key=%s&school_id=%d", session.getApiUrl(), session.userId, session.getLoginKey(), session.schoolId);

		MediaItem data = (MediaItem) this.payload;
		url = String.format("%s&method=%s&page_id=%s&mediaId=%s", url, "remove_media", data.getPageId(), data.getMediaId());

		try {
			URL uploadUrl = new URL(url);

			HttpURLConnection conn = (HttpURLConnection) uploadUrl.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setRequestProperty("User-Agent", this.getUserAgent());

			DataOutputStream outs = new DataOutputStream(conn.getOutputStream());
			this.responseCode = conn.getResponseCode();
			outs.flush();
			outs.close();

			InputStream is = (InputStream) conn.getContent();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			this.response = sb.toString();
			this.jsonResponse = (JSONObject) JSONValue.parse(this.response);
			conn.disconnect();

			status = true;
		} catch (Exception e) {
			this.response = e.getMessage();
			status = false;
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Builds the User-Agent from the app version code, looked up through the queue's observation
	 * context. If the lookup fails it falls back to "Tapestry Android/0" and overwrites response
	 * with the error message.
	 */
	private String getUserAgent() {
		Integer versionCode = 0;
		try {
			PackageInfo pInfo = this.uploadQueue.observation.getPackageManager().getPackageInfo(this.uploadQueue.observation.getPackageName(), 0);
			if (pInfo != null) {
				versionCode = pInfo.versionCode;
			}
		} catch (Exception e) {
			this.response = e.getMessage();
			Crashlytics.getInstance().core.log(Log.ERROR, "Upload request", "Error getting user agent");
		}
		return "Tapestry Android/" + versionCode;
	}
}
