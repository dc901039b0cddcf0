/*
 * Drives MainActivity under Robolectric through start-up, the zoom buttons, the ray menu, the
 * emission/reception switch, the options menu, restarts and rotation, GPS and running-service
 * checks, and the optional overlays. Each test starts from preferences holding a nickname, with
 * GPS on and TrackerService flagged as not running. Results are read through the shared
 * ApplicationContext, the saved preferences and Robolectric shadows for toasts, dialogs, started
 * activities and services.
 */
package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	ApplicationContext app;
	ShadowApplication shadowApp;
	SharedPreferences prefs;

	@Before
	public void setUp() {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		prefs = app.getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, Context.MODE_PRIVATE);
		// A saved nickname keeps start from sending the user to the options screen, as
		// startWithOwnNicknameStaysOnMap shows.
		prefs.edit().putString("nickname", "Bob").commit();
		// With GPS on, start shows no dialog asking to open the location settings.
		gps(true);
		// The flag is static, so it is reset here before each test; some tests set it to true
		// where the service counts as running.
		TrackerService.enRoute = false;
	}

	void gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	MainActivity start() {
		// setup runs create, start and resume.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static int resId(ImageView v) {
		// Robolectric records the resource id a drawable was created from, so icons can be
		// compared by id.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	// laisse finir les animations de la carte, qui avancent quand elle est dessinée
	static void idle(MainActivity a) {
		// Two seconds of main-looper time are run first, then one draw of the whole window into a
		// bitmap of its size.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		View root = a.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	static ImageView hint(MainActivity a) {
		// The hint is the ray menu's central button, whose image shows the current state.
		return (ImageView) a.findViewById(R.id.ray_menu).findViewById(R.id.control_hint);
	}

	@Test
	public void startLoadsSettingsShowsMapAndSendsDefaultNicknameToOptions() {
		// Without a nickname the default one is loaded, and start reads state -1.
		prefs.edit().remove("nickname").putInt("state", -1).commit();
		MainActivity a = start();
		// The default nickname triggers this toast and opens Options.
		assertEquals(app.getString(R.string.message_nickname_achanger), ShadowToast.getTextOfLatestToast());
		assertEquals(Options.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// State -1 starts the tracker service at once.
		assertEquals(TrackerService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
		assertNotNull(app.key);
		// The keys are created during start and saved to the preferences.
		assertEquals(app.key, prefs.getString("key", null));
		assertEquals(R.drawable.emission, resId(hint(a)));
		assertTrue(a.findViewById(R.id.osmmapLayout).isShown());
		assertTrue(a.findViewById(R.id.ivZoomIn).isShown());
		assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void startWithOwnNicknameStaysOnMap() {
		MainActivity a = start();
		// State defaults to -3, so nothing is started and the hint shows the nothing icon.
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(R.drawable.nothing, resId(hint(a)));
	}

	@Test
	public void zoomButtonsMoveOneOrFiveLevelsAndZoomLevelFollows() {
		prefs.edit().putInt("zoom_level", 10).commit();
		MainActivity a = start();
		View in = a.findViewById(R.id.ivZoomIn), out = a.findViewById(R.id.ivZoomOut);
		// A single click zooms by one level with an animation, so idle is needed before reading
		// the level; a long click moves five levels at once, as in 11 to 6 and 5 to 10.
		in.performClick();
		idle(a);
		assertEquals(11, a.mOsmv.getZoomLevel());
		// app.zoom_level follows the map after each zoom.
		assertEquals(11, app.zoom_level);
		out.performLongClick();
		assertEquals(6, a.mOsmv.getZoomLevel());
		assertEquals(6, app.zoom_level);
		out.performClick();
		idle(a);
		assertEquals(5, app.zoom_level);
		in.performLongClick();
		assertEquals(10, app.zoom_level);
		assertEquals(10, a.mOsmv.getZoomLevel());
	}

	@Test
	public void zoomStopsAtTheMapsLimits() {
		MainActivity a = start();
		int max = a.mOsmv.getMaxZoomLevel();
		// Three long clicks ask for 15 levels above the default 13.
		a.findViewById(R.id.ivZoomIn).performLongClick();
		a.findViewById(R.id.ivZoomIn).performLongClick();
		a.findViewById(R.id.ivZoomIn).performLongClick();
		assertEquals(max, app.zoom_level);
		// A further click at the maximum changes nothing, either in the map or in app.zoom_level.
		a.findViewById(R.id.ivZoomIn).performClick();
		idle(a);
		assertEquals(max, app.zoom_level);
		assertEquals(max, a.mOsmv.getZoomLevel());
	}

	@Test
	public void rayMenuItemsSetAndSaveStateAndIcon() {
		MainActivity a = start();
		LinearLayout items = (LinearLayout) a.findViewById(R.id.item_layout);
		// Child i of item_layout sets states[i] and shows icons[i].
		int[] states = {-3, -1, 0, -2};
		int[] icons = {R.drawable.nothing, R.drawable.emission, R.drawable.emission_reception, R.drawable.reception};
		// Going from the last item to the first makes every click a change, since the starting
		// state -3 is item 0.
		for (int i = 3; i >= 0; i--) {
			hint(a).performClick();
			assertTrue(items.isShown());
			items.getChildAt(i).performClick();
			assertFalse(items.isShown());
			assertEquals(states[i], app.state);
			// Using 99 as the default shows the value was really saved.
			assertEquals(states[i], prefs.getInt("state", 99));
			assertEquals(icons[i], resId(hint(a)));
		}
	}

	@Test
	public void switchEmissionReceptionCyclesAndStartsOrStopsTheService() {
		MainActivity a = start();
		shadowApp.clearStartedServices();
		ImageView button = new ImageView(a);
		// From -3 the switch goes to -2, -1, 0 and back to -3, that is reception, emission, both,
		// then nothing.
		int[] next = {-2, -1, 0, -3};
		int[] icons = {R.drawable.reception, R.drawable.emission, R.drawable.emission_reception, R.drawable.nothing};
		int[] toasts = {R.string.message_reception, R.string.message_emission, R.string.message_emissionreception, R.string.message_nothing};
		for (int i = 0; i < 4; i++) {
			a.switchEmissionReception(button);
			assertEquals(next[i], app.state);
			assertEquals(next[i], prefs.getInt("state", 99));
			assertEquals(icons[i], resId(button));
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			// Only entering -1 starts the service; the flag is then set, so going to 0 starts
			// nothing more and going to -3 stops it.
			if (next[i] == -1) {
				assertNotNull(shadowApp.getNextStartedService());
				TrackerService.enRoute = true;
			}
		}
		assertNotNull(shadowApp.getNextStoppedService());
		// No start follows the one at -1.
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void setEmissionReceptionLeavesARunningServiceAndStopsOnlyARunningOne() {
		MainActivity a = start();
		shadowApp.clearStartedServices();
		// A mode with emission and an already running service starts nothing.
		app.state = 0;
		TrackerService.enRoute = true;
		a.setEmissionReception(new ImageView(a));
		assertNull(shadowApp.getNextStartedService());
		// A reception-only mode with no running service stops nothing.
		app.state = -2;
		TrackerService.enRoute = false;
		a.setEmissionReception(new ImageView(a));
		assertNull(shadowApp.getNextStoppedService());
		// An unknown state shows the nothing icon.
		app.state = 7;
		ImageView button = new ImageView(a);
		a.setEmissionReception(button);
		assertEquals(R.drawable.nothing, resId(button));
	}

	@Test
	public void menuOpensScreensCentresAndExits() {
		MainActivity a = start();
		// Each menu item must open its own screen, in this order.
		int[] items = {R.id.menu_mode, R.id.menu_share, R.id.menu_credits};
		Class<?>[] screens = {Options.class, SocialOptions.class, CreditsActivity.class};
		for (int i = 0; i < items.length; i++) {
			shadowOf(a).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		}
		// Centring moves the map to the live position, not to the saved map centre.
		app.latitude = 45.5;
		app.longitude = 6.5;
		shadowOf(a).clickMenuItem(R.id.menu_center);
		idle(a);
		assertEquals(45.5, a.mOsmv.getMapCenter().getLatitude(), 0.01);
		assertEquals(6.5, a.mOsmv.getMapCenter().getLongitude(), 0.01);

		// Exiting from emission and reception stops the service, resets state to -3, shows the
		// closing toast and finishes the activity.
		app.state = 0;
		shadowOf(a).clickMenuItem(R.id.menu_exit);
		assertEquals(TrackerService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
		assertEquals(-3, app.state);
		assertEquals(app.getString(R.string.message_fin_programme), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void mapCentreAndZoomSurviveARestart() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.ivZoomIn).performClick();
		c.get().mOsmv.getController().setCenter(new GeoPoint(46.2, 7.1));
		int zoom = c.get().mOsmv.getZoomLevel();
		// The centre and zoom are saved while the activity is paused, stopped and destroyed.
		c.pause().stop().destroy();
		// Overwriting the in-memory values shows that the new activity reads the saved settings,
		// not these fields.
		app.zoom_level = 3;
		app._mapLatitude = 0;
		MainActivity b = start();
		assertEquals(zoom, b.mOsmv.getZoomLevel());
		assertEquals(46.2, b.mOsmv.getMapCenter().getLatitude(), 0.001);
		assertEquals(7.1, b.mOsmv.getMapCenter().getLongitude(), 0.001);
	}

	@Test
	public void rotationKeepsTheMapScreenWithoutStartingAgain() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = c.get();
		shadowApp.clearStartedServices();
		RuntimeEnvironment.setQualifiers("+land");
		c.configurationChange();
		// The same instance means the activity was not recreated, so no service was started again.
		assertSame(a, c.get());
		assertNull(shadowApp.getNextStartedService());
	}

	@Test
	public void gpsOffAsksToOpenLocationSettings() {
		// With GPS off, start asks to open the location settings, and the positive button sends
		// that settings intent.
		gps(false);
		MainActivity a = start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.gps_present), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void siblingServiceRunningGivesAnAlertButOwnServiceDoesNot() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningServiceInfo own = new ActivityManager.RunningServiceInfo();
		own.service = new ComponentName(app.getPackageName(), TrackerService.class.getName());
		// A tracker service from this package gives no alert.
		shadowOf(am).setServices(Collections.singletonList(own));
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ActivityManager.RunningServiceInfo sibling = new ActivityManager.RunningServiceInfo();
		// A service with the same class name in another package gives the concurrent-service
		// alert.
		sibling.service = new ComponentName("org.melvoBex.chasse", "org.melvoBex.chasse.TrackerService");
		shadowOf(am).setServices(Collections.singletonList(sibling));
		start();
		assertEquals(app.getString(R.string.concurrent_service_running),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void thermalOverlayAndMinimapFollowTheirSettings() {
		// Both settings default to false, so neither overlay is added; each start() builds a new
		// activity.
		assertEquals(0, count(start(), TilesOverlay.class) + count(start(), MinimapOverlay.class));
		prefs.edit().putBoolean("displayThermiques", true).putBoolean("afficheMinimap", true).commit();
		MainActivity a = start();
		assertEquals(1, count(a, TilesOverlay.class));
		assertEquals(1, count(a, MinimapOverlay.class));
	}

	static int count(MainActivity a, Class<?> cls) {
		int n = 0;
		// The exact class comparison means subclasses are not counted.
		for (Overlay o : a.mOsmv.getOverlays())
			if (o.getClass() == cls)
				n++;
		return n;
	}
}
