/*
 * Builds a TmLanguage grammar from a TextMate plist stream. parse reads the root dictionary, then
 * parseMetadata creates the language and its RootRule. The repository is then parsed into one flat
 * rule-set list, and the top-level patterns are parsed into the root rule. parseRule dispatches
 * each pattern dictionary to a match, begin/end, begin/while or include builder, and nested
 * "patterns" arrays recurse back through parsePatterns. A problem the parser can step past adds a
 * message to mWarnings and the parse goes on; any exception ends the whole parse with null. Fields
 * are not cleared between calls, so a second parse on the same instance appends to the warnings,
 * includes and repository left by the first.
 */
package com.raldetra.quoda.tmlanguage;

import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Parser for TextMate language grammar plist files.
 */
public class TmLanguageParser {
  /**
   * Root plist dictionary, set by parse and read by parseMetadata, so parseMetadata may only run
   * after it is assigned.
   */
  private NSDictionary mRootDict;
  /**
   * Language under construction; getInclude hands it to every Include, so it must be set before
   * any pattern is parsed.
   */
  private TmLanguage mLanguage;
  /**
   * Root rule of mLanguage; the top-level patterns are attached to it as children.
   */
  private RootRule mRootRule;
  /**
   * Include objects created so far; getInclude returns an existing equal one, so one reference
   * string used in many patterns yields one shared object.
   */
  private ArrayList<Include> mIncludes = new ArrayList<Include>();
  /**
   * Non-fatal problems, written to the log at the end of parse whether it succeeds or fails.
   */
  private ArrayList<String> mWarnings = new ArrayList<String>();
  /**
   * Flat list of repository entries, including those from nested repositories; it is handed to the
   * language at the end of repository parsing.
   */
  private ArrayList<SyntaxRuleSet> mRepository = new ArrayList<SyntaxRuleSet>();

  public TmLanguageParser() {

  }

  /**
   * Returns the finished language, or null when any exception is thrown on the way, including cast
   * failures on unexpected plist types.
   */
  public TmLanguage parse(InputStream stream) {
    try {
      // A plist whose root is not a dictionary fails this cast, and the catch below turns that
      // into a null result.
      mRootDict = (NSDictionary) PropertyListParser.parse(stream);
      // Metadata runs first because the language it creates is needed by getInclude while patterns
      // are parsed.
      mLanguage = parseMetadata();
      mRootRule = mLanguage.getRootRule();
      // The repository is optional, but it is parsed before the top-level patterns; its entries
      // are looked up by reference later, not linked here.
      if (mRootDict.containsKey("repository")) {
        NSObject repositoryVar = mRootDict.objectForKey("repository");
        if (repositoryVar instanceof NSDictionary) {
          parseRepository((NSDictionary) repositoryVar);
        } else {
          throw new Exception("Expected repository to be a dictionary");
        }
      }
      // Set even when there was no repository key, so a later lookup scans an empty list instead
      // of meeting null.
      mLanguage.setRepository(mRepository);

      // Pattern array
      if (mRootDict.containsKey("patterns")) {
        // Unlike the repository, a top-level patterns array is required, and a wrong type aborts
        // the parse.
        NSObject patternsVar = mRootDict.objectForKey("patterns");
        if (!(patternsVar instanceof NSArray)) {
          throw new Exception("Object with key \"patterns\" was not an array as expected");
        }
        NSObject[] patterns = ((NSArray) patternsVar).getArray();
        // The root rule is the parent of every top-level rule.
        SyntaxRuleSet rules = parsePatterns(patterns, mRootRule);
        mRootRule.addChildRules(rules);
      } else {
        throw new Exception("No patterns array found");
      }

    } catch (Exception e) {
      // The catch takes any Exception, so a ClassCastException or NullPointerException raised deep
      // in pattern parsing also ends here with a null result.
      String exStackTrace = Log.getStackTraceString(e);
      Log.e("TmLanguageParser", "Error parsing Language File due to exception with message: " +
          e.getMessage() + "\nStack Trace:\n" + exStackTrace + "\nWith Warnings: ");
      // Warnings are printed right after the error message, which ends with "With Warnings: " to
      // introduce them.
      warningsToLogcat();
      return null;
    }

    warningsToLogcat();
    return mLanguage;
  }

