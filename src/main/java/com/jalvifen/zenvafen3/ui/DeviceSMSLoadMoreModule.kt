/*
 * Load-more module for the SMS list that installs DeviceSMSLoadMoreView as its footer.
 */
package com.jalvifen.zenvafen3.ui

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.BaseLoadMoreModule

class DeviceSMSLoadMoreModule(
    baseQuickAdapter: BaseQuickAdapter<*, *>,
    activity: DeviceSMSListActivity
) :
    BaseLoadMoreModule(baseQuickAdapter) {
    init {
        this.loadMoreView = DeviceSMSLoadMoreView(activity)
    }
}
