/*
 * Shows the three sync type rows and writes the chosen index straight into
 * SyncDataActivity.syncType, so the activity and this adapter share one selection. Tapping toggles
 * the row, redraws all rows and rechecks the done button. SyncTypeObserver, registered at
 * creation, fills highlightText, which replaces the % in each row's tip.
 */
package com.jalvifen.zenvafen3.ui

import android.text.SpannableString
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.UiValues.ColorValues
import com.jalvifen.zenvafen3.utils.setForegroundColorSpan
import java.util.ArrayList

class SyncTypeAdapter(items: ArrayList<Array<String>>, private val activity: SyncDataActivity) : BaseQuickAdapter<Array<String>, BaseViewHolder>(R.layout.adapter_sync_setting, items)
{
    /**
     * Device name put in place of %; empty until SyncTypeObserver sets it.
     */
    var highlightText: String = ""
    init {
        registerAdapterDataObserver(SyncTypeObserver(activity, this))
        setOnItemClickListener { baseQuickAdapter, view, position ->
            activity.syncType = if (activity.syncType == position) -1 else position
            notifyDataSetChanged()
            //更新按钮
            activity.updateDoneButton()
        }
    }
    override fun convert(helper: BaseViewHolder, item: Array<String>)
    {
        // The selected row uses the selected colour for its title, tip and both lines.
        val strColor = if (activity.syncType == helper.getLayoutPosition()) ColorValues.selected else ColorValues.normal
        helper.setTextColor(R.id.txt_type, strColor).setTextColor(R.id.txt_desc, strColor)
        // 设置标题
        helper.setText(R.id.txt_type, item[0])
        // 获取%索引，然后高亮显示替换进去的文字
        val idxSign = item[1].indexOf('%')
        // 高亮显示设备名称
        helper.setText(R.id.txt_desc, SpannableString(item[1].replace("%", highlightText)).setForegroundColorSpan(idxSign, idxSign + highlightText.length - 1, if (activity.syncType == helper.getLayoutPosition()) ColorValues.highlight else ColorValues.normal))
        (helper.getView(R.id.txt_desc) as TextView).setLineSpacing(0f, 1.1f)
        //顶部和底部分隔线
        helper.setBackgroundColor(R.id.view_top_line, strColor).setBackgroundColor(R.id.view_bottom_line, strColor)
    }
}
