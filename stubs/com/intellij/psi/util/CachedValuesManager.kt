// Stand-in for the host's cached values: this PSI never changes, so values stay.
package com.intellij.psi.util

import com.intellij.psi.PsiElement

fun interface CachedValueProvider<T> {
  fun compute(): Result<T>

  class Result<T>(val value: T) {
    companion object {
      /**
       * Dependencies are ignored; the host recomputes once they change.
       */
      fun <T> create(value: T, vararg dependencies: Any): Result<T> =
        Result(value)
    }
  }
}

// One value per holder and per provider's class: each lambda in the source has a class of its own.
object CachedValuesManager {
  private val values = HashMap<Pair<PsiElement, Class<*>>, Any?>()

  @Suppress("UNCHECKED_CAST")
  fun <T> getCachedValue(holder: PsiElement, provider: CachedValueProvider<T>): T =
    values.getOrPut(holder to provider.javaClass) { provider.compute().value } as T
}

object PsiModificationTracker {
  val MODIFICATION_COUNT = Any()
}

object PsiTreeUtil {
  fun <T : PsiElement> getContextOfType(element: PsiElement?, type: Class<T>, strict: Boolean): T? =
    generateSequence(if (strict) element?.parent else element) { it.parent }
      .filterIsInstance(type)
      .firstOrNull()
}
