/*
 * Reads the device position through the LocationManager held on ApplicationContext, copies each
 * fix into shared context fields and posts them to the tracking API on a background task.
 * getLocation picks one provider and registers this object for its updates; each callback then
 * goes through update(Location) to refresh the context and update() to send it. unregister posts
 * the key pair to a separate endpoint, and stopUsingGPS detaches the listener.
 */
package org.melvoBex.ski;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.osmdroid.util.GeoPoint;

public class Tracker implements LocationListener {

	// The minimum distance to change Updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 10; // 10
																	// meters

	// The minimum time between updates in milliseconds
	private static final long MIN_TIME_BW_UPDATES = 1000 * 10; // 10 seconds
	Location location; // location
	boolean isGPSEnabled = false;
	boolean isNetworkEnabled = false;
	boolean canGetLocation = false;
	public ApplicationContext _context;

	/**
	 * Construction already sends one update: onLocationChanged runs with the last known fix, or
	 * with null, in which case the context's earlier coordinates are posted unchanged.
	 */
	public Tracker(ApplicationContext context) {
		_context = context;
		getLocation();
		Log.d("melvobex", "Tracker constructeur");
		onLocationChanged(location);
	}
	
	public Location getLocation() {
		Log.d("melvobex","getLocation()");
		try {

			// getting GPS status
			isGPSEnabled = _context._lm
					.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// getting network status; the network serves only while the GPS is off
			isNetworkEnabled = !isGPSEnabled && _context._lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// canGetLocation becomes true only when one provider is on; with both off nothing is
			// registered and location keeps its previous value.
			if (isGPSEnabled || isNetworkEnabled) {

				this.canGetLocation = true;

				// Reached only when GPS is off; example: GPS off and network on registers the
				// network provider and skips the GPS block because isGPSEnabled is false.
				if (isNetworkEnabled) {
					_context._lm.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							MIN_TIME_BW_UPDATES,
							MIN_DISTANCE_CHANGE_FOR_UPDATES, this);
					Log.d("Network", "Network");
					if (_context._lm != null) {
						location = _context._lm
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
						if (location != null) {
							update(location);
						}
					}
				}

				// GPS only when the network gave no location
				if (isGPSEnabled && location == null) {
					// Reached whenever GPS is on, since isNetworkEnabled is then false; it is
					// skipped only if location still holds a fix from an earlier getLocation call.
					_context._lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
							MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
							this);
					Log.d("GPS Enabled", "GPS Enabled");
					if (_context._lm != null) {
						location = _context._lm
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (location != null) {
							update(location);
						}
					}
				}

			}

		} catch (Exception e) {
			// Any exception from the LocationManager is printed and the current location is still
			// returned.
			e.printStackTrace();
		}

		return location;
	}
	
	public void update(Location location) {
		// A null fix is ignored, leaving the previous values in the context.
		if (location != null) {

			_context.longitude = location.getLongitude();
			_context.latitude = location.getLatitude();
			// Altitude is truncated to whole metres, for example 1834.7 becomes 1834.
			_context.altitude = (int) location.getAltitude();
			_context.speed = location.getSpeed();
			Log.d("melvobex", "alt: " + _context.altitude + "lat: "
					+ _context.latitude + " lon: " + _context.longitude);
		}
	}

	/**
	 * Built from the shared context, so it reflects the last fix given to update rather than this
	 * object's location field.
	 */
	public GeoPoint getCurrentPoint() {
		return new GeoPoint(_context.latitude, _context.longitude);
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("melvobex","onLocationChanged");
		update(location);
		// update() runs even when the fix is null, so a send is attempted on every callback.
		update();
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void unregister() {
		// Runs the POST and reads the reply on the calling thread; a connection failure returns at
		// once, and a read failure leaves result empty before it is logged.
		String result = "";
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("cle", _context.key));
		nameValuePairs
				.add(new BasicNameValuePair("pass", _context.private_key));

		InputStream is;
		// http post
		try {

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(_context.API
					+ _context.API_UNREGISTER);
			httppost.setHeader("User-Agent", _context.user_agent);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (Exception e) {
			Log.e("melvoBex", "Erreur dans la connexion http: " + e.toString());
			return;
		}

		// convert response to string
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, _context.CHARSET), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e) {
			Log.e("melvoBex", "Error converting result " + e.toString());
		}

		Log.i("melvoBex", result);

		return;

	}

	public void update() {
		// Each call starts a new AsyncTask and does not wait for an earlier send to finish.
		new updateTask().execute();
		Log.i("melvobex","Tracker send info");
	}

	private class updateTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			Log.d("melvoBex", "try to update");

			// vérifie qu'on peut update en testant qu'il n'y a pas eu d'erreur
			// grave (state à -3) ni un message d'erreur (state à -2)
			if (_context.state != -3
					&& _context.state != -2) {
				// modification is cleared before the POST, so it is false even when the send below
				// fails.
				_context.modification = false;
				

				Log.d("melvoBex", "Tracker send update; key: " + _context.key);
				String result = "";
				// Numbers are sent as strings built by concatenation, for example a speed of 3.5f
				// becomes "3.5".
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("cle", _context.key));
				nameValuePairs.add(new BasicNameValuePair("pass",
						_context.private_key));
				nameValuePairs.add(new BasicNameValuePair("alt", ""
						+ _context.altitude));
				nameValuePairs.add(new BasicNameValuePair("lng", ""
						+ _context.longitude));
				nameValuePairs.add(new BasicNameValuePair("lat", ""
						+ _context.latitude));
				nameValuePairs.add(new BasicNameValuePair("speed", ""
						+ _context.speed));
				nameValuePairs.add(new BasicNameValuePair("nick", ""
						+ _context.nickname));
				nameValuePairs.add(new BasicNameValuePair("action", ""
						+ _context.action));
				nameValuePairs.add(new BasicNameValuePair("group", ""
						+ _context.club));
				Log.d("melvoBex", "update: action:" + _context.action);

				InputStream is;
				// http post
				try {

					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(_context.API
							+ _context.API_UPDATE);
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();

				} catch (Exception e) {
					Log.e("melvoBex",
							"Erreur dans la connexion http " + e.toString());
					// Returning here abandons only this send; the next location callback starts a
					// fresh one.
					return null;
				}

				// convert response to string
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is, _context.CHARSET), 256);
					StringBuilder sb = new StringBuilder();
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
					is.close();
					result = sb.toString();
				} catch (Exception e) {
					Log.e("melvoBex",
							"Erreur de conversion du resultat " + e.toString());
				}

				// the API answers with an integer when the update succeeded
				try {
					// The parsed value is discarded; the outcome only changes the log line, and an
					// empty result from a failed read counts as not OK.
					Integer.parseInt(result.trim());
					Log.d("melvoBex", "tracker update OK: return value=" + result);
				} catch (NumberFormatException e) {
					Log.d("melvoBex", "tracker update NOT OK: return value=" + result);
				}
			} else {
				Log.d("melvoBex", "cannot update because state="
						+ _context.state);
			}
			return null;
		}
	}

	// Stop using GPS listener

	public void stopUsingGPS() {
		if (_context._lm != null) {
			// Detaches this listener from both providers at once, since both registrations used
			// the same object.
			_context._lm.removeUpdates(Tracker.this);
		}
	}

}
