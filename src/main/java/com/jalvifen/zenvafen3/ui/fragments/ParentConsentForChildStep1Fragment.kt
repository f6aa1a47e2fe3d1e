/*
 * Shows the first step of parent consent, where a parent email is entered and a code is sent to
 * it. A keyboard-height popup lifts the layout while typing. A text watcher toggles the next
 * button and, in register mode, mirrors the input into RegisterData, saving it after a short
 * pause. On a successful send the fragment swaps itself for step two in the activity's container,
 * passing the timing values and the email.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.lorrerel.qutts.ApiCall
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.ui.ParentConsentActivity
import com.jalvifen.zenvafen3.ui.instance
import com.jalvifen.zenvafen3.utils.ClearButtonHelper
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.hasVisibility
import com.jalvifen.zenvafen3.utils.moveCursorToEnd
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setButtonState
import com.jalvifen.zenvafen3.widgets.KeyboardHeightPopup
import com.jalvifen.zenvafen3.widgets.StatedButton

class ParentConsentForChildStep1Fragment: BaseFragment() {

    /**
     * Captured from the description image in onViewCreated and pushed to the activity in onResume,
     * which relies on onViewCreated having already run.
     */
    private var iconDrawable: Drawable? = null
    private var iconPaddingTop: Int = 0
    /**
     * Created in onViewCreated and dismissed and cleared in onDestroyView, so it lives only as
     * long as the view.
     */
    private var tipPopup: KeyboardHeightPopup? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.activity_parent_consent_for_register_step1, null)

    override fun onDestroyView() {
        tipPopup?.dismiss()
        tipPopup = null
        super.onDestroyView()
        // The cache is cleared after super so that no stale views from the destroyed layout are
        // returned if the view is recreated.
        clearViewCache()
    }

    override fun onPause() {
        super.onPause()
        // Called on every pause so the popup can reset its keyboard state before the fragment
        // comes back.
        tipPopup?.prepareClearState()
    }

    override fun onResume() {
        super.onResume()
        (getAppActivity() as ParentConsentActivity).setDescImage(iconDrawable!!, iconPaddingTop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val that = this
        getBaseActivity()!!.run {
            val layoutParams = findViewById<View>(R.id.container_parent_consent_for_param_child_fragment).layoutParams as ViewGroup.MarginLayoutParams
            // The container's bottom margin minus 16dp is added back when lifting the layout, so
            // the view rises by less than the full keyboard height.
            val bottomMargin = layoutParams.bottomMargin - DisplayUtils.dpToPx(this, 16f)
            tipPopup = KeyboardHeightPopup(this)
                .show()
                .setKeyboardHeightListener { height ->
                    if (height == 0) {
                        view.translationY = 0f// 键盘隐藏时
                        that.findCachedView<TextView>(R.id.tv_tips).animate().alpha(1f).start()
                    } else {
                        // For example, a 600px keyboard with a bottomMargin of 40px gives a
                        // translationY of -560, and the tips text is hidden meanwhile.
                        view.translationY = -height.toFloat() + bottomMargin// 键盘弹出时，上推布局
                        that.findCachedView<TextView>(R.id.tv_tips).alpha = 0f
                    }
                    LogUtil.info("gyTest", "translationY " + view.translationY)
                }
        }
        findCachedView<ImageView>(R.id.iv_desc).let {
            iconDrawable = it.drawable
            iconPaddingTop = it.paddingTop
        }
        val stBtnNext = findCachedView<StatedButton>(R.id.btn_next)
        // The button starts disabled and is only enabled by the text watcher once the field holds
        // text.
        stBtnNext.isEnabled = false
        findCachedView<EditText>(R.id.et_parent_email).run {
            this.moveCursorToEnd()
        }
        // Shared by every keystroke so that saves can be debounced under one message id.
        val lifecycleTaskHandler = LifecycleTaskHandler()
        val isForRegister = (getAppActivity() as ParentConsentActivity).isForRegister
        findCachedView<EditText>(R.id.et_parent_email).addTextWatcher(object : TextWatcherAdapter() {
            override fun notifyAfterTextChanged(textView: TextView, s: Editable) {
                val emailInput = s.toString()
                if (isForRegister)
                    RegisterData.instance.tempParentEmail = s.toString()
                if (emailInput.isNotEmpty()) {
                    // The enabled state and background are changed only on a transition between
                    // empty and non-empty, not on every keystroke.
                    if (!that.findCachedView<StatedButton>(R.id.btn_next).isEnabled) {
                        that.findCachedView<StatedButton>(R.id.btn_next).isEnabled = true
                        that.findCachedView<StatedButton>(R.id.btn_next).setButtonState(R.drawable.bg_btn_common_normal, R.drawable.bg_btn_common_pressed)
                    }
                }
                else{
                    if (that.findCachedView<StatedButton>(R.id.btn_next).isEnabled){
                        that.findCachedView<StatedButton>(R.id.btn_next).isEnabled = false
                        that.findCachedView<StatedButton>(R.id.btn_next).setBackgroundResource(R.drawable.bg_btn_common_disable)
                    }
                }
                // Each change cancels the pending save and schedules a new one 200ms later, so
                // RegisterData is saved once after typing pauses.
                lifecycleTaskHandler.removeMessages(1)
                lifecycleTaskHandler.sendTaskDelayed(1, 200L) {
                    RegisterData.instance.save()
                }
            }
        });
        if (isForRegister)
            // This runs after the watcher is attached, so restoring a stored email also enables
            // the button and schedules a save.
            findCachedView<EditText>(R.id.et_parent_email).setText(RegisterData.instance.tempParentEmail)
        ClearButtonHelper.attach(findCachedView<EditText>(R.id.et_parent_email)).run {
            enableFocusTracking()
            clearButton.setOnClickListener {
                findCachedView<EditText>(R.id.et_parent_email).setText("")
            }
        }
        stBtnNext.setOnClickListener {
            if (it.releaseLock()) return@setOnClickListener
            // The input is trimmed before validation, so surrounding spaces do not cause a
            // rejection.
            val emailInput = that.findCachedView<EditText>(R.id.et_parent_email).text.toString().trim()
            if (!Regex("^[a-zA-Z0-9]([a-zA-Z0-9\\._-]*[a-zA-Z0-9])?@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$").matches(emailInput)) {
                getBaseActivity()?.showSimpleDialogTipsDefaults(R.string.simple_tips_title, R.string.default_error_bad_email)
                return@setOnClickListener
            }
            val activity = getAppActivity() as ParentConsentActivity
            activity.sendEmailCode(emailInput, that.createFragmentProxy(object: ZenvafenApi.ResultCallback<Boolean>(){
                override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<Boolean>?) {
                    // A true result moves on to step two; a false result shows the failure dialog
                    // only when state is not -1.
                    if (response!!.data) {
                        val manager = activity.supportFragmentManager
                        if (manager != null) {
                            val fg = ParentConsentForChildStep2Fragment()
                            val args = Bundle()
                            // Step two receives the remaining time limit and a synchronized
                            // timestamp, and can use them to continue the countdown from this
                            // moment.
                            args.putLong("LastRemainTime", activity.remainTimeLimit)
                            args.putLong("LastRecordTime", SystemTimeAdjuster.computeSynchronizedTime())
                            args.putString("ParentEmail", emailInput)
                            fg.arguments = args
                            manager.beginTransaction().replace(R.id.container_parent_consent_for_param_child_fragment, fg).commitSafely(manager)
                        }
                        // The inbox hint dialog is shown only outside the register flow.
                        if (!activity.isForRegister)
                            activity.showSimpleDialogTipsDefaults(-1, R.string.tips_email_sent_please_check_in_inbox_MSG)
                    } else if (response.state != -1) {
                        activity.showSimpleDialogTipsDefaults(-1, R.string.text_email_failed_to_send)
                    }
                }
            }))
        }
    }

    /**
     * Maps view ids to views found in the current layout, and is emptied in onDestroyView.
     */
    private val viewCache2: MutableMap<Int, View> = LinkedHashMap()

    override fun clearViewCache(){
        viewCache2.clear()
    }

    /**
     * Looks in the cache first and falls back to findViewById. A miss, including the case where
     * there is no view, returns null cast to T without caching, so a later call tries the lookup
     * again.
     */
    fun <T : View?> findCachedView(viewId: Int): T {
        // 查找视图并缓存
        var cached = viewCache2[viewId]
        if (cached == null) {
            cached = view?.findViewById(viewId)
            if (cached == null) {
                @Suppress("UNCHECKED_CAST")
                return null as T
            }
            viewCache2[viewId] = cached
        }
        @Suppress("UNCHECKED_CAST")
        return cached as T
    }
}
