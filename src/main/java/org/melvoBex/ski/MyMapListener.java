package org.melvoBex.ski;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

/**
 * Map scroll and zoom callbacks. Both do nothing; the scroll callback reports the event as
 * handled, the zoom callback does not.
 */
public class MyMapListener implements MapListener {
	

	Receiver _reception = null;
	public MyMapListener(Receiver r) {
		_reception = r;
	}

	@Override
	public boolean onScroll(ScrollEvent event) {
		// faire appel à une fonction de son choix ici 
		// ex : rafraichissement de la carte
		return true;
	}

	@Override
	public boolean onZoom(ZoomEvent event) {
		// faire appel à une fonction de son choix ici 
		// ex : rafraichissement de la carte
		return false;
	}

}
