/*
 * Polls a remote server on two Handler timers and turns its JSON replies into map markers. The
 * glider timer runs updateTask, which posts the map center and span, rebuilds listeItem on a
 * worker thread, then redraws the overlay through afficheIcones on the UI thread. The balise timer
 * runs updateBaliseTask, which inserts or updates entries in listeBalises by id; they appear at
 * the next redraw. Both tasks send latitude, longitude and degree, which updatePosition refreshes
 * from the map view while appending a point to myPath. A nested task signs requests to a second
 * tracking service with HMAC codes and fills listeItemLeo.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.PathOverlay;

/**
* Communication with online server API
*/

public class Receiver
{
	private final ApplicationContext _context;
	private MainActivity _activity;
	public SitesOverlay _sitesOverlay;
	/**
	 * Glider markers from the latest updateTask reply, refilled on a worker thread, then sorted
	 * and read on the UI thread by afficheIcones.
	 */
	public ArrayList<customItem> listeItem = new ArrayList<customItem>();
	/**
	 * Balises keyed by server id; this class only adds or updates entries, so a balise stays on
	 * the map after it leaves the reply.
	 */
	public Map<Integer,BaliseItem> listeBalises = new ConcurrentHashMap<Integer,BaliseItem>();
	public Collection<BaliseItem> collection;
	/**
	 * Markers from the second tracking service keyed by trackID; an entry for the same trackID
	 * replaces the earlier one.
	 */
	public SparseArray<customItem> listeItemLeo = new SparseArray<customItem>(50);
	/**
	 * Icon width in pixels at scale factor 1; the height follows the source's aspect ratio.
	 */
	static int SPRITE_SIZE_MIN = 50;
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Longitude span of the visible map in degrees, sent as "degree" with glider requests; it
	 * stays 1 until updatePosition runs.
	 */
	private double degree = 1;
	/**
	 * Separate handlers let removeCallbacksAndMessages(null) stop one polling chain without
	 * touching the other.
	 */
	private Handler handler = new Handler();
	private Handler handlerBalises = new Handler();
	public PathOverlay myPath;
	static android.R.string test;
	/**
	 * Cached version body; once it is non-null, getLastVersion makes no further request.
	 */
	public static String lastVersion = null;

	
	/**
	* Constructor
	*/
	public Receiver(Activity activity, ApplicationContext context)
	{
		// The cast throws unless the activity is a MainActivity, whose map view and resource proxy
		// the class uses.
		_activity = (MainActivity) activity;
		_context = context;
		// values() is a live view, so balises put into the map later show up here without
		// reassigning. The map is concurrent: the balise task fills it on a worker thread while
		// afficheIcones reads it on the UI thread.
		collection = listeBalises.values();
		myPath = new PathOverlay(Color.BLUE, _context);
		// Runs after myPath is created because updatePosition appends to it; the map view must
		// already exist.
		updatePosition();
		// Only glider polling starts here; balise polling waits for startUpdateBalises.
		startUpdate();
		Log.i("melvobex","Receiver constructor");
	}
	
	/**
	* Start gliders update
	*/
	public void startUpdate(){
	  // The first run comes after 500 ms and the runnable then reposts itself, so each call adds
	  // another chain until stopUpdate.
	  handler.postDelayed(updateRunnable, 500);
	}
	
	/**
	* Stop gliders update
	*/
	public void stopUpdate(){
	  // A null token removes every pending post on this handler, which ends the chain because the
	  // runnable reposts only when it runs.
	  handler.removeCallbacksAndMessages(null);
	}
	
	/**
	* Start balises update
	*/
	public void startUpdateBalises(){
	  handlerBalises.postDelayed(updateBaliseRunnable, 500);
	}
	
	/**
	* Stop balises update
	*/
	public void stopUpdateBalises(){
	  handlerBalises.removeCallbacksAndMessages(null);
	}
	
