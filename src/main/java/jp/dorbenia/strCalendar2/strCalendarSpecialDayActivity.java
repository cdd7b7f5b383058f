/*
 * Edits one date and a choice among three options, starting from values in the launching intent
 * and handing the edited values back as the activity result when Back is pressed. The launch
 * values are kept so the undo menu item can restore them, and the revert item leaves through the
 * same Back path.
 */
package jp.dorbenia.strCalendar2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class strCalendarSpecialDayActivity extends Activity {
	private static final int MENU_UNDO = Menu.FIRST;
	private static final int MENU_REVERT = Menu.FIRST + 1;

	/**
	 * Launch values reused by undo; any missing extra defaults to 0.
	 */
	private int orgY;
	private int orgM;
	private int orgD;
	private int orgO;

	private DatePicker datePicker;
	private RadioGroup radioGroup;
	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.specialday);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radio1 = (RadioButton) findViewById(R.id.radioSpecialDay1);
		radio2 = (RadioButton) findViewById(R.id.radioSpecialDay2);
		radio3 = (RadioButton) findViewById(R.id.radioSpecialDay3);

		Intent intent = getIntent();
		orgY = intent.getIntExtra("y", 0);
		orgM = intent.getIntExtra("m", 0);
		orgD = intent.getIntExtra("d", 0);
		orgO = intent.getIntExtra("o", 0);
		setTitle(R.string.specialTitle);
        // DatePicker months are zero-based, so "m" is read and later returned in the range 0 to
        // 11.
        datePicker.updateDate(orgY, orgM, orgD);
        // Only 1, 2 and 3 check a radio button; any other value, including the default 0, checks
        // none.
        if(orgO == 1){
        	radioGroup.check(R.id.radioSpecialDay1);
        } else if(orgO == 2){
        	radioGroup.check(R.id.radioSpecialDay2);
        } else if(orgO == 3){
        	radioGroup.check(R.id.radioSpecialDay3);
        }
	}

	public boolean onCreateOptionsMenu(Menu menu){
        MenuItem menuItem01 = menu.add(0, MENU_UNDO, 0, getResources().getString(R.string.menuUndoTitle));
        menuItem01.setIcon(android.R.drawable.ic_menu_set_as);
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
	        MenuItem menuItem02 = menu.add(0, MENU_REVERT, 0, getResources().getString(R.string.menuRevertTitle));
	        menuItem02.setIcon(android.R.drawable.ic_menu_revert);
	        menuItem02.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item){
		KeyEvent keyEvent;
		switch(item.getItemId()){
			case MENU_UNDO:
		        datePicker.updateDate(orgY, orgM, orgD);
		        if(orgO == 1){
		        	radioGroup.check(R.id.radioSpecialDay1);
		        } else if(orgO == 2){
		        	radioGroup.check(R.id.radioSpecialDay2);
		        } else if(orgO == 3){
		        	radioGroup.check(R.id.radioSpecialDay3);
		        }
		        break;
			case MENU_REVERT:
				// Revert sends a Back press, down then up, so onKeyDown stores the result before
				// the activity closes.
				keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		        dispatchKeyEvent(keyEvent);
		        keyEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		        dispatchKeyEvent(keyEvent);
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		Intent intent;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The intent names strCalendarSetActivity but is only handed back as result data
			// through setResult.
			intent = new Intent(this, strCalendarSetActivity.class);
			intent.putExtra("y", datePicker.getYear());
			intent.putExtra("m", datePicker.getMonth());
			intent.putExtra("d", datePicker.getDayOfMonth());
	        // When no radio button is checked, "o" is left out of the result entirely.
	        if(radio1.isChecked()){
	    		intent.putExtra("o", 1);
	        } else if(radio2.isChecked()){
	    		intent.putExtra("o", 2);
	        } else if(radio3.isChecked()){
	    		intent.putExtra("o", 3);
	        }
			setResult(Activity.RESULT_OK, intent);
		}
		// The key is still passed on, so Back goes on to close the activity after the result is
		// set.
		return super.onKeyDown(keyCode, event);
	}
}
