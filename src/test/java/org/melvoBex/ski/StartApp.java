package org.melvoBex.ski;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The host's part of a run, not a test (surefire's patterns skip it):
 * mvn -q test -Dtest=StartApp [-Dactivity=MainActivity] [-Dseconds=20]
 *   [-Dfixes="lat,lng,alt;..."] [-Dprefs="nickname=Alice;state=-1"] [-Dtap=viewId,...]
 *   [-Dscreenshot=target/screen.png]
 * Puts the given settings in the device's storage as an earlier use would have left them, starts
 * the activity, taps the given views, runs the main looper for the given seconds, starts and stops
 * the services that the app asks for, gives each fix to the location manager as the device's GPS
 * (one every ten seconds), plays the browser of a WebView (a redirect to another scheme goes back
 * to the activity as a VIEW intent, between a pause and a resume) and writes a screenshot of the
 * screen shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void run() throws Exception {
		String name = System.getProperty("activity", "MainActivity");
		int seconds = Integer.getInteger("seconds", 15);
		String[] fixes = System.getProperty("fixes", "").split(";");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		SharedPreferences.Editor stored = RuntimeEnvironment.getApplication()
				.getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, android.content.Context.MODE_PRIVATE).edit();
		for (String pref : System.getProperty("prefs", "").split(";")) {
			String[] kv = pref.split("=", 2);
			if (kv.length < 2)
				continue;
			if (kv[1].matches("-?\\d+"))
				stored.putInt(kv[0], Integer.parseInt(kv[1]));
			else if (kv[1].matches("true|false"))
				stored.putBoolean(kv[0], Boolean.parseBoolean(kv[1]));
			else
				stored.putString(kv[0], kv[1]);
		}
		stored.commit();
		((ApplicationContext) RuntimeEnvironment.getApplication()).loadSettings();

		Class<? extends Activity> cls = Class.forName("org.melvoBex.ski." + name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls).setup();
		Activity activity = controller.get();
		for (String tap : System.getProperty("tap", "").split(",")) {
			if (!tap.isEmpty())
				activity.findViewById(R.id.class.getField(tap).getInt(null)).performClick();
		}
		String loaded = null;
		ServiceController<TrackerService> service = null;
		int fix = 0;
		for (int s = 0; s < seconds; s++) {
			Intent started = app.getNextStartedService();
			if (started != null && service == null)
				service = Robolectric.buildService(TrackerService.class, started).create().startCommand(0, 1);
			if (app.getNextStoppedService() != null && service != null) {
				service.destroy();
				service = null;
			}
			if (s % 10 == 1 && fix < fixes.length && !fixes[fix].isEmpty()) {
				String[] v = fixes[fix++].split(",");
				Location l = new Location(LocationManager.GPS_PROVIDER);
				l.setLatitude(Double.parseDouble(v[0]));
				l.setLongitude(Double.parseDouble(v[1]));
				l.setAltitude(Double.parseDouble(v[2]));
				l.setTime(System.currentTimeMillis());
				l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(lm).simulateLocation(l);
			}
			WebView web = find(activity.getWindow().getDecorView());
			if (web != null && shadowOf(web).getLastLoadedUrl() != null && !shadowOf(web).getLastLoadedUrl().equals(loaded)) {
				loaded = shadowOf(web).getLastLoadedUrl();
				String location = StubServer.redirect(loaded);
				if (location != null && !location.startsWith("http"))
					controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(location))).resume();
			}
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("screenshot", "target/screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static WebView find(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = find(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}
}
