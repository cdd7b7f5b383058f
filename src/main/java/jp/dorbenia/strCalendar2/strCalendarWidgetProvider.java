/*
 * Draws either a month calendar or a single-day page into a bitmap and pushes it to each
 * home-screen widget instance through RemoteViews. onUpdate and onReceive send every widget id to
 * updateWidget. updateWidget loads shared settings and per-widget settings into the instance
 * fields, lets the subclass size the bitmap through getWidgetSize, paints the background and
 * border, and then hands off to drawCalendar or drawToday. After each update it stores the drawn
 * date through setDrawDate and sets an alarm for just after the next midnight. The ALARM broadcast
 * and the USER_PRESENT date check then keep the display on the current day.
 */
package jp.dorbenia.strCalendar2;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class strCalendarWidgetProvider extends AppWidgetProvider {
	/**
	 * The custom ALARM action is set on the broadcast that setAlarm schedules, and onReceive
	 * treats it as a request to redraw every instance.
	 */
	private static final String	ACTION_ALARM = "jp.dorbenia.strCalendar.ALARM";
	private static final String	ACTION_SET   = "jp.dorbenia.strCalendar.SET";
	private static final String	ACTION_BOOT  = "android.intent.action.BOOT_COMPLETED";
	private static final String	ACTION_DATE  = "android.intent.action.DATE_CHANGED";
	private static final String	ACTION_USER  = "android.intent.action.USER_PRESENT";
	
	/**
	 * MODE_AD, MODE_JPN and MODE_DAY all equal 0, so a stored 0 means a different thing for each
	 * setting that reads it: no click target, Japanese labels or Gregorian year, or the single-day
	 * page.
	 */
	private static final int	MODE_AD     = 0;
	private static final int	MODE_JPN    = 0;
	private static final int	MODE_DAY    = 0;
	private static final int	MODE_CURRENT= 1;
	private static final int	MODE_LAST   = 2;
	private static final int	MODE_NEXT   = 3;
	private static final int	MODE_NEXT2  = 4;
	private static final int	SCALE_CENTER= 0;
	private static final int	SCALE_FITCNT= 1;
	
	/**
	 * These settings are reloaded from preferences at the start of every updateWidget call, so
	 * they only hold values for the widget currently being drawn. The draw methods read them
	 * directly and must run after the load.
	 */
	private int		dispMode;
	private int		langMode;
	private int		todayYearMode;
	private int		calYearMode;
	private int		clickMode;
	private int		scaleType;
	private int		backColor;
	private int		monthColor;
	private int		weekdayColor;
	private int		saturdayColor;
	private int		sundayColor;
	private int		holidayColor;
	private int		specialColor1;
	private int		specialColor2;
	private int		specialColor3;
	private int		todayColor;
	private int		borderColor;
	private int		backAlpha;
	private boolean	mondayStartFlg;
	private boolean	boldFlg;
	private boolean	roundBackFlg;
	private boolean	borderFlg;

	/**
	 * Fixed number of special-day slots; specialDays and specialOpts are indexed in parallel from
	 * 0 to SPECIAL_DAY_MAX - 1.
	 */
	public static final int	SPECIAL_DAY_MAX = 30;

	private	String[] specialDays;
	private	int[]    specialOpts;

	/**
	 * Layout offsets in pixels, stored in preferences with 5 meaning no offset; for example, a
	 * stored 3 becomes -2.
	 */
	private int		widthExt;
	private int		heightExt;
	private int		leftExt;
	private int		topExt;

	/**
	 * Subclasses can read these, and getWidgetSize is the hook through which bitmapWidth,
	 * bitmapHeight and fontSize get set. The Ext values are offsets like the private ones above.
	 */
	protected boolean	directFlg;
	protected int		widgetWidth;
	protected int		widgetHeight;
	protected int		bitmapWidth;
	protected int		bitmapHeight;
	protected int		fontSize;
	protected int		fontSizeExt;
	protected int		widgetWidthExt;
	protected int		widgetHeightExt;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
						 int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// Ids equal to INVALID_APPWIDGET_ID are skipped, so only real instances are redrawn.
		for (int widgetId : appWidgetIds) {
			if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				updateWidget(context, appWidgetManager, widgetId);
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		String action = intent.getAction();

		// Alarm, settings, boot and date-change broadcasts all redraw every instance of this
		// provider class, whether or not the date has changed.
		if (action.equals(ACTION_ALARM) || action.equals(ACTION_SET) || action.equals(ACTION_BOOT) || action.equals(ACTION_DATE)) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context, getClass());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			
			onUpdate(context, appWidgetManager, appWidgetIds);
		} else if (action.equals(ACTION_USER)) {
			// On unlock the widget is redrawn only when today's yyyy/MM/dd differs from the date
			// saved by the last updateWidget. This catches a midnight refresh that was delivered
			// late or not at all.
			String dateStr = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Calendar.getInstance().getTime());

			if (!dateStr.equals(getDrawDate())) {
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisAppWidget = new ComponentName(context, getClass());
				int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			
				onUpdate(context, appWidgetManager, appWidgetIds);
			}
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		try {
			// The preferences file is looked up through the context's getSharedPrefsFile method by
			// reflection, using the same app_name + id naming that updateWidget uses. Only the
			// file for the first id in the array is deleted, and any exception is ignored.
			Method method = context.getClass().getMethod("getSharedPrefsFile", String.class); 
			File file = (File) method.invoke(context, context.getResources().getString(R.string.app_name) + appWidgetIds[0]);
			file.delete();
		} catch (Exception e) {
		}

		super.onDeleted(context, appWidgetIds);
	}
	
	@Override
	public void onDisabled(Context context) {
		// Cancels the pending midnight alarm when the last instance is removed, so no further
		// ALARM broadcasts arrive.
		setAlarm(context, false);
		
		super.onDisabled(context);
	}
		
	public void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId) {
		Resources res = context.getResources();
		// Colors and most options come from the app-wide file. dispMode, directFlg and the size
		// and offset values come from the file named app_name plus this widget's id, so each
		// instance can show a different month and size.
		SharedPreferences sp = context.getSharedPreferences(res.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences spWidget = context.getSharedPreferences(res.getString(R.string.app_name) + appWidgetId, Context.MODE_PRIVATE);

		specialDays = new String[SPECIAL_DAY_MAX];
		specialOpts = new int[SPECIAL_DAY_MAX];
		// color
		backColor     = sp.getInt("backColor",     Color.rgb(  0,   0,   0));
		monthColor    = sp.getInt("monthColor",    Color.rgb( 64, 224,   0));
		weekdayColor  = sp.getInt("weekdayColor",  Color.rgb(255, 255, 255));
		saturdayColor = sp.getInt("saturdayColor", Color.rgb(  0, 208, 255));
		sundayColor   = sp.getInt("sundayColor",   Color.rgb(255,  96,  96));
		holidayColor  = sp.getInt("holidayColor",  Color.rgb(255, 128, 224));
		// The first special color is read from the key "specialColor", which has no numeric
		// suffix.
		specialColor1 = sp.getInt("specialColor",  Color.rgb(196, 128, 255));
		specialColor2 = sp.getInt("specialColor2", Color.rgb(196, 128, 255));
		specialColor3 = sp.getInt("specialColor3", Color.rgb(196, 128, 255));
		todayColor    = sp.getInt("todayColor",    Color.rgb(  0, 128,   0));
		borderColor   = sp.getInt("borderColor",   Color.rgb( 50,  50,  50));
		// option
		dispMode       = spWidget.getInt   ("dispMode",       MODE_CURRENT);
		langMode       = sp.getInt    ("langMode",       MODE_JPN);
		todayYearMode  = sp.getInt    ("todayYearMode",  MODE_JPN);
		calYearMode    = sp.getInt    ("calYearMode",    MODE_JPN);
		mondayStartFlg = sp.getBoolean("mondayStartFlg", false);
		boldFlg        = sp.getBoolean("boldFlg",        false);
		roundBackFlg   = sp.getBoolean("roundBackFlg",   false);
		borderFlg      = sp.getBoolean("borderFlg",      false);
		directFlg      = spWidget.getBoolean("directFlg",      false);
		backAlpha      = sp.getInt    ("backAlpha",      128);
		clickMode      = sp.getInt    ("clickMode",      MODE_CURRENT);
		scaleType      = sp.getInt    ("scaleType",      SCALE_CENTER);
		// Each offset subtracts 5 from its stored value, so the default of 5 gives 0.
		fontSizeExt    = spWidget.getInt   ("fontSizeExt",    5) - 5;
		widgetWidthExt = spWidget.getInt   ("widgetWidthExt", 5) - 5;
		widgetHeightExt= spWidget.getInt   ("widgetHeightExt",5) - 5;
		widthExt       = spWidget.getInt   ("widthExt",       5) - 5;
		heightExt      = spWidget.getInt   ("heightExt",      5) - 5;
		leftExt        = spWidget.getInt   ("leftExt",        5) - 5;
		topExt         = spWidget.getInt   ("topExt",         5) - 5;
		widgetWidth    = spWidget.getInt   ("widgetWidth",   200);
		widgetHeight   = spWidget.getInt   ("widgetHeight",  230);
		
		// special days
		specialDays[0] = sp.getString("specialDay01", "9999/99/99");
		specialDays[1] = sp.getString("specialDay02", "9999/99/99");
		specialDays[2] = sp.getString("specialDay03", "9999/99/99");
		specialDays[3] = sp.getString("specialDay04", "9999/99/99");
		specialDays[4] = sp.getString("specialDay05", "9999/99/99");
		specialDays[5] = sp.getString("specialDay06", "9999/99/99");
		specialDays[6] = sp.getString("specialDay07", "9999/99/99");
		specialDays[7] = sp.getString("specialDay08", "9999/99/99");
		specialDays[8] = sp.getString("specialDay09", "9999/99/99");
		specialDays[9] = sp.getString("specialDay10", "9999/99/99");
		specialDays[10]= sp.getString("specialDay11", "9999/99/99");
		specialDays[11]= sp.getString("specialDay12", "9999/99/99");
		specialDays[12]= sp.getString("specialDay13", "9999/99/99");
		specialDays[13]= sp.getString("specialDay14", "9999/99/99");
		specialDays[14]= sp.getString("specialDay15", "9999/99/99");
		specialDays[15]= sp.getString("specialDay16", "9999/99/99");
		specialDays[16]= sp.getString("specialDay17", "9999/99/99");
		specialDays[17]= sp.getString("specialDay18", "9999/99/99");
		specialDays[18]= sp.getString("specialDay19", "9999/99/99");
		specialDays[19]= sp.getString("specialDay20", "9999/99/99");
		specialDays[20]= sp.getString("specialDay21", "9999/99/99");
		specialDays[21]= sp.getString("specialDay22", "9999/99/99");
		specialDays[22]= sp.getString("specialDay23", "9999/99/99");
		specialDays[23]= sp.getString("specialDay24", "9999/99/99");
		specialDays[24]= sp.getString("specialDay25", "9999/99/99");
		specialDays[25]= sp.getString("specialDay26", "9999/99/99");
		specialDays[26]= sp.getString("specialDay27", "9999/99/99");
		specialDays[27]= sp.getString("specialDay28", "9999/99/99");
		specialDays[28]= sp.getString("specialDay29", "9999/99/99");
		specialDays[29]= sp.getString("specialDay30", "9999/99/99");

		// Option 1, 2 or 3 picks specialColor1, 2 or 3 for the matching slot in specialDays; 1 is
		// the default.
		specialOpts[0] = sp.getInt("specialOpt01",   1);
		specialOpts[1] = sp.getInt("specialOpt02",   1);
		specialOpts[2] = sp.getInt("specialOpt03",   1);
		specialOpts[3] = sp.getInt("specialOpt04",   1);
		specialOpts[4] = sp.getInt("specialOpt05",   1);
		specialOpts[5] = sp.getInt("specialOpt06",   1);
		specialOpts[6] = sp.getInt("specialOpt07",   1);
		specialOpts[7] = sp.getInt("specialOpt08",   1);
		specialOpts[8] = sp.getInt("specialOpt09",   1);
		specialOpts[9] = sp.getInt("specialOpt10",   1);
		specialOpts[10]= sp.getInt("specialOpt11",   1);
		specialOpts[11]= sp.getInt("specialOpt12",   1);
		specialOpts[12]= sp.getInt("specialOpt13",   1);
		specialOpts[13]= sp.getInt("specialOpt14",   1);
		specialOpts[14]= sp.getInt("specialOpt15",   1);
		specialOpts[15]= sp.getInt("specialOpt16",   1);
		specialOpts[16]= sp.getInt("specialOpt17",   1);
		specialOpts[17]= sp.getInt("specialOpt18",   1);
		specialOpts[18]= sp.getInt("specialOpt19",   1);
		specialOpts[19]= sp.getInt("specialOpt20",   1);
		specialOpts[20]= sp.getInt("specialOpt21",   1);
		specialOpts[21]= sp.getInt("specialOpt22",   1);
		specialOpts[22]= sp.getInt("specialOpt23",   1);
		specialOpts[23]= sp.getInt("specialOpt24",   1);
		specialOpts[24]= sp.getInt("specialOpt25",   1);
		specialOpts[25]= sp.getInt("specialOpt26",   1);
		specialOpts[26]= sp.getInt("specialOpt27",   1);
		specialOpts[27]= sp.getInt("specialOpt28",   1);
		specialOpts[28]= sp.getInt("specialOpt29",   1);
		specialOpts[29]= sp.getInt("specialOpt30",   1);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// These are zeroed before getWidgetSize so that stale values from an earlier widget are
		// not reused. Whatever getWidgetSize leaves in them sizes the bitmap and text.
		bitmapWidth = 0;
		bitmapHeight = 0;
		fontSize = 0;

		getWidgetSize(metrics);

		// In direct mode the stored widgetWidth and widgetHeight (defaults 200 and 230) replace
		// the size that getWidgetSize computed.
		if (directFlg) {
			bitmapWidth = widgetWidth;
			bitmapHeight = widgetHeight;
		}

		Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bitmap);
		RectF rectf;
		Paint p = new Paint();
		Paint backPaint = new Paint();
		// A corner radius of 4 dp, in pixels, used for both the background fill and the border.
		float backRadius = metrics.density * 4;
		
		p.setAntiAlias(true);
		p.setTextSize(fontSize);

		if (boldFlg) {
			p.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// Keeps backColor's RGB but replaces its alpha with backAlpha (default 128), so the
		// background is partly see-through regardless of the stored color's alpha.
		backPaint.setColor(Color.argb(backAlpha, Color.red(backColor), Color.green(backColor), Color.blue(backColor)));

		if (roundBackFlg) {
			rectf = new RectF(0, 0, bitmapWidth, bitmapHeight);

			canvas.drawRoundRect(rectf, backRadius, backRadius, backPaint);
		} else {
			canvas.drawRect(new Rect(0, 0, bitmapWidth, bitmapHeight), backPaint);
		}
		
		if (borderFlg) {
			Paint p2 = new Paint();

			p2.setAntiAlias(true);
			p2.setStyle(Paint.Style.STROKE);
			// The stroke width is one density unit rounded up, and the border rectangle is inset
			// by 1 px on every side.
			p2.setStrokeWidth((float) Math.ceil(metrics.density));
			p2.setColor(borderColor);
		
			if (roundBackFlg) {
				rectf = new RectF(1, 1, bitmapWidth-1, bitmapHeight-1);
			
				canvas.drawRoundRect(rectf, backRadius, backRadius, p2);
			} else {
				canvas.drawRect(new Rect(1, 1, bitmapWidth-1, bitmapHeight-1), p2);
			}
		}
		
		// dispMode 0 (MODE_DAY) draws the single-day page. Every other value draws a month grid,
		// with the month chosen inside drawCalendar.
		if (dispMode == MODE_DAY) {
			drawToday(bitmapWidth, bitmapHeight, res, canvas, fontSize);
		} else {
			drawCalendar(bitmapWidth, bitmapHeight, res, canvas, p, backPaint, dispMode);
		}

		// Getting an instance of Layout
		RemoteViews views;
		
		if (scaleType == SCALE_CENTER) {
			views = new RemoteViews(context.getPackageName(), R.layout.main1);
		} else if (scaleType == SCALE_FITCNT) {
			views = new RemoteViews(context.getPackageName(), R.layout.main2);
		} else {
			views = new RemoteViews(context.getPackageName(), R.layout.main3);
		}

		views.setImageViewBitmap(R.id.ImageView01, bitmap);

		Intent strintent;
		
		// With clickMode 0 the click intent names no component. Any other mode opens
		// strCalendarSetActivity for this widget's id.
		if (clickMode == MODE_AD) {
			strintent = new Intent();
		} else {
			strintent = new Intent(context, strCalendarSetActivity.class);
			strintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		}

		// Attach an on-click listener to the icon
		PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, strintent, PendingIntent.FLAG_UPDATE_CURRENT);

		views.setOnClickPendingIntent(R.id.ImageView01, pendingIntent);
		
		// Tell the widget manager
		appWidgetManager.updateAppWidget(appWidgetId, views);
		// The date is saved after updateAppWidget, so the USER_PRESENT check compares against what
		// was last pushed. setAlarm then re-arms the midnight refresh after every draw.
		setDrawDate(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(Calendar.getInstance().getTime()));
		setAlarm(context, true);
	}

	/**
	 * Lays the calendar on a grid 7 columns wide with 9 row slots. Row 0 holds the month title,
	 * row 1 the weekday header and rows 2 to 7 up to six weeks of days. For a 200x230 bitmap with
	 * no offsets: xBlkSize = round(25.0) = 25 and yBlkSize = round(25.56) = 26. xDrawPos =
	 * (200-175)/2 + 12 = 24, the center of column 0, and yDrawPos = (230-208)/2 = 11.
	 */
	private void drawCalendar(int wWidth, int wHeight, Resources res, Canvas canvas, Paint p, Paint backPaint, int dispMode) {
		String[] weekList;
		int xBlkSize = Math.round(wWidth / 8f) + widthExt;
		int yBlkSize = Math.round(wHeight / 9f) + heightExt;
		
		int halfBlkSize = xBlkSize / 2;
		// The baseline offset is measured once, on the digit 8, and used for the title, the header
		// and the day numbers.
		int baseLine = getBaseLine(p, yBlkSize, "8");
		
		int xDrawPos = ((wWidth - xBlkSize * 7) / 2) + halfBlkSize + leftExt;
		int yDrawPos = ((wHeight - yBlkSize * 8) / 2) + topExt;
		
		List<String> slist = Arrays.asList(specialDays);
		String[] hlist = res.getStringArray(R.array.holidayList);
		HashSet<String> hset = new HashSet<String>();
		
		hset.addAll(Arrays.asList(hlist));
		// 曜日表示用意
		if (langMode == MODE_JPN) {
			if (mondayStartFlg) {
				weekList = res.getStringArray(R.array.weekListJM);
			} else {
				weekList = res.getStringArray(R.array.weekListJS);
			}
		} else {
			if (mondayStartFlg) {
				weekList = res.getStringArray(R.array.weekListEM);
			} else {
				weekList = res.getStringArray(R.array.weekListES);
			}
		}
	    // thisDay is read before the month shift, so it always refers to today's day of the month.
	    Calendar calendar = Calendar.getInstance();
		int yearPrs = calendar.get(Calendar.YEAR);
		int monthPrs = calendar.get(Calendar.MONTH);
		int thisDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		if (dispMode == MODE_LAST) {
			// Calendar is lenient, so month -1 or 12 and above rolls into the adjacent year. For
			// example, MODE_LAST in January 2024 gives December 2023; the year and month are read
			// back afterwards for that reason.
			calendar.set(yearPrs, monthPrs - 1, 1);
		} else if (dispMode == MODE_NEXT) {
			calendar.set(yearPrs, monthPrs + 1, 1);
		} else if (dispMode == MODE_NEXT2) {
			calendar.set(yearPrs, monthPrs + 2, 1);
		}

		yearPrs = calendar.get(Calendar.YEAR);
		monthPrs = calendar.get(Calendar.MONTH);
		// The title is drawn one point larger and centered over the seven columns, and the size is
		// restored afterwards.
		p.setTextSize(p.getTextSize() + 1);
		p.setColor(monthColor);
		p.setTextAlign(Paint.Align.CENTER);
		
		if (langMode == MODE_JPN) {
			if (calYearMode == MODE_JPN) {
				canvas.drawText(String.format(Locale.JAPAN, "%d年 %d月", yearPrs, monthPrs + 1), xDrawPos - halfBlkSize + (xBlkSize * 7 / 2), yDrawPos + yBlkSize * 1 - baseLine - 1, p);
			} else {
				// monthPrs is zero-based, so 201904 is May 2019. May 2019 gives 2019*100+4 =
				// 201904, which shows Reiwa year 2019-2018 = 1. April 2019 gives 201903 and falls
				// to Heisei 2019-1988 = 31.
				if (yearPrs * 100 + monthPrs >= 201904) {
					canvas.drawText(String.format(Locale.JAPAN, "令和%d年 %d月", yearPrs - 2018, monthPrs + 1), xDrawPos - halfBlkSize + (xBlkSize * 7 / 2), yDrawPos + yBlkSize * 1 - baseLine - 1, p);
				} else {
					canvas.drawText(String.format(Locale.JAPAN, "平成%d年 %d月", yearPrs - 1988, monthPrs + 1), xDrawPos - halfBlkSize + xBlkSize * 7 / 2, yDrawPos + yBlkSize * 1 - baseLine - 1, p);
				}
			}
		} else {
			if (calYearMode == MODE_JPN) {
				canvas.drawText(new SimpleDateFormat("MMMM, yyyy", Locale.US).format(calendar.getTime()), xDrawPos - halfBlkSize + xBlkSize * 7 / 2, yDrawPos + yBlkSize * 1 - baseLine - 1, p);
			} else {
				if (yearPrs * 100 + monthPrs >= 201904) {
					canvas.drawText(new SimpleDateFormat("MMMM, ", Locale.US).format(calendar.getTime()) + String.format(Locale.US, "R%d", yearPrs - 2018), xDrawPos - halfBlkSize + (xBlkSize * 7 / 2), yDrawPos + yBlkSize * 1 - baseLine - 1, p);
				} else {
					canvas.drawText(new SimpleDateFormat("MMMM, ", Locale.US).format(calendar.getTime()) + String.format(Locale.US, "H%d", yearPrs - 1988), xDrawPos - halfBlkSize + xBlkSize * 7 / 2, yDrawPos + yBlkSize * 1 - baseLine - 1, p);
				}
			}
		}
	    p.setTextSize(p.getTextSize() - 1);
		// Pushes the header and day rows down 1 px below the title.
		yDrawPos = yDrawPos + 1;

		// show weekday header row
		int xWPos = 0;
		// weekList is read from index 1 to 7, so index 0 of these arrays is not used here. The
		// order of the array, Sunday-first or Monday-first, sets the header order.
		for (int i=1; i<=7; i++) {
			if (langMode == MODE_JPN) {
				if (weekList[i].equals("土")) {
					p.setColor(saturdayColor);
				} else if (weekList[i].equals("日")) {
					p.setColor(sundayColor);
				} else {
					p.setColor(weekdayColor);
				}
				canvas.drawText(weekList[i], xWPos * xBlkSize + xDrawPos, yBlkSize * 2 + yDrawPos - baseLine, p);
			} else {
				if (weekList[i].equals("Saturday")) {
					p.setColor(saturdayColor);
				} else if (weekList[i].equals("Sunday")) {
					p.setColor(sundayColor);
				} else {
					p.setColor(weekdayColor);
				}

				p.setTextScaleX(0.8f);
				// English names are cut to their first two letters, for example "Sunday" to "Su",
				// and squeezed to 80 % width so they fit a cell. The color tests still compare the
				// full names.
				canvas.drawText(weekList[i].substring(0, 2), xWPos * xBlkSize + xDrawPos, yBlkSize * 2 + yDrawPos - baseLine, p);
				p.setTextScaleX(1f);
			}
			xWPos++;
		}

		// column of the first day of the month
		calendar.set(yearPrs, monthPrs, 1);
		int day = calendar.get(Calendar.DAY_OF_WEEK);
		int xPos;

		if (mondayStartFlg) {
			// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7. Sunday-first uses (d+6)%7, so
			// Sunday gives 0 and Saturday 6. Monday-first uses (d+5)%7, so Monday gives 0 and
			// Sunday 6.
			xPos = (day + 5) % 7;
		} else {
			xPos = (day + 6) % 7;
		}

		int yPos = 2;

		// main loop
		int maxDayPrs = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
		
		for (day=1; day<=maxDayPrs; day++) {
			// When a week fills all 7 columns, the next day wraps to column 0 of the following
			// row.
			if (xPos >= 7) {
				yPos++;
				xPos = 0;
			}

			calendar.set(yearPrs, monthPrs, day);
			int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

			// The date is formatted in the same yyyy/MM/dd form as the keys in the special-day and
			// holiday lists, so plain string matching works.
			String dateStr = sdf.format(calendar.getTime());

			// Precedence is special day, then holiday, then Saturday or Sunday, then weekday. When
			// a date appears in several slots, indexOf takes the first. An option other than 1 to
			// 3 leaves the paint with the previous day's color.
			if (slist.contains(dateStr)) {
				int i = slist.indexOf(dateStr);

				if (specialOpts[i] == 1) {
					p.setColor(specialColor1);
				} else if (specialOpts[i] == 2) {
					p.setColor(specialColor2);
				} else if (specialOpts[i] == 3) {
					p.setColor(specialColor3);
				}
			} else {
				if (hset.contains(dateStr)) {
					p.setColor(holidayColor);
				} else if (weekDay == Calendar.SATURDAY) {
					p.setColor(saturdayColor);
				} else if (weekDay == Calendar.SUNDAY) {
					p.setColor(sundayColor);
				} else {
					p.setColor(weekdayColor);
				}
			}

			// Today is highlighted only in MODE_CURRENT, because only that mode shows today's
			// month. The cell spans half a block on each side of the column center.
			if ((dispMode == MODE_CURRENT) && (day == thisDay)) {
				// backPaint is reused for the highlight; this is safe because the background has
				// already been painted.
				backPaint.setColor(todayColor);
				canvas.drawRect(new Rect(xDrawPos + xPos * xBlkSize - halfBlkSize, yDrawPos + yPos * yBlkSize, xDrawPos + xPos * xBlkSize + halfBlkSize, yDrawPos + (yPos + 1) * yBlkSize), backPaint);
			}
			
			canvas.drawText(String.valueOf(day), xPos * xBlkSize + xDrawPos, yDrawPos + (yPos + 1) * yBlkSize - baseLine, p);
			xPos++;
		}
	}

	/**
	 * Splits the usable height into four equal bands. The year and month sit in band 1, the day
	 * number fills bands 2 and 3, and the weekday name sits in band 4. xDrawPos is the horizontal
	 * center, used with CENTER alignment.
	 */
	private void drawToday(int wWidth, int wHeight, Resources res, Canvas canvas, int fontSize) {
		String[] weekList;
		Paint p = new Paint();
		
		p.setAntiAlias(true);
		p.setTextSize(fontSize);
		p.setTextAlign(Paint.Align.CENTER);
		
		int xBlkSize = wWidth / 7 + widthExt;
		int yBlkSize = Math.round(wHeight / 9f) + heightExt;
		
		int xDrawPos = ((wWidth - xBlkSize * 7) / 2) + leftExt + xBlkSize * 7 / 2;
		int yAdj = (wHeight - yBlkSize * 8) / 2;
		// yAdj is the top and bottom margin left by the 8-row grid. Removing it twice and dividing
		// by 4 gives the band height.
		int yBlkSize4= (wHeight - yAdj * 2) / 4;
		int yDrawPos = yAdj + topExt;
		
		List<String> slist = Arrays.asList(specialDays);
		String[] hlist = res.getStringArray(R.array.holidayList);
		HashSet<String> hset = new HashSet<String>();

		hset.addAll(Arrays.asList(hlist));
		
		Calendar calendar = Calendar.getInstance();
		int yearPrs = calendar.get(Calendar.YEAR);
		int monthPrs = calendar.get(Calendar.MONTH);

		p.setColor(monthColor);
		// The title size is 1.7 times fontSize, truncated; for example, 12 becomes 20.
		float titleSize = (int) (fontSize * 1.7);
		p.setTextSize(titleSize);
		// ベースラインの取得
		int baseLine0 = getBaseLine(p, yBlkSize4, "8");

		// 年/月
		if (langMode == MODE_JPN) {
			if (todayYearMode == MODE_JPN) {
				canvas.drawText(String.format(Locale.JAPAN, "%d年%d月", yearPrs, monthPrs + 1), xDrawPos, yDrawPos + yBlkSize4 * 1 - baseLine0, p);
			} else {
				// The same May 2019 cut-over as in drawCalendar, using the one-character Reiwa or
				// Heisei prefix to keep the line short.
				if (yearPrs * 100 + monthPrs >= 201904) {
					canvas.drawText(String.format(Locale.JAPAN, "令%d年%d月", yearPrs - 2018, monthPrs + 1), xDrawPos, yDrawPos + yBlkSize4 * 1 - baseLine0, p);
				} else {
					canvas.drawText(String.format(Locale.JAPAN, "平%d年%d月", yearPrs - 1988, monthPrs + 1), xDrawPos, yDrawPos + yBlkSize4 * 1 - baseLine0, p);
				}
			}
		} else {
			if (todayYearMode == MODE_JPN) {
				canvas.drawText(new SimpleDateFormat("MMM, yyyy", Locale.US).format(calendar.getTime()), xDrawPos, yDrawPos + yBlkSize4 * 1 - baseLine0, p);
			} else {
				if (yearPrs * 100 + monthPrs >= 201904) {
					canvas.drawText(new SimpleDateFormat("MMM, ", Locale.US).format(calendar.getTime()) + String.format(Locale.US, "R%d", yearPrs - 2018), xDrawPos, yDrawPos + yBlkSize4 * 1 - baseLine0, p);
				} else {
					canvas.drawText(new SimpleDateFormat("MMM, ", Locale.US).format(calendar.getTime()) + String.format(Locale.US, "H%d", yearPrs - 1988), xDrawPos, yDrawPos + yBlkSize4 * 1 - baseLine0, p);
				}
			}
		}
		
		int weekDay = calendar.get(Calendar.DAY_OF_WEEK);
		// 日付の色の決定
		String dateStr = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(calendar.getTime());
			
		// Picks the color for both the weekday name and the day number, with the same precedence
		// as the month grid.
		if (slist.contains(dateStr)) {
			int i = slist.indexOf(dateStr);
			
			if (specialOpts[i] == 1) {
				p.setColor(specialColor1);
			} else if (specialOpts[i] == 2) {
				p.setColor(specialColor2);
			} else if (specialOpts[i] == 3) {
				p.setColor(specialColor3);
			}
		} else {	
			if (hset.contains(dateStr)) {
				p.setColor(holidayColor);
			} else if (weekDay == Calendar.SATURDAY) {
				p.setColor(saturdayColor);
			} else if (weekDay == Calendar.SUNDAY) {
				p.setColor(sundayColor);
			} else {
				p.setColor(weekdayColor);
			}
		}
			
		// 曜日の文字サイズ
		p.setTextSize(titleSize);

		if (langMode == MODE_JPN) {
			// The Sunday-first arrays are used regardless of mondayStartFlg, because they are
			// indexed directly by DAY_OF_WEEK from 1 to 7.
			weekList = res.getStringArray(R.array.weekListJS);
			canvas.drawText(weekList[weekDay] + "曜日", xDrawPos, yDrawPos + yBlkSize4 * 4 - baseLine0, p);
		} else {
			weekList = res.getStringArray(R.array.weekListES);

			// For English names the baseline is measured on a lowercase 'z' instead of a digit.
			baseLine0 = getBaseLine(p, yBlkSize4, "z");
			canvas.drawText(weekList[weekDay], xDrawPos, yDrawPos + yBlkSize4 * 4 - baseLine0, p);
		}
		// 日の描画
		p.setTextSize(fontSize * 6);
		// ベースラインの取得
		baseLine0 = getBaseLine(p, yBlkSize4 * 2, "8");
		canvas.drawText(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), xDrawPos, yDrawPos + yBlkSize4 * 3 - baseLine0, p);
	}

	/**
	 * Renders baseStr in white, centered on x = 0 with its baseline on the bottom row of a
	 * 1-pixel-wide, cellHeight-tall bitmap. It then scans that column from the top for the first
	 * lit row, which marks the glyph's top. Half the space above the glyph is returned, so drawing
	 * at cell bottom minus the result centers the glyph. Example: cellHeight 26 and a 12 px tall
	 * glyph give firstRow 14 and a result of 7, leaving 7 px above and below.
	 */
	private int getBaseLine(Paint p, int cellHeight, String baseStr) {
		// first drawn row of the text; the full height when nothing is drawn
		int firstRow = cellHeight;
		// The caller's color and alignment are saved and restored, so the shared Paint is
		// unchanged apart from this measurement.
		int originalColor = p.getColor();
		Paint.Align originalAlign = p.getTextAlign();

		p.setColor(Color.WHITE);
		p.setTextAlign(Paint.Align.CENTER);
		Bitmap bitmap = Bitmap.createBitmap(1, cellHeight, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawText(baseStr, 0, cellHeight, p);
		p.setColor(originalColor);
		p.setTextAlign(originalAlign);

		int[] pixels = new int[cellHeight];

		bitmap.getPixels(pixels, 0, 1, 0, 0, 1, cellHeight);
		for (int y=0; y<cellHeight; y++) {
			// A new bitmap starts black, so any nonzero red value means the glyph touched that
			// row.
			if (Color.red(pixels[y]) == 0) {
				continue;
			}
			firstRow = y;
			break;
		}

		// If no pixel in column 0 is lit, firstRow stays cellHeight and the result is cellHeight / 2.
		return firstRow / 2;
	}
	
	private void setAlarm(Context context, boolean isActive) {
		// The same component, action and request code 0 are used for cancel and schedule, so the
		// new alarm replaces the previous one instead of adding another.
		Intent intent = new Intent(context, this.getClass());
		
		intent.setAction(ACTION_ALARM);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));

		if (isActive) {
			Calendar targetCal = Calendar.getInstance();

			targetCal.add(Calendar.DATE, 1);
			// Tomorrow at 00:00:01, with AM plus HOUR 0 giving midnight. The extra second puts the
			// refresh just after the date changes.
			targetCal.set(Calendar.AM_PM, Calendar.AM);
			targetCal.set(Calendar.HOUR, 0);
			targetCal.set(Calendar.MINUTE, 0);
			targetCal.set(Calendar.SECOND, 1);
			targetCal.set(Calendar.MILLISECOND, 0);

			PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);

			// RTC does not wake the device; if it is asleep, the broadcast arrives when it next
			// wakes. The USER_PRESENT date check covers any gap until then.
			am.setExact(AlarmManager.RTC, targetCal.getTimeInMillis(), pending);
		}
	}

	/**
	 * Called by updateWidget after bitmapWidth, bitmapHeight and fontSize are zeroed, to set them
	 * from the display metrics.
	 */
	protected abstract void getWidgetSize(DisplayMetrics metrics);
	/**
	 * Returns the yyyy/MM/dd date last saved by setDrawDate. onReceive compares it on unlock to
	 * decide whether to redraw.
	 */
	protected abstract String getDrawDate();
	protected abstract void setDrawDate(String dateStr);
}
