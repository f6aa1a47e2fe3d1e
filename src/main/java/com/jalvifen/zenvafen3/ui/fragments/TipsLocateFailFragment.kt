/*
 * Shows troubleshooting tips after locating fails, under the generic tips title. That title is
 * assigned before the base onCreateView runs, and onContentInflated fills the reasons tip and the
 * fix-ways tip with location-failure strings through setTipText.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.setTipText

class TipsLocateFailFragment: BaseTipsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        titleRes = R.string.tips
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onContentInflated(container: ViewGroup) {
        container.findViewById<TextView>(R.id.vTip0).setTipText(getString(R.string.text_reasons_for_location_fail))
        container.findViewById<TextView>(R.id.vTip1).setTipText(getString(R.string.text_fix_ways_for_location_fail))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
