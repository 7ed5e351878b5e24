// Stand-in for the host's progress manager: nothing here cancels a query.
package com.intellij.openapi.progress

object ProgressManager {
  /**
   * Never throws here, unlike the platform's, which throws once the process is canceled.
   */
  fun checkCanceled() {}
}
