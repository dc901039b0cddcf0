/*
 * Exercises the app's emission and reception jobs against a tracking server run as its own process
 * on a free local port, shared by the whole class and reached through app.API. setUp moves lat two
 * degrees north for each test, so users posted by one test fall outside the next test's queries.
 * post, user and near talk to the server directly, fix feeds a GPS fix and advances the main
 * looper, and items reads the markers on the map; await and settle give the app's background calls
 * time to land.
 */
package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.melvoBex.ski.StubServer.await;
import static org.melvoBex.ski.StubServer.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs that talk to the tracking server, with stubs/server/TrackingServer started on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingServerJobsTest {

	/**
	 * Started once with version 1.0 and the beacon file; its url becomes api for every test.
	 */
	static StubServer server;
	static String api;
	/**
	 * Temporary CSV handed to the server; tests overwrite it to change the beacons the app
	 * receives.
	 */
	static File balises;
	// chaque test a sa zone de la carte, le serveur étant partagé
	static double lat = 40;

	ApplicationContext app;
	SharedPreferences prefs;

	@BeforeClass
	public static void startServer() throws Exception {
		balises = File.createTempFile("balises", ".csv");
		server = new StubServer("TrackingServer.java", "1.0", balises.getPath());
		api = server.url;
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	/**
	 * Points the app and its version check at the server, clears the cached version and stores the
	 * settings the app reads on start: a map centre at (lat, 6) kept as the long bits of the
	 * doubles, zoom 12 and club A. With lat starting at 40, the first test to run is centred at
	 * 42.
	 */
	@Before
	public void setUp() {
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		app.API = api;
		ApplicationContext.API_GET_VERSION = api + "version";
		Receiver.lastVersion = null;
		lat += 2;
		prefs = app.getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, Context.MODE_PRIVATE);
		prefs.edit().putString("nickname", "Bob").putString("club", "A").putInt("zoom_level", 12)
				.putLong("_mapLatitude", Double.doubleToLongBits(lat))
				.putLong("_mapLongitude", Double.doubleToLongBits(6)).commit();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Sends body to api plus path as a POST, since setDoOutput makes HttpURLConnection use POST,
	 * and returns the reply decoded as UTF-8.
	 */
	static String post(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(api + path).openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Puts a user on the server at longitude 6 with speed 0 and action 51, so a test can place
	 * others around the app.
	 */
	static void user(String cle, String nick, double la, double alt, String group) throws Exception {
		post("update", "cle=" + cle + "&pass=p&alt=" + alt + "&lng=6&lat=" + la + "&speed=0&nick=" + nick
				+ "&action=51&group=" + group);
	}

	static JSONArray near(double la, double lng) throws Exception {
		return new JSONArray(post("get", "lat=" + la + "&lng=" + lng + "&degree=0.01"));
	}

	/**
	 * Flattens the items of every SitesOverlay in overlay order; the ranking assertions read this
	 * order.
	 */
	static List<BaseItem> items(MainActivity a) {
		List<BaseItem> items = new ArrayList<>();
		for (Overlay o : a.mOsmv.getOverlays())
			if (o instanceof SitesOverlay)
				for (int i = 0; i < ((SitesOverlay) o).size(); i++)
					items.add((BaseItem) ((SitesOverlay) o).getItem(i));
		return items;
	}

	/**
	 * Advancing the main looper 11 seconds after the fix lets the app's looper work for that fix
	 * run before the test checks its effects.
	 */
	void fix(double la, double lng, double alt) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(la);
		l.setLongitude(lng);
		l.setAltitude(alt);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
	}

	/**
	 * With the app emitting in state 0 under a group filter, the one item on the map is the app's
	 * own, carrying the stored nickname, club and action and the fix's altitude 1800; the user
	 * posted in group A just before is not among them.
	 */
	@Test
	public void emissionPostsEachFixWhileEmittingOnlyAndReceptionListsItsGroup() throws Exception {
		prefs.edit().putString("nickname", "Zoé").putString("club", "Équipe").putBoolean("filterGroup", true)
				.putInt("action", 52).putInt("state", 0).commit();
		user("e1", "Other", lat + 0.001, 1000, "A");
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
		fix(lat, 6, 1800);
		customItem me = (customItem) await(() -> items(a).size() == 1 ? items(a).get(0) : null);
		assertEquals("Zoé", me.nickname);
		assertEquals("Équipe", me.club);
		assertEquals(52, me.action);
		assertEquals(1800, me.altitude);

		// In states -2 and -3 no fix reaches the server, so nobody is found at the spot; each
		// state uses its own spot, lat-1.3 and lat-2.3, so the two checks stay apart.
		for (int state : new int[] {-2, -3}) {
			app.state = state;
			fix(lat + 0.7 + state, 6.7, 1900);
			settle();
			assertEquals(0, near(lat + 0.7 + state, 6.7).length());
		}
		app.state = -1;
		fix(lat + 0.7, 6.7, 1900);
		await(() -> near(lat + 0.7, 6.7).length() == 1);
		assertEquals(1, near(lat, 6).length());
	}

	@Test
	public void aFixWhileEmittingKeepsWhatTheScreensChangedAndSendsIt() throws Exception {
		prefs.edit().putInt("state", -1).putInt("zoom_level", 10).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Robolectric.buildService(TrackerService.class).create().startCommand(0, 1);
		c.get().findViewById(R.id.ivZoomIn).performLongClick();
		fix(lat + 0.5, 6.5, 1800);
		await(() -> near(lat + 0.5, 6.5).length() == 1);
		// Zoom was stored at 10; the long click on zoom-in leaves 15 in the application.
		assertEquals(15, app.zoom_level);

		// The main activity stays paused while Options is used and is never resumed, yet the next
		// fix still carries the new nickname and club.
		c.pause();
		Options o = Robolectric.buildActivity(Options.class).setup().get();
		((CheckBox) o.findViewById(R.id.chkGroup)).performClick();
		((CheckBox) o.findViewById(R.id.chkBalises)).performClick();
		EditText nick = (EditText) o.findViewById(R.id.nickText), club = (EditText) o.findViewById(R.id.editTextGroup);
		nick.setText("Eve");
		club.setText("Club");
		for (EditText field : new EditText[] {nick, club})
			field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		fix(lat + 0.6, 6.6, 1800);
		JSONObject sent = await(() -> near(lat + 0.6, 6.6).length() == 1 ? near(lat + 0.6, 6.6).getJSONObject(0) : null);
		assertEquals("Eve", sent.getString("nickname"));
		assertEquals("Club", sent.getString("groupe"));
		assertEquals("Club", app.club);
		assertTrue(app.filterGroup && app.displayBalises);
	}

	/**
	 * Three users near lat and one a degree north; in reception only (state -2) the map shows the
	 * three near ones, highest first by altitude: 3000, 2000, 1000.
	 */
	@Test
	public void receptionShowsNearbyUsersHighestFirstAndKeepsThemOnABadReply() throws Exception {
		user("r1", "Low", lat, 1000, "A");
		user("r2", "High", lat + 0.001, 3000, "B");
		user("r3", "Mid", lat - 0.001, 2000, "A");
		user("far", "Far", lat + 1, 2500, "A");
		prefs.edit().putInt("state", -2).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		List<BaseItem> shown = await(() -> items(c.get()).size() == 3 ? items(c.get()) : null);
		assertEquals("High", ((customItem) shown.get(0)).nickname);
		assertEquals("Mid", ((customItem) shown.get(1)).nickname);
		assertEquals("Low", ((customItem) shown.get(2)).nickname);

		// A path the server does not serve, then a closed port: the three items stay after ten
		// seconds of looper time.
		for (String broken : new String[] {api + "nothing/", "http://127.0.0.1:1/"}) {
			app.API = broken;
			ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
			settle();
			assertEquals(3, items(c.get()).size());
		}
		app.API = api;
		// With the group filter on, the group B user drops out, leaving two.
		app.filterGroup = true;
		await(() -> items(c.get()).size() == 2);
		app.filterGroup = false;
		// In state -3 the map is no longer refreshed: neither the new user nor the group B user,
		// unfiltered again, comes back.
		app.state = -3;
		user("r4", "New", lat, 1500, "A");
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		settle();
		assertEquals(2, items(c.get()).size());
	}

	// du centre de l'image vers le centre de ses pixels opaques, que la tête de la flèche tire à elle
	static double[] head(BaliseItem b) {
		// The sums are not divided by the pixel count, as only their signs and relative sizes are
		// compared; bitmap y grows downward, so a negative h[1] points to the top.
		Bitmap bmp = ((BitmapDrawable) b.getMarker(0)).getBitmap();
		double[] h = new double[2];
		for (int x = 0; x < bmp.getWidth(); x++)
			for (int y = 0; y < bmp.getHeight(); y++)
				if (Color.alpha(bmp.getPixel(x, y)) > 128) {
					h[0] += x - bmp.getWidth() / 2.0;
					h[1] += y - bmp.getHeight() / 2.0;
				}
		return h;
	}

	// vent du sud : la flèche pointe au nord ; vent d'est : à l'ouest
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void beaconsShowAsArrowsScaledByMeanWindTurnedDownwindAndAreUpdatedInPlace() throws Exception {
		// The sixth field is the maximum wind, the seventh the mean, the ninth the direction and
		// the last the temperature, as this test and the popup test read them.
		Files.write(balises.toPath(), ("7;Col;" + lat + ";6.0;2000;30;25;90;180;-4\n").getBytes(StandardCharsets.UTF_8));
		prefs.edit().putInt("state", -2).putBoolean("displayBalises", true).commit();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		BaliseItem b = (BaliseItem) await(() -> items(c.get()).size() == 1 ? items(c.get()).get(0) : null);
		assertEquals("Col", b.nickname);
		assertEquals(25, b.vitesseMoyenne, 0);
		assertEquals(-4, b.temperature);
		// Mean wind 25 gives a width of SPRITE_SIZE_MIN times 1.5; 50.5 further down gives twice
		// SPRITE_SIZE_MIN.
		assertEquals((int) (Receiver.SPRITE_SIZE_MIN * 1.5), b.getMarker(0).getIntrinsicWidth());
		double[] head = head(b);
		// The head lies above the centre by more than it lies sideways: direction 180 gives an
		// arrow pointing north.
		assertTrue(head[1] < -Math.abs(head[0]));

		Files.write(balises.toPath(), ("7;Col;" + lat + ";6.0;2000;60;50.5;90;90;-2\n").getBytes(StandardCharsets.UTF_8));
		// After the pause and resume the test waits on the same item b, not a new one, to take the
		// new values.
		c.pause().resume();
		await(() -> b.temperature == -2);
		assertEquals(50.5, b.vitesseMoyenne, 0);
		assertEquals(Receiver.SPRITE_SIZE_MIN * 2, b.getMarker(0).getIntrinsicWidth());
		head = head(b);
		assertTrue(head[0] < -Math.abs(head[1]));
		ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
		settle();
		assertEquals(1, items(c.get()).size());
		// Ten more seconds of refreshing leave one item, the same object, so an update does not
		// add a second marker.
		assertSame(b, items(c.get()).get(0));
	}

	@Test
	public void tappedMarkersShowTheirPopupsAndTheButtonClosesThem() throws Exception {
		// The popups are static fields, so one left by another test is cleared first.
		customItem.pw = null;
		BaliseItem.pw = null;
		Files.write(balises.toPath(), ("8;Pic;" + (lat - 0.03) + ";6.0;2000;30;20;90;180;-5\n").getBytes(StandardCharsets.UTF_8));
		post("update", "cle=p1&pass=p&alt=2345&lng=6&lat=" + (lat + 0.001) + "&speed=0&nick=Zoe&action=1&group=A");
		prefs.edit().putInt("state", -2).putBoolean("displayBalises", true).commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		await(() -> items(a).size() == 2);
		View root = a.getWindow().getDecorView();
		root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
				android.graphics.Bitmap.Config.ARGB_8888)));

		for (BaseItem item : items(a)) {
			android.graphics.Point p = a.mOsmv.getProjection().toPixels(item.getPoint(), null);
			long t = SystemClock.uptimeMillis();
			SitesOverlay overlay = null;
			for (Overlay o : a.mOsmv.getOverlays())
				if (o instanceof SitesOverlay)
					overlay = (SitesOverlay) o;
			// A tap 10 pixels above each item's screen point must be taken by the overlay, opening
			// each item's popup in turn.
			assertTrue(overlay.onSingleTapConfirmed(android.view.MotionEvent.obtain(t, t, 1, p.x, p.y - 10, 0), a.mOsmv));
		}
		View user = customItem.layout;
		assertTrue(customItem.pw.isShowing());
		assertEquals("Zoe", ((TextView) user.findViewById(R.id.popup_text1)).getText().toString());
		assertEquals("2345 m", ((TextView) user.findViewById(R.id.popup_text2)).getText().toString());
		assertEquals(104, ((android.widget.ImageView) user.findViewById(R.id.popup_image)).getDrawable().getIntrinsicWidth());
		user.findViewById(R.id.popup_bouton).performClick();
		assertFalse(customItem.pw.isShowing());

		View balise = BaliseItem.layout;
		assertTrue(BaliseItem.pw.isShowing());
		assertEquals("Pic", ((TextView) balise.findViewById(R.id.popup_balise_nickname)).getText().toString());
		assertTrue(((TextView) balise.findViewById(R.id.popup_balise_ventmaxi)).getText().toString().contains("30"));
		assertTrue(((TextView) balise.findViewById(R.id.popup_balise_ventmoyen)).getText().toString().contains("20"));
		assertTrue(((TextView) balise.findViewById(R.id.popup_balise_temperature)).getText().toString().contains("-5"));
		balise.findViewById(R.id.popup_balise_bouton).performClick();
		assertFalse(BaliseItem.pw.isShowing());
	}

	/**
	 * Opens the credits with the cached version cleared and waits for the version text to equal
	 * shown.
	 */
	static void credits(String shown) throws Exception {
		Receiver.lastVersion = null;
		android.app.Activity a = Robolectric.buildActivity(CreditsActivity.class).setup().get();
		TextView status = (TextView) a.findViewById(R.id.newVersion);
		settle();
		await(() -> status.getText().toString().equals(shown));
	}

	/**
	 * Version 1.0 reads as up to date, a closed port leaves the text empty, and a second server on
	 * 2.0 reports a new version; that server is destroyed even if the wait fails.
	 */
	@Test
	public void creditsCompareTheServersVersionWithTheApps() throws Exception {
		credits(app.getString(R.string.uptodate));
		ApplicationContext.API_GET_VERSION = "http://127.0.0.1:1/version";
		credits("");
		StubServer other = new StubServer("TrackingServer.java", "2.0", balises.getPath());
		ApplicationContext.API_GET_VERSION = other.url + "version";
		try {
			credits(app.getString(R.string.newVersionAvailable));
		} finally {
			other.process.destroy();
		}
	}

	/**
	 * A Tracker built while emitting in state -1 posts the app at (lat+0.3, 6.3), and the
	 * receiver's count rises by one to match the server's number reply.
	 */
	@Test
	public void numberOfGlidersAndUnregister() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Receiver receiver = new Receiver(a, app);
		int before = receiver.getNumberOfGliders();
		app.createKeys();
		app.latitude = lat + 0.3;
		app.longitude = 6.3;
		app.state = -1;
		prefs.edit().putInt("state", -1).commit();
		app._lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Tracker tracker = new Tracker(app);
		await(() -> near(lat + 0.3, 6.3).length() == 1);
		assertEquals(before + 1, receiver.getNumberOfGliders());
		assertEquals(Integer.parseInt(post("number", "").trim()), receiver.getNumberOfGliders());

		// unregister removes the app from the server and the count falls back; with a bad path or
		// a closed port the count reads 0.
		tracker.unregister();
		assertEquals(0, near(lat + 0.3, 6.3).length());
		assertEquals(before, receiver.getNumberOfGliders());
		for (String broken : new String[] {api + "nothing/", "http://127.0.0.1:1/"}) {
			app.API = broken;
			assertEquals(0, receiver.getNumberOfGliders());
		}
	}
}
