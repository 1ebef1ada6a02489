/*
 * Hosts the web page's assessment editor. initPage hands the page the OPTIONS extra, and the
 * bottom bar's right button asks the page to finish. The page then answers through the native
 * bridge, and the edited assessments JSON goes back to the caller as the dataAsJSON result extra
 * with RESULT_OK.
 */
package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;

import com.crashlytics.android.Crashlytics;

import org.json.simple.JSONValue;

public class EditAssessments extends TapestryActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		bottomBar.setVisibility(View.VISIBLE);
	}
    
    @Override
    protected void initPage() {
    	pushCurrentUser();
    	
        // The activity cannot run without OPTIONS. The string is JSON-encoded so that it reaches
        // the script as a quoted, escaped string literal.
        if (!getIntent().hasExtra("OPTIONS")) {
            throw new RuntimeException("EditAssessments not passed any data");
        }
        runJavascript("tapestry.newObs.editAssessments("
        		+ JSONValue.toJSONString(getIntent().getStringExtra("OPTIONS")) + ")");
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		handleResumeLock();

        if (!active) {
        	pushCurrentUser();
        }
	}

    @Override
    public void bottomBarRightButtonClicked(View view) {
    	runJavascript("tapestry.newObs.doneEditAssessments()");
    }
    
    // Javascript interface for callbacks.
    
    @Keep
    public void doneEditAssessments(String assessmentsJson) {
    	// Reached from the page through the bridge registered in addJsBridge. finishWithoutLock
    	// closes without the lock screen, so the result reaches the caller.
    	Crashlytics.log(Log.INFO, "Tapestry-EditAssessments", "Done editing assessments: " + assessmentsJson);
    	Intent intent = new Intent();
    	intent.putExtra("dataAsJSON", assessmentsJson);
    	this.setResult(RESULT_OK, intent);
    	finishWithoutLock();
    }
    
    @Override
    protected void addJsBridge() {
    	webView.addJavascriptInterface(this, "native");
    }
}
