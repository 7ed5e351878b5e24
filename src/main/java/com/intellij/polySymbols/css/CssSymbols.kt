/*
 * Defines the symbol kind for CSS classes and a class symbol that pairs one class name with every
 * selector naming it, so resolving the name can lead to each of them; the symbol's pointer returns
 * that very instance.
 */
package com.intellij.polySymbols.css

import com.intellij.icons.AllIcons
import com.intellij.model.Pointer
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.psi.css.CssClass
import javax.swing.Icon

val CSS_CLASSES: PolySymbolKind =
  PolySymbolKind("css", "classes")

abstract class StandardCssSymbol(
  override val kind: PolySymbolKind,
  val icon: Icon?,
) : PolySymbol

/** A CSS class, with the selectors that name it: where resolution navigates to. */
class CssClassSymbol(
  override val name: String,
  val selectors: List<CssClass>,
) : StandardCssSymbol(CSS_CLASSES, AllIcons.Xml.Css_class) {

  override fun createPointer(): Pointer<CssClassSymbol> =
    Pointer.hardPointer(this)
}
