/*
 * Base activity for screens that host the app's HTML interface in a WebView. onCreate builds a
 * custom action bar and the main layout, hides the optional bars, configures the WebView, lets the
 * subclass register its JavaScript bridge and then loads the bundled index.html. Native code
 * reaches the page only through runJavascript, while the page calls back into @Keep methods on the
 * subclass. The lockOnStop and thisActivityIsInFront flags drive locking: a stop sends a lock
 * request, and resuming an activity already marked in front opens LockScreen, unless
 * clearForeground or finishWithoutLock cleared the flags first.
 */
package com.weltalia.tapestrymobile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.util.Base64;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

@SuppressLint("SetJavaScriptEnabled")
public abstract class TapestryActivity extends SherlockActivity {

	protected View.OnClickListener primaryClickListener;
	protected View.OnClickListener secondaryClickListener;
	protected UserSession userSession;
	protected boolean active;

	protected RelativeLayout tabBar;
	protected final Handler handler = new Handler();
	/**
	 * True only on API 14 and 15; onCreate uses it to skip the WebSettings file-URL setters, which
	 * exist only from API 16.
	 */
	protected final boolean isIcsDevice = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN);
	protected final ArrayList<MediaItem> mediaList = new ArrayList<MediaItem>();
	protected PullToRefreshAttacher pullToRefresh;
	protected ActionBar actionBar;
	protected ImageButton actionBarHomeButton = null;
	protected ImageButton actionBarPlusButton = null;
	protected ImageButton actionBarPrevButton = null;
	protected ImageButton actionBarNextButton = null;
	protected ImageButton actionBarOverflowButton = null;
	protected RelativeLayout actionBarSubmitContainer = null;
	protected View actionBarSubmitBackground = null;
	protected TextView actionBarSubmitLabel = null;
	protected Button actionBarSubmitButton = null;
	protected ImageButton addChildrenButton = null;
	protected ImageButton observationsButton = null;
	protected ImageButton assessmentsButton = null;
	protected ImageButton cameraButton = null;
	protected View assessmentsHolder = null;
	protected TextView childCountView = null;
	protected TextView statementCountView = null;
	protected TextView mediaCountView = null;
	protected LinearLayout cameraTabScrollView = null;
	protected LinearLayout bottomBar = null;
	protected ImageView tabBarShadow = null;
	protected ImageView mainViewShadow = null;
	protected SearchView searchView = null;
	protected View actionBarView = null;
	protected ImageView tabBarArrow = null;
	protected Button bottomBarLeftButton = null;
	protected Button bottomBarRightButton = null;
	
	protected boolean submitEnabled = false;
	protected boolean pageLoaded = false;
	
	protected MediaAdapter mediaAdapter = null;
	protected LinearLayout gridContainer = null;
	protected boolean isUploading = false;
	protected WebView webView = null;
	protected View mediaUploadingContainer = null;
	protected ProgressBar uploadProgressBar = null;
	protected View noInternetWarning = null;
	protected View slowConnectionWarning = null;
	protected TextView uploadStatusView = null;
	protected String lastUrl = null;
	protected Uri pendingUri = null;
	protected boolean inBackground = false;
	
	View selectedTab = null;
	ProgressBar webViewSpinner = null;

	/**
	 * Set when a resume passes through handleResumeLock without locking; a later resume that still
	 * finds it true means the user left and came back, so that resume locks.
	 */
	private boolean thisActivityIsInFront = false;
	/**
	 * Whether onStop should send a lock request; clearForeground and finishWithoutLock clear it
	 * for in-app navigation, and handleResumeLock sets it again on each resume.
	 */
	private boolean lockOnStop = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());

		active = true;
		// The session must be fetched before restoreState, which only refills it when it is
		// non-null.
		userSession = UserSession.getInstance();

		restoreState(savedInstanceState);
		// FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		// Window features have to be requested before setContentView adds content, or the
		// framework throws.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		actionBar = getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
		actionBar.setCustomView(actionBarView);
		
		setContentView(R.layout.main);
		
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBarHomeButton = (ImageButton)actionBarView.findViewById(R.id.actionBarHomeButton);
		actionBarHomeButton.setBackgroundResource(R.drawable.action_bar_home_with_caret);
		actionBarPlusButton = (ImageButton)actionBarView.findViewById(R.id.actionBarPlus);
		actionBarPrevButton = (ImageButton)actionBarView.findViewById(R.id.actionBarPrevObs);
		actionBarNextButton = (ImageButton)actionBarView.findViewById(R.id.actionBarNextObs);
		actionBarOverflowButton = (ImageButton)actionBarView.findViewById(R.id.actionBarOverflow);
		actionBarSubmitContainer = (RelativeLayout)actionBarView.findViewById(R.id.actionBarSubmitContainer);
		actionBarSubmitBackground = actionBarView.findViewById(R.id.actionBarSubmitEnabledBackground);
		actionBarSubmitLabel = (TextView)actionBarView.findViewById(R.id.actionBarSubmitLabel);
		actionBarSubmitButton = (Button)actionBarView.findViewById(R.id.actionBarSubmitButton);
		actionBarSubmitContainer.setVisibility(View.GONE);
		bottomBarLeftButton = (Button)findViewById(R.id.bottomBarLeftButton);
		bottomBarRightButton = (Button)findViewById(R.id.bottomBarRightButton);
		
		assessmentsHolder = findViewById(R.id.assesmentsHolder);
		addChildrenButton = (ImageButton)findViewById(R.id.tabBarButtonAddChildren);
		assessmentsButton = (ImageButton)findViewById(R.id.tabBarButtonAssesments);
		observationsButton = (ImageButton)findViewById(R.id.tabBarButtonObservations);
		cameraButton = (ImageButton)findViewById(R.id.tabBarButtonCamera);
		tabBar = (RelativeLayout) findViewById(R.id.tabbar);
		childCountView = (TextView) findViewById(R.id.tabBarChildCount);
		statementCountView = (TextView) findViewById(R.id.tabBarStatementCount);
		mediaCountView = (TextView) findViewById(R.id.tabBarMediaCount);
		tabBarShadow = (ImageView) findViewById(R.id.tabbarshadow);
		mainViewShadow = (ImageView) findViewById(R.id.mainviewshadow);
		bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
		cameraTabScrollView = (LinearLayout) findViewById(R.id.cameraTabScrollView);
		tabBarArrow = (ImageView) findViewById(R.id.tabBarArrow);
		webView = (WebView) findViewById(R.id.webView);
		webViewSpinner = (ProgressBar)findViewById(R.id.webViewSpinny);
		uploadProgressBar = (ProgressBar) findViewById(R.id.progressBarUploading);
		mediaUploadingContainer = findViewById(R.id.mediaUploadingProgressContainer);
		noInternetWarning = findViewById(R.id.warnNoInternetConnection);
		slowConnectionWarning = findViewById(R.id.warnSlowConnection);
		uploadStatusView = (TextView) findViewById(R.id.uploadStatus);
		gridContainer = (LinearLayout)findViewById(R.id.gridContainer);
		searchView = (SearchView)findViewById(R.id.searchView);
		
		// Start with only the WebView and the main shadow showing; subclasses such as ViewSettings
		// turn on the bars they need.
		mediaUploadingContainer.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
		webView.setVisibility(View.VISIBLE);
		cameraTabScrollView.setVisibility(View.GONE);
		tabBarArrow.setVisibility(View.GONE);
		tabBar.setVisibility(View.GONE);
		// Initialize with no tabbar to hide the tabbar shadow
		tabBarShadow.setVisibility(View.INVISIBLE);
		mainViewShadow.setVisibility(View.VISIBLE);

		WebViewClient webViewClient = new TapestryWebViewClient(this);
		webView.setWebViewClient(webViewClient);
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		if (!isIcsDevice) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(true);			
		}			

		webSettings.setDomStorageEnabled(true);
		// The database directory is built from this app's package name under /data/data/.
		String path = "/data/data/" + webView.getContext().getPackageName() + "/databases/";
		webSettings.setDatabasePath(path);
		webSettings.setSavePassword(false);
		webView.setWebChromeClient(new TapestryChromeClient(this));

		// The bridge is registered before loadUrl, because addJavascriptInterface takes effect on
		// the next page load, so the page's first scripts can see it.
		addJsBridge();
		
		webView.loadUrl("file:///android_asset/index.html");
	}

	/**
	 * Subclass hooks: initPage starts the page-specific script, and addJsBridge registers the
	 * object the page calls into.
	 */
	abstract void initPage();
	abstract void addJsBridge();
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) 
	{ 
	    super.onSaveInstanceState(outState);
	    outState.putInt("tapestry.user_id", userSession.userId);
	    outState.putInt("tapestry.school_id", userSession.schoolId);
	    outState.putBoolean("tapestry.thisActivityIsInFront", thisActivityIsInFront);
	    // User JSON and its encoded form are saved only when a user is loaded, so restoreState
	    // checks containsKey before reading them.
	    if (userSession.userJson != null) {
		    outState.putString("tapestry.current_user_json", userSession.userJson.toString());
		    outState.putString("tapestry.current_user_encoded", userSession.currentUserEncoded);
	    }
	}	
	
	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			thisActivityIsInFront = savedInstanceState.getBoolean("tapestry.thisActivityIsInFront");
			// Session fields come from the bundle only when the in-memory session has no user
			// (userId 0), as after the process was recreated; a session that already has a user id
			// is never overwritten.
			if (userSession != null && userSession.userId == 0) {
			    userSession.userId = savedInstanceState.getInt("tapestry.user_id", 0);
			    userSession.schoolId = savedInstanceState.getInt("tapestry.school_id", 0);	
			    if (savedInstanceState.containsKey("tapestry.current_user_json")) {
		    		try {
						userSession.userJson = new JSONObject(savedInstanceState.getString("tapestry.current_user_json"));
						userSession.currentUserEncoded = savedInstanceState.getString("tapestry.current_user_encoded");
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		inBackground = true;
		// active is set true only in onCreate, so subclasses can tell a resume after a pause from
		// the first resume.
		active = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		inBackground = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A stop caused by leaving the app locks it; in-app navigation clears lockOnStop
		// beforehand so it does not.
		if (lockOnStop) {
			sendLockRequest();
		}
	}

	@Override
	public void onBackPressed() {
        // Back finishes without calling super and without a lock request, so leaving a screen this
        // way never triggers the lock.
        finishWithoutLock();
	}
	
	public void actionBarSubmitPressed(View view) {
	}

	protected void sendLockRequest() {
		// LockRequestTask runs on a new thread, so onStop does not wait for it on the UI thread.
		new Thread(new LockRequestTask(this)).start();
	}

	public void bottomBarLeftButtonClicked(View view) {
		runJavascript("telocasta.bottomBarLeftButtonPressed()");
	}

	public void runJavascript(String jsFunction) {
		// View.post queues the work on the UI thread, so this can be called from bridge callbacks
		// that arrive on other threads.
		webView.post(new JavascriptRunnable(this, jsFunction));
	}
	public void bottomBarRightButtonClicked(View view) {
		runJavascript("telocasta.bottomBarRightButtonPressed('')");
	}

	@Keep public void logOut() {
		// Clearing the flags first stops this activity's own onStop from also sending a lock
		// request while the logout screen opens.
		clearForeground();
		Intent intent = new Intent(this, LockScreen.class);
		intent.putExtra("INTENT_LOGOUT", true);
		startActivity(intent);
	}

	protected void clearForeground() {
		thisActivityIsInFront = false;
		lockOnStop = false;
	}

    protected void finishWithoutLock() {
		lockOnStop = false;
    	finish();
    }

    /**
     * Example: on the first resume after onCreate, thisActivityIsInFront is false, so the flag is
     * set and false is returned. After Home is pressed, onStop sends a lock, and the next resume
     * finds the flag true, calls lockApp and returns true so callers skip their refresh.
     */
    protected boolean handleResumeLock() {
    	boolean didLock = true;
        lockOnStop = true;
        if (thisActivityIsInFront) {
            lockApp();
        } else {
            thisActivityIsInFront = true;
            didLock = false;
        }
        return didLock;    	
    }
    
    public void lockApp() {
        // Clearing the flags means the stop caused by LockScreen sends no extra lock request, and
        // the resume after unlocking counts as a first resume rather than a return.
        clearForeground();
        startActivity(new Intent(this, LockScreen.class));    	
    }	

	@Keep public void showAlert(String title, String message, String okText, String cancelText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(title).setMessage(message).setCancelable(false);
	    builder.setPositiveButton(okText, new ConfirmYesListener(this));
	    // A null or empty cancelText gives a single-button dialog; setCancelable(false) forces the
	    // user to pick a button.
	    if (cancelText != null && !cancelText.isEmpty())
	    	builder.setNegativeButton(cancelText, new ConfirmNoListener(this));
	    builder.create().show();
	}	
	
	public void showAtActionBar(PopupWindow popupWindow) {
	    final Display defaultDisplay  = this.getWindowManager().getDefaultDisplay();
	    final Point size = new Point();
	    defaultDisplay.getSize(size);
	    int width = size.x;
	    // The x offset is measured from the action bar view's left edge. With a 1080px display and
	    // a 400px popup it is 680, so the popup's right edge meets the screen edge when the bar
	    // starts at x=0.
	    popupWindow.showAsDropDown(actionBarView, width - popupWindow.getWidth(), 0);
	}

	protected JSONObject decodeBase64Json(String currentUserEncoded) {
		JSONObject userJson = null;
		// Input is "base64-" followed by Base64 text. The prefix is stripped, the bytes are read
		// as UTF-8 and then URL-decoded before JSON parsing, so a payload whose bytes are %7B%7D
		// ends up as {}.
		String encodedExtra = currentUserEncoded.substring("base64-".length());
		byte[] userJsonDecoded = Base64.decode(encodedExtra, Base64.DEFAULT);
		try {
			String userJsonEncoded = new String(userJsonDecoded, "UTF-8");
			String decoded = URLDecoder.decode(userJsonEncoded, "UTF-8");
			userJson = new JSONObject(decoded);
		} catch (UnsupportedEncodingException e2) {
			Crashlytics.logException(e2);
		} catch (JSONException e1) {
			Crashlytics.logException(e1);
		}
		// Null when the charset or the JSON fails; other exceptions are not caught here.
		return userJson;
	}

	protected void pushCurrentUser() {
		String encodedUser = userSession.currentUserEncoded;
		// The encoded string goes between single quotes in the script; string concatenation turns
		// a null value into the text null.
		runJavascript("tapestry.api.setCurrentUser('"+encodedUser+"')");
	}
	
	@Keep public void fakeExitAndEnterApp() {
		TapestryLog.info("FakeExitAndEnterApp");
		Intent intent = new Intent(this, FakeExitAndEnter.class);
		startActivity(intent);
	}

}
