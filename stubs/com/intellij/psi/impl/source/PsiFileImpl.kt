// Stand-in for the host's PSI file base, with its stub tree.
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.stubs.StubTree

abstract class PsiFileImpl(
  override val project: Project,
  override val virtualFile: VirtualFile?,
) : PsiFile {
  /**
   * Always null; the host gives the directory.
   */
  override val parent: PsiElement?
    get() = null

  open val stubTree: StubTree?
    get() = null
}
