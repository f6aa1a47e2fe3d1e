/*
 * Fills SyncTypeAdapter.highlightText with the bind device's name on the first notification after
 * each device list load. SyncDataActivity clears dataLoaded before calling notifyDataSetChanged,
 * so later notifications from row taps leave the text alone.
 */
package com.jalvifen.zenvafen3.ui

import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device_extend

class SyncTypeObserver(private val activity: SyncDataActivity, private val adapter: SyncTypeAdapter) : RecyclerView.AdapterDataObserver()
{
    override fun onChanged()
    {
        if(!activity.dataLoaded)
        {
            activity.dataLoaded = true
            // Requires bindDevice to be set before this first notification.
            val selectedDev = activity.bindDevice!!.Serialnumber
            adapter.highlightText = activity.bindDevice?.Dev?.DeviceName ?: selectedDev
            activity.bindDevice?.Dev_extend?.apply {
                Device_extend.findDevice_extend(this, selectedDev, Constant.DeviceExtendKey)?.run {
                    try
                    {
                        val childInfo = Gson().fromJson(Conntext, ChildInfo::class.java)
                        // A ChildInfo name overrides DeviceName; a parse failure keeps the earlier
                        // value.
                        adapter.highlightText = childInfo?.name ?: adapter.highlightText
                    }
                    catch (ex: Exception)
                    {
                        ex.printStackTrace()
                    }
                }
            }
        }
    }
}
