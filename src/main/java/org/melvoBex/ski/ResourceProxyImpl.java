/*
 * Supplies osmdroid strings, bitmaps and drawables from the app's own resources: each lookup finds
 * the field of R.string or R.drawable named like the enum constant and loads that resource id. Any
 * failure, such as a missing field, falls back to the default osmdroid implementation.
 */
package org.melvoBex.ski;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.lang.reflect.Field;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {
		private final Context mContext;
		public ResourceProxyImpl(final Context pContext) {
			super(pContext);
			mContext = pContext;
		}
	
		@Override
		public String getString(final ResourceProxy.string pResId) {
			try {
				// The lookup runs by reflection on every call; nothing is cached.
				final Field f = R.string.class.getDeclaredField(pResId.name());
				final int id = (Integer) f.get(null);
				return mContext.getString(id);
			} catch (Exception e) { }
			return super.getString(pResId);
		}
	
		@SuppressWarnings("deprecation")
		@Override
		public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
			try {
				// The bitmap is decoded anew on each call.
				final Field f = R.drawable.class.getDeclaredField(pResId.name());
				final int id = (Integer) f.get(null);
				return BitmapFactory.decodeResource(mContext.getResources(), id);
			} catch (Exception e) { }
			return super.getBitmap(pResId);
		}
	
		@SuppressWarnings("deprecation")
		@Override
		public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
			try {
				final Field f = R.drawable.class.getDeclaredField(pResId.name());
				final int id = (Integer) f.get(null);
				return mContext.getResources().getDrawable(id);
			} catch (Exception e) { }
			return super.getDrawable(pResId);
		}
}
