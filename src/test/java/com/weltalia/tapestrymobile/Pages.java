package com.weltalia.tapestrymobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import standin.StandInServer;

/**
 * Plays the page's part: finishes the page load, reads the scripts native code ran, and calls
 * the stand-in server as the page's script does.
 */
class Pages {
	static final String INDEX = "file:///android_asset/index.html";

	/** Tells the activity that index.html finished loading, as the WebView does. */
	static List<String> loaded(TapestryActivity activity) {
		WebView webView = activity.webView;
		shadowOf(webView).getWebViewClient().onPageFinished(webView, INDEX);
		return scripts(activity);
	}

	/** Runs the main looper's tasks and returns each script loaded into the page meanwhile. */
	static List<String> scripts(TapestryActivity activity) {
		List<String> scripts = new ArrayList<String>();
		String last = shadowOf(activity.webView).getLastLoadedUrl();
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			String url = shadowOf(activity.webView).getLastLoadedUrl();
			if (url != last && url.startsWith("javascript:")) {
				scripts.add(url.substring("javascript:".length()));
			}
			last = url;
		}
		return scripts;
	}

	/** Calls the server's api with a query string, as the page's script does. */
	static JSONObject call(StandInServer server, String query) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.address() + "/api?" + query).openConnection();
		connection.setRequestMethod("POST");
		return (JSONObject) JSONValue.parse(new InputStreamReader(connection.getInputStream(), "UTF-8"));
	}

	/** Logs in by password and returns the user as the page hands it to native.loggedIn. */
	static String login(StandInServer server, String email, String password) throws Exception {
		return encode((JSONObject) call(server, "method=login&email=" + email + "&password=" + password).get("user"));
	}

	static String encode(JSONObject json) throws Exception {
		String text = URLEncoder.encode(json.toJSONString(), "UTF-8");
		return "base64-" + android.util.Base64.encodeToString(text.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
	}

	static String auth(UserSession session) {
		return "user_id=" + session.userId + "&school_id=" + session.schoolId + "&user_login_key=" + session.getLoginKey();
	}

	/** Sends one file to accept_media as one multipart part, as UploadRequest does. */
	static void upload(StandInServer server, String auth, String postKey, String name, byte[] data) throws Exception {
		URL url = new URL(server.address() + "/api?method=accept_media&post_key=" + postKey + "&" + auth);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=B");
		java.io.OutputStream out = connection.getOutputStream();
		out.write(("--B\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\"" + name + "\"\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(data);
		out.write("\r\n--B--\r\n".getBytes("ISO-8859-1"));
		out.close();
		connection.getResponseCode();
	}

	/** A width x height PNG image. */
	static byte[] png(int width, int height) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** Writes a width x height JPEG photo with the given EXIF orientation, as a camera does. */
	static java.io.File jpeg(java.io.File file, int width, int height, int orientation) throws Exception {
		file.getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
		android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
		exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	/** Whether the server still takes this login (as made by auth). */
	static boolean keyWorks(StandInServer server, String auth) throws Exception {
		return "ok".equals(call(server, "method=get_children&" + auth).get("status"));
	}
}
