/*
 * Keeps the editor's settings in memory, copied from the app's default SharedPreferences, and
 * stores keyboard shortcuts as short flag strings. load() reads every key into a field with a
 * fixed default, parses the theme, loads the typeface, and rebuilds the keybinding list in a fixed
 * order. A change listener reruns load() whenever a stored preference changes, so the fields
 * follow edits made anywhere. Setters write the field first and then commit the same key; the
 * three panel setters also send EVENT_WORKSPACE_CHANGED. Keybindings live in one list that
 * getActionForKeybinding scans in order, and saveKeybinding disables another enabled action found
 * holding the same combination.
 */
package com.raldetra.quoda;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raldetra.quoda.styler.Theme;
import com.raldetra.quoda.styler.ThemeFileParser;

import java.util.ArrayList;

public class QuodaPreferences extends DataManager {
    private static final String TAG = "Preferences Manager (QuodaPreferences.java)";
    // Keys
    public static final String KEY_THEME = "theme";
    /**
     * Read with getInt and written with putInt, while every other key here is read as a String or
     * a boolean, so each key must keep being written with the type load() reads it as.
     */
    public static final String KEY_APP_VERSION = "app_version";
    public static final String KEY_TYPEFACE = "typeface";
    /**
     * Holds the size as a String, not an int; load() runs Integer.parseInt on it, so a stored
     * value that is not a plain integer, such as "15px" or "", makes load() throw
     * NumberFormatException.
     */
    public static final String KEY_FONT_SIZE = "font_size";
    public static final String KEY_SYNTAX_HIGHLIGHTING = "syntax_highlighting";
    public static final String KEY_CODE_COMPLETION = "code_completion";
    public static final String KEY_AUTO_CLOSE_BRACKET = "auto_close_bracket";
    public static final String KEY_AUTO_CLOSE_QUOTE = "auto_close_quote";
    public static final String KEY_LINE_NUMBERS = "show_line_numbers";
    public static final String KEY_ADDITIONAL_KEYS = "show_additional_keys";
    public static final String KEY_WORD_WRAP = "word_wrap";
    public static final String KEY_READ_ONLY_MODE = "read_only_mode";
    /**
     * load() keeps whatever text is stored here, "LF" when absent; nothing in this class checks it
     * against a set of allowed values.
     */
    public static final String KEY_LINEBREAK = "linebreak";
    /**
     * Defaults to ENCODING_AUTO_DETECT, while KEY_ENCODING_SAVE defaults to "Keep Original"; both
     * reach callers as raw strings.
     */
    public static final String KEY_ENCODING_OPEN = "encoding_open";
    public static final String KEY_ENCODING_SAVE = "encoding_save";
    public static final String KEY_ASK_SAVE_BEFORE_EXIT = "ask_for_save_on_exit";
    /**
     * Also stored as a String and parsed with Integer.parseInt in load(); getUserSpecifiedTab uses
     * it only while KEY_USE_SPACES is true.
     */
    public static final String KEY_SPACES_COUNT = "spaces_count";
    public static final String KEY_USE_SPACES = "use_spaces";
    public final static String KEY_SEARCH_CASE_SENSITIVE = "search_case_sensitive";
    public final static String KEY_SEARCH_REGEX = "search_use_regex";
    public final static String KEY_AUTOINDENT = "autoindent";
    public static final String KEY_FILEBROWSER_PANEL_VISIBLE = "filebrowser_panel_visible";
    public static final String KEY_CODE_EDITOR_VISIBLE = "code_editor_visible";
    public static final String KEY_PREVIEW_PANEL_VISIBLE = "preview_panel_visible";
    public static final String KEY_EULA_ACCEPTED = "eula_accepted";
    /**
     * The stored key text differs from the constant name; changing the string would leave values
     * saved under the old text unread, so getTutorialShown would read false again.
     */
    public static final String KEY_TUTORIAL_SHOWN = "beta_warning_shown";
    public static final String KEY_INITIAL_SETUP = "initial_setup";
    public static final String KEY_BETA_TESTER = "beta_tester";
    public static final String KEY_WRITER_MODE = "writer_mode";
    public static final String KEY_KEYBINDING_USE_VOLUME_UP_AS_CTRL = "volume_up_as_ctrl";
    public static final String KEY_KEYBINDING_USE_VOLUME_DOWN_AS_ALT = "volume_down_as_alt";
    // Keybindings
    public static final String KEYBINDING_ACTION_BOOKMARKS = "keybinding_bookmarks";
    /**
     * Each KEYBINDING_ACTION_ string serves twice: as Keybinding.action, the name
     * getActionForKeybinding returns, and as the preference key holding that binding's
     * five-character flag string. Renaming one drops its saved binding, which then loads disabled.
     */
    public static final String KEYBINDING_ACTION_BOOKMARK_LINE = "keybinding_bookmark_line";
    public static final String KEYBINDING_ACTION_BOOKMARK_SELECTED = "keybinding_bookmark_selected_line";
    public static final String KEYBINDING_ACTION_BOOKMARK_NEXT = "keybinding_bookmark_goto_next";
    public static final String KEYBINDING_ACTION_BOOKMARK_PREVIOUS = "keybinding_bookmark_goto_previous";
    public static final String KEYBINDING_ACTION_BOOKMARK_CLEAR_ALL = "keybinding_bookmark_clear_all";
    public static final String KEYBINDING_ACTION_CLOSE_DOCUMENT = "keybinding_close_document";
    public static final String KEYBINDING_ACTION_CLOSE_ALL_DOCUMENTS = "keybinding_close_all_documents";
    public static final String KEYBINDING_ACTION_CLOSE_ALL_BUT_SELECTED = "keybinding_close_all_but_selected";
    public static final String KEYBINDING_ACTION_COLOR_PICKER = "keybinding_color_picker";
    public static final String KEYBINDING_ACTION_CONVERT_TO_UPPER_CASE = "keybinding_convert_to_uppercase";
    public static final String KEYBINDING_ACTION_CONVERT_TO_LOWER_CASE = "keybinding_convert_to_lowercase";
    public static final String KEYBINDING_ACTION_COMMENT_LINE = "keybinding_comment_line";
    public static final String KEYBINDING_ACTION_COMMENT_BLOCK = "keybinding_comment_block";
    public static final String KEYBINDING_ACTION_COPY = "keybinding_copy";
    public static final String KEYBINDING_ACTION_CUT = "keybinding_cut";
    public static final String KEYBINDING_ACTION_DELETE_LINE = "keybinding_delete_line";
    public static final String KEYBINDING_ACTION_DOWNLOAD_SOURCE = "keybinding_download_source";
    public static final String KEYBINDING_ACTION_DUPLICATE_LINE = "keybinding_duplicate_line";
    public static final String KEYBINDING_ACTION_ENCODING = "keybinding_encoding";
    public static final String KEYBINDING_ACTION_FIND = "keybinding_find";
    public static final String KEYBINDING_ACTION_FIND_NEXT = "keybinding_find_next";
    public static final String KEYBINDING_ACTION_FIND_PREVIOUS = "keybinding_find_previous";
    public static final String KEYBINDING_ACTION_FORCE_SYNTAX = "keybinding_force_syntax";
    public static final String KEYBINDING_ACTION_FORMAT_HTML_XML = "keybinding_format_html_xml";
    public static final String KEYBINDING_ACTION_GOTO_LINE = "keybinding_goto_line";
    public static final String KEYBINDING_ACTION_GOTO_LINE_END = "keybinding_goto_line_end";
    public static final String KEYBINDING_ACTION_GOTO_LINE_START = "keybinding_goto_line_start";
    public static final String KEYBINDING_ACTION_JOIN_LINES = "keybinding_join_lines";
    public static final String KEYBINDING_ACTION_LINEBREAKS = "keybinding_linebreaks";
    public static final String KEYBINDING_ACTION_NEW = "keybinding_new";
    public static final String KEYBINDING_ACTION_NEW_FROM_TEMPLATE = "keybinding_new_from_template";
    public static final String KEYBINDING_ACTION_NEXT_FILE = "keybinding_next_file";
    public static final String KEYBINDING_ACTION_NEXT_WORD = "keybinding_next_word";
    public static final String KEYBINDING_ACTION_OPEN = "keybinding_open";
    public static final String KEYBINDING_ACTION_PASTE = "keybinding_paste";
    public static final String KEYBINDING_ACTION_PREVIEW = "keybinding_preview";
    public static final String KEYBINDING_ACTION_PREVIEW_IN_BROWSER = "keybinding_preview_in_browser";
    public static final String KEYBINDING_ACTION_PREVIOUS_FILE = "keybinding_previous_file";
    public static final String KEYBINDING_ACTION_PREVIOUS_WORD = "keybinding_previous_word";
    public static final String KEYBINDING_ACTION_PROPERTIES = "keybinding_properties";
    public static final String KEYBINDING_ACTION_RECENT = "keybinding_recent";
    public static final String KEYBINDING_ACTION_REDO = "keybinding_redo";
    public static final String KEYBINDING_ACTION_RELOAD_FROM_DISK = "keybinding_reload_from_disk";
    public static final String KEYBINDING_ACTION_RENAME = "keybinding_rename";
    public static final String KEYBINDING_ACTION_SAVE = "keybinding_save";
    public static final String KEYBINDING_ACTION_SAVE_ALL = "keybinding_save_all";
    public static final String KEYBINDING_ACTION_SAVE_AS = "keybinding_save_as";
    public static final String KEYBINDING_ACTION_SAVE_COPY_AS = "keybinding_save_copy_as";
    public static final String KEYBINDING_ACTION_SELECT_ALL = "keybinding_select_all";
    public static final String KEYBINDING_ACTION_SETTINGS = "keybinding_settings";
    public static final String KEYBINDING_ACTION_SHOW_MENU = "keybinding_show_menu";
    public static final String KEYBINDING_ACTION_SHOW_FILE_MENU = "keybinding_show_file_menu";
    public static final String KEYBINDING_ACTION_SHOW_EDIT_MENU = "keybinding_show_edit_menu";
    public static final String KEYBINDING_ACTION_SHOW_TOOLS_MENU = "keybinding_show_tools_menu";
    public static final String KEYBINDING_ACTION_SNIPPETS = "keybinding_snippets";
    public static final String KEYBINDING_ACTION_SPLIT_LINES = "keybinding_split_lines";
    public static final String KEYBINDING_ACTION_UNDO = "keybinding_undo";
    // Special Values
    public static final String ENCODING_AUTO_DETECT = "Auto-Detect";
    // Variables
    private Theme mTheme;
    /**
     * Set only by load() through getTypeface(String); it stays null until load() has run, because
     * getTypeface() does not trigger a load the way getTheme() does.
     */
    private Typeface mTypeface;
    private int mFontsize;
    private boolean mSyntaxHighlight;
    private boolean mCodeCompletion;
    private boolean mAutoCloseBracket;
    private boolean mAutoCloseQuote;
    private boolean mShowLineNumbers;
    private boolean mShowAdditionalKeys;
    private boolean mWordWrap;
    private boolean mReadOnlyMode;
    private String mLinebreak;
    private String mEncodingOpen;
    private String mEncodingSave;
    private boolean mAskSaveBeforeExit;
    /**
     * Number of spaces one indent step inserts when mUseSpaces is set; zero or a negative count
     * yields an empty indent string from getUserSpecifiedTab.
     */
    private int mSpacesCount;
    private boolean mUseSpaces;
    private boolean mSearchCaseSensitive;
    private boolean mSearchUseRegex;
    private boolean mAutoindent;
    private boolean mEulaAccepted;
    private boolean mTutorialShown;
    private boolean mInitialSetupComplete;
    private boolean mIsBetaTester;
    private boolean mFilePanelVisible;
    private boolean mCodeEditorVisible;
    private boolean mPreviewPanelVisible;
    private boolean mUseVolumeUpAsCtrl;
    private boolean mUseVolumeDownAsAlt;
    private int mAppVersion;
    /**
     * load() clears this and adds one entry for each KEYBINDING_ACTION_ constant. List order
     * decides which action wins in getActionForKeybinding when two enabled entries share a
     * combination, and saveKeybinding removes and re-appends entries, so saved bindings move to
     * the end.
     */
    private ArrayList<Keybinding> mKeybindings = new ArrayList<Keybinding>();
    /**
     * Reruns the whole of load() for any changed key, not just the one named, so every field, the
     * theme and the keybinding list are rebuilt; the setters' own commits set it off too when they
     * change a stored value.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
            load();
        }
    };

    /**
     * Mutable shortcut record tying a key and three modifier flags to an action name.
     * saveKeybinding changes instances in place, including another action's entry when resolving a
     * clash, so a caller holding a reference can see its fields change.
     */
    public static class Keybinding {
        public boolean enabled;
        /**
         * '\0' marks a binding cleared by saveKeybinding, and ' ' one that load() found missing or
         * unreadable. getActionForKeybinding lowercases the pressed key but compares this value
         * unchanged, so only lowercase letters and non-letters stored here can ever match.
         */
        public char key;
        public boolean ctrl;
        public boolean shift;
        public boolean alt;
        public String action;
        /**
         * Parameter order (action, enabled, key, ctrl, shift, alt) differs from the stored string
         * order (enabled, ctrl, shift, alt, key); keep the two apart when adding defaults or
         * parsing.
         */
        public Keybinding(String action, boolean enabled, char key, boolean ctrl, boolean shift, boolean alt) {
            this.enabled = enabled;
            this.key = key;
            this.ctrl = ctrl;
            this.shift = shift;
            this.alt = alt;
            this.action = action;
        }
    }

