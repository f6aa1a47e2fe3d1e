/*
 * Shows support contacts (help page, phone, email, address) as highlighted links and hosts a
 * hidden switch for debug logging. Debug mode starts from a persisted config flag. When that flag
 * is off, holding the tips text for 8 seconds sets tipsUnlocked. After that,
 * checkIfNeedEnableLogObserverService counts quick taps, and reaching MAX_CLICK_COUNT taps less
 * than 2 seconds apart persists the flag, starts LogObserverService and turns on debug output in
 * several libraries.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.iot.LogObserverService
import com.jalvifen.zenvafen3.iot.MqttLogger
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.ToastUtils
import com.jalvifen.zenvafen3.utils.dialPhone
import com.jalvifen.zenvafen3.utils.highlightLink
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.sendEmail
import com.jalvifen.zenvafen3.widgets.StatedButton

class SupportActivity : BaseActivity() {
    /**
     * Last counted tap time keyed by view id; only the entry for lastClickedId is read back, and
     * every reset clears it.
     */
    private val clickTimes: SparseArray<Long> = SparseArray(2)
    /**
     * Taps counted toward MAX_CLICK_COUNT; a gap of 2 seconds or more sets it back to 0.
     */
    private var clickCount = 0
    private var lastClickedId = 0
    /**
     * Set after an uninterrupted 8-second hold on the tips text; until then tap counting is
     * ignored.
     */
    private var tipsUnlocked = false
    /**
     * Seeded from the persisted config flag; when true, the hold listener is never installed and
     * tap counting stops.
     */
    private var debugMode = false

    override fun setupToolbar() {
        super.setupToolbar()
        val v = titleView
        v?.setText(R.string.menu_support)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        val v = AppConfig.get(
            AppConfig.ConfigKey.isEnableLogObserverService,
            java.lang.Boolean.TYPE,
            false
        )
        debugMode = v
        setContentView(R.layout.activity_support_contactus)
        setupToolbar()
        val highlightColor = AppContextHolder.ColorValues.highlightColor
        val wikiUrl: String
        val bind = AppConfig.getCurrentDeviceBind()
        // With no bound device the type compares as 0, so the default support site is used.
        if (AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type == (bind?.Dev?.deviceTypeID ?: 0))
            wikiUrl = getString(R.string.update_web_link_watch4g_wiki)
        else {
            wikiUrl = getString(R.string.support_center_website_tt3)
        }
        // The view shows only the part before the first '#', but a click opens the full string:
        // for "a#b" it shows "a" and opens "a#b"; without '#', both are the same.
        val keys = wikiUrl.split("#")
        findViewById<TextView>(R.id.tv_web_link)!!.text = keys[0]
        findViewById<TextView>(R.id.tv_web_link).highlightLink(
            linkColor = highlightColor,
            linkClickEvent = object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    // A true result from releaseLock() drops the click; the same guard comes
                    // before every link and the done button.
                    if (widget.releaseLock()) {
                        return
                    }
                    this@SupportActivity.openUrl(wikiUrl, true)
                }
            })
        findViewById<TextView>(R.id.tv_support_tel).highlightLink(
            linkColor = highlightColor,
            linkClickEvent = object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    if (widget.releaseLock()) {
                        return
                    }
                    // The number dialed comes from the view's own trimmed text passed through
                    // PhoneNumberFormatter.digitsOnly, so the layout text is its only source.
                    dialWithPermission(
                        PhoneNumberFormatter.digitsOnly(
                            findViewById<TextView>(R.id.tv_support_tel)!!.text.trim().toString()
                        )
                    )
                }
            })
        findViewById<TextView>(R.id.tv_support_email).highlightLink(
            linkColor = highlightColor,
            linkClickEvent = object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = false
                }

                override fun onClick(widget: View) {
                    if (widget.releaseLock()) {
                        return
                    }
                    this@SupportActivity.sendEmail(
                        findViewById<TextView>(R.id.tv_support_email)!!.text.trim().toString()
                    )
                }
            })
        // The address gets link colouring, but clicking its span does nothing.
        findViewById<TextView>(R.id.tv_support_address).highlightLink(
            linkColor = highlightColor,
            linkClickEvent = AddressClickSpan()
        )
        if (!debugMode) {
            findViewById<TextView>(R.id.tv_tips)!!
                .setOnTouchListener(object : View.OnTouchListener {
                    // This handler belongs to this listener alone, so clearing all its callbacks
                    // on release cancels only the pending unlock.
                    private val handler: Handler = Handler(Looper.getMainLooper())

                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        if (!tipsUnlocked) {
                            when (event.action) {
                                // Pressing schedules the unlock 8000 ms later; releasing or
                                // cancelling before then removes it, so only a hold of at least 8
                                // seconds counts.
                                MotionEvent.ACTION_DOWN -> handler.postDelayed(
                                    { showUnlockTips(this@SupportActivity) },
                                    8000
                                )

                                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handler.removeCallbacksAndMessages(
                                    null
                                )
                            }
                        }
                        // Returning false leaves the event unconsumed, so the view still handles
                        // its own touches.
                        return false
                    }

                    private fun showUnlockTips(activity: SupportActivity) {
                        // Once set, later touches skip scheduling, though the listener stays
                        // attached.
                        tipsUnlocked = true
                        ToastUtils.showMessage(
                            activity.thisActivity,
                            String.format(
                                activity.getString(R.string.public_toast_unlock_tips),
                                MAX_CLICK_COUNT
                            )
                        )
                    }
                })
        }
        findViewById<StatedButton>(R.id.btn_done)!!.setOnClickListener { v ->
            if (v.releaseLock()) {
                return@setOnClickListener
            }
            finish()
        }
    }

    fun dialNumber(telNo: String) {
        dialPhone(true, true, telNo)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    /**
     * Tap counter for the hidden debug switch; it does nothing before the hold unlock. Trace: taps
     * at 0 s, 1 s and 3.5 s give counts of 1, then 2, then the third tap sees a 2.5 s gap, resets
     * the count to 0 and is not counted; a tap at 4 s then counts as 1 because the stored times
     * were cleared.
     */
    fun checkIfNeedEnableLogObserverService(v: View) {
        if (!this.tipsUnlocked) return
        // Once the switch is on or the limit is reached, further taps only clear the stored times.
        if (MAX_CLICK_COUNT <= clickCount || debugMode) {
            clickTimes.clear()
            return
        }
        // The first tap finds no stored time (0), so it always counts.
        val oldTime: Long = clickTimes.get(lastClickedId, 0L)
        val curTime = System.currentTimeMillis()
        if (oldTime != 0L && curTime - oldTime >= 2000L) { //超过2秒没连续不计
            clickCount = 0
            clickTimes.clear()
            return
        }
        clickCount++ //点击次数加1
        lastClickedId = v.id //保留上一次的id
        clickTimes.put(lastClickedId, curTime) //记录点击时间
        // On the sixth tap the persisted flag keeps debug on for later visits, and
        // SettingsActivity, if an instance exists, rebuilds its items.
        if (MAX_CLICK_COUNT == clickCount) {
            debugMode = true
            AppConfig.put(AppConfig.ConfigKey.isEnableLogObserverService, true)
            val logObserverService = Intent(thisActivity, LogObserverService::class.java)
            startService(logObserverService)
            DebugLog.enable()
            TimSdk.setDebugMode(true)
            RequestSender.debugEnabled = true
            MqttLogger.setDebugEnabled(true)
            SettingsActivity.instance?.initPageFunItems()
        } else {
            // Otherwise the toast shows the taps still needed, for example 2 after the fourth tap.
            ToastUtils.showMessage(
                thisActivity, String.format(
                    getString(R.string.public_toast_unlock_tips),
                    MAX_CLICK_COUNT - clickCount
                )
            )
        }
    }

    companion object {
        const val MAX_CLICK_COUNT: Int = 6
    }
}
