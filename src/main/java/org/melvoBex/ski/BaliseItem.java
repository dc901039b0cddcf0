/*
 * Map marker for a weather station whose popup shows its name, maximum and average wind, and
 * temperature. The popup and its view are static, so they are built once on the first click. After
 * that, every station refills the same text views before showing the popup, and the wind values
 * are printed as raw doubles.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.osmdroid.util.GeoPoint;

/**
 * Marqueur d'une balise météo ; un clic montre le vent et la température dans une popup.
 */
public class BaliseItem extends BaseItem {

	/**
	 * The constructor only sets nickname; the other values stay at zero until the creator of the
	 * item assigns them.
	 */
	public int id;
	public String nickname;
	public double latitude;
	public double longitude;
	public double altitude;
	public double vitesseMaxi;
	public double vitesseMoyenne;
	public double directionMaxi;
	public double directionMoyenne;
	public int temperature;
	/**
	 * Une seule popup partagée par toutes les balises, comme pour customItem.
	 */
	public static PopupWindow pw = null;
	public static View layout = null;

	BaliseItem(String name, String snippet, GeoPoint pt, Drawable m) {
		super(name, snippet, pt, m);
		this.nickname = name;
	}

	@Override
	public void initiatePopupWindow(Activity activity) {
		try {
			// Built only once; the cancel button dismisses whichever station is currently shown.
			if (pw == null) {
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				layout = inflater.inflate(R.layout.popup_layout_balise,
						(ViewGroup) activity.findViewById(R.id.popup_balise));
				// 300 by 300 pixels and focusable, so it takes touches until dismissed.
				pw = new PopupWindow(layout, 300, 300, true);
				Button cancelButton = (Button) layout.findViewById(R.id.popup_balise_bouton);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pw.dismiss();
					}
				});
			}

			((TextView) layout.findViewById(R.id.popup_balise_nickname)).setText(nickname);
			((TextView) layout.findViewById(R.id.popup_balise_ventmaxi))
					.setText(activity.getString(R.string.ventMaxi) + ": " + vitesseMaxi);
			((TextView) layout.findViewById(R.id.popup_balise_ventmoyen))
					.setText(activity.getString(R.string.ventMoyen) + ": " + vitesseMoyenne);
			((TextView) layout.findViewById(R.id.popup_balise_temperature))
					.setText(activity.getString(R.string.temperature) + ": " + temperature + " °C");
			// The icon is a fresh copy of this station's marker; see BaseItem.setImage.
			setImage((ImageView) layout.findViewById(R.id.popup_balise_image), this, activity);

			pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			// Any failure while building or showing the popup is printed and swallowed, so the
			// click just shows nothing.
			e.printStackTrace();
		}
	}
}