	/**
	* Handler to gliders update
	*/
	public Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {	
			// Only states -2 and 0 start a fetch; the task checks the state and the pause flag
			// again before any request.
			if(_context.state == -2 || _context.state == 0)
			{
				new updateTask().execute();
			}
			
			// Reposts whatever the state is, so polling resumes by itself once the state allows it
			// again.
			handler.postDelayed(this, 10000);
			Log.i("melvobex","receiver.updateRunnable");
		}
	};
	
	/**
	* Handler to balises update
	*/
	public Runnable updateBaliseRunnable = new Runnable() {
		@Override
		public void run() {	
			if(_context.displayBalises) {
				if(_context.state == -2 || _context.state == 0)
				{
					new updateBaliseTask().execute();
				}
			}
			// 600000 ms is ten minutes between balise checks.
			handlerBalises.postDelayed(this, 600000);
		}
	};
	
	/**
	* Scale images with altitude
	*/
	// Scale standard icon with altitude of the cliker
	public Drawable scaleDrawable(Drawable d, float altitude) {
	    // The drawable must be a BitmapDrawable, or the cast throws.
	    Bitmap src = ((BitmapDrawable) d).getBitmap();
	    // Example: altitude 0 gives k = 1.5 and a 75 px wide icon; 2000 m gives k = 2 and 100 px.
	    // A 40x60 source at k = 1.5 becomes 75x112.
	    float k = (float) (altitude/4000.f+1.5);
	    float rapport = (float)src.getHeight()/src.getWidth();
	    return new BitmapDrawable(Bitmap.createScaledBitmap(src, ((int) (SPRITE_SIZE_MIN*k)), ((int) ((rapport*SPRITE_SIZE_MIN)*k)), true));
	}
	
	// Rotate and scale balises icons 
	public Drawable scaleAngleDrawable(Drawable d, float vitesse, float angle) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);	
	    Bitmap src = ((BitmapDrawable) d).getBitmap();
	    // Example: speed 0 gives a 50 px icon and speed 25 gives k = 1.5, so 75 px.
	    float k = vitesse/50 + 1;
	    float rapport = (float)src.getHeight()/src.getWidth();
	    Bitmap bmp = Bitmap.createScaledBitmap(src, ((int) (SPRITE_SIZE_MIN*k)), ((int) ((rapport*SPRITE_SIZE_MIN)*k)), true);
	    // A mutable copy of the same size, cleared to transparent, serves as a blank target; the
	    // scaled bitmap is drawn onto it rotated about its center, and corners that turn past its
	    // edges are cut off.
	    Bitmap b = bmp.copy(Bitmap.Config.ARGB_8888,true);
	    b.eraseColor(Color.TRANSPARENT);
	    Canvas tempCanvas = new Canvas(b);
	    Matrix matrix1 = new Matrix();
	    // Angle is in degrees; with the screen's y axis pointing down, positive values turn
	    // clockwise.
	    matrix1.setRotate(angle, tempCanvas.getWidth()/2, tempCanvas.getHeight()/2);
	    tempCanvas.drawBitmap(bmp,matrix1,p);
	    return new BitmapDrawable(b);
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}
	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}
	public void setDegree(double angle)
	{
		this.degree = angle;
	}
	
	// Create an ItemizedIconOverlay with items from network and display icons on the map
	private void afficheIcones()
	{
		// The overlay is created on the first redraw and added to the map only then.
		if (_sitesOverlay == null)
		{
			_sitesOverlay = new SitesOverlay(_activity, _activity.mResourceProxy, new ArrayList<>());
			_activity.mOsmv.getOverlays().add(_sitesOverlay);
		}	
		// Removes all existing markers from map
		_sitesOverlay.removeAllItems();
		
		// Add new markers on the map
		Collections.sort(listeItem, new customItem.customItemComparable());
		Iterator<customItem> it = listeItem.iterator();
		while(it.hasNext())
		{
			customItem curItem = it.next();
			Log.d(curItem.club,"" + curItem.club.equals(_context.club));
			// Without the group filter every glider is shown; with it only gliders whose club
			// equals the context's club.
			if((_context.filterGroup && curItem.club.equals(_context.club)) || !_context.filterGroup)
			{
				_sitesOverlay.addItem(curItem);
			}
		}
		// Balises are added after the gliders, from the live view of listeBalises.
		if(_context.displayBalises) {
			for (BaliseItem balise : collection)
			{
				_sitesOverlay.addItem(balise);
			}
		}
		_activity.mOsmv.invalidate();
	}
	
	// Update current position in variables and add a point to plotted path
	public void updatePosition(){
		// Map coordinates are in microdegrees; dividing by 1e6 turns 45123456 into 45.123456.
		IGeoPoint pos = _activity.mOsmv.getMapCenter();
		this.setLatitude(pos.getLatitudeE6()/1000000.);   
		this.setLongitude(pos.getLongitudeE6()/1000000.);
		this.setDegree(_activity.mOsmv.getLongitudeSpan()/1000000.);
		// Each call adds a point, and both tasks call this on every fetch, so the path grows by
		// one point per request.
		myPath.addPoint(pos);
	}
	
	public static String getLastVersion()
	{
		// A failed request returns null and leaves the cache empty, so the next call tries again.
		if(lastVersion == null) {
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(ApplicationContext.API_GET_VERSION);
				HttpResponse response = httpclient.execute(httpget);
				lastVersion = EntityUtils.toString(response.getEntity());
			}catch(Exception e){
			 	Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
			 	return null;
			}
		}
		return lastVersion;
	}
	public int getNumberOfGliders()
	{
		// Returns the first line of the reply as an int, or 0 when the connection fails.
		int returnVal = 0;
		InputStream is = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(_context.API + _context.API_GET_NUMBER);
			HttpResponse response = httpclient.execute(httpget);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();
		}catch(Exception e){
		 	Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
		 	return returnVal;
		}
		String temp;
		try{
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, _context.CHARSET), 256);
		        temp = reader.readLine();
		        is.close();
		        // A body that is not a number returns 0, like a failed connection.
		        returnVal = Integer.parseInt(temp);
		        }
		    catch(Exception e)
		    {
		      Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
		    return returnVal;
		    }
		return returnVal;
	}
	
	/**
	* Get informations from URL in JSON format.
	*/
	public String getInformations(String urlcompl)
	{
		InputStream is = null;
		// Returns "" on connection failure; result is set only after the whole body is read, so a
		// read error also leaves "". Callers treat "" as no data.
		String result = "";
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet httpget = new HttpGet(urlcompl);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}catch(Exception e){
				Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
				return result;
			}
			//convert response to string
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, _context.CHARSET), 256);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				// Each line gets a trailing newline, the last one included.
				sb.append(line + "\n");
				}
				is.close();
				result=sb.toString();
				}
				catch(Exception e){
				  Log.e("log_tag", "Receiver: Error converting result: "+result);
				}
			Log.w("log_receiver",result);
			return result;
		}
	
	/**
	 * Same as the GET version, but sends the pairs as a form-encoded POST body.
	 */
	public String getInformations(String urlcompl, ArrayList<NameValuePair> nameValuePairs)
	{
		InputStream is = null;
		String result = "";
			try{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(urlcompl);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
			}catch(Exception e){
				Log.e("log_tag", "receiver.update: Error in http connection "+e.toString());
				return result;
			}
			//convert response to string
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, _context.CHARSET), 256);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
				}
				is.close();
				result=sb.toString();
				}
				catch(Exception e){
				  Log.e("log_tag", "Receiver: Error converting result: "+result);
				}
			Log.w("log_receiver",result);
			return result;
		}

	// Async task to update balises informations 
	private class updateBaliseTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg) {

			// rechargementBalisesNecessaire forces a fetch even when paused or in state -3 or -1,
			// though displayBalises must still be set.
			if((_context.state != -3 && _context.state != -1 && !_context.pause) || _context.rechargementBalisesNecessaire)
			{
				if(_context.displayBalises) {
					// The flag is cleared before the request, so a failed request is not retried
					// until something sets it again.
					_context.rechargementBalisesNecessaire = false;
					updatePosition();
					ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("lng",""+longitude));
					nameValuePairs.add(new BasicNameValuePair("lat",""+latitude));
					// Balise requests always send 180 here, whereas glider requests send the
					// visible span.
					nameValuePairs.add(new BasicNameValuePair("degree","180"));
					
					// Send request to the server and wait for response
					Log.d("melvobex", "updateBalise");
					String result = getInformations(_context.API + _context.API_GET_BALISES, nameValuePairs);
					Log.d("melvobex: balises",result);
					
					// Process JSON structure to handle informations
					if(!result.equals("")){
						try{
							JSONArray jArray = new JSONArray(result);
				
							for(int i=0;i<jArray.length();i++){
								JSONObject json_data = jArray.getJSONObject(i);
								int id = json_data.getInt("id");
								// A fresh drawable per balise, because scaling and rotation always
								// start from the unscaled source.
								Drawable d2 = _activity.getResources().getDrawable(R.drawable.balise);
								// For a known id only speeds, directions, temperature and marker
								// change; the name and position set at creation stay.
								if(listeBalises.containsKey(id)) {
									BaliseItem curBalise = listeBalises.get(id);
									curBalise.vitesseMaxi = json_data.getDouble("vitesseMaxi");
									curBalise.vitesseMoyenne = json_data.getDouble("vitesseMoyenne");
									curBalise.directionMaxi = json_data.getDouble("directionMaxi");
									curBalise.directionMoyenne = json_data.getInt("directionMoyenne");
									curBalise.temperature = json_data.getInt("temperature");
									// 90 degrees are added before rotating: direction 0 turns the
									// icon by 90, direction 90 by 180.
									d2 = scaleAngleDrawable(d2, (float)json_data.getDouble("vitesseMoyenne"), (90+(float)curBalise.directionMoyenne));
									curBalise.setMarker(d2);
								}
								else {
									d2 = scaleAngleDrawable(d2, (float)json_data.getDouble("vitesseMoyenne"), (90+(float)json_data.getDouble("directionMoyenne")));
					                BaliseItem item = new BaliseItem(json_data.getString("nom"),"Vent maxi: " + json_data.getDouble("vitesseMaxi"),
					    	    				 new GeoPoint(json_data.getDouble("latitude"), json_data.getDouble("longitude")),
					    	    				 d2);
									item.nickname = json_data.getString("nom");
									item.latitude = json_data.getDouble("latitude");
									item.longitude = json_data.getDouble("longitude");
									item.altitude = json_data.getDouble("altitude");
									item.vitesseMaxi = json_data.getDouble("vitesseMaxi");
									item.vitesseMoyenne = json_data.getDouble("vitesseMoyenne");
									item.directionMaxi = json_data.getDouble("directionMaxi");
									item.directionMoyenne = json_data.getInt("directionMoyenne");
									item.temperature = json_data.getInt("temperature");
									item.id = id;
									listeBalises.put(item.id, item);
								}
							}		
						}
						catch(JSONException e){
					        Log.e("log_tag", "Error parsing data "+e.toString());
						}
					}		
				}
			}
			return null;	
		}
		protected void onPostExecute(Void result) {
			Log.d("melvobex", "updated balises");
		}
	}
	
	// Async task to update gliders informations 
	private class updateTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg) {

			if(_context.state != -3 && _context.state != -1  && !_context.pause)
			{
				updatePosition();
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("lng",""+longitude));
				nameValuePairs.add(new BasicNameValuePair("lat",""+latitude));
				nameValuePairs.add(new BasicNameValuePair("degree","" + degree));
				
				// Send request to the server and wait for response
				String result = getInformations(_context.API + _context.API_GET, nameValuePairs);
				
				// Process JSON structure to handle informations
				if(!result.equals("")){
					try{
						JSONArray jArray = new JSONArray(result);
						// Cleared only after the reply parses as an array, so a malformed reply
						// keeps the previous gliders; an error partway through leaves a partial
						// list.
						listeItem.clear();
			
						for(int i=0;i<jArray.length();i++){
							JSONObject json_data = jArray.getJSONObject(i);
							Drawable d1 = _activity.getResources().getDrawable(BaseItem.getDrawableId(json_data.getInt("action")));
							Drawable d2;
							// Flying actions 1 and 2 scale with altitude; every other action gets
							// the fixed ground-level size, k = 1.5.
							switch(json_data.getInt("action"))
							{
							case 1:
							case 2:
								double altitude = json_data.getDouble("altitude");
								d2 = scaleDrawable(d1, (float)altitude);
								break;
							default:
					            d2 = scaleDrawable(d1, 0);
								break;
							}
			                // Title is the nickname and the snippet is the altitude followed by "
			                // m".
			                customItem item = new customItem(json_data.getString("nickname"),json_data.getDouble("altitude") + " m",
	  	    				 new GeoPoint(json_data.getDouble("latitude"), json_data.getDouble("longitude")),
	  	    				 d2);
							item.cle = json_data.getString("cle");
							item.nickname = json_data.getString("nickname");
							item.latitude = json_data.getDouble("latitude");
							item.longitude = json_data.getDouble("longitude");
							item.altitude = (int) json_data.getDouble("altitude");
							Log.w("melvobex","altitude: " + item.altitude + " m"); 
							item.speed = json_data.getDouble("speed");
							item.action = json_data.getInt("action");
							item.club = json_data.getString("groupe");
							Log.d("receiver",item.club);
							listeItem.add(item);
						}		
					}
					catch(JSONException e){
				        Log.e("log_tag", "Error parsing data "+e.toString());
					}
				}		
			}
			return null;	
		}
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, and redraws even when doInBackground skipped the fetch.
			afficheIcones();
			_activity.mOsmv.invalidate();
		}
	}
	
