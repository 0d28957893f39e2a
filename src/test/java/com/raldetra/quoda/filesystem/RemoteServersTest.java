/*
 * Tests of FTP, FTPES, implicit FTPS and SFTP against servers that the .ci/servers script starts
 * before the class and stops after it. The script writes a servers.env file, and its properties
 * supply the login user, password, home folder, trust store and SFTP key shared by every test.
 * Tests go through the editor's Open and Save, the Open screen and the server dialog. They place
 * files directly in the server's home folder and check the bytes the server stored. Background
 * work runs on real threads, so the waitFor helper steps the main looper until a condition holds,
 * and message() reads the latest dialog for the expected texts.
 */
package com.raldetra.quoda.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.raldetra.quoda.EditorActivity;
import com.raldetra.quoda.FilebrowserActivity;
import com.raldetra.quoda.FilebrowserFragment;
import com.raldetra.quoda.R;
import com.raldetra.quoda.TestSupport;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** FTP, FTPES, implicit FTPS and SFTP against the local servers that .ci/servers starts on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServersTest {

	/**
	 * Loaded once in startServers and shared by all tests; the keys used are user, password, home,
	 * truststore, truststore_password, key and key_passphrase.
	 */
	private static Properties env = new Properties();

	@BeforeClass
	public static void startServers() throws Exception {
		Process p = new ProcessBuilder("bash", ".ci/servers").redirectErrorStream(true).start();
		// The "\\A" delimiter makes Scanner return the whole stream as one token, so all of the
		// script's output becomes the failure message if it exits with a code other than 0.
		String out = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(out, 0, p.waitFor());
		// The QUODA_SERVERS_DIR environment variable chooses where servers.env is read from, with
		// a fixed default folder when it is not set.
		String dir = System.getenv().getOrDefault("QUODA_SERVERS_DIR", "/tmp/quoda-servers");
		try (Reader r = new FileReader(dir + "/servers.env")) {
			env.load(r);
		}
	}

	/** Stops the servers again by their process ids, as .ci/servers stop does. */
	@AfterClass
	public static void stopServers() throws Exception {
		assertEquals(0, new ProcessBuilder("bash", ".ci/servers", "stop").inheritIO().start().waitFor());
	}

	@Before
	public void setUp() {
		// The host's part: the FTPS server's self-signed certificate is trusted (Robolectric's host
		// already installs Android's host name check as the default verifier).
		System.setProperty("javax.net.ssl.trustStore", env.getProperty("truststore"));
		// The trust store is set before each test so that the FTPS connections accept the
		// certificate it holds.
		System.setProperty("javax.net.ssl.trustStorePassword", env.getProperty("truststore_password"));
		TestSupport.freshData();
		TestSupport.loadData();
	}

	@Test
	public void ftp() throws Exception {
		// Plain FTP and FTPES both use port 21; FTPES differs only by setIsImplicit(false), while
		// implicit FTPS connects on port 990.
		openEditSave(server(FTPServer.class, 21), "ftp.txt");
	}

	@Test
	public void ftpes() throws Exception {
		FTPSServer s = (FTPSServer) server(FTPSServer.class, 21);
		s.setIsImplicit(false);
		openEditSave(s, "ftpes.txt");
	}

	@Test
	public void ftpsImplicit() throws Exception {
		FTPSServer s = (FTPSServer) server(FTPSServer.class, 990);
		s.setIsImplicit(true);
		openEditSave(s, "ftps.txt");
	}

	@Test
	public void sftp() throws Exception {
		openEditSave(server(SFTPServer.class, 2222), "sftp.txt");
	}

	/** Offline, the editor's Save shows the no-connection dialog, writes nothing and leaves the document unsaved. */
	@Test
	public void offlineSaveKeepsTheDocumentUnsaved() throws Exception {
		// The file is stored with CRLF breaks; open() then expects the document text "one\ntwo\n"
		// with break code 2.
		Path file = putOnServer("offline.txt", "one\r\ntwo\r\n");
		EditorActivity editor = TestSupport.startEditor();
		Document doc = open(editor, server(FTPServer.class, 21), "offline.txt");
		// Offset 8 is the end of "one\ntwo\n", so the edit adds a third line.
		doc.replaceText(8, 8, "three\n");
		// Clearing the active network info makes the device report no connection before Save is
		// pressed.
		shadowOf((ConnectivityManager) editor.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		TestSupport.panel(editor).saveFile(doc, null, null, false);
		waitFor("the no-connection dialog", () -> message().startsWith("No internet connection"));
		assertEquals("one\r\ntwo\r\n", new String(read(file), StandardCharsets.UTF_8));
		assertFalse(doc.getIsSaved());
	}

	/** A file the server won't hand out opens nothing; one it won't overwrite stays on the server, unsaved. */
	@Test
	public void refusedDownloadAndUploadAreReported() throws Exception {
		FTPSServer ftps = (FTPSServer) server(FTPSServer.class, 990);
		ftps.setIsImplicit(true);
		EditorActivity editor = TestSupport.startEditor();
		// Each server kind gets its own file, named after the server's display name.
		for (Server s : new Server[] {server(FTPServer.class, 21), ftps, server(SFTPServer.class, 2222)}) {
			String name = s.getDisplayName() + "-refused.txt";
			Path file = putOnServer(name, "one\r\ntwo\r\n");
			// For the FTP and FTPS servers only, all permissions are removed so the server refuses
			// the download; the SFTP server skips the refused-open check.
			if (!(s instanceof SFTPServer)) {
				Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("---------"));
				FilesystemsManager.getInstance().addServer(s);
				TestSupport.panel(editor).openFile();
				ShadowAlertDialog from = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
				// The Open dialog lists filesystems by display name, and the position of this
				// server's name selects it.
				from.clickOnItem(Arrays.asList(from.getItems()).indexOf(s.getDisplayName()));
				tapFile(TestSupport.show(FilebrowserActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()), name);
				waitFor("the open error", () -> message().equals("Unable to retrieve file from server"));
				// After the refused download, the displayed document is not the refused file.
				assertFalse(name.equals(DocumentsManager.getInstance().getDisplayedDocument().getFileName()));
				// Read and write permissions are restored so the following open succeeds.
				Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r--r--"));
			}
			Document doc = open(editor, s, name);
			// The file becomes read-only after it has been opened, so the upload triggered by Save
			// is refused.
			Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("r--r--r--"));
			doc.replaceText(8, 8, "three\n");
			TestSupport.panel(editor).saveFile(doc, null, null, false);
			waitFor("the upload error", () -> message().equals("Unable to upload file to " + s.getDisplayName()));
			assertEquals("one\r\ntwo\r\n", new String(read(file), StandardCharsets.UTF_8));
			assertFalse(doc.getIsSaved());
			// The failed upload leaves the document attached to this server's filesystem.
			assertEquals(s.getUuid(), doc.getFileObject().getFilesystemUuid());
			Files.delete(file);
		}
	}

	@Test
	public void storedPortIsTheOneConnectedTo() throws Exception {
		// Nothing listens on port 1; the error message carries the display name "FTPServer" that
		// server() set.
		Server s = server(FTPServer.class, 1);
		try {
			s.listFolder(s.getDefaultLocation());
			fail("listed a server on a port where nothing listens");
		} catch (FilesystemException e) {
			assertEquals("Unable to connect to FTPServer", e.getUserMessage());
		}
	}

	/** A server whose initial folder was cleared: the browser shows the server's refusal. */
	@Test
	public void clearedInitialFolderShowsAnError() throws Exception {
		Server s = server(FTPServer.class, 21);
		// With an empty initial directory, the Open screen is expected to show the server's error
		// containing "does not exist".
		s.setInitialDirectory("");
		FilesystemsManager.getInstance().addServer(s);
		browse(s);
		waitFor("the error", () -> message().contains("does not exist"));
	}

	/** No saved password: the browser asks for it (Back closes the browser), and asks again after a wrong one. */
	@Test
	public void passwordIsAskedAndAWrongOneRefused() throws Exception {
		putOnServer("ask.txt", "x\n");
		Server s = server(FTPServer.class, 21);
		// No password is stored, so browsing must ask for one.
		s.setPasswordSaved(false).setPassword(null);
		FilesystemsManager.getInstance().addServer(s);
		FilebrowserActivity browser = browse(s);
		waitFor("the password prompt", () -> message().startsWith("Please enter password for FTPServer"));
		// Pressing Back on the password prompt is expected to finish the Open screen.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertTrue(browser.isFinishing());
		browser = browse(s);
		// The wrong password brings a login error dialog that asks again; the correct password
		// then lets the folder list, so ask.txt appears.
		answer("Please enter password for FTPServer", "wrong-password");
		answer("Unable to login to FTPServer", env.getProperty("password"));
		tapFile(browser, "ask.txt");
	}

	/** The server dialog: add an SFTP key server, test it (passphrase asked once), save it. */
	@Test
	public void dialogAddsTestsAndSavesServer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AlertDialog dialog = new EditServerDialog(activity, false).show();
		((Spinner) dialog.findViewById(R.id.dialog_server_type)).setSelection(3);
		((Spinner) dialog.findViewById(R.id.dialog_server_password_or_key)).setSelection(1);
		idle();
		text(dialog, R.id.dialog_server_name, "Key server");
		text(dialog, R.id.dialog_server_address, "127.0.0.1");
		text(dialog, R.id.dialog_server_port, "2222");
		text(dialog, R.id.dialog_server_username, env.getProperty("user"));
		text(dialog, R.id.dialog_server_private_key, env.getProperty("key"));
		// The neutral button tests the connection; the passphrase is asked once before the success
		// message.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		answer("Enter private key passphrase for Key server", env.getProperty("key_passphrase"));
		waitFor("test result", () -> message().equals("Successfully logged in and connected"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Reloading from storage makes the following lookups see what the dialog saved, not
		// objects still in memory.
		FilesystemsManager.getInstance().load();
		SFTPServer saved = (SFTPServer) stored("Key server");
		assertEquals(SFTPServer.AuthenticationMethod.KEY, saved.getAuthenticationMethod());
		assertEquals(2222, saved.getPort());
		// No initial folder was typed, and the saved server is expected to use "/".
		assertEquals("/", saved.getInitialDirectory());
		// The passphrase is set on the reloaded server before it lists its root, which is expected
		// to contain home.
		saved.setKeyPassphrase(env.getProperty("key_passphrase"));
		assertTrue(saved.listFolder(saved.getDefaultLocation()).stream().anyMatch(f -> "home".equals(f.getName())));
	}

	/** The server dialog on a stored server: rename it, then delete it (stored list and database). */
	@Test
	public void dialogEditsAndDeletesServer() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FilesystemsManager.getInstance().addServer(server(FTPServer.class, 21));
		// Only the name is changed; the reloaded server must keep port 21.
		AlertDialog dialog = new EditServerDialog(activity, true).setServer(stored("FTPServer")).show();
		text(dialog, R.id.dialog_server_name, "Renamed");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		FilesystemsManager.getInstance().load();
		assertEquals(21, stored("Renamed").getPort());

		// The negative button asks to delete, and the confirmation's positive button removes the
		// server, so the reloaded list no longer has it.
		new EditServerDialog(activity, true).setServer(stored("Renamed")).show().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		FilesystemsManager.getInstance().load();
		assertNull(stored("Renamed"));
	}

	/** New folder and new file from the Open screen's menu, on each kind of server. */
	@Test
	public void newFolderAndFileOnServers() throws Exception {
		FTPSServer ftps = (FTPSServer) server(FTPSServer.class, 990);
		ftps.setIsImplicit(true);
		for (Server s : new Server[] {server(FTPServer.class, 21), ftps, server(SFTPServer.class, 2222)}) {
			String[] names = {s.getDisplayName() + "-folder", s.getDisplayName() + ".txt"};
			for (String name : names) {
				// Entries left by earlier runs are removed, so Files.exists passes only after the
				// menu action made them.
				Files.deleteIfExists(Paths.get(env.getProperty("home"), name));
			}
			FilesystemsManager.getInstance().addServer(s);
			FilebrowserActivity browser = browse(s);
			// The ".." row shows that the first listing has arrived.
			waitFor("listing", () -> row(browser, "..") >= 0);
			for (String name : names) {
				Path p = Paths.get(env.getProperty("home"), name);
				// Names ending in .txt use the new-file menu item and other names use the
				// new-folder item; the check after it tells the two apart with isRegularFile.
				shadowOf(browser).clickMenuItem(name.endsWith(".txt") ? R.id.activity_filebrowser_new_file : R.id.activity_filebrowser_new_folder);
				type(name);
				waitFor(name + " made and listed", () -> Files.exists(p) && row(browser, name) >= 0);
				assertEquals(name.endsWith(".txt"), Files.isRegularFile(p));
			}
		}
	}

	private static Server server(Class<? extends Server> type, int port) {
		Server s = FilesystemsManager.getInstance().createServer(type);
		s.setDisplayName(type.getSimpleName());
		s.setAddress("127.0.0.1");
		s.setPort(port);
		s.setUsername(env.getProperty("user"));
		s.setPasswordSaved(true).setPassword(env.getProperty("password"));
		s.setInitialDirectory(env.getProperty("home"));
		return s;
	}

	/**
	 * From the app's start: the editor's Open, the server picked, its folder listed, the file opened
	 * (text and line breaks intact), edited, saved with the editor's Save; the server's copy is checked.
	 */
	private static void openEditSave(Server s, String name) throws Exception {
		Path file = putOnServer(name, "one\r\ntwo\r\n");
		EditorActivity editor = TestSupport.startEditor();
		Document doc = open(editor, s, name);
		doc.replaceText(8, 8, "three\n");
		TestSupport.panel(editor).saveFile(doc, null, null, false);
		// The expected bytes keep CRLF on every line, including the added one, so the line break
		// style is preserved on upload.
		byte[] edited = "one\r\ntwo\r\nthree\r\n".getBytes(StandardCharsets.UTF_8);
		waitFor("the edit on the server", () -> Arrays.equals(edited, read(file)));
	}

	/** The editor's Open on the server: picked, listed, the file opened with its text and line breaks intact. */
	private static Document open(EditorActivity editor, Server s, String name) {
		FilesystemsManager.getInstance().addServer(s);
		TestSupport.panel(editor).openFile();
		ShadowAlertDialog from = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		from.clickOnItem(Arrays.asList(from.getItems()).indexOf(s.getDisplayName()));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		tapFile(TestSupport.show(FilebrowserActivity.class, open), name);
		DocumentsManager documents = DocumentsManager.getInstance();
		waitFor("document " + name, () -> documents.getDisplayedDocument() != null && name.equals(documents.getDisplayedDocument().getFileName()));
		Document doc = documents.getDisplayedDocument();
		assertEquals("one\ntwo\n", doc.getText());
		assertEquals(2, doc.getLinebreakCode());
		return doc;
	}

	private static byte[] read(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (java.io.IOException e) {
			// Wrapping the IOException lets read be called inside BooleanSupplier lambdas, which
			// cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}

	private static Path putOnServer(String name, String text) throws Exception {
		Path p = Paths.get(env.getProperty("home"), name);
		Files.write(p, text.getBytes(StandardCharsets.UTF_8));
		// The file's owner is set to the server's login user named in servers.env.
		Files.setOwner(p, p.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(env.getProperty("user")));
		return p;
	}

	/** The Open screen on the server, as the editor's Open starts it. */
	private static FilebrowserActivity browse(Server s) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilebrowserActivity.class);
		intent.putExtra(FilebrowserActivity.INTENT_MODE, FilebrowserActivity.MODE_OPEN);
		intent.putExtra(FilebrowserActivity.INTENT_FILESYSTEM, s.getUuid());
		return TestSupport.show(FilebrowserActivity.class, intent);
	}

	private static void tapFile(FilebrowserActivity browser, String name) {
		waitFor(name + " listed", () -> row(browser, name) >= 0);
		ListView list = (ListView) browser.findViewById(R.id.fragment_filebrowser_listview);
		list.performItemClick(null, row(browser, name), 0);
	}

	/** The row of the listed entry with that name (".." for the Up row), or -1. */
	private static int row(FilebrowserActivity browser, String name) {
		ListAdapter a = ((ListView) browser.findViewById(R.id.fragment_filebrowser_listview)).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			FileObject f = (FileObject) a.getItem(i);
			// The Up row is a FilebrowserFragment.UpFileObject and is matched by "..".
			if (name.equals(f instanceof FilebrowserFragment.UpFileObject ? ".." : f.getName())) {
				return i;
			}
		}
		return -1;
	}

	private static Server stored(String name) {
		for (Filesystem f : FilesystemsManager.getInstance().list()) {
			if (f instanceof Server && name.equals(f.getDisplayName())) {
				return (Server) f;
			}
		}
		// Returns null when no stored server has that name, which the delete test relies on.
		return null;
	}

	/** Waits for the login dialog whose message starts with prompt, types the answer, presses OK. */
	private static void answer(String prompt, String answer) {
		waitFor("dialog " + prompt, () -> message().startsWith(prompt));
		type(answer);
	}

	/** Types into the latest dialog's text box and presses its OK / Create button. */
	private static void type(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String message() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when there is no dialog, it is not showing, or it has no message, so the
		// startsWith and equals checks keep polling instead of failing on null.
		return d == null || !d.isShowing() || shadowOf(d).getMessage() == null ? "" : shadowOf(d).getMessage().toString();
	}

	private static void text(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** Runs the main looper until the condition holds (background tasks run on real threads). */
	private static void waitFor(String what, BooleanSupplier condition) {
		// Gives up after 30 seconds; the failure message includes the last dialog's text to show
		// where the flow stopped.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited for " + what + "; last dialog: " + message(), System.currentTimeMillis() < end);
			idle();
			// The short sleep gives background threads time to progress between looper runs.
			TestSupport.sleep(20);
		}
	}
}
