/*
 * Edits one snippet of a folder, or creates a new one in it. onCreate reads the folder and the
 * mode from the launching intent. In view mode it looks the snippet up by name and folder and
 * fills the five fields; mSnippet stays null for a new snippet or when the lookup finds nothing.
 * onSaveClick checks the name and refuses a name already held in the folder by a different
 * snippet. It then copies the fields into the snippet, updates or adds it, and closes the screen.
 */
package com.raldetra.quoda.snippet;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.raldetra.quoda.Intents.SnippetsEditorIntents;
import com.raldetra.quoda.R;

/**
 * Shows a snippet's fields for editing, or empty fields for a new snippet in the given folder,
 * and saves them to the snippets database.
 */
public class SnippetViewerActivity extends Activity {

	/**
	 * Used both to look the snippet up and as the location written on save.
	 */
	private String mFolder;
	private Snippet mSnippet; // null for a new snippet
	private EditText mName, mTabTrigger, mDescription, mLanguages, mContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snippet_viewer);

		mName = (EditText) findViewById(R.id.snippet_viewer_name);
		mTabTrigger = (EditText) findViewById(R.id.snippet_viewer_tabtrigger);
		mDescription = (EditText) findViewById(R.id.snippet_viewer_description);
		mLanguages = (EditText) findViewById(R.id.snippet_viewer_languages);
		mContent = (EditText) findViewById(R.id.snippet_viewer_content);

		mFolder = getIntent().getStringExtra(SnippetsEditorIntents.ID_VIEW_SNIPPET_FOLDER);
		// The mode defaults to new, so an intent without this extra opens empty fields.
		if (getIntent().getIntExtra(SnippetsEditorIntents.ID_NEW_SNIPPET_OR_VIEW, SnippetsEditorIntents.NEW_SNIPPET) == SnippetsEditorIntents.VIEW_SNIPPET) {
			String name = getIntent().getStringExtra(SnippetsEditorIntents.ID_VIEW_SNIPPET_NAME);
			mSnippet = SnippetsManager.getInstance().getDatabase().getSnippetForLocation(name, mFolder);
			// When nothing is found, the fields stay empty and a later save adds a new snippet
			// rather than updating one.
			if (mSnippet != null) {
				mName.setText(mSnippet.getName());
				mTabTrigger.setText(mSnippet.getTabTrigger());
				mDescription.setText(mSnippet.getDescription());
				// The list is joined with the same separator onSaveClick splits on, so languages
				// java and c show as "java,c" and read back the same.
				mLanguages.setText(TextUtils.join(",", mSnippet.getLanguages()));
				mContent.setText(mSnippet.getContent());
			}
		}
	}

	public void onSaveClick(View v) {
		SnippetsDatabaseHandler database = SnippetsManager.getInstance().getDatabase();
		String name = mName.getText().toString();
		// Only an exactly empty name is refused; a name of spaces passes.
		if (name.equals("")) {
			Toast.makeText(this, "Name cannot be empty", Toast.LENGTH_LONG).show();
			return;
		}
		Snippet existing = database.getSnippetForLocation(name, mFolder);
		// A clash is allowed only with the snippet being edited, matched by UUID. Saving under its
		// own name works, but taking another snippet's name, or reusing a name for a new snippet,
		// is refused.
		if (existing != null && (mSnippet == null || !existing.getUuid().equals(mSnippet.getUuid()))) {
			Toast.makeText(this, name + " already exists", Toast.LENGTH_LONG).show();
			return;
		}

		Snippet snippet = (mSnippet != null) ? mSnippet : new Snippet();
		snippet.setLocation(mFolder);
		snippet.setName(name);
		snippet.setTabTrigger(mTabTrigger.getText().toString());
		snippet.setDescription(mDescription.getText().toString());
		// split drops trailing empty strings, so "java,c," gives [java, c]; spaces after commas
		// are kept, and an empty field gives one empty string.
		snippet.setLanguages(mLanguages.getText().toString().split(","));
		snippet.setContent(mContent.getText().toString());

		// The choice follows mSnippet, not the clash check, so an edited snippet is updated in
		// place even when renamed.
		if (mSnippet != null) {
			database.updateSnippet(snippet);
		} else {
			database.addSnippet(snippet);
		}
		// Reached only after a save; on a refusal the screen stays open with the toast.
		finish();
	}
}
