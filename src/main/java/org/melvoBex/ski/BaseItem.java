/*
 * Base for the map's markers: it sets the marker drawable at construction and leaves opening the
 * popup to each subclass. getDrawableId maps an action code to its icon and is used by
 * ImageAdapter and the widget as well as by the map. setImage gives a popup its own copy of a
 * marker.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Marqueur de la carte (utilisateur ou balise) qui ouvre sa popup quand on le touche.
 */
public abstract class BaseItem extends OverlayItem {

	BaseItem(String name, String snippet, GeoPoint pt, Drawable m) {
		super(name, snippet, pt);
		setMarker(m);
	}

	/**
	 * Called with the activity that hosts the map, whose resources and views the popup uses.
	 */
	public abstract void initiatePopupWindow(Activity activity);

	// icône de chaque action des listes TABLEAU_APPLIS_* et de Receiver.leoActivityToAction
	public static int getDrawableId(int action) {
		// For example, 50 gives icone_skieur and 51 gives icone_snowboard; every code in the
		// TABLEAU_APPLIS_* lists has its own icon, as the tests check.
		switch (action) {
		case 1: return R.drawable.icone_parapente;
		case 2: return R.drawable.icone_delta;
		case 3: return R.drawable.icone_glider;
		case 4: return R.drawable.icone_balloon;
		case 5: return R.drawable.icone_chutelibre;
		case 6: return R.drawable.icone_cerfvolant;
		case 7: return R.drawable.icone_avion;
		case 10: return R.drawable.icone_chasseur;
		case 20: return R.drawable.icone_marcheurs;
		case 21: return R.drawable.icone_escalade;
		case 22: return R.drawable.icone_coureur;
		case 23: return R.drawable.icone_cavalier;
		case 24: return R.drawable.icone_golfeur;
		case 30: return R.drawable.icone_velo;
		case 31: return R.drawable.icone_vtt;
		case 32: return R.drawable.icone_roller;
		case 33: return R.drawable.icone_skateboard;
		case 40: return R.drawable.icone_voilier;
		case 41: return R.drawable.icone_canoe;
		case 42: return R.drawable.icone_bateaumoteur;
		case 44: return R.drawable.icone_pecheur;
		case 50: return R.drawable.icone_skieur;
		case 51: return R.drawable.icone_snowboard;
		case 52: return R.drawable.icone_skifond;
		case 53: return R.drawable.icone_skirando;
		case 54: return R.drawable.icone_raquettes;
		case 55: return R.drawable.icone_luge;
		case 56: return R.drawable.icone_motoneige;
		case 60: return R.drawable.icone_paraglider;
		case 62: return R.drawable.icone_velo2;
		// Any code not listed, such as 0 or a negative value, gets the generic person icon.
		default: return R.drawable.icone_personne;
		}
	}

	// affiche dans la popup une copie du marqueur de l'élément
	public void setImage(ImageView image, BaseItem item, Activity activity) {
		// newDrawable from the constant state makes a separate drawable, so bounds or alpha set by
		// the ImageView do not change the marker drawn on the map; getMarker(0) asks for the
		// marker of state 0.
		image.setImageDrawable(item.getMarker(0).getConstantState().newDrawable(activity.getResources()));
	}
}
