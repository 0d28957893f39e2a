package com.raldetra.quoda;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.raldetra.quoda.codecompletion.CodeCompletionService;
import com.raldetra.quoda.document.DocumentsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test host helper: starts the app from its launcher the way a user does, under Robolectric.
 * Robolectric makes a new QuodaApplication for every test, but the app's singletons are static and
 * outlive a test, so {@link #freshData()} (call it in @Before) gives each test its own data layer.
 */
public final class TestSupport {

	private TestSupport() {}

	/** Drops the singletons a previous test left and creates the data controller again, as QuodaApplication.onCreate does. */
	public static void freshData() {
		setStatic(DataController.class, "mInstance", null);
		((List<?>) getStatic(DocumentsManager.class, "mDocuments")).clear();
		setStatic(DocumentsManager.class, "mCacheHandler", null);
		CodeCompletionService.onLowMemory();
		setStatic(com.raldetra.quoda.language.LanguagesManager.class, "mFileAssociations", null);
		QuodaApplication.setNotPremium();
		QuodaApplication.IS_UPDATE = false;
		QuodaApplication.IS_UPDATE_INFO_DIALOG_SHOWN = false;
		IInAppBillingService.Stub.setPurchasedForTest(null);
		DataController.initialize();
	}

	/** Loads the data on this thread, as the splash screen's background thread does. */
	public static void loadData() {
		DataController.getInstance().load();
		idle();
	}

	/** The host's part: the billing stand-in answers the Play billing intent. */
	public static void registerBilling() {
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				billing, new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
	}

	/** Runs the splash screen with the given launch intent until it starts the next screen; returns that intent. */
	public static Intent runSplash(Intent launch) {
		registerBilling();
		Robolectric.buildActivity(SplashScreenActivity.class, launch).setup();
		long end = System.currentTimeMillis() + 60000;
		while (!DataController.getInstance().isLoaded() && System.currentTimeMillis() < end) {
			idle();
			sleep(20);
		}
		idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the given screen from an intent the app started, shown on the screen. */
	public static <T extends Activity> T show(Class<T> type, Intent intent) {
		T a = Robolectric.buildActivity(type, intent).setup().visible().get();
		idle();
		return a;
	}

	/** The user's way to the editor: the launcher, the EULA's Agree button when it shows, then the editor screen. */
	public static EditorActivity startEditor(Intent launch) {
		Intent next = runSplash(launch);
		if (next.getComponent().getClassName().equals(EulaActivity.class.getName())) {
			EulaActivity eula = show(EulaActivity.class, next);
			button(eula.getWindow().getDecorView(), "agree").performClick();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		return show(EditorActivity.class, next);
	}

	public static EditorActivity startEditor() {
		return startEditor(new Intent(Intent.ACTION_MAIN));
	}

	/** The editor panel of an editor screen. */
	public static EditorPanel panel(EditorActivity a) {
		return (EditorPanel) a.getSupportFragmentManager().findFragmentById(R.id.panel_centre);
	}

	/** The first Button under root whose text contains the given words (ignoring case). */
	public static Button button(View root, String text) {
		if (root instanceof Button && ((Button) root).getText().toString().toLowerCase().contains(text.toLowerCase())) {
			return (Button) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				Button b = button(g.getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** Runs the main looper until the condition holds, within 30 s (the app's tasks run on real threads). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(20);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static Object getStatic(Class<?> c, String name) {
		try {
			return field(c, name).get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void setStatic(Class<?> c, String name, Object value) {
		try {
			field(c, name).set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
