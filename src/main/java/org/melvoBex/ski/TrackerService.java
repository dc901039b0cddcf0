/*
 * Background service that starts tracking: on creation it loads settings, puts the LocationManager
 * on ApplicationContext and builds a Tracker, which registers for updates and sends a first
 * position at once. The static enRoute flag is true from onStartCommand until onDestroy, which
 * detaches the tracker.
 */
package org.melvoBex.ski;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

public class TrackerService extends Service {

	ApplicationContext _context;
	public Tracker tracker;
	private LocationManager locationMgr = null;
	public static boolean enRoute=false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	boolean gps_enabled = true;
	boolean network_enabled = true;

	// service created by the system on startup.
	@Override
	public void onCreate() {
		_context = (ApplicationContext) getApplicationContext();
		_context.loadSettings();
		locationMgr = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Must be set before new Tracker, since the Tracker constructor reads _context._lm
		// straight away.
		_context._lm = locationMgr;
		tracker = new Tracker(_context);
		// If a check throws, the matching flag keeps its default of true.
		try {
			// exceptions will be thrown if provider is not permitted.
			gps_enabled = locationMgr
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = locationMgr
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}
		Log.d("melvobex", "service created: " + _context);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		enRoute = false;
		Log.d("melvobex", "service ended");
		locationMgr.removeUpdates(tracker);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enRoute = true;
		Log.d("melvobex", "service started");
		return super.onStartCommand(intent, flags, startId);
	}
	
	public boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    // Scans every running service and matches by full class name.
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if (TrackerService.class.getName().equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

}
