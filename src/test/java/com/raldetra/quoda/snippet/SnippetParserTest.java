/*
 * Checks SnippetParser on plain strings: each test parses a snippet with a two-space indentation
 * and reads the root Tabstop's value. It then checks tab stop positions, mirrors, choices and case
 * transforms, including edits made through a stop.
 */
package com.raldetra.quoda.snippet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Arrays;

/** The snippet syntax rules: what SnippetParser builds and how the tree then behaves. */
public class SnippetParserTest {

	private static Tabstop parse(String content) {
		// The second argument is the indentation put before each line after the first, as "\t$0"
		// turning into "  \t" shows.
		Tabstop root = new SnippetParser(content, "  ", null).parse();
		root.getValue(); // positions are computed with the value
		return root;
	}

	@Test
	public void placeholdersNestAndLinesTakeTheIndentation() {
		Tabstop root = parse("<a href=\"${1:url ${2:#top}}\">\n\t$0</a>");
		assertEquals("<a href=\"url #top\">\n  \t</a>", root.getValue());
		// Stop 1 starts after the 9 characters of <a href=", stop 2 at 13 after "url ", and $0 at
		// 23, past the newline and the indentation.
		assertEquals(Arrays.asList(9), root.getTabStop(1).getTabStopStarts());
		assertEquals(Arrays.asList(13), root.getTabStop(2).getTabStopStarts());
		assertEquals(Arrays.asList(23), root.getTabStop(0).getTabStopStarts());
	}

	@Test
	public void aRepeatedStopIsAMirrorOfTheSameStop() {
		Tabstop root = parse("<${1:div}>$0</$1>");
		Tabstop stop = root.getTabStop(1);
		assertSame(stop, root.getParts().get(5));
		// The mirror follows the 7 characters "<div></", so the one stop starts at both 1 and 7.
		assertEquals(Arrays.asList(1, 7), stop.getTabStopStarts());
		stop.replace(0, 3, "span");
		assertEquals("<span></span>", root.getValue());
		// An edit inside the stop keeps the rest of its text
		stop.replace(1, 2, "o");
		assertEquals("<soan></soan>", root.getValue());
	}

	@Test
	public void choicesGiveTheFirstValueAndTheList() {
		Tabstop root = parse("${1|_blank,_self,a\\,b|} $1");
		assertEquals("_blank _blank", root.getValue());
		assertEquals(Arrays.asList("_blank", "_self", "a,b"), root.getTabStop(1).getCodeCompletions());
	}

	@Test
	public void caseMirrorsFollowTheirStopWhereverItIs() {
		Tabstop root = parse("${1:/upcase} ${1:bOx} ${1:/downcase} ${1:/capitalize} ${2:Name} ${2:/uncapitalize}");
		// Case mirrors placed before the stop's definition still follow it; capitalize raises only
		// the first letter, so bOx becomes BOx.
		assertEquals("BOX bOx box BOx Name name", root.getValue());
		root.getTabStop(1).replace(0, 3, "lid");
		assertEquals("LID lid lid Lid Name name", root.getValue());
	}

	@Test
	public void escapesAndOtherDollarsStayText() {
		Tabstop root = parse("\\$1 \\} \\\\ $TM_FILENAME ${x} }");
		// An escaped $1 is plain text and variables are left as written, so stop 1 does not exist.
		assertEquals("$1 } \\ $TM_FILENAME ${x} }", root.getValue());
		assertEquals(null, root.getTabStop(1));
	}
}
