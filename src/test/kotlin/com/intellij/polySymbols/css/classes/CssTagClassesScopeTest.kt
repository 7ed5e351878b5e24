/*
 * Runs CssTagClassesScope and its per-stylesheet scope against real files written to a temporary
 * folder, checking completion, resolution, listing, equality and pointer round trips. Each test
 * writes an index.html page, whose head may link stylesheets or hold style blocks, plus any .css
 * files, and picks a tag by CSS query as context. resolved renders each target as an optional &
 * for an ampersand selector, the class name, @ and the file name.
 */
package com.intellij.polySymbols.css.classes

import com.intellij.openapi.project.Project
import com.intellij.polySymbols.PolySymbolKind
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.css.CSS_CLASSES
import com.intellij.polySymbols.css.CssClassSymbol
import com.intellij.polySymbols.css.classes.CssTagClassesScope.CssStylesheetClassesScope
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.polySymbols.query.PolySymbolScope
import com.intellij.psi.PsiElement
import com.intellij.psi.css.CssSelector
import com.intellij.psi.css.CssStylesheet
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.css.resolve.CssResolveManager
import com.intellij.psi.css.resolve.impl.CssResolverImpl
import com.intellij.psi.util.PsiTreeUtil
import com.intellij.psi.xml.XmlFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

class CssTagClassesScopeTest {

  @TempDir
  lateinit var folder: Path

  /**
   * Every file is written before the Project is returned, since the stub caches each path's first
   * lookup, a missing file's null included.
   */
  private fun project(vararg files: Pair<String, String>): Project =
    Project(folder).also { project ->
      files.forEach { (path, text) -> project.root.resolve(path).apply { parent.createDirectories() }.writeText(text) }
    }

  private fun page(body: String, head: String = "") =
    "index.html" to "<html><head>$head</head><body>$body</body></html>"

  private val Project.page get() = findFile("index.html") as XmlFile

  private fun Project.tag(query: String) = page.select(query).first()

  private fun Project.css(path: String) = findFile(path) as StylesheetFile

  /**
   * first() throws if the resolver collects nothing; the pages of the tests calling this hold one
   * style block and link no stylesheet.
   */
  private fun Project.styleBlock(): CssStylesheet =
    mutableListOf<CssStylesheet>().also { sheets ->
      (CssResolveManager.getInstance().newResolver as CssResolverImpl).collectAllRelatedStyleSheets(page, false) { sheets += it }
    }.first()

  private fun scope(context: PsiElement, vararg related: StylesheetFile) = CssTagClassesScope(context, related.toList())

  private fun PolySymbolScope.complete(typed: String, kind: PolySymbolKind = CSS_CLASSES) =
    getCodeCompletions(PolySymbolQualifiedName(kind, typed), PolySymbolCodeCompletionQueryParams(), PolySymbolQueryStack())

  private fun PolySymbolScope.list() =
    getSymbols(CSS_CLASSES, PolySymbolListSymbolsQueryParams(), PolySymbolQueryStack()).map { it.name }.toSet()

  private fun PolySymbolScope.resolve(name: String) =
    getMatchingSymbols(PolySymbolQualifiedName(CSS_CLASSES, name), PolySymbolNameMatchQueryParams(), PolySymbolQueryStack())
      .map { it as CssClassSymbol }

  private fun PolySymbolScope.resolved(name: String) =
    resolve(name).flatMap { it.selectors }.map {
      // Strict lookup skips the class itself and finds the selector around it; the !! assumes
      // every target class sits in one.
      val ampersand = PsiTreeUtil.getContextOfType(it, CssSelector::class.java, true)!!.isAmpersandSelector
      "${if (ampersand) "&" else ""}${it.name}@${it.containingFile.virtualFile!!.path.fileName}"
    }

  @Test
  fun `completion offers matching classes by prefix and restarts on a shorter prefix`() {
    // For a button in div.box: btn is defined twice, Btn-x differs in case, div.btn-div needs a
    // div, .box > .btn-child needs a .box parent, which this div is, .other .btn-no needs an
    // .other ancestor, which none is, and card lacks the prefix; the first three are expected,
    // once each, in source order.
    val project = project(page("<div class='box'><button></button></div>", "<link rel='stylesheet' href='s.css'>"),
                          "s.css" to ".btn {} .btn {} .Btn-x {} div.btn-div {} .box > .btn-child {} .other .btn-no {} .card {}")
    val scope = scope(project.tag("button"))
    val items = scope.complete("bt")
    assertEquals(listOf("btn", "Btn-x", "btn-child"), items.map { it.name })
    // Typed bt is expected to restart at b, one character shorter, while empty typed text sets no
    // restart prefix.
    assertEquals(setOf("b"), items.map { it.restartOnPrefix }.toSet())
    assertEquals(setOf(null), scope.complete("").map { it.restartOnPrefix }.toSet())
    assertEquals(emptyList<Any>(), scope.complete("bt", PolySymbolKind("css", "properties")))
  }

