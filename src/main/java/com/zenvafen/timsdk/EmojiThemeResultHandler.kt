/*
 * On code 10000, caches the received emoji themes in TimSdk and notifies the update listener when
 * the list is non-null. The list is returned unchanged for every code.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.EmojiTheme

class EmojiThemeResultHandler : ResultCallback.ResultHandler<List<EmojiTheme>?> {
    override fun handle(code: Int, resultMap: List<EmojiTheme>?): List<EmojiTheme>? {
        if (code == ResponseCode.Result_OK) {
            TimSdk.emojiThemes = resultMap as? MutableList<EmojiTheme>
            if (resultMap != null) {
                TimSdk.emojiThemeUpdateListener?.onEmojiThemesLoaded(resultMap)
            }
        }
        return resultMap
    }
}
