/*
 * Implements Filesystem over the device's own storage using java.io.File. Folders are listed by
 * absolute path. Opening a file reads it into a Document together with its encoding, byte-order
 * mark, line-break style and line start offsets. Saving writes the text back using the document's
 * encoding and line break. Because the UUID is the constant "local", the last-visited folder
 * stored in SharedPreferences under a key built from it survives across instances. The parent
 * lookup, saving under a name and file creation all build paths by joining with "/".
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.raldetra.quoda.LineBreak;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.QuodaPreferences;
import com.raldetra.quoda.Utils;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.LinesCollection;
import com.raldetra.quoda.language.LanguagesManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class LocalFilesystem extends Filesystem {
	
	/**
	 * The id is fixed rather than random, so FilesystemsManager and the stored preferences see the
	 * same id on every load.
	 */
	public static final String LOCAL_UUID = "local";
	
	LocalFilesystem() {
		super(LOCAL_UUID);
	}

	@Override
	public String getDisplayName() {
		return "Local Filesystem";
	}

	@Override
	public FileObject getParentFolder(FileObject object) {
		// The parent is derived from the path string via File.getParent; null is returned when the
		// object reports no parent.
		if (object.hasParent()) {
			File file = new File(object.getFilepath());
			FileObject object1 = new FileObject(true, getUuid());
			object1.setFilepath(file.getParent());
			object1.setName(file.getParentFile().getName());
			return object1;
		} else {
			return null;
		}
	}

	@Override
	public ArrayList<FileObject> listFolder(FileObject object) throws FilesystemException {
		String path = object.getFilepath();
		File directory = new File(path);
		if (!directory.exists()) {
			String errorMessage = "Directory " + directory.getName() + " does not exist";
			throw new FolderNotFoundException(errorMessage, errorMessage);
		} else if (!directory.isDirectory()) {
			throw new FilesystemException("Not a directory", "Unable to list the directory "
					+ directory.getName() + " as it is not a directory");
		} else if (!directory.canRead()) {
			throw new FilesystemException("Directory has no read-permissions", "Unable to list the directory "
					+ directory.getName() + " as permission is denied");
		}
		
		File[] files = directory.listFiles();
		ArrayList<FileObject> fileObjs = new ArrayList<FileObject>();
		for (File f : files) {
			FileObject o = new FileObject(f.isDirectory(), getUuid());
			o.setName(f.getName());
			o.setFilepath(f.getAbsolutePath());
			o.setSize(f.length());
			fileObjs.add(o);
		}
		return fileObjs;
	}

	@Override
	public void openFile(Document document, FileObject location, String encoding) throws FilesystemException {
		File file = new File(location.getFilepath());
		if (!file.exists() || file.isDirectory()) {
			throw new FilesystemException("File does not exist", "Unable to open " + file.getName()
					+ " as it does not exist");
		} else if (file.length() > 1024000) {
			throw new FilesystemException("File is too large", "Unable to open " +
					file.getName() + " as it is too large");
		} else if (!file.canRead()) {
			throw new FilesystemException("File has no read-permissions", "Unable to open " + file.getName()
					+ " as permission is denied");
		}
		
		InputStream in;
		try {
			in = new FileInputStream(location.getFilepath());
		} catch (FileNotFoundException e) {
			throw new FilesystemException("Unable to open file due to FileNotFoundException when creating a FileInputStream with message: " + e.getMessage(),
					"Unable to open " + file.getName());
		}
		
		//Make buffered
		try {
			// Using available() as the buffer size and the mark limit lets reset() return to the
			// start after the whole file has been read; for an empty file the mark limit is 0.
			if (in.available() > 0) {
				in = new BufferedInputStream(in, in.available());
				in.mark(in.available());
			} else {
				in = new BufferedInputStream(in);
				in.mark(0);
			}
		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {}
			throw new FilesystemException("Unable to open file due to IOException when converting InputStream with message: " + e.getMessage(), "Unable to open " + file.getName());
		}
		
		//Get length of file
		int length;
		try {
			// The length comes from available() on the buffered stream and is used as the file
			// size.
			length = in.available();
		} catch (IOException e) {
			try {
				in.close();
			} catch (Exception e1) {}
			throw new FilesystemException("Unable to open file due to Exception when getting length of InputStream with message: " + e.getMessage(), "Unable to open " + file.getName());
		}
		
		if (length < 0) {
			try {
				in.close();
			} catch (Exception e) {}
			throw new FilesystemException("Unable to open file due to length of InputStream being less than 0", "Unable to open " + file.getName());
		}
		
		//Read file bytes for encoding detection
		byte[] buffer = new byte[length];
		try {
			// A single read fills buffer; those bytes feed guessEncoding and, later, the check for
			// a break at the end of the file.
			in.read(buffer);
		} catch (IOException e) {
			try {
				in.close();
			} catch (Exception e1) {}
			throw new FilesystemException("Unable to open file due to IOException when reading InputStream with message: " + e.getMessage(), "Unable to open " + file.getName());
		}
		
		//Reset InputStream
		try {
			// Returns to the mark so that the next read starts again at the first byte.
			in.reset();
		} catch (IOException e) {
			try {
				in.close();
			} catch (Exception e1) {}
			throw new FilesystemException("Unable to open file due to Exception when resetting InputStream with message: " + e.getMessage(), "Unable to open " + file.getName());
		}
		
		LinesCollection lines = new LinesCollection();
		
		//Detect encoding
		if (encoding.equalsIgnoreCase(QuodaPreferences.ENCODING_AUTO_DETECT)) {
			// In auto-detect mode the encoding is guessed from the raw bytes; a null guess falls
			// back to UTF-8.
			encoding = Utils.guessEncoding(buffer);
		}
		if (encoding == null) {
			encoding = "UTF-8";
		}
		document.setEncoding(encoding);
		
		StringBuilder result = new StringBuilder("");
		BufferedReader r;
		try {
			Charset charset = Charset.forName(encoding);
			
			//Detect linebreak style: 0 = CR, 1 = LF, 2 = CRLF
			byte[] buff = new byte[65536];
			// Only the first 64 KiB after the reset are scanned to find the line-break style.
			int nread = in.read(buff);
			byte[] cr = new byte[] {13};
			byte[] lf = new byte[] {10};
			if (charset != null) {
				// The break characters are encoded in the file's charset. In UTF-16 each break is
				// two bytes and the two-byte scan below is used; single-byte encodings use the
				// one-byte scan.
				cr = encodeBreak(charset, "\r", buff);
				lf = encodeBreak(charset, "\n", buff);
			}
			// If no break is found the style stays LF (1). Otherwise the first break found
			// decides: the bytes "a\r\nb" give 2 and "a\rb" gives 0.
			int lb = 1;
			if (cr.length == 1) {
				for (int i = 0; i < nread - 1; i++) {
					if (buff[i] == lf[0]) {
						lb = 1;
						break;
					}
					if (buff[i] == cr[0]) {
						if (buff[i + 1] == lf[0]) {
							lb = 2;
						} else {
							lb = 0;
						}
						break;
					}
				}
			} else {
				// The two-byte scan steps one code unit at a time; in UTF-16LE the bytes 0D 00
				// followed by 0A 00 give CRLF (2).
				for (int i = 0; i < nread - 2; i += 2) {
					if (buff[i] == lf[0] && buff[i + 1] == lf[1]) {
						lb = 1;
						break;
					}
					if (buff[i] == cr[0] && buff[i + 1] == cr[1]) {
						if (buff[i + 2] == lf[0] && buff[i + 3] == lf[1]) {
							lb = 2;
						} else {
							lb = 0;
						}
						break;
					}
				}
			}
			
			//Reset InputStream
			in.reset();
			
			//Start reading into the string builder
			r = new BufferedReader(new InputStreamReader(in, encoding), 8192);
			int line = 0;
			int currentLineStart = 0;
			String text;
			// readLine strips CR, LF and CRLF alike, so the text is rebuilt using '\n' only. lines
			// records where each line starts in result; for example "ab\ncd" gives starts 0 and 3.
			while ((text = r.readLine()) != null) {
				if (line == 0) {
					// The byte-order mark can only appear on the first line. Removing it keeps
					// every offset relative to the visible text.
					if (text.length() > 0 && text.charAt(0) == '\ufeff') {
						//Remove byte-order mark
						document.setHasBOM(true);
						text = text.substring(1);
					}
				}
				lines.add(line, currentLineStart);
				result.append(text);
				result.append('\n');
				currentLineStart += text.length() + 1;
				line++;
			}
			// An empty file still gets one line that starts at 0.
			if (lines.getLineCount() == 0) {
				lines.add(0, 0);
			}
		
			//Remove newline char at end, unless the file itself ends with a line break
			String whole = new String(buffer, charset);
			// If the file ends with a break, the last appended '\n' is kept and an extra empty
			// line is recorded at currentLineStart. Otherwise that '\n' is dropped: "ab" becomes
			// "ab", while "ab\n" stays "ab\n" with line starts 0 and 3.
			if (whole.endsWith("\n") || whole.endsWith("\r")) {
				lines.add(line, currentLineStart);
			} else if (result.length() >= 1) {
				result.deleteCharAt(result.length() - 1);
			}
		
			in.close();
			
			// After a successful read the document is reset to a fresh state: new text and break
			// style, this location, a language chosen from the file name, no spans, zero scroll
			// and selection, empty undo and redo stacks, and marked as saved.
			document.setText(result.toString(), Document.FLAG_SET_TEXT_DONT_SHIFT_LINES);
			document.setLineDelimStyle(lb);
			document.setFileObject(location);
			document.setLineStartsList(lines);
			document.setFilePath(file.getAbsolutePath());
			document.setFileName(file.getName());
			document.setLanguage(LanguagesManager.getInstance().getFileAssociations().getLanguageForFilename(file.getName()));
			document.setSpans(null);
			document.setBaseURL(null);
			document.setContextSpans(null);
			document.setScrollX(0);
			document.setScrollY(0);
			document.setSelection(0, 0);
			document.getUndoStack().clear();
			document.getRedoStack().clear();
			document.setIsSaved(true);
		} catch (Exception e) {
			try {
				in.close();
			} catch (IOException e1) {}
			throw new FilesystemException("Unknown Exception with message: " + e.getMessage(), "Unable to open " + file.getName());
		}
	}

	/**
	 * Returns the bytes for s in the given charset, where data holds the file's first bytes. For
	 * example, "\n" in UTF-16 encodes as FE FF 00 0A; if data starts with FF FE the result is 0A
	 * 00, otherwise 00 0A.
	 */
	private static byte[] encodeBreak(Charset charset, String s, byte[] data) {
		ByteBuffer bb = charset.encode(s);
		byte[] b = new byte[bb.limit()];
		bb.get(b);
		// The plain UTF-16 encoder prepends a big-endian byte-order mark; keep only the break bytes
		// in the file's own byte order.
		if (b.length == 4 && b[0] == (byte) 0xFE && b[1] == (byte) 0xFF) {
			if (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) {
				return new byte[] {b[3], b[2]};
			}
			return new byte[] {b[2], b[3]};
		}
		return b;
	}

	@Override
	public void saveFile(Document document, FileObject destination) throws FilesystemException {
		File f = new File(destination.getFilepath());
		if (f.getParentFile() == null || !f.getParentFile().exists()) {
			throw new FilesystemException("Unable to save file as parent directory does not exist", "Unable to save " + f.getName()
					+ " as its folder does not exist");
		} else if (!f.getParentFile().canWrite()) {
			throw new FilesystemException("Unable to save file as parent file has no write-permissions", 
					"Unable to save " + f.getName() + " as its folder has no write-permissions");
		}
		
		try {
			String encoding = document.getEncoding();
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), Charset.forName(encoding)), 65536);
			// A BOM is written when the file had one, and for UTF-16 and UTF-32 names whatever
			// hasBOM says; Java's plain "UTF-16" encoder writes its own.
			if ((document.hasBOM() || encoding.startsWith("UTF-16") || encoding.startsWith("UTF-32")) && !encoding.equalsIgnoreCase("UTF-16")) {
				bw.write('\ufeff'); //Write the byte-order mark
			}
			String text = document.getText();
			String lb = LineBreak.toLineBreak(document.getLinebreakCode());
			int totallen = text.length();
			int bufferSize = 4096;
			int pos;
			int pos0;
			int pos1;
			String temptext;
			int len;
			// Text is written in chunks of 4096 characters. Each '\n' becomes the document's line
			// break, so "a\nb" with CRLF is written as "a\r\nb". Because a break is a single
			// character, a chunk boundary never splits one.
			for (pos = 0; pos < totallen; pos += bufferSize) {
				len = Math.min(bufferSize, totallen - pos);
				temptext = text.subSequence(pos, pos + len).toString();
				pos0 = 0;
				while (pos0 < len) {
					pos1 = temptext.indexOf('\n', pos0);
					if (pos1 == -1) {
						pos1 = len;
						if (pos0 != pos1) {
							bw.write(temptext, pos0, pos1 - pos0);
						}
					} else {
						if (pos0 != pos1) {
							bw.write(temptext, pos0, pos1 - pos0);
						}
						bw.write(lb);
					}
					// Moves past the '\n' just handled, or past len, which ends the chunk.
					pos0 = pos1 + 1;
				}
			}
			bw.close();
		} catch (Exception e) {
			throw new FilesystemException("Unable to save file due to Exception with message: " + e.getMessage(),
					"Unable to save file " + f.getName());
		}
		
		// The document is updated only after a successful write, and the language is chosen again
		// from the saved name.
		document.setFileObject(destination);
		document.setBaseURL(Document.NO_BASE_URL);
		document.setLanguage(LanguagesManager.getInstance().getFileAssociations().getLanguageForFilename(f.getName()));
		document.setIsSaved(true);
	}
	
	@Override
	public void saveFile(Document document, FileObject parent, String name) throws FilesystemException, AuthNeededException {
		FileObject destination = new FileObject(false, getUuid());
		destination.setFilepath(parent.getFilepath() + "/" + name);
		destination.setName(name);
		destination.setSize(parent.getSize());
		saveFile(document, destination);
	}

	@Override
	public void createNewFile(ArrayList<FileObject> fileList, FileObject parent, String name, boolean isDir) throws FilesystemException {
		FileObject object = new FileObject(isDir, getUuid());
		object.setFilepath(parent.getFilepath() + "/" + name);
		object.setName(name);
		
		if (object.isDir()) {
			File dir = new File(object.getFilepath());
			if (dir.exists() && dir.isDirectory()) {
				throw new FilesystemException("Unable to create folder as it already exists", "A folder with name " + dir.getName() + " already exists");
			} else if (!dir.mkdirs()) {
				throw new FilesystemException("Unable to create folder", "Unable to create folder " + dir.getName()); 
			}
		} else {
			File file = new File(object.getFilepath());
			// A folder with the file's name passes this check, but createNewFile then returns
			// false and raises "Unable to create file".
			if (file.exists() && !file.isDirectory()) {
				throw new FilesystemException("Unable to create file as it already exists", "A file with name " + file.getName() + " already exists");
			} else if (!file.getParentFile().canWrite()) {
				throw new FilesystemException("Unable to create file as the parent folder has no write permissions", "Unable to create file "
						+ file.getName() + " as the parent folder has no write permissions");
			}
			try {
				if (!file.createNewFile()) {
					throw new FilesystemException("Unable to create file", "Unable to create file " + file.getName());
				}
			} catch (IOException e) {
				throw new FilesystemException("Unable to create file due to IOException with message: " + e.getMessage(),
						"Unable to create file " + file.getName());
			}
		}
		fileList.add(object);
	}

	@Override
	public FileObject getLastVisitedLocation(final String activityName) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext());
		// The key is "defaultpath_local_" followed by the activity name; when nothing is stored
		// the location falls back to "/".
		String prefName = "defaultpath_" + getUuid() + "_" + activityName;
		String path = preferences.getString(prefName, "/");
		
		FileObject object = new FileObject(true, getUuid());
		object.setFilepath(path);
		object.setName(new File(path).getName());
		return object;
	}
	
	@Override
	public void setLastVisitedLocation(FileObject location, final String activityName) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext()).edit();
		String prefName = "defaultpath_" + getUuid() + "_" + activityName;
		editor.putString(prefName, location.getFilepath());
		// commit() writes the preference synchronously before returning.
		editor.commit();
	}
	
	@Override
	public FileObject getDefaultLocation() {
		String filepath;
		// Uses the external storage directory when its state is "mounted", and the root "/"
		// otherwise.
		if (Environment.getExternalStorageState().equals("mounted")) {
			filepath = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			filepath = "/";
		}
		
		FileObject object = new FileObject(true, getUuid());
		object.setFilepath(filepath);
		object.setName(new File(filepath).getName());
		return object;
	}

	@Override
	public boolean requiresInternetConnection() {
		return false;
	}

	@Override
	public AuthActivityHandler authorise(Activity activity,
			Runnable onAuthorised, Runnable onCancelled) {
		return null;
	}

	@Override
	public String getProtocolPrefix() {
		return "file://";
	}

	@Override
	public boolean canFilesWithSameNameExistInFolder(FileObject directory) {
		// Returning false tells callers that a local folder cannot hold two entries with the same
		// name.
		return false;
	}

	@Override
	public boolean usesFilepaths() {
		return true;
	}
}