  /**
   * Parse meta data about the grammar into a RootRule and finally
   * creating the Language object from that along with the other
   * root items which describe the grammar.
   * @return the grammar
   */
  private TmLanguage parseMetadata() throws Exception {
    // Check that all the essential data is present
    if (!mRootDict.containsKey("name")) {
      // name, scopeName and uuid are required; a missing key throws, and a value that is not a
      // string fails the cast that follows, with the same result.
      throw new Exception("Language files must provide a \"name\" key and value");
    }
    String name = ((NSString) mRootDict.objectForKey("name")).getContent();
    if (!mRootDict.containsKey("scopeName")) {
      throw new Exception("Language files must provide a \"scopeName\" key and value");
    }
    String scope = ((NSString) mRootDict.objectForKey("scopeName")).getContent();
    if (!mRootDict.containsKey("uuid")) {
      throw new Exception("Language files must provide a \"uuid\" key and value");
    }
    String uuid = ((NSString) mRootDict.objectForKey("uuid")).getContent();

    // The optional keys default to null when absent; a value present but not a string throws a
    // ClassCastException.
    String keyEquivalent = null;
    String fsMarker = null;
    String fstopMarker = null;
    if (mRootDict.containsKey("keyEquivalent")) {
      keyEquivalent = ((NSString) mRootDict.objectForKey("keyEquivalent")).getContent();
    }
    if (mRootDict.containsKey("foldingStartMarker")) {
      fsMarker = ((NSString) mRootDict.objectForKey("foldingStartMarker")).getContent();
    }
    if (mRootDict.containsKey("foldingStopMarker")) {
      fstopMarker = ((NSString) mRootDict.objectForKey("foldingStopMarker")).getContent();
    }

    String[] filetypes;
    // A fileTypes value that is not an array throws here; a missing key gives null and takes the
    // warning branch.
    NSArray filetypesArray = (NSArray) mRootDict.objectForKey("fileTypes");
    NSObject[] filetypesObjects = filetypesArray != null ? filetypesArray.getArray() : null;
    if (filetypesObjects != null) {
      filetypes = new String[filetypesObjects.length];
      for (int i = 0; i < filetypesObjects.length; i++) {
        // Each element must be a string; otherwise the cast throws and the whole parse returns
        // null.
        NSString nsString = (NSString) filetypesObjects[i];
        filetypes[i] = nsString.getContent();
      }
    } else {
      mWarnings.add("The grammar " + name + " has no associated file extensions");
      // A missing fileTypes key yields an empty array rather than null, so callers can iterate
      // without a null check.
      filetypes = new String[0];
    }

    // The root rule carries scopeName, and the TmLanguage constructor copies its scope from this
    // rule.
    RootRule rootRule = new RootRule(scope);
    TmLanguage language = new TmLanguage(name, uuid, rootRule);
    language.setKeyEquivalent(keyEquivalent);
    language.setFileTypes(filetypes);
    language.setFoldingStartMarker(fsMarker);
    language.setFoldingStopMarker(fstopMarker);

    return language;
  }

  /**
   * Handles parsing an array of patterns which will provide the child rules
   * for the given parent.
   * @param patterns the array of patterns
   * @param parent the parent of the rules
   * @return the set of parsed rules
   */
  private SyntaxRuleSet parsePatterns(NSObject[] patterns, TmLanguageElement parent) {
    // Convenience wrapper that parses into a fresh set; the three-argument form lets
    // parseRepository fill a set that is also the parent.
    SyntaxRuleSet rules = new SyntaxRuleSet();
    parsePatterns(patterns, parent, rules);
    return rules;
  }

