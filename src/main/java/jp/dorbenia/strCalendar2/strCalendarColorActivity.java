/*
 * Lets the user pick an RGB color with three seek bars, a grid of forty preset palette buttons or
 * a typed-in dialog, and hands the result back to the activity that started it. The seek bars hold
 * the color: every input path only sets their progress, and their shared change listener refreshes
 * the number labels and the preview swatch. The starting color comes from the launching intent and
 * is kept for undo. The palette grid is re-oriented and resized on each window focus change.
 * Pressing Back, directly or through the revert menu item, puts the current color into the
 * activity result.
 */
package jp.dorbenia.strCalendar2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class strCalendarColorActivity extends Activity {
	/**
	 * Menu item ids; MENU_REVERT is only added on Honeycomb and later, so the other two ids are
	 * the only ones seen on older devices.
	 */
	private static final int MENU_UNDO = Menu.FIRST;
	private static final int MENU_INPUT = Menu.FIRST + 1;
	private static final int MENU_REVERT = Menu.FIRST + 2;

	/**
	 * Palette grid size in portrait, ten rows by four columns; landscape swaps the two counts in
	 * onWindowFocusChanged.
	 */
	private static final int PALETTE_ROW = 10;
	private static final int PALETTE_COL = 4;

	/**
	 * Color received at launch, restored by the undo menu item.
	 */
	private int orgColor;

	private SeekBar seekBarR;
	private SeekBar seekBarG;
	private SeekBar seekBarB;
	/**
	 * Fields of the input dialog, reassigned each time openInputDialog builds a dialog, so the OK
	 * listener reads the fields of the dialog most recently built.
	 */
	private EditText editTextColorR;
	private EditText editTextColorG;
	private EditText editTextColorB;
	private TextView textViewR;
	private TextView textViewG;
	private TextView textViewB;
	private TextView textViewC;

	/**
	 * layout00 is always set to the opposite orientation of layout01 to layout10 when the grid is
	 * rearranged.
	 */
	private LinearLayout layout00;
	private LinearLayout layout01;
	private LinearLayout layout02;
	private LinearLayout layout03;
	private LinearLayout layout04;
	private LinearLayout layout05;
	private LinearLayout layout06;
	private LinearLayout layout07;
	private LinearLayout layout08;
	private LinearLayout layout09;
	private LinearLayout layout10;
	/**
	 * Forty palette buttons, all sharing one click listener and resized together in
	 * onWindowFocusChanged.
	 */
	private Button button11;
	private Button button12;
	private Button button13;
	private Button button14;
	private Button button15;
	private Button button16;
	private Button button17;
	private Button button18;
	private Button button21;
	private Button button22;
	private Button button23;
	private Button button24;
	private Button button25;
	private Button button26;
	private Button button27;
	private Button button28;
	private Button button31;
	private Button button32;
	private Button button33;
	private Button button34;
	private Button button35;
	private Button button36;
	private Button button37;
	private Button button38;
	private Button button41;
	private Button button42;
	private Button button43;
	private Button button44;
	private Button button45;
	private Button button46;
	private Button button47;
	private Button button48;
	private Button button51;
	private Button button52;
	private Button button53;
	private Button button54;
	private Button button55;
	private Button button56;
	private Button button57;
	private Button button58;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.color);
		seekBarR = (SeekBar) findViewById(R.id.SeekBarR);
		seekBarG = (SeekBar) findViewById(R.id.SeekBarG);
		seekBarB = (SeekBar) findViewById(R.id.SeekBarB);
		textViewR = (TextView) findViewById(R.id.TextViewR);
		textViewG = (TextView) findViewById(R.id.TextViewG);
		textViewB = (TextView) findViewById(R.id.TextViewB);
		textViewC = (TextView) findViewById(R.id.TextViewC);

		layout00 = (LinearLayout) findViewById(R.id.LayoutPalette00);
		layout01 = (LinearLayout) findViewById(R.id.LayoutPalette01);
		layout02 = (LinearLayout) findViewById(R.id.LayoutPalette02);
		layout03 = (LinearLayout) findViewById(R.id.LayoutPalette03);
		layout04 = (LinearLayout) findViewById(R.id.LayoutPalette04);
		layout05 = (LinearLayout) findViewById(R.id.LayoutPalette05);
		layout06 = (LinearLayout) findViewById(R.id.LayoutPalette06);
		layout07 = (LinearLayout) findViewById(R.id.LayoutPalette07);
		layout08 = (LinearLayout) findViewById(R.id.LayoutPalette08);
		layout09 = (LinearLayout) findViewById(R.id.LayoutPalette09);
		layout10 = (LinearLayout) findViewById(R.id.LayoutPalette10);
		button11 = (Button) findViewById(R.id.Button11);
		button12 = (Button) findViewById(R.id.Button12);
		button13 = (Button) findViewById(R.id.Button13);
		button14 = (Button) findViewById(R.id.Button14);
		button15 = (Button) findViewById(R.id.Button15);
		button16 = (Button) findViewById(R.id.Button16);
		button17 = (Button) findViewById(R.id.Button17);
		button18 = (Button) findViewById(R.id.Button18);
		button21 = (Button) findViewById(R.id.Button21);
		button22 = (Button) findViewById(R.id.Button22);
		button23 = (Button) findViewById(R.id.Button23);
		button24 = (Button) findViewById(R.id.Button24);
		button25 = (Button) findViewById(R.id.Button25);
		button26 = (Button) findViewById(R.id.Button26);
		button27 = (Button) findViewById(R.id.Button27);
		button28 = (Button) findViewById(R.id.Button28);
		button31 = (Button) findViewById(R.id.Button31);
		button32 = (Button) findViewById(R.id.Button32);
		button33 = (Button) findViewById(R.id.Button33);
		button34 = (Button) findViewById(R.id.Button34);
		button35 = (Button) findViewById(R.id.Button35);
		button36 = (Button) findViewById(R.id.Button36);
		button37 = (Button) findViewById(R.id.Button37);
		button38 = (Button) findViewById(R.id.Button38);
		button41 = (Button) findViewById(R.id.Button41);
		button42 = (Button) findViewById(R.id.Button42);
		button43 = (Button) findViewById(R.id.Button43);
		button44 = (Button) findViewById(R.id.Button44);
		button45 = (Button) findViewById(R.id.Button45);
		button46 = (Button) findViewById(R.id.Button46);
		button47 = (Button) findViewById(R.id.Button47);
		button48 = (Button) findViewById(R.id.Button48);
		button51 = (Button) findViewById(R.id.Button51);
		button52 = (Button) findViewById(R.id.Button52);
		button53 = (Button) findViewById(R.id.Button53);
		button54 = (Button) findViewById(R.id.Button54);
		button55 = (Button) findViewById(R.id.Button55);
		button56 = (Button) findViewById(R.id.Button56);
		button57 = (Button) findViewById(R.id.Button57);
		button58 = (Button) findViewById(R.id.Button58);

		// Touching any value label or the preview swatch opens the numeric input dialog when the
		// finger lifts.
		View.OnTouchListener strOnTouchListener = new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event){
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					openInputDialog();
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				default:
					break;
				}
				// Returns true for every action, including ACTION_DOWN; a view that does not claim
				// the down event is not normally sent the rest of the gesture, so the ACTION_UP
				// that opens the dialog would not arrive.
				return true;
			}
		};
		textViewR.setOnTouchListener(strOnTouchListener);
		textViewG.setOnTouchListener(strOnTouchListener);
		textViewB.setOnTouchListener(strOnTouchListener);
		textViewC.setOnTouchListener(strOnTouchListener);

		// One listener serves all three bars and tells them apart by reference.
		SeekBar.OnSeekBarChangeListener strOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				if(seekBar == seekBarR){
					textViewR.setText(String.format(Locale.getDefault(), "%d", progress));
				} else if(seekBar == seekBarG){
					textViewG.setText(String.format(Locale.getDefault(), "%d", progress));
				} else if(seekBar == seekBarB){
					textViewB.setText(String.format(Locale.getDefault(), "%d", progress));
				}
				// The preview is rebuilt from all three bars, not only the moved one; Color.rgb
				// makes it opaque, so bars at 255, 128 and 0 give 0xFFFF8000.
				textViewC.setBackgroundColor(Color.rgb(seekBarR.getProgress(), seekBarG.getProgress(), seekBarB.getProgress()));
			}
			public void onStartTrackingTouch(SeekBar seekBar){}
			public void onStopTrackingTouch(SeekBar seekBar){}
	    };
	    seekBarR.setOnSeekBarChangeListener(strOnSeekBarChangeListener);
	    seekBarG.setOnSeekBarChangeListener(strOnSeekBarChangeListener);
	    seekBarB.setOnSeekBarChangeListener(strOnSeekBarChangeListener);

	    // Palette buttons carry their color as "#RRGGBB" text
	    View.OnClickListener strOnClickListener = new View.OnClickListener(){
	    	// For the text "#FF8000", characters 1-3 give 0xFF = 255, 3-5 give 0x80 = 128 and 5-7
	    	// give 0x00 = 0.
	    	public void onClick(View v){
	    		String text = ((Button) v).getText().toString();
				// Each setProgress fires the seek bar listener when the value changes, so labels
				// and preview follow without further code here.
				seekBarR.setProgress(Integer.parseInt(text.substring(1, 3), 16));
				seekBarG.setProgress(Integer.parseInt(text.substring(3, 5), 16));
				seekBarB.setProgress(Integer.parseInt(text.substring(5, 7), 16));
	    	}
	    };
	    button11.setOnClickListener(strOnClickListener);
	    button12.setOnClickListener(strOnClickListener);
	    button13.setOnClickListener(strOnClickListener);
	    button14.setOnClickListener(strOnClickListener);
	    button15.setOnClickListener(strOnClickListener);
	    button16.setOnClickListener(strOnClickListener);
	    button17.setOnClickListener(strOnClickListener);
	    button18.setOnClickListener(strOnClickListener);
	    button21.setOnClickListener(strOnClickListener);
	    button22.setOnClickListener(strOnClickListener);
	    button23.setOnClickListener(strOnClickListener);
	    button24.setOnClickListener(strOnClickListener);
	    button25.setOnClickListener(strOnClickListener);
	    button26.setOnClickListener(strOnClickListener);
	    button27.setOnClickListener(strOnClickListener);
	    button28.setOnClickListener(strOnClickListener);
	    button31.setOnClickListener(strOnClickListener);
	    button32.setOnClickListener(strOnClickListener);
	    button33.setOnClickListener(strOnClickListener);
	    button34.setOnClickListener(strOnClickListener);
	    button35.setOnClickListener(strOnClickListener);
	    button36.setOnClickListener(strOnClickListener);
	    button37.setOnClickListener(strOnClickListener);
	    button38.setOnClickListener(strOnClickListener);
	    button41.setOnClickListener(strOnClickListener);
	    button42.setOnClickListener(strOnClickListener);
	    button43.setOnClickListener(strOnClickListener);
	    button44.setOnClickListener(strOnClickListener);
	    button45.setOnClickListener(strOnClickListener);
	    button46.setOnClickListener(strOnClickListener);
	    button47.setOnClickListener(strOnClickListener);
	    button48.setOnClickListener(strOnClickListener);
	    button51.setOnClickListener(strOnClickListener);
	    button52.setOnClickListener(strOnClickListener);
	    button53.setOnClickListener(strOnClickListener);
	    button54.setOnClickListener(strOnClickListener);
	    button55.setOnClickListener(strOnClickListener);
	    button56.setOnClickListener(strOnClickListener);
	    button57.setOnClickListener(strOnClickListener);
	    button58.setOnClickListener(strOnClickListener);

	    // A missing "color" extra defaults to 0, which puts all three bars at zero, black.
	    Intent intent = getIntent();
	    setTitle(intent.getStringExtra("title"));
		int color = intent.getIntExtra("color", 0);
		// Only the red, green and blue channels are taken; any alpha in the incoming color is not
		// carried to the bars.
		seekBarR.setProgress(Color.red(color));
		seekBarG.setProgress(Color.green(color));
		seekBarB.setProgress(Color.blue(color));
	    // Stored after the bars are set; undo reads only its three channels back.
	    orgColor = color;
	}

	/**
	 * Divides the measured size of layout00 among the buttons, so it relies on layout having
	 * happened; it runs on every focus change, whether the window gains or loses focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus){
		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scale relative to 240 dpi: 480 dpi gives 2.0, 240 dpi gives 1.0 and 160 dpi about 0.667.
        float magnify = (float)(metrics.densityDpi / 240.0);

        Rect rectgle = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);

        // Size is read before the orientation switch below, so it comes from the current layout
        // pass.
        int layoutWidth = layout00.getWidth();
        int layoutHeight = layout00.getHeight();
        int rows = PALETTE_ROW;
        int columns = PALETTE_COL;
        // Buttons are gathered eight per name group in order; both branches below keep rows *
        // columns at 40, so the loop covers exactly this array.
        Button[] buttonGroup = new Button[rows * columns];
        buttonGroup[ 0] = button11;
        buttonGroup[ 1] = button12;
        buttonGroup[ 2] = button13;
        buttonGroup[ 3] = button14;
        buttonGroup[ 4] = button15;
        buttonGroup[ 5] = button16;
        buttonGroup[ 6] = button17;
        buttonGroup[ 7] = button18;
        buttonGroup[ 8] = button21;
        buttonGroup[ 9] = button22;
        buttonGroup[10] = button23;
        buttonGroup[11] = button24;
        buttonGroup[12] = button25;
        buttonGroup[13] = button26;
        buttonGroup[14] = button27;
        buttonGroup[15] = button28;
        buttonGroup[16] = button31;
        buttonGroup[17] = button32;
        buttonGroup[18] = button33;
        buttonGroup[19] = button34;
        buttonGroup[20] = button35;
        buttonGroup[21] = button36;
        buttonGroup[22] = button37;
        buttonGroup[23] = button38;
        buttonGroup[24] = button41;
        buttonGroup[25] = button42;
        buttonGroup[26] = button43;
        buttonGroup[27] = button44;
        buttonGroup[28] = button45;
        buttonGroup[29] = button46;
        buttonGroup[30] = button47;
        buttonGroup[31] = button48;
        buttonGroup[32] = button51;
        buttonGroup[33] = button52;
        buttonGroup[34] = button53;
        buttonGroup[35] = button54;
        buttonGroup[36] = button55;
        buttonGroup[37] = button56;
        buttonGroup[38] = button57;
        buttonGroup[39] = button58;
        // Portrait stacks the ten inner layouts top to bottom, each running sideways; landscape
        // sets them side by side, each running downward, and swaps the row and column counts.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
	        layout00.setOrientation(LinearLayout.VERTICAL);
	        layout01.setOrientation(LinearLayout.HORIZONTAL);
	        layout02.setOrientation(LinearLayout.HORIZONTAL);
	        layout03.setOrientation(LinearLayout.HORIZONTAL);
	        layout04.setOrientation(LinearLayout.HORIZONTAL);
	        layout05.setOrientation(LinearLayout.HORIZONTAL);
	        layout06.setOrientation(LinearLayout.HORIZONTAL);
	        layout07.setOrientation(LinearLayout.HORIZONTAL);
	        layout08.setOrientation(LinearLayout.HORIZONTAL);
	        layout09.setOrientation(LinearLayout.HORIZONTAL);
	        layout10.setOrientation(LinearLayout.HORIZONTAL);
	        rows = PALETTE_ROW;
	        columns = PALETTE_COL;
        } else {
        	layout00.setOrientation(LinearLayout.HORIZONTAL);
	        layout01.setOrientation(LinearLayout.VERTICAL);
	        layout02.setOrientation(LinearLayout.VERTICAL);
	        layout03.setOrientation(LinearLayout.VERTICAL);
	        layout04.setOrientation(LinearLayout.VERTICAL);
	        layout05.setOrientation(LinearLayout.VERTICAL);
	        layout06.setOrientation(LinearLayout.VERTICAL);
	        layout07.setOrientation(LinearLayout.VERTICAL);
	        layout08.setOrientation(LinearLayout.VERTICAL);
	        layout09.setOrientation(LinearLayout.VERTICAL);
	        layout10.setOrientation(LinearLayout.VERTICAL);
	        rows = PALETTE_COL;
	        columns = PALETTE_ROW;
        }
        // Reserves 4 * magnify pixels per button along each axis. In portrait at 480 dpi with
        // layout00 1000 by 1600, width becomes 1000 - 32 = 968 and height 1600 - 80 = 1520, giving
        // buttons 242 by 152.
        layoutWidth -= (int)Math.floor(columns * 2 * 2 * magnify);
        layoutHeight -= (int)Math.floor(rows * 2 * 2 * magnify);
        // Integer division; leftover pixels stay unused rather than being spread over the buttons.
        for(int count = 0;count < rows * columns;count++){
        	buttonGroup[count].setWidth(layoutWidth / columns);
        	buttonGroup[count].setHeight(layoutHeight / rows);
        }
        // The palette is made visible only after its buttons have been given sizes.
        layout00.setVisibility(LinearLayout.VISIBLE);
	}

	public boolean onCreateOptionsMenu(Menu menu){
        MenuItem menuItem01 = menu.add(0, MENU_UNDO, 0, getResources().getString(R.string.menuUndoTitle));
        MenuItem menuItem02 = menu.add(0, MENU_INPUT, 0, getResources().getString(R.string.menuInputTitle));
        menuItem01.setIcon(android.R.drawable.ic_menu_set_as);
        menuItem02.setIcon(android.R.drawable.ic_menu_edit);
        // setShowAsAction exists only from API level 11, hence the guard around the revert item.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
	        MenuItem menuItem03 = menu.add(0, MENU_REVERT, 0, getResources().getString(R.string.menuRevertTitle));
	        menuItem03.setIcon(android.R.drawable.ic_menu_revert);
	        menuItem03.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
        return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item){
		KeyEvent keyEvent;
		switch(item.getItemId()){
			// Undo goes through setProgress, so labels and preview update as with any other input.
			case MENU_UNDO:
				seekBarR.setProgress(Color.red(orgColor));
				seekBarG.setProgress(Color.green(orgColor));
				seekBarB.setProgress(Color.blue(orgColor));
				break;
			case MENU_INPUT:
				openInputDialog();
				break;
			case MENU_REVERT:
				// Revert sends a Back press, down then up, so the activity closes through the same
				// path as the hardware key, with onKeyDown storing the result.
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
			// getCallingActivity is non-null only when this activity was started for a result;
			// otherwise no result is set.
			ComponentName componentName = getCallingActivity();
			if(componentName != null){
				intent = new Intent(this, componentName.getClass());
				// The returned color is built with Color.rgb, so it is always opaque.
				intent.putExtra("returnColor", Color.rgb(seekBarR.getProgress(), seekBarG.getProgress(), seekBarB.getProgress()));
				setResult(Activity.RESULT_OK, intent);
			}
		}
		// The key is still passed on, so Back goes on to close the activity after the result is
		// set.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a new dialog on every call, prefilled with the current bar values, and applies typed
	 * values only when OK is pressed.
	 */
	private void openInputDialog(){
		AlertDialog.Builder dialogBuilder;
		LayoutInflater layoutInflater;
		View layoutView;

		layoutInflater = LayoutInflater.from(this);
        layoutView = layoutInflater.inflate(R.layout.colorvalue, (LinearLayout) findViewById(R.layout.colorvalue));
        editTextColorR = (EditText) layoutView.findViewById(R.id.EditTextColorR);
        editTextColorG = (EditText) layoutView.findViewById(R.id.EditTextColorG);
        editTextColorB = (EditText) layoutView.findViewById(R.id.EditTextColorB);
        editTextColorR.setText(String.format(Locale.getDefault(), "%d", seekBarR.getProgress()));
        editTextColorG.setText(String.format(Locale.getDefault(), "%d", seekBarG.getProgress()));
        editTextColorB.setText(String.format(Locale.getDefault(), "%d", seekBarB.getProgress()));

        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(getResources().getString(R.string.menuInputTitle));
        dialogBuilder.setView(layoutView);

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which){
            	String colorRString = editTextColorR.getText().toString();
            	String colorGString = editTextColorG.getText().toString();
            	String colorBString = editTextColorB.getText().toString();
        		int colorR = 0;
        		int colorG = 0;
        		int colorB = 0;

            	// A blank field counts as 0 instead of reaching the number parser.
            	if(colorRString.equals("")) colorRString = "0";
        		if(colorGString.equals("")) colorGString = "0";
        		if(colorBString.equals("")) colorBString = "0";
        		try{
	            	colorR = Integer.valueOf(colorRString);
	            	colorG = Integer.valueOf(colorGString);
	            	colorB = Integer.valueOf(colorBString);
        		} catch(NumberFormatException exception){
        			// Any invalid value resets the whole color to black
        			colorR = 0;
        			colorG = 0;
        		}
        		// setProgress clamps to the bar's range, so a typed 300 becomes the bar maximum
        		// and -5 becomes 0.
        		seekBarR.setProgress(colorR);
        		seekBarG.setProgress(colorG);
        		seekBarB.setProgress(colorB);
        	}
        };
        dialogBuilder.setPositiveButton("OK", dialogClickListener);
        // Cancel does nothing beyond the dialog closing; the bars keep their values.
        DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener(){
        	public void onClick(DialogInterface dialog, int which){
        	}
        };
        dialogBuilder.setNegativeButton("Cancel", dialogCancelListener);
        dialogBuilder.show();
	}
}
