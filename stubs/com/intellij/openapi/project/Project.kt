// Stand-in for the host's project: the files under one folder, one PSI instance a path.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.css.StylesheetFile
import com.intellij.psi.xml.XmlFile
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.streams.toList

/**
 * The platform's Project is an interface supplied by the host; this stub is a class over one
 * folder.
 */
class Project(root: Path) {

  val root: Path = root.toAbsolutePath().normalize()

  private val files = HashMap<Path, PsiFile?>()

  fun findFile(path: String): PsiFile? =
    root.resolve(path).normalize().let { path ->
      files.getOrPut(path) {
        when {
          !Files.isRegularFile(path) -> null
          path.extension == "css" -> StylesheetFile(this, VirtualFile(path))
          path.extension in setOf("html", "htm") -> XmlFile(this, VirtualFile(path))
          else -> null
        }
      }
    }

  val cssFiles: List<StylesheetFile>
    get() = Files.walk(root).use { it.filter { it.extension == "css" }.sorted().toList() }
      .mapNotNull { findFile(it.toString()) as? StylesheetFile }
}
