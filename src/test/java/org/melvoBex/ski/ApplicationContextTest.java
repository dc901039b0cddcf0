/*
 * Checks ApplicationContext under Robolectric: keys are created once and persist, loadSettings
 * touches only saved settings, and each action code has its own icon.
 */
package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationContextTest {

	/**
	 * Robolectric gives each test a new application and empty preferences, so every test starts
	 * from the defaults.
	 */
	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();

	@Test
	public void keysAreMadeOnceAndKept() {
		app.createKeys();
		String key = app.key, privateKey = app.private_key;
		assertNotNull(key);
		assertNotEquals(key, privateKey);
		// Reloading from the preferences and asking again must keep the same keys, which proves
		// they were saved.
		app.loadSettings();
		app.createKeys();
		assertEquals(key, app.key);
		assertEquals(privateKey, app.private_key);
	}

	@Test
	public void loadSettingsLeavesTheLivePositionAlone() {
		app.latitude = 45.1;
		app.altitude = 1800;
		app.state = -1;
		// Latitude and altitude are not preferences and keep their values, while state was never
		// saved and returns to -3.
		app.loadSettings();
		assertEquals(45.1, app.latitude, 0);
		assertEquals(1800, app.altitude);
		assertEquals(-3, app.state);
		assertEquals("-1", app.twitterToken);
	}

	@Test
	public void everyActionHasItsOwnIconAndOthersTheDefault() {
		// The last list adds codes from outside the four action lists, including 60 and 62.
		int[][] lists = {ApplicationContext.TABLEAU_APPLIS_NEIGE, ApplicationContext.TABLEAU_APPLIS_PARAPENTE,
				ApplicationContext.TABLEAU_APPLIS_CHASSE, ApplicationContext.TABLEAU_APPLIS_BALLADES,
				{1, 2, 3, 4, 7, 20, 21, 22, 24, 32, 41, 44, 60, 62}};
		int other = BaseItem.getDrawableId(-42);
		for (int[] list : lists) {
			Set<Integer> icons = new HashSet<>();
			for (int action : list) {
				assertNotEquals(other, BaseItem.getDrawableId(action));
				icons.add(BaseItem.getDrawableId(action));
			}
			// Equal sizes mean no two actions in a list share an icon.
			assertEquals(list.length, icons.size());
		}
		assertEquals(other, BaseItem.getDrawableId(0));
		assertNotNull(app.getDrawable(other));
	}
}
