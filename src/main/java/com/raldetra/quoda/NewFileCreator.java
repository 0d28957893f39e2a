/*
 * Builds a new unsaved local document and shows it. The public overloads fill in line break,
 * encoding and UI defaults, and all of them funnel into one private method. That method names the
 * file, picks a language from the filename, fills the text from a template, and hands the document
 * to the documents manager to display. Template text comes from a switch on the template id, and
 * most HTML variants share one skeleton builder.
 */
package com.raldetra.quoda;

import android.content.Context;
import android.widget.Toast;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.language.LanguagesManager;

/**
 * Creates a new, unsaved local document from a template and displays it. Template ids: -1 the
 * welcome document, 0 blank, 1-7 HTML/XHTML, 8 CSS, 9-12 C#, 13 JavaScript, 14 VBScript, 15 XML,
 * 16 PHP, 17-18 Python, 19-20 Java, 21-23 Visual Basic.
 */
public class NewFileCreator {

	/**
	 * Line break from the preferences and UTF-8.
	 */
	public static void createNewFile(int template, String filename, Context ctx){
		// A preference of "CR" gives code 0 and "CRLF" gives code 2; any other value, null
		// included, keeps code 1 (LF), since equals is called on the literal.
		String linebreak = QuodaPreferences.getInstance().getLinebreak();
		int linebreakCode = 1;
		if("CR".equals(linebreak)){
			linebreakCode = 0;
		}
		else if("CRLF".equals(linebreak)){
			linebreakCode = 2;
		}
		createNewFile(template, filename, linebreakCode, "UTF-8", true, ctx);
	}

	public static void createNewFile(int template, String filename, int linebreakCode, String encoding, Context ctx){
		createNewFile(template, filename, linebreakCode, encoding, true, ctx);
	}

	/**
	 * With showUI false nothing touches the UI, so it may run on a background thread.
	 */
	public static void createNewFile(int template, String filename, boolean showUI, Context ctx){
		// Ignores the preferences and always uses LF (code 1) with UTF-8.
		createNewFile(template, filename, 1, "UTF-8", showUI, ctx);
	}

	private static void createNewFile(int template, String filename, int linebreakCode, String encoding, boolean showUI, Context ctx){
		// A null or empty name becomes "Untitled", which then also drives the language lookup and
		// the template's class or title name.
		if(filename == null || filename.length() == 0){
			filename = "Untitled";
		}
		// A null encoding or the auto-detect setting is replaced by UTF-8, so the document always
		// gets a concrete encoding.
		if(encoding == null || encoding.equals(QuodaPreferences.ENCODING_AUTO_DETECT)){
			encoding = "UTF-8";
		}

		FileObject fileObject = new FileObject(false, "local");
		fileObject.setName(filename);
		// The syntax language is chosen from the filename through the file associations, so a
		// name's extension decides the highlighting.
		Document document = new Document(linebreakCode, encoding,
				LanguagesManager.getInstance().getFileAssociations().getLanguageForFilename(filename),
				fileObject, false, 0);
		// The template receives the name as returned by Utils.removeExtension and sets it with the
		// default text flag.
		document.setText(getTemplateText(template, Utils.removeExtension(filename)), Document.FLAG_SET_TEXT_DEFAULT);
		DocumentsManager.getInstance().addAndDisplayDocument(document);

		// The toast is shown only when asked for and when a context exists, so a background call
		// with showUI false never touches the UI.
		if(showUI && ctx != null){
			Toast.makeText(ctx, "Created New File", Toast.LENGTH_SHORT).show();
		}
	}

	private static String getTemplateText(int template, String name){
		switch(template){
		case -1:
			return "# Welcome\n\n"
					+ "This is a code editor with syntax highlighting for many languages.\n\n"
					+ "* Open and save files on this device or on your servers\n"
					+ "* Use the special keys row for symbols: tap for the centre one, swipe for the others\n"
					+ "* Preview HTML and Markdown from the Preview menu\n";
		case 1:
		case 2:
		case 3:
			// Template 3 asks for the HTML5 doctype, while 1 and 2 pass their own id to
			// generateDoctype as the doctype constant.
			return html(AutoCodeGenerator.HTML.generateDoctype(template == 3 ? AutoCodeGenerator.HTML.HTML5 : template), "<html>", name);
		case 4:
			// XHTML 1.1 has its XML declaration and doctype written out here instead of coming
			// from generateDoctype.
			return html("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.1//EN\"\n\"http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd\">", "<html xmlns=\"http://www.w3.org/1999/xhtml\">", name);
		case 5:
			// The frameset template builds its own page because its body is a two-column frameset
			// (25% and 75%) rather than the shared empty body.
			return AutoCodeGenerator.HTML.generateDoctype(AutoCodeGenerator.HTML.XHTML_1_Frameset) + "\n"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n\t<title>" + name + "</title>\n</head>\n"
					+ "<frameset cols=\"25%,75%\">\n\t<frame src=\"\" />\n\t<frame src=\"\" />\n</frameset>\n</html>\n";
		case 6:
		case 7:
			// Template 6 gives the strict XHTML doctype and 7 the transitional one, both with the
			// XHTML namespace on the html tag.
			return html(AutoCodeGenerator.HTML.generateDoctype(template == 6 ? AutoCodeGenerator.HTML.XHTML_1_Strict : AutoCodeGenerator.HTML.XHTML_1_Transitional), "<html xmlns=\"http://www.w3.org/1999/xhtml\">", name);
		case 8:
			return "@charset \"UTF-8\";\n\nbody {\n\t\n}\n";
		case 9:
			// With the name Main this yields a public class Main that holds an empty constructor
			// Main().
			return "using System;\n\npublic class " + name + "\n{\n\tpublic " + name + "()\n\t{\n\t}\n}\n";
		case 10:
			return "using System;\n\npublic interface " + name + "\n{\n}\n";
		case 11:
			return "using System;\n\npublic enum " + name + "\n{\n}\n";
		case 12:
			return "using System;\n\npublic struct " + name + "\n{\n}\n";
		case 13:
			return "// " + name + "\n\n";
		case 14:
			return "Option Explicit\n\n";
		case 15:
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		case 16:
			return "<?php\n\n?>\n";
		case 17:
			// The Python templates indent with tabs, one level for the method and two for its
			// body.
			return "class " + name + ":\n\tdef __init__(self):\n\t\tpass\n";
		case 18:
			return "class " + name + ":\n\tdef __init__(self, *args):\n\t\tself.args = args\n";
		case 19:
			return "public class " + name + " {\n\n\tpublic " + name + "() {\n\t}\n}\n";
		case 20:
			return "public interface " + name + " {\n\n}\n";
		case 21:
			return "Public Class " + name + "\n\nEnd Class\n";
		case 22:
			return "Module " + name + "\n\nEnd Module\n";
		case 23:
			return "Public Interface " + name + "\n\nEnd Interface\n";
		// Template 0, the blank file, and any unknown id give empty text.
		default:
			return "";
		}
	}

	/**
	 * Shared HTML skeleton: the doctype, then the given html tag, a head whose title is the name,
	 * and an empty body, each on its own line.
	 */
	private static String html(String doctype, String htmlTag, String title){
		return doctype + "\n" + htmlTag + "\n<head>\n\t<title>" + title + "</title>\n</head>\n<body>\n\t\n</body>\n</html>\n";
	}
}
