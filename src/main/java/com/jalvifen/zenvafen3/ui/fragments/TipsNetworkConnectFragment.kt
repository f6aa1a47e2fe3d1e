/*
 * Shows the network-connection tips screen. The base fragment's tips text is extended with a
 * coloured second paragraph, and tapping that paragraph opens the connected-icon help in a new
 * TipsActivity. Views found by id are kept in a per-fragment cache. onDestroyView clears the tips
 * text and then empties that cache, so no view from a destroyed hierarchy is handed out again.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setTextWithLineBreakSign

class TipsNetworkConnectFragment : BaseTipsFragment() {

    /**
     * The text is cleared while the cached view can still be looked up, before the base tears the
     * view down; the cache is emptied afterwards.
     */
    override fun onDestroyView() {
        (findCachedView(R.id.tv_tips) as TextView?)?.text = null
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Needs an attached activity, because appActivity is dereferenced with !!. The text is built
     * as tip, two line breaks, then tipsMore.
     */
    override fun applyTipsStyle(tv_tips: TextView) {
        var tip = appActivity!!.getString(tipsRes)
        val tipsMore = appActivity!!.getString(R.string.watch_not_found_more_tips)

        tv_tips.isClickable = true
        var content = SpannableString("$tip\n\n$tipsMore")
        // The second paragraph is a link to the connected-icon help
        val start = tip.length + 2
        val end = content.length
        content.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // When releaseLock(1000) on the tapped widget returns true, the tap is dropped and
                // no tips screen is started.
                if (widget.releaseLock(1000)) return
                TipsActivity.start(
                    appActivity!!, null, null, TipsConnectedIconNoFoundFragment()
                )
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        content.setSpan(
            ForegroundColorSpan(AppContextHolder.ColorValues.highlightColor),
            start,
            end,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // Spans only receive clicks through a LinkMovementMethod. The transparent highlight hides
        // the pressed-link background.
        tv_tips.movementMethod = LinkMovementMethod.getInstance()
        tv_tips.highlightColor = Color.TRANSPARENT
        // Example: with multiplier 1.0 and toPx(1.0f) of 3, the value is (1 + 3) * 1.5 = 6.
        tv_tips.setTextWithLineBreakSign(
            content, ((tv_tips.lineSpacingMultiplier
                    + AppContextHolder.Dimensions.toPx(1.0f)) * 1.5f).toInt()
        )
    }

    private val viewCache2 = mutableMapOf<Int, View?>()
    /**
     * Only non-null results are stored. An id missing from the layout is looked up again on every
     * call, and null is returned while the fragment has no view.
     */
    fun findCachedView(id: Int): View? {
        var result = viewCache2[id]
        if (result == null) {
            result = view?.findViewById(id)
            if (result != null) {
                viewCache2[id] = result
            }
        }
        return result
    }

    override fun clearViewCache() {
        viewCache2.clear()
    }
}
