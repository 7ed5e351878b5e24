// Stand-in for the host's CSS language PSI: a small parser of CSS text with nesting, and selector matching.
package com.intellij.psi.css

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.css.impl.CssElementTypes
import com.intellij.psi.css.impl.CssRulesetImpl
import com.intellij.psi.css.impl.stubs.CssPseudoSelectorStub
import com.intellij.psi.css.impl.stubs.CssSelectorStub
import com.intellij.psi.css.impl.stubs.CssSimpleSelectorStub
import com.intellij.psi.css.impl.stubs.CssStubDefinition
import com.intellij.psi.css.impl.stubs.base.CssNamedStub
import com.intellij.psi.css.resolve.CssResolver
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.stubs.StubElement
import com.intellij.psi.stubs.StubTree
import com.intellij.psi.xml.XmlTag
import java.nio.file.Files

class StylesheetFile(project: Project, virtualFile: VirtualFile) : PsiFileImpl(project, virtualFile), StubElement {

  /**
   * Parsed once, lazily, from the file on disk and never reparsed; the platform's PSI follows
   * edits to the file.
   */
  val stylesheet: CssStylesheet? by lazy { CssStylesheet(this, Files.readString(virtualFile.path)) }

  override val stubTree: StubTree? by lazy { StubTree(CssStubDefinition().getBuilder().buildStubTree(this)) }

  override val childrenStubs: List<StubElement>
    get() = listOfNotNull(stylesheet)
}

/** A `.css` file's stylesheet, or a `<style>` block's (then its parent is the tag). */
class CssStylesheet(override val parent: PsiElement, text: String) : PsiElement, StubElement {

  private val rulesets = mutableListOf<CssRulesetImpl>()
  private val imports = mutableListOf<String>()

  init {
    // The small CssParser below does the parsing instead of the platform's CSS parser: comments
    // are removed by pattern and declarations skipped, so rulesets keep selectors only.
    CssParser(text).block(this, rulesets, imports)
  }

  val rulesetList = CssRulesetList(rulesets)

  /** The `.css` files that this stylesheet `@import`s, relative to its file. */
  val importedFiles: List<StylesheetFile> by lazy { imports.mapNotNull { containingFile.findStylesheetFile(it) } }

  override val childrenStubs: List<StubElement>
    get() = rulesets
}

fun PsiFile.findStylesheetFile(href: String): StylesheetFile? =
  virtualFile?.path?.resolveSibling(href)?.let { project.findFile(it.toString()) } as? StylesheetFile

class CssRulesetList(private val rulesets: List<CssRuleset>) {
  /** With nested ones: every ruleset at any depth, in source order. */
  fun getRulesets(includeNested: Boolean): List<CssRuleset> =
    if (includeNested) rulesets.flatMap { listOf(it) + CssRulesetList(it.nestedRulesets).getRulesets(true) } else rulesets
}

interface CssRuleset : PsiElement {
  val selectors: List<CssSelector>
  val nestedRulesets: List<CssRuleset>
}

class CssSelector(override val parent: PsiElement) : PsiElement, CssSelectorStub {

  val simpleSelectors = mutableListOf<CssSimpleSelector>()

  override val childrenStubs: List<StubElement>
    get() = simpleSelectors

  override val isAmpersandSelector: Boolean
    get() = simpleSelectors.any { it.ampersand }

  fun processAmpersandEvaluatedSelectors(processor: (CssSelectorStub) -> Boolean): Boolean =
    evaluated().all(processor)

  fun isMatch(tag: XmlTag, resolver: CssResolver, context: Any?): Boolean =
    resolver.matcher?.invoke(this, tag, context)
    ?: evaluated().any { it.matches(it.simpleSelectors.lastIndex, tag, resolver.completion) }

  /**
   * This selector with each `&` replaced by an evaluated selector of the enclosing ruleset, or, without `&`,
   * as a descendant of it. The original suffixes are kept.
   */
  private fun evaluated(): List<CssSelector> =
    (parent.parent as? CssRuleset)?.selectors?.flatMap { it.evaluated() }?.map { nestedIn(it) } ?: listOf(this)

