/*
 * Loads the app's remote configuration and stores every parsed value in public fields that the
 * activity and its fragments read. The config load runs first as this task, and on success its
 * onPostExecute starts ThreatLoader and StormsLoader in parallel. Those inner tasks write into
 * this instance's fields: storm maps go into the shared maps list, and the threat values into
 * threatNumber and threatCopy. The activity is held weakly. It gets onDataFailure if the config or
 * threat load fails, and onDataLoaded only once the threat has succeeded and the storms task has
 * also finished.
 */
package com.elvator.hurricanes;

import com.elvator.hurricanes.models.Map;
import com.elvator.hurricanes.models.MarketApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager extends JSONLoader {
	/**
	 * Held weakly so a pending download does not keep a destroyed activity alive; each callback
	 * reads it and returns early or skips its call once it has been cleared.
	 */
	private WeakReference<MainActivity> activityRef;
	/**
	 * Kept so ThreatLoader can check whether the storms download has finished; it is assigned on
	 * the UI thread before either inner task can post a result, since both post on that same
	 * thread.
	 */
	private StormsLoader stormsLoader;
	/**
	 * Set only when the threat download succeeds; StormsLoader reads it to tell whether it is the
	 * last of the pair to finish.
	 */
	private boolean threatLoaded;
	
	//TESTING ONLY -- set to 0 for "off", non-zero for "on"
	public static final int testing = 0;
	
	public DataManager(MainActivity activity) {
		activityRef = new WeakReference<MainActivity>(activity);
	}
	
	public String station;
	public String dfpAdUnitId;
	public String threatUrl;
	public String stormsUrl;
	public String crittercism;
	
	public String analyticsAppId;
	public String analyticsCorpId;
	
	public String imageShare;
	public String facebookUrl;
	public String twitterUrl;
	
	public String livewireUrl;
	public String newsContactAddress;
	
	public String prerollVideo;
	
	public JSONArray prepArr;
	public String prepArticlesUrl;
	public String prepArticlesTitle = "Headlines";
	public String prepSlideshowsUrl;
	public String prepSlideshowsTitle = "Slideshows";
	public String prepVideosUrl;
	public String prepVideosTitle = "Videos";
	
	public JSONArray newsArr;
	public String newsArticlesUrl;
	public String newsSlideshowsUrl;
	public String newsVideosUrl;
	
	public String share;
	public String ulocalAddress;
	public String iRad;
	public String mobilewapUrl;

	public int threatNumber;
	public String threatCopy;
	public List<Map> maps = new ArrayList<Map>(20);
	/**
	 * True when the storms response held at least one entry; ForecastFragment uses it to show the
	 * threat meter out of season.
	 */
	public boolean hasStorms = false;
	
	public int firstJsonMapIndex = 1; // position in maps right after the inserted storm maps
	
	public String newsEmailUrl;
	public String newsLetter;
	public List<TwitterAccount> twitterAccounts = new ArrayList<TwitterAccount>(10);
	public MarketApp[] marketApps;
	
	public List<MainActivity.RadioData> newsNavData = new ArrayList<MainActivity.RadioData>(4);
	public List<MainActivity.RadioData> prepNavData = new ArrayList<MainActivity.RadioData>(2);

	@Override
	public void parseResponse(final String json) throws JSONException {	
		final JSONArray top = new JSONArray(json);
		final JSONObject first = top.getJSONObject(0);
		
		station = first.getString("station");
		dfpAdUnitId = first.getString("dfpAdUnitIdPrefix");
		threatUrl = first.getString("threat_meter");
		livewireUrl = first.getString("livewire");
		stormsUrl = first.getString("storms");
		crittercism = first.getString("crittercism_droid");
		analyticsAppId = first.getString("googleAnalyticsNewAppID");
		analyticsCorpId = first.getString("googleAnalyticsCorpID");
		imageShare = first.getString("share");
		newsContactAddress = first.getString("news_contactus");
		newsEmailUrl = first.getString("news_email");
		newsLetter = first.getString("newsletter");
		facebookUrl = first.getString("facebook");
		twitterUrl = first.getString("twitterlist");
		ulocalAddress = first.getString("ulocal");
		mobilewapUrl = first.getString("mobilewap");
		prerollVideo = first.getString("preroll_video");
		share = first.getString("share");
		iRad = first.getString("irad");
		
		prepArr = first.getJSONArray("android_prepare");
		// Each entry is checked for the three keys in this order, and only the first match is
		// taken; a later entry with the same key overwrites an earlier one.
		for(int i = 0; i < prepArr.length(); i++) {
			JSONObject cur = prepArr.getJSONObject(i);
			if(cur.has("prepare_articles")) {
				prepArticlesUrl = cur.getString("prepare_articles");
			} else if(cur.has("prepare_slideshows")) {
				prepSlideshowsUrl = cur.getString("prepare_slideshows");
			} else if(cur.has("prepare_videos")) {
				prepVideosUrl = cur.getString("prepare_videos");
			}
		}
		
		newsArr = first.getJSONArray("android_news");
		
		for(int i = 0; i < newsArr.length(); i++) {
			JSONObject cur = newsArr.getJSONObject(i);
			if(cur.has("news_articles")) {
				newsArticlesUrl = cur.getString("news_articles");
			} else if(cur.has("news_slideshows")) {
				newsSlideshowsUrl = cur.getString("news_slideshows");
			} else if(cur.has("news_videos")) {
				newsVideosUrl = cur.getString("news_videos");
			}
		}
		
		final JSONArray mapsArr = first.getJSONArray("maps");
		// Maps keep their config order, so the first one stays at index 0 when storm maps are
		// later inserted behind it.
		for (int i = 0; i < mapsArr.length(); i++) {
			JSONObject cur = mapsArr.getJSONObject(i);
			maps.add(new Map(cur.getString("title"), cur.getString("url"), 640));
		}
		
		final JSONArray twitterArr = first.getJSONArray("twitter");
		for(int i = 0; i < twitterArr.length(); i++) {
			final JSONObject iObj = twitterArr.getJSONObject(i);
			twitterAccounts.add(new TwitterAccount(iObj.getString("screen_name"),iObj.getString("name")));
		}
		
		final JSONArray appArr = first.getJSONArray("android");
		// Sized to the array so slot j holds the app from entry j; ForecastFragment's download
		// button uses slot 0.
		marketApps = new MarketApp[appArr.length()];

		for(int j = 0; j < appArr.length(); j++) {
			final JSONObject jObj = appArr.getJSONObject(j);
			marketApps[j] = new MarketApp(jObj.getString("app_name"), jObj.getString("url"));
		}
	}
	
	@Override
	public void onPostExecute(Integer result) {
		MainActivity activity = activityRef.get();
		if(activity == null) return;
		
	    if(result == SUCCESS) {
	        ThreatLoader threatLoader = new ThreatLoader();
	        // Both loaders start together; whichever ends last tells the activity.
	        threatLoader.execute(threatUrl);
	        
	    	stormsLoader = new StormsLoader();
			stormsLoader.execute(stormsUrl);
	    } else {
	        activity.onDataFailure();
	    }
	}
	
	public class StormsLoader extends JSONLoader {
		@Override
		public void parseResponse(String json) throws JSONException {
			JSONArray stormsArr = new JSONArray(json);
			// Set before the loop, so an empty array leaves maps and firstJsonMapIndex unchanged.
			hasStorms = stormsArr.length() > 0;
			
			for(int i=0; i<stormsArr.length(); i++) {
				JSONObject stormObj = stormsArr.getJSONObject(i);
				// storm maps go right after the first map
				maps.add(1, new Map(stormObj.getString("title"), stormObj.getString("url"), 500));
				// Each insert at index 1 pushes earlier storm maps back, so storms appear in
				// reverse order. With maps [A, B] and storms s1, s2, the list becomes [A, s2, s1,
				// B] and this index goes from 1 to 3, pointing at B. An empty maps list makes
				// add(1, ...) throw, which ends as FAILURE.
				firstJsonMapIndex++;
			}
		}
		
		@Override
		public void onPostExecute(Integer result) {
			// A failure here is ignored; the activity is told if the threat has loaded already.
			MainActivity activity = activityRef.get();
			// If the threat task finished first, its status check saw this task still running and
			// made no call, so in that case this is the only call.
			if(threatLoaded && activity != null) {
				activity.onDataLoaded();
			}
		}
	}
	
	public class ThreatLoader extends JSONLoader {
		@Override 
		public void parseResponse(final String json) throws JSONException {
			final JSONArray threatAr = new JSONArray(json);
			final JSONObject threatObj = threatAr.getJSONObject(0);
			// optInt yields 0 when threat is absent or not a number, while a missing threatCopy
			// throws and fails the task.
			threatNumber = threatObj.optInt("threat");			
			threatCopy = threatObj.getString("threatCopy");
		}

        @Override
        public void onPostExecute(Integer result) {
        	MainActivity activity = activityRef.get();
    		if(activity == null) return;
    		
        	if(result == SUCCESS) {
				// Without blocking the UI thread, onDataLoaded waits for the storms task, so it
				// sees the storm maps and hasStorms; else the storms loader calls it when it ends.
				threatLoaded = true;
				// AsyncTask marks a task FINISHED only after its onPostExecute has run. So
				// FINISHED here means the storms callback has already run while threatLoaded was
				// false, and it made no call.
				if(stormsLoader.getStatus() == Status.FINISHED) {
					activity.onDataLoaded();
				}
	        } else {
	            // The storms task still completes, but with threatLoaded false it makes no call.
	            activity.onDataFailure();
	        }
        }
	}
}
