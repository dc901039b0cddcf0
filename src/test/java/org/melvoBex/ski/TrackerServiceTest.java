/*
 * Runs TrackerService under Robolectric against the shadow LocationManager. The first test follows
 * one service from create and start command, through stopping its tracker's GPS use, to destroy,
 * and checks the static enRoute flag and the number of registered location listeners at each step.
 * The second turns the GPS provider off and checks that creating the service copies the network
 * provider's last known fix into the application's coordinates.
 */
package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackerServiceTest {

	@Test
	public void serviceRunsItsTrackerOnTheGpsUntilStopped() {
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ServiceController<TrackerService> c = Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
		TrackerService service = c.get();
		assertTrue(TrackerService.enRoute);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
		// isMyServiceRunning reads the ActivityManager's list of running services, which stays
		// empty until the shadow is given one entry naming this service's component.
		assertFalse(service.isMyServiceRunning());
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, TrackerService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
		assertTrue(service.isMyServiceRunning());

		// Stopping the GPS removes the single listener; destroying the service afterwards is what
		// clears enRoute.
		service.tracker.stopUsingGPS();
		assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
		c.destroy();
		assertFalse(TrackerService.enRoute);
	}

	@Test
	public void withTheGpsOffTheTrackerTakesTheNetworksFixes() {
		ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location last = new Location(LocationManager.NETWORK_PROVIDER);
		last.setLatitude(45.5);
		last.setLongitude(6.5);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, last);
		// Only create is called here, and it is enough to copy the last known network fix and
		// register one listener.
		Robolectric.buildService(TrackerService.class).create();
		assertEquals(45.5, app.latitude, 0);
		assertEquals(6.5, app.longitude, 0);
		assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
	}
}
