package com.elvator.hurricanes;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsForecast() throws Exception {
		try (Station station = new Station()) {
			final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			Station.waitFor(() -> activity.findViewById(R.id.main).getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());
		}
	}
}
