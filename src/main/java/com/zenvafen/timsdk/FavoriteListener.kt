/*
 * Callback notified with change data when a favorite changes.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.IMFavoriteChange

interface FavoriteListener {
    fun onFavoriteChanged(favoriteChange: IMFavoriteChange)
}
