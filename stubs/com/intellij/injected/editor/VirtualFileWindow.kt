// Stand-in for the host's injected-language file; nothing here implements it.
package com.intellij.injected.editor

interface VirtualFileWindow
