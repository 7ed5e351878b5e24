/*
 * Puts CSS files and stylesheets embedded elsewhere behind one data-class type, fit for sets and
 * keys; of(CssStylesheet) picks the file form whenever the containing file is a CSS file, so a
 * file and its own stylesheet give equal values.
 */
package com.intellij.polySymbols.css.classes

import com.intellij.psi.css.CssStylesheet
import com.intellij.psi.css.StylesheetFile as CssStylesheetFile

/** A `.css` file, or a stylesheet embedded in another file. */
sealed class StylesheetOrStylesheetFile {

  abstract val stylesheet: CssStylesheet?

  data class StylesheetFile(val file: CssStylesheetFile) : StylesheetOrStylesheetFile() {
    override val stylesheet: CssStylesheet?
      get() = file.stylesheet
  }

  data class Stylesheet(override val stylesheet: CssStylesheet) : StylesheetOrStylesheetFile()

  companion object {
    fun of(file: CssStylesheetFile): StylesheetOrStylesheetFile =
      StylesheetFile(file)

    fun of(stylesheet: CssStylesheet): StylesheetOrStylesheetFile =
      (stylesheet.containingFile as? CssStylesheetFile)?.let { StylesheetFile(it) } ?: Stylesheet(stylesheet)
  }
}
