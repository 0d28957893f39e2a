/*
 * Keeps an in-memory map from lower-case file extensions to language names and writes each change
 * through FileAssociationsDatabaseHandler. load must run first: it creates the handler and fills
 * the map that lookups and updates read. A lookup reduces a filename to its extension and resolves
 * the stored name through the LanguagesManager singleton, while associations update the database
 * and the map together. addDefaultSyntaxes seeds both from a built-in table, and onUpgrade adds
 * the entries introduced after a given stored version.
 */
package com.raldetra.quoda.language;

import android.annotation.SuppressLint;
import android.util.Log;

import com.raldetra.quoda.Utils;

import java.util.HashMap;

/**
 * Represents all file extension to programming language associations.
 */
public class FileAssociations {
	/**
	 * Extension-to-language-name map, null until load runs; keys are lower case because every
	 * lookup lower-cases its input.
	 */
	HashMap<String, String> mAssociations;
	/**
	 * Created by load; addDefaultSyntaxes, onUpgrade and associateExtension all write through it.
	 */
	FileAssociationsDatabaseHandler mDatabaseHandler;
	
	public void load() {
		mDatabaseHandler = new FileAssociationsDatabaseHandler();
		mAssociations = mDatabaseHandler.getAllAssociations();
	}
	/**
	 * The extension is lower-cased here and again in getLanguageForFileExtension, both times with
	 * the default locale; the annotation silences the lint warning about that.
	 */
	@SuppressLint("DefaultLocale")
	public Language getLanguageForFilename(String filename) {
		String extension = Utils.getExtension(filename);
		return getLanguageForFileExtension(extension.toLowerCase());
	}
	@SuppressLint("DefaultLocale")
	public Language getLanguageForFileExtension(String extension) {
		// Lookups are lower-cased.
		String languageName = mAssociations.get(extension.toLowerCase());
		// An extension with no entry yields a null name, which is passed to getLanguage as is.
		return LanguagesManager.getInstance().getLanguage(languageName);
	}
	public void associateFilename(String filename, String language) {
		String extension = Utils.getExtension(filename);
		associateExtension(extension, language);
	}
	/**
	 * The map records which extensions are already stored, so it decides between updateAssociation
	 * and addAssociation; it is updated after the database call.
	 */
	public void associateExtension(String extension, String language) {
		extension = extension.toLowerCase();
		if (mAssociations.containsKey(extension)) {
			mDatabaseHandler.updateAssociation(extension, language);
		} else {
			mDatabaseHandler.addAssociation(extension, language);
		}
		mAssociations.put(extension, language);
	}
	/**
	 * Stores the table through addAssociations and makes the returned HashMap the live map, so
	 * later associateExtension calls also change the caller's reference. A key put twice keeps its
	 * last value.
	 */
	public HashMap<String, String> addDefaultSyntaxes() {
		HashMap<String, String> values = new HashMap<String, String>();
		// All keys are lower case because lookups lower-case the extension before searching.
		values.put("c","c");
		
		values.put("h","c");
		
		values.put("cc","c++");
		values.put("c++","c++");
		values.put("cpp","c++");
		values.put("cp","c++");
		values.put("cxx","c++");
		
		values.put("hh","c++");
		values.put("h++","c++");
		values.put("hpp","c++");
		values.put("hp","c++");
		values.put("hxx","c++");
		values.put("inl","c++");
		values.put("ipp","c++");
		
		values.put("m", "objective-c");
		values.put("mm", "objective-c");
		values.put("xib", "objective-c");
		values.put("storyboard", "objective-c");
		
		values.put("html","html");
		values.put("htm","html");
		values.put("dhtml","html");
		values.put("phtml","html");
		values.put("shtm","html");
		values.put("ssi","html");
		values.put("xhtml","html");
		values.put("xhtm","html");
		values.put("htc","html");
		
		values.put("inc","php");
		values.put("php","php");
		values.put("php3","php");
		values.put("php4","php");
		values.put("php5","php");
		
		values.put("rb", "ruby");
		values.put("rbx", "ruby");
		values.put("rjs", "ruby");
		values.put("rakefile", "ruby");
		values.put("rake", "ruby");
		values.put("cgi", "ruby");
		values.put("fcgi", "ruby");
		values.put("gemspace", "ruby");
		values.put("irbrc", "ruby");
		values.put("capfile", "ruby");
		values.put("gemfile", "ruby");
		
		values.put("adsml", "xml");
		values.put("aiml", "xml");
		values.put("apml", "xml");
		values.put("atom", "xml");
		values.put("atml", "xml");
		values.put("aecxml", "xml");
		values.put("bfd", "xml");
		values.put("ccxml", "xml");
		values.put("cellml", "xml");
		values.put("cml", "xml");
		values.put("claml", "xml");
		values.put("cmrl", "xml");
		values.put("cxml", "xml");
		values.put("dsd", "xml");
		values.put("dsdl", "xml");
		values.put("ebxml", "xml");
		values.put("elxml", "xml");
		values.put("emml", "xml");
		values.put("enml", "xml");
		values.put("eppml", "xml");
		values.put("epub", "xml");
		values.put("xaml", "xml");
		values.put("xdf", "xml");
		values.put("xmpp", "xml");
		values.put("xri", "xml");
		values.put("atom", "xml");
		values.put("soap", "xml");
		values.put("manifest", "xml");
		values.put("resx", "xml");
		values.put("rnd", "xml");
		values.put("xml","xml");
		values.put("xsl","xml");
		values.put("xslt", "xml");
		values.put("xsil", "xml");
		values.put("xsd", "xml");
		values.put("rss", "xml");
		values.put("flexml", "xml");
		values.put("fpml", "xml");
		values.put("fxt", "xml");
		values.put("gml", "xml");
		values.put("gsxdm", "xml");
		values.put("gpx", "xml");
		values.put("gml", "xml");
		values.put("gxl", "xml");
		values.put("dgml", "xml");
		values.put("xgmml", "xml");
		values.put("ifcxml", "xml");
		values.put("jsml", "xml");
		values.put("jsdl", "xml");
		values.put("kml", "xml");
		values.put("kmz", "xml");
		values.put("mxml", "xml");
		values.put("atom", "xml");
		values.put("svg", "xml");
		values.put("xcal", "xml");
		values.put("xbl", "xml");
		
		
		
		values.put("vb","visualbasic");
		values.put("vbs","visualbasic");		
		values.put("css", "css");
		values.put("js","javascript");
		values.put("java","java");
		values.put("md", "markdown");
		values.put("py" , "python");
		values.put("rpy", "python");
		values.put("pyw", "python");
		values.put("cpy" , "python");
		values.put("sconstruct" , "python");
		values.put("sconscript" , "python");
		values.put("pl" , "perl");
		values.put("pm" , "perl");
		values.put("pod" , "perl");
		values.put("cs" , "c#");
		values.put("lua" , "lua");
		/* -- Database = */
		values.put("sql" , "sql"); //Database Programming
		values.put("ddl" , "sql"); //Oracle Data Definition Language
		values.put("dml" , "sql"); //Oracle Data Manipulation Language
		 
		 values.put("as", "actionscript");
		 values.put("hs", "haskell");
		 values.put("lisp", "lisp");
		 values.put("cl", "lisp");
		 values.put("l", "lisp");
		 values.put("mud", "lisp");
		 values.put("el", "lisp");
		
		mDatabaseHandler.addAssociations(values);
		
		mAssociations = values;
		return values;
	}
	/**
	 * The version checks are cumulative: a stored version of 1 receives every block, 3 receives
	 * the SQL-to-Lisp block and "gs", 38 receives only "gs", and 39 or later passes an empty map
	 * to addAssociations. Entries go into the live map right away and into values, which is the
	 * only set written to the database.
	 */
	public void onUpgrade(int oldVersion) {
		HashMap<String, String> values = new HashMap<String, String>();
		
		Log.d("FileAssociations", "Upgrading");
		
		//Further options added in later versions
		if (oldVersion < 2) { //Python, Perl, C#, Lua
			mAssociations.put("py" , "python");
			mAssociations.put("rpy", "python");
			mAssociations.put("pyw", "python");
			mAssociations.put("cpy" , "python");
			mAssociations.put("sconstruct" , "python");
			mAssociations.put("sconscript" , "python");
			values.put("py" , "python");
			values.put("rpy", "python");
			values.put("pyw", "python");
			values.put("cpy" , "python");
			values.put("sconstruct" , "python");
			values.put("sconscript" , "python");
			
			mAssociations.put("pl" , "perl");
			mAssociations.put("pm" , "perl");
			mAssociations.put("pod" , "perl");
			values.put("pl" , "perl");
			values.put("pm" , "perl");
			values.put("pod" , "perl");
			
			mAssociations.put("cs" , "c#");
			values.put("cs" , "c#");
			
			mAssociations.put("lua" , "lua");
			values.put("lua" , "lua");
		}
		
		//SQL, ActionScript, Haskell, Lisp
		if (oldVersion < 5) {
			mAssociations.put("sql" , "sql"); //Database Programming
			values.put("sql" , "sql");
			mAssociations.put("ddl" , "sql"); //Oracle Data Definition Language
			values.put("ddl" , "sql");
			mAssociations.put("dml" , "sql"); //Oracle Data Manipulation Language
			values.put("dml" , "sql");
			
			mAssociations.put("as", "actionscript");
			values.put("as", "actionscript");
			mAssociations.put("hs", "haskell");
			values.put("hs", "haskell");
			mAssociations.put("lisp", "lisp");
			values.put("lisp", "lisp");
			mAssociations.put("cl", "lisp");
			values.put("cl", "lisp");
			mAssociations.put("l", "lisp");
			values.put("l", "lisp");
			mAssociations.put("mud", "lisp");
			values.put("mud", "lisp");
			mAssociations.put("el", "lisp");
			values.put("el", "lisp");
		}
		
		if (oldVersion < 39) {
			mAssociations.put("gs", "javascript");
			values.put("gs", "javascript");
		}
		
		mDatabaseHandler.addAssociations(values);
	}
	
}