  private fun nestedIn(outer: CssSelector): CssSelector =
    CssSelector(parent).also { result ->
      result.simpleSelectors += if (!isAmpersandSelector) outer.simpleSelectors + simpleSelectors
      else simpleSelectors.flatMap { simple ->
        if (!simple.ampersand) listOf(simple)
        else outer.simpleSelectors.mapIndexed { i, o ->
          val last = i == outer.simpleSelectors.lastIndex
          CssSimpleSelector(result, if (i == 0) simple.combinator else o.combinator,
                            if (last) simple.elementName ?: o.elementName else o.elementName)
            .also { it.selectorSuffixes += o.selectorSuffixes + if (last) simple.selectorSuffixes else emptyList() }
        }
      }
    }

  /** Right to left: the compound at [index] against [tag], the ones before it against its ancestors or siblings. */
  internal fun matches(index: Int, tag: XmlTag, choosing: Boolean): Boolean =
    simpleSelectors.getOrNull(index)?.takeIf { it.matches(tag, choosing) }?.let { simple ->
      index == 0 || when (simple.combinator) {
        '>' -> tag.parentTag?.let { matches(index - 1, it, false) } == true
        '+' -> tag.previousSiblings.firstOrNull()?.let { matches(index - 1, it, false) } == true
        '~' -> tag.previousSiblings.any { matches(index - 1, it, false) }
        else -> generateSequence(tag.parentTag) { it.parentTag }.any { matches(index - 1, it, false) }
      }
    } == true
}

/** A compound selector, after the combinator that joins it to the one before. */
class CssSimpleSelector(
  override val parent: PsiElement,
  val combinator: Char,
  var elementName: String? = null,
  var ampersand: Boolean = false,
) : PsiElement, CssSimpleSelectorStub {

  val selectorSuffixes = mutableListOf<CssSelectorSuffix>()

  override val childrenStubs: List<StubElement>
    get() = selectorSuffixes

  // While choosing a class for the tag itself, its classes don't restrict.
  internal fun matches(tag: XmlTag, choosing: Boolean): Boolean =
    (elementName == null || elementName == "*" || elementName.equals(tag.name, true))
    && selectorSuffixes.all { it.matches(tag, choosing) }
}

open class CssSelectorSuffix(
  override val parent: PsiElement,
  override val elementType: String,
  override val name: String,
  val value: String? = null,
) : PsiElement, CssNamedStub {

  override val childrenStubs: List<StubElement>
    get() = emptyList()

  internal open fun matches(tag: XmlTag, choosing: Boolean): Boolean =
    when (elementType) {
      CssElementTypes.CSS_CLASS -> choosing || name in tag.getAttributeValue("class").orEmpty().split(Regex("\\s+"))
      CssElementTypes.CSS_ID -> tag.getAttributeValue("id") == name
      // Only presence and an exact value are compared; CSS attribute selectors also define
      // operators such as ^= and *=, which this stub doesn't evaluate.
      CssElementTypes.CSS_ATTRIBUTE -> tag.getAttributeValue(name)?.let { value == null || it == value } == true
      else -> true
    }
}

class CssClass(parent: PsiElement, name: String) : CssSelectorSuffix(parent, CssElementTypes.CSS_CLASS, name)

class CssPseudoSelector(parent: PsiElement, elementType: String, name: String)
  : CssSelectorSuffix(parent, elementType, name), CssPseudoSelectorStub {

  val expressionSelectors = mutableListOf<CssSelector>()

  override val expressionSelectorStubs: List<CssSelectorStub>
    get() = expressionSelectors

  override val childrenStubs: List<StubElement>
    get() = expressionSelectors

  // Only `:not(…)` restricts, and the classes inside it count.
  override fun matches(tag: XmlTag, choosing: Boolean): Boolean =
    name != "not" || expressionSelectors.none { it.matches(it.simpleSelectors.lastIndex, tag, false) }
}

private class CssParser(text: String) {

  private val text = text.replace(Regex("/\\*.*?\\*/", RegexOption.DOT_MATCHES_ALL), " ")
  private var pos = 0