  /**
   * Null input adds nothing; entries that are not dictionaries are warned about and skipped, and
   * rules that come back null are dropped, so three patterns with one disabled give a set of two.
   */
  private void parsePatterns(NSObject[] patterns, TmLanguageElement parent, SyntaxRuleSet rules) {
    if (patterns != null) {
      for (NSObject patternVar : patterns) {
        if (patternVar instanceof NSDictionary) {
          NSDictionary patternDict = (NSDictionary) patternVar;
          SyntaxRule rule = parseRule(patternDict, parent);
          if (rule != null) {
            rules.addRule(rule);
          }
        } else {
          mWarnings.add("Invalid pattern dictionary found and ignored");
        }
      }
    }
  }

  /**
   * Dispatch order matters: match wins over begin, and begin/end wins over begin/while, so a
   * dictionary holding begin, end and while becomes a BeginEndRule. A disabled rule returns null
   * with no warning.
   */
  private SyntaxRule parseRule(NSDictionary patternDict, TmLanguageElement parent) {
    SyntaxRule rule = null;
    if (!ruleIsDisabled(patternDict)) {
      if (patternDict.containsKey("match")) {
        rule = parseMatchRule(patternDict, parent);
      } else if (patternDict.containsKey("begin") && patternDict.containsKey("end")) {
        rule = parseBeginEndRule(patternDict, parent);
      } else if (patternDict.containsKey("begin") && patternDict.containsKey("while")) {
        rule = parseBeginWhileRule(patternDict, parent);
      } else if (patternDict.containsKey("include")) {
        rule = parseInclude(patternDict, parent);
      } else {
        mWarnings.add("A pattern without a match, begin/end, begin/while or include was found " +
                "and ignored");
      }
    }
    return rule;
  }

  /** Checks to see if the given rule should be parsed or not based on the
   * presence and value of its "disabled" key.
   * @param ruleDict the dict
   * @return true if the rule is disabled, false otherwise
   */
  private boolean ruleIsDisabled(NSDictionary ruleDict) {
    // Only the string "1" disables a rule; a disabled value of any other plist type, or any other
    // string, leaves the rule active.
    return ruleDict.containsKey("disabled") && ruleDict.get("disabled") instanceof NSString
            && ((NSString) ruleDict.get("disabled")).getContent().equals("1");
  }
  
  /**
   * Rebuilds the rule from the dictionary; the disabled and key checks repeat those in parseRule
   * so the method also holds when called directly.
   */
  private MatchRule parseMatchRule(NSDictionary patternDict, TmLanguageElement parent) {
    MatchRule rule = null;
    if (!ruleIsDisabled(patternDict)) {
      if (patternDict.containsKey("match")) {
        if (patternDict.get("match") instanceof NSString) {
          String matchString = ((NSString) patternDict.get("match")).getContent();
          rule = new MatchRule();
          try {
            // Any exception from setting the pattern becomes a warning and drops this rule only;
            // the rest of the grammar still parses.
            rule.setPattern(matchString);
          } catch (Exception e) {
            mWarnings.add(e.getMessage());
            return null;
          }

          if (patternDict.containsKey("name")) {
            if (patternDict.get("name") instanceof NSString) {
              String scope = ((NSString) patternDict.get("name")).getContent();
              Scope scopeObj = new Scope(scope);
              // A match rule's name is stored as capture group 0, the scope for the whole match.
              rule.addCapture(0, scopeObj);
            } else {
              mWarnings.add("Found name key with value which is not a String");
            }
          }

          if (patternDict.containsKey("captures")) {
            if (patternDict.get("captures") instanceof NSDictionary) {
              NSDictionary captures = (NSDictionary) patternDict.get("captures");
              // captures are read after name, so their entries are added to the same capture set
              // after the group 0 entry.
              parseCaptures(captures, rule);
            } else {
              mWarnings.add("Found captures key with value which is not a Dictionary");
            }
          }
        } else {
          mWarnings.add("Found match key with value which is not a String");
        }
      } else {
        mWarnings.add("Found a match rule without a match key");
      }
    }
    return rule;
  }

