/*
 * Holds the string keys under which activities put and read Intent extras, grouped by which screen
 * sends or receives them, plus the int values some of those extras carry. Senders and receivers
 * share these constants so the keys match.
 */
package com.raldetra.quoda;

/**
 * Contains static subclasses with Intent identification values
 * for use by intent senders and receivers
 */
public class Intents {

	public static class SnippetsEditorIntents {
		/**
		 * The two snippet editor values are distinct, so a receiver can tell the two modes apart
		 * by comparing against them.
		 */
		public static final int VIEW_SNIPPET=1;
		public static final int NEW_SNIPPET=573;
		public static final String ID_NEW_SNIPPET_OR_VIEW = "NEW_OR_VIEW";

		public static final String ID_VIEW_SNIPPET_FOLDER = "FOLDER";
		public static final String ID_VIEW_SNIPPET_NAME = "NAME";
	}

	public static class SnippetsManagerIntents {
		public static final String ID_SNIPPET_FOLDER ="SNIPPET_LOCATION";
		public static final String ID_SNIPPET_NAME ="SNIPPET_NAME";
	}

	public static class FileBrowserOpenReturnIntents {
		public static final String ID_FILESYSTEM ="FILESYSTEM";
		public static final String ID_FILEPATH = "FILEPATH";
		public static final String ID_ENCODING = "ENCODING";
		/**
		 * This key's string differs from the save class's ID_SERVER_ID, so a receiver must read
		 * with the constant from the same class the sender used.
		 */
		public static final String ID_SERVER_ID = "SERVER";
	}

	public static class FileBrowserSaveReturnIntents {
		public static final String ID_FILESYSTEM ="FILESYSTEM";
		public static final String ID_FILEPATH = "FILEPATH";
		public static final String ID_FILENAME ="FILENAME";
		public static final String ID_GOOGLEDRIVE_PARENT_ID="GDRIVE_PARENT_ID";
		public static final String ID_SERVER_ID = "SERVER_ID";
	}

	public static class FTPClientIntents {
		public static final String ID_SERVER_ID="SERVER_ID";
	}

	public static class ServerEditorIntents {
		public static final String ID_NEW_SERVER_OR_EDIT="NEW_OR_EDIT";
		/**
		 * NEW and EDIT are the two int values a receiver compares against.
		 */
		public static final int NEW=0;
		public static final int EDIT=1;
		public static final String ID_SERVER_ID = "SERVER_ID";
	}

	public static class PreferencesIntents {
		/**
		 * The SCREEN values run from 0 to 8 in order, one per preferences screen.
		 */
		public static final String ID_SCREEN="SCREEN";
		public static final int SCREEN_MAIN=0;
		public static final int SCREEN_EDITOR=1;
		public static final int SCREEN_FILE=2;
		public static final int SCREEN_SEARCH=3;
		public static final int SCREEN_SHORTCUTS=4;
		public static final int SCREEN_MISC=5;
		public static final int SCREEN_SERVER=6;
		public static final int SCREEN_HELP=7;
		public static final int SCREEN_ABOUT=8;
	}
}
