package jp.dorbenia.strCalendar2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric is the phone. Adds one widget of each provider, opens the settings
 * screen from the launcher and from a tap on widget 1, and writes a picture of each to
 * target/start/. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	private final File dir = new File("target/start");

	@Test
	public void start() throws Exception {
		dir.mkdirs();
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);

		// the host places the widgets; each provider draws itself in its onUpdate
		int widget1 = addWidget(manager, strCalendarWidgetProvider1.class, "widget1.png");
		addWidget(manager, strCalendarWidgetProvider2.class, "widget2.png");

		// the launcher's start, resolved through the manifest
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		showActivity(launch, "settings_launcher.png");

		// a tap on widget 1 sends its own PendingIntent
		shadowOf(manager).getViewFor(widget1).findViewById(R.id.ImageView01).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		showActivity(shadowOf(app).getNextStartedActivity(), "settings_widget1.png");
	}

	private int addWidget(AppWidgetManager manager, Class<? extends AppWidgetProvider> provider, String name) throws IOException {
		int id = shadowOf(manager).createWidget(provider, R.layout.main1);
		ImageView image = shadowOf(manager).getViewFor(id).findViewById(R.id.ImageView01);
		write(((BitmapDrawable) image.getDrawable()).getBitmap(), name);
		return id;
	}

	@SuppressWarnings("unchecked")
	private void showActivity(Intent intent, String name) throws Exception {
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		if (activity instanceof TabActivity) {
			// Robolectric's TabHost keeps the tabs but leaves every page shown: show the current one
			// alone, as a phone's TabHost does
			TabHost tabs = ((TabActivity) activity).getTabHost();
			int current = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentViewId();
			ViewGroup pages = activity.findViewById(android.R.id.tabcontent);
			for (int i = 0; i < pages.getChildCount(); i++) {
				pages.getChildAt(i).setVisibility(pages.getChildAt(i).getId() == current ? View.VISIBLE : View.GONE);
			}
		}
		View root = activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		write(bitmap, name);
	}

	private void write(Bitmap bitmap, String name) throws IOException {
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file.getAbsolutePath());
	}
}
