/*
 * Tests the settings screen in the ways it is reached: the launcher intent, a tap on a placed
 * widget, and the widget configure intent. Results from the colour picker and the special-day
 * editor are fed back with receiveResult, menu items are clicked by id, and the back key or the
 * finishing item stands in for leaving the screen. Assertions then read the two SharedPreferences
 * stores, the shared one named after the app and the per-widget one with the widget id appended,
 * and the serialized strSetting skin files under external storage. A test that must get past the
 * first-start behaviour sets firstFlg itself.
 */
package jp.dorbenia.strCalendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The settings screen, started from the launcher or from a widget, with its editors' results,
 * menu items and skin files.
 */
@RunWith(RobolectricTestRunner.class)
public class strCalendarSetActivityTest {
	/**
	 * Menu ids in the order the settings screen is expected to add them, counted from Menu.FIRST.
	 */
	private static final int MENU_RELOAD = Menu.FIRST;
	private static final int MENU_LOAD = Menu.FIRST + 1;
	private static final int MENU_SAVE = Menu.FIRST + 2;
	private static final int MENU_REVERT = Menu.FIRST + 3;

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void launcherStartShowsTheTabsWithoutWidgetRowsAndOpensInfoFirst() {
		strCalendarSetActivity activity = fromLauncher().get();

		List<String> labels = new ArrayList<>();
		for (String tag : new String[] {"color", "view", "specialday", "adjust", "info"}) {
			labels.add(shadowOf(shadowOf(activity.getTabHost()).getSpecByTag(tag)).getIndicatorLabel());
		}
		assertEquals(List.of("Colour", "View", "Special day", "Adjust", "Info"), labels);
		// The launcher intent carries no widget id, and the per-widget rows are expected hidden
		// and the extension spinners disabled; a widget start shows them, as the widget-tap test
		// checks.
		for (int id : new int[] {R.id.LayoutDispMode, R.id.LayoutDirectMode, R.id.LayoutDirectSize}) {
			assertEquals(View.GONE, activity.findViewById(id).getVisibility());
		}
		assertFalse(activity.findViewById(R.id.SpinnerFontSizeExt).isEnabled());
		assertFalse(activity.findViewById(R.id.SpinnerTopExt).isEnabled());
		// On a first start the info tab is chosen, not the colour tab.
		assertEquals("info", activity.getTabHost().getCurrentTabTag());
		assertEquals("strCalendar  Version 3.0", text(activity, R.id.TextViewVersion));
		// The path shown is the external storage directory joined with the package name, the same
		// folder slot() builds the skin file names in.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "jp.dorbenia.strCalendar2").getAbsolutePath(), text(activity, R.id.TextViewSettingPath));
	}

	@Test
	public void firstStartOpensInfoAndAStartAfterASaveDoesNot() {
		ActivityController<strCalendarSetActivity> first = fromLauncher();
		assertEquals("info", first.get().getTabHost().getCurrentTabTag());
		// Leaving with back saves the settings, and the next launcher start must then open the
		// colour tab instead of info.
		back(first.get());

		assertEquals("color", fromLauncher().get().getTabHost().getCurrentTabTag());
	}

	@Test
	public void widgetTapOpensViewWithItsOwnOptionsAndBackReturnsItsId() {
		// Clears the first-start flag so the info tab does not take over, leaving the widget's own
		// tab, view, to be checked.
		shared().edit().putBoolean("firstFlg", false).commit();
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(strCalendarWidgetProvider1.class, R.layout.main1);
		image(AppWidgetManager.getInstance(app), id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The widget's tap goes out as a started activity; building the screen from that intent
		// hands it the widget id.
		strCalendarSetActivity activity = Robolectric.buildActivity(strCalendarSetActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

		assertEquals("view", activity.getTabHost().getCurrentTabTag());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.LayoutDirectSize).getVisibility());
		assertTrue(activity.findViewById(R.id.SpinnerLeftExt).isEnabled());
		((Spinner) activity.findViewById(R.id.SpinnerDispMode)).setSelection(3);
		((CheckBox) activity.findViewById(R.id.CheckBoxDirect)).setChecked(true);
		((EditText) activity.findViewById(R.id.EditTextWidgetWidth)).setText("180");
		((Spinner) activity.findViewById(R.id.SpinnerLeftExt)).setSelection(7);
		// Back must return RESULT_OK with the widget id and write each edit under its own key in
		// that widget's store.
		back(activity);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(3, widget(id).getInt("dispMode", 0));
		assertTrue(widget(id).getBoolean("directFlg", false));
		assertEquals(180, widget(id).getInt("widgetWidth", 0));
		assertEquals(7, widget(id).getInt("leftExt", 0));
	}

