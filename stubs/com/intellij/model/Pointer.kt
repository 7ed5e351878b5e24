// Stand-in for the host's model pointer.
package com.intellij.model

fun interface Pointer<T> {
  fun dereference(): T?

  companion object {
    fun <T> hardPointer(value: T): Pointer<T> =
      Pointer { value }
  }
}
