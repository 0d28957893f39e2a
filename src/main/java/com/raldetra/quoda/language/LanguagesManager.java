/*
 * Maps language names to Language objects and owns the FileAssociations table, as a DataManager
 * that getInstance finds through the DataController by class. The Language objects sit in static
 * fields, so every instance shares them. getLanguage builds each one on first request, and
 * onLowMemory drops them so the next request rebuilds them. The lifecycle order matters: load
 * creates and loads FileAssociations before calling the superclass load, and onSetup and onUpgrade
 * use that object afterwards.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataManager;

public class LanguagesManager extends DataManager {
	
	// Language objects - only created when they are first requested
	private static ActionScriptLanguage mActionScriptLanguage;
	private static CLanguage mCLanguage;
	private static CPlusPlusLanguage mCPlusPlusLanguage;
	private static CSharpLanguage mCSharpLanguage;
	private static CssLanguage mCssLanguage;
	private static HaskellLanguage mHaskellLanguage;
	private static HtmlLanguage mHtmlLanguage;
	private static JavaLanguage mJavaLanguage;
	private static JavaScriptLanguage mJavaScriptLanguage;
	private static LispLanguage mLispLanguage;
	private static LuaLanguage mLuaLanguage;
	private static MarkdownLanguage mMarkdownLanguage;
	private static ObjectiveCLanguage mObjectiveCLanguage;
	private static PerlLanguage mPerlLanguage;
	private static PhpLanguage mPhpLanguage;
	private static PythonLanguage mPythonLanguage;
	private static RubyLanguage mRubyLanguage;
	private static SqlLanguage mSqlLanguage;
	private static VisualBasicLanguage mVisualBasicLanguage;
	private static XmlLanguage mXmlLanguage;
	
	/**
	 * Static like the Language fields, so one FileAssociations is shared by every instance; only
	 * load sets it, and onLowMemory leaves it in place.
	 */
	private static FileAssociations mFileAssociations;

	public LanguagesManager( DataController coordinator ) {
		super( coordinator );
	}
	
	public void load() {
		// Load up FileAssociations
		if( mFileAssociations == null ) {
			mFileAssociations = new FileAssociations();
			mFileAssociations.load();
		}
		
		super.load();
	}
	
	/**
	 * Relies on load having set mFileAssociations; called before load, this throws a
	 * NullPointerException.
	 */
	public void onSetup() {
		mFileAssociations.addDefaultSyntaxes();
	}
	
	public void receiveEvent( int eventCode, Object []args ) {
		
	}
	
	// Looks up the Language object by name, creating and caching it on first use.
	// Null or unrecognised names always give a new UnknownLanguage, so a Language
	// object is always returned.
	public Language getLanguage( String name ) {
		Language language;
		// Names are compared ignoring case, so "HTML" and "html" return the same cached object.
		// Apart from case, a name must match exactly, for example "objective-c", "c++" or
		// "c#".
		if( name == null ) {
			language = new UnknownLanguage();
		} else if( name.equalsIgnoreCase( "html" ) ) {
			// Every named branch follows this pattern: create on first request, then return the
			// cached instance. For example, getLanguage("C++") called twice returns one
			// CPlusPlusLanguage, while "cpp" matches no branch and falls through to the
			// UnknownLanguage case.
			if( mHtmlLanguage == null ) {
				mHtmlLanguage = new HtmlLanguage();
			}
			language = mHtmlLanguage;
		} else if( name.equalsIgnoreCase("xml") ) {
			if( mXmlLanguage == null ) {
				mXmlLanguage = new XmlLanguage();
			}
			language = mXmlLanguage;
		} else if( name.equalsIgnoreCase("java") ) {
			if( mJavaLanguage == null ) {
				mJavaLanguage = new JavaLanguage();
			}
			language = mJavaLanguage;
		} else if( name.equalsIgnoreCase("javascript") ) {
			if( mJavaScriptLanguage == null ) {
				mJavaScriptLanguage = new JavaScriptLanguage();
			}
			language = mJavaScriptLanguage;
		} else if( name.equalsIgnoreCase("php") ) {
			if( mPhpLanguage == null ) {
				mPhpLanguage = new PhpLanguage();
			}
			language = mPhpLanguage;
		} else if( name.equalsIgnoreCase("css") ) {
			if( mCssLanguage == null ) {
				mCssLanguage = new CssLanguage();
			}
			language = mCssLanguage;
		} else if( name.equalsIgnoreCase("visualbasic") ) {
			if( mVisualBasicLanguage == null ) {
				mVisualBasicLanguage = new VisualBasicLanguage();
			}
			language = mVisualBasicLanguage;
		} else if( name.equalsIgnoreCase("markdown") ) {
			if( mMarkdownLanguage == null ) {
				mMarkdownLanguage = new MarkdownLanguage();
			}
			language = mMarkdownLanguage;
		} else if( name.equalsIgnoreCase("c") ) {
			if( mCLanguage == null ) {
				mCLanguage = new CLanguage();
			}
			language = mCLanguage;
		} else if( name.equalsIgnoreCase("c++") ) {
			if( mCPlusPlusLanguage == null ) {
				mCPlusPlusLanguage = new CPlusPlusLanguage();
			}
			language = mCPlusPlusLanguage;
		} else if( name.equalsIgnoreCase("objective-c") ) {
			if( mObjectiveCLanguage == null ) {
				mObjectiveCLanguage = new ObjectiveCLanguage();
			}
			language = mObjectiveCLanguage;
		} else if( name.equalsIgnoreCase("ruby") ) {
			if( mRubyLanguage == null ) {
				mRubyLanguage = new RubyLanguage();
			}
			language = mRubyLanguage;
		} else if( name.equalsIgnoreCase("python") ) {
			if( mPythonLanguage == null ) {
				mPythonLanguage = new PythonLanguage();
			}
			language = mPythonLanguage;
		} else if( name.equalsIgnoreCase("perl") ) {
			if( mPerlLanguage == null ) {
				mPerlLanguage = new PerlLanguage();
			}
			language = mPerlLanguage;
		} else if( name.equalsIgnoreCase("c#") ) {
			if( mCSharpLanguage == null ) {
				mCSharpLanguage = new CSharpLanguage();
			}
			language = mCSharpLanguage;
		} else if( name.equalsIgnoreCase("lua") ) {
			if( mLuaLanguage == null ) {
				mLuaLanguage = new LuaLanguage();
			}
			language = mLuaLanguage;
		} else if( name.equalsIgnoreCase("sql") ) {
			if( mSqlLanguage == null ) {
				mSqlLanguage = new SqlLanguage();
			}
			language = mSqlLanguage;	
		} else if( name.equalsIgnoreCase("actionscript") ) {
			if( mActionScriptLanguage == null ) {
				mActionScriptLanguage = new ActionScriptLanguage();
			}
			language = mActionScriptLanguage;
		} else if( name.equalsIgnoreCase("haskell") ) {
			if( mHaskellLanguage == null ) {
				mHaskellLanguage = new HaskellLanguage();
			}
			language = mHaskellLanguage;
		} else if( name.equalsIgnoreCase("lisp") ) {
			if( mLispLanguage == null ) {
				mLispLanguage = new LispLanguage();
			}
			language = mLispLanguage;
		} else {
			language = new UnknownLanguage();
		}
		
		return language;
	}
	
	/**
	 * Null until load has run.
	 */
	public FileAssociations getFileAssociations() {
		return mFileAssociations;
	}
	
	public static LanguagesManager getInstance() {
		// The cast assumes the manager registered under LanguagesManager.class is of this type.
		return (LanguagesManager)DataController.getInstance().getDataManager(LanguagesManager.class);
	}
	
	/**
	 * Drops the cached Language objects so they can be reclaimed, and the next getLanguage call
	 * for a name builds a new one. A caller that kept an old reference then holds a different
	 * object from later lookups. mLispLanguage and mFileAssociations are not cleared here.
	 */
	public void onLowMemory() {
		mHtmlLanguage = null;
		mXmlLanguage = null;
		mJavaLanguage = null;
		mCssLanguage = null;
		mPhpLanguage = null;
		mJavaScriptLanguage = null;
		mVisualBasicLanguage = null;
		mMarkdownLanguage = null;
		mCLanguage = null;
		mCPlusPlusLanguage = null;
		mObjectiveCLanguage = null;
		mRubyLanguage = null;
		mPythonLanguage = null;
		mPerlLanguage = null;
		mCSharpLanguage = null;
		mLuaLanguage = null;
		mSqlLanguage = null;
		mActionScriptLanguage = null;
		mHaskellLanguage = null;
	}
	
	/**
	 * Passes only the previous version on to FileAssociations, which must already exist from load.
	 */
	public void onUpgrade( int prevVersion, int currentVersion ) {
		mFileAssociations.onUpgrade( prevVersion );
	}

}
