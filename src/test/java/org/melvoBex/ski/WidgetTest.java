package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	int icon(int widgetId) {
		ImageView v = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.widget_bouton);
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void configurationStoresTheIconDrawsTheWidgetAndReturnsItsId() {
		int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget_simple_layout);
		Activity a = Robolectric.buildActivity(SimpleWidgetConfigActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		GridView grid = (GridView) a.findViewById(R.id.gridview_widget);
		assertEquals(ApplicationContext.TABLEAU_APPLIS_NEIGE.length, grid.getAdapter().getCount());
		grid.performItemClick(null, 3, grid.getAdapter().getItemId(3));

		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(a.isFinishing());
		assertEquals(ImageAdapter.getDrawableId(3), icon(id));
		assertEquals(3, app.getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, Context.MODE_PRIVATE).getLong("widgetIconId", -1));
	}

	@Test
	public void configurationWithoutWidgetIdFinishesCancelled() {
		Activity a = Robolectric.buildActivity(SimpleWidgetConfigActivity.class).setup().get();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void providerRedrawsWithTheStoredIconAndOpensTheMap() {
		app.setWidgetIconId(5);
		int id = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget_simple_layout);
		assertEquals(ImageAdapter.getDrawableId(5), icon(id));
		widgets.getViewFor(id).findViewById(R.id.widget_bouton).performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
