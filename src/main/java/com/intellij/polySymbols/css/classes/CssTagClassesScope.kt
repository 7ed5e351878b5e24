/*
 * Provides CSS class symbols for a PSI context, usually an XML tag, from the stylesheets related
 * to its file plus any stylesheets passed in explicitly. That set is expanded by
 * CssDependentStylesheetsSetIterator, and each stylesheet is wrapped in a cached per-stylesheet
 * scope that indexes its rulesets as CssRulesetSymbol entries keyed by class name. Each query fans
 * out to those scopes and groups the results by name. It keeps only classes whose rulesets have a
 * selector matching the tag and merges each into one CssClassSymbol. Scope lists and ruleset match
 * results are cached on the context until the PSI modification count changes.
 */
package com.intellij.polySymbols.css.classes

import com.intellij.icons.AllIcons
import com.intellij.injected.editor.VirtualFileWindow
import com.intellij.model.Pointer
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.polySymbols.PolySymbol
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.completion.PolySymbolCodeCompletionItem
import com.intellij.polySymbols.css.CSS_CLASSES
import com.intellij.polySymbols.css.CssClassSymbol
import com.intellij.polySymbols.css.StandardCssSymbol
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.query.PolySymbolScope
import com.intellij.polySymbols.utils.PolySymbolScopeWithCache
import com.intellij.polySymbols.utils.isFileIndexed
import com.intellij.polySymbols.utils.unwrapMatchedSymbols
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.createSmartPointer
import com.intellij.psi.css.CssClass
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.CssSelectorSuffix
import com.intellij.psi.css.CssStylesheet
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.css.impl.stubs.index.CssClassIndex
import com.intellij.psi.css.resolve.CssResolveManager
import com.intellij.psi.css.resolve.impl.CssResolverImpl
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.util.CachedValueProvider.Result
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiModificationTracker
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import com.intellij.psi.xml.XmlTag
import com.intellij.util.SmartList
import com.intellij.util.containers.MultiMap
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers only CSS_CLASSES queries and returns an empty list for any other kind; equality and
 * pointers depend on the context and the related stylesheets.
 */