/**
 * Requests carry vc, an HMAC of the last challenge qwe; a reply with newqwe 1 brings a new
 * challenge and the request is repeated.
 */
private class updateLeonardo extends AsyncTask<Void, Void, Void> {
		
		// Shared leonardo keys
		private static final String HASH_ALGORITHM = "HmacSHA256";
		private static final String LEO_API_KEY = "YOUR_LEO_API_KEY";
		private static final String LEO_API_SECRET = "YOUR_LEO_API_SECRET";
		private static final String TAG = "LEO melvobex";

		/**
		 * Challenge value sent with the first request, replaced by each qwe the server returns.
		 */
		private String next_question = "-1";
		
		/**
		 * Signum 1 reads the bytes as unsigned, and the width pads to two hex digits per byte, so
		 * a 32-byte HMAC always gives 64 characters with leading zeros kept.
		 */
		public String toHex(byte[] arg) {
		    BigInteger bi = new BigInteger(1, arg);
		    return String.format("%0" + (arg.length << 1) + "x", bi);
		}

		/**
		 * Keeps the first 16 hex characters, that is the first 8 bytes of the HMAC.
		 */
		private String encode(String key, String data) {
			String str_encoded = "-1";
			try {
			Mac sha256_HMAC = Mac.getInstance(HASH_ALGORITHM);
			SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
			sha256_HMAC.init(secret_key);
			str_encoded = toHex(sha256_HMAC.doFinal(data.getBytes()));
			Log.d("melvobex", "data: "+data+" -> string encoded: " + str_encoded);
			}
			catch (InvalidKeyException  | NoSuchAlgorithmException e)
			{
				
			}
			return str_encoded.substring(0, 16);
		}
		/**
		 * Returns the full 64-character hex HMAC of the text, or null if the algorithm or key is
		 * rejected.
		 */
		public String hashMac(String secretKey, String text) {
		    try {
		        SecretKeySpec sk = new SecretKeySpec(secretKey.getBytes(), HASH_ALGORITHM);
		        Mac mac = Mac.getInstance(sk.getAlgorithm());
		        mac.init(sk);
		        final byte[] hmac = mac.doFinal(text.getBytes());
		        Log.d("melvobex", "data: "+text+" -> string encoded: " + toHex(hmac));
		        return toHex(hmac);
		    } catch (NoSuchAlgorithmException e1) {
		        Log.e("melvobex", "NoSuch Algorithm");
		    } catch (InvalidKeyException e) {
		        Log.e("melvobex", "Invalid Key Exception");
		    }
		    return null;
		}
		
