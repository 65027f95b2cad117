/*
 * Launches MainActivity through Station and waits until the list has more than three children. It
 * then runs three more seconds, prints the visible text and content descriptions of the window's
 * view tree depth-first, and renders the decor view into a PNG.
 */
package com.elvator.hurricanes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (not part of the test run): launches MainActivity against the station stand-in
 * that ./start serves, waits for the loaders, prints what the screen shows and saves
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		MainActivity activity = Station.launched();
		// More than three laid-out children means rows beyond the first few have arrived.
		Station.waitFor(() -> ((ListView) activity.findViewById(android.R.id.list)).getChildCount() > 3);
		Station.run(3000);
		View screen = activity.getWindow().getDecorView();
		System.out.println("The screen shows:");
		print(screen);
		// Sized by the decor view; with the qualifiers w360dp-h640dp-xhdpi (2x density) a
		// full-screen decor gives 720 by 1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must exist relative to the working directory, or opening the stream
		// throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/screen.png");
	}

	private static void print(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text wins over a content description; a TextView with empty text falls back to its
		// description.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view.getContentDescription() != null) {
			System.out.println("  [" + view.getContentDescription() + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
