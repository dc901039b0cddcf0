/*
 * Draws each home-screen widget as one button showing the icon chosen for the widget; tapping it
 * opens MainActivity.
 */
package org.melvoBex.ski;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Widget de l'écran d'accueil : l'icône choisie, qui ouvre la carte.
 */
public class SimpleWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		ApplicationContext _context = (ApplicationContext) context.getApplicationContext();
		// Reloaded because the icon index may have been saved since the application last read its
		// settings.
		_context.loadSettings();
		// Every widget gets the same icon; for example, widgetIconId 3 gives action 53 and
		// icone_skirando.
		for (int widgetId : appWidgetIds)
			updateAppWidget(context, appWidgetManager, widgetId, ImageAdapter.getDrawableId((int) _context.widgetIconId));
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int widgetId, int drawableId) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_simple_layout);
		views.setImageViewResource(R.id.widget_bouton, drawableId);
		// Request code 0 with the same intent yields one shared PendingIntent for all widgets;
		// recent Android versions require a mutability flag such as FLAG_IMMUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.widget_bouton, pendingIntent);
		appWidgetManager.updateAppWidget(widgetId, views);
	}
}