		/**
		 * Maps the service's activity codes to the action ids that BaseItem.getDrawableId takes;
		 * any code not listed becomes 0.
		 */
		private int leoActivityToAction(int activity)
		{
			int action;
			switch(activity) {
			case 1:
				action = 1;
				break;
				
			case 2:
				action = 2;
				break;
				
			case 4:
				action = 2;
				break;
			
			case 8:
				action = 3;
				break;
				
			case 16:
				action = 1;
				break;
				
			case 32:
				action = 60;
				break;
			
			case 64:
				action = 7;
				break;
				
			case 128:
				action = 4;
				break;
	
			case 16385:
				action = 20;
				break;	
	
			case 16386:
				action = 32;
				break;
				
			case 16388:
				action = 62;
				break;	
	
			case 16401:
				action = 21;
				break;	
				
			case 16402:
				action = 22;
				break;
				
			case 16400:
				action = 20;
				break;
				
			case 16403:
				action = 62;
				break;	
	
			case 16600:
				action = 44;
				break;
			case 16601:
				action = 41;
				break;
			case 16602:
				action = 41;
				break;	
				
			case 17100:
				action = 24;
				break;
				
			case 17101:
				action = 24;
				break;	
				
			case 16500:
				action = 0;
				break;
				
			case 16501:
				action = 0;
				break;
				
			case 16502:
				action = 0;
				break;
				
			default:
				action = 0;
				break;
			}
			return action;
		}
		
		
		@Override
		protected Void doInBackground(Void... arg) {

				String LEO_API_URL = "http://api.livetrack24.com/api/v2/op/";
				String command = LEO_API_URL + 30 + "/";
				command = command + "lat/" + latitude + "/";
				command = command + "lon/" + longitude + "/";
				command = command + "radius/" + "180" + "/";
				command = command + "ak/" + LEO_API_KEY + "/";
				String commandBase = command;
				
				Log.d(TAG, "next question: " + next_question);
				command = command + "vc/" + hashMac(LEO_API_KEY, next_question);
				Log.i(TAG, command);
				// Send request to the server and wait for response
				int newqwe = 1;
				String result = getInformations(command);
				Log.d("melvobex",result);
				JSONObject jsonObj = null;
				int count = 0;
				try
				{
					// Each pass parses the current reply, stores its qwe and fetches again, at
					// most three times; the user list is read from jsonObj, the reply parsed in
					// the last pass.
					while(newqwe == 1 && count < 3)
					{
						jsonObj = new JSONObject(result);
						newqwe = jsonObj.getInt("newqwe");
						next_question = jsonObj.getString("qwe");
						Log.d(TAG, "next question: " + next_question);
						result = getInformations(commandBase + "vc/" + hashMac(LEO_API_KEY,next_question));
						count++;
					}
					// Still newqwe 1 after three passes means no user list is read and nothing is
					// added.
					if(newqwe == 1)
					{
						Log.d("melvobex","LEO UPDATE ERROR: bad answer to qwe");
					}
					else
					{
						// Process JSON structure to handle informations
						JSONArray jArray = jsonObj.getJSONArray("userlist");	
						for(int i=0;i<jArray.length();i++){
							JSONObject json_data = jArray.getJSONObject(i);
							int action = leoActivityToAction(json_data.getInt("activity"));
							Drawable d1 = _activity.getResources().getDrawable(BaseItem.getDrawableId(action));
							Drawable d2;
							switch(action)
							{
							case 1:
							case 2:
								double altitude = json_data.getDouble("alt");
								d2 = scaleDrawable(d1, (float)altitude);
								break;
							default:
					            d2 = scaleDrawable(d1, 0);
								break;
							}
							customItem item = new customItem(json_data.getString("username"),json_data.getDouble("alt") + " m",
										new GeoPoint(json_data.getDouble("lat"), json_data.getDouble("lon")),
										d2);
								item.cle = json_data.getString("username");
								item.nickname = item.cle;
								item.latitude = json_data.getDouble("lat");
								item.longitude = json_data.getDouble("lon");
								// Altitude is truncated to whole metres, as in the glider task.
								item.altitude = (int) json_data.getDouble("alt");
								item.action = action;
								Log.d("receiver",item.nickname);
								listeItemLeo.put(json_data.getInt("trackID"),item);
						}
					}		
				}
				catch(JSONException e){
			        Log.e("log_tag", "Error parsing data "+e.toString());
				}
			return null;	
		}
		protected void onPostExecute(Void result) {
		}
	}


}
