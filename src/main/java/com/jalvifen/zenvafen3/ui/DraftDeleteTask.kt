/*
 * Deletes the current user's SNS draft if one exists, then clears unused media files, which runs
 * whether or not a draft was found.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.utils.RunnableTask

internal class DraftDeleteTask(os: Array<Any?>) : RunnableTask(os) {
    override fun execute() {
        val currentDraft = SNSDraftManager.getCurrentUserDraft()
        if (currentDraft != null) {
            SNSDraftManager.deleteSNSDraft(currentDraft.id)
        }
        SNSDraftManager.clearUnusedMediaFiles()
    }
}
