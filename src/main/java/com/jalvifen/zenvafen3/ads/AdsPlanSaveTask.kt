/*
 * Saves the AdsPlan in its first argument through AppAdsManager.savePlan as a runnable task.
 */
package com.jalvifen.zenvafen3.ads

import com.jalvifen.zenvafen3.utils.RunnableTask

class AdsPlanSaveTask(args: Array<Any?>) : RunnableTask(args, false) {

  override fun execute() {
    AppAdsManager.markAdsPlanShown(getArgs()[0] as AdsPlan)
  }
}
