package org.melvoBex.ski;

import android.os.AsyncTask;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests current weather from OpenWeatherMap for the request coordinates. The getters and
 * getIconIdNow always return 0.
 */
public class OpenWeatherMapTracker implements meteoTracker{

	// the point (longitude/latitude) this station is retrieving weather for
	public float request_longitude;
	public float request_latitude;
	
	// API openweathermap 
	final static String API_WEATHER ="http://api.openweathermap.org/data/2.5/weather";
	final static String APPID = "YOUR_OPENWEATHERMAP_APPID";
	
	// the place getting the weather data
	public float getLatitude() { return 0; }
	
	public float getLongitude() { return 0; }
		
	
	/**
	 * AsyncTask runs the HTTP request off the UI thread. It returns nothing and keeps no result.
	 */
	private class updateTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... url) {
			InputStream is;
			Log.d("melvoBex","try to update");
			
			String result="";
			
			// on prépare la requete
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			
			// The key and the coordinates are sent as a URL-encoded form body of a POST.
			nameValuePairs.add(new BasicNameValuePair("APPID",APPID));
			// String concatenation uses Float.toString, so 45.5f is sent as "45.5".
			nameValuePairs.add(new BasicNameValuePair("lon",""+request_longitude));
			nameValuePairs.add(new BasicNameValuePair("lat",""+request_latitude));
			
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(API_WEATHER);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				
			}catch(Exception e){
				// On any connection failure the task stops here, so nothing is read or parsed.
				Log.e("melvoBex", "Erreur dans la connexion http " + e.toString());
				return null;
			}
			// conversion de la réponse en chaine de caratères
			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(is,"utf-8"),256);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null){
					sb.append(line + "\n");
				}
				is.close();
				result=sb.toString();
			}catch(Exception e){
				// If reading fails, result stays empty. new JSONObject("") then throws a
				// JSONException, which is caught below.
				Log.e("melvoBex", "Erreur de conversion du resultat " + e.toString());
			}
			//parsing des données JSON, 
			// { "coord": { "lon": 145.77, "lat": -16.92 }, "weather": [ { "id": 802, "main": "Clouds", "description": "scattered clouds", "icon": "03n" } ], "base": "cmc stations", "main": { "temp": 300.15, "pressure": 1007, "humidity": 74, "temp_min": 300.15, "temp_max": 300.15 }, "wind": { "speed": 7.2, "gust": 7.2, "deg": 130 }, "clouds": { "all": 36 }, "dt": 1373737200, "sys": { "message": 0.0087, "country": "AU", "sunrise": 1373652556, "sunset": 1373691699 }, "id": 2174856, "name": "Cairns", "cod": 200 } 
			try{
				JSONObject jsonObj = new JSONObject(result);
				JSONObject jObj_coord = jsonObj.getJSONObject("coord");
				jObj_coord.getDouble("lon");
				jObj_coord.getDouble("lat");

				JSONArray jArray_weather = jsonObj.getJSONArray("weather");
				// Only the first "weather" entry is read. An empty array throws a JSONException,
				// which is logged.
				JSONObject jObj_w = jArray_weather.getJSONObject(0);
				jObj_w.getInt("id");
				jObj_w.getString("icon");
				
			}catch(JSONException e){

				Log.e("log_tag", "Error parsing data "+e.toString());

			}
			
			return null;
		}
		
		
	}

	@Override
	public int getIconIdNow() {
		return 0;
	}
}
