// The host's part: loads a folder as the project, finds the context tag and asks CssTagClassesScope for its classes.
package example

import com.intellij.openapi.project.Project
import com.intellij.polySymbols.PolySymbolQualifiedName
import com.intellij.polySymbols.css.CSS_CLASSES
import com.intellij.polySymbols.css.CssClassSymbol
import com.intellij.polySymbols.css.classes.CssTagClassesScope
import com.intellij.polySymbols.query.PolySymbolCodeCompletionQueryParams
import com.intellij.polySymbols.query.PolySymbolListSymbolsQueryParams
import com.intellij.polySymbols.query.PolySymbolNameMatchQueryParams
import com.intellij.polySymbols.query.PolySymbolQueryStack
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.xml.XmlFile
import java.nio.file.Path

/** Arguments: folder, page, CSS query for the tag, typed text, related `.css` files. */
fun main(args: Array<String>) {
  // The Project caches one PSI object per normalized path, so every later lookup of the same file
  // returns the same instance.
  val project = Project(Path.of(args[0]))
  // The page must be an .html or .htm file, otherwise findFile gives null and the cast throws;
  // first() throws when the query matches no tag.
  val tag = (project.findFile(args[1]) as XmlFile).select(args[2]).first()
  val typed = args.getOrElse(3) { "" }
  // Arguments from the fifth on are the related stylesheets, kept in order; each must name a .css
  // file for the cast to succeed.
  val scope = CssTagClassesScope(tag, args.drop(4).map { project.findFile(it) as StylesheetFile })
  val name = PolySymbolQualifiedName(CSS_CLASSES, typed)
  scope.getCodeCompletions(name, PolySymbolCodeCompletionQueryParams(), PolySymbolQueryStack()).forEach {
    // The any-change flag is tested first, so a restart prefix is printed only for items without
    // it.
    println("completion ${it.name}" + when {
      it.restartOnAnyPrefixChange -> ", restarts on any prefix change"
      it.restartOnPrefix != null -> ", restarts on '${it.restartOnPrefix}'"
      else -> ""
    })
  }
  println("listed: " + scope.getSymbols(CSS_CLASSES, PolySymbolListSymbolsQueryParams(), PolySymbolQueryStack()).joinToString { it.name })
  scope.getMatchingSymbols(name, PolySymbolNameMatchQueryParams(), PolySymbolQueryStack()).forEach { symbol ->
    (symbol as CssClassSymbol).selectors.forEach {
      println("'$typed' resolves to .${it.name} in ${project.root.relativize(it.containingFile.virtualFile!!.path)}")
    }
  }
}
