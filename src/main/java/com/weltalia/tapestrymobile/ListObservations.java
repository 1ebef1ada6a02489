/*
 * Shows the observation list, which the web page renders, and wires native chrome around it: a
 * search view, an overflow menu popup, a plus button for new observations and pull-to-refresh.
 * initPage starts the page, and an unlocked resume restarts it with or without the current search.
 * The page reports back through the native bridge: finishedLoadingObsList ends the refresh spinner
 * and viewPage opens an observation. Menu choices are dispatched by their label text, and each
 * launch calls clearForeground before startActivity.
 */
package com.weltalia.tapestrymobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ListObservations extends TapestryActivity implements AdapterView.OnItemClickListener {

    PopupWindow menuPopup;
    /**
     * The query sent with the list reload on resume. While it is null, onResume reloads without a
     * search.
     */
    String searchString;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSearchView();
        // Built once here and rebuilt on each unlocked resume. This activity is the list's item
        // listener, so menu choices arrive in onItemClick.
        menuPopup = createMenuPopup();
        actionBarOverflowButton.setOnClickListener(new MenuClickListener(this));
        actionBarPlusButton.setOnClickListener(new NewObservationClickListener(this));
        // The attacher is kept in pullToRefresh, which stopRefreshing checks before completing a
        // refresh.
        pullToRefresh = PullToRefreshAttacher.get(this);
        ((PullToRefreshLayout) findViewById(R.id.ptr_layout)).setPullToRefreshAttacher(pullToRefresh, new PullToRefreshListener(this));
        actionBarHomeButton.setBackgroundResource(R.drawable.action_bar_home);
        actionBarNextButton.setVisibility(View.GONE);
        actionBarPrevButton.setVisibility(View.GONE);
        actionBarOverflowButton.setVisibility(View.VISIBLE);
        actionBarPlusButton.setVisibility(View.VISIBLE);
    }



    private void setupSearchView() {
        try {
            // The search button's icon can only be replaced through reflection.
            Field searchField = SearchView.class.getDeclaredField("mSearchButton");
            searchField.setAccessible(true);
            ImageView searchButton = (ImageView) searchField.get(searchView);
            searchButton.setImageResource(R.drawable.action_bar_search);
        }
        catch (Exception e) {
            // A failure only loses the custom icon; the listeners below are still attached.
            Crashlytics.log(Log.ERROR, "Tapestry-ListObservations", "Error using search button");
            Crashlytics.logException(e);
        }

        searchView.setOnCloseListener(new SearchCloseListener(this));
        searchView.setOnQueryTextListener(new SearchQueryListener(this));
    }

    protected PopupWindow createMenuPopup() {
        final String[] items;

        // Parents get no Switch User entry. These labels must match the strings that onItemClick
        // compares against.
        if (userSession.isParent()) {
            items = new String[] { "Log Out", "Settings" };
        }
        else {
            items = new String[] { "Log Out", "Switch User", "Settings" };
        }

        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, R.layout.customactionbarlistitem, R.id.custom_actionbar_itemtext, items);

        //If size of Popup needs to be changed, this is where to set the actual width and height
        ListView listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(ad);
        listView.setOnItemClickListener(this);

        PopupWindow popup = new PopupWindow(this);
        popup.setFocusable(true);
        // The width is in pixels, not density-independent units.
        popup.setWidth(300);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setContentView(listView);
        return popup;
    }

    public void newObservation() {
        Crashlytics.log(Log.INFO, "Tapestry-ListObservations", "New observation");

        Intent observationIntent = new Intent(this, EditObservation.class);
        clearForeground();
        startActivity(observationIntent);
    }

    final void loadObservations() {
        runJavascript("tapestry.obsList.init({forceRefresh: true});");
    }

    final void loadObservationsWithSearch() {
        org.json.simple.JSONObject params = new org.json.simple.JSONObject();
        // Same call as loadObservations with the search string added. json-simple serialises the
        // map to JSON text, so quotes in the query are escaped, for example
        // {"forceRefresh":true,"searchString":"park"}, with no fixed key order.
        params.put("forceRefresh", true);
        params.put("searchString", searchString);

        runJavascript("tapestry.obsList.init(" + params.toString() + ");");
    }

    @Override
    protected void initPage() {
        pushCurrentUser();
        runJavascript("tapestry.obsList.init({forceRefresh: true});");
    }

    @Override
    protected void addJsBridge() {
        webView.addJavascriptInterface(this, "native");
    }

    // Javascript bridge methods (get executed from javascript when triggered on web page)
    // Note: @Keep is required for obfuscation
    @Keep
    public void viewPage(int pageId) {
        Crashlytics.log(Log.INFO, "Tapestry-ListObservations", "Viewing page " + pageId);

        Intent editObservation = new Intent(this, ViewObservation.class);
        editObservation.putExtra("page_id", pageId);
        clearForeground();
        startActivity(editObservation);
    }

    // Note: @Keep is required for obfuscation
    @Keep
    public void finishedLoadingObsList() {
        stopRefreshing();
    }

    public void stopRefreshing() {
        if (pullToRefresh != null) {
            // Bridge methods run off the UI thread, so completing the refresh is posted to the UI
            // thread. It is skipped when pull-to-refresh was never attached.
            runOnUiThread(new RefreshCompleteRunnable(this));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        menuPopup.dismiss();
        // The label is found by its view tag, so the item layout must keep a TextView tagged text.
        // The popup is dismissed first, whatever the choice.
        TextView tv = (TextView)v.findViewWithTag("text");
        String choice = tv.getText().toString();

        if (choice.equals("Settings")) {
            clearForeground();
            startActivity(new Intent(this, ViewSettings.class));
        }
        else if (choice.equals("Log Out")) {
            logOut();
        }
        else if (choice.equals("Switch User")) {
            sendLockRequest();
            lockApp();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean locked = handleResumeLock();

        if (!locked) {
            // Rebuilt on every unlocked resume because the menu items depend on
            // userSession.isParent(), which can change after switching user.
            menuPopup = createMenuPopup();

            if (!active) {
                pushCurrentUser();
                // A search entered before leaving is applied again on return.
                if (searchString != null)
                    loadObservationsWithSearch();
                else
                    loadObservations();
            }
        }
    }
}
