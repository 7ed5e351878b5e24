// Stand-in for the host's CSS resolver service.
package com.intellij.psi.css.resolve

import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.resolve.impl.CssResolverImpl
import com.intellij.psi.xml.XmlTag

class CssResolveManager {
  val newResolver: CssResolver
    get() = CssResolverImpl()

  companion object {
    // Builds a new manager each call, unlike the host's shared service.
    fun getInstance(): CssResolveManager =
      CssResolveManager()
  }
}

open class CssResolver {
  internal var matcher: ((CssSelector, XmlTag, Any?) -> Boolean)? = null
  internal var completion = false
  internal var allCssFiles = false

  fun setSelectorMatcher(matcher: ((CssSelector, XmlTag, Any?) -> Boolean)?) {
    this.matcher = matcher
  }

  // Nothing here resolves attributes.
  fun setResolvedAttrName(name: String?) {}

  fun setCollectingCompletionVariants(collecting: Boolean) {
    completion = collecting
  }

  fun setProcessAllCssFilesMode(all: Boolean) {
    allCssFiles = all
  }
}
