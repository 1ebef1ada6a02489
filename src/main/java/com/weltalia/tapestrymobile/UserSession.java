/*
 * Process-wide singleton holding the logged-in user's ids and the user JSON from the server, which
 * it uses to answer role and school-setting questions. Each reader falls back to a default when a
 * value is missing and logs any JSONException to Crashlytics rather than throwing. Only
 * getInstance is synchronized.
 */
package com.weltalia.tapestrymobile;

import com.crashlytics.android.Crashlytics;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
	private static UserSession instance = null;
	public int schoolId;
	public int userId;
	public JSONObject userJson;
	public String currentUserEncoded;
	
	private UserSession() {
		userJson = null;
		currentUserEncoded = null;
		schoolId = 0;
		userId = 0;
	}
	
	public synchronized static UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
		}
		return instance;
	}
	
	public void reset() {
		// Completely clear session
		userJson = null;
		currentUserEncoded = null;
		schoolId = 0;
		userId = 0;
	}
	
	// Return true if the user or school has changed
	public boolean setUser(int newSchoolId, int newUserId) {
		// Compared before overwriting: 5,7 followed by 5,8 returns true, and repeating 5,8 returns
		// false.
		boolean changed = newSchoolId != schoolId || newUserId != userId;
		schoolId = newSchoolId;
		userId = newUserId;
		return changed;
	}

	/**
	 * No user JSON gives true; with JSON, a missing IsParent or a value of 0 gives false, and an
	 * unreadable value keeps true.
	 */
	public boolean isParent() {
		boolean isParent = true;
		if (userJson != null) {
			if (!userJson.has("IsParent")) {
				isParent = false;
			} else {
				try {
					if (userJson.getInt("IsParent") == 0) {
						isParent = false;
					}
				} catch (JSONException e) {
					Crashlytics.logException(e);
				}
			}
		}
		return isParent;		
	}
	
	public boolean isManager() {
		// Only a present, nonzero integer IsManager gives true.
		boolean isManager = false;
		if (userJson != null && userJson.has("IsManager")) {
			try {
				if (userJson.getInt("IsManager") != 0) {
					isManager = true;
				}
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
		return isManager;
	}
	
	public boolean publishingEnabled() {
		boolean publishingEnabled = false;
		if (userJson != null) {
			// Managers publish regardless of school flags. Others need their role's approval flag
			// present and not 1; for example, a parent with parentObsRequiresApproval 0 gets true.
			if (isManager()) {
				publishingEnabled = true;
			} else if (userJson.has("_currentSchool")) {
				try {
					JSONObject currentSchool = userJson.getJSONObject("_currentSchool");
					if (isParent()) {
						if (currentSchool.has("parentObsRequiresApproval") && currentSchool.getInt("parentObsRequiresApproval") != 1) {
							publishingEnabled = true;
						}
					} else if (currentSchool.has("obsRequiresApproval") && currentSchool.getInt("obsRequiresApproval") != 1) {
						publishingEnabled = true;
					}
				} catch (JSONException e) {
					Crashlytics.logException(e);
				}
			}
		}
		return publishingEnabled;
	}
	
	public boolean storesMediaOnDevice() {
		boolean storesOnDevice = false;
		if (userJson != null && userJson.has("_currentSchool")) {
			try {
				JSONObject currentSchool = userJson.getJSONObject("_currentSchool");
				// There is no has() check here, so an absent key throws, is logged, and leaves
				// false.
				storesOnDevice = currentSchool.getBoolean("mobileStoreMediaOnDevice");
			} catch (JSONException e) {
				Crashlytics.logException(e);
				// info not supplied, treat like not saving
			}
		}
		return storesOnDevice;
	}
	
	public String getLoginKey() {
		String loginKey;
		try {
			// userJson must be set before this is called, since it is not null-checked; a missing
			// key yields an empty string.
			loginKey = userJson.getString("user_login_key");
		} catch (JSONException e2) {
			Crashlytics.logException(e2);
			loginKey = "";
		}
		return loginKey;
	}
	
	public String getApiUrl() {
		String apiUrl;
		try {
			// A missing _currentSchool or apiUrl yields an empty string; userJson must be set.
			apiUrl = userJson.getJSONObject("_currentSchool").getString("apiUrl");
		} catch (JSONException e1) {
			Crashlytics.logException(e1);
			apiUrl = "";
		}
		return apiUrl;
	}
	
	public String getMediaUploadUrl() {
		String mediaUploadUrl;
		try {
			// Same fallback as getApiUrl, applied to mediaUploadUrl.
			mediaUploadUrl = userJson.getJSONObject("_currentSchool").getString("mediaUploadUrl");
		} catch (JSONException e) {
			Crashlytics.logException(e);
			mediaUploadUrl = "";
		}
		return mediaUploadUrl;
	}
	
	public boolean canChunkUploads() {
		boolean chunkUploads = false;
		try {
			// An absent CanChunkUploads gives false; a missing _currentSchool is logged and also
			// gives false.
			JSONObject currentSchool = userJson.getJSONObject("_currentSchool");
			if (currentSchool.has("CanChunkUploads")) {
				chunkUploads = currentSchool.getBoolean("CanChunkUploads");
			}
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}
		return chunkUploads;
	}

	public boolean assessmentsDisabled() {
		boolean assessmentsDisabled = false;
		// Checks for the key first, so an absent flag gives false without a Crashlytics entry.
		if (userJson != null && userJson.has("_currentSchool")) {
			try {
				JSONObject currentSchool = userJson.getJSONObject("_currentSchool");
				if (currentSchool.has("assessmentsDisabled")) {
					assessmentsDisabled = currentSchool.getBoolean("assessmentsDisabled");
				}
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
		}
		return assessmentsDisabled;
	}
}