  /** Rulesets up to the closing brace; at-rule blocks that hold rules are entered, declarations skipped. */
  fun block(parent: PsiElement, rulesets: MutableList<CssRulesetImpl>, imports: MutableList<String>) {
    while (true) {
      val start = pos
      pos = scan(text, pos, "{;}")
      val prelude = text.substring(start, pos).trim()
      when (text.getOrNull(pos++)) {
        null, '}' -> return
        ';' -> IMPORT.find(prelude)?.let { imports += it.groupValues[1] }
        '{' -> when {
          prelude.matches(Regex("@(media|supports|layer|container)\\b.*")) -> block(parent, rulesets, imports)
          prelude.startsWith("@") -> block(parent, mutableListOf(), mutableListOf())
          else -> rulesets += CssRulesetImpl(parent).also {
            it.selectors += selectorList(prelude, it)
            block(it, it.nestedRulesets, imports)
          }
        }
      }
    }
  }

  private fun selectorList(list: String, parent: PsiElement): List<CssSelector> =
    generateSequence(0) { scan(list, it, ",") + 1 }.takeWhile { it <= list.length }
      .map { selector(list.substring(it, scan(list, it, ",")), parent) }
      .toList()

  private fun selector(text: String, parent: PsiElement): CssSelector =
    CssSelector(parent).also { selector ->
      var i = 0
      var combinator = ' '
      while (i < text.length) {
        when (val c = text[i]) {
          ' ', '\t', '\n', '\r' -> i++
          '>', '+', '~' -> { combinator = c; i++ }
          else -> {
            val simple = CssSimpleSelector(selector, combinator)
            i = compound(text, i, simple)
            selector.simpleSelectors += simple
            combinator = ' '
          }
        }
      }
    }

  private fun compound(text: String, start: Int, simple: CssSimpleSelector): Int {
    var i = start
    while (i < text.length && text[i] !in " \t\n\r>+~") {
      val c = text[i]
      val name = ident(text, if (c == ':' && text.getOrNull(i + 1) == ':') i + 2 else if (c in ".#:") i + 1 else i)
      when (c) {
        '&' -> { simple.ampersand = true; i++ }
        '.' -> { simple.selectorSuffixes += CssClass(simple, name); i += 1 + name.length }
        '#' -> { simple.selectorSuffixes += CssSelectorSuffix(simple, CssElementTypes.CSS_ID, name); i += 1 + name.length }
        '[' -> {
          val end = scan(text, i + 1, "]")
          val parts = text.substring(i + 1, end).split("=", limit = 2)
          simple.selectorSuffixes += CssSelectorSuffix(simple, CssElementTypes.CSS_ATTRIBUTE, parts[0].trim(),
                                                      parts.getOrNull(1)?.trim()?.removeSurrounding("\"")?.removeSurrounding("'"))
          i = end + 1
        }
        ':' -> {
          val element = text.getOrNull(i + 1) == ':'
          val pseudo = CssPseudoSelector(simple, if (element) CssElementTypes.CSS_PSEUDO_ELEMENT else CssElementTypes.CSS_PSEUDO_CLASS, name)
          i += (if (element) 2 else 1) + name.length
          if (text.getOrNull(i) == '(') {
            val end = scan(text, i + 1, ")")
            pseudo.expressionSelectors += selectorList(text.substring(i + 1, end), pseudo)
            i = end + 1
          }
          simple.selectorSuffixes += pseudo
        }
        else -> name.ifEmpty { c.toString() }.let { simple.elementName = it; i += it.length }
      }
    }
    return i
  }

  private fun ident(text: String, start: Int): String =
    text.drop(start).takeWhile { it.isLetterOrDigit() || it == '-' || it == '_' }

  companion object {
    private val IMPORT = Regex("""^@import\s+(?:url\()?\s*["']?([^"')\s;]+)""")

    /** The first of [stops] at or after [from], outside brackets and strings; the length when there is none. */
    fun scan(text: String, from: Int, stops: String): Int {
      var depth = 0
      var quote: Char? = null
      var i = from
      while (i < text.length) {
        val c = text[i]
        when {
          quote != null -> if (c == quote) quote = null
          c == '"' || c == '\'' -> quote = c
          depth == 0 && c in stops -> return i
          c in "([" -> depth++
          c in ")]" -> depth--
        }
        i++
      }
      return text.length
    }
  }
}
