/*
 * Shows each list row as a colour swatch beside a title: getView inflates listviewcolor only when
 * no recycled row is given, then colours the swatch from the hosting activity's colorTable and
 * writes the item's title.
 */
package jp.dorbenia.strCalendar2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class strCalendarArrayAdapterColor extends ArrayAdapter<strCalendarListItem>{
	private LayoutInflater layoutInflater = null;
    private strCalendarSetActivity activity;

    public strCalendarArrayAdapterColor(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        // This cast means the adapter only works inside a strCalendarSetActivity; any other
        // context throws ClassCastException at construction.
        activity = (strCalendarSetActivity)context;
        layoutInflater = LayoutInflater.from(context);
    }

    // 表示項目の設定
    @Override
    public View getView(int position, View convertView, ViewGroup parent){

        // 受け取ったビューがnullなら新しくビューを生成
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.listviewcolor, parent, false);
        }

        strCalendarListItem item = this.getItem(position);

        if(item != null){
        	TextView colorView = (TextView)convertView.findViewById(R.id.TextViewColor);
        	TextView titleView = (TextView)convertView.findViewById(R.id.TextViewTitle);

        	// The colour is looked up by row position, not by item, so colorTable must have an
        	// entry for every position in the same order as the items.
        	colorView.setBackgroundColor(activity.colorTable[position]);
        	titleView.setText(item.title);
        }

        return(convertView);
    }
}