  @Test
  fun `resolution prefers direct selectors over ampersand ones`() {
    // on is defined both directly and as &.on inside .card, and only the direct one is expected;
    // only exists solely as &.only, so that one is returned.
    val project = project(page("<p></p>", "<style>.card { &.on {} &.only {} } .on {}</style>"))
    val scope = scope(project.tag("p"))
    assertEquals(listOf("on@index.html"), scope.resolved("on"))
    assertEquals(listOf("&only@index.html"), scope.resolved("only"))
    assertEquals(emptyList<Any>(), scope.resolve("none"))
  }

  @Test
  fun `listing keeps matching classes for a tag and every class elsewhere`() {
    val project = project(page("<p></p>", "<style>.a {} div.b {} p.c {}</style>"))
    // A p tag leaves out div.b; with the whole page as context all three are expected.
    assertEquals(setOf("a", "c"), scope(project.tag("p")).list())
    assertEquals(setOf("a", "b", "c"), scope(project.page).list())
  }

  @Test
  fun `scopes compare on context and related list, and pointers give equal scopes`() {
    val project = project(page("<p></p>", "<style>.s {}</style>"), "a.css" to ".a {}", "b.css" to ".b {}")
    val (a, b) = project.css("a.css") to project.css("b.css")
    val scope = scope(project.tag("p"), a, b)
    assertEquals(scope, scope(project.tag("p"), a, b))
    // Reversing the related files gives an unequal scope, so their order is part of equality.
    assertNotEquals(scope, scope(project.tag("p"), b, a))
    assertEquals(scope, scope.createPointer().dereference())
    // Through the pointer, the page's style block adds s to a.css and b.css, though neither is
    // linked from the page.
    assertEquals(setOf("s", "a", "b"), scope.createPointer().dereference()!!.list())
    // a.css's stylesheet maps to the file form and the style block to the embedded form, so both
    // cases of the key type are round-tripped.
    for (sheet in listOf(a.stylesheet!!, project.styleBlock())) {
      val sheetScope = CssStylesheetClassesScope.create(StylesheetOrStylesheetFile.of(sheet))
      assertEquals(sheetScope, sheetScope.createPointer().dereference())
    }
  }

  @Test
  fun `one stylesheet lists nested, ampersand, pseudo argument and media classes`() {
    // The same text as a file and as a style block must give the same six names.
    val css = ".card { &.on {} .title {} } :not(.x) {} ::slotted(.y) {} @media print { .m {} }"
    val project = project(page("", "<style>$css</style>"), "s.css" to css)
    val expected = setOf("card", "on", "title", "x", "y", "m")
    assertEquals(expected, CssStylesheetClassesScope.create(StylesheetOrStylesheetFile.of(project.css("s.css"))).list())
    assertEquals(expected, CssStylesheetClassesScope.create(StylesheetOrStylesheetFile.of(project.styleBlock())).list())
  }

  @Test
  fun `a large css file resolves through the indexes as a small one does`() {
    val css = ".card { &.on {} } .on {} :not(.x) {}"
    // 151 filler rulesets, .f0 to .f150, precede the shared text; cutting at @ drops the differing
    // file names so only names and & marks are compared.
    val project = project(page("<p></p><i></i>"), "big.css" to (0..150).joinToString(" ") { ".f$it {}" } + css,
                          "small.css" to css)
    val (big, small) = scope(project.tag("p"), project.css("big.css")) to scope(project.tag("i"), project.css("small.css"))
    for (name in listOf("on", "card", "x"))
      assertEquals(small.resolved(name).map { it.substringBefore("@") }, big.resolved(name).map { it.substringBefore("@") })
  }

  @Test
  fun `over 1000 names restart on any change, and a name gathers about 3 selectors`() {
    // 1001 names, c0 to c1000, plus four style blocks each defining .btn: c items should restart
    // on any change, and the single btn item should carry three selectors, not four.
    val project = project(page("<p></p>", "<style>" + (0..1000).joinToString(" ") { ".c$it {}" } + "</style>" +
                                          "<style>.btn {}</style>".repeat(4)))
    val scope = scope(project.tag("p"))
    assertEquals(setOf(true), scope.complete("c").map { it.restartOnAnyPrefixChange }.toSet())
    assertEquals(3, (scope.complete("btn").single().symbol as CssClassSymbol).selectors.size)
  }

  @Test
  fun `imports are followed two levels deep, each stylesheet once`() {
    // The chain runs a.css to b.css to c.css to d.css; from a.css, b.css is one level down and
    // c.css two, so d.css, at three, is left out, and b.css, both linked and imported, resolves
    // once.
    val project = project(page("<p></p>", "<link rel='stylesheet' href='a.css'><link rel='stylesheet' href='b.css'>"),
                          "a.css" to "@import 'b.css'; .a {}", "b.css" to "@import url(c.css); .b {}",
                          "c.css" to "@import \"d.css\"; .c {}", "d.css" to ".d {}")
    val scope = scope(project.tag("p"))
    assertEquals(setOf("a", "b", "c"), scope.list())
    assertEquals(listOf("b@b.css"), scope.resolved("b"))
  }
}
