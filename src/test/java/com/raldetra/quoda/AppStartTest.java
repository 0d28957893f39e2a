/*
 * Drives the app's start under Robolectric. A splash screen loads the data and then starts either
 * the licence screen or the editor, and each test follows that path by reading the next started
 * intent. setUp resets the data before every test, so each one begins as a first run unless it
 * writes state first. The helpers here pop recorded intents, wait out a hand-built splash screen
 * and read the displayed document; TestSupport does the launching and idling.
 */
package com.raldetra.quoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The app's start, from the launcher to the editor. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void setUp() {
		TestSupport.freshData();
	}

	/**
	 * Robolectric keeps started intents in a queue and this removes one, so two calls return two
	 * different intents, or null once the queue is empty.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Lets a splash screen built by the test load the data and wait its time; returns the screen it starts. */
	private static Intent splashLeavesFor() {
		// The load is waited for in real time, with the main looper idled between 20 ms sleeps so
		// callbacks posted to it can run. After 60 seconds the loop stops without failing, and the
		// assert on the returned intent then shows the problem.
		for (long end = System.currentTimeMillis() + 60000; !DataController.getInstance().isLoaded() && System.currentTimeMillis() < end; ) {
			TestSupport.idle();
			TestSupport.sleep(20);
		}
		// Two seconds of looper time then pass, covering the splash screen's wait before it starts
		// the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return nextStarted();
	}

	private static Document displayed() {
		return DocumentsManager.getInstance().getDisplayedDocument();
	}

	@Test
	public void firstStartShowsEulaThenEditorWithWelcomeDocument() {
		// On a fresh start the licence is not yet accepted, so the splash leads to the EULA
		// screen.
		Intent next = TestSupport.runSplash(new Intent(Intent.ACTION_MAIN));
		assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());
		EulaActivity eula = TestSupport.show(EulaActivity.class, next);
		TestSupport.button(eula.getWindow().getDecorView(), "agree").performClick();
		assertTrue(QuodaPreferences.getInstance().getEulaAccepted());

		// Agreeing starts the editor; a first run opens Welcome.md, and the code view must hold
		// the same text as the document.
		next = nextStarted();
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		EditorActivity editor = TestSupport.show(EditorActivity.class, next);
		assertEquals("Welcome.md", displayed().getFileName());
		assertEquals(displayed().getText(), ((CodeView) editor.findViewById(R.id.editor_codeEditor)).getText().toString());
		assertFalse(QuodaApplication.isPremium());

		// The first-run tutorial points at the file switcher; Continue moves on
		PopupWindow tutorial = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The first-run tutorial is the latest popup; its button must close it.
		assertTrue(tutorial.isShowing());
		assertEquals("File switcher", ((TextView) tutorial.getContentView().findViewById(R.id.tutorial_popup_title)).getText().toString());
		tutorial.getContentView().findViewById(R.id.tutorial_popup_button).performClick();
		assertFalse(tutorial.isShowing());
	}

	@Test
	public void eulaCancelClosesTheScreenAndLeavesItUnaccepted() {
		EulaActivity eula = TestSupport.show(EulaActivity.class, TestSupport.runSplash(new Intent(Intent.ACTION_MAIN)));
		TestSupport.button(eula.getWindow().getDecorView(), "cancel").performClick();
		assertTrue(eula.isFinishing());
		assertFalse(QuodaPreferences.getInstance().getEulaAccepted());
	}

	@Test
	public void secondStartSkipsEulaAndRestoresTheSession() {
		EulaActivity eula = TestSupport.show(EulaActivity.class, TestSupport.runSplash(new Intent(Intent.ACTION_MAIN)));
		TestSupport.button(eula.getWindow().getDecorView(), "agree").performClick();
		ActivityController<EditorActivity> first = Robolectric.buildActivity(EditorActivity.class, nextStarted()).setup();
		((CodeView) first.get().findViewById(R.id.editor_codeEditor)).getText().insert(0, "Kept ");
		// Taking the editor through pause, stop and destroy lets it keep the edited text for the
		// simulated restart that follows.
		first.pause().stop().destroy();

		TestSupport.freshData(); // a new process; the app's files stay
		// With the licence already accepted, the splash goes straight to the editor, which must
		// reopen Welcome.md with the insert still at its start.
		Intent next = TestSupport.runSplash(new Intent(Intent.ACTION_MAIN));
		assertEquals(EditorActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Welcome.md", displayed().getFileName());
		assertTrue(displayed().getText().startsWith("Kept "));
		assertFalse(QuodaApplication.isPremium());
	}

	@Test
	public void viewIntentOpensTheGivenFile() throws Exception {
		// The file is written to the cache directory and passed as a file URI in an ACTION_VIEW
		// intent; its name and exact text must reach the editor.
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		Files.write(f.toPath(), "line one\nline two\n".getBytes("UTF-8"));
		EditorActivity editor = TestSupport.startEditor(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		assertEquals("notes.txt", displayed().getFileName());
		assertEquals("line one\nline two\n", ((CodeView) editor.findViewById(R.id.editor_codeEditor)).getText().toString());
	}

	@Test
	public void splashHandlesARotationItselfAndStillMovesOn() {
		TestSupport.registerBilling();
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		SplashScreenActivity shown = splash.get();
		Configuration landscape = new Configuration(shown.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Robolectric recreates the activity on a configuration change unless the activity
		// declares it handles that change itself, so assertSame shows no recreate happened.
		splash.configurationChange(landscape);
		assertSame(shown, splash.get());

		// The data load and the wait must still complete after the rotation and lead on to the
		// EULA screen.
		assertEquals(EulaActivity.class.getName(), splashLeavesFor().getComponent().getClassName());
	}

	@Test
	public void splashMovesOnWhenNoBillingServiceIsThere() {
		// Binding to the billing action now fails, so the start must go on without the service and
		// leave premium off.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		assertEquals(EulaActivity.class.getName(), splashLeavesFor().getComponent().getClassName());
		assertFalse(QuodaApplication.isPremium());
	}

	@Test
	public void purchaseFoundByTheStartCheckMakesThePremiumFlagTrue() {
		// The stub reports the premium_upgrade item as bought, so the purchase check run during
		// the start must turn the flag on.
		IInAppBillingService.Stub.setPurchasedForTest("premium_upgrade");
		TestSupport.runSplash(new Intent(Intent.ACTION_MAIN));
		assertTrue(QuodaApplication.isPremium());
	}

	@Test
	public void anUpdatedAppShowsWhatIsNewOnTheEditor() {
		// Storing version code 40, older than the running app's 50 checked below, makes the editor
		// treat this start as an update. It shows the what's-new dialog and writes the current
		// code back.
		QuodaPreferences.getInstance().getEditor().putInt(QuodaPreferences.KEY_APP_VERSION, 40).commit();
		TestSupport.startEditor();
		assertTrue(QuodaApplication.IS_UPDATE);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("New In Update", shadowOf(dialog).getTitle().toString());
		assertEquals(50, QuodaPreferences.getInstance().getAppVersionCode());
	}

	@Test
	public void leavingWithAnUnsavedFileAsksAndSavesIt() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
		Files.write(f.toPath(), "one\n".getBytes("UTF-8"));
		EditorActivity editor = TestSupport.startEditor(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		// The ask-before-exit preference is set after the file opens; the insert below then marks
		// the document as modified.
		QuodaPreferences.getInstance().getEditor().putBoolean(QuodaPreferences.KEY_ASK_SAVE_BEFORE_EXIT, true).commit();
		((CodeView) editor.findViewById(R.id.editor_codeEditor)).getText().insert(0, "zero\n");

		// Back must raise the save dialog listing the changed file; its positive button saves the
		// file and then finishes the editor.
		editor.onBackPressed();
		TestSupport.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Save Modified Files", shadowOf(ask).getTitle().toString());
		assertEquals("notes.txt", ask.getListView().getAdapter().getItem(0).toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Saving is waited for in real time, for up to 20 seconds, with the looper idled between
		// checks. The file must then hold the insert ahead of the old text.
		for (long end = System.currentTimeMillis() + 20000; !editor.isFinishing() && System.currentTimeMillis() < end; ) {
			TestSupport.idle();
			TestSupport.sleep(20);
		}
		assertTrue(editor.isFinishing());
		assertEquals("zero\none\n", new String(Files.readAllBytes(f.toPath()), "UTF-8"));
	}
}
