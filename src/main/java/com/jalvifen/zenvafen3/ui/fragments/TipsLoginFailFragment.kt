/*
 * Shows the login-failure tips screen. It sets the title before the base fragment builds its view,
 * then fills the reason and fix-way text views with HTML strings once the base hands over the
 * inflated content container.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.setHtmlText

class TipsLoginFailFragment : BaseTipsFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        titleRes = R.string.connection_unsuccessful
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Both lookups are used without a null check, so the content layout must contain tips_reason
     * and tips_fix_ways. Otherwise setHtmlText runs on a null view and throws.
     */
    override fun onContentInflated(container: ViewGroup) {
        container.findViewById<TextView>(R.id.tips_reason).setHtmlText(getString(R.string.text_reasons_for_login_fail))
        container.findViewById<TextView>(R.id.tips_fix_ways).setHtmlText(getString(R.string.text_fix_ways_for_login_fail))
    }

    private val viewCache2 = mutableMapOf<Int, View?>()

    override fun clearViewCache() {
        viewCache2.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
