package com.elvator.hurricanes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an image and sets it on the ImageView unless cancelled. While it runs it stands as
 * the ImageView's tag, so whoever reuses the view can cancel it.
 */
public class BitmapLoader extends AsyncTask<String, Void, Bitmap> {
	private final ImageView imageView;

	public BitmapLoader(ImageView imageView) {
		this.imageView = imageView;
		// Tagging the view now marks it as taken before the download starts.
		imageView.setTag(this);
	}

	@Override
	protected Bitmap doInBackground(String... urls) {
		try {
			InputStream in = new URL(urls[0]).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// Any failure yields no bitmap, so the view keeps its image.
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The tag is cleared only while it is still this task, so a newer loader's tag stays.
		if (imageView.getTag() == this) {
			imageView.setTag(null);
		}
		if (bitmap != null && !isCancelled()) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
