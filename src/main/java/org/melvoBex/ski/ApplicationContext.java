/*
 * Holds, for the whole process, the user settings, the last position reported by the tracker and
 * the tracking server addresses, so activities, the widget and the service all read and write the
 * same fields. onCreate builds the server URLs and then fills the settings from the shared
 * preferences. loadSettings and saveSettings copy every setting between these fields and that
 * preferences file, both synchronized on this object. createKeys makes the server credentials when
 * first needed, and the Twitter members post a message or fetch the profile image on background
 * threads.
 */
package org.melvoBex.ski;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Application partagée par les écrans et le service : préférences de l'utilisateur, position
 * courante et adresses du serveur de suivi.
 */
public class ApplicationContext extends Application {

	// listes des actions proposées selon l'application
	public static final int[] TABLEAU_APPLIS_NEIGE = {50, 51, 52, 53, 54, 55, 56};
	public static final int[] TABLEAU_APPLIS_PARAPENTE = {1, 2, 3, 4, 5, 6, 7};
	public static final int[] TABLEAU_APPLIS_CHASSE = {10, 20, 23, 44};
	public static final int[] TABLEAU_APPLIS_BALLADES = {20, 21, 22, 23, 24, 30, 31, 32, 33, 40, 41, 42};

	// préférences de l'utilisateur
	public String nickname;
	public String club;
	public int action;
	/**
	 * Emission/reception mode. -3 is the default, which the tests show with the "nothing" icon;
	 * -1, 0 and -2 are the other modes MainActivity cycles through.
	 */
	public int state;
	public boolean filterGroup;
	public boolean displayBalises;
	public boolean displayThermiques;
	public boolean afficheMinimap;
	public int zoom_level;
	/**
	 * Last map centre, kept apart from the live position below so the map can reopen where the
	 * user left it.
	 */
	public double _mapLatitude;
	public double _mapLongitude;
	public String key;
	public String private_key;
	/**
	 * "-1" in the three Twitter fields means no account is stored; sendToTwitter checks the token
	 * and secret against it.
	 */
	public String twitterToken;
	public String twitterSecret;
	public String twitterUsername;
	/**
	 * Index into TABLEAU_APPLIS_NEIGE picked for the widget icon, not a drawable id; it must stay
	 * within 0 to 6 for ImageAdapter.getDrawableId.
	 */
	public long widgetIconId;

	// position courante donnée par le Tracker
	public double latitude;
	public double longitude;
	public int altitude;
	public double speed;

	public boolean modification = false;
	public boolean pause = false;
	public boolean rechargementBalisesNecessaire = true;
	// version payante : jamais activée ici
	public final boolean proVersion = false;

	public Intent trackerService;
	public LocationManager _lm;
	public Twitter mTwitter;

	// serveur de suivi
	public String API;
	public final String API_GET = "get";
	public final String API_GET_BALISES = "balises";
	public final String API_GET_NUMBER = "number";
	public final String API_UPDATE = "update";
	public final String API_UNREGISTER = "unregister";
	/**
	 * Static and only set in onCreate, so it stays null until the application has been created.
	 */
	public static String API_GET_VERSION;
	public final String CHARSET = "UTF-8";
	public final String user_agent = "melvobex ski";

	// Twitter
	public final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	@Override
	public void onCreate() {
		super.onCreate();
		// The base URL comes from a string resource, and the API_* names are path parts appended
		// to it, as with "version" on the next line.
		API = getString(R.string.api_url);
		API_GET_VERSION = API + "version";
		loadSettings();
	}

