/*
 * Tests linking Dropbox and Google Drive and working with files through them. setUp points each
 * service at a fresh temporary folder through system properties, so files written there are what
 * the services list, and saves are checked by reading those files back. Linking goes through the
 * side panel or the settings page. Opening, editing and saving then use shared helpers.
 * chooseFilesystem picks an entry in the panel's switcher, and tapFile waits until a name is
 * listed and then clicks it. openedThenSaved checks the displayed text, types a line and saves.
 * save turns a FileOpenSaveServices listener callback into a string that waitFor polls for.
 */
package com.raldetra.quoda.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.raldetra.quoda.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dropbox.client2.android.AuthActivity;
import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.EditorActivity;
import com.raldetra.quoda.ListItem;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.TestSupport;
import com.raldetra.quoda.UpgradeActivity;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.settings.SettingsActivity;
import com.raldetra.quoda.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

/** Dropbox and Google Drive through their stand-ins (stubs/): a local folder each, Drive behind a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class CloudServicesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Folders read and written by the Dropbox and Google Drive services; each test gets new ones
	 * from the TemporaryFolder rule.
	 */
	private File dropbox, drive;

	@Before
	public void setUp() throws Exception {
		dropbox = tmp.newFolder("dropbox");
		drive = tmp.newFolder("drive");
		// These two properties tell each service which folder holds its files; the tests put input
		// files there and read saved files from there.
		System.setProperty("dropbox.standin.root", dropbox.getPath());
		System.setProperty("drive.standin.root", drive.getPath());
		TestSupport.freshData();
	}

	/** From the app's start: link Dropbox in the side panel's filesystem list, open a file there, edit it, save it back. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-large-land")
	public void dropboxLinkedFromThePanelOpensEditsSaves() throws Exception {
		// The file is written before the editor starts, so Dropbox's root already contains it when
		// it is first listed.
		write(new File(dropbox, "notes.txt"), "one\ntwo\n");
		EditorActivity editor = TestSupport.startEditor();
		// No Dropbox filesystem is registered until the account is linked, which the next steps
		// do.
		assertNull(FilesystemsManager.getInstance().getFilesystem(Dropbox.DROPBOX_UUID));

		chooseFilesystem(editor, "Dropbox");
		// Choosing Dropbox before it is linked starts the login activity instead of listing files,
		// and the test takes that intent from the application's queue of started activities.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
		// The editor is paused while the login activity runs and resumed after it, as on a device;
		// the session_exists check then shows that the link was recorded.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(editor);
		Robolectric.buildActivity(AuthActivity.class, login).setup();
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(editor);
		idle();
		assertTrue(editor.getSharedPreferences("dropbox", Context.MODE_PRIVATE).getBoolean("session_exists", false));
		// Once the link exists, the switcher button's label is Dropbox.
		assertEquals("Dropbox", ((Button) editor.findViewById(R.id.panel_filebrowser_spinner)).getText().toString());

		tapFile(editor, "notes.txt");
		openedThenSaved(editor, "notes.txt", new File(dropbox, "notes.txt"));
	}

	/** No token: Dropbox's calls become the app's authorisation request; the login round trip links it; then new file and folder. */
	@Test
	public void dropboxWithoutTokenAsksForAuthorisation() throws Exception {
		TestSupport.loadData();
		Dropbox service = (Dropbox) FilesystemsManager.getInstance().createCloudServiceInstance(Dropbox.class);
		// With no token stored, listing the default folder throws AuthNeededException; the test
		// keeps it to run the authorisation it carries.
		AuthNeededException auth = null;
		try {
			service.listFolder(service.getDefaultLocation());
			fail("listed Dropbox without a token");
		} catch (AuthNeededException e) {
			auth = e;
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] authorised = {false};
		// runAuthorisation starts the login activity from the given activity; the callback sets
		// the flag, and handler.onActivityResume is called after the login activity has run, where
		// an activity's onResume would call it.
		AuthActivityHandler handler = auth.runAuthorisation(activity, () -> authorised[0] = true, null);
		Robolectric.buildActivity(AuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		handler.onActivityResume();
		assertTrue(authorised[0] && service.accountLinked());

		ArrayList<FileObject> list = new ArrayList<>();
		// createNewFile appends the new entry to the list passed in; with true, "src" is made as a
		// folder at list index 0 and then serves as the parent of the file main.js.
		service.createNewFile(list, service.getDefaultLocation(), "src", true);
		FileObject src = list.get(0);
		service.createNewFile(list, src, "main.js", false);
		assertTrue(new File(dropbox, "src/main.js").isFile());
		assertEquals("main.js", service.listFolder(src).get(0).getName());
	}

	/** Settings > Connections: Dropbox needs premium; a premium user removes the linked account and links it again. */
	@Test
	public void settingsConnectionsNeedPremiumToDisconnectAndLinkDropbox() {
		// A session key, secret and session_exists flag are stored before loadData, so Dropbox
		// starts out linked.
		RuntimeEnvironment.getApplication().getSharedPreferences("dropbox", Context.MODE_PRIVATE).edit()
				.putString("session_key", "k").putString("session_secret", "s").putBoolean("session_exists", true).commit();
		TestSupport.loadData();
		Bundle page = new Bundle();
		page.putString("settings", "connections");
		// The intent opens SettingsActivity straight on SettingsFragment, with the "settings"
		// argument set to "connections".
		ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, new Intent()
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, page)).setup();
		Preference dropboxPref = ((SettingsFragment) settings.get().getFragmentManager().getFragments().get(0)).findPreference("connect_to_dropbox");
		// Without premium, clicking the Dropbox preference starts UpgradeActivity and leaves the
		// linked account as it is.
		dropboxPref.getOnPreferenceClickListener().onPreferenceClick(dropboxPref);
		assertEquals(UpgradeActivity.class.getName(), shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());

		// With premium, clicking a linked account shows a confirmation dialog, and its positive
		// button removes the Dropbox filesystem and the stored session_key.
		QuodaApplication.upgradeToPremium();
		dropboxPref.getOnPreferenceClickListener().onPreferenceClick(dropboxPref);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(FilesystemsManager.getInstance().getFilesystem(Dropbox.DROPBOX_UUID));
		assertFalse(settings.get().getSharedPreferences("dropbox", Context.MODE_PRIVATE).contains("session_key"));

		// A third click, now unlinked, starts the login; pausing and resuming the settings
		// activity after the login activity runs completes the link, and the summary then shows
		// the disconnect text.
		dropboxPref.getOnPreferenceClickListener().onPreferenceClick(dropboxPref);
		Robolectric.buildActivity(AuthActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup();
		settings.pause().resume();
		assertTrue(((Dropbox) FilesystemsManager.getInstance().getFilesystem(Dropbox.DROPBOX_UUID)).accountLinked());
		assertEquals(settings.get().getString(R.string.settings_connections_dropbox_disconnect), dropboxPref.getSummary().toString());
	}

	/** From the app's start: link Google Drive (account chooser), open a file in a folder, edit, save it back, Save As a new one. */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-large-land")
	public void googleDriveLinkedFromThePanelOpensEditsSaves() throws Exception {
		// The file sits in a Docs subfolder, so the test taps Docs first and then notes.txt.
		write(new File(drive, "Docs/notes.txt"), "one\ntwo\n");
		EditorActivity editor = TestSupport.startEditor();
		assertNull(FilesystemsManager.getInstance().getFilesystem(GoogleDrive.GOOGLE_DRIVE_UUID));

		chooseFilesystem(editor, "Google Drive");
		// Linking Drive starts an account chooser for a result; the test answers it with an
		// account name in the "authAccount" extra, which is expected under account_name in the
		// gdrive preferences.
		Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
		shadowOf(editor).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("authAccount", "user@example.com"));
		// The Drive filesystem appears only after the chooser result is handled, so the test polls
		// for it instead of checking once.
		waitFor("Drive linked", () -> FilesystemsManager.getInstance().getFilesystem(GoogleDrive.GOOGLE_DRIVE_UUID) != null);
		assertEquals("user@example.com", editor.getSharedPreferences("gdrive", Context.MODE_PRIVATE).getString("account_name", null));

		tapFile(editor, "Docs");
		tapFile(editor, "notes.txt");
		Document doc = openedThenSaved(editor, "notes.txt", new File(drive, "Docs/notes.txt"));

		// getParentFolder returns the Docs folder holding the opened document, and Save As writes
		// copy.txt into it.
		FileObject docs = FilesystemsManager.getInstance().getFilesystem(GoogleDrive.GOOGLE_DRIVE_UUID).getParentFolder(doc.getFileObject());
		assertEquals("saved", save(listener -> FileOpenSaveServices.saveFile(doc, docs, "copy.txt", listener)));
		assertEquals(doc.getText(), read(new File(drive, "Docs/copy.txt")));
		docs.getFilesystem().createNewFile(new ArrayList<>(), docs, "Sub", true);
		assertTrue(new File(drive, "Docs/Sub").isDirectory());
		// In a folder that is gone, nothing is made and nothing is listed
		ArrayList<FileObject> listed = new ArrayList<>();
		try {
			// The GoogleDriveFile built here names a folder that does not exist, so createNewFile
			// is expected to throw with the user message below and add nothing to the list.
			docs.getFilesystem().createNewFile(listed, new GoogleDrive.GoogleDriveFile(true, "missing", null), "Sub", true);
			fail("made a folder in a missing folder");
		} catch (FilesystemException e) {
			assertEquals("Unable to create file or folder", e.getUserMessage());
		}
		assertTrue(listed.isEmpty());
	}

	/** Apps Script: the project lists its files, a script opens and saves back, a script that doesn't parse gives "Syntax Error". */
	@Test
	public void appsScriptProjectOpensSavesAndReportsSyntaxErrors() throws Exception {
		// A folder named Tools.gscript holding Code.gs is listed by the service as a project named
		// "Tools" with Code.gs inside.
		write(new File(drive, "Tools.gscript/Code.gs"), "function a() {\n  return 1;\n}\n");
		// Storing an account name before loadData registers the Drive filesystem without going
		// through the account chooser.
		RuntimeEnvironment.getApplication().getSharedPreferences("gdrive", Context.MODE_PRIVATE).edit().putString("account_name", "user@example.com").commit();
		TestSupport.loadData();
		GoogleDrive service = (GoogleDrive) FilesystemsManager.getInstance().getFilesystem(GoogleDrive.GOOGLE_DRIVE_UUID);

		FileObject project = service.listFolder(service.getDefaultLocation()).get(0);
		assertEquals("Tools", project.getName());
		ArrayList<FileObject> files = service.listFolder(project);
		// The new Page.html is appended after the listed Code.gs, which gives "[Code.gs,
		// Page.html]".
		service.createNewFile(files, project, "Page.html", false);
		assertEquals("[Code.gs, Page.html]", names(files).toString());

		Document doc = new Document();
		// The third argument is the encoding choice, given here as null, unlike the named choices
		// in the local filesystem test.
		service.openFile(doc, files.get(0), null);
		assertEquals("function a() {\n  return 1;\n}\n", doc.getText());
		doc.replaceText(0, 0, "// top\n");
		assertEquals("saved", save(listener -> FileOpenSaveServices.saveFile(doc, listener)));
		assertEquals("// top\nfunction a() {\n  return 1;\n}\n", read(new File(drive, "Tools.gscript/Code.gs")));

		// "function b( {" does not parse, so the save reports "Syntax Error: Unable to save
		// script" and the stored script still starts with the earlier saved line.
		doc.replaceText(0, 0, "function b( {\n");
		assertEquals("Syntax Error: Unable to save script", save(listener -> FileOpenSaveServices.saveFile(doc, listener)));
		assertTrue(read(new File(drive, "Tools.gscript/Code.gs")).startsWith("// top\n"));
	}

	/** The opened file is shown in the editor; a line typed there is saved back to the stand-in's folder. */
	private static Document openedThenSaved(EditorActivity editor, String name, File stored) throws Exception {
		// Opening happens asynchronously, so the test polls until the displayed document has the
		// expected name.
		waitFor("document " + name, () -> DocumentsManager.getInstance().getDisplayedDocument() != null
				&& name.equals(DocumentsManager.getInstance().getDisplayedDocument().getFileName()));
		Document doc = DocumentsManager.getInstance().getDisplayedDocument();
		CodeView code = (CodeView) editor.findViewById(R.id.editor_codeEditor);
		assertEquals("one\ntwo\n", code.getText().toString());
		// Offset 8 is the end of "one\ntwo\n" (3 + 1 + 3 + 1), so "three\n" becomes the third
		// line.
		code.getText().insert(8, "three\n");
		// Pending main-looper tasks run before the save, and the saved file is then expected to
		// hold the typed line.
		idle();
		assertEquals("saved", save(listener -> FileOpenSaveServices.saveFile(doc, listener)));
		assertEquals("one\ntwo\nthree\n", read(stored));
		return doc;
	}

	/** Taps the side panel's filesystem switcher and picks an entry of its list. */
	private static void chooseFilesystem(EditorActivity editor, String title) {
		editor.findViewById(R.id.panel_filebrowser_spinner).performClick();
		// The switcher's choices are in the latest popup window, and the wanted entry is found by
		// its ListItem title.
		ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.editor_overflow_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((ListItem) list.getAdapter().getItem(i)).getTitle())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail(title + " not offered");
	}

	private static void tapFile(EditorActivity editor, String name) {
		ListView list = (ListView) editor.findViewById(R.id.panel_left).findViewById(R.id.fragment_filebrowser_listview);
		// An array holds the row so the lambda can set it; the adapter can be null before the
		// first listing, and the last matching row is kept.
		int[] row = {-1};
		waitFor(name + " listed", () -> {
			ListAdapter a = list.getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) {
				if (name.equals(((FileObject) a.getItem(i)).getName())) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		list.performItemClick(null, row[0], row[0]);
		idle();
	}

	/**
	 * Lets each caller start a different saveFile overload while save supplies the same listener.
	 */
	interface Save {
		void start(FileOpenSaveServices.FilesystemOperationListener listener);
	}

	/** Runs a save as the editor does; returns "saved" or the message the user would see. */
	private static String save(Save save) {
		// The outcome stays null until a save callback or a failure callback sets it; the open
		// callbacks leave it null, so waitFor keeps polling.
		String[] outcome = new String[1];
		save.start(new FileOpenSaveServices.FilesystemOperationListener() {
			public void onOpenFileStart(Document d) {}
			public void onOpenFileFinished(Document d) {}
			public void onSaveFileStart(Document d) {}
			public void onSaveFileFinished(Document d) { outcome[0] = "saved"; }
			public void onInternetRequiredAndUnavailable() { outcome[0] = "no internet"; }
			public void onAuthNeededException(AuthNeededException e) { outcome[0] = "auth needed"; }
			// A failure yields the exception's user message, which the tests compare to the exact
			// text shown to the user.
			public void onFilesystemException(FilesystemException e) { outcome[0] = e.getUserMessage(); }
		});
		waitFor("save", () -> outcome[0] != null);
		return outcome[0];
	}

	private static ArrayList<String> names(ArrayList<FileObject> files) {
		ArrayList<String> names = new ArrayList<>();
		for (FileObject f : files) {
			names.add(f.getName());
		}
		return names;
	}

	private static void write(File file, String text) throws Exception {
		// Parent folders are created first, so a path such as Docs/notes.txt can be written in one
		// call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void idle() {
		// Runs main-looper tasks due within the next 20 ms of the looper's clock, which lets
		// posted UI work finish between steps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
