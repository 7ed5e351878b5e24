// Stand-in for the host's poly-symbol model.
package com.intellij.polySymbols

import com.intellij.model.Pointer

data class PolySymbolKind(val namespace: String, val kindName: String)

data class PolySymbolQualifiedName(val kind: PolySymbolKind, val name: String)

/**
 * The platform's interface declares many more members than these three.
 */
interface PolySymbol {
  val kind: PolySymbolKind
  val name: String
  fun createPointer(): Pointer<out PolySymbol>
}
