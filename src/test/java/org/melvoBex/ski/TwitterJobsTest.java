/*
 * Runs the app's Twitter flows through twitter4j against a local server process, which twitter4j's
 * system properties, set once for the class, point it to. A background thread copies every line
 * the server prints into said, and tweets counts the lines that record the app's fixed tweet, so
 * each test compares that count before and after. browse plays the WebView's browser by asking the
 * server where the login page redirects, and storeAccount runs the whole OAuth exchange on its own
 * thread to store a token as a returning user would have it.
 */
package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.melvoBex.ski.StubServer.await;
import static org.melvoBex.ski.StubServer.redirect;
import static org.melvoBex.ski.StubServer.settle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter jobs, with stubs/server/TwitterServer started on a free port and twitter4j pointed at it
 * by its own system properties.
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterJobsTest {

	static StubServer server;
	/**
	 * Every access holds the list's own lock, since the reader thread adds to it while tests
	 * count.
	 */
	static final List<String> said = new ArrayList<>();

	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, Context.MODE_PRIVATE);

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer("TwitterServer.java");
		new Thread(() -> server.out.lines().forEach(l -> {
			synchronized (said) {
				said.add(l);
			}
		})).start();
		// The REST base and the three OAuth URLs all point at the server, with each path built
		// from its property key: requestToken gives oauth/request_token and authentication gives
		// oauth/authenticate.
		System.setProperty("twitter4j.http.httpClient", "twitter4j.AndroidHttpClient");
		System.setProperty("twitter4j.restBaseURL", server.url + "1.1/");
		for (String url : new String[] {"requestToken", "accessToken", "authentication"})
			System.setProperty("twitter4j.oauth." + url + "URL", server.url + "oauth/" + url.replace("T", "_t").replace("ion", "e"));
	}

	@AfterClass
	public static void stopServer() {
		server.process.destroy();
	}

	// le navigateur de la WebView : la page de connexion renvoie vers l'adresse de retour de l'application
	static String browse(SocialOptions s) throws Exception {
		// The login page is the WebView added as the first child of the content view; redirect
		// reads its Location header without following it.
		WebView web = (WebView) ((android.view.ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		return redirect(shadowOf(web).getLastLoadedUrl());
	}

	static int tweets() {
		synchronized (said) {
			return (int) said.stream().filter(l -> l.startsWith("tweet by @skieur: Je suis sur les pistes ! #ski")).count();
		}
	}

	String name(SocialOptions s) {
		return ((TextView) s.findViewById(R.id.twitter_username)).getText().toString();
	}

	void storeAccount() throws Exception {
		// The OAuth calls run on another thread through a FutureTask, and get blocks until the
		// access token comes back.
		FutureTask<AccessToken> login = new FutureTask<>(() -> {
			Twitter t = new TwitterFactory().getInstance();
			t.setOAuthConsumer(app.TWITTER_CONSUMER_KEY, app.TWITTER_CONSUMER_SECRET);
			RequestToken rt = t.getOAuthRequestToken("twitterweglide:///");
			return t.getOAuthAccessToken(rt, Uri.parse(redirect(rt.getAuthenticationURL())).getQueryParameter("oauth_verifier"));
		});
		new Thread(login).start();
		AccessToken at = login.get();
		// Stores the token under the keys the app keeps it in, then loadSettings reads them into
		// the application.
		prefs.edit().putString("twitterToken", at.getToken()).putString("twitterSecret", at.getTokenSecret())
				.putString("twitterUsername", "Skieur des Alpes").commit();
		app.loadSettings();
	}

	@Test
	public void newUserConnectsThroughTheLoginPageAndTweets() throws Exception {
		int before = tweets();
		ActivityController<SocialOptions> c = Robolectric.buildActivity(SocialOptions.class).setup();
		assertEquals(app.getString(R.string.reseau_social_nonconnecte), name(c.get()));
		c.get().findViewById(R.id.twitter_imageButtonConnect).performClick();
		String callback = browse(c.get());
		assertTrue(callback.startsWith("twitterweglide:///?oauth_token="));

		// Delivering the callback as a VIEW intent completes the login: the username is shown and
		// stored, the token saved, the avatar loaded, one tweet sent and the success toast shown.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
		assertEquals("Skieur des Alpes", name(c.get()));
		assertEquals("Skieur des Alpes", prefs.getString("twitterUsername", null));
		assertTrue(prefs.getString("twitterToken", "-1").startsWith("4242-"));
		await(() -> ((ImageView) c.get().findViewById(R.id.twitterAvatar)).getDrawable() != null);
		await(() -> tweets() == before + 1);
		await(() -> app.getString(R.string.twitt_ok).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void returningUserShowsTweetsAndDisconnects() throws Exception {
		storeAccount();
		int before = tweets();
		SocialOptions s = Robolectric.buildActivity(SocialOptions.class).setup().get();
		assertEquals("Skieur des Alpes", name(s));
		ImageView avatar = (ImageView) s.findViewById(R.id.twitterAvatar);
		await(() -> avatar.getDrawable() != null);
		s.findViewById(R.id.buttontwitt).performClick();
		await(() -> tweets() == before + 1);

		// Disconnecting resets the three stored keys to "-1" and clears the avatar; the tweet
		// button then opens the login page again and no tweet is sent.
		s.findViewById(R.id.twitter_imageButtonDisconnect).performClick();
		assertEquals(app.getString(R.string.reseau_social_nonconnecte), name(s));
		assertNull(avatar.getDrawable());
		for (String k : new String[] {"twitterToken", "twitterSecret", "twitterUsername"})
			assertEquals("-1", prefs.getString(k, null));

		s.findViewById(R.id.buttontwitt).performClick();
		assertTrue(browse(s).startsWith("twitterweglide:///"));
		assertEquals(before + 1, tweets());
	}

	@Test
	public void startTweetsOnlyForAStoredAccount() throws Exception {
		int before = tweets();
		Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		assertEquals(before, tweets());
		storeAccount();
		Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> tweets() == before + 1);
	}

	@Test
	public void refusedTokenOrOtherIntentSavesNothing() throws Exception {
		ActivityController<SocialOptions> c = Robolectric.buildActivity(SocialOptions.class).setup();
		c.get().findViewById(R.id.twitter_imageButtonConnect).performClick();
		String callback = browse(c.get());
		// Android met l'activité en pause avant chaque intent et la reprend après
		c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/?oauth_verifier=x"))).resume();
		c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback.replaceAll("oauth_verifier=.*", "oauth_verifier=forged")))).resume();
		c.pause().stop().restart().start().resume();
		assertEquals("Twitter auth error x01, try again later", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("-1", prefs.getString("twitterToken", "-1"));
		assertEquals("-1", app.twitterUsername);
		c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback))).resume();
		assertEquals("Skieur des Alpes", name(c.get()));
		c.get().findViewById(R.id.twitter_imageButtonDisconnect).performClick();
		assertEquals("-1", prefs.getString("twitterToken", null));

		prefs.edit().putString("twitterToken", "4242-forged").putString("twitterSecret", "s").putString("twitterUsername", "X").commit();
		app.loadSettings();
		app.sendToTwitter();
		await(() -> app.getString(R.string.twitt_ko).equals(ShadowToast.getTextOfLatestToast()));
	}
}
