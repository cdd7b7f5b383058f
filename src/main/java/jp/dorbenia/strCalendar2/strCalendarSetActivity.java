/*
 * Runs the settings screen for the calendar widget: five tabs for colors, display options, special
 * days, size adjustment and app info. onCreate finds the views, lets loadSetting fill them from
 * shared preferences or a saved instance Bundle, then builds the color and special-day lists from
 * colorTable, specialDays and specialOpts. Rows open the color or special-day editor activity
 * through startActivityForResult, and onActivityResult writes the result back into those arrays.
 * Pressing Back, or the revert menu item, is the only path that commits: saveSetting writes two
 * preference files, then the activity returns the widget id and broadcasts ACTION_SET to both
 * widget providers. The menu also saves and loads up to SAVE_MAX serialized skins in a folder on
 * external storage.
 */
package jp.dorbenia.strCalendar2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

//------------------------------
// ウィジェット設定activity
//------------------------------

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class strCalendarSetActivity extends TabActivity
    implements OnItemClickListener {
    // 定数
    // 色No
    public static final int COLOR_WID_BACK = 0;
    public static final int COLOR_MON_TEXT = 1;
    public static final int COLOR_WEE_TEXT = 2;
    public static final int COLOR_SAT_TEXT = 3;
    public static final int COLOR_SUN_TEXT = 4;
    public static final int COLOR_HOL_TEXT = 5;
    public static final int COLOR_SP1_TEXT = 6;
    public static final int COLOR_SP2_TEXT = 7;
    public static final int COLOR_SP3_TEXT = 8;
    public static final int COLOR_TOD_BACK = 9;
    public static final int COLOR_BOR_LINE = 10;
    /**
     * Indices 0 to 10 select a slot in colorTable, a title in R.array.colorType and a preference
     * key, so all three must keep this order. COLOR_MAX is the count, used to size colorTable and
     * to build the color list.
     */
    public static final int COLOR_MAX = 11;

    // 特別な日の個数
    public static final int SPECIAL_DAY_MAX = 30;

    // 送信アクション
    private static final String ACTION_SET = "jp.dorbenia.strCalendar.SET";

    // メニュー識別
    private static final int MENU_RELOAD = Menu.FIRST;
    /**
     * Item ids counted up from Menu.FIRST, so each is distinct; onOptionsItemSelected switches on
     * them. MENU_REVERT is only added on Honeycomb and later.
     */
    private static final int MENU_LOAD   = Menu.FIRST + 1;
    private static final int MENU_SAVE   = Menu.FIRST + 2;
    private static final int MENU_REVERT = Menu.FIRST + 3;

    // 戻り先識別
    private static final int REQUEST_COLOR = 0;
    /**
     * Request codes for startActivityForResult. onActivityResult tells the two editors apart by
     * them.
     */
    private static final int REQUEST_SPECIAL = 1;

    // 設定保存数
    private static final int SAVE_MAX = 3;

    // 変数
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * View references set once in onCreate through findViewById. loadSetting, saveSetting,
     * readSkin, writeSkin and onSaveInstanceState read and write the settings through them.
     */
    private TextView textViewVersion;
    private ListView listViewColor;
    private Spinner spinnerDispMode;
    private Spinner spinnerLangMode;
    private Spinner spinnerTodayYearMode;
    private Spinner spinnerCalYearMode;
    private CheckBox checkBoxMondayStart;
    private CheckBox checkBoxBold;
    private CheckBox checkBoxRoundBack;
    private CheckBox checkBoxBorder;
    private CheckBox checkBoxDirect;
    private SeekBar seekBarBackAlpha;
    private TextView textViewBackAlpha;
    private Spinner spinnerClickMode;
    private Spinner spinnerScaleType;
    private ListView listViewSpecial;
    private Spinner spinnerFontSizeExt;
    private Spinner spinnerWidgetWidthExt;
    private Spinner spinnerWidgetHeightExt;
    private Spinner spinnerWidthExt;
    private Spinner spinnerHeightExt;
    private Spinner spinnerLeftExt;
    private Spinner spinnerTopExt;
    private TextView textViewSettingPath;
    /**
     * Free-text widget size. saveSetting parses it with Integer.parseInt and uses 200 or 230 when
     * the field is empty.
     */
    private EditText editTextWidgetWidth;
    private EditText editTextWidgetHeight;
    private String[] colorTitle;    // 指定色名
    /**
     * One slot per skin file. readSDCard fills it, and it stays null when the file is absent.
     * writeSkin sets it back to null after each write, so titles are only current right after
     * readSDCard.
     */
    private strSetting[] setting;   // 設定格納
    private strCalendarArrayAdapterColor  adapterColor;    // 設定用
    private strCalendarArrayAdapterSpecial adapterSpecial; // 特別な日用
    /**
     * Row the color editor was opened for. The returned Intent carries only the color, so
     * onActivityResult needs this index to know where to store it; it also survives recreation
     * through the Bundle.
     */
    private int colorPosition;      // 選択位置
    /**
     * True until saveSetting has run once, because the preference default is true and saveSetting
     * always stores false. When true, onCreate opens the info tab.
     */
    private boolean firstFlg;       // First Flag
    /**
     * Current colors indexed by the COLOR_ constants. They are edited here and persisted only by
     * saveSetting, the instance Bundle or writeSkin.
     */
    public int[] colorTable;        // 色テーブル
    /**
     * Thirty "yyyy/MM/dd" strings, with "9999/99/99" marking an unused slot. Index i pairs with
     * specialOpts[i] and with row i of adapterSpecial.
     */
    private String[] specialDays;   // 特別な日
    /**
     * Option value for each special day, parallel to specialDays; an unused slot holds 1.
     */
    private int[] specialOpts;      // オプション
    /**
     * Row whose special day is being edited; onActivityResult and the remove action in the menu
     * use it as the write-back index.
     */
    private int specialPosition;    // 選択位置
    private AlertDialog alertDialogSaveTitle; // ダイアログ
    private EditText editSaveTitle; // セット用テキスト
    /**
     * Slot picked in the save menu, read later when OK is pressed in the shared title dialog.
     */
    private int saveIndex;          // 選択位置

    // セットアップ
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters below: views must be found and the arrays allocated before loadSetting
        // runs, and loadSetting must finish before the lists are built from specialDays and
        // specialOpts.
        super.onCreate(savedInstanceState);

        // AppWidgetIDの取得
        Bundle extras = getIntent().getExtras();
        // A widget host passes its id here. Without it appWidgetId stays INVALID_APPWIDGET_ID,
        // which switches the screen to app mode further down.
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // The layout must be set before any findViewById or tab content id below can resolve.
        setContentView(R.layout.set);

        // 設定用配列作成
        setting = new strSetting[SAVE_MAX];

        // リソースの取得
        Resources res = getResources();

        // タブの設定
        TabHost tabs = getTabHost();

        // タブ色用
        TabSpec spec = tabs.newTabSpec("color");
        // Each tab pairs a string and icon with a container view already in the set layout; tab
        // index 0 is the color tab made default below.
        spec.setIndicator(res.getString(R.string.tabColorTitle),
                res.getDrawable(R.drawable.tabcolor));
        spec.setContent(R.id.TabColor);
        tabs.addTab(spec);
        // タブ設定用
        spec = tabs.newTabSpec("view");
        spec.setIndicator(res.getString(R.string.tabViewTitle),
                res.getDrawable(R.drawable.tabview));
        spec.setContent(R.id.TabView);
        tabs.addTab(spec);
        // タブ特別な日用
        spec = tabs.newTabSpec("specialday");
        spec.setIndicator(res.getString(R.string.tabSpecialDayTitle),
                res.getDrawable(R.drawable.tabspecialday));
        spec.setContent(R.id.TabSpecialDay);
        tabs.addTab(spec);
        // タブ調整用
        spec = tabs.newTabSpec("adjust");
        spec.setIndicator(res.getString(R.string.tabAdjustTitle),
                res.getDrawable(R.drawable.tabadjust));
        spec.setContent(R.id.TabAdjust);
        tabs.addTab(spec);
        // タブ情報用
        spec = tabs.newTabSpec("info");
        spec.setIndicator(res.getString(R.string.tabInfoTitle),
                res.getDrawable(R.drawable.tabinfo));
        spec.setContent(R.id.TabInfo);
        tabs.addTab(spec);

        // タブ色をデフォルト
        tabs.setCurrentTab(0);

        //------------------------------
        // ListViewの設定
        //------------------------------

        listViewColor = (ListView) findViewById(R.id.ListViewColor);
        listViewSpecial = (ListView) findViewById(R.id.ListViewSpecial);

        //------------------------------
        // Spinnerの設定
        //------------------------------

        spinnerDispMode = (Spinner) findViewById(R.id.SpinnerDispMode);
        spinnerLangMode = (Spinner) findViewById(R.id.SpinnerLangMode);
        spinnerTodayYearMode = (Spinner) findViewById(R.id.SpinnerTodayYearMode);
        spinnerCalYearMode = (Spinner) findViewById(R.id.SpinnerCalYearMode);
        spinnerClickMode = (Spinner) findViewById(R.id.SpinnerClickMode);
        spinnerScaleType = (Spinner) findViewById(R.id.SpinnerScaleType);
        spinnerFontSizeExt = (Spinner) findViewById(R.id.SpinnerFontSizeExt);
        spinnerWidgetWidthExt = (Spinner) findViewById(R.id.SpinnerWidgetWidthExt);
        spinnerWidgetHeightExt = (Spinner) findViewById(R.id.SpinnerWidgetHeightExt);
        spinnerWidthExt = (Spinner) findViewById(R.id.SpinnerWidthExt);
        spinnerHeightExt = (Spinner) findViewById(R.id.SpinnerHeightExt);
        spinnerLeftExt = (Spinner) findViewById(R.id.SpinnerLeftExt);
        spinnerTopExt = (Spinner) findViewById(R.id.SpinnerTopExt);

        //------------------------------
        // EditTextの設定
        //------------------------------

        editTextWidgetWidth = (EditText) findViewById(R.id.EditTextWidgetWidth);
        editTextWidgetHeight = (EditText) findViewById(R.id.EditTextWidgetHeight);

        //------------------------------
        // CheckBoxの設定
        //------------------------------

        checkBoxMondayStart = (CheckBox) findViewById(R.id.CheckBoxMondayStart);
        checkBoxBold = (CheckBox) findViewById(R.id.CheckBoxBold);
        checkBoxRoundBack = (CheckBox) findViewById(R.id.CheckBoxRoundBack);
        checkBoxBorder = (CheckBox) findViewById(R.id.CheckBoxBorder);
        checkBoxDirect = (CheckBox) findViewById(R.id.CheckBoxDirect);

        //------------------------------
        // SeekBarの設定
        //------------------------------
        seekBarBackAlpha = (SeekBar) findViewById(R.id.SeekBarBackAlpha);
        textViewBackAlpha = (TextView) findViewById(R.id.TextViewBackAlpha);
        // Mirrors the alpha seek bar's progress as a number in textViewBackAlpha. It is attached
        // before loadSetting runs, so a restored progress value reaches the label through the same
        // callback.
        OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // The listener is written to tell bars apart, though only seekBarBackAlpha uses
                // it.
                if (seekBar == seekBarBackAlpha) {
                    textViewBackAlpha.setText(String.format(Locale.getDefault(),
                            "%d", progress));
                }
            }
        };
        seekBarBackAlpha.setOnSeekBarChangeListener(seekBarListener);

        //------------------------------
        // ダイレクト設定の設定
        //------------------------------
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // アプリ起動時
            findViewById(R.id.LayoutDispMode).setVisibility(View.GONE);
            // App mode, no widget id: per-widget rows are hidden and the Ext spinners disabled.
            // Their values are still loaded and saved under the per-widget preference name built
            // from the invalid id.
            findViewById(R.id.LayoutDirectMode).setVisibility(View.GONE);
            findViewById(R.id.LayoutDirectSize).setVisibility(View.GONE);
            // 無効化
            spinnerFontSizeExt.setEnabled(false);
            spinnerWidgetWidthExt.setEnabled(false);
            spinnerWidgetHeightExt.setEnabled(false);
            spinnerWidthExt.setEnabled(false);
            spinnerHeightExt.setEnabled(false);
            spinnerLeftExt.setEnabled(false);
            spinnerTopExt.setEnabled(false);
        } else {
            // ウィジェット起動時は設定タブ
            tabs.setCurrentTabByTag("view");
        }

        //------------------------------
        // 保存名入力用ダイアログの設定
        //------------------------------

        // Viewの設定
        editSaveTitle = new EditText(this);
        // A single EditText and dialog are built once and reused for every save. MENU_SAVE fills
        // in the text and sets saveIndex before each show.
        editSaveTitle.setInputType(InputType.TYPE_CLASS_TEXT);

        // ダイアログ作成
        alertDialogSaveTitle = new AlertDialog.Builder(this)
            .setTitle(R.string.saveNameTitle)
            .setView(editSaveTitle)
            .setPositiveButton(getResources().getString(R.string.dialogOkTitle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Writes the current settings into the slot chosen in the save menu, under
                        // the title as typed.
                        writeSkin(saveIndex, editSaveTitle.getText().toString());
                    }
            })
            .setNegativeButton(getResources().getString(R.string.dialogCancelTitle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
            })
            .create();

        //------------------------------
        // カラーテーブルの取得と設定
        //------------------------------

        // テーブル作成
        colorTable = new int[COLOR_MAX];

        // 特別な日の配列とオプション
        specialDays = new String[SPECIAL_DAY_MAX];
        // Default-sized arrays. loadSetting replaces both with the Bundle's arrays when restoring
        // state, so later code must not hold the old references.
        specialOpts = new int[SPECIAL_DAY_MAX];

        // 初期設定
        loadSetting(savedInstanceState);

        //------------------------------
        // ListViewのAdapter設定
        //------------------------------

        adapterColor = new strCalendarArrayAdapterColor(this, R.layout.listviewcolor);
        // Both adapters are created after loadSetting, so createSpecialDaysList can fill
        // adapterSpecial straight from the loaded arrays.
        listViewColor.setAdapter(adapterColor);
        adapterSpecial = new strCalendarArrayAdapterSpecial(this, R.layout.listviewspecial);
        listViewSpecial.setAdapter(adapterSpecial);
        listViewColor.setOnItemClickListener(this);
        listViewSpecial.setOnItemClickListener(this);

        //------------------------------
        // ListViewの初期表示
        //------------------------------

        // "指定色名"の設定と取得
        colorTitle = res.getStringArray(R.array.colorType);

        // カラーリストを作成
        for (int i = 0; i < COLOR_MAX; i++) {
            strCalendarListItem item = new strCalendarListItem();
            // colorTitle must hold at least COLOR_MAX entries, because row i takes title i.
            item.title = colorTitle[i];
            adapterColor.add(item);
        }

        // 特別な日のリストを作成
        createSpecialDaysList();

        //------------------------------
        // Info画面の設定
        //------------------------------

        // バージョンの取得
        textViewVersion = (TextView) findViewById(R.id.TextViewVersion);
        try {
            // Only the version name from the package's own PackageInfo is shown, after the app
            // name.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = getResources().getString(R.string.app_name)
                    + "  Version " + packageInfo.versionName;
            textViewVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            // The package asks about itself, so the lookup normally succeeds; on failure the label
            // is left blank.
            textViewVersion.setText("");
        }
        // パスの取得
        textViewSettingPath = (TextView) findViewById(R.id.TextViewSettingPath);
        // Shows the same folder that readSDCard and writeSkin use for skin files.
        textViewSettingPath.setText(
                new File(Environment.getExternalStorageDirectory(),
                        getPackageName()).getAbsolutePath());

        // firstFlgがtrueならInfo画面へ
        if (firstFlg) {
            // Runs after the widget-mode tab switch, so on first use the info tab wins even when
            // opened from a widget.
            tabs.setCurrentTabByTag("info");
        }
    }
    //----------
    // ListViewクリック時
    //----------
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // One listener serves both lists, and parent tells them apart. position is a row index,
        // and it is also the index into colorTable and specialDays because both lists are built in
        // array order.
        if (parent == listViewColor) {
            // ListView:Colorクリック時
            // 選択位置の取得
            colorPosition = position;
            // 色設定アクティビティの起動
            Intent i = new Intent(this, strCalendarColorActivity.class);
            // The editor receives the current color. The result comes back through
            // onActivityResult under REQUEST_COLOR.
            i.putExtra("title", colorTitle[position]);
            // The editor gets the current value to start from; its result is applied in
            // onActivityResult.
            i.putExtra("color", colorTable[position]);
            startActivityForResult(i, REQUEST_COLOR);
        } else if (parent == listViewSpecial) {
            // ListView:SpecialDayクリック時
            // 選択位置の取得
            specialPosition = position;
            // 特別な日の設定有無により分岐
            if (!adapterSpecial.getItem(specialPosition).title.equals("9999/99/99")) {
                // menu設定
                new AlertDialog.Builder(this)
                .setTitle(R.string.specialTitle)
                .setItems(getResources().getStringArray(R.array.specialMenu),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Item 0 of R.array.specialMenu edits the date. Any other item clears the
                        // row: it is reset to the placeholder with option 1, then re-sorted. The
                        // placeholder sorts after real dates, so clearing row 0 of three filled
                        // rows moves the other two up to rows 0 and 1.
                        if (which == 0) {
                            // 変更
                            setSpecialDay();
                        } else {
                            // 除外
                            // 指定されている特別な日一旦削除
                            strCalendarListItem item =
                                adapterSpecial.getItem(specialPosition);
                            // Removing and re-inserting at the same index keeps exactly thirty
                            // rows, which sortSpecialDays needs when it reads rows 0 to 29 back.
                            adapterSpecial.remove(item);
                            // データを初期化
                            specialDays[specialPosition] = "9999/99/99";
                            specialOpts[specialPosition] = 1;
                            // 追加
                            item = new strCalendarListItem();
                            item.title  =
                                specialDays[specialPosition];
                            item.option =
                                specialOpts[specialPosition];
                            adapterSpecial.insert(item, specialPosition);
                            // 並べ替え
                            sortSpecialDays();
                            // リストビューのリフレッシュ
                            listViewSpecial.invalidateViews();
                        }
                    }
                })
                .show();
            } else {
                // 新規設定(即時起動)
                setSpecialDay();
            }
        }
    }
    //----------
    // 指定色設定アクティビティからの戻り
    //----------
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // A result that is not RESULT_OK, such as a cancel, leaves everything unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COLOR) {
            if (resultCode == RESULT_OK) {
                // 選択された色を取得
                colorTable[colorPosition] = data.getExtras().getInt("returnColor");

                // 表示の更新
                listViewColor.invalidateViews();
            }
        } else if (requestCode == REQUEST_SPECIAL) {
            if (resultCode == RESULT_OK) {
                // データを取得
                int y = data.getExtras().getInt("y");
                // m is a zero-based month, as setSpecialDay sends it from Calendar.MONTH, so it is
                // stored as m + 1. Zero padding gives a fixed width, so m 0 becomes "01" and the
                // slashes always sit at index 4 and 7, which setSpecialDay's substring calls and
                // the sort rely on.
                int m = data.getExtras().getInt("m");
                int d = data.getExtras().getInt("d");
                int o = data.getExtras().getInt("o");
                // データの設定
                specialDays[specialPosition] = String.format(Locale.getDefault(),
                        "%04d/%02d/%02d", y, m + 1, d);
                // Both arrays are updated before the adapter row is replaced, so the two stay
                // consistent until sortSpecialDays reorders them together.
                specialOpts[specialPosition] = o;

                // 指定した特別な日を一旦削除
                strCalendarListItem item =
                    adapterSpecial.getItem(specialPosition);
                // The row object is replaced, not edited in place, the same way the clear action
                // in onItemClick does it.
                adapterSpecial.remove(item);

                // 設定
                item = new strCalendarListItem();
                item.title  =
                    specialDays[specialPosition];
                item.option =
                    specialOpts[specialPosition];
                // The new entry goes back at the same index and is then sorted, so a new date can
                // move to any row and specialPosition no longer points at it.
                adapterSpecial.insert(item, specialPosition);

                // 並べ替え
                sortSpecialDays();

                // リストビューのリフレッシュ
                listViewSpecial.invalidateViews();
            }
        }
    }
    //----------
    // 設定画面を閉じたときに呼ばれる
    //----------
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back commits everything: saveSetting first, so the widget providers receive ACTION_SET
        // after the new values are stored.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 設定の保存
            saveSetting();

            // Okを返す
            Intent resultValue = new Intent();
            // The result carries appWidgetId back, which a widget host expects from its
            // configuration activity before it adds the widget.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            // Widget:1へ通知を送信
            Intent intent1 = new Intent(this, strCalendarWidgetProvider1.class);
            // Explicit component intents, so each provider class gets the broadcast whether or not
            // it declares the action.
            intent1.setAction(ACTION_SET);
            sendBroadcast(intent1);
            // Widget:2へ通知を送信
            Intent intent2 = new Intent(this, strCalendarWidgetProvider2.class);
            intent2.setAction(ACTION_SET);
            sendBroadcast(intent2);

            // Returning true consumes Back, so the default handling does not also run.
            finish();
            return true;
        } else {
            // Other keys keep the default behaviour.
            return super.onKeyDown(keyCode, event);
        }
    }
    //----------
    // 状態の保持
    //----------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the in-progress edits under the same keys that loadSetting's Bundle branch reads;
        // any key added on one side must be added on the other.
        super.onSaveInstanceState(outState);

        //-------------
        // 変更された場合は各値を保持
        //-------------

        // colorTab
        outState.putInt("backColor", colorTable[COLOR_WID_BACK]);
        outState.putInt("monthColor", colorTable[COLOR_MON_TEXT]);
        outState.putInt("weekdayColor", colorTable[COLOR_WEE_TEXT]);
        outState.putInt("saturdayColor", colorTable[COLOR_SAT_TEXT]);
        outState.putInt("sundayColor", colorTable[COLOR_SUN_TEXT]);
        outState.putInt("holidayColor", colorTable[COLOR_HOL_TEXT]);
        outState.putInt("specialColor", colorTable[COLOR_SP1_TEXT]);
        outState.putInt("specialColor2", colorTable[COLOR_SP2_TEXT]);
        outState.putInt("specialColor3", colorTable[COLOR_SP3_TEXT]);
        outState.putInt("todayColor", colorTable[COLOR_TOD_BACK]);
        outState.putInt("borderColor", colorTable[COLOR_BOR_LINE]);
        // viewTab
        outState.putInt("dispMode", spinnerDispMode.getSelectedItemPosition());
        outState.putInt("langMode", spinnerLangMode.getSelectedItemPosition());
        outState.putInt("todayYearMode", spinnerTodayYearMode.getSelectedItemPosition());
        outState.putInt("calYearMode", spinnerCalYearMode.getSelectedItemPosition());
        outState.putBoolean("mondayStartFlg", checkBoxMondayStart.isChecked());
        outState.putBoolean("boldFlg", checkBoxBold.isChecked());
        outState.putBoolean("roundBackFlg", checkBoxRoundBack.isChecked());
        outState.putBoolean("borderFlg", checkBoxBorder.isChecked());
        outState.putBoolean("directFlg", checkBoxDirect.isChecked());
        outState.putInt("backAlpha", seekBarBackAlpha.getProgress());
        outState.putInt("clickMode", spinnerClickMode.getSelectedItemPosition());
        outState.putInt("scaleType", spinnerScaleType.getSelectedItemPosition());
        // The arrays go into the Bundle whole and come back as new arrays, replacing the fields.
        outState.putStringArray("specialDays", specialDays);
        outState.putIntArray("specialOpts", specialOpts);
        outState.putInt("fontSizeExt", spinnerFontSizeExt.getSelectedItemPosition());
        outState.putInt("widgetWidthExt", spinnerWidgetWidthExt.getSelectedItemPosition());
        outState.putInt("widgetHeightExt", spinnerWidgetHeightExt.getSelectedItemPosition());
        outState.putInt("widthExt", spinnerWidthExt.getSelectedItemPosition());
        outState.putInt("heightExt", spinnerHeightExt.getSelectedItemPosition());
        outState.putInt("leftExt", spinnerLeftExt.getSelectedItemPosition());
        outState.putInt("topExt", spinnerTopExt.getSelectedItemPosition());
        outState.putString("widgetWidth", editTextWidgetWidth.getText().toString());
        outState.putString("widgetHeight", editTextWidgetHeight.getText().toString());
        outState.putInt("colorPosition", colorPosition);
        outState.putInt("specialPosition", specialPosition);
    }
    //----------
    // メニューの初期化
    //----------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // 各種メニューの設定と表示
        MenuItem menuReload = menu.add(Menu.NONE, MENU_RELOAD, Menu.NONE,
                getResources().getString(R.string.menuReloadTitle));
        // The three storage items are always present; their ids match the switch in
        // onOptionsItemSelected.
        MenuItem menuLoad   = menu.add(Menu.NONE, MENU_LOAD, Menu.NONE,
                getResources().getString(R.string.menuLoadTitle));
        MenuItem menuSave   = menu.add(Menu.NONE, MENU_SAVE, Menu.NONE,
                getResources().getString(R.string.menuSaveTitle));
        menuReload.setIcon(android.R.drawable.ic_menu_set_as);
        menuLoad.setIcon(android.R.drawable.ic_menu_upload);
        menuSave.setIcon(android.R.drawable.ic_menu_save);
        // setShowAsAction exists only from Honeycomb on, so the exit item is added only there, as
        // a visible action-bar button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // 終了メニュー
            MenuItem menuRevert = menu.add(Menu.NONE, MENU_REVERT, Menu.NONE,
                    getResources().getString(R.string.menuRevertTitle));
            menuRevert.setIcon(android.R.drawable.ic_menu_revert);
            menuRevert.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }
    //----------
    // メニュー選択時の動作
    //----------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch falls through to the superclass call at the end, whose result is returned.
        switch (item.getItemId()) {
            //----------
            case MENU_RELOAD:
                // 再読込
                // 初期設定
                loadSetting(null);
                // loadSetting(null) re-reads the stored preferences and drops unsaved edits; both
                // lists are then redrawn from the reloaded arrays.
                listViewColor.invalidateViews();
                // 特別な日のリストを作成
                createSpecialDaysList();
                break;
            //----------
            case MENU_LOAD:
                // 読込
                if (readSDCard()) {
                    // menu設定
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.menuLoadTitle)
                    .setItems(getSaveTitles(),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // スキンの読み込み
                            if (readSkin(which)) {
                                // A load changes colorTable and, through createSpecialDaysList,
                                // rebuilds the special-day list; a failed readSkin leaves both
                                // untouched.
                                listViewColor.invalidateViews();
                                // 特別な日のリストを作成
                                createSpecialDaysList();
                            }
                        }
                    }).show();
                }
                // When readSDCard returns false it has already shown its own error dialog, so no
                // menu appears.
                break;
            //----------
            case MENU_SAVE:
                // 保存
                if (readSDCard()) {
                    // menu設定
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.menuSaveTitle)
                    .setItems(getSaveTitles(),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // テキストの設定
                            editSaveTitle.setText(getSaveTitle(which));
                            saveIndex = which;
                            // ダイアログ表示
                            alertDialogSaveTitle.show();
                        }
                    }).show();
                }
                break;
            //----------
            case MENU_REVERT:
                // 終了
                // ダミーのキーイベントを送信
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_BACK));
                // Sends a synthetic Back press, down then up. The down event runs the Back branch
                // of onKeyDown, the same save, notify and finish path as the hardware key.
                dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_BACK));
                break;
        }
        // Lets the superclass handle the item as well.
        return super.onOptionsItemSelected(item);
    }
    //----------
    // SDカードの読み込み
    //----------
    private boolean readSDCard() {

        // 初期化
        for (int i = 0; i < SAVE_MAX; i ++) {
            // Clears every slot first, so a file deleted since the last read shows as empty rather
            // than stale.
            setting[i] = null;
        }

        // マウントの確認
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Without mounted external storage nothing is read, every slot stays null and the
            // caller shows no menu.
            new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.cardErrMessage))
                .show();
            return false;
        }
        // ディレクトリの設定
        File dir = new File(Environment.getExternalStorageDirectory(),
                getPackageName());

        // Slot i maps to the file "<app_name>_<i+1>.dat", so slot 0 reads "_1.dat" and slot 2
        // reads "_3.dat". A missing file leaves the slot null and is not an error.
        for (int i = 0; i < SAVE_MAX; i ++) {
            // ファイルの設定
            File file = new File(dir, getResources().getString(R.string.app_name)
                    + "_" + String.valueOf(i + 1) + ".dat");
            // ファイルから読み込み
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    // resolveClass is overridden so any class descriptor in the stream whose name
                    // differs from strSetting's throws InvalidClassException; it reaches the catch
                    // below like any other read failure.
                    ObjectInputStream oin = new ObjectInputStream(in) {
                        @Override
                        protected Class<?> resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException {
                            if (!desc.getName().equals(strSetting.class.getName())) {
                                throw new InvalidClassException(desc.getName());
                            }
                            return super.resolveClass(desc);
                        }
                    };
                    // The file must hold exactly one strSetting object.
                    setting[i] = (strSetting) oin.readObject();
                    oin.close();
                } catch (Exception e) {
                    new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.loadErrMessage))
                        .show();
                    return false;
                }
            }
        }
        // True even when no file exists; the menu then lists every slot as empty.
        return true;
    }
    //----------
    // Menu用のタイトル配列の取得
    //----------
    private String[] getSaveTitles() {
        // R.array.saveMenu must have at least SAVE_MAX entries. Each label is that prefix followed
        // by the slot's title, so an empty slot shows only the prefix.
        String[] temp = new String[SAVE_MAX];
        String[] menu = getResources().getStringArray(R.array.saveMenu);
        for (int i = 0; i < SAVE_MAX; i ++) {
            temp[i] = menu[i] + getSaveTitle(i);
        }
        return temp;
    }
    //----------
    // Menu用のタイトル取得
    //----------
    private String getSaveTitle(int i) {
        // A null slot, meaning no file or not yet read, gives an empty title.
        if (setting[i] == null) {
            return "";
        } else {
            return setting[i].title;
        }
    }
    //----------
    // スキンの読み込み
    //----------
    private boolean readSkin(int i) {
        // nullチェック
        if (setting[i] == null) {
            // Picking an empty slot in the load menu lands here and changes nothing.
            new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.loadErrMessage))
                .show();
            return false;
        }
        // 設定の変更
        colorTable[COLOR_WID_BACK] = setting[i].int01;
        colorTable[COLOR_MON_TEXT] = setting[i].int02;
        colorTable[COLOR_WEE_TEXT] = setting[i].int03;
        colorTable[COLOR_SAT_TEXT] = setting[i].int04;
        colorTable[COLOR_SUN_TEXT] = setting[i].int05;
        colorTable[COLOR_HOL_TEXT] = setting[i].int06;
        colorTable[COLOR_SP1_TEXT] = setting[i].int07;
        colorTable[COLOR_SP2_TEXT] = setting[i].int08;
        colorTable[COLOR_SP3_TEXT] = setting[i].int09;
        colorTable[COLOR_TOD_BACK] = setting[i].int10;
        colorTable[COLOR_BOR_LINE] = setting[i].int11;
        //-----
        spinnerLangMode.setSelection(setting[i].int21);
        //-----
        checkBoxMondayStart.setChecked(setting[i].bln01);
        checkBoxBold.setChecked(setting[i].bln02);
        checkBoxRoundBack.setChecked(setting[i].bln03);
        checkBoxBorder.setChecked(setting[i].bln04);
        //-----
        seekBarBackAlpha.setProgress(setting[i].int22);
        spinnerClickMode.setSelection(setting[i].int23);
        spinnerTodayYearMode.setSelection(setting[i].int24);
        spinnerCalYearMode.setSelection(setting[i].int25);

        // スケールを追加
        if (setting[i].version >= 3000) {
            spinnerScaleType.setSelection(setting[i].int26);
        } else {
            spinnerScaleType.setSelection(0);
        }

        // メッセージ
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.loadMessage),
                Toast.LENGTH_SHORT).show();

        return true;
    }
    //----------
    // スキンの書き込み
    //----------
    private boolean writeSkin(int i, String title) {

        // マウントの確認
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Same mount check as readSDCard; a failure shows a dialog and writes nothing.
            new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.cardErrMessage))
                .show();
            return false;
        }
        // ディレクトリの設定
        File dir = new File(Environment.getExternalStorageDirectory(),
                getPackageName());
        // ディレクトリの作成
        if (dir.exists()) {
            // A file with the folder's name blocks the save, because the skin files need a
            // directory there.
            if (!dir.isDirectory()) {
                new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.folderErrMessage))
                    .show();
                return false;
            }
        } else {
            // mkdir creates only the last level, so the external storage root must already exist.
            if (!dir.mkdir()) {
                new AlertDialog.Builder(this)
                    .setMessage(getResources().getString(R.string.folderErrMessage))
                    .show();
                return false;
            }
        }

        // ファイルの設定
        File file = new File(dir, getResources().getString(R.string.app_name)
            + "_" + String.valueOf(i + 1) + ".dat");

        // 設定の保存
        setting[i] = new strSetting();
        setting[i].title = title;
        // 3000 is the value readSkin checks before it trusts int26.
        setting[i].version = 3000;
        setting[i].int01 = colorTable[COLOR_WID_BACK];
        setting[i].int02 = colorTable[COLOR_MON_TEXT];
        setting[i].int03 = colorTable[COLOR_WEE_TEXT];
        setting[i].int04 = colorTable[COLOR_SAT_TEXT];
        setting[i].int05 = colorTable[COLOR_SUN_TEXT];
        setting[i].int06 = colorTable[COLOR_HOL_TEXT];
        setting[i].int07 = colorTable[COLOR_SP1_TEXT];
        setting[i].int08 = colorTable[COLOR_SP2_TEXT];
        setting[i].int09 = colorTable[COLOR_SP3_TEXT];
        setting[i].int10 = colorTable[COLOR_TOD_BACK];
        setting[i].int11 = colorTable[COLOR_BOR_LINE];
        setting[i].int21 = spinnerLangMode.getSelectedItemPosition();
        setting[i].bln01 = checkBoxMondayStart.isChecked();
        setting[i].bln02 = checkBoxBold.isChecked();
        setting[i].bln03 = checkBoxRoundBack.isChecked();
        setting[i].bln04 = checkBoxBorder.isChecked();
        setting[i].int22 = seekBarBackAlpha.getProgress();
        setting[i].int23 = spinnerClickMode.getSelectedItemPosition();
        setting[i].int24 = spinnerTodayYearMode.getSelectedItemPosition();
        setting[i].int25 = spinnerCalYearMode.getSelectedItemPosition();
        // スケールを追加
        setting[i].int26 = spinnerScaleType.getSelectedItemPosition();

        // ファイル書き込み
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any existing file for the slot is overwritten. Closing the object stream flushes it
            // before the outer stream closes.
            ObjectOutputStream oout = new ObjectOutputStream(out);
            oout.writeObject(setting[i]);
            oout.close();
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.saveErrMessage))
                .show();
            setting[i] = null;
            return false;
        }
        Toast.makeText(getApplicationContext(),
                getResources().getString(R.string.saveMessage),
                Toast.LENGTH_SHORT).show();
        // The slot is cleared even after success, so titles come back only from the next
        // readSDCard, which every load or save menu calls first.
        setting[i] = null;
        return true;
    }
    //----------
    // 設定の読み込み
    //----------
    private void loadSetting(Bundle savedInstanceState) {

        // 保持した状態を取得
        if (savedInstanceState == null) {
            // 共有データの取得(ウィジェット用とアプリ用）
            SharedPreferences settingsW = getSharedPreferences(
                    getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
            // Two preference files: one named after the app and shared by all widgets, and one per
            // widget whose name adds appWidgetId. Display mode, the direct flag, the Ext spinners
            // and widget size go to the per-widget file; everything else is shared. saveSetting
            // uses the same split.
            SharedPreferences settingsC = getSharedPreferences(
                    getResources().getString(R.string.app_name) + appWidgetId,
                    Context.MODE_PRIVATE);
            // colorTab
            colorTable[COLOR_WID_BACK] = settingsW.getInt("backColor",
                Color.rgb(  0,   0,   0));
            // Each default applies only when the key has never been saved, which is before the
            // first saveSetting.
            colorTable[COLOR_MON_TEXT] = settingsW.getInt("monthColor",
                Color.rgb( 64, 224,   0));
            colorTable[COLOR_WEE_TEXT] = settingsW.getInt("weekdayColor",
                Color.rgb(255, 255, 255));
            colorTable[COLOR_SAT_TEXT] = settingsW.getInt("saturdayColor",
                Color.rgb(  0, 208, 255));
            colorTable[COLOR_SUN_TEXT] = settingsW.getInt("sundayColor",
                Color.rgb(255,  96,  96));
            colorTable[COLOR_HOL_TEXT] = settingsW.getInt("holidayColor",
                Color.rgb(255, 128, 224));
            colorTable[COLOR_SP1_TEXT] = settingsW.getInt("specialColor",
                Color.rgb(196, 128, 255));
            colorTable[COLOR_SP2_TEXT] = settingsW.getInt("specialColor2",
                Color.rgb(196, 128, 255));
            colorTable[COLOR_SP3_TEXT] = settingsW.getInt("specialColor3",
                Color.rgb(196, 128, 255));
            colorTable[COLOR_TOD_BACK] = settingsW.getInt("todayColor",
                Color.rgb(  0, 128,   0));
            colorTable[COLOR_BOR_LINE] = settingsW.getInt("borderColor",
                Color.rgb( 50,  50,  50));
            //------
            spinnerDispMode.setSelection(settingsC.getInt("dispMode", 1));
            // Spinner defaults are item positions, so they must be valid for each spinner's entry
            // array.
            spinnerLangMode.setSelection(settingsW.getInt("langMode", 0));
            spinnerTodayYearMode.setSelection(settingsW.getInt("todayYearMode", 0));
            spinnerCalYearMode.setSelection(settingsW.getInt("calYearMode", 0));
            //------
            checkBoxMondayStart.setChecked(settingsW.getBoolean("mondayStartFlg", false));
            checkBoxBold.setChecked(settingsW.getBoolean("boldFlg", false));
            checkBoxRoundBack.setChecked(settingsW.getBoolean("roundBackFlg", false));
            checkBoxBorder.setChecked(settingsW.getBoolean("borderFlg", false));
            // The direct flag is read from the per-widget file, unlike the other check boxes.
            checkBoxDirect.setChecked(settingsC.getBoolean("directFlg", false));
            //------
            seekBarBackAlpha.setProgress(settingsW.getInt("backAlpha", 128));
            spinnerClickMode.setSelection(settingsW.getInt("clickMode", 1));
            spinnerScaleType.setSelection(settingsW.getInt("scaleType", 0));
            //------
            specialDays[0] = settingsW.getString("specialDay01", "9999/99/99");
            // Slot i reads key "specialDay" plus the two-digit number i + 1, so slot 0 uses
            // "specialDay01" and slot 29 uses "specialDay30"; saveSetting writes the same keys.
            specialDays[1] = settingsW.getString("specialDay02", "9999/99/99");
            specialDays[2] = settingsW.getString("specialDay03", "9999/99/99");
            specialDays[3] = settingsW.getString("specialDay04", "9999/99/99");
            specialDays[4] = settingsW.getString("specialDay05", "9999/99/99");
            specialDays[5] = settingsW.getString("specialDay06", "9999/99/99");
            specialDays[6] = settingsW.getString("specialDay07", "9999/99/99");
            specialDays[7] = settingsW.getString("specialDay08", "9999/99/99");
            specialDays[8] = settingsW.getString("specialDay09", "9999/99/99");
            specialDays[9] = settingsW.getString("specialDay10", "9999/99/99");
            specialDays[10] = settingsW.getString("specialDay11", "9999/99/99");
            specialDays[11] = settingsW.getString("specialDay12", "9999/99/99");
            specialDays[12] = settingsW.getString("specialDay13", "9999/99/99");
            specialDays[13] = settingsW.getString("specialDay14", "9999/99/99");
            specialDays[14] = settingsW.getString("specialDay15", "9999/99/99");
            specialDays[15] = settingsW.getString("specialDay16", "9999/99/99");
            specialDays[16] = settingsW.getString("specialDay17", "9999/99/99");
            specialDays[17] = settingsW.getString("specialDay18", "9999/99/99");
            specialDays[18] = settingsW.getString("specialDay19", "9999/99/99");
            specialDays[19] = settingsW.getString("specialDay20", "9999/99/99");
            specialDays[20] = settingsW.getString("specialDay21", "9999/99/99");
            specialDays[21] = settingsW.getString("specialDay22", "9999/99/99");
            specialDays[22] = settingsW.getString("specialDay23", "9999/99/99");
            specialDays[23] = settingsW.getString("specialDay24", "9999/99/99");
            specialDays[24] = settingsW.getString("specialDay25", "9999/99/99");
            specialDays[25] = settingsW.getString("specialDay26", "9999/99/99");
            specialDays[26] = settingsW.getString("specialDay27", "9999/99/99");
            specialDays[27] = settingsW.getString("specialDay28", "9999/99/99");
            specialDays[28] = settingsW.getString("specialDay29", "9999/99/99");
            specialDays[29] = settingsW.getString("specialDay30", "9999/99/99");
            //------
            specialOpts[0] = settingsW.getInt("specialOpt01", 1);
            // Options use the same numbering as the days, "specialOpt01" to "specialOpt30",
            // defaulting to 1 like an unused slot.
            specialOpts[1] = settingsW.getInt("specialOpt02", 1);
            specialOpts[2] = settingsW.getInt("specialOpt03", 1);
            specialOpts[3] = settingsW.getInt("specialOpt04", 1);
            specialOpts[4] = settingsW.getInt("specialOpt05", 1);
            specialOpts[5] = settingsW.getInt("specialOpt06", 1);
            specialOpts[6] = settingsW.getInt("specialOpt07", 1);
            specialOpts[7] = settingsW.getInt("specialOpt08", 1);
            specialOpts[8] = settingsW.getInt("specialOpt09", 1);
            specialOpts[9] = settingsW.getInt("specialOpt10", 1);
            specialOpts[10] = settingsW.getInt("specialOpt11", 1);
            specialOpts[11] = settingsW.getInt("specialOpt12", 1);
            specialOpts[12] = settingsW.getInt("specialOpt13", 1);
            specialOpts[13] = settingsW.getInt("specialOpt14", 1);
            specialOpts[14] = settingsW.getInt("specialOpt15", 1);
            specialOpts[15] = settingsW.getInt("specialOpt16", 1);
            specialOpts[16] = settingsW.getInt("specialOpt17", 1);
            specialOpts[17] = settingsW.getInt("specialOpt18", 1);
            specialOpts[18] = settingsW.getInt("specialOpt19", 1);
            specialOpts[19] = settingsW.getInt("specialOpt20", 1);
            specialOpts[20] = settingsW.getInt("specialOpt21", 1);
            specialOpts[21] = settingsW.getInt("specialOpt22", 1);
            specialOpts[22] = settingsW.getInt("specialOpt23", 1);
            specialOpts[23] = settingsW.getInt("specialOpt24", 1);
            specialOpts[24] = settingsW.getInt("specialOpt25", 1);
            specialOpts[25] = settingsW.getInt("specialOpt26", 1);
            specialOpts[26] = settingsW.getInt("specialOpt27", 1);
            specialOpts[27] = settingsW.getInt("specialOpt28", 1);
            specialOpts[28] = settingsW.getInt("specialOpt29", 1);
            specialOpts[29] = settingsW.getInt("specialOpt30", 1);
            //------
            spinnerFontSizeExt.setSelection(settingsC.getInt("fontSizeExt", 5));
            // Every Ext spinner defaults to position 5.
            spinnerWidgetWidthExt.setSelection(settingsC.getInt("widgetWidthExt", 5));
            spinnerWidgetHeightExt.setSelection(settingsC.getInt("widgetHeightExt", 5));
            spinnerWidthExt.setSelection(settingsC.getInt("widthExt", 5));
            spinnerHeightExt.setSelection(settingsC.getInt("heightExt", 5));
            spinnerLeftExt.setSelection(settingsC.getInt("leftExt", 5));
            spinnerTopExt.setSelection(settingsC.getInt("topExt", 5));
            // Stored sizes are ints but shown as text; saveSetting parses them back.
            editTextWidgetWidth.setText(String.valueOf(settingsC.getInt("widgetWidth", 200)));
            editTextWidgetHeight.setText(String.valueOf(settingsC.getInt("widgetHeight", 230)));
            //------
            firstFlg = settingsW.getBoolean("firstFlg", true);
            //------
            colorPosition = 0;
            // A fresh load always starts editing from row 0 of both lists.
            specialPosition = 0;
        } else {
            // colorTab
            colorTable[COLOR_WID_BACK] = savedInstanceState.getInt("backColor");
            // The Bundle branch has no defaults: it reads exactly what onSaveInstanceState wrote.
            colorTable[COLOR_MON_TEXT] = savedInstanceState.getInt("monthColor");
            colorTable[COLOR_WEE_TEXT] = savedInstanceState.getInt("weekdayColor");
            colorTable[COLOR_SAT_TEXT] = savedInstanceState.getInt("saturdayColor");
            colorTable[COLOR_SUN_TEXT] = savedInstanceState.getInt("sundayColor");
            colorTable[COLOR_HOL_TEXT] = savedInstanceState.getInt("holidayColor");
            colorTable[COLOR_SP1_TEXT] = savedInstanceState.getInt("specialColor");
            colorTable[COLOR_SP2_TEXT] = savedInstanceState.getInt("specialColor2");
            colorTable[COLOR_SP3_TEXT] = savedInstanceState.getInt("specialColor3");
            colorTable[COLOR_TOD_BACK] = savedInstanceState.getInt("todayColor");
            colorTable[COLOR_BOR_LINE] = savedInstanceState.getInt("borderColor");
            //------
            spinnerDispMode.setSelection(savedInstanceState.getInt("dispMode"));
            spinnerLangMode.setSelection(savedInstanceState.getInt("langMode"));
            spinnerTodayYearMode.setSelection(savedInstanceState.getInt("todayYearMode"));
            spinnerCalYearMode.setSelection(savedInstanceState.getInt("calYearMode"));
            //------
            checkBoxMondayStart.setChecked(savedInstanceState.getBoolean("mondayStartFlg"));
            checkBoxBold.setChecked(savedInstanceState.getBoolean("boldFlg"));
            checkBoxRoundBack.setChecked(savedInstanceState.getBoolean("roundBackFlg"));
            checkBoxBorder.setChecked(savedInstanceState.getBoolean("borderFlg"));
            checkBoxDirect.setChecked(savedInstanceState.getBoolean("directFlg"));
            //------
            seekBarBackAlpha.setProgress(savedInstanceState.getInt("backAlpha"));
            spinnerClickMode.setSelection(savedInstanceState.getInt("clickMode"));
            spinnerScaleType.setSelection(savedInstanceState.getInt("scaleType"));
            //------
            specialDays = savedInstanceState.getStringArray("specialDays");
            // The arrays are replaced, not copied into, so any earlier reference to the old arrays
            // goes stale.
            specialOpts = savedInstanceState.getIntArray("specialOpts");
            //------
            spinnerFontSizeExt.setSelection(savedInstanceState.getInt("fontSizeExt"));
            spinnerWidgetWidthExt.setSelection(savedInstanceState.getInt("widgetWidthExt"));
            spinnerWidgetHeightExt.setSelection(savedInstanceState.getInt("widgetHeightExt"));
            spinnerWidthExt.setSelection(savedInstanceState.getInt("widthExt"));
            spinnerHeightExt.setSelection(savedInstanceState.getInt("heightExt"));
            spinnerLeftExt.setSelection(savedInstanceState.getInt("leftExt"));
            spinnerTopExt.setSelection(savedInstanceState.getInt("topExt"));
            // The raw text is restored, including an empty field, which saveSetting later turns
            // into the default.
            editTextWidgetWidth.setText(savedInstanceState.getString("widgetWidth"));
            editTextWidgetHeight.setText(savedInstanceState.getString("widgetHeight"));
            //------
            colorPosition = savedInstanceState.getInt("colorPosition");
            // Restores which rows were being edited, so a result that arrives after recreation
            // still lands in the right slot.
            specialPosition = savedInstanceState.getInt("specialPosition");
        }
    }
    //----------
    // 設定の保存
    //----------
    private void saveSetting() {

        // 共有データの取得(ウィジェット用とアプリ用）
        SharedPreferences settingsW = getSharedPreferences(
                getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // Same two files as loadSetting: the shared one and the one named with appWidgetId.
        SharedPreferences settingsC = getSharedPreferences(
                getResources().getString(R.string.app_name) + appWidgetId,
                Context.MODE_PRIVATE);
        // エディターのインスタンス作成
        SharedPreferences.Editor editorW = settingsW.edit();
        // Two editors, one per file; nothing is stored until apply is called on each at the end.
        SharedPreferences.Editor editorC = settingsC.edit();

        // データ保存
        // colorTab
        editorW.putInt("backColor", colorTable[COLOR_WID_BACK]);
        editorW.putInt("monthColor", colorTable[COLOR_MON_TEXT]);
        editorW.putInt("weekdayColor", colorTable[COLOR_WEE_TEXT]);
        editorW.putInt("saturdayColor", colorTable[COLOR_SAT_TEXT]);
        editorW.putInt("sundayColor", colorTable[COLOR_SUN_TEXT]);
        editorW.putInt("holidayColor", colorTable[COLOR_HOL_TEXT]);
        editorW.putInt("specialColor", colorTable[COLOR_SP1_TEXT]);
        editorW.putInt("specialColor2", colorTable[COLOR_SP2_TEXT]);
        editorW.putInt("specialColor3", colorTable[COLOR_SP3_TEXT]);
        editorW.putInt("todayColor", colorTable[COLOR_TOD_BACK]);
        editorW.putInt("borderColor", colorTable[COLOR_BOR_LINE]);
        //------
        editorC.putInt("dispMode", spinnerDispMode.getSelectedItemPosition());
        // The language, year modes and everything below up to the Ext spinners go to the shared
        // file, so they apply to all widgets.
        editorW.putInt("langMode", spinnerLangMode.getSelectedItemPosition());
        editorW.putInt("todayYearMode", spinnerTodayYearMode.getSelectedItemPosition());
        editorW.putInt("calYearMode", spinnerCalYearMode.getSelectedItemPosition());
        //------
        editorW.putBoolean("mondayStartFlg", checkBoxMondayStart.isChecked());
        editorW.putBoolean("boldFlg", checkBoxBold.isChecked());
        editorW.putBoolean("roundBackFlg", checkBoxRoundBack.isChecked());
        editorW.putBoolean("borderFlg", checkBoxBorder.isChecked());
        // The direct flag goes to the per-widget file, next to dispMode.
        editorC.putBoolean("directFlg", checkBoxDirect.isChecked());
        //------
        editorW.putInt("backAlpha", seekBarBackAlpha.getProgress());
        editorW.putInt("clickMode", spinnerClickMode.getSelectedItemPosition());
        editorW.putInt("scaleType", spinnerScaleType.getSelectedItemPosition());
        //------
        editorW.putString("specialDay01", specialDays[0]);
        // Keys follow the loadSetting numbering: specialDays[i] is stored as specialDay plus i + 1
        // in two digits.
        editorW.putString("specialDay02", specialDays[1]);
        editorW.putString("specialDay03", specialDays[2]);
        editorW.putString("specialDay04", specialDays[3]);
        editorW.putString("specialDay05", specialDays[4]);
        editorW.putString("specialDay06", specialDays[5]);
        editorW.putString("specialDay07", specialDays[6]);
        editorW.putString("specialDay08", specialDays[7]);
        editorW.putString("specialDay09", specialDays[8]);
        editorW.putString("specialDay10", specialDays[9]);
        editorW.putString("specialDay11", specialDays[10]);
        editorW.putString("specialDay12", specialDays[11]);
        editorW.putString("specialDay13", specialDays[12]);
        editorW.putString("specialDay14", specialDays[13]);
        editorW.putString("specialDay15", specialDays[14]);
        editorW.putString("specialDay16", specialDays[15]);
        editorW.putString("specialDay17", specialDays[16]);
        editorW.putString("specialDay18", specialDays[17]);
        editorW.putString("specialDay19", specialDays[18]);
        editorW.putString("specialDay20", specialDays[19]);
        editorW.putString("specialDay21", specialDays[20]);
        editorW.putString("specialDay22", specialDays[21]);
        editorW.putString("specialDay23", specialDays[22]);
        editorW.putString("specialDay24", specialDays[23]);
        editorW.putString("specialDay25", specialDays[24]);
        editorW.putString("specialDay26", specialDays[25]);
        editorW.putString("specialDay27", specialDays[26]);
        editorW.putString("specialDay28", specialDays[27]);
        editorW.putString("specialDay29", specialDays[28]);
        editorW.putString("specialDay30", specialDays[29]);
        //------
        editorW.putInt("specialOpt01", specialOpts[0]);
        // Options use the same index-to-key rule as the days.
        editorW.putInt("specialOpt02", specialOpts[1]);
        editorW.putInt("specialOpt03", specialOpts[2]);
        editorW.putInt("specialOpt04", specialOpts[3]);
        editorW.putInt("specialOpt05", specialOpts[4]);
        editorW.putInt("specialOpt06", specialOpts[5]);
        editorW.putInt("specialOpt07", specialOpts[6]);
        editorW.putInt("specialOpt08", specialOpts[7]);
        editorW.putInt("specialOpt09", specialOpts[8]);
        editorW.putInt("specialOpt10", specialOpts[9]);
        editorW.putInt("specialOpt11", specialOpts[10]);
        editorW.putInt("specialOpt12", specialOpts[11]);
        editorW.putInt("specialOpt13", specialOpts[12]);
        editorW.putInt("specialOpt14", specialOpts[13]);
        editorW.putInt("specialOpt15", specialOpts[14]);
        editorW.putInt("specialOpt16", specialOpts[15]);
        editorW.putInt("specialOpt17", specialOpts[16]);
        editorW.putInt("specialOpt18", specialOpts[17]);
        editorW.putInt("specialOpt19", specialOpts[18]);
        editorW.putInt("specialOpt20", specialOpts[19]);
        editorW.putInt("specialOpt21", specialOpts[20]);
        editorW.putInt("specialOpt22", specialOpts[21]);
        editorW.putInt("specialOpt23", specialOpts[22]);
        editorW.putInt("specialOpt24", specialOpts[23]);
        editorW.putInt("specialOpt25", specialOpts[24]);
        editorW.putInt("specialOpt26", specialOpts[25]);
        editorW.putInt("specialOpt27", specialOpts[26]);
        editorW.putInt("specialOpt28", specialOpts[27]);
        editorW.putInt("specialOpt29", specialOpts[28]);
        editorW.putInt("specialOpt30", specialOpts[29]);
        //------
        editorC.putInt("fontSizeExt", spinnerFontSizeExt.getSelectedItemPosition());
        editorC.putInt("widgetWidthExt", spinnerWidgetWidthExt.getSelectedItemPosition());
        editorC.putInt("widgetHeightExt", spinnerWidgetHeightExt.getSelectedItemPosition());
        editorC.putInt("widthExt", spinnerWidthExt.getSelectedItemPosition());
        editorC.putInt("heightExt", spinnerHeightExt.getSelectedItemPosition());
        editorC.putInt("leftExt", spinnerLeftExt.getSelectedItemPosition());
        editorC.putInt("topExt", spinnerTopExt.getSelectedItemPosition());

        // ウィジェットサイズの設定
        String temp = editTextWidgetWidth.getText().toString();
        // An empty field saves the default, 200 wide or 230 high. Text like "150" saves 150.
        int widgetWidth = Integer.parseInt(temp.length() == 0 ? "200" : temp);
        editorC.putInt("widgetWidth", widgetWidth);
        temp = editTextWidgetHeight.getText().toString();
        int widgetHeight = Integer.parseInt(temp.length() == 0 ? "230" : temp);
        editorC.putInt("widgetHeight", widgetHeight);

        // Clears the first-run flag, so the info tab no longer opens at startup.
        editorW.putBoolean("firstFlg", false);

        // データの確定
        editorW.apply();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the values are visible in this process before the broadcasts in onKeyDown go out.
        editorC.apply();
    }
    //----------
    // 特別な日のリストを作成
    //----------
    private void createSpecialDaysList() {
        // 特別な日のリストをクリア
        adapterSpecial.clear();
        // 特別な日のリストを作成
        for (int i = 0; i < SPECIAL_DAY_MAX; i++) {
            // The list is rebuilt from scratch, one row per array slot, so row i always matches
            // specialDays[i] and specialOpts[i], placeholders included.
            strCalendarListItem item = new strCalendarListItem();
            // Sets the text shown for row i; "9999/99/99" marks an empty slot.
            item.title = specialDays[i];
            item.option =specialOpts[i];
            adapterSpecial.add(item);
        }
        // ListViewの表示更新
        listViewSpecial.invalidateViews();
    }
    //----------
    // 特別な日を設定
    //----------
    private void setSpecialDay() {
        // 日付の取得
        Calendar cal = Calendar.getInstance();
        // Today's date is the starting point for an empty slot; Calendar.MONTH is zero-based.
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DAY_OF_MONTH);
        // 指定した日がデフォルトでない場合は指定
        if (!specialDays[specialPosition].equals("9999/99/99")) {
            // 数値化
            y = Integer.valueOf(specialDays[specialPosition].substring(0, 4));
            // Fixed positions of the "yyyy/MM/dd" format: year from 0 to 4, month from 5 to 7, day
            // from 8 to 10. The month here is one-based, as stored.
            m = Integer.valueOf(specialDays[specialPosition].substring(5, 7));
            d = Integer.valueOf(specialDays[specialPosition].substring(8, 10));
            // 日付入れ替え
            cal.set(y, m - 1, d);
            // Going through Calendar turns the month back to zero-based for the editor. It also
            // lets the default lenient Calendar roll an out-of-range day into the following month.
            y = cal.get(Calendar.YEAR);
            m = cal.get(Calendar.MONTH);
            d = cal.get(Calendar.DAY_OF_MONTH);
        }
        // 特別な日設定アクティビティの起動
        Intent i = new Intent(this, strCalendarSpecialDayActivity.class);
        // y, m and d use the same zero-based month convention that onActivityResult expects back.
        i.putExtra("y", y);
        i.putExtra("m", m);
        i.putExtra("d", d);
        // The current option goes along, so the editor can start from it.
        i.putExtra("o", specialOpts[specialPosition]);
        // The result comes back through onActivityResult under REQUEST_SPECIAL and is stored at
        // specialPosition.
        startActivityForResult(i, REQUEST_SPECIAL);
    }
    //----------
    // 特別な日をソート
    //----------
    private void sortSpecialDays() {
        // 独自比較
        adapterSpecial.sort(new SpecialDaysComparator());
        // 設定
        for (int i = 0; i < SPECIAL_DAY_MAX; i++) {
            // After sorting, the arrays are rewritten in adapter order, so array index i and row i
            // match again. All thirty rows must be present for this loop.
            strCalendarListItem item = adapterSpecial.getItem(i);
            specialDays[i] = item.title;
            specialOpts[i] = item.option;
        }
    }
    //----------
    // 特別な日を独自比較
    //----------
    private class SpecialDaysComparator implements Comparator<strCalendarListItem> {
        @Override
        public int compare(strCalendarListItem obj1, strCalendarListItem obj2) {
            // Plain string comparison. Zero-padded "yyyy/MM/dd" text sorts in date order, and
            // "9999/99/99" sorts after any entry whose year is below 9999, so empty slots collect
            // at the end.
            return obj1.title.compareTo(obj2.title);
        }
    }
}