class CssTagClassesScope(
  private val context: PsiElement,
  private val relatedStylesheets: List<StylesheetFile>,
) : PolySymbolScope {

  /**
   * Completion builds the scope sequence fresh on each call rather than reading the cached list
   * used by the other queries.
   */
  override fun getCodeCompletions(
    qualifiedName: PolySymbolQualifiedName,
    params: PolySymbolCodeCompletionQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbolCodeCompletionItem> =
    if (qualifiedName.kind == CSS_CLASSES) {
      getStylesheetScopes()
        .flatMap {
          // Checked once per stylesheet scope so that a long fan-out over many stylesheets can be
          // cancelled.
          ProgressManager.checkCanceled()
          it.getCodeCompletions(qualifiedName, params, stack)
        }
        .mapWithMatchedCssClassesForCompletion(qualifiedName.name)
    }
    else
      emptyList()

  override fun getMatchingSymbols(
    qualifiedName: PolySymbolQualifiedName,
    params: PolySymbolNameMatchQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbol> =
    if (qualifiedName.kind == CSS_CLASSES) {
      // Reuses the scope list cached on the context until the next PSI modification.
      getStylesheetScopesCached()
        .flatMap {
          ProgressManager.checkCanceled()
          it.getMatchingSymbols(qualifiedName, params, stack)
        }
        .mapWithMatchedCssClasses(
          { it.name },
          { symbol ->
            symbol.unwrapMatchedSymbols()
              .map { it as CssRulesetSymbol }
          },
          { _, symbol -> symbol })
    }
    else
      emptyList()

  override fun getSymbols(
    kind: PolySymbolKind,
    params: PolySymbolListSymbolsQueryParams,
    stack: PolySymbolQueryStack,
  ): List<PolySymbol> =
    if (kind == CSS_CLASSES) {
      getStylesheetScopesCached()
        .flatMap {
          ProgressManager.checkCanceled()
          it.getSymbols(kind, params, stack)
        }
        .mapWithMatchedCssClasses(
          { (it as CssRulesetSymbol).name },
          { sequenceOf(it as CssRulesetSymbol) },
          { _, symbol -> symbol })
    }
    else
      emptyList()

  /**
   * Stylesheets found from the containing file come first and the explicit ones are appended; the
   * combined sequence then goes through the dependent-stylesheet iterator before each entry is
   * wrapped as a scope.
   */
  private fun getStylesheetScopes(): Sequence<PolySymbolScope> =
    collectRelatedStylesheetsCached(context.containingFile, relatedStylesheets.isNotEmpty())
      .asSequence()
      .plus(relatedStylesheets.asSequence().map { StylesheetOrStylesheetFile.of(it) })
      .allDependentStyleSheetsSet()
      .map { CssStylesheetClassesScope.create(it) }

  /**
   * The cached list is stored on the context and is dropped on any PSI modification.
   */
  private fun getStylesheetScopesCached(): List<PolySymbolScope> =
    CachedValuesManager.getCachedValue(context) {
      Result.create(getStylesheetScopes().toList(), PsiModificationTracker.MODIFICATION_COUNT)
    }


  /**
   * - Group CSS class symbols by name
   * - Keep only classes with selectors matching the context
   */
  private fun <T, K> List<T>.mapWithMatchedCssClasses(
    nameGetter: (T) -> String,
    symbolsGetter: (T) -> Sequence<CssRulesetSymbol>,
    resultFactory: (T, CssClassSymbol) -> (K?),
  ): List<K> {
    // Built lazily on the first name group, so an empty input list never creates a resolver or
    // touches the match cache.
    var matcher: ((CssRuleset) -> Boolean)? = null
    return this
      .groupBy { nameGetter(it) }
      .mapNotNull { (name, elements) ->
        matcher = matcher ?: createRulesetMatcher()
        val selectors = SmartList<CssClass>()
        val ampSelectors = SmartList<CssClass>()
        // Every symbol with this name, from every stylesheet, is tested against the same matcher,
        // and its matching class occurrences are accumulated.
        elements.flatMap { element -> symbolsGetter(element) }.forEach { symbol ->
          val (matchedSelectors, matchedAmpSelectors) = symbol.match(matcher)
          selectors.addAll(matchedSelectors)
          ampSelectors.addAll(matchedAmpSelectors)
        }

        // A name with no matching ruleset is dropped; otherwise plain selectors take priority, and
        // ampersand selectors are used only when no plain one matched.
        if (selectors.isEmpty() && ampSelectors.isEmpty())
          null
        else
          resultFactory(elements.first(), CssClassSymbol(name, selectors.takeIf { it.isNotEmpty() } ?: ampSelectors))
      }
  }

  /**
   * - Group completion items by name
   * - Keep only classes with selectors matching the context
   */
  private fun Sequence<PolySymbolCodeCompletionItem>.mapWithMatchedCssClassesForCompletion(
    codeCompletionNamePrefix: String,
  ): List<PolySymbolCodeCompletionItem> {
    // Unlike the symbol variant, the matcher is created even when nothing is collected.
    val matcher = createRulesetMatcher()
    val groupedByName = LinkedHashMap<String, MutableList<PolySymbolCodeCompletionItem>>()
    // Skips items with an empty name or one that does not start with the prefix, ignoring case
    // (prefix "bt" keeps "Btn"). Because any stops at the first true result, collection halts once
    // more than 1000 distinct names are grouped, and later items are never seen.
    val tooManyCompletions = this.any {
      val name = it.name
      if (name.isEmpty() || !name.startsWith(codeCompletionNamePrefix, true))
        return@any false
      val list = groupedByName.computeIfAbsent(name) { mutableListOf() }
      list.add(it)
      groupedByName.size > 1000
    }
    // Prefix "btn" gives "bt"; an empty prefix gives null, so no prefix-based restart is
    // requested.
    val restartOn =
      if (codeCompletionNamePrefix.isNotEmpty())
        codeCompletionNamePrefix.dropLast(1)
      else null
    return groupedByName
      .mapNotNull { (name, completionItems) ->
        val selectors = SmartList<CssClass>()
        val ampSelectors = SmartList<CssClass>()
        for (completion in completionItems) {
          val (selector, ampSelector) = (completion.symbol as CssRulesetSymbol).match(matcher)
          selectors.addAll(selector)
          ampSelectors.addAll(ampSelector)
          // Stops scanning a name's items once at least three matching class occurrences are
          // found, which bounds the matcher work per name; the symbol then carries only those
          // occurrences.
          if (selectors.size + ampSelectors.size >= 3) {
            break
          }
        }

        if (selectors.isEmpty() && ampSelectors.isEmpty())
          null
        else
          completionItems.first()
            .withSymbol(CssClassSymbol(name, selectors.takeIf { it.isNotEmpty() } ?: ampSelectors))
            .let {
              // A truncated result asks for a restart on any prefix change; otherwise a restart is
              // tied to the prefix minus its last character, if there is one.
              when {
                tooManyCompletions -> it.withCompletionRestartedOnAnyPrefixChange()
                restartOn != null -> it.withCompletionRestartedOnPrefixChange(restartOn)
                else -> it
              }
            }
      }
  }

  /**
   * For a context that is not an XmlTag every ruleset counts as matching. For a tag, results are
   * memoised per ruleset in a concurrent map cached on the context, so repeated queries and name
   * groups do not re-run selector matching until the PSI changes.
   */
  private fun createRulesetMatcher(): (CssRuleset) -> Boolean {
    val tag = context as? XmlTag ?: return { true }
    val resolver = CssResolveManager.getInstance().newResolver
    resolver.setCollectingCompletionVariants(true)
    val matchCache = CachedValuesManager.getCachedValue(context) {
      Result.create(ConcurrentHashMap<CssRuleset, Boolean>(), PsiModificationTracker.MODIFICATION_COUNT)
    }
    return {
      matchCache.computeIfAbsent(it) {
        // A ruleset matches when any one of its selectors matches the tag under the resolver.
        it.selectors.any {
          it.isMatch(tag, resolver, null)
        }
      }
    }
  }

  /**
   * The iterator is given the input sequence and the value 2.
   */
  private fun Sequence<StylesheetOrStylesheetFile>.allDependentStyleSheetsSet(): Sequence<StylesheetOrStylesheetFile> =
    CssDependentStylesheetsSetIterator(this, 2).asSequence()

  /**
   * Represents one class name within one stylesheet, mapping each ruleset to its class
   * occurrences; plain selectors and ampersand selectors are held in separate maps.
   */
  private class CssRulesetSymbol(
    override val name: String,
    private val selectors: MultiMap<CssRuleset, CssClass>,
    private val ampSelectors: MultiMap<CssRuleset, CssClass>,
  ) : StandardCssSymbol(CSS_CLASSES, AllIcons.Xml.Css_class) {

    // Returns the class occurrences whose ruleset passes the matcher, with plain ones first in the
    // pair and ampersand ones second.
    fun match(matcher: (CssRuleset) -> Boolean): Pair<List<CssClass>, List<CssClass>> =
      Pair(
        selectors.entrySet().flatMap { entry ->
          if (matcher(entry.key)) entry.value else emptyList()
        },
        ampSelectors.entrySet().flatMap { entry ->
          if (matcher(entry.key)) entry.value else emptyList()
        })

    // The pointer holds this instance directly instead of recreating it from PSI.
    override fun createPointer(): Pointer<out StandardCssSymbol> =
      Pointer.hardPointer(this)
  }

  /**
   * Caches the class symbols of a single stylesheet; the data holder is either a stylesheet file
   * or a stylesheet element, and the subclasses from create supply the stylesheet.
   */
  abstract class CssStylesheetClassesScope<T: PsiElement>(dataHolder: T) : PolySymbolScopeWithCache<T, Unit>(dataHolder.project, dataHolder, Unit) {

    abstract val stylesheet: CssStylesheet

    override fun provides(kind: PolySymbolKind): Boolean =
      kind == CSS_CLASSES

    /**
     * Partial matching is offered only for a valid, indexed, non-injected file whose stub tree has
     * more than 500 stubs; otherwise the result is null. The value is cached on the data holder
     * and dropped on PSI or VFS structure changes.
     */
    override fun getPartialMatchingSupport(): PartialMatchingSupport? =
      CachedValuesManager.getCachedValue(dataHolder) {
        val psi = (dataHolder as? PsiFile ?: dataHolder.containingFile)?.let { psi ->
          val vFile = psi.virtualFile
          if (vFile != null
              && vFile !is VirtualFileWindow
              && vFile.isValid
              && isFileIndexed(project, vFile)) psi else null
        }?.let { psi ->
          if ((psi as? PsiFileImpl)?.stubTree?.spine?.stubCount ?: 0 > 500) psi else null
        }?.let { psi -> CssTagClassesPartialMatchingSupport(psi) }

        Result.create(psi, PsiModificationTracker.MODIFICATION_COUNT, VirtualFileManager.VFS_STRUCTURE_MODIFICATIONS)
      }

    override fun initialize(consumer: (PolySymbol) -> Unit, cacheDependencies: MutableSet<Any>) {
      // Ties the cached symbols to the stylesheet's file.
      cacheDependencies.add(stylesheet.containingFile)
      val targets = MultiMap<String, Pair<CssRuleset, CssClass>>()
      val ampersandSelectors = MultiMap<String, Pair<CssRuleset, CssClass>>()
      // Shared with each processRuleset call across all rulesets of this stylesheet.
      val processedRulesets = mutableSetOf<CssRuleset>()

      stylesheet.rulesetList
        .getRulesets(true)
        .forEach {
          it.processRuleset(processedRulesets, ampersandSelectors, targets)
        }

      // One symbol per plainly targeted name, which also carries any ampersand selectors under the
      // same name.
      targets.entrySet().forEach { (name, selectors) ->
        consumer(CssRulesetSymbol(name, selectors.group(), ampersandSelectors[name].group()))
      }

      // Names that appear only in ampersand selectors still get a symbol, with an empty plain map.
      ampersandSelectors.entrySet().forEach { (name, selectors) ->
        if (!targets.containsKey(name)) {
          consumer(CssRulesetSymbol(name, MultiMap.empty(), selectors.group()))
        }
      }
    }

    private class CssTagClassesPartialMatchingSupport(private val psiFile: PsiFile) : PartialMatchingSupport {

      override fun getCacheDependencies(): Collection<Any> =
        listOf(psiFile)

      /**
       * Looks up selector suffixes indexed under exactly this name, within this file only, and
       * processes each enclosing ruleset. Ampersand selectors come from the file-level helper, so
       * no ampersand map is passed to processRuleset.
       */
      override fun getMatchingSymbols(kind: PolySymbolKind, nameVariant: String): List<PolySymbol> {
        val ampersandSelectors = getAmpersandSelectorsForFile(psiFile)
        val targets = MultiMap.create<String, Pair<CssRuleset, CssClass>>()
        val processedRulesets = mutableSetOf<CssRuleset>()
        StubIndex.getInstance().processElements(CssClassIndex.KEY,
                                                nameVariant,
                                                psiFile.project,
                                                GlobalSearchScope.fileScope(psiFile),
                                                CssSelectorSuffix::class.java) { selectorSuffix ->
          val ruleset = PsiTreeUtil.getContextOfType(selectorSuffix, CssRuleset::class.java, true)
          // Suffixes without an enclosing ruleset are skipped; returning true keeps the index
          // traversal going.
          if (ruleset != null) {
            ruleset.processRuleset(processedRulesets, null, targets)
          }
          true
        }

        // A missing key in the MultiMap yields an empty collection, so a name found nowhere
        // returns an empty list.
        val selectors = targets[nameVariant]
        val ampSelectors = ampersandSelectors[nameVariant]
        return if (selectors.isEmpty() && ampSelectors.isEmpty())
          emptyList()
        else
          listOf(CssRulesetSymbol(nameVariant, selectors.group(), ampSelectors.group()))
      }

    }

    companion object {
      /**
       * Picks the subclass by variant; the file variant requires the file to have a stylesheet, or
       * the !! throws.
       */
      fun create(stylesheet: StylesheetOrStylesheetFile): CssStylesheetClassesScope<*> =
        when (stylesheet) {
          is StylesheetOrStylesheetFile.StylesheetFile -> object : CssStylesheetClassesScope<StylesheetFile>(stylesheet.file) {
            override val stylesheet: CssStylesheet
              get() = dataHolder.stylesheet!!
          }
          is StylesheetOrStylesheetFile.Stylesheet -> object : CssStylesheetClassesScope<CssStylesheet>(stylesheet.stylesheet) {
            override val stylesheet: CssStylesheet
              get() = dataHolder
          }
        }
    }

    /**
     * The pointer keeps only a smart pointer to the stylesheet and rebuilds the scope through
     * create, returning null once the stylesheet is gone.
     */
    override fun createPointer(): Pointer<out CssStylesheetClassesScope<T>> {
      val stylesheetPtr = stylesheet.createSmartPointer()
      return Pointer<CssStylesheetClassesScope<T>> {
        stylesheetPtr.dereference()?.let { create(StylesheetOrStylesheetFile.of(it)) as CssStylesheetClassesScope<T> }
      }
    }


  }

  /**
   * Two scopes are equal when their contexts are equal and their stylesheet lists are equal
   * element by element, in order.
   */
  override fun equals(other: Any?): Boolean =
    other === this
    || other is CssTagClassesScope
    && other.context == context
    && other.relatedStylesheets == relatedStylesheets

  /**
   * Combines the same two fields used by equals.
   */
  override fun hashCode(): Int {
    return 31 * context.hashCode() + relatedStylesheets.hashCode()
  }

  override fun createPointer(): Pointer<CssTagClassesScope> {
    val contextPtr = context.createSmartPointer()
    val relatedStylesheetsPtrs = relatedStylesheets.map { it.createSmartPointer() }
    return Pointer<CssTagClassesScope> {
      // If any related stylesheet can no longer be resolved, the whole pointer returns null rather
      // than a scope with fewer stylesheets.
      val stylesheets = relatedStylesheetsPtrs.map { it.dereference() ?: return@Pointer null }
      contextPtr.dereference()?.let { context -> CssTagClassesScope(context, stylesheets) }
    }
  }

  companion object {

    /**
     * The two branches use separate provider lambdas, so the results for true and false are cached
     * under different keys on the same file.
     */
    private fun collectRelatedStylesheetsCached(file: PsiFile, hasRelatedStylesheets: Boolean): List<StylesheetOrStylesheetFile> =
      if (hasRelatedStylesheets)
        CachedValuesManager.getCachedValue(file) {
          Result.create(collectRelatedStylesheets(file, true),
                        PsiModificationTracker.MODIFICATION_COUNT)
        }
      else CachedValuesManager.getCachedValue(
        file) {
        Result.create(collectRelatedStylesheets(file, false),
                      PsiModificationTracker.MODIFICATION_COUNT)
      }


    private fun collectRelatedStylesheets(file: PsiFile, hasRelatedStylesheets: Boolean): List<StylesheetOrStylesheetFile> {
      val resolver = CssResolveManager.getInstance().newResolver
      // Accepts every selector so that all related stylesheets are collected; all-CSS-files mode
      // is enabled only when the file is not an XmlFile.
      resolver.setSelectorMatcher { _, _, _ -> true }
      resolver.setResolvedAttrName(null)
      resolver.setCollectingCompletionVariants(true)
      resolver.setProcessAllCssFilesMode(file !is XmlFile)
      val stylesheets = mutableListOf<CssStylesheet>()
      (resolver as CssResolverImpl).collectAllRelatedStyleSheets(file, hasRelatedStylesheets) { sheet ->
        stylesheets.add(sheet)
      }
      // Each collected stylesheet is wrapped so it can be mixed with the explicitly related
      // stylesheet files.
      return stylesheets.map { StylesheetOrStylesheetFile.of(it) }
    }

  }

}
