// Stand-in for the host's symbol query API.
package com.intellij.polySymbols.query

import com.intellij.model.Pointer
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem

/**
 * Empty here; the platform's query parameter classes carry fields such as the query executor.
 */
class PolySymbolCodeCompletionQueryParams

class PolySymbolListSymbolsQueryParams

class PolySymbolNameMatchQueryParams

class PolySymbolQueryStack

interface PolySymbolScope {
  fun getCodeCompletions(qualifiedName: PolySymbolQualifiedName, params: PolySymbolCodeCompletionQueryParams,
                         stack: PolySymbolQueryStack): List<PolySymbolCodeCompletionItem>

  fun getMatchingSymbols(qualifiedName: PolySymbolQualifiedName, params: PolySymbolNameMatchQueryParams,
                         stack: PolySymbolQueryStack): List<PolySymbol>

  fun getSymbols(kind: PolySymbolKind, params: PolySymbolListSymbolsQueryParams,
                 stack: PolySymbolQueryStack): List<PolySymbol>

  fun createPointer(): Pointer<out PolySymbolScope>
}
