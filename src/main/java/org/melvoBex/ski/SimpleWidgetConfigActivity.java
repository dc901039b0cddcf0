package org.melvoBex.ski;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

/**
 * Configuration screen opened when the widget is placed: the user picks an icon from a grid, and
 * the widget id is returned to the host.
 */
public class SimpleWidgetConfigActivity extends Activity {
	public static final String PREF_NAME = "melvoBex_prefs";
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("melvobex", "WidgetChooserActivity.onCreate");
		super.onCreate(savedInstanceState);
		// Reset before reading the intent so a reused instance never keeps a previous widget id.
		mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If they gave us an intent without the widget id, just bail.
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// cancelled result unless the user picks an image
		setResult(RESULT_CANCELED);

		Log.d("melvobex", "configuration du widget");

		// Display layout = gridview
		setContentView(R.layout.gridview_widget_layout);

		// config du gridview en imageAdapter
		GridView gridview = (GridView) findViewById(R.id.gridview_widget);
		gridview.setAdapter(new ImageAdapter(this));

		// si clic
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				Log.d("melvobex", "called end of config widget");
				ApplicationContext _context = (ApplicationContext) getApplicationContext();
				// The adapter's item id is stored as the widget icon; the drawable drawn below
				// comes from the position instead.
				_context.setWidgetIconId(id);
				// mise à jour immédiate du widget avec l'image choisie

				Context context = SimpleWidgetConfigActivity.this;
				AppWidgetManager appWidgetManager = AppWidgetManager
						.getInstance(context);
				// The widget is drawn here because the host sends no update broadcast when a
				// configuration activity finishes.
				SimpleWidgetProvider.updateAppWidget(context, appWidgetManager,
						mAppWidgetId, ImageAdapter.getDrawableId(position));
				Log.d("melvobex", "sending position");

				// The host keeps the widget only if RESULT_OK carries the same widget id it
				// launched this screen with.
				Intent resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
						mAppWidgetId);
				setResult(RESULT_OK, resultValue);
				finish();
			}
		});

	}

}
