/*
 * Resolves greeting card asset paths through the default strategy, except that any id ending in
 * .7z resolves to an empty path.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.utils.TimAssetsResourceHelper

class GreetingCardResourceHelper : TimAssetsResourceHelper.DefaultResourceStrategy("GreetingCard") {

    override fun getFilePath(fileId: String): String {
        if (fileId.endsWith(".7z")) {
            return ""
        }
        return super.getFilePath(fileId)
    }

}
