/*
 * Callback that ignores its Boolean result and clears SNSManager's special-SNS loading flag.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.SNSManager

private object SpecialSNSPushDisabler : (Boolean) -> Unit {

    override fun invoke(result: Boolean) {
        SNSManager.setLoadingSpecialSNS(false)
    }
}
