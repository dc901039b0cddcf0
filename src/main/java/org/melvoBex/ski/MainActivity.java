/*
 * Runs the app's map screen. onCreate loads the settings into the shared ApplicationContext and
 * then calls createKeys. It builds the osmdroid map with a scale bar, plus thermal tiles and a
 * minimap when enabled, starts TrackerService and wires the zoom buttons and a RayMenu. The
 * integer _context.state (-3, -2, -1 or 0) is the mode that the menu, switchEmissionReception and
 * setEmissionReception read and write. setEmissionReception maps each state to starting or
 * stopping TrackerService and to an icon. A Receiver built in onCreate starts updating in onResume
 * and stops in onPause and onDestroy. The map centre is copied back to _context and saved at
 * pause, stop and destroy, so a later launch reopens at the same view.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.MapEventsOverlay;
import org.osmdroid.bonuspack.overlays.MapEventsReceiver;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.MinimapOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

public class MainActivity extends Activity implements MapEventsReceiver {
	
	/**
	 * The map from the main layout; every overlay, zoom and centre change in this class goes
	 * through it.
	 */
	public MapView mOsmv;
	/**
	 * The application object cast in onCreate; it holds the settings, the state value and the
	 * tracker intent that every handler here reads and saves.
	 */
	public ApplicationContext _context=null;
	/**
	 * Taken from mOsmv once the overlays are in place; the zoom buttons and the centre menu item
	 * drive the map through it.
	 */
	private IMapController mapController;
	public ResourceProxy mResourceProxy;
	/**
	 * système de marqueurs gérés par les coordonnées géographiques
	 */
	public ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	private RelativeLayout rl;
	
	/**
	 * Built in onCreate from this activity and _context; its update loops follow the resume and
	 * pause cycle below.
	 */
	private Receiver reception;

	/**
	 * Stays null in the pro version, because startAdvertising then removes the ad view instead of
	 * loading it; each lifecycle method checks for null before using it.
	 */
	private AdView adView=null;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		_context = (ApplicationContext)this.getApplicationContext();
		
		// on charge les préférences 
		_context.loadSettings();
		// Settings must be loaded before everything below, since the nickname test, the overlay
		// switches, zoom, centre and state are all read from _context.
		_context.createKeys();
		
		// If the nickname still equals the default string resource, Options opens on top; the map
		// is still built underneath, so returning from Options lands on a working screen.
		if(_context.nickname.equals(getString(R.string.Nickname))) {
			Toast.makeText(getApplicationContext(), R.string.message_nickname_achanger, Toast.LENGTH_LONG).show();
			
			Intent i = new Intent(this,Options.class);
			startActivity(i);
		}
		
		// The layout must be set before any findViewById call, including the ad view lookup inside
		// startAdvertising.
		setContentView(R.layout.main);

		mOsmv = (MapView) this.findViewById(R.id.osmmapLayout);

		startAdvertising();
		
		// affichage dialog alert si certains services tournent en parallèle
		if(isConcurrentServiceRunning()) 
			buildAlertMessageConcurrentServiceRunning();
		
		// initialisation du service pour émission GPS
		_context.trackerService = new Intent(this, TrackerService.class);
		// The tracker starts at every creation whatever the saved state is; keeping the intent in
		// _context lets later stopService calls target the same service.
		startService(_context.trackerService);


		
		// on change le "monitor" par défaut
		reception = new Receiver(this, _context);
		
		/*
		 * quelques réglages pour la map
		 * 
		 */

		mOsmv.setTileSource(TileSourceFactory.MAPQUESTOSM);
		mOsmv.setMapListener(new MyMapListener(reception));
		// Passing this activity as the receiver sends taps on the map to singleTapUpHelper and
		// longPressHelper below.
		MapEventsOverlay overlay = new MapEventsOverlay(this,this);
		mOsmv.getOverlays().add(overlay);

		// affiche l'overlay thermique
		if (_context.displayThermiques) {
			// only the parameter version of the constructor supports custom TileSources
			MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
			ITileSource tileSource = new ThermalTileSource();
			tileProvider.setTileSource(tileSource);
			TilesOverlay tilesOverlay = new TilesOverlay(tileProvider,	this.getBaseContext());
			mOsmv.getOverlays().add(tilesOverlay);
		}

		mOsmv.setMultiTouchControls(true);
		// _context.zoom_level is the app's own copy of the zoom; the buttons below keep it in step
		// with the map so it can be restored next time.
		mapController = mOsmv.getController();
		// zoom precedent
		mapController.setZoom(_context.zoom_level);
		//	centre la map sur la position precedente (et non sur la 1er balise)
		mapController.setCenter(new GeoPoint(_context._mapLatitude,_context._mapLongitude));

		ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(this,mResourceProxy);
		mOsmv.getOverlays().add(mScaleBarOverlay);
		// xdpi is pixels per inch, so the bar starts half an inch left of screen centre: on a
		// 720-pixel-wide screen with xdpi 320 that is 360 - 160 = 200 pixels from the left, and 10
		// pixels down.
		mScaleBarOverlay.setScaleBarOffset((int) (this.getResources().getDisplayMetrics().widthPixels/2 - (this.getResources().getDisplayMetrics().xdpi/2)), 10);

		if(_context.afficheMinimap) {
			MinimapOverlay miniMapOverlay=new MinimapOverlay(this, mOsmv.getTileRequestCompleteHandler());
			mOsmv.getOverlays().add(miniMapOverlay);
		}
		
		ImageView ivZoomIn = (ImageView)this.findViewById(R.id.ivZoomIn);
		ivZoomIn.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	// zoomIn returns false when the map cannot zoom further, so zoom_level changes
		    	// only when the map really did.
		    	if(mapController.zoomIn())
		    		_context.zoom_level++;
		    	 mOsmv.invalidate();
		    	 
		     }
		 });
		ivZoomIn.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// A long press asks for five levels more; the stored level is then read back from
				// the map instead of adding 5, so if the map applies a different level, that is
				// what gets saved.
				mapController.setZoom(_context.zoom_level+5);
				_context.zoom_level = mOsmv.getZoomLevel();
		    	 mOsmv.invalidate();
				return true;
			}
		});
		ImageView ivZoomOut = (ImageView)this.findViewById(R.id.ivZoomOut);
		ivZoomOut.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	// Mirrors zoom-in: the counter drops only when zoomOut reports that the map moved.
		    	if(mapController.zoomOut())
		    		_context.zoom_level--;
		    	 mOsmv.invalidate();
		     }
		 });
		ivZoomOut.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// Same read-back as the long press on zoom-in, so the stored level matches
				// whatever the map applied.
				mapController.setZoom(_context.zoom_level-5);
				_context.zoom_level = mOsmv.getZoomLevel();
		    	 mOsmv.invalidate();
				return true;
			}
		});
		

		// Four items are added in this order: nothing, emission, emission with reception, and
		// reception. Each one only stores its state, swaps the menu icon and saves; none of them
		// starts or stops TrackerService.
		myMenu = (RayMenu)this.findViewById(R.id.ray_menu);
		ImageView item = new ImageView(this);
		item.setImageResource(R.drawable.nothing);
	
		myMenu.addItem(item, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// -3 is shown with the nothing icon; as in every state change here, modification
				// is set before saveSettings is called.
				_context.state = -3;
				
				myMenu.setImage(R.drawable.nothing);
				_context.modification = true;
				_context.saveSettings();
				Log.d("melvobex", "emission apres: " + _context.state);					

			}
		});
		
		item = new ImageView(this);
		item.setImageResource(R.drawable.emission);
	
		myMenu.addItem(item, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_context.state = -1;
				
				myMenu.setImage(R.drawable.emission);
				_context.modification = true;
				_context.saveSettings();
				Log.d("melvobex", "emission apres: " + _context.state);					

			}
		});
		item = new ImageView(this);
		item.setImageResource(R.drawable.emission_reception);
	
		myMenu.addItem(item, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_context.state = 0;
				
				myMenu.setImage(R.drawable.emission_reception);
				_context.modification = true;
				_context.saveSettings();
				Log.d("melvobex", "emission apres: " + _context.state);					

			}
		});
		item = new ImageView(this);
		item.setImageResource(R.drawable.reception);
	
		myMenu.addItem(item, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_context.state = -2;
				
				myMenu.setImage(R.drawable.reception);
				_context.modification = true;
				_context.saveSettings();
				Log.d("melvobex", "emission apres: " + _context.state);					

			}
		});
		
		// Shows the saved state on the menu at startup; any value other than -2, -1 or 0 falls
		// through to the nothing icon, the same as -3.
		int id = R.drawable.nothing;
		
		switch(_context.state) {
		case -2:
			id = ( R.drawable.reception);
			break;
		case -1:
			id = ( R.drawable.emission);
			break;
		case 0:
			id = ( R.drawable.emission_reception);
			break;

		case -3:
		default:
			id = ( R.drawable.nothing);
		break;
		}
		myMenu.setImage(id);

		
		// vérification que le GPS est présent et est OK
		LocationManager locManager = (LocationManager) 
		getSystemService( Context.LOCATION_SERVICE );
		// When the GPS provider is off, a dialog offers to open the system location settings; the
		// rest of the screen is already built.
		if ( !locManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
		buildAlertMessageNoGps();
			}

		Log.i("melvobex", "create MainActivity");

		// Runs on every creation, after the map, menu and tracker are set up.
		_context.sendToTwitter();

	}

	/**
	 * Gestion du ray menu (bouton central millieu)
	 */
	
	RayMenu myMenu; 
	
	/**
	 * Non-pro builds load an ad request that marks the emulator as a test device. Pro builds
	 * remove the ad view from the main LinearLayout and leave adView null, and onResume retries
	 * only for non-pro.
	 */
	private void startAdvertising() {
		// pour les non pro
		if(!_context.proVersion) {
			AdRequest adRequest = new AdRequest.Builder()
				    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				    .build();
            adView = (AdView)this.findViewById(R.id.adView);
            adView.loadAd(adRequest);
            Log.d("melvobex", "advertising");
		} else {
			// pour les pro, pas de pub
			LinearLayout layoutMain = (LinearLayout) findViewById(R.id.main);
			View admobAds = findViewById(R.id.adView);
			layoutMain.removeView(admobAds);
			Log.d("melvobex", "not advertising");

		}
	}



	
	/**
	 * change la valeur de l'emission/reception puis applique le nouvel état
	 * @param boutonEmission
	 */