  /**
   * Both begin and end must be present strings; each missing or wrongly typed key leaves the rule
   * null with its own warning.
   */
  private BeginEndRule parseBeginEndRule(NSDictionary patternDict, TmLanguageElement parent) {
    BeginEndRule rule = null;
    if (!ruleIsDisabled(patternDict)) {
      if (patternDict.containsKey("begin")) {
        if (patternDict.get("begin") instanceof NSString) {
          String beginString = ((NSString) patternDict.get("begin")).getContent();
          if (patternDict.containsKey("end")) {
            if (patternDict.get("end") instanceof NSString) {
              String endString = ((NSString) patternDict.get("end")).getContent();
              rule = new BeginEndRule();
              try {
                // Both patterns are set in one try, so a failure in either one drops the whole
                // rule.
                rule.setBeginPattern(beginString);
                rule.setEndPattern(endString);
              } catch (Exception e) {
                mWarnings.add(e.getMessage());
                return null;
              }

              if (patternDict.containsKey("patterns")) {
                NSObject patternsVar = patternDict.objectForKey("patterns");
                if (!(patternsVar instanceof NSArray)) {
                  mWarnings.add("Begin/While pattern was not an array as expected");
                } else {
                  NSObject[] patterns = ((NSArray) patternsVar).getArray();
                  // Nested patterns get this rule as their parent and recurse through parseRule,
                  // so begin/end blocks can nest to any depth.
                  SyntaxRuleSet rules = parsePatterns(patterns, rule);
                  rule.setPatterns(rules);
                }
              }
              
              if (patternDict.containsKey("name")) {
                if (patternDict.get("name") instanceof NSString) {
                  String scope = ((NSString) patternDict.get("name")).getContent();
                  Scope scopeObj = new Scope(scope);
                  rule.setName(scopeObj);
                } else {
                  mWarnings.add("Found name key with value which is not a String");
                }
              }

              if (patternDict.containsKey("contentName")) {
                if (patternDict.get("contentName") instanceof NSString) {
                  String scope = ((NSString) patternDict.get("contentName")).getContent();
                  Scope scopeObj = new Scope(scope);
                  rule.setContentName(scopeObj);
                } else {
                  mWarnings.add("Found contentName key with value which is not a String");
                }
              }

              if (patternDict.containsKey("captures")) {
                if (patternDict.get("captures") instanceof NSDictionary) {
                  NSDictionary captures = (NSDictionary) patternDict.get("captures");
                  // Because of the BeginEndRule overload, plain captures are applied to both the
                  // begin and the end capture sets.
                  parseCaptures(captures, rule);
                } else {
                  mWarnings.add("Found captures key with value which is not a Dictionary");
                }
              }

              if (patternDict.containsKey("beginCaptures")) {
                if (patternDict.get("beginCaptures") instanceof NSDictionary) {
                  NSDictionary captures = (NSDictionary) patternDict.get("beginCaptures");
                  // beginCaptures and endCaptures are parsed after captures, so their entries are
                  // added to those sets after the shared ones.
                  parseBeginCaptures(captures, rule);
                } else {
                  mWarnings.add("Found beginCaptures key with value which is not a Dictionary");
                }
              }
              if (patternDict.containsKey("endCaptures")) {
                if (patternDict.get("endCaptures") instanceof NSDictionary) {
                  NSDictionary captures = (NSDictionary) patternDict.get("endCaptures");
                  parseEndCaptures(captures, rule);
                } else {
                  mWarnings.add("Found endCaptures key with value which is not a Dictionary");
                }
              }
            } else {
              mWarnings.add("Found end key with value which is not a String");
            }
          } else {
            mWarnings.add("Found a begin/end rule without an end key");
          }
        } else {
          mWarnings.add("Found begin key with value which is not a String");
        }
      } else {
        mWarnings.add("Found a begin/end rule without a begin key");
      }
    }
    return rule;
  }

