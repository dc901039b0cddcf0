/*
 * Checks how ResourceProxyImpl resolves osmdroid resource names: a drawable the app defines under
 * the same name is loaded from the app's resources, a name with no app drawable still yields
 * osmdroid's bitmap, and strings match what DefaultResourceProxyImpl returns.
 */
package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceProxyImplTest {

	@Test
	public void appResourcesOfTheSameNameOverrideOsmdroidsElseItsDefaults() {
		Context ctx = RuntimeEnvironment.getApplication();
		ResourceProxyImpl proxy = new ResourceProxyImpl(ctx);
		Drawable marker = proxy.getDrawable(ResourceProxy.bitmap.marker_default);
		// The shadow records the resource id a drawable was created from, which is how the test
		// tells the app's marker apart from osmdroid's.
		assertEquals(R.drawable.marker_default, shadowOf(marker).getCreatedFromResId());

		// "center" is a name of R.drawable without a resource
		assertNotNull(proxy.getBitmap(ResourceProxy.bitmap.center));
		// The bitmap exists but was not built from the app's id, so it came from the defaults.
		assertNotEquals(R.drawable.center, shadowOf(proxy.getDrawable(ResourceProxy.bitmap.center)).getCreatedFromResId());
		assertEquals(new DefaultResourceProxyImpl(ctx).getString(ResourceProxy.string.format_distance_meters),
				proxy.getString(ResourceProxy.string.format_distance_meters));
	}
}
