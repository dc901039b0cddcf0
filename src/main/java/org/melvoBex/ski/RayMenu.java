package org.melvoBex.ski;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Menu à bouton central : un clic sur le bouton déplie ou replie ses éléments, un clic sur un
 * élément lance son action puis replie le menu.
 */
public class RayMenu extends LinearLayout {

	private ImageView mHint;
	private LinearLayout mItems;

	public RayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		LayoutInflater.from(context).inflate(R.layout.ray_menu, this);
		mHint = (ImageView) findViewById(R.id.control_hint);
		mItems = (LinearLayout) findViewById(R.id.item_layout);
		mHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mItems.setVisibility(mItems.getVisibility() == VISIBLE ? GONE : VISIBLE);
			}
		});
	}

	public void addItem(View item, final OnClickListener listener) {
		item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				mItems.setVisibility(GONE);
			}
		});
		mItems.addView(item);
	}

	// image du bouton central
	public void setImage(int resId) {
		mHint.setImageResource(resId);
	}
}
