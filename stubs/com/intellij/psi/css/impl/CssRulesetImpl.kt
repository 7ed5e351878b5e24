// Stand-in for the host's CSS PSI implementation and element types.
package com.intellij.psi.css.impl

import com.intellij.psi.PsiElement
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.css.impl.stubs.CssSelectorStub
import com.intellij.psi.stubs.StubElement

object CssElementTypes {
  const val CSS_CLASS = "CSS_CLASS"
  const val CSS_ID = "CSS_ID"
  const val CSS_ATTRIBUTE = "CSS_ATTRIBUTE"
  const val CSS_PSEUDO_CLASS = "CSS_PSEUDO_CLASS"
  const val CSS_PSEUDO_ELEMENT = "CSS_PSEUDO_ELEMENT"
}

class CssRulesetImpl(override val parent: PsiElement) : CssRuleset, StubElement {

  override val selectors = mutableListOf<CssSelector>()

  override val nestedRulesets = mutableListOf<CssRulesetImpl>()

  /** The ruleset is its own stub, present only in a `.css` file's stub tree. */
  val greenStub: CssRulesetImpl?
    get() = takeIf { containingFile is StylesheetFile }

  val selectorStubs: List<CssSelectorStub>
    get() = selectors

  override val childrenStubs: List<StubElement>
    get() = selectors + nestedRulesets
}
