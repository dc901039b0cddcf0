/*
 * Map marker for one tracked user, holding the values shown in its popup. All items share one
 * static PopupWindow: the first tap inflates popup_layout and wires its button, and each later tap
 * rewrites the name, altitude and image before showing it centred. The nested comparator orders
 * items by altitude, highest first.
 */
package org.melvoBex.ski;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Comparator;

import org.osmdroid.util.GeoPoint;

public class customItem extends BaseItem {
	
	public String nickname;
	public String cle;
	public String club;
	public double latitude;
	public double longitude;
	public int altitude;
	public double speed;
	public int action;
	public boolean update = false;
	public static PopupWindow pw=null;
	public static View layout=null;
	
	customItem(String name, String snippet, GeoPoint pt, Drawable m) {
		super(name, snippet, pt, m);
        // Only nickname is set from the constructor; the other public fields are left for the
        // caller to fill in.
        this.nickname=name;
	}
	
	@Override
	public void initiatePopupWindow(Activity activity) {
	try {
		// the popup is created once and shared by all items
		if (pw==null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layout = inflater.inflate(R.layout.popup_layout,
				(ViewGroup) activity.findViewById(R.id.popup_element));
			// Fixed 300 by 230 size; the final true makes the window focusable.
			pw = new PopupWindow(layout, 300, 230, true);
			Button cancelButton = (Button) layout.findViewById(R.id.popup_bouton);
			cancelButton.setOnClickListener(cancel_button_click_listener);
		}
		

		TextView nick = (TextView) layout.findViewById(R.id.popup_text1);
		nick.setText(nickname);
		TextView txtAltitude = (TextView) layout.findViewById(R.id.popup_text2);
		Log.w("melvobex", "customItem: alti="+altitude);
		txtAltitude.setText(altitude + " m");
		ImageView image = (ImageView) layout.findViewById(R.id.popup_image);
		
		setImage(image,this,activity);
		
		pw.showAtLocation(layout, Gravity.CENTER, 0, 0);
	} catch (Exception e) {
		// Any failure before showAtLocation is printed and the popup is simply not shown.
		e.printStackTrace();
	}
}
	
	
	private View.OnClickListener cancel_button_click_listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.w("melvobex","customItem + "+pw);
				// pw is static, so this closes the shared popup whichever item opened it.
				pw.dismiss();
			}
	};
	
	static public class customItemComparable implements Comparator<customItem> {
		/**
		 * Compares two customItem local items by altitude (for display in front/behind the other)
		 * @param a first item to compare
		 * @param b second item to compare
		 * @return -1 if a is higher, 0 if equal, 1 if b if higher
		 */
		@Override
		public int compare(customItem a, customItem b) {
			// Example: altitudes 2100 and 1800 give -1, so the higher item sorts first.
			return a.altitude>b.altitude ? -1 : b.altitude==a.altitude ? 0 : 1;
			
		}
	}

}
