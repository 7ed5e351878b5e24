// Stand-in for the host's stubs: here the PSI elements are their own stubs.
package com.intellij.psi.stubs

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.StubBuilder
import com.intellij.psi.impl.source.PsiFileImpl
import com.intellij.psi.search.GlobalSearchScope

interface StubElement {
  val psi: PsiElement
    get() = this as PsiElement
  val childrenStubs: List<StubElement>
}

interface LanguageStubDefinition {
  val stubVersion: Int
  fun getBuilder(): StubBuilder
}

// The file is the root of its stub tree.
open class DefaultStubBuilder : StubBuilder {
  override fun buildStubTree(file: PsiFile): StubElement =
    file as StubElement
}

class StubTree(root: StubElement) {
  val spine = StubSpine(root.withDescendants())

  private fun StubElement.withDescendants(): List<StubElement> =
    listOf(this) + childrenStubs.flatMap { it.withDescendants() }
}

class StubSpine(val stubs: List<StubElement>) {
  val stubCount: Int
    get() = stubs.size
}

// An index key: the key a stub is indexed under, if any.
class StubIndexKey<K, P : PsiElement>(val keyOf: (StubElement) -> K?)

object StubIndex {
  fun getInstance(): StubIndex =
    this

  fun <K, P> processElements(key: StubIndexKey<K, *>, value: K, project: Project, scope: GlobalSearchScope,
                             requiredClass: Class<P>, processor: (P) -> Boolean): Boolean =
    scope.files.all { file ->
      (file as? PsiFileImpl)?.stubTree?.spine?.stubs.orEmpty()
        .filter { key.keyOf(it) == value }
        .map { it.psi }
        .filterIsInstance(requiredClass)
        .all(processor)
    }
}