    /**
     * Only registers the listener and reads nothing, so fields keep Java defaults (null, 0, false,
     * an empty list) until load() runs; getTheme() forces that load, but the other getters do not.
     */
    public QuodaPreferences(DataController coordinator) {
        super(coordinator);
        // The listener is held in a field, so it stays reachable for as long as this manager
        // exists.
        getPreferences().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
    }

    /**
     * Re-reads every preference into its field, turns the theme and typeface names into objects,
     * and rebuilds the keybinding list from stored strings. Synchronized so it cannot interleave
     * with saveKeybinding. Each call creates new Keybinding objects, so references handed out
     * earlier by getKeybinding are no longer in the list, and edits to them are not seen by
     * lookups.
     */
    @Override
    public synchronized void load() {
        SharedPreferences sharedPreferences = getPreferences();
        // getThemeForName already assigns mTheme itself, so this assignment stores the same
        // object; unknown names end up with the Coda theme.
        mTheme = getThemeForName(sharedPreferences.getString(KEY_THEME, "Coda"));
        // Custom or unknown names resolve to Source Code Pro inside getTypeface(String).
        mTypeface = getTypeface(sharedPreferences.getString(KEY_TYPEFACE, "sourcecode"));
        // If parsing throws here, load() stops, and every field below keeps its value from the
        // previous load.
        mFontsize = Integer.parseInt(sharedPreferences.getString(KEY_FONT_SIZE, "15"));
        mSyntaxHighlight = sharedPreferences.getBoolean(KEY_SYNTAX_HIGHLIGHTING, true);
        mCodeCompletion = sharedPreferences.getBoolean(KEY_CODE_COMPLETION, true);
        mAutoCloseBracket = sharedPreferences.getBoolean(KEY_AUTO_CLOSE_BRACKET, true);
        mAutoCloseQuote = sharedPreferences.getBoolean(KEY_AUTO_CLOSE_QUOTE, true);
        mShowLineNumbers = sharedPreferences.getBoolean(KEY_LINE_NUMBERS, true);
        mShowAdditionalKeys = sharedPreferences.getBoolean(KEY_ADDITIONAL_KEYS, true);
        mWordWrap = sharedPreferences.getBoolean(KEY_WORD_WRAP, true);
        mReadOnlyMode = sharedPreferences.getBoolean(KEY_READ_ONLY_MODE, false);
        mLinebreak = sharedPreferences.getString(KEY_LINEBREAK, "LF");
        mEncodingSave = sharedPreferences.getString(KEY_ENCODING_SAVE, "Keep Original");
        mEncodingOpen = sharedPreferences.getString(KEY_ENCODING_OPEN, ENCODING_AUTO_DETECT);
        mAskSaveBeforeExit = sharedPreferences.getBoolean(KEY_ASK_SAVE_BEFORE_EXIT, false);
        // Same parsing rule as the font size; the default "3" gives a three-space indent when
        // spaces are on.
        mSpacesCount = Integer.parseInt(sharedPreferences.getString(KEY_SPACES_COUNT, "3"));
        mUseSpaces = sharedPreferences.getBoolean(KEY_USE_SPACES, false);
        mSearchCaseSensitive = sharedPreferences.getBoolean(KEY_SEARCH_CASE_SENSITIVE, false);
        mSearchUseRegex = sharedPreferences.getBoolean(KEY_SEARCH_REGEX, false);
        mAutoindent = sharedPreferences.getBoolean(KEY_AUTOINDENT, true);
        mFilePanelVisible = sharedPreferences.getBoolean(KEY_FILEBROWSER_PANEL_VISIBLE, true);
        mCodeEditorVisible = sharedPreferences.getBoolean(KEY_CODE_EDITOR_VISIBLE, true);
        mPreviewPanelVisible = sharedPreferences.getBoolean(KEY_PREVIEW_PANEL_VISIBLE, false);
        // These first-run flags default to false, so a fresh install reads as not yet accepted,
        // shown or set up.
        mEulaAccepted = sharedPreferences.getBoolean(KEY_EULA_ACCEPTED, false);
        mTutorialShown = sharedPreferences.getBoolean(KEY_TUTORIAL_SHOWN, false);
        mInitialSetupComplete = sharedPreferences.getBoolean(KEY_INITIAL_SETUP, false);
        mIsBetaTester = sharedPreferences.getBoolean(KEY_BETA_TESTER, false);
        mUseVolumeUpAsCtrl = sharedPreferences.getBoolean(KEY_KEYBINDING_USE_VOLUME_UP_AS_CTRL, true);
        mUseVolumeDownAsAlt = sharedPreferences.getBoolean(KEY_KEYBINDING_USE_VOLUME_DOWN_AS_ALT, true);
        // Without a stored value this equals the running version code; getInt throws
        // ClassCastException if the key holds some other type, which would stop load() here.
        mAppVersion = sharedPreferences.getInt(KEY_APP_VERSION, QuodaApplication.getVersionCode());
        // Load keybindings
        if (mKeybindings.size() != 0) {
            // Cleared before refilling, so repeated load() calls, including each run of the
            // listener, do not append duplicate entries.
            mKeybindings.clear();
        }
        // The add order here fixes the list order, which getActionForKeybinding relies on: when
        // two enabled bindings clash, the earlier entry's action is returned.
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_BOOKMARKS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_BOOKMARK_LINE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_BOOKMARK_SELECTED));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_BOOKMARK_NEXT));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_BOOKMARK_PREVIOUS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_BOOKMARK_CLEAR_ALL));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_CLOSE_DOCUMENT));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_CLOSE_ALL_DOCUMENTS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_CLOSE_ALL_BUT_SELECTED));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_COLOR_PICKER));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_CONVERT_TO_UPPER_CASE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_CONVERT_TO_LOWER_CASE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_COMMENT_LINE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_COMMENT_BLOCK));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_COPY));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_CUT));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_DELETE_LINE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_DOWNLOAD_SOURCE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_DUPLICATE_LINE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_ENCODING));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_FIND));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_FIND_NEXT));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_FIND_PREVIOUS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_FORCE_SYNTAX));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_FORMAT_HTML_XML));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_GOTO_LINE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_GOTO_LINE_END));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_GOTO_LINE_START));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_JOIN_LINES));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_LINEBREAKS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_NEW));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_NEW_FROM_TEMPLATE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_NEXT_FILE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_NEXT_WORD));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_OPEN));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_PASTE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_PREVIEW));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_PREVIEW_IN_BROWSER));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_PREVIOUS_FILE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_PREVIOUS_WORD));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_PROPERTIES));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_RECENT));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_REDO));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_RELOAD_FROM_DISK));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_RENAME));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SAVE));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SAVE_ALL));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SAVE_AS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SAVE_COPY_AS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SELECT_ALL));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SETTINGS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SHOW_EDIT_MENU));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SHOW_FILE_MENU));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SHOW_MENU));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SHOW_TOOLS_MENU));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SNIPPETS));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_SPLIT_LINES));
        mKeybindings.add(getKeybinding(sharedPreferences, KEYBINDING_ACTION_UNDO));

        // Need to call super
        super.load();
        Log.d(TAG, "Preferences have completed loaded");
    }

    /**
     * Ignores every event code and payload; this manager reacts to preference changes through its
     * listener instead.
     */
    @Override
    public void receiveEvent(int code, Object[] data) {
    }

    // Getters/Setters
    public Theme getTheme() {
        // Falls back to a full load() when no theme is cached, so the first call also fills every
        // other field; if the theme still fails to parse it stays null, and each later call loads
        // again.
        if (mTheme == null) {
            load();
        }
        return mTheme;
    }

    /**
     * Returns null until load() has run.
     */
    public Typeface getTypeface() {
        return mTypeface;
    }

    public int getFontSize() {
        return mFontsize;
    }

    public boolean getSyntaxHighlightingEnabled() {
        return mSyntaxHighlight;
    }

    public boolean getCodeCompletionEnabled() {
        return mCodeCompletion;
    }

    public boolean getAutoCloseBracketEnabled() {
        return mAutoCloseBracket;
    }

    public boolean getAutoCloseQuoteEnabled() {
        return mAutoCloseQuote;
    }

    public boolean getLineNumbersEnabled() {
        return mShowLineNumbers;
    }

    public boolean getAdditionalKeysEnabled() {
        return mShowAdditionalKeys;
    }

    public boolean getWordWrapEnabled() {
        return mWordWrap;
    }

    public boolean getReadOnlyModeEnabled() {
        return mReadOnlyMode;
    }

    public boolean getAutoindentEnabled() {
        return mAutoindent;
    }

    public boolean getUseSpaces() {
        return mUseSpaces;
    }

    /**
     * Builds one indentation unit: mSpacesCount spaces when spaces are on, otherwise a single tab.
     * With the default count 3 the result is three spaces; a count of 0 or less gives an empty
     * string because the loop never runs.
     */
    public String getUserSpecifiedTab() {
        if (mUseSpaces) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < mSpacesCount; i++) {
                builder.append(' ');
            }
            return builder.toString();
        } else {
            return "\t";
        }
    }

    public int getSpacesCount() {
        return mSpacesCount;
    }

    /**
     * May return the ENCODING_AUTO_DETECT marker rather than a charset name, so callers must check
     * for it before using the text as an encoding.
     */
    public String getEncodingOpen() {
        return mEncodingOpen;
    }

    /**
     * Defaults to "Keep Original", another marker value that callers must recognise before
     * treating the text as a charset name.
     */
    public String getEncodingSave() {
        return mEncodingSave;
    }

    /**
     * Returns the raw stored text, "LF" by default; nothing here converts it to actual line-break
     * characters.
     */
    public String getLinebreak() {
        return mLinebreak;
    }

    public boolean askForSaveOnExit() {
        return mAskSaveBeforeExit;
    }

    public boolean getRegexEnabled() {
        return mSearchUseRegex;
    }

    /**
     * Sets the field before committing so the getter reflects the change at once; commit() writes
     * synchronously on the calling thread, and when the value changes the listener then reruns
     * load(), which reads back the same value.
     */
    public void setRegexEnabled(boolean enabled) {
        mSearchUseRegex = enabled;
        getPreferences().edit().putBoolean(KEY_SEARCH_REGEX, enabled).commit();
    }

    public boolean getCaseSensitive() {
        return mSearchCaseSensitive;
    }

    /**
     * Same write-through order as setRegexEnabled: field first, then a synchronous commit of the
     * matching key.
     */
    public void setCaseSensitive(boolean caseSensitive) {
        mSearchCaseSensitive = caseSensitive;
        getPreferences().edit().putBoolean(KEY_SEARCH_CASE_SENSITIVE, caseSensitive).commit();
    }

    public boolean getFilebrowserPanelVisible() {
        return mFilePanelVisible;
    }

    /**
     * The field and stored value are both updated before EVENT_WORKSPACE_CHANGED goes out, so a handler reading
     * either sees the new state. The same holds for the two visibility setters below.
     */
    public void setFilebrowserPanelVisible(boolean visible) {
        mFilePanelVisible = visible;
        getPreferences().edit().putBoolean(KEY_FILEBROWSER_PANEL_VISIBLE, visible).commit();
        // Sent on every call, even when the value is unchanged, so event handlers may see repeated
        // workspace events.
        DataController.getInstance().sendEvent(DataController.EVENT_WORKSPACE_CHANGED);
    }

    public boolean getCodeEditorVisible() {
        return mCodeEditorVisible;
    }

    public void setCodeEditorVisible(boolean visible) {
        mCodeEditorVisible = visible;
        getPreferences().edit().putBoolean(KEY_CODE_EDITOR_VISIBLE, visible).commit();
        DataController.getInstance().sendEvent(DataController.EVENT_WORKSPACE_CHANGED);
    }

    public boolean getPreviewPanelVisible() {
        return mPreviewPanelVisible;
    }

    public void setPreviewPanelVisible(boolean visible) {
        mPreviewPanelVisible = visible;
        getPreferences().edit().putBoolean(KEY_PREVIEW_PANEL_VISIBLE, visible).commit();
        DataController.getInstance().sendEvent(DataController.EVENT_WORKSPACE_CHANGED);
    }

    public boolean getEulaAccepted() {
        return mEulaAccepted;
    }

    /**
     * Accepts false as well, so acceptance stored earlier can be withdrawn through this method.
     */
    public void setEulaAccepted(boolean eulaAccepted) {
        mEulaAccepted = eulaAccepted;
        getPreferences().edit().putBoolean(KEY_EULA_ACCEPTED, eulaAccepted).commit();
    }

    public boolean getTutorialShown() {
        return mTutorialShown;
    }

    public void setTutorialShown(boolean tutorialShown) {
        mTutorialShown = tutorialShown;
        getPreferences().edit().putBoolean(KEY_TUTORIAL_SHOWN, tutorialShown).commit();
    }

    public boolean getInitialSetupHasRunBefore() {
        return mInitialSetupComplete;
    }

    /**
     * One-way: it always writes true, and no method in this class writes false for this key.
     */
    public void setInitialSetupDone() {
        mInitialSetupComplete = true;
        getPreferences().edit().putBoolean(KEY_INITIAL_SETUP, true).commit();
    }

    public boolean getIsBetaTester() {
        return mIsBetaTester;
    }

    public void setIsBetaTester(boolean isBetaTester) {
        mIsBetaTester = isBetaTester;
        getPreferences().edit().putBoolean(KEY_BETA_TESTER, isBetaTester).commit();
    }

    /**
     * load() defaults this flag to true, so the volume-up mapping is on until this method stores
     * false.
     */
    public void setVolumeUpAsCtrlEnabled(boolean enabled) {
        mUseVolumeUpAsCtrl = enabled;
        getPreferences().edit().putBoolean(KEY_KEYBINDING_USE_VOLUME_UP_AS_CTRL, enabled).commit();
    }

    public boolean getVolumeUpAsCtrlEnabled() {
        return mUseVolumeUpAsCtrl;
    }

    public void setVolumeDownAsAltEnabled(boolean enabled) {
        mUseVolumeDownAsAlt = enabled;
        getPreferences().edit().putBoolean(KEY_KEYBINDING_USE_VOLUME_DOWN_AS_ALT, enabled).commit();
    }

    public boolean getVolumeDownAsAltEnabled() {
        return mUseVolumeDownAsAlt;
    }

    /**
     * Linear search by action name that returns the live list entry, so changing its fields
     * changes what getActionForKeybinding matches without any save. Returns null for an unknown
     * action, or when the list has not been filled yet.
     */
    public Keybinding getKeybinding(String action) {
        for (Keybinding keybinding : mKeybindings) {
            if (keybinding.action.equals(action)) {
                return keybinding;
            }
        }
        return null;
    }

    /**
     * Lowercases only the pressed key, then requires an enabled entry whose key and all three
     * modifiers match exactly. With the onSetup defaults, 'S' with ctrl becomes 's' and matches
     * the save action, while the same key with ctrl and shift matches save-as instead. Returns the
     * first match in list order, or null.
     */
    public String getActionForKeybinding(char key, boolean ctrl, boolean shift, boolean alt) {
        // Character.toLowerCase leaves digits, symbols, tab and the arrow characters unchanged, so
        // these compare as they are.
        char charToQuery = Character.toLowerCase(key);
        for (Keybinding binding : mKeybindings) {
            if (binding.enabled &&
                    binding.alt == alt &&
                    binding.ctrl == ctrl &&
                    binding.shift == shift &&
                    binding.key == charToQuery  ) {
                return binding.action;
            }
        }
        return null;
    }

    /**
     * Maps a name, ignoring case, to one of eight bundled theme resources and parses it; any other
     * name, or any exception while opening or parsing (including a null name), falls back to Coda.
     * It also overwrites mTheme as a side effect, so calling it only to inspect a theme changes
     * the active one.
     */
    public Theme getThemeForName(String themeName) {
        // Some error prevention measures
        try {
            if (themeName.equalsIgnoreCase("Coda")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_coda)
                );
                mTheme = parser.runParser();
            } else if (themeName.equalsIgnoreCase("Clouds")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_clouds)
                );
                mTheme = parser.runParser();
            } else if (themeName.equalsIgnoreCase("Clouds Midnight")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_cloudsmidnight)
                );
                mTheme = parser.runParser();
            } else if (themeName.equalsIgnoreCase("Slush and Poppies")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_slush_and_poppies)
                );
                mTheme = parser.runParser();
            } else if (themeName.equalsIgnoreCase("Eclipse")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_eclipse)
                );
                mTheme = parser.runParser();
            } else if (themeName.equalsIgnoreCase("Notepad++")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_notepad_plus_plus)
                );
                mTheme = parser.runParser();
            } else if (themeName.equalsIgnoreCase("Monokai")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_monokai)
                );
                mTheme = parser.runParser();
            } else if (themeName.equalsIgnoreCase("Black Pearl")) {
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_black_pearl)
                );
                mTheme = parser.runParser();
            } else {
                // Unknown theme name, use coda as the default theme
                ThemeFileParser parser = new ThemeFileParser(
                        QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_coda)
                );
                mTheme = parser.runParser();
            }
        } catch (Exception e) {
            // Reached when opening or parsing threw for any name above; Coda is opened and parsed
            // once more, outside any try, so an exception here is not caught by this method.
            ThemeFileParser parser = new ThemeFileParser(
                    QuodaApplication.getContext().getResources().openRawResource(R.raw.theme_coda)
            );
            mTheme = parser.runParser();
        }
        // A null result is only logged; null is returned, and getTheme() will call load() again on
        // its next call.
        if (mTheme == null) {
            Log.w(TAG, "There was an error when loading the theme file, and it is now null");
        }
        return mTheme;
    }

    /**
     * Matches exact lowercase ids, unlike the case-insensitive theme names. Any other id recurses
     * once with "sourcecode", which always hits a branch, so the recursion is one level deep.
     * Nothing here catches an exception from createFromAsset, so one would end load().
     */
    private Typeface getTypeface(String typefaceName) {
        Typeface typeface;
        if ("roboto".equals(typefaceName)) {
            // Load Roboto font from assets
            typeface = Typeface.createFromAsset(QuodaApplication.getContext().getAssets(), "fonts/Roboto.ttf");
        } else if ("robotolight".equals(typefaceName)) {
            // Load Roboto Light font from assets
            typeface = Typeface.createFromAsset(QuodaApplication.getContext().getAssets(), "fonts/RobotoLight.ttf");
        } else if ("monospace".equals(typefaceName)) {
            // Load Monospace font
            typeface = Typeface.MONOSPACE;
        } else if ("sourcecode".equals(typefaceName)) {
            // Load SourceCodePro font
            typeface = Typeface.createFromAsset(QuodaApplication.getContext().getAssets(), "fonts/SourceCodePro.ttf");
        } else if ("dejavu".equals(typefaceName)) {
            // Load DejaVuSansMono font
            typeface = Typeface.createFromAsset(QuodaApplication.getContext().getAssets(), "fonts/DejaVuSansMono.ttf");
        } else {
            // Custom/unknown font; Load "Source Code Pro"
            typeface = getTypeface("sourcecode");
        }
        return typeface;
    }

    /**
     * Writes every list entry through one editor and a single commit, in the five-character form
     * that getKeybinding(SharedPreferences, String) parses: enabled, ctrl, shift and alt as '1' or
     * '0', then the key. For example save-as (ctrl+shift+'s') becomes "1110s". Unlike
     * saveKeybinding, it stores entries as they are, with no clearing of disabled ones and no
     * clash check.
     */
    public void saveAllKeybindings() {
        SharedPreferences.Editor editor = getPreferences().edit();
        for (int i = 0; i < mKeybindings.size(); i++) {
            Keybinding binding = mKeybindings.get(i);
            StringBuilder builder = new StringBuilder();
            if (binding.enabled) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            if (binding.ctrl) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            if (binding.shift) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            if (binding.alt) {
                builder.append("1");
            } else {
                builder.append("0");
            }
            // The key goes last as a single char, so tab, space or an arrow character fits in that
            // fifth position like a letter.
            builder.append(binding.key);
            editor.putString(binding.action, builder.toString());
        }
        // When stored values change, this single commit sets off the listener, which reruns load()
        // and rebuilds the list from what was just written.
        editor.commit();
    }

    /**
     * Stores one binding, updates the in-memory list, and resolves a clash with any other enabled
     * binding. The passed object is modified in place and kept in the list, so callers end up
     * sharing it with this class. A disabled binding is stored as "0000" followed by '\0', not
     * with its old key. Synchronized with load(), which the listener runs on the main thread while
     * an upgrade on the loading thread saves bindings.
     */
    public synchronized void saveKeybinding(Keybinding binding) {
        if (!binding.enabled) {
            binding.ctrl = false;
            binding.shift = false;
            binding.alt = false;
            binding.key = '\0';
        }
        StringBuilder builder = new StringBuilder();
        if (binding.enabled) {
            builder.append('1');
        } else {
            builder.append('0');
        }
        if (binding.ctrl) {
            builder.append("1");
        } else {
            builder.append("0");
        }
        if (binding.shift) {
            builder.append("1");
        } else {
            builder.append("0");
        }
        if (binding.alt) {
            builder.append("1");
        } else {
            builder.append("0");
        }
        builder.append(binding.key);

        // Update shared preferences
        getPreferences().edit().putString(binding.action, builder.toString()).commit();

        // Update cache of keybindings, looked up by action name
        if (getKeybinding(binding.action) != null) {
            // Removal happens before the clash check, so the binding is never found clashing with
            // its own previous entry. If the caller passed the list's own object, it is removed
            // here and re-added at the end.
            mKeybindings.remove(getKeybinding(binding.action));
        }

        // If the keybinding is enabled, check to see if any other keybindings have this same key combination
        if (binding.enabled) {
            // Searches the list without this binding. Only the first enabled entry with the same
            // combination is disabled, so one clash is resolved per call. Example with the
            // defaults: saving copy as ctrl+'s' stores "1100s", finds the save action, clears and
            // stores it, and both entries end up at the end of the list, save before copy.
            String otherAction = getActionForKeybinding(binding.key, binding.ctrl, binding.shift, binding.alt);
            // The name check also skips a second list entry for the same action, which would
            // otherwise be treated as a clash and disabled.
            if (otherAction != null && !otherAction.equals(binding.action)) {
                // Duplicate keybinding! Make the other keybinding disabled and reset its key/modifiers (whether it was disabled already or not)
                Keybinding otherKeybinding = getKeybinding(otherAction);
                if (otherKeybinding != null) {
                    // The recursive save sees enabled false, stores the cleared form, moves that
                    // entry to the end of the list and skips the clash check, so the recursion
                    // stops after one level.
                    otherKeybinding.enabled = false;
                    otherKeybinding.ctrl = false;
                    otherKeybinding.alt = false;
                    otherKeybinding.shift = false;
                    otherKeybinding.key = '\0';
                    // Save the updated keybinding
                    saveKeybinding(otherKeybinding);
                }
            }
        }

        // Finally add the new keybinding to the cache
        mKeybindings.add(binding);
    }

    /**
     * Parses the five-character form: positions 0 to 3 are enabled, ctrl, shift and alt, where
     * only '1' counts as true, and position 4 is the key, kept in its stored case; any characters
     * after that are ignored. Example: "1001e" gives an enabled binding with alt only and key 'e'.
     */
    private Keybinding getKeybinding(SharedPreferences sharedPreferences, String action) {
        try {
            String keyString = sharedPreferences.getString(action, "");
            Keybinding keybinding;
            if (keyString.equals("")) {
                // A missing entry means the action was never saved; it loads disabled with key '
                // ', not the '\0' that saveKeybinding stores.
                keybinding = new Keybinding(action, false, ' ', false, false, false);
            } else {
                boolean enabled = false;
                boolean ctrl = false;
                boolean shift = false;
                boolean alt = false;
                if (keyString.charAt(0) == '1') {
                    enabled = true;
                }
                if (keyString.charAt(1) == '1') {
                    ctrl = true;
                }
                if (keyString.charAt(2) == '1') {
                    shift = true;
                }
                if (keyString.charAt(3) == '1') {
                    alt = true;
                }
                char key = keyString.charAt(4);
                keybinding = new Keybinding(action, enabled, key, ctrl, shift, alt);
            }
            return keybinding;
        } catch (Exception e) {
            // Covers a string shorter than five characters, which makes charAt throw, and a
            // non-String value under the key, which makes getString throw; either way the action
            // loads disabled.
            return new Keybinding(action, false, ' ', false, false, false);
        }
    }

    /**
     * Fetches the default preferences on every call instead of caching a reference; Android hands
     * back the same instance for the same file within a process, so the listener registered in the
     * constructor sees writes made through any call.
     */
    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext());
    }

    /**
     * Returns a new editor on each call; nothing is stored until the caller commits or applies it.
     */
    public SharedPreferences.Editor getEditor() {
        return getPreferences().edit();
    }

    /**
     * Appends the default shortcut set to the list without clearing it, then writes all of it with
     * saveAllKeybindings, overwriting whatever keybinding strings were already stored. The letters
     * are lowercase, matching the lowercase lookup in getActionForKeybinding.
     */
    @Override
    public void onSetup() {
        // Store default keybindings
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_BOOKMARKS, true, 'b', true, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_BOOKMARK_LINE, true, 'b', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_BOOKMARK_SELECTED, true, 'b', true, true, false));
        // Bookmark next uses alt with the space key, and bookmark previous uses alt+shift with it;
        // ' ' is matched like any other char.
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_BOOKMARK_NEXT, true, ' ', false, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_BOOKMARK_PREVIOUS, true, ' ', false, true, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_BOOKMARK_CLEAR_ALL, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_CLOSE_DOCUMENT, true, 'w', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_CLOSE_ALL_DOCUMENTS, true, 'w', true, true, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_CLOSE_ALL_BUT_SELECTED, true, 'w', true, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_COLOR_PICKER, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_CONVERT_TO_UPPER_CASE, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_CONVERT_TO_LOWER_CASE, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_COMMENT_LINE, true, 'k', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_COMMENT_BLOCK, true, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_COPY, true, 'c', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_CUT, true, 'x', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_DELETE_LINE, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_DOWNLOAD_SOURCE, true, 'd', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_DUPLICATE_LINE, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_ENCODING, true, 'e', true, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_FIND, true, 'f', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_FIND_NEXT, true, 'f', true, true, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_FIND_PREVIOUS, true, 'f', true, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_FORCE_SYNTAX, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_FORMAT_HTML_XML, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_GOTO_LINE, true, 'l', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_GOTO_LINE_END, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_GOTO_LINE_START, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_JOIN_LINES, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_LINEBREAKS, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_NEW, true, 'n', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_NEW_FROM_TEMPLATE, true, 'n', true, true, false));
        // Ctrl+tab and ctrl+shift+tab step between files; the stored key is the tab character
        // itself.
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_NEXT_FILE, true, '\t', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_NEXT_WORD, true, '\u2192', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_OPEN, true, 'o', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_PASTE, true, 'v', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_PREVIEW, true, 'p', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_PREVIEW_IN_BROWSER, true, 'p', true, true, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_PREVIOUS_FILE, true, '\t', true, true, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_PREVIOUS_WORD, true, '\u2190', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_PROPERTIES, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_RECENT, true, 'r', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_REDO, true, 'y', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_RELOAD_FROM_DISK, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_RENAME, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SAVE, true, 's', true, false, false));
        // The four save actions share 's' and differ only in modifiers: ctrl, ctrl+shift+alt,
        // ctrl+shift and ctrl+alt, while settings uses alt alone.
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SAVE_ALL, true, 's', true, true, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SAVE_AS, true, 's', true, true, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SAVE_COPY_AS, true, 's', true, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SELECT_ALL, true, 'a', true, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SETTINGS, true, 's', false, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SHOW_EDIT_MENU, true, 'e', false, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SHOW_FILE_MENU, true, 'f', false, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SHOW_MENU, true, 'm', false, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SHOW_TOOLS_MENU, true, 't', false, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SNIPPETS, true, 'n', true, false, true));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_SPLIT_LINES, false, ' ', false, false, false));
        mKeybindings.add(new Keybinding(KEYBINDING_ACTION_UNDO, true, 'z', true, false, false));

        // Immediately save the keybindings to the default shared preferences file
        saveAllKeybindings();
    }

    /**
     * Acts only when the old version is below 43, rewriting the two word-navigation bindings to
     * ctrl plus the left and right arrow characters. Each goes through saveKeybinding, so any
     * other enabled action already on ctrl+arrow is disabled, and the new objects replace the list
     * entries at its end.
     */
    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // Reset the previous/next word keybindings to the left/right arrows
        if (oldVersion < 43) {
            Keybinding newKeybinding1 = new Keybinding(KEYBINDING_ACTION_PREVIOUS_WORD, true, '\u2190', true, false, false);
            Keybinding newKeybinding2 = new Keybinding(KEYBINDING_ACTION_NEXT_WORD, true, '\u2192', true, false, false);
            // Previous is saved before next; the two cannot clash with each other because their
            // arrow characters differ.
            saveKeybinding(newKeybinding1);
            saveKeybinding(newKeybinding2);
        }
    }

    /**
     * Frees nothing; every cached value can be rebuilt by load().
     */
    @Override
    public void onLowMemory() {
    }

    /**
     * Shared state is reached through the controller's lookup by class; constructing another
     * QuodaPreferences would register a second listener and hold separate fields.
     */
    public static QuodaPreferences getInstance() {
        return (QuodaPreferences) DataController.getInstance().getDataManager(QuodaPreferences.class);
    }

    public int getAppVersionCode() {
        return mAppVersion;
    }

    /**
     * Writes the field and the int key. Until the first call, getAppVersionCode reports the
     * running version code, because that is load()'s default for a missing key.
     */
    public void setAppVersionCode(int versionCode) {
        mAppVersion = versionCode;
        getPreferences().edit().putInt(KEY_APP_VERSION, versionCode).commit();
    }
}