  /**
   * Mirrors parseBeginEndRule, with a while pattern in place of end and whileCaptures in place of
   * endCaptures.
   */
  private BeginWhileRule parseBeginWhileRule(NSDictionary patternDict, TmLanguageElement parent) {
    BeginWhileRule rule = null;
    if (!ruleIsDisabled(patternDict)) {
      if (patternDict.containsKey("begin")) {
        if (patternDict.get("begin") instanceof NSString) {
          String beginString = ((NSString) patternDict.get("begin")).getContent();
          if (patternDict.containsKey("while")) {
            if (patternDict.get("while") instanceof NSString) {
              String whileString = ((NSString) patternDict.get("while")).getContent();
              rule = new BeginWhileRule();
              try {
                // As with begin/end, a failure setting either pattern drops the whole rule.
                rule.setBeginPattern(beginString);
                rule.setWhilePattern(whileString);
              } catch (Exception e) {
                mWarnings.add(e.getMessage());
                return null;
              }

              if (patternDict.containsKey("patterns")) {
                NSObject patternsVar = patternDict.objectForKey("patterns");
                if (!(patternsVar instanceof NSArray)) {
                  mWarnings.add("Begin/While pattern was not an array as expected");
                } else {
                  NSObject[] patterns = ((NSArray) patternsVar).getArray();
                  SyntaxRuleSet innerRules = parsePatterns(patterns, rule);
                  rule.setPatterns(innerRules);
                }
              }

              if (patternDict.containsKey("name")) {
                if (patternDict.get("name") instanceof NSString) {
                  String scope = ((NSString) patternDict.get("name")).getContent();
                  Scope scopeObj = new Scope(scope);
                  rule.setName(scopeObj);
                } else {
                  mWarnings.add("Found name key with value which is not a String");
                }
              }

              if (patternDict.containsKey("contentName")) {
                if (patternDict.get("contentName") instanceof NSString) {
                  String scope = ((NSString) patternDict.get("contentName")).getContent();
                  Scope scopeObj = new Scope(scope);
                  rule.setContentName(scopeObj);
                } else {
                  mWarnings.add("Found contentName key with value which is not a String");
                }
              }

              if (patternDict.containsKey("captures")) {
                if (patternDict.get("captures") instanceof NSDictionary) {
                  NSDictionary captures = (NSDictionary) patternDict.get("captures");
                  // Plain captures are applied to both the begin and the while capture sets.
                  parseCaptures(captures, rule);
                } else {
                  mWarnings.add("Found captures key with value which is not a Dictionary");
                }
              }

              if (patternDict.containsKey("beginCaptures")) {
                if (patternDict.get("beginCaptures") instanceof NSDictionary) {
                  NSDictionary captures = (NSDictionary) patternDict.get("beginCaptures");
                  parseBeginCaptures(captures, rule);
                } else {
                  mWarnings.add("Found beginCaptures key with value which is not a Dictionary");
                }
              }
              if (patternDict.containsKey("whileCaptures")) {
                if (patternDict.get("whileCaptures") instanceof NSDictionary) {
                  NSDictionary captures = (NSDictionary) patternDict.get("whileCaptures");
                  parseWhileCaptures(captures, rule);
                } else {
                  mWarnings.add("Found whileCaptures key with value which is not a Dictionary");
                }
              }
            } else {
              mWarnings.add("Found while key with value which is not a String");
            }
          } else {
            mWarnings.add("Found a begin/while rule without a while key");
          }
        } else {
          mWarnings.add("Found begin key with value which is not a String");
        }
      } else {
        mWarnings.add("Found a begin/while rule without a begin key");
      }
    }
    return rule;
  }

  /**
   * Only records the reference string; no lookup happens here, and getIncludeReferenceElement
   * resolves it later, when the repository and other languages are available.
   */
  private SyntaxRule parseInclude(NSDictionary patternDict, TmLanguageElement parent) {
    Include rule = null;
    if (!ruleIsDisabled(patternDict)) {
      if (patternDict.containsKey("include")) {
        if (patternDict.get("include") instanceof NSString) {
          String include = ((NSString) patternDict.get("include")).getContent();
          rule = getInclude(include);
        } else {
          mWarnings.add("Expected include to be a string");
        }
      } else {
        mWarnings.add("Found an include rule without an include key");
      }
    }
    return rule;
  }
  
