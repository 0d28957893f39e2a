package com.raldetra.quoda.tmlanguage;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Represents a grammar definition.
 */
public class TmLanguage {
  private String mName;
  private String mUuid;
  private String mScopeName;
  private String[] mFiletypes;
  private String mFoldingStartMarker;
  private String mFoldingStopMarker;
  private String mKeyEquivalent;
  private RootRule mRootRule;
  private ArrayList<SyntaxRuleSet> mRepository;

  public TmLanguage(String name, String uuid, RootRule rootRule) {
    mName = name;
    // A null uuid is replaced with a random one, so a language built here always has a UUID, but
    // it differs each time the same grammar is loaded.
    if (uuid == null) {
      uuid = UUID.randomUUID().toString();
    }
    mUuid = uuid;
    // The scope name is copied from the root rule only here, so a later setRootRule does not
    // change what getScope returns.
    mScopeName = rootRule.getScope();
    mRootRule = rootRule;
  }

  /**
   * Get the name of the language.
   * @return the name
   */
  public String getName() {
    return mName;
  }

  /**
   * Get the UUID of the language.
   * @return the UUID
   */
  public String getUuid() {
    return mUuid;
  }

  /**
   * Get the scope name of the language.
   * @return the scope name
   */
  public String getScope() {
    return mScopeName;
  }

  /**
   * Set the root rule of the language.
   * @param rootRule the root rule
   */
  public void setRootRule(RootRule rootRule) {
    mRootRule = rootRule;
  }

  /**
   * Get the root rule of the language.
   * @return the root rule
   */
  public RootRule getRootRule() {
    return mRootRule;
  }

  /**
   * Set the file types this language applies to.
   * @param fileTypes file extensions
   */
  public void setFileTypes(String[] fileTypes) {
    mFiletypes = fileTypes;
  }

  /**
   * Returns the file types associated with this language.
   * @return the file types
   */
  public String[] getFileTypes() {
    return mFiletypes;
  }

  /**
   * Defines a regex that matches lines which start a folding range.
   * @param foldingStartMarker the regex
   */
  public void setFoldingStartMarker(String foldingStartMarker) {
    mFoldingStartMarker = foldingStartMarker;
  }

  /**
   * Gets the regex that matches lines which start a folding range.
   * @return the regex defining the folding start marker
   */
  public String getFoldingStartMarker() {
    return mFoldingStartMarker;
  }

  /**
   * Defines a regex that matches lines which end a folding range.
   * @param foldingStopMarker the regex
   */
  public void setFoldingStopMarker(String foldingStopMarker) {
    mFoldingStopMarker = foldingStopMarker;
  }

  /**
   * Gets the regex that matches lines which end a folding range.
   * @return the regex defining the folding stop marker
   */
  public String getFoldingStopMarker() {
    return mFoldingStopMarker;
  }

  /**
   * Sets the key equivalent for the grammar.
   * @param keyEquivalent the key equivalent
   */
  public void setKeyEquivalent(String keyEquivalent) {
    mKeyEquivalent = keyEquivalent;
  }

  /**
   * Returns the key equivalent.
   * @return the keyEquivalent
   */
  public String getKeyEquivalent() {
    return mKeyEquivalent;
  }

  /**
   * Sets the repository for the grammar.
   * @param repository the repository
   */
  public void setRepository(ArrayList<SyntaxRuleSet> repository) {
    mRepository = repository;
  }

  /**
   * Gets the repository for the grammar.
   * @return the repository
   */
  public ArrayList<SyntaxRuleSet> getRepository() {
    return mRepository;
  }

  /**
   * Get the patterns included by a given include.
   * If a language or repository reference is included, the pattern array
   * is returned for that referenced item.
   * @param include the include rule
   * @return the referenced rule set, or null if none could be resolved
   */
  public SyntaxRuleSet getIncludeReferenceElement(Include include) {
    // Resolution order is self, then base, then a reference into another language by root scope,
    // then a reference into this language's repository. Anything else resolves to null.
    SyntaxRuleSet rules = null;

    if (include.isSelf()) {
      // "self" uses the patterns of the language the include was parsed in, which need not be this
      // language. "base" below always uses this language's root rule.
      rules = include.getSourceLangauge().getRootRule().getPatterns();
    } else if (include.isBase()) {
      rules = mRootRule.getPatterns();
    } else if (include.getRootScope() != null) {
      if (include.getRepositoryReference() != null) { // look in the repository of the referenced language
        String rootScope = include.getRootScope();
        String repoRef = include.getRepositoryReference();
        // The other language is looked up by its root scope through BundlesManager, then searched
        // by repository key.
        rules = BundlesManager.getInstance().getLanguage(rootScope).getRepositoryItemByReference(repoRef);
      } else {
        rules = BundlesManager.getInstance().getLanguage(include.getRootScope()).getRootRule().getPatterns();
      }
    } else {
      if (include.getRepositoryReference() != null) { // look in this language's repository
        String repoRef = include.getRepositoryReference();
        rules = getRepositoryItemByReference(repoRef);
      }
    }

    return rules;
  }

  /**
   * Given a repository reference, return the repository item if it
   * exists, otherwise null.
   * @param ref the repository reference
   * @return the item or null
   */
  public SyntaxRuleSet getRepositoryItemByReference(String ref) {
    // A null reference returns null without touching the repository. Otherwise the repository must
    // already be set. With duplicate keys the first matching set in list order wins.
    if (ref != null) {
      for (SyntaxRuleSet cur : mRepository) {
        if (cur.getRepositoryReference().equals(ref)) {
          return cur;
        }
      }
    }
    return null;
  }

  /**
   * Resets every rule in every repository set. Rules reached only through the root rule's patterns
   * are not reset here. Requires setRepository to have been called.
   */
  public void resetRepository() {
    for (SyntaxRuleSet rules : mRepository) {
      for (SyntaxRule r : rules) {
        r.reset();
      }
    }
  }
}
