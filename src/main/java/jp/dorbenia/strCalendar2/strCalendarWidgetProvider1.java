/*
 * Sizes the widget bitmap and font for this widget variant from the display metrics, using fixed
 * values for four known screen shapes and a density-based formula otherwise. The date last drawn
 * is kept in a static field.
 */
package jp.dorbenia.strCalendar2;

import android.util.DisplayMetrics;

public class strCalendarWidgetProvider1 extends strCalendarWidgetProvider {
	/**
	 * Static, so one value is shared by every instance of this class in the process.
	 */
	private static String drawDate = null;

	@Override
	protected void getWidgetSize(DisplayMetrics metrics){
        // Comparing the long and short sides keeps the screen checks independent of orientation.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        if(shortSide == 720 && longSide == 1280 && metrics.density == 2.0f){
        	bitmapWidth = 152 + widgetWidthExt * 2;
        	bitmapHeight = 185 + widgetHeightExt * 2;
        	// ceil(180 / 120 * 9) = ceil(13.5) = 14, plus fontSizeExt.
        	fontSize = (int)Math.ceil((double)180 / 120 * 9) + fontSizeExt;
        } else if(shortSide == 720 && longSide == 1184 && metrics.density == 2.0f){
        	bitmapWidth = 152 + widgetWidthExt * 2;
        	bitmapHeight = 185 + widgetHeightExt * 2;
        	fontSize = (int)Math.ceil((double)180 / 120 * 9) + fontSizeExt;
        } else if(shortSide == 540 && longSide == 960 && metrics.density == 1.5f){
        	bitmapWidth = 111 + widgetWidthExt * 2;
        	bitmapHeight = 140 + widgetHeightExt * 2;
        	// ceil(135 / 120 * 9) = ceil(10.125) = 11, plus fontSizeExt.
        	fontSize = (int)Math.ceil((double)135 / 120 * 9) + fontSizeExt;
        } else if(shortSide == 540 && longSide == 888 && metrics.density == 1.5f){
        	bitmapWidth = 111 + widgetWidthExt * 2;
        	bitmapHeight = 140 + widgetHeightExt * 2;
        	fontSize = (int)Math.ceil((double)135 / 120 * 9) + fontSizeExt;
        } else {
        	// Fallback scaled by density, rounded to nearest. At density 2.0, tmpWidth 160 and
        	// tmpHeight 200 give a bitmap of 156 by 184 before the extensions, and font ceil(160 /
        	// 120 * 11) = ceil(14.67) = 15.
        	int tmpWidth = (int)((80 * metrics.density) + 0.5f);
	        int tmpHeight = (int)((100 * metrics.density) + 0.5f);
	        bitmapWidth = tmpWidth - 4 + widgetWidthExt * 2;
	        bitmapHeight = tmpHeight - 16 + widgetHeightExt * 2;
	        fontSize = (int)Math.ceil((double)tmpWidth / 120 * 11) + fontSizeExt;
        }

	}

	protected String getDrawDate(){
		return drawDate;
	}

	protected void setDrawDate(String date){
		drawDate = date;
	}
}
