/*
 * Hosts the app's tabbed main screen. On each fresh start it shows a splash view while a
 * DataManager downloads JSON, and onDataLoaded then creates the analytics trackers, pushes URLs
 * and threat data into the reused fragments and reveals the main content. Nav radio buttons
 * (through MainNavListener) and the segmented social sub-tabs both swap fragments through
 * setFragment and refresh the ad frame through AdManager. The started flag gates dialogs, fragment
 * commits and data handling, and a SharedPreferences timestamp written in onStop is read in
 * onStart to clear the news and prepare lists after five minutes away. While Live is selected, a
 * handler loop records a page view and reloads the ad every 30 s.
 */
package com.elvator.hurricanes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.appboy.Appboy;
import com.crittercism.app.Crittercism;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.Picasso;
import com.elvator.hurricanes.models.Map;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Date;

public class MainActivity extends FragmentActivity {
	
	private static final String TAG = "Main.hurricanes";
	
	/**
	 * The fragment last passed to setFragment; setFragment returns early when asked for it again,
	 * so a repeated tab click does not replace the view.
	 */
	private Fragment currentFragment;
	/**
	 * The social sub-tab last chosen in the segmented group; the Social nav button reopens it, or
	 * the Twitter fragment when none has been chosen yet.
	 */
	private Fragment socialFragment;
	/**
	 * Every tab fragment is built once with the activity and reused on each switch, so state such
	 * as the media lists lasts across tab changes.
	 */
	private WebViewFragment liveFragment = new WebViewFragment();
	private WebViewFragment facebookFragment = new WebViewFragment();
	private WebViewFragment twitterFragment = new WebViewFragment();
	private TwitterAccountListFragment twitterAccountsFragment = new TwitterAccountListFragment();
	private ContactFragment contactFragment = new ContactFragment();
	private UlocalFragment ulocalFragment = new UlocalFragment();
	private MoreMobileFragment moreMobileFragment = new MoreMobileFragment();
	private ForecastFragment threatFragment = new ForecastFragment();
	private MediaListFragment newsFragment = new MediaListFragment();
	private MediaListFragment prepareFragment = new MediaListFragment();
	private MainNavListener mainNavListener = new MainNavListener();
	
	public AdManager adManager;
	public ViewGroup adFrame;
	public DataManager data;
	public SegmentedGroup group;
	
	private Tracker[] trackers;
	private RadioGroup nav;
	private boolean crittercismLoaded;
	private boolean started;
	/**
	 * Set by onActivityResult and cleared by the next onStart, which then skips the splash and the
	 * reload.
	 */
	private boolean resumingFromSub = false;
	
	private Context mApplicationContext;
	
