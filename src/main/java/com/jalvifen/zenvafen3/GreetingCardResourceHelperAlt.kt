/*
 * Delegates greeting card asset lookups to the default strategy, but answers ids ending in .7z
 * with an empty path instead.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.utils.TimAssetsResourceHelper

class GreetingCardResourceHelperAlt : TimAssetsResourceHelper.DefaultResourceStrategy("GreetingCard") {

    override fun getFilePath(fileId: String): String {
        if (fileId.endsWith(".7z")) {
            return ""
        }
        return super.getFilePath(fileId)
    }

}
