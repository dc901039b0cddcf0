/*
 * Feeds a grid with one icon per TABLEAU_APPLIS_NEIGE entry, where the grid position is the index
 * into that array.
 */
package org.melvoBex.ski;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grille des icônes proposées pour le widget : celles des actions de TABLEAU_APPLIS_NEIGE.
 */
public class ImageAdapter extends BaseAdapter {

	private final Context mContext;

	public ImageAdapter(Context c) {
		mContext = c;
	}

	/**
	 * Position 0 gives action 50 and so icone_skieur; a position outside 0 to 6 throws.
	 */
	public static int getDrawableId(int position) {
		return BaseItem.getDrawableId(ApplicationContext.TABLEAU_APPLIS_NEIGE[position]);
	}

	@Override
	public int getCount() {
		return ApplicationContext.TABLEAU_APPLIS_NEIGE.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the drawable id as an Integer, not the action code.
		return getDrawableId(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is and only gets its image replaced.
		ImageView imageView = convertView == null ? new ImageView(mContext) : (ImageView) convertView;
		imageView.setImageResource(getDrawableId(position));
		return imageView;
	}
}