	/**
	 * Holds the time of the last onStop and the first-launch flag.
	 */
	final String PREFS_NAME = "MyPrefsFile";
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the loaded JSON so onCreate can rebuild the DataManager without a download; when
		// data is null nothing is saved.
		if(data!=null){
			outState.putString("data", data.getJSON());
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		
		nav = ((RadioGroup) findViewById(R.id.nav));
		int count = nav.getChildCount();
		for (int i = 0; i < count; i++) {
			// Exact class match: only plain RadioButton children get the nav listener; other
			// children, RadioButton subclasses included, are skipped.
			if (nav.getChildAt(i).getClass() == RadioButton.class) {
				nav.getChildAt(i).setOnClickListener(mainNavListener);
			}
		}
		
		this.adManager = new AdManager(this);
		this.adFrame = (ViewGroup)findViewById(R.id.ad_frame);
		this.group = (SegmentedGroup)this.findViewById(R.id.segmented);
		mApplicationContext = getApplicationContext();
		this.group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				
				// Each sub-tab is recorded in socialFragment so the Social nav button returns to
				// it; the two web sub-tabs are reset before being shown.
				if (checkedId == R.id.button21) {
					MainActivity.this.trackPageView("Twitter_List");
					twitterFragment.reset();
					setFragment(twitterFragment);
					socialFragment = twitterFragment;
				} else if (checkedId == R.id.button22) {
					MainActivity.this.trackPageView("Social_Facebook");
					facebookFragment.reset();
					setFragment(facebookFragment);
					socialFragment = facebookFragment;
				} else if (checkedId == R.id.button23) {
					MainActivity.this.trackPageView("Social_u Local");
					setFragment(ulocalFragment);
					socialFragment = ulocalFragment;
				} else if (checkedId == R.id.button24) {
					MainActivity.this.trackPageView("Social_More Mobile");
					setFragment(moreMobileFragment);
					socialFragment = moreMobileFragment;
				} else if (checkedId == R.id.button25) {
					MainActivity.this.trackPageView("News_Contact Us");
					setFragment(contactFragment);
					socialFragment = contactFragment;
				}
				
				
				// Runs on every checked change, including an id that no branch above matches.
				adManager.refreshAd(adFrame, data.dfpAdUnitId);
			}
			
		});
		liveFragment.setManageSize(false);
		
		liveFragment.recordHits = true;
		
		// Rebuilds data from the JSON saved in onSaveInstanceState; if parsing throws, the error
		// is printed and data still refers to the new DataManager.
		if(savedInstanceState != null && savedInstanceState.getString("data") != null){
			data = new DataManager(this);
			try {
				data.parseResponse(savedInstanceState.getString("data"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
        
		Appboy.getInstance(mApplicationContext).openSession(this);
        
		// started gates alert dialogs, fragment commits and onDataLoaded until onStop clears it.
		started = true;
		if (resumingFromSub) {
			// returning from another activity: keep the already loaded data
			resumingFromSub = false;
		} else {
			findViewById(R.id.main).setVisibility(View.GONE);
			findViewById(R.id.splash).setVisibility(View.VISIBLE);
			// Offline, even with restored data, no load starts: the alert's Ok closes the app.
			if (isOnline()) {
				// Each fresh start downloads again; the splash stays up until onDataLoaded shows
				// the content or onDataFailure raises an alert.
				data = new DataManager(this);
				data.execute(getString(R.string.json_url));
			} else {
				alert("You must be connected to the internet to use this application.", true);
			}
			
			SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			// With no stored time the default 0 makes the gap huge, so the lists are cleared.
			// Example: stopped 3 minutes ago gives secs = 180, not above 300, so the news and
			// prepare lists are kept; after 6 minutes secs = 360 and both are emptied.
			Date myDate = new Date(mPrefs.getLong("time", 0));
			Date curDate = new Date();
			long diff = curDate.getTime()-myDate.getTime(); //result in millis
			long secs = diff/1000;
			if(secs>5*60) {
				newsFragment.mediaItems.clear();
				newsFragment.setListAdapter(null);
				
				prepareFragment.mediaItems.clear();
				prepareFragment.setListAdapter(null);
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
        
		Appboy.getInstance(mApplicationContext).closeSession(this);
        
		adManager.stop();
		
		// The stamp the next onStart compares with the current time to decide whether the cached
		// lists are stale.
		Date currentDate = new Date(System.currentTimeMillis());
		
		SharedPreferences mPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor mPrefsEditor = mPrefs.edit();
        mPrefsEditor.putLong("time",currentDate.getTime());
        mPrefsEditor.commit();
		
		// Stops the Live refresh loop so it does not run while the activity is stopped.
		stopLiveFragmentUpdater();
		started = false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		resumingFromSub = true;
	}
	
	@Override
	public void onBackPressed() {
		// A WebViewFragment whose onBackPressed returns true consumes the press; otherwise, and
		// for any other fragment, the default back behaviour runs.
		if(currentFragment instanceof WebViewFragment){
			if(((WebViewFragment) currentFragment).onBackPressed()) 
				return;
			else
				super.onBackPressed();
		}
        else
        	super.onBackPressed();
	}
	
	/**
	 * True between onStart and onStop.
	 */
	public boolean isRunning(){
		return started;
	}

	/**
	 * Called when the DataManager has completed downloading and parsing JSON.
	 * Does nothing if the activity is not running.
	 */
	public void onDataLoaded(){
		if(!isRunning()){
			return;
		}
		
		// Crash reporting is initialized once per activity instance, on the first successful load.
		if(!crittercismLoaded){
			Crittercism.initialize(getApplicationContext(), data.crittercism);
			crittercismLoaded = true;
		}
		
		if(started){
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			// Two trackers are created on each load, one per property id, and trackPageView,
			// trackEvent and incrementAttribute send every hit to both.
			trackers = new Tracker[2];
			trackers[0] = analytics.newTracker(data.analyticsCorpId);
			trackers[1] = analytics.newTracker(data.analyticsAppId);
			
			// drop cached map images so the current ones are loaded
			for (int i = 0; i < data.maps.size(); i++) {
				Map m = data.maps.get(i);
				Picasso.with(getApplicationContext()).invalidate(m.url);
			}
			
			// Pushes the loaded values into the reused fragments before any of them is shown.
			threatFragment.setThreat(data.threatNumber, data.threatCopy);
			liveFragment.setUrl(data.livewireUrl);
			facebookFragment.setUrl(data.facebookUrl);
			twitterFragment.setUrl(data.twitterUrl);
			
			((RadioButton)findViewById(R.id.forecast_btn)).performClick();
			
			// The simulated Forecast click above goes through MainNavListener, so the threat
			// fragment is set and the ad refreshed before the main view replaces the splash.
			findViewById(R.id.main).setVisibility(View.VISIBLE);
			findViewById(R.id.splash).setVisibility(View.GONE);
			
			
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		    // The default true means the first launch writes false and shows no interstitial; each
		    // later load schedules one 6000 ms after the content appears.
		    if (settings.getBoolean("my_first_time", true)) {
		        // first launch: skip the interstitial
		        Log.d("Comments", "First time");
		     
		        settings.edit().putBoolean("my_first_time", false).commit();
		    }
		    else{
		    	Handler mHandler = new Handler();
				mHandler.postDelayed(new Runnable(){
					@Override
					public void run() {
						adManager.refreshInterstitial();
					}
				}, 6000);
		    }			
		}
	}
	
	/**
	 * Called if the DataManager fails to complete downloading and parsing JSON.
	 * Displays an alert to the user; its Ok closes the app.
	 */
	public void onDataFailure(){
		alert("Unable to retrieve data from the server.", true);
	}
	
	/**
	 * Simple method for tracking page views. Passes the given title as the
	 * "path" portion of the Analytics entry.
	 * 
	 * @param page
	 *            The path to the viewed page.
	 */
	public void trackPageView(String page) {

		// Before onDataLoaded trackers is null and page views are dropped. Example: page "News" is
		// sent to both trackers as screen "/Hurricane App_News_Android".
		if(trackers!=null){
			for (int i = 0; i < trackers.length; i++) {
				Tracker tracker = trackers[i];
				tracker.setScreenName("/Hurricane App_" + page + "_Android");
				tracker.send(new HitBuilders.ScreenViewBuilder().build());
			}
		}
	}

	/**
	 * Sends one event hit with the given category, action, label and value to each tracker;
	 * nothing is sent before the trackers exist.
	 */
	public void trackEvent(String categoryId, String actionId, String labelId, int value) {

		if(trackers!=null) {
			for(int i=0; i<trackers.length; i++) {
				Tracker t = trackers[i];
				t.send(new HitBuilders.EventBuilder()
			      .setCategory(categoryId)
			      .setAction(actionId)
			      .setLabel(labelId)
			      .setValue(value)
			      .build());
			}
		}
		
	}

	/**
	 * Sends a screen view carrying attr as custom dimension 1 to each tracker.
	 */
	public void incrementAttribute(String attr) {
		for(int i=0; i<trackers.length; i++) {
			Tracker t = trackers[i];
			t.send(new HitBuilders.ScreenViewBuilder()
	        .setCustomDimension(1, attr)
	        .build());
		}
	}
	
	/**
	 * Builds a one-button dialog but shows it only while the activity is started; with exit true,
	 * Ok also finishes the activity.
	 */
	public void alert(String text, final boolean exit){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if (exit) {
					finish();
				}
			}
		});

		AlertDialog alert = builder.create();
		if(isRunning()){
			alert.show();
		}
	}

	/**
	 * Checks if the device is online (connected to mobile data or wifi)
	 * 
	 * @return Whether or not the phone is currently online.
	 */
	private Boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();

		// getActiveNetworkInfo yields null when no network is active, which counts as offline.
		if (ni != null && ni.isConnected()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Switches to the given fragment, placing it in
	 * the current Activitys container for fragments (R.id.frag_holder). 
	 * 
	 * @param fragment The fragment to switch to.
	 */
	public void setFragment(Fragment fragment) {
		// Skipping the same fragment avoids a replace that would recreate its view.
		if(fragment == currentFragment)
			return;

		FragmentManager fragmentManager = getSupportFragmentManager();
		
		// popBackStack is asynchronous, so the count stays fixed during the loop and one pop is
		// queued per back stack entry.
		for(int i=0; i<fragmentManager.getBackStackEntryCount(); i++) {
			fragmentManager.popBackStack();
		}
		
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		fragmentTransaction.replace(R.id.frag_holder, fragment);

		// The replace is committed only while the activity is started; currentFragment is updated
		// in both cases.
		if(started)
			fragmentTransaction.commit();
		
		currentFragment = fragment;
	}
	
	/** DATA OBJECTS **/
	public static class RadioData {
		public String text;
		public Object tag;
		
		public RadioData(String text, Object tag){
			this.text = text;
			this.tag = tag;
		}
	}
	
	private Handler handler = new Handler();

	/**
	 * The task reschedules itself every 30000 ms. Each run records a LiveWire page view and
	 * reloads the ad until stopLiveFragmentUpdater removes it; starting it again restarts it.
	 */
	private Runnable liveUpdateTask = new Runnable() {
	    public void run() {
	        Log.v(TAG, "Ad refreshed for Live");
			
	        trackPageView("LiveWire_Index");
	        adManager.refreshAd(adFrame, data.dfpAdUnitId);
			handler.postDelayed(liveUpdateTask, 30000);	
	    }
	};
	
	private void startLiveFragmentUpdater(){
		// Removing first keeps at most one pending run, so repeated Live clicks restart the 30 s
		// wait rather than stacking loops.
		handler.removeCallbacks(liveUpdateTask);
		handler.postDelayed(liveUpdateTask, 30000);
	}
	
	private void stopLiveFragmentUpdater(){
		handler.removeCallbacks(liveUpdateTask);
	}
	
	private class MainNavListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
		
			// Any tab other than Live stops the refresh loop. The loop restarts each time Live is
			// clicked.
			if (v.getId() != R.id.live_btn) {
				stopLiveFragmentUpdater();
			}
			
			if (v.getId() == R.id.forecast_btn) {
				group.setVisibility(View.GONE);
				adManager.refreshAd(adFrame, data.dfpAdUnitId);
				trackPageView("Forecast");
				setFragment(threatFragment);
			} else if(v.getId() == R.id.live_btn){
				trackPageView("LiveWire_Index");
				startLiveFragmentUpdater();
				liveFragment.reset();
				setFragment(liveFragment);
				group.setVisibility(View.GONE);
				adManager.refreshAd(adFrame, data.dfpAdUnitId);
			}else if (v.getId() == R.id.news_btn) {
				group.setVisibility(View.GONE);
				adManager.refreshAd(adFrame, data.dfpAdUnitId);
				trackPageView("News");
				newsFragment.load(MediaListFragment.MediaFragmentType.NEWS, data, adManager);
				setFragment(newsFragment);
			}else if(v.getId() == R.id.social_btn){
				// Social shows the segmented group; page views for the social sub-tabs are
				// recorded by that group's listener, not here.
				group.setVisibility(View.VISIBLE);
				if(socialFragment!=null)
					setFragment(socialFragment);
				else
					setFragment(twitterFragment);
				adManager.refreshAd(adFrame, data.dfpAdUnitId);
			}else if(v.getId() == R.id.prepare_btn){
				group.setVisibility(View.GONE);
				adManager.refreshAd(adFrame, data.dfpAdUnitId);
				trackPageView("Prepare");
				prepareFragment.load(MediaListFragment.MediaFragmentType.PREPARE, data, adManager);
				setFragment(prepareFragment);
			}
		}
		
	}
	
}
