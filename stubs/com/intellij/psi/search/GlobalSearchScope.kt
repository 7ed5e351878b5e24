// Stand-in for the host's search scope: a list of files.
package com.intellij.psi.search

import com.intellij.psi.PsiFile

class GlobalSearchScope(val files: List<PsiFile>) {
  companion object {
    fun fileScope(file: PsiFile): GlobalSearchScope =
      GlobalSearchScope(listOf(file))
  }
}