	@Test
	public void configureIntentOpensTheSettingsForTheNewWidget() {
		// The configure action is resolved through the manifest first, so a lost intent filter
		// fails here before the activity is built.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 42);
		String name = app.getPackageManager().resolveActivity(configure, 0).activityInfo.name;
		assertEquals(strCalendarSetActivity.class.getName(), name);
		strCalendarSetActivity activity = Robolectric.buildActivity(strCalendarSetActivity.class, configure).setup().get();
		((EditText) activity.findViewById(R.id.EditTextWidgetWidth)).setText("");
		back(activity);

		assertEquals(42, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		assertEquals(200, widget(42).getInt("widgetWidth", 0));
	}

	@Test
	public void colourRowOpensThePickerAndItsResultRepaintsTheRow() {
		strCalendarSetActivity activity = fromLauncher().get();
		ListView list = activity.findViewById(R.id.ListViewColor);
		// Row 3 of the colour list is Saturday; its current colour, 0xFF00D0FF, is handed to the
		// picker as the color extra.
		list.performItemClick(null, 3, 3);

		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(strCalendarColorActivity.class.getName(), picker.intent.getComponent().getClassName());
		assertEquals(0xFF00D0FF, picker.intent.getIntExtra("color", 0));
		// Feeding the picker's result back must repaint the row; getView builds the row again from
		// the adapter, so the check reads the stored colour rather than an old view.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("returnColor", 0xFF123456));
		View row = list.getAdapter().getView(3, null, list);
		assertEquals(0xFF123456, ((ColorDrawable) row.findViewById(R.id.TextViewColor).getBackground()).getColor());
		assertEquals("Saturday", ((TextView) row.findViewById(R.id.TextViewTitle)).getText().toString());
	}

	@Test
	public void specialDayRowsOpenTheEditorAndTakeItsResult() {
		strCalendarSetActivity activity = fromLauncher().get();
		ListView list = activity.findViewById(R.id.ListViewSpecial);
		// An unset row opens the editor at today's date; the month is zero-based as Calendar gives
		// it, so -1 is used as the default to tell a missing extra from January.
		list.performItemClick(null, 0, 0);
		IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
		Calendar today = Calendar.getInstance();
		assertEquals(strCalendarSpecialDayActivity.class.getName(), editor.intent.getComponent().getClassName());
		assertEquals(today.get(Calendar.YEAR), editor.intent.getIntExtra("y", 0));
		assertEquals(today.get(Calendar.MONTH), editor.intent.getIntExtra("m", -1));
		assertEquals(today.get(Calendar.DATE), editor.intent.getIntExtra("d", 0));
		// Result 2027, 0, 5, kind 2 is shown as 2027/01/05 (Tue) then Special 2: the row prints
		// the month one-based and adds the weekday.
		shadowOf(activity).receiveResult(editor.intent, Activity.RESULT_OK, result(2027, 0, 5, 2));
		assertEquals("2027/01/05 (Tue)    Special 2", row(list, 0));

		// A set row opens a menu instead of the editor; item 0, Change, opens the editor with that
		// row's date and kind.
		list.performItemClick(null, 0, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Change", shadowOf(menu).getItems()[0].toString());
		shadowOf(menu).clickOnItem(0);
		editor = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2027, editor.intent.getIntExtra("y", 0));
		assertEquals(0, editor.intent.getIntExtra("m", -1));
		assertEquals(5, editor.intent.getIntExtra("d", 0));
		assertEquals(2, editor.intent.getIntExtra("o", 0));
	}

	@Test
	public void specialDaysStaySortedWithUnsetRowsLastAndRemoveEmptiesTheSlot() {
		strCalendarSetActivity activity = fromLauncher().get();
		ListView list = activity.findViewById(R.id.ListViewSpecial);
		list.performItemClick(null, 0, 0);
		// Filling row 0, then row 1 with an earlier date, reorders the list by date, and the
		// untouched row stays last as undefined.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result(2027, 5, 1, 1));
		list.performItemClick(null, 1, 1);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result(2026, 11, 24, 3));
		assertTrue(row(list, 0).startsWith("2026/12/24"));
		assertTrue(row(list, 1).startsWith("2027/06/01"));
		assertEquals("undefined", row(list, 2));

		list.performItemClick(null, 0, 0);
		// Item 1 of the row menu removes the day; the later date moves up to row 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(row(list, 0).startsWith("2027/06/01"));
		assertEquals("undefined", row(list, 1));
		back(activity);
		// On leaving, the slots are saved in list order and an emptied slot is stored as
		// 9999/99/99.
		assertEquals("2027/06/01", shared().getString("specialDay01", ""));
		assertEquals("9999/99/99", shared().getString("specialDay02", ""));
	}

