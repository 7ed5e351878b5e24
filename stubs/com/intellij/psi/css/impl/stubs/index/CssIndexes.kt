// Stand-in for the host's CSS stub indexes.
package com.intellij.psi.css.impl.stubs.index

import com.intellij.psi.css.CssClass
import com.intellij.psi.css.CssSelector
import com.intellij.psi.stubs.StubIndexKey

object CssClassIndex {
  /**
   * Keyed by this lambda, not a registered index.
   */
  val KEY = StubIndexKey<String, CssClass> { (it as? CssClass)?.name }
}

object CssAmpersandSelectorIndex {
  const val VALUE = "&"
  val KEY = StubIndexKey<String, CssSelector> { if ((it as? CssSelector)?.isAmpersandSelector == true) VALUE else null }
}
