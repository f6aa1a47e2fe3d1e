/*
 * Shows troubleshooting tips for a device that was not found, under the device-not-found title.
 * titleRes is set before delegating to the base onCreateView, and onContentInflated fills the two
 * tip views with the reasons text and the fix-ways text through setTipText.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.setTipText

class TipsConnectedIconNoFoundFragment: BaseTipsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        titleRes = R.string.title_device_not_found
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onContentInflated(container: ViewGroup) {
        container.findViewById<TextView>(R.id.vTip0).setTipText(getString(R.string.text_reasons_for_connected_icon))
        container.findViewById<TextView>(R.id.vTip1).setTipText(getString(R.string.text_fix_ways_for_connected_icon))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