  /**
   * Returns the Include object for the given reference. If an Include object already exists
   * for the reference, that Include object is returned, otherwise a new Include object
   * is created and returned.
   * @param reference the include reference
   * @return the Include
   */
  private Include getInclude(String reference) {
    // A new Include is built just for the equality test and is kept only when no equal one exists;
    // the search is a linear scan of every include seen so far.
    Include include = new Include(reference, mLanguage);
    for (Include cur : mIncludes) {
      if (include.equals(cur)) {
        return cur;
      }
    }
    mIncludes.add(include);
    return include;
  }

  /**
   * Parses a captures dictionary object into the given MatchRule.
   * @param captures the captures dict
   * @param rule the rule
   */
  private void parseCaptures(NSDictionary captures, MatchRule rule) {
    // A match rule has a single capture set, so the dictionary goes straight into it.
    CaptureSet captureSet = rule.getCaptureSet();
    parseCaptures(captures, captureSet);
  }

  /**
   * Applies the captures dictionary to both the begin and the end capture sets
   * of the rule.
   * @param captures the captures dict
   * @param rule the rule
   */
  private void parseCaptures(NSDictionary captures, BeginEndRule rule) {
    // The same dictionary is parsed twice, so nested capture patterns become two separate rule
    // sets, one in each capture set.
    CaptureSet captureSet = rule.getCaptureSet();
    parseCaptures(captures, captureSet);
    CaptureSet endCaptureSet = rule.getEndCaptureSet();
    parseCaptures(captures, endCaptureSet);
  }

  /**
   * Applies the captures dictionary to both the begin and the while capture sets
   * of the rule.
   * @param captures the captures dict
   * @param rule the rule
   */
  private void parseCaptures(NSDictionary captures, BeginWhileRule rule) {
    // The same dictionary is parsed twice, once into the begin set and once into the while set.
    CaptureSet captureSet = rule.getCaptureSet();
    parseCaptures(captures, captureSet);
    CaptureSet whileCaptureSet = rule.getWhileCaptureSet();
    parseCaptures(captures, whileCaptureSet);
  }

  /**
   * beginCaptures reuse the rule's main capture set, which is also where plain captures go.
   */
  private void parseBeginCaptures(NSDictionary captures, BeginEndRule rule) {
    CaptureSet captureSet = rule.getCaptureSet();
    parseCaptures(captures, captureSet);
  }

  /**
   * As for begin/end rules, begin captures share the main capture set.
   */
  private void parseBeginCaptures(NSDictionary captures, BeginWhileRule rule) {
    CaptureSet captureSet = rule.getCaptureSet();
    parseCaptures(captures, captureSet);
  }

  /**
   * Affects only the end set, unlike plain captures, which fill both sets.
   */
  private void parseEndCaptures(NSDictionary captures, BeginEndRule rule) {
    CaptureSet endCaptureSet = rule.getEndCaptureSet();
    parseCaptures(captures, endCaptureSet);
  }

  /**
   * Affects only the while set, unlike plain captures, which fill both sets.
   */
  private void parseWhileCaptures(NSDictionary captures, BeginWhileRule rule) {
    CaptureSet whileCaptureSet = rule.getWhileCaptureSet();
    parseCaptures(captures, whileCaptureSet);
  }

