// Stand-in for the host's PSI: elements with a parent, in a file of a project.
package com.intellij.psi

import com.intellij.model.Pointer
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.stubs.StubElement

interface PsiElement {
  val parent: PsiElement?
  val containingFile: PsiFile
    get() = parent!!.containingFile
  val project: Project
    get() = containingFile.project
}

interface PsiFile : PsiElement {
  val virtualFile: VirtualFile?
  override val containingFile: PsiFile
    get() = this
}

// This PSI never changes, so a pointer holds its element.
fun <T : PsiElement> T.createSmartPointer(): Pointer<T> =
  Pointer.hardPointer(this)

interface StubBuilder {
  fun buildStubTree(file: PsiFile): StubElement
}
