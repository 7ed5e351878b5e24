/*
 * Collects CSS class selectors from rulesets into maps keyed by class name, where each entry pairs
 * the class with the ruleset that owns it. processRuleset walks each selector of a ruleset. It
 * reads the stub tree when one is loaded and the PSI otherwise. Ampersand selectors are first
 * expanded, and their classes go into the ampersand map, while plain selectors go into targets.
 * Classes inside pseudo-class or pseudo-element arguments go to targets in both
 * buildClassSelectors overloads. getAmpersandSelectorsForFile runs this over a file's indexed
 * ampersand selectors with null targets, and the shared processed set stops any ruleset from being
 * handled twice.
 */
package com.intellij.polySymbols.css.classes

import com.intellij.psi.PsiFile
import com.intellij.psi.css.CssClass
import com.intellij.psi.css.CssPseudoSelector
import com.intellij.psi.css.CssRuleset
import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.impl.CssElementTypes
import com.intellij.psi.css.impl.CssRulesetImpl
import com.intellij.psi.css.impl.stubs.CssPseudoSelectorStub
import com.intellij.psi.css.impl.stubs.CssSelectorStub
import com.intellij.psi.css.impl.stubs.CssSimpleSelectorStub
import com.intellij.psi.css.impl.stubs.base.CssNamedStub
import com.intellij.psi.css.impl.stubs.index.CssAmpersandSelectorIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.stubs.StubIndex
import com.intellij.psi.util.CachedValueProvider
import com.intellij.psi.util.CachedValuesManager
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.util.containers.MultiMap

/**
 * Regroups the pairs by ruleset, so a ruleset that appears several times collects all its classes
 * in input order.
 */
internal fun Collection<Pair<CssRuleset, CssClass>>.group(): MultiMap<CssRuleset, CssClass> {
  val map = MultiMap.create<CssRuleset, CssClass>()
  forEach { (key, value) -> map.putValue(key, value) }
  return map
}

// Classes from ampersand (nested) selectors of the file, cached per file.
internal fun getAmpersandSelectorsForFile(containingFile: PsiFile): MultiMap<String, Pair<CssRuleset, CssClass>> {
  return CachedValuesManager.getCachedValue(containingFile) {
    val ampersandSelectors = MultiMap.create<String, Pair<CssRuleset, CssClass>>()
    // One set is shared by every index hit, so a ruleset with several ampersand selectors is
    // processed only once.
    val processedRulesets = LinkedHashSet<CssRuleset>()
    StubIndex.getInstance().processElements(CssAmpersandSelectorIndex.KEY, CssAmpersandSelectorIndex.VALUE,
                                            containingFile.project,
                                            GlobalSearchScope.fileScope(containingFile), CssSelector::class.java) { selector ->
      PsiTreeUtil.getContextOfType(selector, CssRuleset::class.java, true)?.let {
        it.processRuleset(processedRulesets, ampersandSelectors, null)
      }
      // Returning true keeps the index walk going through every match.
      return@processElements true
    }
    // The result depends on the file, so it is recomputed after the file changes.
    CachedValueProvider.Result.create(ampersandSelectors, containingFile)
  }
}

internal fun CssRuleset.processRuleset(
  processedRulesets: MutableSet<CssRuleset>,
  ampersandSelectors: MultiMap<String, Pair<CssRuleset, CssClass>>?,
  targets: MultiMap<String, Pair<CssRuleset, CssClass>>?,
) {
  val cssRuleset = this
  // add returns false for a ruleset already in the set, which ends the call before any map is
  // touched.
  if (!processedRulesets.add(cssRuleset)) return
  // Prefer the stub tree when it is available to avoid loading the AST
  val stub = (cssRuleset as? CssRulesetImpl)?.greenStub
  if (stub != null) {
    stub.selectorStubs.forEach { selectorStub ->
      if (selectorStub.isAmpersandSelector) {
        // A null ampersand map skips ampersand selectors entirely, just as a null targets map
        // skips plain selectors below.
        ampersandSelectors?.let {
          (selectorStub.psi as CssSelector).processAmpersandEvaluatedSelectors { evaluatedStub ->
            buildClassSelectors(cssRuleset, evaluatedStub, it, targets)
          }
        }
      } else {
        targets?.let {
          // Plain selectors use targets both as the main map and as the map for pseudo-selector
          // arguments.
          buildClassSelectors(cssRuleset, selectorStub, it, targets)
        }
      }
    }
  }
  else {
    cssRuleset.selectors.forEach { selector ->
      if (selector.isAmpersandSelector) {
        ampersandSelectors?.let {
          selector.processAmpersandEvaluatedSelectors { evaluatedStub ->
            buildClassSelectors(cssRuleset, evaluatedStub, it, targets)
          }
        }
      } else {
        targets?.let {
          buildClassSelectors(cssRuleset, selector, it, targets)
        }
      }
    }
  }
}

private fun buildClassSelectors(
  ruleset: CssRuleset,
  selectorStub: CssSelectorStub,
  map: MultiMap<String, Pair<CssRuleset, CssClass>>,
  targets: MultiMap<String, Pair<CssRuleset, CssClass>>?,
): Boolean {
  // Only simple-selector children are scanned; other child stubs are skipped.
  selectorStub.childrenStubs.forEach { simpleStub ->
    if (simpleStub !is CssSimpleSelectorStub) return@forEach
    simpleStub.childrenStubs.forEach selector@{ stub ->
      if (stub !is CssNamedStub) return@selector
      when (stub.elementType) {
        CssElementTypes.CSS_CLASS -> {
          (stub.psi as? CssClass)?.let {
            // MultiMap keeps every pair, so the same class name used in two rulesets yields two
            // entries under one key.
            map.putValue(stub.name, Pair(ruleset, it))
          }
        }
        CssElementTypes.CSS_PSEUDO_CLASS, CssElementTypes.CSS_PSEUDO_ELEMENT -> {
          if (targets != null) (stub as? CssPseudoSelectorStub)?.expressionSelectorStubs?.forEach {
            // Classes inside pseudo-selector arguments go to targets, not map; passing targets twice
            // keeps nested arguments there too.
            buildClassSelectors(ruleset, it, targets, targets)
          }
        }
      }
    }
  }
  return true
}

private fun buildClassSelectors(
  ruleset: CssRuleset,
  selector: CssSelector,
  map: MultiMap<String, Pair<CssRuleset, CssClass>>,
  targets: MultiMap<String, Pair<CssRuleset, CssClass>>?,
): Boolean {
  // The PSI path matches the stub overload: class suffixes go to map, and pseudo-selector
  // arguments recurse into targets only when targets is non-null.
  selector.simpleSelectors.forEach {
    it.selectorSuffixes.forEach {
      if (it is CssClass) {
        map.putValue(it.name, Pair(ruleset, it))
      }
      else if (it is CssPseudoSelector) {
        targets?.let { targets ->
          it.expressionSelectors.forEach {
            buildClassSelectors(ruleset, it, targets, targets)
          }
        }
      }
    }
  }
  return true
}
