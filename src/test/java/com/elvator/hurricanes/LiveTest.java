/*
 * Tests the Live tab. Tapping its button twice still leaves the livewire page loaded, and the
 * banner loads again after 30 s. A link opens inside the WebView, and Back steps through the page
 * history before it finishes the activity.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
	@Test
	public void liveLoadsTheLivewirePageRefreshesItsAdAndBackGoesBackInItFirst() throws Exception {
		try (Station station = new Station()) {
			MainActivity activity = Station.launched();
			activity.findViewById(R.id.live_btn).performClick();
			// Tapped twice; everything below must still hold with the tab opened again.
			activity.findViewById(R.id.live_btn).performClick();
			Station.run(100);
			WebView web = (WebView) LaunchTest.shown(activity).getView();
			ShadowWebView page = shadowOf(web);
			String live = "http://localhost:8765/pages/live.html";
			assertEquals(live, page.getLastLoadedUrl());
			long loads = AdsTest.adLoads();
			Station.run(30000);
			assertEquals("the ad refreshes every 30 s", loads + 1, AdsTest.adLoads());

			// The shadow keeps no history of its own: each page is entered as it would load.
			page.pushEntryToHistory(live);
			String link = "http://localhost:8765/pages/radar.html";
			// True means the client handled the link itself by loading it in the same view.
			assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, link));
			assertEquals(link, page.getLastLoadedUrl());
			page.pushEntryToHistory(link);
			// Two history entries, so the first Back goes back to the live page.
			activity.onBackPressed();
			assertEquals(live, web.getUrl());
			assertFalse(activity.isFinishing());
			activity.onBackPressed();
			// One entry is left, so canGoBack is false and Back finishes the activity.
			assertTrue(activity.isFinishing());
		}
	}
}
