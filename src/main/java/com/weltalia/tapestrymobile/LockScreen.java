package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.KeyEvent;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login and lock screen. It persists the logged-in user in this activity's own preferences.
 */
public class LockScreen extends TapestryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set up crash reporting before super.onCreate is called
        Fabric.with(this, new Crashlytics());
        super.onCreate(savedInstanceState);
        actionBar.hide();
        // restoreSession only loads from storage when userSession.userId is 0.
        restoreSession();
        sendLockRequest();
    }
    
    @Override
    protected void initPage() {
        Intent intent = getIntent();
        
        // With INTENT_LOGOUT, the stored and in-memory session are cleared before the page opens
        // in logout mode.
        if (intent.getBooleanExtra("INTENT_LOGOUT", false)) {
            logOut();
            runJavascript("tapestry.login.init({'action': 'logout'})");
        }
        else {
            // Push the user only when a session exists, whether restored or already in memory.
            if (userSession.userJson != null) {
                pushCurrentUser();
            }
            runJavascript("tapestry.login.init()");
        }
    }

    @Override
    protected void addJsBridge() {
        webView.addJavascriptInterface(this, "native");
    }

    // Javascript bridge methods (get executed from javascript when triggered on web page)
    // Note: @Keep annotation is required for obfuscation to work.
    
    @Keep
    public void requestVersionLabel() {
        String versionInfo = "Version A-" + getAppVersion() + "-" + Build.MODEL + "-" + Build.VERSION.SDK_INT;
        runJavascript("tapestry.login.setVersionLabel('" + versionInfo + "')");
    }
    
    private String getAppVersion() {
        // Falls back to "Unknown" when the package lookup fails, e.g. giving "Version
        // A-Unknown-<model>-<sdk>".
        String version = "Unknown";
        
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);   
        }
        
        return version;
    }

    @Keep
    public void loggedIn(String userString) throws JSONException {        
        // userString is base64-encoded JSON. It is decoded here and also stored encoded as
        // currentUserEncoded.
        JSONObject userJson = decodeBase64Json(userString);
        
        if (userJson == null) {
            throw new RuntimeException("Logging in, but no JSON");
        }
        
        // getInt throws JSONException when user_id or school_id is missing.
        int userId = userJson.getInt("user_id");
        int schoolId = userJson.getInt("school_id");
        Crashlytics.log(Log.INFO, "Tapestry-LockScreen", "Logged into setting " + schoolId + " as user " + userId);

        userSession.userJson = userJson;
        userSession.currentUserEncoded = userString;
        boolean isNewUser = userSession.setUser(schoolId, userId);

        // For a new user or school, or when nothing sits below this screen in the task, open the
        // list fresh. Otherwise the screen underneath is resumed.
        if (isNewUser || isTaskRoot()) {
            saveSession();
            clearForeground();

            Crashlytics.log(Log.INFO, "Tapestry-LockScreen", "New user");

            Intent listObservationsIntent = new Intent(this, ListObservations.class);
            // The flag makes the view hit onCreate.
            listObservationsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(listObservationsIntent);
        }
        else {
            saveSession();
            Crashlytics.log(Log.INFO, "Tapestry-LockScreen", "The current user, logging back in.");
            finishWithoutLock();
        }
        
        finishWithoutLock();
    }

    @Override
    @Keep
    public void logOut() {
        // Also callable from the page through the bridge. It clears both the stored and the
        // in-memory session.
        clearSession();
        userSession.reset();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed both here and in onBackPressed, so the lock screen cannot be dismissed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // can't go back to the lock screen
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // can't go back to the lock screen
    }

    private void restoreSession() {
        // Skipped when userId is non-zero so an in-memory session is never overwritten.
        if (userSession.userId == 0) {
            // getPreferences is private to this activity, so save, restore and clear must all run
            // here to share the same file.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            userSession.userId = settings.getInt("tapestry.user_id", 0);
            userSession.schoolId = settings.getInt("tapestry.school_id", 0);
            // With nothing stored, "" fails to parse. userJson and currentUserEncoded then keep
            // their previous values.
            try {
                userSession.userJson =
                    new JSONObject(settings.getString("tapestry.current_user_json", ""));
                userSession.currentUserEncoded =
                    settings.getString("tapestry.current_user_encoded", "");
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
                
        }
    }

    private void saveSession() {
        // A userId of 0 means nobody is logged in, so the stored copy is removed instead. Otherwise
        // userJson must be non-null.
        if (userSession.userId == 0) {
            clearSession();
        }
        else {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("tapestry.user_id", userSession.userId);
            editor.putInt("tapestry.school_id", userSession.schoolId);
            editor.putString("tapestry.current_user_json", userSession.userJson.toString());
            editor.putString("tapestry.current_user_encoded", userSession.currentUserEncoded);
            // commit writes synchronously, so the values are on disk before the next activity
            // starts.
            editor.commit();
        }
    }

    private void clearSession() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("tapestry.user_id");
        editor.remove("tapestry.school_id");
        editor.remove("tapestry.current_user_json");
        editor.remove("tapestry.current_user_encoded");
        editor.commit();
    }
}
