/*
 * Stand-in for osmdroid-bonuspack's MapEventsReceiver, which no registry serves: the callbacks
 * that MapEventsOverlay gives a single tap or a long press on the map, as a map point.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.api.IGeoPoint;

public interface MapEventsReceiver {

	boolean singleTapUpHelper(IGeoPoint p);

	boolean longPressHelper(IGeoPoint p);
}
