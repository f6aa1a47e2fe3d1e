/*
 * Shows a help screen with two buttons, each opening a video through openUrl, and a cancel button
 * that closes it. The title comes from a string resource whose slashes are held as 'F' in
 * titleText and turned back into slashes when the title view is laid out. If the title wraps onto
 * two lines, it is split before its first slash and padded to keep it clear of the navigation
 * icon.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setHorizontalPadding

import kotlinx.android.synthetic.main.activity_ucsrtc_select_video.*

class UcsrtcSelectVideoActivity: BaseActivity() {

    private var titleText: String = ""

    override fun setupToolbar() {
        super.setupToolbar()

        getTitleView()?.let { tv ->
            titleText = getString(R.string.tips_where_is_ucsrtc).replace("/", "F")
            tv.text = titleText
        }

        // Only the container becomes transparent; immersion-bar colours are set in
        // setupToolbarExtras.
        toolbar_container.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_ucsrtc_select_video)
        setupToolbar()

        btn_select_samsung.setOnClickListener {
            // When releaseLock(1000) returns true, the click is dropped without opening anything.
            if (it.releaseLock(1000)) return@setOnClickListener

            this@UcsrtcSelectVideoActivity.openUrl(
                "https://youtu.be/_dRtG26OhA8",
                true
            )
        }

        btn_select_google_pixel.setOnClickListener {
            if (it.releaseLock(1000)) return@setOnClickListener

            this@UcsrtcSelectVideoActivity.openUrl("https://youtu.be/tHpk8I1Eg6o", true)
        }

        btn_cancel.setOnClickListener { finish() }
    }

    override fun setupTitleView(titleResId: Int, otherResId: Int, titleView: TextView, toolbar: Toolbar) {
        // Example: "A / B / C" becomes "A \n/ B / C", so the second line starts at the first
        // slash.
        if (titleView.lineCount == 2) { // break the line before the first /
            titleView.text = titleText.replace("F", "/").replaceFirst("/", "\n/")

            // The padding is twice the start inset (or the left inset when no start inset is set)
            // plus the navigation icon's width. With a 16 px inset and a 24 px icon, that gives 32
            // + 24 = 56 px on each side. The navigation icon must be set, since it is dereferenced
            // with !!.
            val toolbarStartPadding = (if (toolbar.contentInsetStart > 0) toolbar.contentInsetStart else toolbar.contentInsetLeft) * 2
            val backPadding = toolbarStartPadding + toolbar.navigationIcon!!.intrinsicWidth

            titleView.apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                setHorizontalPadding(backPadding, backPadding)
            }
        }
        else {
            titleView.text = titleText.replace("F", "/")
        }
    }

    override fun setupToolbarExtras() {
        getImmersionBar()?.apply {
            fitsSystemWindows(false).transparentBar().fullScreen(true).statusBarView(R.id.top_view)
                .flymeOSStatusBarFontColorInt(AppContextHolder.ColorValues.white)
                .barColorInt(AppContextHolder.ColorValues.shadowColor)
                .navigationBarColorInt(AppContextHolder.ColorValues.shadowColor)
        }
    }
}
