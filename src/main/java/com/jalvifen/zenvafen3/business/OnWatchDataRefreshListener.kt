/*
 * Told when the watch list, a watch's info or a watch's state has been refreshed.
 */
package com.jalvifen.zenvafen3.business

interface OnWatchDataRefreshListener {
    fun onWatchListRefresh()
    fun onWatchInfoRefresh()
    fun onWatchStateRefresh()
}
