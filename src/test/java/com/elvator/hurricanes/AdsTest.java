/*
 * Robolectric tests that count ad loads from the log lines the ads library writes under the Ads
 * tag. One test checks that a tab tap loads the same banner once more. The other checks that an
 * interstitial appears only from the second launch on.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/** The ads library logs each load: a new request, or one kept while another is under way. */
	static long adLoads() {
		// The count covers the whole test's log, so each test takes a count just before an action
		// and compares against it.
		return ShadowLog.getLogsForTag("Ads").stream().filter(l -> l.msg.matches(
				"(Starting ad request|Loading already in progress|Aborting last ad request).*")).count();
	}

	@Test
	public void bannerForTheConfigUnitLoadsAgainOnEachTab() throws Exception {
		try (Station station = new Station()) {
			MainActivity activity = Station.launched();
			ViewGroup frame = (ViewGroup) activity.findViewById(R.id.ad_frame);
			View banner = frame.getChildAt(0);
			// The banner's unit must be the one the station's config names.
			assertEquals("/6499/example/hurricanes", ((PublisherAdView) banner).getAdUnitId());
			long loads = adLoads();
			activity.findViewById(R.id.news_btn).performClick();
			// One more load, the same view object and a single child show that refreshAd reused
			// the banner instead of adding another.
			assertEquals(loads + 1, adLoads());
			assertSame(banner, frame.getChildAt(0));
			assertEquals(1, frame.getChildCount());
		}
	}

	@Test
	public void interstitialAfterTheScreenFromTheSecondLaunchOn() throws Exception {
		try (Station station = new Station()) {
			Station.launched();
			long firstLaunch = adLoads();
			Station.run(7000);
			// No new load after 7000 ms shows that the first launch requests no interstitial.
			assertEquals(firstLaunch, adLoads());
			Station.launched();
			long secondLaunch = adLoads();
			// Waits until a load beyond the second launch's count appears.
			Station.waitFor(() -> adLoads() > secondLaunch);
		}
	}
}
