/*
 * Checks the Options screen: it shows one selectable button per ski action with the saved one
 * selected. Nickname, club and check boxes are written to the settings either on Enter or when the
 * screen goes to the background. Results are read back through the shared ApplicationContext, its
 * preferences file and a second Options instance.
 */
package org.melvoBex.ski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	ApplicationContext app = (ApplicationContext) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences(SimpleWidgetConfigActivity.PREF_NAME, Context.MODE_PRIVATE);

	@Test
	public void actionButtonsSelectAndSaveTheAction() {
		int[] actions = ApplicationContext.TABLEAU_APPLIS_NEIGE;
		// Saves the third ski action and loads it into the app before the screen is built, since
		// the screen reads its selection from the app.
		prefs.edit().putInt("action", actions[2]).commit();
		app.loadSettings();
		Options o = Robolectric.buildActivity(Options.class).setup().get();
		LinearLayout buttons = (LinearLayout) o.findViewById(R.id.linearLayout1);
		// One button per action, with only the saved one selected.
		assertEquals(actions.length, buttons.getChildCount());
		for (int i = 0; i < actions.length; i++)
			assertEquals(i == 2, buttons.getChildAt(i).isSelected());

		// A click saves the action at once and moves the selection.
		buttons.getChildAt(0).performClick();
		assertEquals(actions[0], prefs.getInt("action", 0));
		assertTrue(buttons.getChildAt(0).isSelected());
		assertFalse(buttons.getChildAt(2).isSelected());
	}

	@Test
	public void defaultActionIsTheFirstSkiAction() {
		// With nothing saved, the action defaults to TABLEAU_APPLIS_NEIGE[0], whose button comes
		// first.
		Options o = Robolectric.buildActivity(Options.class).setup().get();
		assertTrue(((LinearLayout) o.findViewById(R.id.linearLayout1)).getChildAt(0).isSelected());
	}

	@Test
	public void fieldsAndCheckBoxesAreSavedOnEnterOrWhenLeaving() {
		ActivityController<Options> c = Robolectric.buildActivity(Options.class).setup();
		Options o = c.get();
		EditText nick = (EditText) o.findViewById(R.id.nickText);
		EditText club = (EditText) o.findViewById(R.id.editTextGroup);
		// The field starts with the default nickname, because nothing is saved yet.
		assertEquals(app.getString(R.string.Nickname), nick.getText().toString());
		nick.setText("Alice");
		// Enter copies the field into the app setting.
		nick.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		club.setText("Club");
		club.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Alice", app.nickname);
		assertEquals("Club", app.club);
		((CheckBox) o.findViewById(R.id.chkGroup)).performClick();
		((CheckBox) o.findViewById(R.id.chkBalises)).performClick();
		// These changes are made without Enter, so only leaving the screen can save them.
		nick.setText("Alicia");
		club.setText("Club 2");
		// Pausing and stopping saves the fields and the check boxes.
		c.pause().stop();

		// Reloading from the preferences proves the values reached the file, not just the app
		// fields.
		app.loadSettings();
		assertEquals("Alicia", app.nickname);
		assertEquals("Club 2", app.club);
		assertTrue(app.filterGroup);
		assertTrue(app.displayBalises);
		// A new screen shows the saved values.
		Options again = Robolectric.buildActivity(Options.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.chkGroup)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.chkBalises)).isChecked());
		assertEquals("Alicia", ((EditText) again.findViewById(R.id.nickText)).getText().toString());
	}
}
