/*
 * Shows map items as osmdroid icons; a single tap casts the item to BaseItem and opens its popup
 * over the given activity, so every item in the list must be a BaseItem.
 */
package org.melvoBex.ski;

import android.os.Handler;

import java.util.ArrayList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class SitesOverlay extends ItemizedIconOverlay<OverlayItem> {
	Handler handler =  new Handler();
	MainActivity _activity;
	
	public SitesOverlay(final MainActivity activity, ResourceProxy pResourceProxy, ArrayList<OverlayItem> pList) {
		super( pList,
		// On tap
		new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(int index, OverlayItem item) {
				((BaseItem)item).initiatePopupWindow(activity);
				// Returning true marks the tap as handled, while a long press returns false and is
				// left to other handlers.
				return true;
			}
			@Override
			public boolean onItemLongPress(int index, OverlayItem item) {
				return false;
			}
		}, pResourceProxy);
	}

}
