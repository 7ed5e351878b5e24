// Stand-in for the host's CSS resolver: the stylesheets a page uses.
package com.intellij.psi.css.resolve.impl

import com.intellij.psi.PsiFile
import com.intellij.psi.css.CssStylesheet
import com.intellij.psi.css.findStylesheetFile
import com.intellij.psi.css.resolve.CssResolver
import com.intellij.psi.util.CachedValueProvider.Result
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.xml.XmlFile

class CssResolverImpl : CssResolver() {

  /** The page's `<style>` blocks and linked stylesheets in document order; in all-CSS-files mode every `.css` file. */
  fun collectAllRelatedStyleSheets(file: PsiFile, withRelated: Boolean, processor: (CssStylesheet) -> Unit) {
    if (allCssFiles)
      file.project.cssFiles.mapNotNull { it.stylesheet }.forEach(processor)
    else
      (file as? XmlFile)?.select("style, link[rel=stylesheet][href]")?.forEach { tag ->
        if (tag.name == "style")
          processor(CachedValuesManager.getCachedValue(tag) { Result.create(CssStylesheet(tag, tag.text)) })
        else
          tag.getAttributeValue("href")?.let { file.findStylesheetFile(it) }?.stylesheet?.let(processor)
      }
  }
}
