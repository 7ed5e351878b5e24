// Stand-in for the host's cached symbol scope and symbol utilities.
package com.intellij.polySymbols.utils

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.query.PolySymbolScope

abstract class PolySymbolScopeWithCache<T : Any, K>(
  protected val project: Project,
  protected val dataHolder: T,
  protected val key: K,
) : PolySymbolScope {

  // Filled once, from initialize.
  private val symbols: List<PolySymbol> by lazy {
    // Computed once and kept for the scope's life; the cache dependencies passed in are discarded,
    // whereas the platform recomputes the symbols when a dependency changes.
    mutableListOf<PolySymbol>().also { list -> initialize({ list.add(it) }, mutableSetOf()) }
  }

  protected abstract fun provides(kind: PolySymbolKind): Boolean

  protected abstract fun initialize(consumer: (PolySymbol) -> Unit, cacheDependencies: MutableSet<Any>)

  protected open fun getPartialMatchingSupport(): PartialMatchingSupport? =
    null

  override fun getSymbols(kind: PolySymbolKind, params: PolySymbolListSymbolsQueryParams,
                          stack: PolySymbolQueryStack): List<PolySymbol> =
    if (provides(kind)) symbols else emptyList()

  override fun getMatchingSymbols(qualifiedName: PolySymbolQualifiedName, params: PolySymbolNameMatchQueryParams,
                                  stack: PolySymbolQueryStack): List<PolySymbol> =
    if (!provides(qualifiedName.kind))
      emptyList()
    else
      getPartialMatchingSupport()?.getMatchingSymbols(qualifiedName.kind, qualifiedName.name)
      ?: symbols.filter { it.name == qualifiedName.name }

  override fun getCodeCompletions(qualifiedName: PolySymbolQualifiedName, params: PolySymbolCodeCompletionQueryParams,
                                  stack: PolySymbolQueryStack): List<PolySymbolCodeCompletionItem> =
    if (provides(qualifiedName.kind)) symbols.map { PolySymbolCodeCompletionItem(it.name, it) } else emptyList()

  override fun equals(other: Any?): Boolean =
    other === this
    || other is PolySymbolScopeWithCache<*, *>
    && other.javaClass == javaClass
    && other.dataHolder == dataHolder
    && other.key == key

  override fun hashCode(): Int =
    31 * dataHolder.hashCode() + key.hashCode()

  interface PartialMatchingSupport {
    fun getCacheDependencies(): Collection<Any>
    fun getMatchingSymbols(kind: PolySymbolKind, nameVariant: String): List<PolySymbol>
  }
}

// Nothing here wraps matched symbols.
fun PolySymbol.unwrapMatchedSymbols(): Sequence<PolySymbol> =
  sequenceOf(this)

fun isFileIndexed(project: Project, file: VirtualFile): Boolean =
  file.path.startsWith(project.root)
