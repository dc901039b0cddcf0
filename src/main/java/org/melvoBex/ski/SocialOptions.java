/*
 * Lets the user link, use and unlink a Twitter account through twitter4j, keeping the client,
 * tokens and display name on the shared ApplicationContext, where the string "-1" means not set.
 * On create it wires the three buttons and fills the name and avatar. A stored token pair is
 * reused directly; otherwise a request token is fetched and the sign-in page opens in a WebView.
 * Its redirect to CALLBACK_URL comes back through onNewIntent, where the verifier is traded for an
 * access token, saved, and the screen rebuilt before a tweet is sent.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SocialOptions extends Activity implements View.OnClickListener {

	private static final String CALLBACK_URL = "twitterweglide:///";
	private static final String TAG = "weGlidetwitt";

	public ApplicationContext _context;

	private RequestToken mReqToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.social_networks);
		super.onCreate(savedInstanceState);
		_context = (ApplicationContext) getApplicationContext();

		setButtons();
		setTwitterValues();
	}

	private void setButtons() {
		// Twitter
		ImageButton twitter = (ImageButton) findViewById(R.id.twitter_imageButtonConnect);
		twitter.setOnClickListener(this);
		ImageButton twitterDisconnect = (ImageButton) findViewById(R.id.twitter_imageButtonDisconnect);
		twitterDisconnect.setOnClickListener(this);

		Button sendTwittButton = (Button) findViewById(R.id.buttontwitt);
		sendTwittButton
				.setOnClickListener(this);
	}

	public void setTwitterValues() {
		Log.d(TAG, "set twitter values");
		TextView twitterUsername = (TextView) findViewById(R.id.twitter_username);
		// sur le bouton
		ImageButton button = (ImageButton) findViewById(R.id.twitter_imageButtonConnect);

		ImageView imgAvatar = (ImageView) findViewById(R.id.twitterAvatar);

		// initTwitter and the avatar download are only reached when a display name has been saved;
		// a name of "-1" shows the not-connected text and clears the avatar.
		if (_context.twitterUsername.equals("-1")) {
			twitterUsername.setText(R.string.reseau_social_nonconnecte);
			Log.d(TAG, "not connected");
			imgAvatar.setImageDrawable(null);

		} else {
			initTwitter();
			Log.d(TAG, "avatarURL: " + _context.getTwitterImageURL());
			twitterUsername.setText(_context.twitterUsername);

			ImageDownloader imageManager = new ImageDownloader();
			imageManager.download(_context.getTwitterImageURL(),
					imgAvatar);

			Log.d(TAG, "connected");
		}
		
		Log.d(TAG, "set twitter values done");
	}

	// twitter Related Functions
	public void initTwitter() {
		Log.i(TAG, "Loading initTwitter");

		// Each call replaces any previous client, so every connect or tweet press rebuilds it and
		// reapplies the consumer credentials.
		_context.mTwitter = new TwitterFactory().getInstance();
		Log.i(TAG, "Got Twitter4j");

		_context.mTwitter.setOAuthConsumer(_context.TWITTER_CONSUMER_KEY,
				_context.TWITTER_CONSUMER_SECRET);
		Log.i(TAG, "Inflated Twitter4j");

		// Both token and secret must be set; if either is still "-1" the full web login starts
		// again.
		if (!_context.twitterSecret.equals("-1")
				&& !_context.twitterToken.equals("-1")) {
			Log.i(TAG, "Repeat User");
			loginAuthorisedUser();
		} else {
			Log.i(TAG, "New User");
			loginNewUser();
		}
	}

	private void loginNewUser() {
		try {

			Log.i(TAG, "Request App Authentication");

			// mReqToken must be kept until the callback arrives, because authoriseNewUser pairs it
			// with the verifier.
			mReqToken = _context.callTwitter(() -> _context.mTwitter.getOAuthRequestToken(CALLBACK_URL));

			Log.i(TAG, "Starting Webview to login to twitter");
			WebView twitterSite = new WebView(this);
			twitterSite.loadUrl(mReqToken.getAuthenticationURL());
			// The WebView replaces the whole layout, so the buttons are gone until
			// authoriseNewUser inflates social_networks again.
			setContentView(twitterSite);

		} catch (TwitterException e) {
			Toast.makeText(this, "Twitter Login error, try again later",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void loginAuthorisedUser() {
		Log.i(TAG, "token: [stored]");
		AccessToken at = new AccessToken(_context.twitterToken,
				_context.twitterSecret);

		Log.i(TAG, "log in as : " + at.getScreenName());
		_context.mTwitter.setOAuthAccessToken(at);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(TAG, "New Intent Arrived");
		dealWithTwitterResponse(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
	}

	private void dealWithTwitterResponse(Intent intent) {
		Uri uri = intent.getData();
		// Only intents whose data begins with CALLBACK_URL are treated as the login reply; any
		// other intent is ignored.
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {

			// oAuth verifier
			String verifier = uri.getQueryParameter("oauth_verifier");

			authoriseNewUser(verifier);
		}
	}

	private void authoriseNewUser(String verifier) {
		try {
			AccessToken at = _context.callTwitter(() -> _context.mTwitter.getOAuthAccessToken(mReqToken,
					verifier));
			_context.mTwitter.setOAuthAccessToken(at);

			saveAccessToken(at);

			Log.i(TAG, "new user: " + at.getScreenName());
			// finish twitt
			setContentView(R.layout.social_networks);
			// The layout was inflated anew, so the listeners must be set again on its fresh views.
			setButtons();
			setTwitterValues();
			_context.tweetMessage();
		} catch (TwitterException e) {
			Toast.makeText(this, "Twitter auth error x01, try again later",
					Toast.LENGTH_SHORT).show();
		}
	}

	private void saveAccessToken(AccessToken at) {
		_context.twitterToken = at.getToken();
		_context.twitterSecret = at.getTokenSecret();
		try {
			// The display name needs one more call; if it fails the token is still saved but the
			// name keeps its old value, possibly "-1", so setTwitterValues then shows not
			// connected.
			_context.twitterUsername = _context.callTwitter(() -> _context.mTwitter.showUser(
					at.getScreenName())).getName();
			Log.i(TAG, "twitter user: " + _context.twitterUsername);
		} catch (TwitterException e) {
			Toast.makeText(this, "twitter getName exception",
					Toast.LENGTH_SHORT).show();
		}
		_context.saveSettings();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.twitter_imageButtonConnect:
			Log.i(TAG, _context.twitterUsername);
			initTwitter();
			break;
		case R.id.twitter_imageButtonDisconnect:
			Log.i(TAG, "deconnexion");
			// Resetting all three fields to "-1" and saving makes the next connect go through the
			// new-user web login.
			_context.twitterToken = "-1";
			_context.twitterUsername = "-1";
			_context.twitterSecret = "-1";
			_context.mTwitter = null;
			_context.saveSettings();

			TextView twitterUsername = (TextView) findViewById(R.id.twitter_username);
			twitterUsername.setText(R.string.reseau_social_nonconnecte);
			ImageView imgAvatar = (ImageView) findViewById(R.id.twitterAvatar);
			imgAvatar.setImageDrawable(null);
			break;
		case R.id.buttontwitt:
			initTwitter();
			// The tweet is sent only when a display name is known; for a new user initTwitter
			// starts the web login instead.
			if (!_context.twitterUsername.equals("-1")) {
				_context.tweetMessage();
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back starts MainActivity in place of the default back handling.
		Intent mainIntent = new Intent(this, MainActivity.class);
		startActivity(mainIntent);
	}
}
