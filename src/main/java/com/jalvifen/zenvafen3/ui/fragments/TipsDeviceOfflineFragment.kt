/*
 * Shows troubleshooting tips for an offline watch under the device-offline title, which is set
 * before delegating to the base onCreateView. onContentInflated fills the reasons tip and the
 * fix-ways tip through setTipText, and puts a plain inner tip message between them with setText.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.setTipText

class TipsDeviceOfflineFragment: BaseTipsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        titleRes = R.string.title_device_offline
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onContentInflated(container: ViewGroup) {
        container.findViewById<TextView>(R.id.vTip0).setTipText(getString(R.string.text_reasons_for_watch_offline))
        container.findViewById<TextView>(R.id.vInnerTips).setText(R.string.msg_device_offline_inner_tip)
        container.findViewById<TextView>(R.id.vTip1).setTipText(getString(R.string.text_fix_ways_for_watch_offline))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
