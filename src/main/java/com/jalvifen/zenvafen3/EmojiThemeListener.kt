/*
 * Stores the emoji theme list loaded by the SDK in app configuration, replacing the value held
 * under that key.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.entity.EmojiTheme
import com.jalvifen.zenvafen3.config.AppConfig

class EmojiThemeListener : com.zenvafen.timsdk.EmojiThemeListener {

    override fun onEmojiThemesLoaded(result: List<EmojiTheme>) {
        AppConfig.put(AppConfig.ConfigKey.emojiThemeList, result)
    }

}
