/*
 * Starts the special-day editor with year 2027, zero-based month 2, day 21 and kind 2, as the
 * settings screen would, then checks that the picker and kind buttons show them, that undo puts
 * them back after edits, and that the finishing item returns the edited date and kind.
 */
package jp.dorbenia.strCalendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The special-day editor as the settings screen starts it for a result.
 */
@RunWith(RobolectricTestRunner.class)
public class strCalendarSpecialDayActivityTest {
	/**
	 * Menu ids as the editor is expected to add them, counted from Menu.FIRST.
	 */
	private static final int MENU_UNDO = Menu.FIRST;
	private static final int MENU_REVERT = Menu.FIRST + 1;

	@Test
	public void editorShowsTheDayUndoRestoresItAndRevertReturnsTheEdit() {
		Intent intent = new Intent().putExtra("y", 2027).putExtra("m", 2).putExtra("d", 21).putExtra("o", 2);
		strCalendarSpecialDayActivity activity = Robolectric.buildActivity(strCalendarSpecialDayActivity.class, intent).setup().get();
		DatePicker picker = activity.findViewById(R.id.datePicker);
		RadioGroup kinds = activity.findViewById(R.id.radioGroup);
		assertEquals("Special 3", ((RadioButton) activity.findViewById(R.id.radioSpecialDay3)).getText().toString());
		// The picker month is zero-based like the extra, so 2 is read back as 2, not 3.
		assertEquals("2027/2/21", picker.getYear() + "/" + picker.getMonth() + "/" + picker.getDayOfMonth());
		// Kind 2 selects radioSpecialDay2; kind numbers match the button names.
		assertEquals(R.id.radioSpecialDay2, kinds.getCheckedRadioButtonId());

		picker.updateDate(2028, 0, 1);
		kinds.check(R.id.radioSpecialDay3);
		shadowOf(activity).clickMenuItem(MENU_UNDO);
		assertEquals("2027/2/21", picker.getYear() + "/" + picker.getMonth() + "/" + picker.getDayOfMonth());
		assertEquals(R.id.radioSpecialDay2, kinds.getCheckedRadioButtonId());

		picker.updateDate(2028, 6, 9);
		kinds.check(R.id.radioSpecialDay1);
		shadowOf(activity).clickMenuItem(MENU_REVERT);
		assertTrue(activity.isFinishing());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(2028, result.getIntExtra("y", 0));
		assertEquals(6, result.getIntExtra("m", 0));
		assertEquals(9, result.getIntExtra("d", 0));
		// Checking radioSpecialDay1 must come back as kind 1.
		assertEquals(1, result.getIntExtra("o", 0));
	}
}
