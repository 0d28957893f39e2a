/*
 * A single test sends four text samples through the local filesystem. roundTrip builds bytes from
 * text with a byte-order mark, line break and charset, opens them with an encoding choice, and
 * checks that the text comes back with "\n" breaks and the detected encoding. It then saves the
 * document to another file and requires the saved bytes to equal the input bytes exactly.
 */
package com.raldetra.quoda.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.raldetra.quoda.TestSupport;
import com.raldetra.quoda.document.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Opening a local file and saving it back keeps its encoding, byte-order mark and line breaks. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesystemTest {

	/** Opens bytes as a file with the given encoding choice, checks the text, saves to another file and returns the document. */
	private Document roundTrip(String text, String charset, String bom, String lineBreak, String choice, String expected) throws Exception {
		// The text always uses "\n", and the tested break replaces it before encoding, so a match
		// on d.getText() shows the read text is normalised to "\n".
		byte[] bytes = (bom + text.replace("\n", lineBreak)).getBytes(charset);
		Filesystem fs = FilesystemsManager.getInstance().getFilesystem("local");
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		File in = new File(dir, "in.txt");
		Files.write(in.toPath(), bytes);
		FileObject location = new FileObject(false, "local");
		location.setFilepath(in.getPath());
		Document d = new Document();
		fs.openFile(d, location, choice);
		assertEquals(text, d.getText());
		assertEquals(expected, d.getEncoding());

		FileObject out = new FileObject(false, "local");
		out.setFilepath(new File(dir, "out.txt").getPath());
		fs.saveFile(d, out);
		// Equal bytes mean the save restored the original byte-order mark, line breaks and
		// encoding.
		assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "out.txt").toPath()));
		return d;
	}

	@Test
	public void openAndSaveKeepEncodingBomAndLineBreaks() throws Exception {
		TestSupport.freshData();
		TestSupport.loadData();
		// UTF-8 with a byte-order mark and CRLF breaks: Auto-Detect reports UTF-8, hasBOM is true
		// and the break code is 2.
		Document d = roundTrip("caf\u00e9\nna\u00efve\n", "UTF-8", "\ufeff", "\r\n", "Auto-Detect", "UTF-8");
		assertEquals(true, d.hasBOM());
		assertEquals(2, d.getLinebreakCode());
		// UTF-16LE with a byte-order mark and CR breaks is detected as UTF-16LE, with break code
		// 0.
		d = roundTrip("x\ny", "UTF-16LE", "\ufeff", "\r", "Auto-Detect", "UTF-16LE");
		assertEquals(0, d.getLinebreakCode());
		// Java's "UTF-16" encoder writes its own byte-order mark, so the bom argument is empty;
		// here the charset is chosen explicitly rather than detected.
		d = roundTrip("x\ny\n", "UTF-16", "", "\r\n", "UTF-16", "UTF-16");
		assertEquals(2, d.getLinebreakCode());
		// ISO-8859-1 with LF breaks and no mark gives hasBOM false and break code 1.
		d = roundTrip("\u00e9t\u00e9\n", "ISO-8859-1", "", "\n", "ISO-8859-1", "ISO-8859-1");
		assertEquals(false, d.hasBOM());
		assertEquals(1, d.getLinebreakCode());
	}
}
