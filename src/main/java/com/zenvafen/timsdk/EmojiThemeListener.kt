/*
 * Callback that receives the list of loaded emoji themes.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.EmojiTheme

interface EmojiThemeListener {
    fun onEmojiThemesLoaded(emojithemes:List<EmojiTheme>)
}
