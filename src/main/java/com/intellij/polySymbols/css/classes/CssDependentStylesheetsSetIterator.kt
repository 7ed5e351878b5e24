package com.intellij.polySymbols.css.classes

/**
 * Each given stylesheet followed by the stylesheets it `@import`s, imports followed at most [maxDepth] levels
 * deep; every stylesheet once, where it is first seen.
 */
class CssDependentStylesheetsSetIterator(
  stylesheets: Sequence<StylesheetOrStylesheetFile>,
  maxDepth: Int,
) : Iterator<StylesheetOrStylesheetFile> {

  /**
   * Shared by all given stylesheets, so one imported twice, or by itself, is yielded once and
   * cycles end.
   */
  private val visited = HashSet<StylesheetOrStylesheetFile>()

  private val iterator = stylesheets.flatMap { expand(it, maxDepth) }.iterator()

  override fun hasNext(): Boolean =
    iterator.hasNext()

  override fun next(): StylesheetOrStylesheetFile =
    iterator.next()

  private fun expand(stylesheet: StylesheetOrStylesheetFile, depth: Int): Sequence<StylesheetOrStylesheetFile> =
    sequence {
      // A stylesheet first met near the depth limit is not expanded again when met later higher
      // up.
      if (visited.add(stylesheet)) {
        yield(stylesheet)
        if (depth > 0)
          stylesheet.stylesheet?.importedFiles?.forEach { yieldAll(expand(StylesheetOrStylesheetFile.of(it), depth - 1)) }
      }
    }
}
