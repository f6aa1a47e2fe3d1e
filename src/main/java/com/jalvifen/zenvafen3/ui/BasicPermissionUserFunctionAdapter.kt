/*
 * List adapter that inflates item_init_need_per for every row. It hands each row's holder to the
 * item's own bindViewHolder, so each CommonFunData decides how its row is filled.
 */
package com.jalvifen.zenvafen3.ui

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvifen.zenvafen3.R

/**
 * Adapter for basic permission user function list
 * Binds CommonFunData items to their held views
 */
class BasicPermissionUserFunctionAdapter : BaseQuickAdapter<SettingsActivity.CommonFunData, BaseViewHolder>(R.layout.item_init_need_per) {

    override fun convert(holder: BaseViewHolder, item: SettingsActivity.CommonFunData) {
        item.bindViewHolder(holder)
    }
}
