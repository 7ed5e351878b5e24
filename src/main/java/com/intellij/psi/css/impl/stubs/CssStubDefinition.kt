/*
 * Supplies the CSS stub settings: a stub version taken from BASE_VERSION and a DefaultStubBuilder
 * for building stubs.
 */
package com.intellij.psi.css.impl.stubs

import com.intellij.psi.StubBuilder
import com.intellij.psi.stubs.DefaultStubBuilder
import com.intellij.psi.stubs.LanguageStubDefinition

open class CssStubDefinition : LanguageStubDefinition {

  override val stubVersion: Int =
    BASE_VERSION

  override fun getBuilder(): StubBuilder =
    DefaultStubBuilder()

  companion object {
    @JvmField
    val BASE_VERSION: Int =
      39
  }
}