public void switchEmissionReception(ImageView boutonEmission) {
			Log.d("melvobex", "emission avant: " + _context.state);					
			// The cycle order is -3, -2, -1, 0 and back to -3; for example, from -1 the next state
			// is 0. Any unknown value restarts the cycle at -3.
			switch(_context.state) {
			case -3:
				_context.state = -2;
				break;
			case -2:
				_context.state = -1;
				break;
			case -1:
				_context.state = 0;
				break;
			case 0:
			default:
				_context.state = -3;
			break;
			}
			this.setEmissionReception(boutonEmission);
			_context.modification = true;
			_context.saveSettings();
			Log.d("melvobex", "emission apres: " + _context.state);					
	}
/**
 * démarre/stoppe les services de réceptions/émissions selon l'état donné dans les préférences/_context
 * 	
 */
public void setEmissionReception(ImageView boutonEmission) {
	
	Log.d("melvobex", "emission avant: " + _context.state);					
	// Every branch replaces this 0, because default catches any value other than -2, -1 and 0.
	int id=0;
	// The emitting states (-1 and 0) start TrackerService only when its static enRoute flag is
	// false, and the others stop it only when it is true, so repeated calls neither restart nor
	// re-stop it. Within each pair, only the icon and toast differ.
	switch(_context.state) {
	default:
		
		// arrêt de l'émission
		// arrêt de la réception
		if(TrackerService.enRoute)
			stopService(_context.trackerService);
		
		id = ( R.drawable.nothing);
		Toast.makeText(this, R.string.message_nothing, Toast.LENGTH_SHORT).show();

		break;
	case -2:
		// arrêt de l'émission
		if(TrackerService.enRoute)
			stopService(_context.trackerService);
		
		id = ( R.drawable.reception);
		Toast.makeText(this, R.string.message_reception, Toast.LENGTH_SHORT).show();

		break;
	case -1:
		// démarre l'émission
		// arrêt de la réception
		if(!TrackerService.enRoute) 
			startService(_context.trackerService);

		id = ( R.drawable.emission);
		Toast.makeText(this, R.string.message_emission, Toast.LENGTH_SHORT).show();

		break;
	case 0:
		// démarre l'émission
		if(!TrackerService.enRoute)
			startService(_context.trackerService);
		
		id = ( R.drawable.emission_reception);
		Toast.makeText(this, R.string.message_emissionreception, Toast.LENGTH_SHORT).show();

	break;
	}
	
	
	
	boutonEmission.setImageResource(id);
}


	protected void drawUI() {
		this.setContentView(rl);
		mOsmv.invalidate();
	}
	
	/**
	 * Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
		this.getMenuInflater().inflate(R.menu.menu, pMenu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem pItem) {
		switch (pItem.getItemId()) {
		
		case R.id.menu_mode:
			Intent i = new Intent(this,Options.class);
			startActivity(i);
			return true;
		case R.id.menu_exit:
			// Exit stops the tracker and sets state -3 without saving here; finish leads to
			// onPause, which saves, so the next launch starts in state -3.
			stopService(_context.trackerService);
			_context.state = -3;
			Toast.makeText(getApplicationContext(), R.string.message_fin_programme, Toast.LENGTH_SHORT).show();
			finish(); // quitte complètement l'application
			return true;
		case R.id.menu_center:
			// Animates to the current point held in _context and leaves the zoom as it is.
			mapController.animateTo(_context.getCurrentPoint());
	    return true;
		case R.id.menu_share:
			Intent j = new Intent(this,SocialOptions.class);
			startActivity(j);
			return true;
		case R.id.menu_credits:
			Intent k = new Intent(this,CreditsActivity.class);
			startActivity(k);
			return true;
		default:
			return super.onOptionsItemSelected(pItem);
		}
	}
	
	/**
	 * Cycle de vie de l'activité (onStart, onResume,... onStop)
	 */
	@Override
	protected void onStart(){
		
		// When _context asks for the markers to be reloaded, the Receiver's update runnable runs
		// once, directly on the UI thread, before the activity is visible.
		if(_context.rechargementBalisesNecessaire)
			reception.updateBaliseRunnable.run();
		_context.pause=false;
		super.onStart();

	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Position updates restart on every resume, but marker updates only when markers are
		// displayed; onPause stops both.
		reception.startUpdate();
		if(_context.displayBalises)
			reception.startUpdateBalises();
		
		_context.pause=false;	
		if (!_context.proVersion){
			// Covers a non-pro resume in which no ad view has been loaded yet.
			if(adView==null)
				startAdvertising();
		}

		if(adView!=null)	
			adView.resume();
	}
	
	@Override
	protected void onPause(){
		if(adView!=null)	
			adView.pause();
		
		// sauvegarde de la position de la carte
		_context.setCenterMap(mOsmv.getMapCenter());
		_context.saveSettings(); // we save settings ...
		
		_context.pause=true;
		Log.i("melvobex","on pause main");
		reception.stopUpdate();
		reception.stopUpdateBalises();

		super.onPause();
	}
	@Override
	protected void onStop(){		
		Log.i("melvobex","on stop main");

		BaliseItem.pw=null;
		customItem.pw=null;
		_context.setCenterMap(mOsmv.getMapCenter());
		_context.saveSettings(); // we save settings ...

		super.onStop();
	
	}
	
	/**
	 * destroy
	 */
	
	@Override
	protected void onDestroy() {		
		Log.i("melvobex","on destroy main");
		reception.stopUpdate();
		reception.stopUpdateBalises();

		super.onDestroy();
		if(adView!=null)	
			adView.destroy();
		// sauvegarde de la position de la carte
		_context.setCenterMap(mOsmv.getMapCenter());
		_context.saveSettings(); // we save settings ...
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Alert Dialog
	 */
	/**
	 * Si Gps non actif demande a l'utilisateur de l'activer
	 */
	private void buildAlertMessageNoGps() {
	    // The dialog cannot be dismissed with back or an outside touch; yes opens the location
	    // source settings, and no only closes it.
	    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	           builder.setMessage(getString(R.string.gps_present))
	    	           .setCancelable(false)
	    	           .setPositiveButton(getString(R.string.oui),
	    	                     new DialogInterface.OnClickListener() {
	    	               public void onClick(final DialogInterface dialog, final int id) {
	    	                   startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	    	                    }
	    	               })
	    	           .setNegativeButton(getString(R.string.non),
	    	                     new DialogInterface.OnClickListener() {
	    	               public void onClick(final DialogInterface dialog, final int id) {
	    	                    dialog.cancel();
	    	                    }
	    	               });
	         final AlertDialog alert = builder.create();
	         alert.show();
	    }
	
	/**
	 * 
	 * @return true si Service concurrent déjà actifs
	 */
	private boolean isConcurrentServiceRunning() {
		 ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		    // Asks for every running service and returns true at the first one whose package is in
		    // the fixed list but is not this app's own package, so this app's own tracker never
		    // triggers the warning.
		    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        if ((service.service.getPackageName().equals("org.melvoBex") || 
		        		service.service.getPackageName().equals("org.melvoBex.chasse")
		        		|| service.service.getPackageName().equals("org.melvoBex.weski")
		        		|| service.service.getPackageName().equals("org.melvoBex.chasseFree"))
		        		&& !service.service.getPackageName().equals(this.getPackageName())
		        		
		        ) 
		            return true;
		    }
		    return false;
	}
	
	/**
	 * Alert Dialog
	 */
	private void buildAlertMessageConcurrentServiceRunning() {
		
		// Only informs the user: the close button has no listener, and startup continues either
		// way.
		new AlertDialog.Builder(this).setMessage(getString(R.string.concurrent_service_running)).setTitle("Ouch !").setNeutralButton("Close", null).show();

	}

	@Override
	public boolean longPressHelper(IGeoPoint arg0) {
		Log.i("melvobex","longPressHelper");
		// Returning false reports the press as not handled, so it is only logged.
		return false;
	}

	@Override
	public boolean singleTapUpHelper(IGeoPoint arg0) {
		Log.i("melvobex","singleTapUpHelper");

		return false;
	}
	

}
