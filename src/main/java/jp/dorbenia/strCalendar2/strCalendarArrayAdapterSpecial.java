/*
 * Shows rows whose title holds a yyyy/MM/dd date, reformatted with its weekday and a label picked
 * from the OptList array by the item's option index. The constructor builds the parser, one shared
 * Calendar and the labels once, and getView reuses them for every row.
 */
package jp.dorbenia.strCalendar2;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class strCalendarArrayAdapterSpecial extends ArrayAdapter<strCalendarListItem>{
	private LayoutInflater layoutInflater = null;
	private Calendar cal;
	private SimpleDateFormat sdf;
	private String[] optList;

	public strCalendarArrayAdapterSpecial(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		layoutInflater = LayoutInflater.from(context);

		cal = Calendar.getInstance();

		sdf = new SimpleDateFormat("yyyy/MM/dd",Locale.getDefault());

		optList = context.getResources().getStringArray(R.array.OptList);
	}

	// 表示項目の設定
	@Override
	public View getView(int position, View convertView, ViewGroup parent){

		TypedValue tv = new TypedValue();
		getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, tv, true); 

		// The grey branch below overrides the text colour, so recycled rows need this theme colour
		// set again on every normal row.
		int color = getContext().getResources().getColor(tv.resourceId);

		// 受け取ったビューがnullなら新しくビューを生成
		if(convertView == null){
			convertView = layoutInflater.inflate(R.layout.listviewspecial, parent, false);
		}

		strCalendarListItem item = this.getItem(position);

		if(item != null){
			TextView titleView = (TextView)convertView.findViewById(R.id.TextViewTitle);

			// A title of 9999/99/99 skips parsing and shows the undefined string in grey.
			if(item.title.equals("9999/99/99")){
				titleView.setTextColor(Color.GRAY);
				titleView.setText(R.string.undefined);
			}else{
				titleView.setTextColor(color);
				try {
					cal.setTime(sdf.parse(item.title));
					// Year, month, day and the locale's short weekday come from the one Calendar,
					// followed by four spaces and the option label.
					titleView.setText(String.format(Locale.getDefault(), "%tY/%tm/%td (%ta)    ",cal,cal,cal,cal) + this.optList[item.option]);
				} catch (ParseException e) {
					// A title that fails to parse is shown unchanged, without an option label.
					titleView.setText(item.title);
				}
			}
		}

		return(convertView);
	}
}
