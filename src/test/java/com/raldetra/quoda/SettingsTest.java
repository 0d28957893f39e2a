/*
 * Robolectric tests that drive the app as a user would, from the editor into Settings, About and
 * the upgrade screen. setUp resets the static data layer, runs the splash screen, taps Agree on
 * the EULA and builds the editor from the intent that tap starts. The helpers send key events to
 * the editor, open Settings by its shortcut, click a header or a preference, and idle the main
 * looper after each step so that started activities and dialogs appear. nextStarted takes intents
 * one at a time from the shadow application's queue, so each test reads them in the order the app
 * started them.
 */
package com.raldetra.quoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.webkit.WebView;
import android.widget.TextView;

import com.raldetra.quoda.settings.SettingsActivity;
import com.raldetra.quoda.settings.SettingsFragment;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Settings, keybindings, connections, About and the upgrade screen, reached from the editor. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Kept as a controller rather than an activity so tests can pause, stop, restart and resume
	 * the editor around a visit to Settings.
	 */
	private ActivityController<EditorActivity> mEditor;

	@Before
	public void setUp() {
		// This must run first: the app's singletons are static and outlive a test, so without it a
		// previous test's documents, keybindings or premium state would carry over.
		TestSupport.freshData();
		// With fresh data the splash screen is expected to hand over to the EULA, and Agree is
		// found as the first button whose text contains that word, ignoring case.
		EulaActivity eula = TestSupport.show(EulaActivity.class, TestSupport.runSplash(new Intent(Intent.ACTION_MAIN)));
		TestSupport.button(eula.getWindow().getDecorView(), "agree").performClick();
		// The intent started by the Agree click; visible() attaches the window, which key dispatch
		// and findViewById on the editor need.
		mEditor = Robolectric.buildActivity(EditorActivity.class, nextStarted()).setup().visible();
		TestSupport.idle();
	}

	private static Intent nextStarted() {
		// Robolectric removes the intent it returns, so a second call gives the next started
		// activity, or null when there is none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private CodeView codeView() {
		return (CodeView) mEditor.get().findViewById(R.id.editor_codeEditor);
	}

	/** A key pressed in the editor with the given meta state (e.g. KeyEvent.META_ALT_ON). */
	private void press(int keyCode, int meta) {
		// The six arguments are down time, event time, action, key code, repeat count and meta
		// state; only the meta state tells the editor which modifier is held.
		codeView().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
		TestSupport.idle();
	}

	/** Settings, opened from the editor with its shortcut (Alt+S by default). */
	private ActivityController<SettingsActivity> openSettings() {
		press(KeyEvent.KEYCODE_S, KeyEvent.META_ALT_ON);
		Intent settings = nextStarted();
		// The shortcut must start Settings itself; any other screen fails here.
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
		// setup() creates, starts and resumes the activity but does not attach its window, which
		// the header list does not need.
		ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
		TestSupport.idle();
		return c;
	}

	/** Clicks the header with the given title; returns the intent it starts, if any. */
	private static Intent clickHeader(SettingsActivity settings, String title) {
		ListAdapter headers = settings.getListAdapter();
		for (int i = 0; i < headers.getCount(); i++) {
			// Titles are matched exactly, case included, against the text shown in the header
			// list.
			if (title.equals(((PreferenceActivity.Header) headers.getItem(i)).title.toString())) {
				shadowOf(settings.getListView()).performItemClick(i);
				TestSupport.idle();
				// Headers that show a page in place start no activity, so this returns null for
				// them; About returns its intent.
				return nextStarted();
			}
		}
		throw new AssertionError("no header " + title);
	}

	/** The category page a header shows (in place of the header list, on a phone). */
	private static SettingsFragment openPage(ActivityController<SettingsActivity> settings, String title) {
		clickHeader(settings.get(), title);
		List<Fragment> shown = settings.get().getFragmentManager().getFragments();
		// The page is taken to be the fragment added last; an earlier fragment still in the
		// manager would otherwise be returned.
		return (SettingsFragment) shown.get(shown.size() - 1);
	}

	/** Clicks a preference in its page, as a tap in the list does. */
	private static void click(SettingsFragment page, String key) {
		PreferenceScreen screen = page.getPreferenceScreen();
		// The root adapter also lists items that are not preferences, so the loop checks the type
		// before comparing keys.
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (items.getItem(i) instanceof Preference && key.equals(((Preference) items.getItem(i)).getKey())) {
				// Only the position is used here; the parent, view and id passed are placeholders.
				screen.onItemClick(null, null, i, 0);
				TestSupport.idle();
				return;
			}
		}
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void everySettingsPageOpensWithTheKeysTheAppReads() {
		ActivityController<SettingsActivity> settings = openSettings();
		// Each row is a header title followed by preference keys that must exist on its page.
		String[][] pages = { { "Appearance", "theme", "font_size", "typeface" }, { "Editor", "code_completion", "spaces_count", "show_additional_keys" },
				{ "Files", "encoding_open", "linebreak", "ask_for_save_on_exit" }, { "Keybindings", "volume_up_as_ctrl", "keybinding_save", "keybinding_undo" },
				{ "Connections", "connect_to_dropbox", "connect_to_googledrive", "add_server" } };
		for (String[] page : pages) {
			SettingsFragment f = openPage(settings, page[0]);
			for (int i = 1; i < page.length; i++) {
				assertNotNull(page[0] + ": " + page[i], f.findPreference(page[i]));
			}
			// Back returns to the header list, so the next title can be clicked there.
			settings.get().onBackPressed();
		}
	}

	@Test
	public void aboutShowsTheVersionAndTheEula() {
		Intent about = clickHeader(openSettings().get(), "About");
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity a = TestSupport.show(AboutActivity.class, about);
		// The About page is read as the HTML last loaded into its WebView.
		String page = shadowOf((WebView) a.findViewById(R.id.activity_about_webview)).getLastLoadData().data;
		assertTrue(page.contains("Version 1.5.0"));
		assertTrue(page.contains("End User License Agreement for Quoda"));
		// The EULA string appears with each line break turned into a br tag.
		assertTrue(page.contains(a.getString(R.string.eula).replace("\n", "<br>")));
		// No template marker may be left unreplaced anywhere in the page.
		assertFalse(page.contains("${"));
	}

	@Test
	public void changedFontSizeAndThemeShowInTheEditor() {
		// Read before anything changes, as the base for the scaled size.
		float size = codeView().getTextSize();
		ActivityController<SettingsActivity> settings = openSettings();
		// The editor is stopped as it would be under Settings, so the restart and resume below are
		// the path on which the new values must take effect.
		mEditor.pause().stop();
		SettingsFragment appearance = openPage(settings, "Appearance");
		((ListPreference) appearance.findPreference("font_size")).setValue("21");
		((ListPreference) appearance.findPreference("theme")).setValue("Monokai");
		// Settings is finished before the editor comes back, as when the user leaves it.
		settings.pause().stop().destroy();
		mEditor.restart().resume();
		TestSupport.idle();

		// The check assumes the editor started at font size 15 and that text size scales linearly:
		// a base of 30 px must become 30 × 21 / 15 = 42 px.
		assertEquals(size * 21 / 15, codeView().getTextSize(), 0.01);
		assertEquals("Monokai", QuodaPreferences.getInstance().getTheme().getName());
		// The background must be a plain colour drawable with the theme's editor colour.
		assertEquals(QuodaPreferences.getInstance().getTheme().getCodeViewBackgroundColor(), ((ColorDrawable) codeView().getBackground()).getColor());
	}

	/** Records Ctrl + the typed letter for the action in its keybinding dialog (only Ctrl ticked) and confirms it. */
	private static void record(SettingsFragment keybindings, String action, String letter) {
		// The click opens the action's keybinding dialog, which is then the latest dialog.
		click(keybindings, action);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int box : new int[] { R.id.dialog_keybinding_preference_ctrl, R.id.dialog_keybinding_preference_shift, R.id.dialog_keybinding_preference_alt }) {
			CheckBox modifier = (CheckBox) dialog.findViewById(box);
			// A box is clicked only when its state differs from the wanted one, Ctrl on and Shift
			// and Alt off; a ticked Ctrl stays as it is, while a ticked Alt is clicked off.
			if (modifier.isChecked() != (box == R.id.dialog_keybinding_preference_ctrl)) {
				modifier.performClick();
			}
		}
		((EditText) dialog.findViewById(R.id.dialog_keybinding_preference_textbox)).append(letter);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the confirmation run, including any warning dialog it opens.
		TestSupport.idle();
	}

	@Test
	public void aRecordedKeybindingRunsItsActionInTheEditor() {
		ActivityController<SettingsActivity> settings = openSettings();
		record(openPage(settings, "Keybindings"), "keybinding_settings", "j");
		// The lookup takes the character and three modifier flags; only the Ctrl flag is set here.
		assertEquals("keybinding_settings", QuodaPreferences.getInstance().getActionForKeybinding('j', true, false, false));
		settings.pause().stop().destroy();

		// Ctrl+J in the editor must now start Settings.
		press(KeyEvent.KEYCODE_J, KeyEvent.META_CTRL_ON);
		assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void takingAnotherActionsShortcutAsksFirstThenDisablesTheOther() {
		// Ctrl+S already belongs to the save action, so confirming it opens a warning instead of
		// saving straight away.
		record(openPage(openSettings(), "Keybindings"), "keybinding_settings", "s");
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		// Until the warning is confirmed, Ctrl+S still maps to save.
		assertEquals("keybinding_save", QuodaPreferences.getInstance().getActionForKeybinding('s', true, false, false));
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();

		assertEquals("keybinding_settings", QuodaPreferences.getInstance().getActionForKeybinding('s', true, false, false));
		// The other action keeps its entry but is switched off rather than removed.
		assertFalse(QuodaPreferences.getInstance().getKeybinding("keybinding_save").enabled);
	}

	/** With Ctrl ticked, a key with no character, such as an arrow, leaves the shortcut as it was. */
	@Test
	public void aKeyWithoutACharacterKeepsTheShortcut() {
		click(openPage(openSettings(), "Keybindings"), "keybinding_save");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The save binding's dialog opens with Ctrl already ticked.
		assertTrue(((CheckBox) dialog.findViewById(R.id.dialog_keybinding_preference_ctrl)).isChecked());
		EditText box = (EditText) dialog.findViewById(R.id.dialog_keybinding_preference_textbox);
		// Down and up of an arrow key produce no character in the text box.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// With no new letter, Ctrl+S stays on save.
		assertEquals("keybinding_save", QuodaPreferences.getInstance().getActionForKeybinding('s', true, false, false));
	}

	@Test
	public void nonPremiumUsersGetOneServerAndNoCloudAccounts() {
		SettingsFragment connections = openPage(openSettings(), "Connections");
		// For a user without premium, a cloud account opens the upgrade screen with the
		// locked-feature trigger.
		click(connections, "connect_to_googledrive");
		Intent upgrade = nextStarted();
		assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("locked_feature", upgrade.getStringExtra(UpgradeActivity.EXTRA_TRIGGER));
		TestSupport.show(UpgradeActivity.class, upgrade);
		// The upgrade screen shows its content in a dialog, read here as the latest one.
		TextView summary = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_upgrade_summary);
		assertTrue(summary.getText().toString().contains("unlock this feature"));

		click(connections, "add_server"); // the first server is free
		AlertDialog server = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) server.findViewById(R.id.dialog_server_name)).setText("Home");
		((EditText) server.findViewById(R.id.dialog_server_address)).setText("127.0.0.1");
		((EditText) server.findViewById(R.id.dialog_server_username)).setText("me");
		// Confirming saves the server and adds a row to the page.
		server.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// The new server is expected as the last preference on the page.
		Preference row = connections.getPreferenceScreen().getPreference(connections.getPreferenceScreen().getPreferenceCount() - 1);
		assertEquals("Home", row.getTitle().toString());
		assertTrue(row.getKey().startsWith("server_"));

		// A second server is over the free limit, so the upgrade screen starts instead of the
		// dialog.
		click(connections, "add_server");
		assertEquals(UpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void goPremiumShowsThePriceAndEndsUnpaid() {
		TestSupport.panel(mEditor.get()).upgradeToPremium();
		Intent upgrade = nextStarted();
		// Opened from the editor's panel, the trigger is menu rather than locked_feature.
		assertEquals("menu", upgrade.getStringExtra(UpgradeActivity.EXTRA_TRIGGER));
		UpgradeActivity a = TestSupport.show(UpgradeActivity.class, upgrade);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("$5.00", ((TextView) dialog.findViewById(R.id.dialog_upgrade_price)).getText().toString());

		dialog.findViewById(R.id.dialog_upgrade_upgrade).performClick();
		TestSupport.idle();
		// The purchase attempt ends in an alert whose title reports the failure.
		AlertDialog outcome = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Failed to Upgrade", shadowOf(outcome).getTitle().toString());
		assertFalse(QuodaApplication.isPremium());
		// The neutral button closes the alert and finishes the upgrade screen.
		outcome.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		TestSupport.idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void cancelInTheUpgradeDialogClosesTheScreen() {
		TestSupport.panel(mEditor.get()).upgradeToPremium();
		UpgradeActivity a = TestSupport.show(UpgradeActivity.class, nextStarted());
		// No idle is needed before the checks: the cancel click is expected to finish the screen
		// straight away.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_upgrade_cancel).performClick();
		assertTrue(a.isFinishing());
		assertFalse(QuodaApplication.isPremium());
	}
}
