package com.weltalia.tapestrymobile;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.Keep;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.UUID;

public class EditObservation extends TapestryActivity implements AdapterView.OnItemClickListener {

	/*
	 * Page id of the observation being edited, set from the "page_id" extra.
	 * 0 if this is a new observation.
	 */
    private int pageId = 0;

    private String pageUploadKey;

    @Keep
    public void setPageUploadKey(String newKey) {
        TapestryLog.info("setPageUploadKey called");
        pageUploadKey = newKey;
    }
    /**
     * @category JSBridge
     * @param data
     */
    @Keep
    public void updateTabBar(String data){
    	TapestryLog.info("updateTabBar: "+data);
    	final JSONObject newData = (JSONObject) JSONValue.parse(data);
    	
    	// JSONValue.parse returns null for text it cannot parse; only a parsed object reaches the
    	// UI thread.
    	if(newData != null){
    		runOnUiThread(new CountsUpdater(this, newData));
    	}else{
    		TapestryLog.error("Failed to parse json");
    	}
    	
    }
    
    /**
     * setChildCount, setStatementCount and setMediaCount write to views directly, so they must be
     * called on the UI thread.
     */
    public void setChildCount(long count){
    	childCountView.setText(count+"");
    }
    
    public void setStatementCount(long count){
    	statementCountView.setText(count+"");
    }
    
    @Keep
    public void enableSubmitButton(boolean enable){
    	runOnUiThread(new EnableSubmitRunnable(this,enable));
    }
    
    /**
     * submitEnabled set here is what actionBarSubmitPressed checks: true opens the action popup,
     * false shows the not-set dialog. The label stays white in both states; only the background
     * toggles.
     */
    public void setSubmitEnabled(boolean value){
    	submitEnabled = value;
    	if (value==false) {
			actionBarSubmitBackground.setVisibility(View.GONE);
			actionBarSubmitLabel.setTextColor(Color.WHITE);
		} else {
			actionBarSubmitBackground.setVisibility(View.VISIBLE);
			actionBarSubmitLabel.setTextColor(Color.WHITE);
		}
    }
    
    /**
     * Allows transfer of string data to this object
     * @param data
     */
    @Keep
    public void submissionData(String data){
    	EditObservationTextTask task = new EditObservationTextTask(this,data);
    	runOnUiThread(task);
    }
    
    /**
     * Opens the assessment editor
     * @param requestData
     */
    @Keep
    public void editAssessments(String requestData){
    	Crashlytics.log(Log.INFO, "Tapestry-EditObservation", "Editing assessment "+requestData);
    	Intent editAssmIntent = new Intent(this, EditAssessments.class);
    	editAssmIntent.putExtra("OPTIONS",requestData);
    	clearForeground();
    	// Request code 3 routes the result to handleAssessmentResult.
    	startActivityForResult(editAssmIntent, 3);
    }

    /**
     * @category JSBridge
     * @param data "base64-" followed by base64 encoded, url encoded json describing the attached media
     */
    @Keep
    public void setMedia(String data){
    	// The prefix is cut by length without being checked, so the first seven characters are
    	// always dropped. Decoding then runs in this order: base64, UTF-8 text, URL-decoding,
    	// JSON.
    	byte[] decoded = Base64.decode(data.substring("base64-".length()), Base64.DEFAULT);
    	try {
    		JSONObject mediaData = (JSONObject) JSONValue.parse(URLDecoder.decode(new String(decoded, "UTF-8"), "UTF-8"));
    		if (mediaData != null) {
    			// Every value other than the two counts must be a JSON object with string fields;
    			// any other type throws ClassCastException out of this bridge call.
    			for (Object key : mediaData.keySet()) {
    				String mediaKey = key.toString();
    				//every entry apart from the counts describes one media item
    				if (!mediaKey.equals("VideoCount") && !mediaKey.equals("PhotoCount")) {
    					JSONObject media = (JSONObject) mediaData.get(mediaKey);
    					String fileLocation = (String) media.get("media_file_location");
    					String mediaPageId = (String) media.get("media_page_id");
    					String mediaSrc = (String) media.get("MediaSrc");
    					String thumbSrc = (String) media.get("MediaThumbSrc");
    					MediaItem item = new MediaItem(mediaSrc, fileLocation, mediaPageId, "");
    					item.setThumbnailSrc(thumbSrc);
    					// Each item goes both into mediaList, which getMediaList() returns, and
    					// into the grid adapter's items.
    					mediaList.add(item);
    					mediaAdapter.items.add(item);
    				}
    			}
    			runOnUiThread(new NotifyDataSetChangedTask(this));
    		}
    	} catch (UnsupportedEncodingException e) {
    		// UTF-8 is always supported by Java, so this path is not expected to run.
    		e.printStackTrace();
    	}
    }

    /**
     * Used as a case label in onActivityResult, so it must stay a final field with a constant
     * initialiser.
     */
    protected final int galleryRequestCode = 92837;
    protected final UploadProgressTracker progressTracker = new UploadProgressTracker(this);
    
    /**
     * Polls uploader.uploadedBytes every updateIntervalMs on its handler and turns the change
     * since the previous poll into a speed and time-remaining line. It reposts itself only while
     * idle is false.
     */
    class UploadProgressTracker implements Runnable {
        final Handler handler;
        boolean idle;

        //store data between runs
        long lastSentBytes;
        long lastSampleTime;
        String lastStatusText;

        final long updateIntervalMs = 1000;
        final String[] speedUnits = {"bps","kbps","Mbps","Gbps"};
        final String[] timeUnits = {"second", "minute", "hour"};
        final String[] timeUnitPhrases = {"a second", "a minute", "an hour"};

        final long slowSpeedThreshold = 125000; //=1Mbit/s
        final EditObservation owner;

