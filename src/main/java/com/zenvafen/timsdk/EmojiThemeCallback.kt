package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.EmojiTheme

/**
 * 登录成功后预拉取表情主题时使用的 RequestCallback 子类。
 */
internal class EmojiThemeCallback : RequestCallback<List<EmojiTheme>>()
