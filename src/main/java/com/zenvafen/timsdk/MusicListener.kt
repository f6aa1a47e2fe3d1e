/*
 * Callback interface that is handed each received music item.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.Music

/**
 *  用来接收音乐
 */
interface MusicListener {
    fun onMusicReceived(music: Music)
}