        public UploadProgressTracker(EditObservation owner){
            this.owner = owner;
            // Handler() binds to the looper of the constructing thread. The tracker is built as a
            // field initialiser of the activity, which Android constructs on the main thread, so
            // run() and its view reads happen there.
            handler = new Handler();
            idle = true;
        }

        /**
         * Guarded by idle so repeated calls do not start a second chain of posted runs, which
         * would double the polling rate.
         */
        public void startProgressTicker(){
            if(idle){
                //set the timer going
                handler.postDelayed(this, updateIntervalMs);
                idle = false;
                //update UI
                lastStatusText = "";
            }
        }

        /**
         * Only flips idle; a run already posted still fires once and then stops because idle is
         * true.
         */
        public void stopProgressTicker(){
            if(!idle){
                //allow the timer to expire
                idle = true;
                //update UI
                owner.hideSlowUploadWarning();
            }
        }

        private String formatSpeed(long bytesPerSecond){
            //convert bytes per second to bits per second
            float speed = bytesPerSecond*8.0f;
            //scale up to kbits, Mbits etc
            int speedUnitIndex = 0;
            // Scale by 1000 while above 900, stopping at Gbps. Example: 150000 bytes per second is
            // 1200000 bps, then 1200 kbps, then 1.2 Mbps, shown as "Uploading at 1 Mbps."
            while((speedUnitIndex < speedUnits.length-1) & (speed > 900)){
                speed /= 1000.0;
                speedUnitIndex++;
            }
            return String.format("Uploading at %d %s.",Math.round(speed),speedUnits[speedUnitIndex]);
        }

        private String formatTimeRemaining(long timeRemainingInSeconds){
            //NB times of less than a second get rounded to 0s
            float timeInUnits = timeRemainingInSeconds;
            //scale up to minutes, hours etc
            int timeUnitIndex = 0;
            // Seconds become minutes, then hours, while the value exceeds 45; hours is the last
            // unit. Example: 100 s is 1.67 minutes, shown as 2 minutes; 3000 s is 50 minutes, then
            // 0.83 hours, which rounds to 1 and reads "an hour".
            while((timeUnitIndex < timeUnits.length-1) & (timeInUnits > 45)){
                timeInUnits /= 60;
                timeUnitIndex++;
            }

            //format unit output with appropriate pluralisation
            String formattedTime;
            // Tests use the rounded value so the text matches the number shown. A value rounding
            // to 1 uses the singular phrase; rounding to 0 gives no text.
            if(Math.round(timeInUnits)<=0){
                formattedTime = "";
            }else if(Math.round(timeInUnits)==1){
                formattedTime = String.format("\nMight take %s.",timeUnitPhrases[timeUnitIndex]);
            }else {
                formattedTime = String.format("\nMight take %d %ss.", Math.round(timeInUnits), timeUnits[timeUnitIndex]);
            }
            return formattedTime;
        }

        @Override
        public void run() {
            if(!idle) {
                //calculate the upload bandwidth from the previous results
                long totalSent = owner.uploader.uploadedBytes;
                long currentSampleTime = System.currentTimeMillis();

                // The first poll (lastSampleTime still 0) and any poll where the counter went
                // backwards, e.g. after uploader.reset(), skip the estimate and only record a new
                // baseline below.
                if(lastSampleTime!=0 && totalSent>=lastSentBytes){
                    long bytesSinceLastSample = totalSent-lastSentBytes;
                    // Whole seconds by integer division, so polls less than 1000 ms apart give 0
                    // and take the no-progress branch.
                    long timeSinceLastSample = (currentSampleTime-lastSampleTime)/1000;

                    // This branch returns before the baseline is updated, so the next poll
                    // measures from the last sample that had progress and covers a longer window.
                    if(bytesSinceLastSample==0 || timeSinceLastSample==0){
                        //no measurable progress: clear the status text if it is still ours
                        if(owner.getCurrentStatusText().equals(lastStatusText)){
                            lastStatusText = "";
                            owner.setStatusText(lastStatusText);
                        }
                        // wait for a second before trying again
                        handler.postDelayed(this, updateIntervalMs);
                        return;
                    }

                    //calculate the upload speed
                    long bytesPerSec = (bytesSinceLastSample/timeSinceLastSample);

                    //check for a slow upload speed indicating a slow connection
                    if(bytesPerSec<slowSpeedThreshold){
                        // bytesPerSec is in bytes. Example: 500000 bytes over 2 s gives 250000, at
                        // or above slowSpeedThreshold, so hideSlowUploadWarning() is called instead
                        // of the slow-upload warning.
                        owner.showSlowUploadWarning();
                    } else {
                        owner.hideSlowUploadWarning();
                    }

                    //calculate the remaining bytes to be sent
                    long bytesRemaining = owner.uploader.totalBytes - totalSent;

                    //calculate the time
                    long timeRemainingSec;
                    // The integer division above gives 0 whenever fewer bytes than elapsed seconds
                    // were sent, e.g. 3 bytes over 5 s. This path returns without a new baseline,
                    // and tries again in a second.
                    if(bytesPerSec == 0){
                        lastStatusText = "Cannot estimate upload speed.";
                        owner.setStatusText(lastStatusText);
                        handler.postDelayed(this, updateIntervalMs);
                        return;
                    } else {
                        // Example: 10000000 bytes remaining at 250000 bytes per second gives 40 s.
                        timeRemainingSec = bytesRemaining / bytesPerSec;
                    }
                    // formatTimeRemaining starts with a newline, so the estimate sits on a second
                    // line under the speed. It is left out when it rounds to 0.
                    lastStatusText = formatSpeed(bytesPerSec)+formatTimeRemaining(timeRemainingSec);

                    //display it
                    owner.showUploadingMessage();
                    owner.setStatusText(lastStatusText);
                }

                lastSentBytes = totalSent;
                lastSampleTime = currentSampleTime;

                //wait for a second before trying again
                handler.postDelayed(this, updateIntervalMs);
            }
        }
    }

    public void showUploadingMessage() {
        runOnUiThread(new ProgressRefresher(this));
    }
    