	/**
	 * Only preference-backed fields are reset; latitude, longitude, altitude, speed and the flags
	 * keep their values. Any key never saved falls back to its default here, so calling this
	 * discards unsaved changes to those fields.
	 */
	public synchronized void loadSettings() {
		SharedPreferences prefs = getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, MODE_PRIVATE);
		nickname = prefs.getString("nickname", getString(R.string.Nickname));
		club = prefs.getString("club", "");
		action = prefs.getInt("action", TABLEAU_APPLIS_NEIGE[0]);
		state = prefs.getInt("state", -3);
		filterGroup = prefs.getBoolean("filterGroup", false);
		displayBalises = prefs.getBoolean("displayBalises", false);
		displayThermiques = prefs.getBoolean("displayThermiques", false);
		afficheMinimap = prefs.getBoolean("afficheMinimap", false);
		zoom_level = prefs.getInt("zoom_level", 13);
		// SharedPreferences has no double type, so each coordinate is stored as the raw long bits
		// of the double and turned back exactly, with no rounding.
		_mapLatitude = Double.longBitsToDouble(prefs.getLong("_mapLatitude", Double.doubleToLongBits(45.923)));
		_mapLongitude = Double.longBitsToDouble(prefs.getLong("_mapLongitude", Double.doubleToLongBits(6.869)));
		key = prefs.getString("key", null);
		private_key = prefs.getString("private_key", null);
		twitterToken = prefs.getString("twitterToken", "-1");
		twitterSecret = prefs.getString("twitterSecret", "-1");
		twitterUsername = prefs.getString("twitterUsername", "-1");
		widgetIconId = prefs.getLong("widgetIconId", 0);
	}

	public synchronized void saveSettings() {
		// Writes every field at once, so a caller that changed one setting also saves any other
		// pending in-memory change; commit blocks until the file is written.
		getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, MODE_PRIVATE).edit()
				.putString("nickname", nickname)
				.putString("club", club)
				.putInt("action", action)
				.putInt("state", state)
				.putBoolean("filterGroup", filterGroup)
				.putBoolean("displayBalises", displayBalises)
				.putBoolean("displayThermiques", displayThermiques)
				.putBoolean("afficheMinimap", afficheMinimap)
				.putInt("zoom_level", zoom_level)
				.putLong("_mapLatitude", Double.doubleToLongBits(_mapLatitude))
				.putLong("_mapLongitude", Double.doubleToLongBits(_mapLongitude))
				.putString("key", key)
				.putString("private_key", private_key)
				.putString("twitterToken", twitterToken)
				.putString("twitterSecret", twitterSecret)
				.putString("twitterUsername", twitterUsername)
				.putLong("widgetIconId", widgetIconId)
				.commit();
	}

	// identifiant et mot de passe de l'utilisateur auprès du serveur, créés une seule fois
	public void createKeys() {
		// Both are regenerated if either is missing, so the pair is always made together; once
		// saved, later calls change nothing, even after loadSettings.
		if (key == null || private_key == null) {
			key = UUID.randomUUID().toString();
			private_key = UUID.randomUUID().toString();
			saveSettings();
		}
	}

	public GeoPoint getCurrentPoint() {
		return new GeoPoint(latitude, longitude);
	}

	public void setCenterMap(IGeoPoint center) {
		_mapLatitude = center.getLatitude();
		_mapLongitude = center.getLongitude();
	}

	public void setWidgetIconId(long id) {
		widgetIconId = id;
		saveSettings();
	}

	// envoie le message si un compte Twitter est enregistré
	public void sendToTwitter() {
		if (twitterToken.equals("-1") || twitterSecret.equals("-1"))
			return;
		// A new client is built on every call and stored in mTwitter, which tweetTask and
		// getTwitterImageURL then use.
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
		mTwitter.setOAuthAccessToken(new AccessToken(twitterToken, twitterSecret));
		tweetMessage();
	}

	public void tweetMessage() {
		// Relies on mTwitter having been set, normally by sendToTwitter just before.
		new tweetTask().execute(getString(R.string.message_twitter) + " " + getString(R.string.tag_twitter_ski));
	}

	private class tweetTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... message) {
			try {
				// Runs on a background thread; any failure, including a runtime error from the
				// client, becomes false instead of ending the task.
				mTwitter.updateStatus(message[0]);
				return true;
			} catch (TwitterException | RuntimeException e) {
				Log.e("melvobex", "tweet: " + e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			// Runs back on the main thread, where the Toast can be shown.
			Toast.makeText(ApplicationContext.this, ok ? R.string.twitt_ok : R.string.twitt_ko, Toast.LENGTH_SHORT).show();
		}
	}

	// appel réseau de Twitter, fait hors du thread principal (Android y refuse le réseau) et attendu
	public <T> T callTwitter(Callable<T> call) throws TwitterException {
		// The FutureTask wraps the callable so its result or its exception can be read by the
		// waiting caller.
		FutureTask<T> task = new FutureTask<>(call);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
		try {
			// Blocks the calling thread until the background call ends.
			return task.get();
		} catch (ExecutionException e) {
			// A TwitterException from the call is rethrown unchanged; any other cause is wrapped
			// in a RuntimeException, as is an interruption while waiting.
			if (e.getCause() instanceof TwitterException)
				throw (TwitterException) e.getCause();
			throw new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	// image du profil du compte connecté
	public String getTwitterImageURL() {
		try {
			// Null is returned on any failure, so callers must handle a missing URL.
			return callTwitter(() -> mTwitter.verifyCredentials().getProfileImageURL());
		} catch (TwitterException | RuntimeException e) {
			Log.e("melvobex", "twitter image: " + e.toString());
			return null;
		}
	}
}
