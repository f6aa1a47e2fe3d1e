/*
 * Shows the About screen: toolbar title, header image, version label and an update button that
 * opens the app's store page. It also hides a way to turn on debug logging. Holding the header
 * image for 8 seconds sets debugTriggered and shows a tip. Six further quick clicks routed to
 * checkIfNeedEnableLogObserverService then store the setting, start LogObserverService and enable
 * DebugLog. On later visits the stored flag makes loadViewAndDataAfterOnCreate skip attaching the
 * touch trigger.
 */
package com.jalvifen.zenvafen3.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.iot.LogObserverService
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.ToastUtils
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.setButtonState
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.widgets.StatedButton

class AboutUsActivity : BaseActivity() {

    /**
     * Set only by the 8-second hold on the header image; until then
     * checkIfNeedEnableLogObserverService returns at once and counts nothing.
     */
    private var debugTriggered = false

    /**
     * Loaded from AppConfig on create and set again when the sixth click lands; while true, each
     * click only clears clickTimes.
     */
    private var debugEnabled = false

    /**
     * Maps a view id to the time of its last counted click. Clearing it makes the next lookup
     * return 0L, which starts a new run.
     */
    private val clickTimes = SparseArray<Long>(2)

    private var lastClickedId: Int = 0

    /**
     * Counts quick clicks in the current run, from 0 up to 6; it is reset to 0 only when a gap is
     * too long.
     */
    private var clickCount: Int = 0

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.about)
    }

    fun checkIfNeedEnableLogObserverService(v: View) {
        if (!debugTriggered) {
            return
        }

        if (clickCount < 6 && !debugEnabled) {
            // The lookup uses lastClickedId rather than v.id, so the gap is measured from the
            // previous counted click of any view. 0L means no click has been counted since the
            // last clear.
            val lastTimeMs = clickTimes.get(lastClickedId, 0L)
            val now = System.currentTimeMillis()
            // For example, clicks at 0, 1500 and 3000 ms give counts 1, 2 and 3, and the toasts
            // show 5, 4 and 3 clicks left.
            if (lastTimeMs == 0L || (now - lastTimeMs) < 2000) {
                clickCount++;
                lastClickedId = v.id
                clickTimes.put(lastClickedId, now)
                // The sixth click turns debug mode on and skips the toast.
                if (clickCount == 6) {
                    // Enable debug mode.
                    debugEnabled = true
                    AppConfig.put(AppConfig.ConfigKey.isEnableLogObserverService, true)
                    startService(Intent(thisActivity, LogObserverService::class.java))
                    DebugLog.enable();
                } else {
                    ToastUtils.showMessage(
                        thisActivity,
                        getString(R.string.txt_triger_debug_log_tips).format(
                            6 - clickCount
                        )
                    )
                }
            } else {
                // A gap of 2000 ms or more resets the run, and this click is not counted. Because
                // the map is now empty, the next click counts as 1.
                clickTimes.clear()
                clickCount = 0
            }
        } else {
            clickTimes.clear()
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Read before the views are set up so the check further down can skip the hidden trigger
        // when logging is already on.
        debugEnabled = AppConfig.get(
            AppConfig.ConfigKey.isEnableLogObserverService,
            Boolean::class.java,
            false
        );
        setContentView(R.layout.activity_about_us)
        setupToolbar()

        BitmapUtils.setBackgroundBigImage(findViewById(R.id.iv_zenvafen3), R.mipmap.about_us)
        findViewById<StatedButton>(R.id.btn_update).setButtonState()
        findViewById<TextView>(R.id.tv_version).setText(getString(R.string.version) + ":4.3.2")
        findViewById<StatedButton>(R.id.btn_update).applyIfLocaleMatches(
            Constant.Locale_SIMPLIFIED_CHINESE,
            {
                setFakeBold(true)
            }
        );

        // Kept so the touch listener object below, where this refers to the listener, can pass the
        // activity to showDebugTips.
        val activity = this
        findViewById<StatedButton>(R.id.btn_update).setOnClickListener {
            openAppStore(activity)
        }

        if (debugEnabled) {
            return
        }
        // The trigger is only attached when logging is off.
        findViewById<ImageView>(R.id.iv_zenvafen3).setOnTouchListener(object : View.OnTouchListener {

            // Bound to the main looper so the delayed tip runs on the UI thread.
            private val handler = Handler(Looper.getMainLooper());

            private fun showDebugTips(aboutUs: AboutUsActivity) {
                aboutUs.debugTriggered = true
                ToastUtils.showMessage(
                    aboutUs.thisActivity,
                    aboutUs.getString(R.string.txt_triger_debug_log_tips).format(
                        6
                    )
                )
            }

            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // After the tip has been shown, touches are ignored, so no second timer is posted.
                if (debugTriggered) {
                    return false
                }
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // A press held for 8000 ms fires the tip. An earlier release cancels it.
                        handler.postDelayed({ showDebugTips(activity) }, 8000L)
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // Passing null removes every pending post on this handler, including any
                        // timer left from an earlier press.
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                // Returning false leaves the event unconsumed, so normal view handling still runs.
                return false
            }
        });
    }

    companion object {
        private fun openAppStore(activity: AboutUsActivity) {
            // First tries the market URI on the Play Store package, then the web page. The dialog
            // appears only when both openUrl calls return false.
            if (!activity.openUrl(
                    "market://details?id=com.jalvifen.zenvafen3",
                    true,
                    "com.android.vending"
                ) &&
                !activity.openUrl("https://play.google.com/store/apps/details?id=com.jalvifen.zenvafen3", true)
            ) {
                activity.showSimpleDialogTipsDefaults(
                    R.string.tips,
                    R.string.txt_find_app_failed,
                    R.string.close
                );
            }
        }
    }
}
