/*
 * Walks one launched app through every segment of the Social tab, checking each web page, mail,
 * market and browser intent against the served config. It also checks that the tab reopens the
 * last segment shown. The static activity field is set before the helpers run; tap clicks a view
 * and lets 100 ms of looper clock pass.
 */
package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	private static MainActivity activity;

	private static void tap(int id) throws InterruptedException {
		activity.findViewById(id).performClick();
		Station.run(100);
	}

	/**
	 * Robolectric removes each started intent as it returns it, so every call consumes exactly one
	 * intent, in start order.
	 */
	private static Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void eachSegmentShowsTheConfigAndTheTabReopensTheLastOne() throws Exception {
		try (Station station = new Station()) {
			activity = Station.launched();
			tap(R.id.social_btn);
			WebView twitter = (WebView) LaunchTest.shown(activity).getView();
			assertEquals("http://localhost:8765/pages/twitter.html", shadowOf(twitter).getLastLoadedUrl());
			tap(R.id.button22);
			WebView facebook = (WebView) LaunchTest.shown(activity).getView();
			assertEquals("http://localhost:8765/pages/facebook.html", shadowOf(facebook).getLastLoadedUrl());

			tap(R.id.button23);
			tap(R.id.ulocal_send);
			assertEquals("mailto:ulocal@localhost", started().getDataString());

			tap(R.id.button24);
			ListView apps = ((ListFragment) LaunchTest.shown(activity)).getListView();
			// Row 1 of the app list is the same config entry that ParsingTest reads as
			// marketApps[1], and clicking it opens that package's market page.
			assertEquals("WELV News", apps.getAdapter().getItem(1));
			apps.performItemClick(null, 1, 1);
			assertEquals("market://details?id=com.example.welv.news", started().getDataString());

			tap(R.id.button25);
			tap(R.id.contact_email);
			Intent email = started();
			// Email uses ACTION_SENDTO with a mailto URI, while the alert and newsletter buttons
			// start intents whose data is a page URL.
			assertEquals(Intent.ACTION_SENDTO, email.getAction());
			assertEquals("mailto:newsroom@localhost", email.getDataString());
			tap(R.id.contact_alerts);
			assertEquals("http://localhost:8765/pages/alerts.html", started().getDataString());
			tap(R.id.contact_newsletter);
			assertEquals("http://localhost:8765/pages/newsletter.html", started().getDataString());

			ContactFragment contact = (ContactFragment) LaunchTest.shown(activity);
			tap(R.id.forecast_btn);
			tap(R.id.social_btn);
			// After leaving for Forecast and coming back, the tab must show the same
			// ContactFragment instance, not a new first segment.
			assertSame(contact, LaunchTest.shown(activity));
		}
	}
}