    public void clearUploadStatus(){
    	runOnUiThread(new HideNoInternetWarning(this));
    	setStatusText("");
    }
    
    public void showNoInternetWarning(){
    	hideSlowUploadWarning();
    	runOnUiThread(new ShowNoInternetWarning(this));
    }
    
    private void hideSlowUploadWarning(){
    	runOnUiThread(new HideSlowWarningRunnable(this));
    }
    
    public void deleteUploadTempFiles(){
    	TapestryLog.info("Clearing files that should be deleted after upload");
    	
    	// Removes the whole DeleteAfterUploading directory including the directory itself;
    	// createMediaFile recreates it with mkdirs on next use.
    	File deleteMe = getDeleteAfterUploadDir();
    	
    	if(deleteMe.exists()){
    		deleteRecursively(deleteMe);
    	}
    }

    /**
     * Children are deleted first because File.delete() fails on a non-empty directory. listFiles()
     * returns null on an I/O error, which is treated as no children. Failed deletes are ignored.
     */
    private void deleteRecursively(File file){
    	if(file.isDirectory()){
    		File[] children = file.listFiles();
    		if(children != null){
    			for(File child : children){
    				deleteRecursively(child);
    			}
    		}
    	}
    	file.delete();
    }

    boolean cameraTabSelected = false;

    @Override
    public void actionBarSubmitPressed(View v) {

    	if (submitEnabled==true) {
            showAtActionBar(actionPopup);
        } else {
        	//show error dialog
    		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        	dialog.setTitle(R.string.ALERT_TITLE_SUBMIT_FAIL_CHILD_OR_TITLE_NOT_SET)
        	.setMessage(getString(R.string.ALERT_MSG_SUBMIT_FAIL_CHILD_OR_TITLE_NOT_SET))
        	.setCancelable(false);
        	dialog.setPositiveButton(R.string.ALERT_GENERIC_OK, new DismissListener(this));
        	AlertDialog alert = dialog.create();
        	alert.show();
        }
    	
    }
    
    /**
     * cameraTabSelected is cleared before the simulated tap because showEditingState reads it to
     * choose which view to show.
     */
    public void triggerSecondaryAction(){
    	cameraTabSelected = false;
    	secondaryClickListener.onClick(observationsButton);
    }
    
    public String getPageUploadKey() {
        return pageUploadKey;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);

		setSubmitEnabled(false);
		
        //hide the search bar, because it's not used here
        searchView.setVisibility(View.GONE); //View.GONE means 'do not allocate space'
        
        tabBar.setVisibility(View.VISIBLE);
        tabBarShadow.setVisibility(View.VISIBLE);
        mainViewShadow.setVisibility(View.INVISIBLE);
        
        actionBarNextButton.setVisibility(View.GONE);
        actionBarPrevButton.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        actionBarOverflowButton.setVisibility(View.GONE);
        actionBarPlusButton.setVisibility(View.GONE);
        actionBarSubmitContainer.setVisibility(View.VISIBLE);

        //are we editing an Observation or creating a new one?
        if (getIntent().hasExtra("page_id")) {
            // A missing extra leaves pageId at 0, meaning a new observation. It must be set before
            // setupButtons and createActionPopup, whose labels depend on it.
            pageId = getIntent().getIntExtra("page_id", 0);
        }
        
        setupButtons();
        setupGrid();
        setUploadPanelVisible(false);
        
