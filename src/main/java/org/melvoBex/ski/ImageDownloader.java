/*
 * Starts one background task per image. The task opens the URL and decodes the bitmap, then, back
 * on the main thread, sets it on the ImageView passed to download.
 */
package org.melvoBex.ski;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Télécharge une image hors du thread principal puis l'affiche.
 */
public class ImageDownloader {

	public void download(String url, ImageView imageView) {
		new downloadTask(imageView).execute(url);
	}

	/**
	 * Static, so the task holds only its ImageView, not the downloader.
	 */
	private static class downloadTask extends AsyncTask<String, Void, Bitmap> {
		private final ImageView mImageView;

		downloadTask(ImageView imageView) {
			mImageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... url) {
			// try-with-resources closes the stream; decodeStream returns null for data it cannot
			// decode.
			try (InputStream is = new URL(url[0]).openStream()) {
				return BitmapFactory.decodeStream(is);
			} catch (Exception e) {
				Log.e("melvobex", "download: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// After a failed download the view keeps its current image.
			if (bitmap != null)
				mImageView.setImageBitmap(bitmap);
		}
	}
}
