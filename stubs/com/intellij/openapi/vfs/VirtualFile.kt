// Stand-in for the host's virtual file system: a file on disk.
package com.intellij.openapi.vfs

import java.nio.file.Files
import java.nio.file.Path

open class VirtualFile(val path: Path) {
  val isValid: Boolean
    get() = Files.exists(path)
}

object VirtualFileManager {
  val VFS_STRUCTURE_MODIFICATIONS = Any()
}
