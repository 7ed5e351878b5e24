// Stand-in for the host's CSS stub types; the CSS PSI elements are their own stubs.
package com.intellij.psi.css.impl.stubs

import com.intellij.psi.css.impl.stubs.base.CssNamedStub
import com.intellij.psi.stubs.StubElement

interface CssSelectorStub : StubElement {
  val isAmpersandSelector: Boolean
}

interface CssSimpleSelectorStub : StubElement

interface CssPseudoSelectorStub : CssNamedStub {
  val expressionSelectorStubs: List<CssSelectorStub>
}
