/*
 * Shows a notification-settings screen that plays a frame animation built from a bundled GIF frame
 * package, and offers a button that opens the system pages the auto-start helper reports for this
 * device. A button tap asks AutoStartHelper for a list of intents and launches them. If that
 * launch fails, or the list is empty, the app's own settings page opens instead. The optional
 * gifDrawable field is paused, resumed and released with the activity lifecycle.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.provider.Settings
import android.view.View
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.AutoStartHelper
import com.jalvifen.zenvafen3.utils.buildGifFrameSet
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import com.jalvifen.zenvafen3.widgets.StatedButton
import pl.droidsonroids.gif.GifDrawable

class NotificationSettingsActivity : BaseActivity() {

    private var gifDrawable: GifDrawable? = null


    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.notification_setting_title1)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_notification_settings)
        setupToolbar()

        val mFrameAnimView = findViewById<FrameAnimView>(R.id.mFrameAnimView)
        // The `!!` makes setup throw if the manifest has no package for this id, so that package
        // must be present.
        mFrameAnimView.startAnim(
            FrameAnimView.buildGifFrameSet(
                this,
                AppResourceManifest.getGifFramePackageById(
                    AppResourceId.GifFrame.notification_setting_samsung,
                    false
                )!!
            )
        )
        mFrameAnimView.setOnAnimListener(object : FrameAnimView.FrameAnimListener {
            override fun onFrameDrawn(frameData: FrameAnimView.Frame, frameIndex: Int) {}
            override fun onAnimStart() {}
            override fun onAnimEnd() {}
        })

        findViewById<StatedButton>(R.id.btn_try).setOnClickListener {
            onTryButtonClick(it)
        }
    }

    private fun onTryButtonClick(view: View) {
        // Repeated taps that releaseLock rejects do nothing, so one burst of taps cannot stack up
        // several settings screens.
        if (view.releaseLock()) return

        // A null result and an empty list take different paths: null launches nothing, while empty
        // falls through to the app settings page.
        val intents = AutoStartHelper.getEnabledIntents()

        if (intents != null) {
            if (intents.isNotEmpty()) {
                try {
                    // The battery-optimization request is started on its own; other intents are chained
                    if (intents[0].action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                        startActivity(intents[0])
                    } else {
                        // startActivities opens the whole list as one back stack, so for [A, B]
                        // the user sees B first and returns to A on back.
                        startActivities(intents.toTypedArray())
                    }
                } catch (e: Exception) {
                    // Fall back to the app's settings page
                    try {
                        startActivity(AutoStartHelper.getAppSettingsIntent(this))
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                    }
                }
            } else {
                try {
                    startActivity(AutoStartHelper.getAppSettingsIntent(this))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The button gets postponeRunnable(1000) after any launch attempt, but only 500 when
            // there were no intents.
            findViewById<StatedButton>(R.id.btn_try)?.postponeRunnable(1000)
        } else {
            findViewById<StatedButton>(R.id.btn_try)?.postponeRunnable(500)
        }
    }

    override fun onDestroy() {
        // The drawable is handled and its reference dropped before super.onDestroy, so no later
        // lifecycle call reaches it.
        gifDrawable?.recycle()
        gifDrawable = null
        super.onDestroy()
    }

    override fun onPause() {
        gifDrawable?.pause()
        super.onPause()
    }

    override fun onResume() {
        gifDrawable?.let {
            // A drawable that is not playing is started again, while one that is already playing
            // gets reset() instead.
            if (!it.isPlaying) it.start() else it.reset()
        }
        super.onResume()
    }

}
