/*
 * Drives the colour picker through Robolectric, started with a title and an opaque starting
 * colour, and checks each route that changes the colour: a palette button, the typed-value dialog
 * (opened by a tap on the green value or by a menu item), undo, and the finishing menu item. Each
 * step is read back through assertColor, which checks the three sliders, the green label and the
 * swatch together, so any one view drifting from the others fails the test.
 */
package jp.dorbenia.strCalendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The colour picker as the settings screen starts it for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class strCalendarColorActivityTest {
	/**
	 * Menu item ids as the picker is expected to assign them, counted up from Menu.FIRST; a change
	 * in the activity's menu order must be mirrored here.
	 */
	private static final int MENU_UNDO = Menu.FIRST;
	private static final int MENU_INPUT = Menu.FIRST + 1;
	private static final int MENU_REVERT = Menu.FIRST + 2;

	private strCalendarColorActivity activity;

	@Before
	public void open() {
		Intent intent = new Intent().putExtra("title", "Month").putExtra("color", 0xFF102030);
		activity = Robolectric.buildActivity(strCalendarColorActivity.class, intent).setup().get();
		// Names the settings screen as the caller, so the picker sees itself started for a result,
		// the way the settings screen starts it.
		shadowOf(activity).setCallingActivity(new ComponentName(activity, strCalendarSetActivity.class));
	}

	@Test
	public void slidersPaletteAndTypedValuesSetTheColourAndRevertReturnsIt() {
		assertEquals("Month", activity.getTitle().toString());
		assertColor(0x10, 0x20, 0x30);

		activity.findViewById(R.id.Button32).performClick();
		assertEquals("#FF8000", ((TextView) activity.findViewById(R.id.Button32)).getText().toString());
		assertColor(0xFF, 0x80, 0x00);

		// A down then an up on the green value opens the typed-value dialog, the same one the
		// input menu item opens.
		activity.findViewById(R.id.TextViewG).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		activity.findViewById(R.id.TextViewG).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		type("7", "8", "9", AlertDialog.BUTTON_POSITIVE);
		assertColor(7, 8, 9);

		shadowOf(activity).clickMenuItem(MENU_REVERT);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// The returned colour is the current sliders with full alpha: 7, 8 and 9 give 0xFF070809.
		assertEquals(0xFF070809, shadowOf(activity).getResultIntent().getIntExtra("returnColor", 0));
	}

	@Test
	public void typedValuesTakeEmptyAsZeroAndNonNumbersAsBlackAndCancelKeeps() {
		shadowOf(activity).clickMenuItem(MENU_INPUT);
		// An empty field counts as zero, so the colour becomes 0, 200, 100.
		type("", "200", "100", AlertDialog.BUTTON_POSITIVE);
		assertColor(0, 200, 100);

		shadowOf(activity).clickMenuItem(MENU_INPUT);
		// One field that is not a number turns the whole colour black, not just its own channel:
		// 50, 60 and x give 0, 0, 0.
		type("50", "60", "x", AlertDialog.BUTTON_POSITIVE);
		assertColor(0, 0, 0);

		shadowOf(activity).clickMenuItem(MENU_INPUT);
		// Cancel leaves the sliders as they were, so the black from the step before stays.
		type("1", "2", "3", AlertDialog.BUTTON_NEGATIVE);
		assertColor(0, 0, 0);

		// Undo goes back to the colour the picker was started with, 0x102030, not to the step
		// before.
		shadowOf(activity).clickMenuItem(MENU_UNDO);
		assertColor(0x10, 0x20, 0x30);
	}

	/**
	 * Fills the three fields of the latest dialog and presses the given button; idling the main
	 * looper lets work posted by the click run before the caller asserts.
	 */
	private void type(String r, String g, String b, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditTextColorR)).setText(r);
		((EditText) dialog.findViewById(R.id.EditTextColorG)).setText(g);
		((EditText) dialog.findViewById(R.id.EditTextColorB)).setText(b);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertColor(int r, int g, int b) {
		assertEquals(r, ((SeekBar) activity.findViewById(R.id.SeekBarR)).getProgress());
		assertEquals(g, ((SeekBar) activity.findViewById(R.id.SeekBarG)).getProgress());
		assertEquals(b, ((SeekBar) activity.findViewById(R.id.SeekBarB)).getProgress());
		assertEquals(String.valueOf(g), ((TextView) activity.findViewById(R.id.TextViewG)).getText().toString());
		// The swatch must be opaque whatever the sliders say; r, g and b are shifted into ARGB
		// order, so 0x10, 0x20, 0x30 must give 0xFF102030.
		assertEquals(0xFF000000 | r << 16 | g << 8 | b, ((ColorDrawable) activity.findViewById(R.id.TextViewC).getBackground()).getColor());
	}
}
