// Stand-in for the host's named CSS stub.
package com.intellij.psi.css.impl.stubs.base

import com.intellij.psi.stubs.StubElement

interface CssNamedStub : StubElement {
  val name: String
  val elementType: String
}
