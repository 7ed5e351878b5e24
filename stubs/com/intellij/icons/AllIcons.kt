// Stand-in for the host's icon set: empty icons.
package com.intellij.icons

import javax.swing.Icon
import javax.swing.ImageIcon

object AllIcons {
  object Xml {
    /**
     * Empty image here; the platform's icon has a picture.
     */
    val Css_class: Icon = ImageIcon()
  }
}
