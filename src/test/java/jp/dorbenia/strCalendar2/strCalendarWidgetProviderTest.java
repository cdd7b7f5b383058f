/*
 * Places widgets of both providers through Robolectric's AppWidgetManager shadow and checks what
 * they draw into ImageView01: size, the colours of today, holidays, Sundays and special days, and
 * the scale type. Redraws are triggered by broadcasts sent straight to one provider class, and a
 * test tells a redraw by a new bitmap object or a changed corner pixel. Settings are put in the
 * shared store named after the app and in the per-widget store with the id appended, as the
 * settings screen writes them. Alarms are read from the AlarmManager shadow to check the daily
 * redraw is scheduled and cancelled.
 */
package jp.dorbenia.strCalendar2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The widgets as the host drives them: placed through AppWidgetManager and redrawn by
 * broadcasts to the providers named in the manifest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class strCalendarWidgetProviderTest {
	/**
	 * Colours set in preferences and then counted in the bitmap; they differ in the top 4 bits of
	 * some channel, so count() can tell each from the others.
	 */
	private static final int TODAY = 0xFF008000;
	private static final int SPECIAL1 = 0xFFFF00FF;
	private static final int SPECIAL2 = 0xFF00FFFF;
	private static final int HOLIDAY = 0xFFFFFF00;
	private static final int SUNDAY = 0xFFFF0000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

	@Test
	public void widget1DrawsTheMonthWithItsTapAndTomorrowsAlarm() {
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider1.class, R.layout.main1);

		Bitmap bitmap = bitmap(id);
		// Widget 1 draws at 76 by 84 pixels unless a direct size is stored.
		assertEquals(76, bitmap.getWidth());
		assertEquals(84, bitmap.getHeight());
		assertTrue(count(bitmap, TODAY) > 0);

		image(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(strCalendarSetActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		// The one alarm must fire at 00:00:01 tomorrow as an RTC alarm, which does not wake the
		// device.
		tomorrow.set(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 0, 0, 1);
		tomorrow.set(Calendar.MILLISECOND, 0);
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(1, alarms.size());
		assertEquals(AlarmManager.RTC, alarms.get(0).type);
		assertEquals(tomorrow.getTimeInMillis(), alarms.get(0).triggerAtTime);
	}

	@Test
	public void widget2DrawsTheMonthAtTheLargerSize() {
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider2.class, R.layout.main1);

		Bitmap bitmap = bitmap(id);
		assertEquals(156, bitmap.getWidth());
		assertEquals(184, bitmap.getHeight());
		assertTrue(count(bitmap, TODAY) > 0);
		assertEquals(1, alarms().size());
		// The alarm's intent is addressed to widget 2's own provider.
		assertEquals(strCalendarWidgetProvider2.class.getName(), shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void eachRedrawBroadcastRedrawsEveryWidgetOfItsProvider() {
		// Two widgets of provider 1 and one of provider 2, so a broadcast to provider 1 can be
		// checked against a widget it must not touch.
		int[] ids = shadowOf(manager).createWidgets(strCalendarWidgetProvider1.class, R.layout.main1, 2);
		int other = shadowOf(manager).createWidget(strCalendarWidgetProvider2.class, R.layout.main1);
		Bitmap otherBitmap = bitmap(other);
		int color = 0xFF0000F0;
		// the two of the app's own go to this provider alone; the system's reach both
		for (String action : new String[] {"jp.dorbenia.strCalendar.ALARM", "jp.dorbenia.strCalendar.SET",
				Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_DATE_CHANGED}) {
			// Each action gets its own background colour, 0x1000 above the last, so a corner still
			// holding the previous colour fails.
			color += 0x1000;
			shared().edit().putInt("backColor", color).putInt("backAlpha", 255).commit();
			send(action, strCalendarWidgetProvider1.class);
			// the corner is background alone, so it holds the new colour only after a redraw
			for (int id : ids) {
				// The mask drops alpha and the low 4 bits of each channel, which the stored bitmap
				// does not keep.
				assertEquals(action, color & 0xF0F0F0, bitmap(id).getPixel(0, 0) & 0xF0F0F0);
			}
			// The app's own SET broadcast goes to provider 1 alone, so provider 2's bitmap must be
			// the same object.
			if (action.endsWith("SET")) {
				assertSame(otherBitmap, bitmap(other));
			}
		}
	}

	@Test
	public void userPresentRedrawsOnlyWhenTheDateChanged() {
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider1.class, R.layout.main1);
		Bitmap drawn = bitmap(id);

		// With the date unchanged since the last draw, user present leaves the bitmap as it was.
		send(Intent.ACTION_USER_PRESENT, strCalendarWidgetProvider1.class);
		assertSame(drawn, bitmap(id));

		// The date is set through a new provider object, not the one the broadcast reaches, so the
		// draw date must be kept outside any one instance; 2000/01/01 makes the next user present
		// redraw.
		new strCalendarWidgetProvider1().setDrawDate("2000/01/01");
		send(Intent.ACTION_USER_PRESENT, strCalendarWidgetProvider1.class);
		assertNotSame(drawn, bitmap(id));
	}

	@Test
	public void deletedRemovesTheWidgetsPreferencesAndDisabledCancelsTheAlarm() {
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider1.class, R.layout.main1);
		widget(id).edit().putInt("dispMode", 2).commit();
		File file = app.getSharedPreferencesPath(app.getString(R.string.app_name) + id);
		assertTrue(file.exists());
		assertEquals(1, alarms().size());

		Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, strCalendarWidgetProvider1.class);
		// Deleting one widget removes its preferences file but leaves the one alarm.
		app.sendBroadcast(deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(1, alarms().size());

		// Disabled, which the system sends when the last widget of a provider goes, must cancel
		// the alarm.
		send(AppWidgetManager.ACTION_APPWIDGET_DISABLED, strCalendarWidgetProvider1.class);
		assertEquals(0, alarms().size());
	}

	@Test
	public void specialDayColourWinsOverHolidayAndWeekendColours() {
		// the first holiday of the shown months (last month to the month after next)
		String holiday = null;
		// Modes 2 to 4 show the month at offset -1, 1 and 2 from the table indexed by mode; the
		// first holiday found fixes both the holiday and the mode. substring(0, 8) keeps yyyy/MM/
		// to match against the list.
		int mode = 0;
		for (int m = 2; m <= 4 && holiday == null; m++) {
			String month = date(new int[] {0, 0, -1, 1, 2}[m], 1).substring(0, 8);
			for (String h : app.getResources().getStringArray(R.array.holidayList)) {
				if (holiday == null && h.startsWith(month)) {
					holiday = h;
					mode = m;
				}
			}
		}
		assertNotNull("holidayList needs the holidays of the coming months", holiday);
		Calendar day = Calendar.getInstance();
		// Day 0 rolls back to the last day of the month before; sunday starts equal to holiday, so
		// the loop steps at least once and stops at the first Sunday of the holiday's month that
		// is not the holiday itself.
		day.set(Integer.parseInt(holiday.substring(0, 4)), Integer.parseInt(holiday.substring(5, 7)) - 1, 0);
		String sunday = holiday;
		while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY || sunday.equals(holiday)) {
			day.add(Calendar.DATE, 1);
			sunday = String.format(Locale.US, "%tY/%tm/%td", day, day, day);
		}

		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider2.class, R.layout.main1);
		widget(id).edit().putInt("dispMode", mode).commit();
		shared().edit().putInt("holidayColor", HOLIDAY).putInt("sundayColor", SUNDAY).putInt("specialColor", SPECIAL1).putBoolean("boldFlg", true).commit();
		send("jp.dorbenia.strCalendar.SET", strCalendarWidgetProvider2.class);
		Bitmap plain = bitmap(id);
		// Without special days the holiday colour is drawn and the special colour is not.
		assertTrue(count(plain, HOLIDAY) > 0);
		assertEquals(0, count(plain, SPECIAL1));

		// Marking the holiday and that Sunday as special days must take pixels away from both
		// colours, so the special colour is drawn instead.
		shared().edit().putString("specialDay01", holiday).putString("specialDay02", sunday).commit();
		send("jp.dorbenia.strCalendar.SET", strCalendarWidgetProvider2.class);
		Bitmap special = bitmap(id);
		assertTrue(count(special, SPECIAL1) > 0);
		assertTrue(count(special, HOLIDAY) < count(plain, HOLIDAY));
		assertTrue(count(special, SUNDAY) < count(plain, SUNDAY));
	}

	/**
	 * Marks one day in each of the months that the modes can show; the mode's own is kind 1, the
	 * others kind 2. The dates carry their year, so a run from November to February checks the
	 * year end too (December: next month and the month after are in the new year).
	 */
	@Test
	public void eachDisplayModeShowsItsMonth() {
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider2.class, R.layout.main1);
		// Day 15, or 16 when today is the 15th, so no marked day is today.
		int day = Calendar.getInstance().get(Calendar.DATE) == 15 ? 16 : 15;
		int[] offsets = {0, -1, 1, 2};
		shared().edit().putInt("specialColor", SPECIAL1).putInt("specialColor2", SPECIAL2).putBoolean("boldFlg", true).commit();
		for (int mode = 0; mode <= 4; mode++) {
			SharedPreferences.Editor editor = shared().edit();
			for (int i = 0; i < offsets.length; i++) {
				// Mode i + 1 shows the month at offsets[i]; only that month's day gets kind 1,
				// every other one kind 2, which must not be drawn.
				boolean shown = mode == i + 1;
				editor.putString("specialDay0" + (i + 1), date(offsets[i], day)).putInt("specialOpt0" + (i + 1), shown ? 1 : 2);
			}
			// Mode 0 gets no kind-1 day from the loop, so slot 5 marks today with no kind stored;
			// the other modes empty slot 5 with 9999/99/99.
			editor.putString("specialDay05", mode == 0 ? date(0, Calendar.getInstance().get(Calendar.DATE)) : "9999/99/99").commit();
			widget(id).edit().putInt("dispMode", mode).commit();
			send("jp.dorbenia.strCalendar.SET", strCalendarWidgetProvider2.class);
			assertTrue("mode " + mode, count(bitmap(id), SPECIAL1) > 0);
			assertEquals("mode " + mode, 0, count(bitmap(id), SPECIAL2));
		}
	}

	@Test
	public void clickModeZeroLeavesNoSettingsIntent() {
		shared().edit().putInt("clickMode", 0).commit();
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider1.class, R.layout.main1);

		image(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		// With clickMode 0 a tap must start nothing that names a component.
		assertTrue(started == null || started.getComponent() == null);
	}

	@Test
	public void scaleTypePicksTheLayout() {
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider1.class, R.layout.main1);
		List<ImageView.ScaleType> types = Arrays.asList(ImageView.ScaleType.CENTER, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_XY);
		// Counting down makes every broadcast change the stored value, so a scale type left from
		// the step before fails.
		for (int scale = 2; scale >= 0; scale--) {
			shared().edit().putInt("scaleType", scale).commit();
			send("jp.dorbenia.strCalendar.SET", strCalendarWidgetProvider1.class);
			assertEquals(types.get(scale), image(id).getScaleType());
		}
	}

	@Test
	public void directSizeDrawsAtTheStoredSize() {
		int id = shadowOf(manager).createWidget(strCalendarWidgetProvider2.class, R.layout.main1);
		// A direct size with stored width and height must replace provider 2's own 156 by 184.
		widget(id).edit().putBoolean("directFlg", true).putInt("widgetWidth", 123).putInt("widgetHeight", 145).commit();
		send("jp.dorbenia.strCalendar.SET", strCalendarWidgetProvider2.class);
		assertEquals(123, bitmap(id).getWidth());
		assertEquals(145, bitmap(id).getHeight());
		assertNotEquals(156, bitmap(id).getWidth());
	}

	private ImageView image(int id) {
		return shadowOf(manager).getViewFor(id).findViewById(R.id.ImageView01);
	}

	private Bitmap bitmap(int id) {
		return ((BitmapDrawable) image(id).getDrawable()).getBitmap();
	}

	/** Pixels of this colour, compared at the 4 bits a channel that ARGB_4444 keeps. */
	private static int count(Bitmap bitmap, int color) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				// XOR leaves zero in each bit the two colours share; the mask keeps the top 4 bits
				// of red, green and blue and drops alpha, so 0xFF0A8503 counts as TODAY,
				// 0xFF008000.
				n += ((bitmap.getPixel(x, y) ^ color) & 0xF0F0F0) == 0 ? 1 : 0;
			}
		}
		return n;
	}

	/** yyyy/MM/dd of the given day in the month this many months from now. */
	private static String date(int months, int day) {
		Calendar calendar = Calendar.getInstance();
		// Calendar.set rolls months past 11 into the next year, so offset 2 in November gives
		// January of the year after.
		calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + months, day);
		return String.format(Locale.US, "%tY/%tm/%td", calendar, calendar, calendar);
	}

	private void send(String action, Class<? extends AppWidgetProvider> provider) {
		// setClass sends the broadcast to one provider only; the idle runs its onReceive before
		// the caller asserts.
		app.sendBroadcast(new Intent(action).setClass(app, provider));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences shared() {
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/**
	 * The store of one widget: the app name with the widget id appended.
	 */
	private SharedPreferences widget(int id) {
		return app.getSharedPreferences(app.getString(R.string.app_name) + id, Context.MODE_PRIVATE);
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}
}
