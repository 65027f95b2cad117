package com.elvator.hurricanes;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;

/**
 * Shows the station's DFP ads for one activity: a banner in the frame its callers name, loaded
 * again on each refresh, and the interstitial.
 */
public class AdManager {
	private final Activity activity;
	private PublisherAdView banner;
	private String adUnitId;

	public AdManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Puts the banner for the unit in the frame and loads an ad; the banner is made once and kept
	 * while the unit stays the same.
	 */
	public void refreshAd(ViewGroup frame, String adUnitId) {
		// The ads library lets a view's unit be set only once, so a changed unit gets a new view,
		// and the old one is destroyed first.
		if (banner == null || !adUnitId.equals(this.adUnitId)) {
			if (banner != null) {
				banner.destroy();
			}
			banner = new PublisherAdView(activity);
			banner.setAdUnitId(adUnitId);
			banner.setAdSizes(AdSize.BANNER);
			this.adUnitId = adUnitId;
		}
		// A view that has a parent can't be added to another one, so it is detached first. The
		// frame is emptied so that it holds only the banner.
		if (banner.getParent() != frame) {
			if (banner.getParent() != null) {
				((ViewGroup) banner.getParent()).removeView(banner);
			}
			frame.removeAllViews();
			frame.addView(banner);
		}
		refreshAd();
	}

	/** Loads an ad again into the last frame, for the last unit. */
	public void refreshAd() {
		// Call only after refreshAd(frame, unit) has made the banner. Resuming undoes the pause
		// from stop() before the load.
		banner.resume();
		banner.loadAd(new PublisherAdRequest.Builder().build());
	}

	/** Loads an interstitial for the last unit and shows it once it has loaded. */
	public void refreshInterstitial() {
		final PublisherInterstitialAd interstitial = new PublisherInterstitialAd(activity);
		// This is the banner's last unit, which stays null until refreshAd(frame, unit) has run.
		interstitial.setAdUnitId(adUnitId);
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				interstitial.show();
			}
		});
		interstitial.loadAd(new PublisherAdRequest.Builder().build());
	}

	/** Pauses the banner while the activity is stopped; the next refreshAd resumes it. */
	public void stop() {
		if (banner != null) {
			banner.pause();
		}
	}
}
