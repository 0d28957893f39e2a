package com.raldetra.quoda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * Start command (not a test; surefire's default includes skip this name):
 *   mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dfile=/path/to/file] [-Deula=accept] [-Dshot=out.png]
 *       [-Dkeyboard=false] [-Dqualifiers=large-land]
 * Starts the app from its launcher activity in Robolectric, follows the activities the app starts,
 * prints the screen shown and the editor's text, and saves a screenshot. The host's part only:
 * the billing stand-in is bound for the billing intent; the EULA is accepted only with -Deula=accept;
 * on the editor the soft keyboard is shown (-Dkeyboard=false: not); -Dqualifiers=... picks the device (e.g. large-land).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		if (System.getProperty("qualifiers") != null) {
			RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
		}
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication host = shadowOf(app);
		host.setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"),
				new IInAppBillingService.Stub());

		String file = System.getProperty("file");
		Intent intent = new Intent(app, SplashScreenActivity.class);
		if (file != null && !file.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(file).getAbsoluteFile()));
		} else {
			intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		}
		Activity current = Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
		System.out.println("Screen: SplashScreenActivity");

		for (Intent next; (next = waitForStartedActivity(host)) != null; ) {
			Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, next).setup().visible().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			System.out.println("Screen: " + cls.getSimpleName());
			if (current instanceof EulaActivity) {
				if (!"accept".equals(System.getProperty("eula"))) {
					System.out.println("The EULA is not accepted (start with -Deula=accept to agree).");
					break;
				}
				findButton(current.getWindow().getDecorView(), app.getString(R.string.eula_agree)).performClick();
				System.out.println("Agree clicked");
			} else if (current instanceof EditorActivity) {
				break;
			}
		}

		if (current instanceof EditorActivity) {
			if (!"false".equals(System.getProperty("keyboard"))) {
				// The host's soft keyboard is up: with adjustResize the window's content gives it the lower part
				// of the screen (the app then shows its special keys above it).
				View content = current.findViewById(android.R.id.content);
				content.setPadding(0, 0, 0, content.getHeight() * 2 / 5);
				content.setBackgroundColor(0xFF555555);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Document d = DocumentsManager.getInstance().getDisplayedDocument();
			System.out.println("Document: " + (d == null ? "(none)" : d.getFileName()));
			CodeView codeView = find(current.getWindow().getDecorView(), CodeView.class);
			System.out.println("Editor text:\n" + (codeView == null ? "(no CodeView)" : codeView.getText()));
		}
		System.out.println("Premium: " + QuodaApplication.isPremium());

		View v = current.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File shot = new File(System.getProperty("shot", "target/quoda-screen.png")).getAbsoluteFile();
		shot.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(shot)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Screenshot: " + shot);
	}

	/** Runs the main looper (and its clock) while the app loads in the background, until it starts an activity. */
	private static Intent waitForStartedActivity(ShadowApplication host) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = host.getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	private static Button findButton(View v, String text) {
		if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = findButton(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}
}