        //Now we setup after we know what page we are loading
        actionPopup = createActionPopup();
        actionBarHomeButton.setOnClickListener(new DiscardClickListener(this));
    }

    public  void triggerPrimaryAction(){
    	cameraTabSelected = false;
    	primaryClickListener.onClick(addChildrenButton);
    }

    @Override
    protected void initPage(){
        pushCurrentUser();
    	
        // Initialize the javascript.
        if (pageId == 0) {
            // pageId 0 calls init() with no argument; otherwise the id is passed as a number.
            runJavascript("tapestry.newObs.init()");
        } else {
	        runJavascript("tapestry.newObs.init("+pageId+")");
	    }
        
	    // Opens the children tab after init, as if the user had tapped it.
	    triggerPrimaryAction();
    }

    @Override
    protected void addJsBridge(){
        webView.addJavascriptInterface(this, "native");
    }

    protected void setupButtons() {
        bottomBar.setVisibility(View.GONE);
        tabBarShadow.setVisibility(View.INVISIBLE);
	    
	    //link js to page actions
	    primaryClickListener = new ChildrenTabClickListener(this);
        addChildrenButton.setOnClickListener(primaryClickListener);

        // With assessments disabled the holder is hidden and the button gets no listener.
        if (userSession.assessmentsDisabled()) {
            assessmentsHolder.setVisibility(View.GONE);
        } else {
            AssessmentsTabClickListener assessmentsList = new AssessmentsTabClickListener(this);
            assessmentsButton.setOnClickListener(assessmentsList);
        }

        secondaryClickListener = new ObservationsTabClickListener(this);
        observationsButton.setOnClickListener(secondaryClickListener);

	    //take a picture
	    CameraTabClickListener cameraTabListener = new CameraTabClickListener(this);
        cameraButton.setOnClickListener(cameraTabListener);

	}

    /**
     * Records the clicked button in selectedTab and centres tabBarArrow over the button's parent,
     * using that parent's frame in its own parent's coordinates.
     */
    protected void moveTabBarArrow(View clickedButton, boolean removePrevious) {
        //find the center of the clicked button
        selectedTab = clickedButton;
        View parent = (View)clickedButton.getParent();
        tabBarArrow.setVisibility(View.VISIBLE);

        RectF parentFrame = new RectF(parent.getLeft(), parent.getTop(), parent.getRight(), parent.getBottom());

        //center triangle on clicked button
        float arrowDestinationX = parentFrame.centerX() - (tabBarArrow.getWidth()/2);

        //animate move
        ObjectAnimator moveArrow = ObjectAnimator.ofFloat(tabBarArrow, "translationX", arrowDestinationX);

        // No duration is set, so the default 300 ms applies. A play time of 1000 ms is past the
        // end, which places the arrow at its destination at once without the animator being
        // started.
        moveArrow.setCurrentPlayTime(1000);
    }

    private void setupGrid() {
        ExpandableHeightGridView gridView = (ExpandableHeightGridView) findViewById(R.id.gridView);
        mediaAdapter = new MediaAdapter(this,100,100);
        gridView.setAdapter(mediaAdapter);
        gridView.setExpanded(true);
        gridView.setColumnWidth(100);
    }
    
    private void setUploadPanelVisible(boolean uploading){
    	// The spinner and the upload container are always shown one at a time.
    	if(uploading){
    		webViewSpinner.setVisibility(View.GONE);
    		mediaUploadingContainer.setVisibility(View.VISIBLE);
    	}else{
    		webViewSpinner.setVisibility(View.VISIBLE);
    		mediaUploadingContainer.setVisibility(View.GONE);
    	}
    }

    /**
     * Shows list of options available to user as a dropdown from the actionbar submit button
     */
    protected PopupWindow createActionPopup() {
    	
    	
    	// Labels must match the strings compared in onItemClick. Editing (pageId != 0) offers only
    	// "Update Now". A new observation offers "Save", plus "Publish" when assessments are
    	// enabled and publishing is allowed, or only "Publish" when assessments are disabled and
    	// publishing is allowed.
    	String[] names = {"Save"};//default
    	
    	if(pageId != 0){
    		//updating the observation
    		names = new String[] {"Update Now"};
    	}else{//creating the observation
	    	if(userSession.assessmentsDisabled()){
				if (userSession.publishingEnabled()) {
					names = new String[] { "Publish" };
				}else{
					names = new String[] { "Save" };
				}
			}else{
				if (userSession.publishingEnabled()) {
					names = new String[] { "Save","Publish" };
				}else{
					names = new String[] { "Save" };
				}
			}
    	}
    	
    	
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.customactionbarlistitem, R.id.custom_actionbar_itemtext,names);

        ListView list = new ListView(this);
        
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        int width = 300;
        // The popup is as tall as its items; the width is a fixed 300 pixels.
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;

        PopupWindow window = new PopupWindow(this);
        window.setFocusable(true);
        window.setWidth(width);
        window.setHeight(height);

        window.setContentView(list);

        return window;
    }

    /**
     * UploadProgressTracker reads uploadedBytes and totalBytes from this queue.
     */
    public UploadQueue uploader = new UploadQueue(this);

    /**
     * Cancel editing
     */
    
    final void confirmDiscard(){
        //pressing back during an upload cancels it
        if(isUploading){
        	// Back during an upload leaves the uploading view and resets the queue without asking
        	// for confirmation.
        	setSubmitting(false);
            uploader.reset();
    	}else{
	    	//locate all the strings we'll need for show/hide logic
	    	int titleString;
	    	int msgString;
	    	int yesString;
	    	int noString;
	
	    	// The dialog wording differs between editing an existing observation and discarding a
	    	// new one.
	    	if(pageId != 0) {
	    		titleString = R.string.ALERT_TITLE_EDIT_DISCARD_OBSERVATION;
	    		msgString = R.string.ALERT_MSG_EDIT_DISCARD_OBSERVATION;
	    		yesString = R.string.ALERT_YES_EDIT_DISCARD_OBSERVATION;
	    		noString = R.string.ALERT_NO_EDIT_DISCARD_OBSERVATION;
	    	}else{
	    		titleString = R.string.ALERT_TITLE_DISCARD_OBSERVATION;
	    		msgString = R.string.ALERT_MSG_DISCARD_OBSERVATION;
	    		yesString = R.string.ALERT_YES_DISCARD_OBSERVATION;
	    		noString = R.string.ALERT_NO_DISCARD_OBSERVATION;
	    	}
	
	    	//check with the user that they'd like to discard their Observation
	    	AlertDialog.Builder dialog = new AlertDialog.Builder(this);
	    	dialog.setTitle(titleString)
	    	.setMessage(msgString)
	    	.setCancelable(false);
	    	dialog.setPositiveButton(yesString, new ResetObservationListener(this));
	    	dialog.setNegativeButton(noString,new DismissListener(this));
	    	AlertDialog alert = dialog.create();
	    	alert.show();
    	}
    }

    protected File createMediaFile(String extension) {
        // determine whether storing locally would violate the user's data plan
        Boolean storeMediaOnDevice = UserSession.getInstance().storesMediaOnDevice();
        return createMediaFile(extension,storeMediaOnDevice);
    }

    protected File createInternalMediaFile(String extension) {
        return createMediaFile(extension,false);
    }

    protected File createMediaFile(String extension, Boolean storeMediaOnDevice) {

        // get the storage path
        File mediaStorageDir;//two choices of place to store, depending on user data plan preferences
        if (storeMediaOnDevice) {
	        mediaStorageDir = getPictureStorageDir();
        } else {
	        mediaStorageDir = getDeleteAfterUploadDir();
        }


        // create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // Returns null if the directory cannot be made. takePhotoButton and takeVideoButton
            // then get a NullPointerException from delete(), which their catch turns into a toast.
            if (!mediaStorageDir.mkdirs()) {
               Crashlytics.log(Log.ERROR, "Tapestry", "failed to create media storage directory "+mediaStorageDir);
               return null;
            }
        }

        // create a media file name
        while (true) {
            // Retries with a new random 32-hex-character name until one does not exist yet, e.g.
            // "TAPESTRY-<32 hex>.jpg", so an existing file is never returned.
            String guid = UUID.randomUUID().toString().replaceAll("-", "");
            String nameAndPath = mediaStorageDir.getPath() + File.separator + "TAPESTRY-" + guid + extension;
            File mediaFile = new File(nameAndPath);

            if (!mediaFile.exists()) {
                return mediaFile;
            }
        }
    }

    private File getPictureStorageDir() {
        File picturesDirectory;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // When external storage is not mounted, kept media falls back to the app's private
            // FilesToKeep folder.
            picturesDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tapestry");
        }else{
        	picturesDirectory = new File(getFilesDir(), "FilesToKeep");
        }

        return picturesDirectory;
    }



    protected File getDeleteAfterUploadDir(){
        File directory;

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // App-specific external folder when mounted, else internal storage;
            // deleteUploadTempFiles removes either one.
            directory = new File(getExternalFilesDir(null), "DeleteAfterUploading");
        } else {
            directory = new File(getFilesDir(), "DeleteAfterUploading");
        }

        return directory;
    }
    
    public void setSubmitting(boolean value){
    	// isUploading also decides what Back does in confirmDiscard.
    	isUploading = value;
    	
    	if (isUploading) {
        	showUploadingState();
        } else {
        	showEditingState();
        }
    }
    
    private void showUploadingState(){
    	webView.setVisibility(View.GONE);
        cameraTabScrollView.setVisibility(View.GONE);
        tabBarArrow.setVisibility(View.GONE);
        tabBar.setVisibility(View.GONE);
        tabBarShadow.setVisibility(View.INVISIBLE);
        mainViewShadow.setVisibility(View.VISIBLE);
        actionBarPlusButton.setVisibility(View.GONE);
        actionBarOverflowButton.setVisibility(View.GONE);
        actionBarSubmitContainer.setVisibility(View.GONE);
        
        setUploadPanelVisible(true);
        
        progressTracker.startProgressTicker();

        showUploadingMessage();
    }
    
    private void showEditingState(){
    	 progressTracker.stopProgressTicker();
    	 // When cameraTabSelected is true only the camera strip is shown and webView keeps its
    	 // current visibility.
    	 if(cameraTabSelected){//cameraTabSelected == true
         	cameraTabScrollView.setVisibility(View.VISIBLE);
         } else {//cameraTabSelected == false
         	webView.setVisibility(View.VISIBLE);
         	cameraTabScrollView.setVisibility(View.GONE);
         }
    	 tabBar.setVisibility(View.VISIBLE);
         tabBarShadow.setVisibility(View.VISIBLE);
         mainViewShadow.setVisibility(View.INVISIBLE);
         actionBarSubmitContainer.setVisibility(View.VISIBLE);
         
         setUploadPanelVisible(false);
    }

    /**
     * Choosing media buttons
     */
    
    public void choosePictureFromLibraryButton(View view) {
        AlertDialog.Builder otherPictureSourceDialog = new AlertDialog.Builder(this);
        otherPictureSourceDialog
        .setTitle("Select Images")
        .setMessage("Select multiple images through the gallery, or alternatively, select an image from another source.")
        .setPositiveButton("Use Gallery", new UseGalleryClickListener(this))
        .setNegativeButton("Other...  ", new OtherSourceClickListener(this))
        .setIcon(android.R.drawable.ic_dialog_alert)
        .show();
    }
    
    public void setMediaCount(long value){
    	mediaCountView.setText(value+"");
    }
    
    //the popup action window #ActionSheet
    private PopupWindow actionPopup;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// The Handler is created on the main thread, so both runnables run there, 100 ms and 500
    	// ms after the change.
    	Handler delayer = new Handler();
    	delayer.postDelayed(new ConfigChangedRunnable(this), 100);
    	delayer.postDelayed(new ConfigChangedRunnable(this), 500);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // close the action sheet popups
        actionPopup.dismiss();

        // The item layout's text view is found by the tag "text".
        TextView label = (TextView) view.findViewWithTag("text");
        String name = label.getText().toString();
        // With assessments disabled a new observation's popup has a single entry, so the chosen
        // label is not read: the message matches that entry, 'publish' when publishingEnabled()
        // and 'save' otherwise. Labels are compared otherwise, and editing offers "Update Now".
        if(userSession.assessmentsDisabled() && pageId == 0){
	    	if (userSession.publishingEnabled()) {
	    		// setSubmitting(true) comes first so the uploading view and progress ticker are
	    		// running before the page replies with its submission data.
	    		setSubmitting(true);
	    		runJavascript("telocasta.receiveMessage('request_submission_data','publish')");
			}else{
				setSubmitting(true);
	    		runJavascript("telocasta.receiveMessage('request_submission_data','save')");
			}
        }else{
	        if (name.equals("Publish")) {
	        	setSubmitting(true);
	    		runJavascript("telocasta.receiveMessage('request_submission_data','publish')");
	        } else if (name.equals("Save")) {
	        	setSubmitting(true);
	    		runJavascript("telocasta.receiveMessage('request_submission_data','save')");
	        }else if (name.equals("Update Now")) {
	        	setSubmitting(true);
	    		runJavascript("telocasta.receiveMessage('request_submission_data','update')");
	        }
        }
    }

    /**
     * Finishes now, or once the activity is resumed if it is currently paused
     */
    public void finishWhenActive() {
        // inBackground comes from the superclass. While paused the finish is deferred, and onResume
        // performs it after handleResumeLock.
        if (inBackground) {
            finishPendingOnResume = true;
        } else {
            finishPendingOnResume = false;
            finishWithoutLock();
        }
    }

    public void takePhotoButton(View view) {
        File imageTempFile;
        try
        {
        	imageTempFile = createMediaFile(".jpg");
            imageTempFile.delete();
        }
        catch (Exception e)
        {
            Log.v("Tapestry", "Can't create file to take picture!");
            Toast.makeText(EditObservation.this, "Please check your SD card! Image capture is available!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The camera writes to pendingUri and returns no path, so handlePhotoCaptured relies on
        // the lastUrl saved here.
        lastUrl = imageTempFile.getAbsolutePath();
        TapestryLog.info("chooseMediaIntentImageUrl url = " + lastUrl);

        //this should never happen, but sanity check anyway
        if (lastUrl == null) {
            TapestryLog.error("choose media intent url is null");
        }
        
        clearForeground();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        pendingUri = Uri.fromFile(imageTempFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        startActivityForResult(intent, 1);
    }

    public ArrayList<MediaItem> getMediaList() {
        return mediaList;
    }
    
    public void setGridVisible(boolean value){
    	
    	if(value==true){
    		gridContainer.setVisibility(View.VISIBLE);
    	}else{
    		gridContainer.setVisibility(View.GONE);
    	}
    }

    public void takeVideoButton(View view) {

        File videoTempFile;
        try
        {
        	videoTempFile = createMediaFile(".mp4");
        	videoTempFile.delete();

        }
        catch (Exception e)
        {
            Log.v("Tapestry", "Can't create file to take video!");
            Toast.makeText(EditObservation.this, "Please check your SD card! Video capture is available!", Toast.LENGTH_SHORT).show();
            return;
        }

        lastUrl = videoTempFile.getAbsolutePath();
        TapestryLog.info("chooseMediaIntentImageUrl url = " + lastUrl);

        //this should never happen, but sanity check anyway
        if (lastUrl == null) {
            TapestryLog.error("choose media intent url is null");
        }
        
        clearForeground();

        Intent takeVideoIntent = new Intent(this, TakeVideoActivity.class);
        pendingUri = Uri.fromFile(videoTempFile);
        takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        // Request code 2 routes to handleVideoResult, which takes the path from the returned
        // intent rather than from lastUrl.
        startActivityForResult(takeVideoIntent, 2);
    }
    

    public void setStatusText(String text){
    	runOnUiThread(new StatusTextRunnable(this, text));
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Back is always consumed here, so leaving the screen goes through confirmDiscard.
                confirmDiscard();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private boolean finishPendingOnResume = false;
    
    
    @Override
    protected void onResume() {
        super.onResume();
		Crashlytics.log(Log.INFO, "Tapestry-EditObservation", "onResume called");

        handleResumeLock();

        uploader.resumeAfterUnlock();

        if(finishPendingOnResume){
            finishWithoutLock();
        }

        if(!active){
            pushCurrentUser();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        TapestryLog.info("requestCode = " + requestCode + " resultCode = " + resultCode);

        // Only RESULT_OK is handled; cancelled captures and pickers do nothing. Request codes: 1
        // photo, 2 video, 3 assessments, galleryRequestCode gallery, 10245 other source.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case 1: // photo taken
                    handlePhotoCaptured();
                    break;

                case 2: // video taken
                    handleVideoResult(intent);
                    break;

                case galleryRequestCode:
                    handleGalleryPick(intent);
                    break;

                case 10245: // image chosen from another source
                	handleImagePicked(intent);
                    break;
                    
                case 3: // assessments edited
                    handleAssessmentResult(intent);
                	break;
            }
        }
    }

    private void handleAssessmentResult(Intent intent) {
    	Crashlytics.log(Log.INFO, "Tapestry-EditObservation", "Finished editing assessment "+intent.getStringExtra("dataAsJSON"));
    					
    	// The JSON is placed inside a single-quoted JavaScript string literal, so it reaches the
    	// page as a string.
    	runJavascript("tapestry.newObs.updateAssessments('"+intent.getStringExtra("dataAsJSON")+"')");
    	
    }
    
    private void handleImagePicked(Intent data){
    	if (data != null) {
		
    		Uri selectedMedia = data.getData();
    		lastUrl = selectedMedia != null ? getRealPathFromUri(selectedMedia) : null;
    		
    		// Three outcomes: a resolvable path is added only if the file exists, otherwise
    		// nothing happens; a content URI without a path is copied into a new media file first;
    		// a null URI shows the failure dialog.
    		if (lastUrl != null){
    			
    			File selectedImage = new File(lastUrl);
    			if(selectedImage.exists()){
    				addMediaFile(selectedImage);
    			}
    			
    		}else if (selectedMedia!=null){

    			
    			InputStream mediaStream = null;
    			try {
    				mediaStream = getContentResolver().openInputStream(selectedMedia);
    				
    				try
    				{
    					File newImage = createMediaFile(".jpg");
    					// copyStreamToFile closes mediaStream itself; a failed copy goes to the catch.
    					if (!copyStreamToFile(newImage, mediaStream)) {
    						throw new IOException("Could not copy the picked picture");
    					}
    					addMediaFile(newImage);
    					scanMediaFile(newImage);
    				}
    				catch (Exception e)
    				{
    					Crashlytics.log(Log.ERROR, "Tapestry-EditObservation", "Can't create file to save picture!");
    					Crashlytics.logException(e);
    					Toast.makeText(EditObservation.this, "Failed to save photo.", Toast.LENGTH_SHORT).show();
    				}
    				
    			} catch (FileNotFoundException e) {

    				Crashlytics.log(Log.ERROR, "Tapestry-EditObservation", "Could not convert the uri for the image into a file input stream.");
    				Crashlytics.logException(e);
    				
    			}
    		}else{//image doesn't exist.
    			
    			Crashlytics.log(Log.ERROR, "Tapestry-EditObservation", "Selected image does not exist.");
    			Exception missingFile = new Exception("File does not exist");
    			Crashlytics.getInstance().core.logException(missingFile);
    			new AlertDialog.Builder(EditObservation.this)
				.setTitle("Image Loading Failed")
				.setMessage("Unfortunately we couldn't load the selected image.")
				.setPositiveButton("OK", new DismissListener(this))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
    		}
    	}
    }

    /**
     * write content of stream to file
     * @param newFile
     * @param streamContent
     * @return false if reading, writing or closing the streams failed
     */
    private boolean copyStreamToFile(File newFile, InputStream streamContent) {
    	
    	// Returns false when reading, writing or closing fails; the errors are printed.
    	boolean success = true;
    	byte[] content = new byte[1024];
		FileOutputStream fileOutput = null;
		 
		try
		{
			fileOutput = new FileOutputStream(newFile);
			 
			int read = 0;
			// read() returns -1 at end of stream; each chunk is at most 1024 bytes and only the
			// bytes read are written.
			while ((read = streamContent.read(content)) != -1)
			{
				fileOutput.write(content, 0, read);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			success = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			success = false;
		}
		finally
		{
			try
			{
				streamContent.close();
				fileOutput.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				success = false;
			}
		}
		return success;
	}

    void handlePhotoCaptured() {
        //external media storage was mounted, so we were able to save a photo
        if (lastUrl != null) {

            File imageTempFile = new File(lastUrl);
            TapestryLog.info("Photo taken: " + lastUrl);

            addMediaFile(imageTempFile);
            scanMediaFile(imageTempFile);
        }
    }

    private void handleVideoResult(Intent data) {
        if (data != null) {

            pendingUri = data.getData();
            lastUrl = getRealPathFromUri(pendingUri);
            File videoTempFile = new File(lastUrl);
            TapestryLog.info("Video taken: " + lastUrl);

            // getBoolean returns false for a missing key, so no dialog is shown unless the flag is
            // present and true.
            Boolean maxLengthReached = data.getExtras().getBoolean("recordingWasStoppedBecauseItHitMaximumLength");
            if (maxLengthReached) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Recording stopped");
                dialog.setMessage("Sorry, Tapestry limits individual videos to about 3 minutes." +
                        " We've kept what you just recorded, and you can record another video straight away.");
                dialog.setCancelable(true);
                dialog.setNeutralButton("Continue", new DismissListener(this));
                AlertDialog alert = dialog.create();
                alert.show();
            }
            
            Boolean storeMediaOnDevice = UserSession.getInstance().storesMediaOnDevice();

            //is the video too large?
            long videoFileSize = videoTempFile.length();

            TapestryLog.info("Video size: " + String.valueOf(videoFileSize));
            
            // 104857600 bytes is 100 x 1024 x 1024, the 100 MB in the message. An empty file is
            // only logged and not added; only a video between 1 byte and that limit is passed on.
            if (videoFileSize == 0) {
                TapestryLog.info("Empty video file");
            } else if (videoFileSize > 104857600L) {
                TapestryLog.info("Video too large");
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("Video to large");
                String message = "Sorry, Tapestry can only cope with videos up to 100 MB.";
                if (storeMediaOnDevice) {
                    message += " A copy of the video has been stored in your gallery. Please edit it to make it shorter.";
                } else {
                    message += " Your setting prohibits saving video to this device, so unfortunately the video is now lost.";
                }
                dialog.setMessage(message);
                dialog.setCancelable(false);
                dialog.setNeutralButton("Continue", new DismissListener(this));
                AlertDialog alert = dialog.create();
                alert.show();
            } else {
                handler.post(new VideoReadyRunnable(this));
            }
        }
    }

    private boolean isVideoFile(String uri) {

    	// The comparison is case-sensitive, so ".MP4" is not treated as a video and goes through
    	// resizeImage.
    	String[] videoExtensions = { ".3gp", ".avi", ".mp4", ".mkv" };
    	String uriExtension = getFileExtension(uri);
    	boolean isVideo = false;

        for (int i=0;i<videoExtensions.length;i++) {
        	if (videoExtensions[i].equals(uriExtension)) {
        		isVideo = true;
        		break;
        	}
        }

		return isVideo;
	}

    private String getFileExtension(String uri) {

    	String uriExtension = "";

    	if (uri != null) {
        	// Example: "/a/clip.mp4?x=1" gives ".mp4" and a path with no period gives "". The last
        	// period anywhere counts, so "/a.b/c" gives ".b/c".
        	int lastPeriodIndex = uri.lastIndexOf(".");

        	if (lastPeriodIndex > -1) {
        		// get extension including the period
        		uriExtension = uri.substring(lastPeriodIndex);
        		// make sure no query string appended
        		int queryIndex = uriExtension.indexOf("?");
        		if (queryIndex > -1) {
        			uriExtension = uriExtension.substring(0, queryIndex);
        		}
        	}

    	} else {
			TapestryLog.error("URI cannot be null");
    	}

    	return uriExtension;
	}

    private void handleGalleryPick(Intent data) {

    	// all_path must be present; each entry is treated as a file path.
    	String [] all_path = data.getStringArrayExtra("all_path");

    	Boolean attachedImageTooLarge = false;
        Boolean mediaEmpty = false;
    	
    	for (String mediaPath : all_path) {
    		TapestryLog.info("User picked  " + mediaPath + " from gallery");

    		long mediaFileSize;

            //is the image too large to handle?
    		File mediaFile = new File(mediaPath);
    		mediaFileSize = mediaFile.length();
            // The same 100 x 1024 x 1024 byte limit as recorded videos. Oversized and empty files
            // are skipped, then reported after the loop with one dialog per kind however many
            // files were affected.
            if (mediaFileSize > 104857600L) {
                attachedImageTooLarge = true;
            } else if (mediaFileSize == 0) {
                mediaEmpty = true;
            } else {
                addMediaFile(mediaFile);
            }
    	}
    	if (attachedImageTooLarge == true) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(EditObservation.this);
            dialog.setTitle("One or more of your chosen pictures or videos was too large");
            dialog.setMessage("Sorry, Tapestry can only cope with media up to 100 MB.");
            dialog.setCancelable(false);
            dialog.setNeutralButton("Continue", new DismissListener(this));
            AlertDialog alert = dialog.create();
            alert.show();
        }
        if (mediaEmpty == true) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(EditObservation.this);
            dialog.setTitle("One or more of your chosen pictures or videos was empty");
            dialog.setMessage("Sorry, Tapestry can't add such files.");
            dialog.setCancelable(false);
            dialog.setNeutralButton("Continue", new DismissListener(this));
            AlertDialog alert = dialog.create();
            alert.show();
        }
	}

    /**
     * A path that exists on disk is returned as is; otherwise the URI is queried for MediaStore's
     * DATA column. Returns null when the query yields no cursor, no rows or no such column.
     */
    private synchronized String getRealPathFromUri(Uri contentUri) {
    	
    	String realPath = null;

    	File path = new File(contentUri.getPath());

    	if (path.exists()) {
    		realPath = path.getPath();
    	} else {
			// it is a content uri
    		String[] proj = { MediaStore.Images.Media.DATA };
    		Cursor cursor = EditObservation.this.getContentResolver().query(contentUri, proj, null, null, null);

    		if (cursor != null) {
    			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
    			if (column_index != -1 && cursor.moveToFirst()) {
    				realPath = cursor.getString(column_index);
    			}
    			cursor.close();
    		}
    	}
    	
    	return realPath;
    }


    /**
     * @param file
     * Tell the media scanner about the new file so that it is immediately available to the user.
     */
    private void scanMediaFile(File file) {
        // Only media kept on the device is added to the gallery.
        if (UserSession.getInstance().storesMediaOnDevice()) {
            MediaScannerConnection.scanFile(EditObservation.this,
                    new String[] { file.getAbsolutePath() }, null, null);
        }
    }

    private void addMediaFile(File rawImageFile) {

        String fileUri = rawImageFile.getAbsolutePath();

        // Videos keep their original file; images are replaced by the resized copy when one was
        // written.
        if (!isVideoFile(fileUri)) {
        	//resize the image ready for upload
            fileUri = resizeImage(fileUri);
        }

        MediaItem item = new MediaItem(fileUri);
        mediaAdapter.items.add(item);
        mediaAdapter.notifyDataSetChanged();
        runOnUiThread(new AddMediaRunnable(this,item));
    }

    //resizes and rotates an image if needed and returns the path of the result
    private String resizeImage(String rawImageUrl) {

    	BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(rawImageUrl, options);
        // decodeFile() only populates the Options object with data about the image

        //first check exif data, so that we can rotate at write time
        int orientation = 1; //1=default 6=right 3=inverted 8=left
        try {
            ExifInterface rawImage = new ExifInterface(rawImageUrl);
            // Only 3, 6 and 8 are mapped to a rotation. Other values give an identity matrix but
            // still take the decode and re-encode path below.
            orientation = rawImage.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException e) {
            TapestryLog.error("Error trying to get image EXIF: "+e.getMessage());
        }

        //next find a suitable sample size
        int height = options.outHeight;
        int width = options.outWidth;

        // Images within 1024 x 768 with orientation 1 are returned untouched. A small image with
        // any other orientation keeps sample size 1 and is rotated at full size.
        if (width > 1024 || height > 768) {
            float destWidth;
            float destHeight;

            if (height > width) {
                // Math.max(1024, 768) is always 1024.
                destWidth = Math.max(1024, 768);
                destHeight = ((float) width / height) * destWidth;
            } else {
                destHeight = Math.max(1024, 768);
                destWidth = ((float) height / width) * destHeight;
            }

            // Example: a 4000 x 3000 landscape image gives destHeight 1024 and destWidth 768.
            // ratioHeight is round(3000/1024) = 3 and ratioWidth is round(4000/768) = 5, so
            // inSampleSize is 3. The decoder rounds this down to a power of two and decodes at
            // 2000 x 1500.
            int ratioHeight = Math.round(height / destHeight);
            int ratioWidth = Math.round(width / destWidth);

            // Choose the smaller ratio as inSampleSize value
            options.inSampleSize = ratioHeight < ratioWidth ? ratioHeight : ratioWidth;
        } else if(orientation == 1){
            //no point in resizing or rotating this image
            //leave it alone
            return rawImageUrl;
        }

        // The second pass decodes the pixels at the chosen sample size.
        options.inJustDecodeBounds = false;

        // decode a sampled down bitmap into system memory
        Bitmap sampledBitmap = BitmapFactory.decodeFile(rawImageUrl, options);

        //rotate the image, if required
        if(orientation != 1){
            Matrix mat = new Matrix();
            if(orientation == 6){
                mat.preRotate(90);
            }else if(orientation == 3){
                mat.preRotate(180);
            }else if(orientation == 8){
                mat.preRotate(270);
            }
            sampledBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0, sampledBitmap.getWidth(), sampledBitmap.getHeight(), mat, true);
        }

        // The copy always goes in the delete-after-upload folder, whatever the user's storage
        // setting, so deleteUploadTempFiles removes it.
        File resizedImageFile = createInternalMediaFile(".jpg");

        if(resizedImageFile==null) {
            Crashlytics.log(Log.ERROR, "Tapestry", "Unable to resize image, using original");
            return new File(rawImageUrl).getAbsolutePath();
        }

        // write the resized bitmap to the new file
        FileOutputStream outStream = null;
        try {
            outStream = new FileOutputStream(resizedImageFile);
            // Re-encoded as JPEG at quality 75 even when the image was only rotated.
            sampledBitmap.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
            outStream.flush();
            outStream.close();
        }
        catch (FileNotFoundException fnfe) {
            TapestryLog.error("Error trying to write resized and rotated image: "+fnfe.getMessage());
            // On any write failure the original path is used instead of the copy.
            return rawImageUrl;
        } catch (IOException e) {
            TapestryLog.error("Error trying to write resized and rotated image: "+e.getMessage());
            return rawImageUrl;
        }

        return resizedImageFile.getAbsolutePath();
    }
    
    private void showSlowUploadWarning(){
    	runOnUiThread(new SlowWarningRunnable(this));
    }
    
    private String getCurrentStatusText(){
    	return (String) uploadStatusView.getText();
    }
}
