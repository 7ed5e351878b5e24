// Stand-in for the host's code completion item.
package com.intellij.polySymbols.completion

import com.intellij.polySymbols.PolySymbol

/**
 * A data class here; the platform's completion item is an interface.
 */
data class PolySymbolCodeCompletionItem(
  val name: String,
  val symbol: PolySymbol?,
  val restartOnPrefix: String? = null,
  val restartOnAnyPrefixChange: Boolean = false,
) {
  fun withSymbol(symbol: PolySymbol?): PolySymbolCodeCompletionItem =
    copy(symbol = symbol)

  fun withCompletionRestartedOnAnyPrefixChange(): PolySymbolCodeCompletionItem =
    copy(restartOnAnyPrefixChange = true)

  fun withCompletionRestartedOnPrefixChange(prefix: String): PolySymbolCodeCompletionItem =
    copy(restartOnPrefix = prefix)
}
