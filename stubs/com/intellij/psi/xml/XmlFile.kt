// Stand-in for the host's XML/HTML PSI, over jsoup: one XmlTag instance an element.
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.nio.file.Files
import java.util.IdentityHashMap

class XmlFile(override val project: Project, override val virtualFile: VirtualFile) : PsiFile {

  private val document = Jsoup.parse(Files.readString(virtualFile.path))
  private val tags = IdentityHashMap<Element, XmlTag>()

  /**
   * Always null here; the host gives the file's directory.
   */
  override val parent: PsiElement?
    get() = null

  internal fun tag(element: Element): XmlTag =
    tags.getOrPut(element) { XmlTag(this, element) }

  /** The tags that a CSS query finds, in document order. */
  fun select(query: String): List<XmlTag> =
    document.select(query).map(::tag)
}

class XmlTag internal constructor(private val file: XmlFile, private val element: Element) : PsiElement {

  val name: String
    get() = element.tagName()

  /** The text inside the tag, as a `<style>` holds it. */
  val text: String
    get() = element.data()

  val parentTag: XmlTag?
    get() = element.parent()?.takeIf { it !is Document }?.let(file::tag)

  val previousSiblings: List<XmlTag>
    get() = generateSequence(element.previousElementSibling()) { it.previousElementSibling() }.map(file::tag).toList()

  override val parent: PsiElement
    get() = parentTag ?: file

  fun getAttributeValue(name: String): String? =
    if (element.hasAttr(name)) element.attr(name) else null
}