	@Test
	public void exitSavesBothPreferencesAndRedrawsBothWidgets() {
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		int id1 = shadowOf(manager).createWidget(strCalendarWidgetProvider1.class, R.layout.main1);
		int id2 = shadowOf(manager).createWidget(strCalendarWidgetProvider2.class, R.layout.main1);
		// The bitmaps drawn at placement are kept so a redraw can be told by identity: a new
		// bitmap object means the widget was drawn again.
		Object drawn1 = bitmap(manager, id1);
		Object drawn2 = bitmap(manager, id2);
		// The screen is opened for id1 only, yet the finishing item must redraw both providers'
		// widgets.
		strCalendarSetActivity activity = Robolectric.buildActivity(strCalendarSetActivity.class, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id1)).setup().get();
		((CheckBox) activity.findViewById(R.id.CheckBoxBold)).setChecked(true);
		((Spinner) activity.findViewById(R.id.SpinnerScaleType)).setSelection(2);

		shadowOf(activity).clickMenuItem(MENU_REVERT);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(shared().getBoolean("boldFlg", false));
		// The font-size spinner was not touched, yet its value, 5, must still be written to widget
		// id1's store.
		assertEquals(5, widget(id1).getInt("fontSizeExt", 0));
		assertNotSame(drawn1, bitmap(manager, id1));
		assertNotSame(drawn2, bitmap(manager, id2));
		// Scale selection 2 is stored in the shared store, so it shows on widget id2 as FIT_XY
		// though the screen was opened for id1.
		assertEquals(ImageView.ScaleType.FIT_XY, image(manager, id2).getScaleType());
	}

	@Test
	public void reloadReplacesUnsavedEditsWithTheSavedSettings() {
		shared().edit().putBoolean("boldFlg", true).putInt("backColor", 0xFF112233).commit();
		strCalendarSetActivity activity = fromLauncher().get();
		CheckBox bold = activity.findViewById(R.id.CheckBoxBold);
		bold.setChecked(false);
		// colorTable is changed directly; index 0 holds the backColor preference, as the reload
		// check below shows.
		activity.colorTable[0] = 0xFFFFFFFF;

		// Reload must read the saved preferences again, dropping both the cleared box and the
		// changed colour.
		shadowOf(activity).clickMenuItem(MENU_RELOAD);
		assertTrue(bold.isChecked());
		assertEquals(0xFF112233, activity.colorTable[0]);
	}

	@Test
	public void saveWritesTheLookToTheSlotsFile() throws Exception {
		// Skin files live on external storage, so the state must be mounted for save and load to
		// reach them.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		strCalendarSetActivity activity = fromLauncher().get();
		activity.colorTable[1] = 0xFF445566;
		((CheckBox) activity.findViewById(R.id.CheckBoxBorder)).setChecked(true);
		((Spinner) activity.findViewById(R.id.SpinnerScaleType)).setSelection(1);

		shadowOf(activity).clickMenuItem(MENU_SAVE);
		// The save menu lists the slots; item 1 is slot 2, so the file checked is
		// strCalendar_2.dat.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(name).getView()).setText("Night");
		ok(name);

		// The file holds one serialized strSetting: int02 carries colorTable[1], bln04 the border
		// box and int26 the scale type, under version 3000.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(slot(2)))) {
			strSetting setting = (strSetting) in.readObject();
			assertEquals("Night", setting.title);
			assertEquals(3000, setting.version);
			assertEquals(0xFF445566, setting.int02);
			assertTrue(setting.bln04);
			assertEquals(1, setting.int26);
		}
	}

	@Test
	public void loadAppliesTheSlotsLook() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		strSetting setting = new strSetting();
		setting.title = "Day";
		setting.version = 3000;
		setting.int11 = 0xFF778899;
		setting.int21 = 1;
		setting.bln02 = true;
		setting.int22 = 200;
		setting.int26 = 2;
		// Writes slot 3 by hand in the format save produces, then loads it through the menu.
		slot(3).getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(slot(3)))) {
			out.writeObject(setting);
		}
		strCalendarSetActivity activity = fromLauncher().get();

		shadowOf(activity).clickMenuItem(MENU_LOAD);
		AlertDialog slots = ShadowAlertDialog.getLatestAlertDialog();
		// Load lists each slot as its number, a colon and its title; item 2 is slot 3.
		assertEquals("3: Day", shadowOf(slots).getItems()[2].toString());
		shadowOf(slots).clickOnItem(2);
		// int11 goes to colorTable[10], int21 to the language spinner, bln02 to the bold box,
		// int22 to the background alpha label and int26 to the scale spinner.
		assertEquals(0xFF778899, activity.colorTable[10]);
		assertEquals(1, ((Spinner) activity.findViewById(R.id.SpinnerLangMode)).getSelectedItemPosition());
		assertTrue(((CheckBox) activity.findViewById(R.id.CheckBoxBold)).isChecked());
		assertEquals("200", text(activity, R.id.TextViewBackAlpha));
		assertEquals(2, ((Spinner) activity.findViewById(R.id.SpinnerScaleType)).getSelectedItemPosition());
	}

	@Test
	public void skinErrorsAreToldInAMessage() throws Exception {
		// Each failure is checked by the text of the latest dialog: a removed card, a missing slot
		// file, a slot holding another type, and a skin folder that cannot be made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		strCalendarSetActivity activity = fromLauncher().get();
		shadowOf(activity).clickMenuItem(MENU_LOAD);
		assertEquals("No storage card is mounted.", message());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(activity).clickMenuItem(MENU_LOAD);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("The skin could not be loaded.", message());

		slot(1).getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(slot(1)))) {
			// A file that deserializes but is not a strSetting must end in the same load message
			// as a missing file.
			out.writeObject(new ArrayList<String>());
		}
		shadowOf(activity).clickMenuItem(MENU_LOAD);
		assertEquals("The skin could not be loaded.", message());

		// Replacing the skin folder with a plain file of the same name stops the folder from being
		// made, which must give the save error.
		slot(1).delete();
		slot(1).getParentFile().delete();
		slot(1).getParentFile().createNewFile();
		shadowOf(activity).clickMenuItem(MENU_SAVE);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("The skin folder could not be made.", message());
	}

	@Test
	public void rotationKeepsUnsavedEditsAndTheChosenRow() {
		ActivityController<strCalendarSetActivity> controller = fromLauncher();
		((CheckBox) controller.get().findViewById(R.id.CheckBoxRoundBack)).setChecked(true);
		((EditText) controller.get().findViewById(R.id.EditTextWidgetHeight)).setText("");
		// An unsaved change to colorTable must survive the rebuild, along with the checkbox and
		// the emptied field.
		controller.get().colorTable[2] = 0xFF010203;
		((ListView) controller.get().findViewById(R.id.ListViewColor)).performItemClick(null, 5, 5);
		// The picker is started for row 5 before the rebuild and its result reaches the new
		// instance, so the chosen row must be restored along with the edits.
		Intent picker = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

		strCalendarSetActivity activity = controller.recreate().get();
		assertTrue(((CheckBox) activity.findViewById(R.id.CheckBoxRoundBack)).isChecked());
		assertEquals("", text(activity, R.id.EditTextWidgetHeight));
		assertEquals(0xFF010203, activity.colorTable[2]);
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("returnColor", 0xFF0000AA));
		assertEquals(0xFF0000AA, activity.colorTable[5]);
	}

	/**
	 * Builds the screen from the launch intent the package manager resolves, first checking it
	 * names this activity.
	 */
	private ActivityController<strCalendarSetActivity> fromLauncher() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(strCalendarSetActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(strCalendarSetActivity.class, launch).setup();
	}

	/**
	 * A key down and up pair, then an idle, so the back handling and anything it posts finish
	 * before the caller asserts.
	 */
	private static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent result(int y, int m, int d, int o) {
		return new Intent().putExtra("y", y).putExtra("m", m).putExtra("d", d).putExtra("o", o);
	}

	private static String row(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static ImageView image(AppWidgetManager manager, int id) {
		return shadowOf(manager).getViewFor(id).findViewById(R.id.ImageView01);
	}

	private static Object bitmap(AppWidgetManager manager, int id) {
		return ((BitmapDrawable) image(manager, id).getDrawable()).getBitmap();
	}

	/**
	 * Slot files are strCalendar_n.dat in the package-named folder on external storage, with n
	 * counted from 1.
	 */
	private File slot(int slot) {
		return new File(new File(Environment.getExternalStorageDirectory(), app.getPackageName()), "strCalendar_" + slot + ".dat");
	}

	/**
	 * The store shared by all widgets is named after the app; widget() appends the widget id for
	 * the store of one widget.
	 */
	private SharedPreferences shared() {
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	private SharedPreferences widget(int id) {
		return app.getSharedPreferences(app.getString(R.string.app_name) + id, Context.MODE_PRIVATE);
	}
}