  /**
   * Parse the generic style of captures group which is used by the rule objects.
   * @param captures the captures dict
   * @param captureSet the capture set to populate
   */
  private void parseCaptures(NSDictionary captures, CaptureSet captureSet) {
    // Keys must parse as integers: "1" maps to group 1, while a key such as "name" is warned about
    // and skipped.
    String[] keys = captures.allKeys();
    for (String cur : keys) {
      int num;
      try {
        num = Integer.parseInt(cur);
      } catch (Exception e) {
        mWarnings.add("Illegal capture index: " + cur);
        continue;
      }

      if (captures.get(cur) != null) {
        if (!(captures.get(cur) instanceof NSDictionary)) {
          mWarnings.add("Capture " + cur + " is not a dictionary");
        } else {
          NSDictionary captureDict = (NSDictionary) captures.get(cur);
          // name takes precedence over patterns when both are present. A name that is not a string
          // throws out of the whole parse, and a dictionary with neither key is ignored silently.
          if (captureDict.containsKey("name")) {
            String scope = ((NSString) captureDict.get("name")).getContent();
            Scope scopeObj = new Scope(scope);
            captureSet.addCapture(num, scopeObj);
          } else if (captureDict.containsKey("patterns")) {
            NSObject patternsVar = captureDict.objectForKey("patterns");
            if (!(patternsVar instanceof NSArray)) {
              mWarnings.add("CaptureSet pattern was not an array as expected");
              // Returns instead of continuing, so any keys allKeys lists after this one are left
              // unparsed.
              return;
            }
            NSObject[] patterns = ((NSArray) patternsVar).getArray();
            // The capture set is the parent of the rules applied to the captured text.
            SyntaxRuleSet rules = parsePatterns(patterns, captureSet);
            captureSet.addCapture(num, rules);
          }
        }
      } else {
        mWarnings.add("Capture " + cur + " has no associated dictionary");
      }
    }
  }

  /**
   * Nested repositories recurse before the current entry is added, so their entries land earlier
   * in the same flat list. Lookup takes the first matching reference, so with a repeated key name,
   * the entry added first wins.
   */
  private void parseRepository(NSDictionary repositoryDict) {
    String[] keys = repositoryDict.allKeys();
    for (String key : keys) {
      NSObject patternVar = repositoryDict.get(key);
      if (patternVar instanceof NSDictionary) {
        NSDictionary patternDict = (NSDictionary) patternVar;

        if (patternDict.containsKey("repository")) {
          if (patternDict.get("repository") instanceof NSDictionary) {
            NSDictionary subrepositoryDict = (NSDictionary) patternDict.get("repository");
            parseRepository(subrepositoryDict);
          } else {
            mWarnings.add("Repository was not a dictionary as expected");
          }
        }

        // Any one of these keys marks a single rule. A dictionary with only end or while still
        // counts as one here, but parseRule warns and returns null for it.
        if (patternDict.containsKey("match") || patternDict.containsKey("begin") ||
                patternDict.containsKey("end") || patternDict.containsKey("while") ||
                patternDict.containsKey("include")) {
          // This is a SyntaxRule
          SyntaxRule rule = parseRule(patternDict, null);
          // The set is added even when the rule is null, so the reference later resolves to an
          // empty set rather than to nothing.
          SyntaxRuleSet ruleSet = new SyntaxRuleSet();
          ruleSet.setRepositoryReference(key);
          if (rule != null) {
            // Includes are shared by getInclude, so this reference is set on every use of the same
            // Include instance.
            rule.setRepositoryReference(key);
            ruleSet.addRule(rule);
          }
          mRepository.add(ruleSet);
        } else {
          // This must be a SyntaxRuleSet
          NSArray arr = (NSArray) patternDict.get("patterns");
          // A missing patterns key leaves arr null, and this call throws, ending the whole parse
          // with null; a non-array value fails the cast above instead.
          NSObject[] obj = arr.getArray();
          SyntaxRuleSet ruleSet = new SyntaxRuleSet();
          // The set is both the container and the parent of its rules.
          parsePatterns(obj, ruleSet, ruleSet);
          ruleSet.setRepositoryReference(key);
          mRepository.add(ruleSet);
        }

      } else {
        mWarnings.add("Repository item with name " + key + " is not a dictionary");
      }
    }
  }

  /**
   * Warnings are logged at error level with a WARNING prefix, and the list is not cleared
   * afterwards.
   */
  private void warningsToLogcat() {
    for (String warning : mWarnings) {
      Log.e("TmLanguageParser", "WARNING: " + warning);
    }
  }

}
