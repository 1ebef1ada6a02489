/*
 * Sends a POST "lock" call to the session's API URL, with the user id, login key and school id as
 * query parameters.
 */
package com.weltalia.tapestrymobile;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a lock request to the server.
 */
class LockRequestTask implements Runnable {
	final TapestryActivity activity;
	
	LockRequestTask(TapestryActivity activity) {
		this.activity = activity;
	}
	
    @Override
	public void run() {
		try {
			UserSession session = UserSession.getInstance();
			
			// When the user id is 0, no request is made.
			if (session.userId == 0)
				return;
		
			String urlString = String.format(
				"%s?method=lock&user_id=%d&user_login_key=%s&school_id=%d", 
				session.getApiUrl(), session.userId, session.getLoginKey(), session.schoolId
			);
			
	        URL url = new URL(urlString);
	        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
	        connection.setRequestMethod("POST");
		    connection.setDoInput(true);
		    
		    // Reading the response code sends the request and waits for the reply. The body is
		    // ignored, and any failure is only printed.
		    connection.getResponseCode();
		    connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
