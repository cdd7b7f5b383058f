/*
 * Picks the widget bitmap size and font size for the current screen, and keeps the last drawn date
 * for this provider. Four exact screen shapes get fixed sizes; any other screen is scaled from its
 * density. The date lives in a static field, so every instance of this subclass reads and writes
 * the same value.
 */
package jp.dorbenia.strCalendar2;

import android.util.DisplayMetrics;

public class strCalendarWidgetProvider2 extends strCalendarWidgetProvider{

    private static String drawDate;

    @Override
    protected void getWidgetSize(DisplayMetrics metrics) {
        // Comparing the long and short sides makes the match the same in portrait and landscape.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (shortSide == 720 && longSide == 1280 && metrics.density == 2){
            bitmapWidth = 300 + widgetWidthExt * 4;
            bitmapHeight = 384 + widgetHeightExt * 4;
            fontSize = (int)Math.ceil((360 / 120.0) * 9) + fontSizeExt;
        }else if (shortSide == 720 && longSide == 1184 && metrics.density == 2){
            bitmapWidth = 300 + widgetWidthExt * 4;
            bitmapHeight = 384 + widgetHeightExt * 4;
            fontSize = (int) Math.ceil((360 / 120.0) * 9) + fontSizeExt;
        }else if (shortSide == 540 && longSide == 960 && metrics.density == 1.5){
            bitmapWidth = 230 + widgetWidthExt * 4;
            bitmapHeight = 288 + widgetHeightExt * 4;
            // At 540 pixels, 270 / 120 × 9 is 20.25, which rounds up to 21 before fontSizeExt is
            // added.
            fontSize = (int) Math.ceil((270 / 120.0) * 9) + fontSizeExt;
        }else if (shortSide == 540 && longSide == 888 && metrics.density == 1.5) {
            bitmapWidth = 230 + widgetWidthExt * 4;
            bitmapHeight = 288 + widgetHeightExt * 4;
            fontSize = (int) Math.ceil((270 / 120.0) * 9) + fontSizeExt;
        }else{
            // other screens: size derived from a 160dp x 200dp area
            int targetWidth = (int)(metrics.density * 160.0f + 0.5f);
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of cutting the
            // fraction off.
            int targetHeight = (int)(metrics.density * 200.0f + 0.5f);
            // At density 3, targetWidth is 480, so the font is 44 and bitmapWidth is 476 plus four
            // pixels per widgetWidthExt.
            bitmapWidth = targetWidth - 4 + widgetWidthExt * 4;
            // At density 2, targetHeight is 400, so the height is 384, the same as in the fixed
            // 720-pixel cases.
            bitmapHeight = targetHeight - 16 + widgetHeightExt * 4;
            fontSize = (int) Math.ceil((targetWidth / 120.0) * 11) + fontSizeExt;
        }
    }

    @Override
    protected String getDrawDate() {
        return drawDate;
    }
    
    @Override
    protected void setDrawDate(String newDate) {
        // Because drawDate is static, a new date set through one instance replaces the date for
        // all instances.
        drawDate = newDate;
    }
}
