// Stand-in for the host's small list.
package com.intellij.util

class SmartList<T> : ArrayList<T>()
