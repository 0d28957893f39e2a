package com.raldetra.quoda.snippet;

import com.raldetra.quoda.Utils;
import com.raldetra.quoda.document.Document;

import java.util.UUID;

/**
 * Object representing a snippet from any language, from any environment.
 */
public class Snippet {

    private String mName; // Full name of the snippet
    private String mUuid;
    private String mDescription;
    private String[] mLanguages; // The modes this snippet works on, e.g. Ruby, HTML, etc
    private String mLocation; // The folder this snippet appears in
    private String mTabTrigger; // The short code used for triggering a snippet, e.g. db becomes <div></div>
    private String mContent; // The full content of the snippet

    /**
     * Uses the given UUID, or a random one if it is null
     */
    public Snippet(String uuid) {
        mUuid = (uuid == null) ? UUID.randomUUID().toString() : uuid;
    }

    public Snippet() {
        mUuid = UUID.randomUUID().toString(); // Assign a random UUID
    }

    public String getName() {
        return mName != null ? mName : "";
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getDescription() {
        return mDescription != null ? mDescription : "";
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String[] getLanguages() {
        // The stored array itself is returned, not a copy.
        return mLanguages != null ? mLanguages : new String[0];
    }

    public void setLanguages(String[] languages) {
        mLanguages = languages;
    }

    /**
     * Replaces any existing list with just this language.
     */
    public void setLanguage(String language) {
        mLanguages = new String[1];
        mLanguages[0] = language;
    }

    public String getContent() {
        return mContent != null ? mContent : "";
    }

    /**
     * Parses the raw content with a new SnippetParser on every call. It is given mContent rather
     * than getContent(), so unset content reaches the parser as null.
     */
    public Tabstop getParentTabstop(String performedIndentation, Document document) {
        return new SnippetParser(mContent, performedIndentation, document).parse();
    }

    public void setContent(String content) {
        mContent = content;
    }

    public String getLocation() {
        return mLocation != null ? mLocation : "/";
    }

    public void setLocation(String location) {
        // The path is normalised when it is stored, so getLocation returns the normalised form.
        mLocation = Utils.normaliseSnippetFolderPath(location);
    }

    public String getTabTrigger() {
        return mTabTrigger != null ? mTabTrigger : "";
    }

    public void setTabTrigger(String tabTrigger) {
        mTabTrigger = tabTrigger;
    }
}
