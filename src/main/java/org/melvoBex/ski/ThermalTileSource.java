/*
 * A map tile source for thermal zones, which the map can lay over its base tiles.
 */
package org.melvoBex.ski;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Tuiles transparentes des zones thermiques, dessinées au-dessus de la carte.
 */
public class ThermalTileSource extends OnlineTileSourceBase {

	public ThermalTileSource() {
		// Zoom levels 0 to 12, 256-pixel tiles, PNG files.
		super("Thermiques", ResourceProxy.string.unknown, 0, 12, 256, ".png",
				new String[] { "http://thermal.kk7.cz/tiles/thermals_all_all/" });
	}

	@Override
	public String getTileURLString(MapTile aTile) {
		// The path is zoom/x/y plus the file ending; for example, zoom 10, x 530 and y 360 give
		// the base URL followed by "10/530/360.png".
		return getBaseUrl() + aTile.getZoomLevel() + "/" + aTile.getX() + "/" + aTile.getY() + mImageFilenameEnding;
	}
}
