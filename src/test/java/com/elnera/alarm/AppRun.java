package com.elnera.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elnera.alarm.model.AlarmApplication;
import com.elnera.alarm.ui.activity.WelcomeUi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The app's start command (README), not a test: surefire leaves it out unless named with -Dtest=AppRun.
 * Starts the stand-in servers (AppTest), lets Robolectric create AlarmApplication, launches the manifest's
 * launcher WelcomeUi (or -Dactivity=<class> as `am start` would) and follows every screen the app opens,
 * writing each one's activity name, visible texts and a PNG to target/app-run/.
 * -Dlogin=<email> registers that user (password secret1) on the stand-in and saves it as logged in
 * (with -Dactivity, the launcher logs it in before that activity starts);
 * -DfirstRun=false starts as an already-installed version (no guide pages).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun extends AppTest {

	private final File out = new File("target/app-run");
	private int screens;

	@Test
	public void run() throws Exception {
		out.mkdirs();
		// a phone with its memory card in
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlarmApplication app = (AlarmApplication) RuntimeEnvironment.getApplication();
		if ("false".equals(System.getProperty("firstRun"))) {
			skipGuide();
		}
		String email = System.getProperty("login");
		if (email != null) {
			store.addUser(email, "secret1", "user", 2);
			saveLogin(email);
			if (System.getProperty("activity") != null) { // the launcher logs in first, as after an earlier start
				Robolectric.buildActivity(WelcomeUi.class).setup();
				waitUntil(() -> app.getLoginUser() != null);
				while (shadowOf(app).getNextStartedActivity() != null) {
				}
			}
		}
		String name = System.getProperty("activity", WelcomeUi.class.getName());
		Intent intent = new Intent().setClassName(app, name.contains(".") ? name : "com.elnera.alarm.ui.activity." + name);
		for (int step = 0; intent != null && step < 8; step++) {
			Activity activity = start(intent);
			for (int i = 0; i < 50; i++) { // 5 s of app time, network replies included
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			save(activity);
			intent = shadowOf(app).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null) {
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
	}

	private void save(Activity activity) throws Exception {
		String base = String.format("%02d-%s", ++screens, activity.getClass().getSimpleName());
		View root = activity.getWindow().getDecorView();
		PrintWriter texts = new PrintWriter(new File(out, base + ".txt"), "UTF-8");
		texts.println(activity.getClass().getName());
		collect(root, texts);
		texts.close();
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			FileOutputStream png = new FileOutputStream(new File(out, base + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();
		}
		System.out.println("screen " + base + " -> " + out.getPath());
	}

	private static void collect(View view, PrintWriter texts) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
