/*
 * Empty abstract base type that rules, rule sets and capture sets share as a parse parent.
 */
package com.raldetra.quoda.tmlanguage;

public abstract class TmLanguageElement {

  public TmLanguageElement() {

  }

}
