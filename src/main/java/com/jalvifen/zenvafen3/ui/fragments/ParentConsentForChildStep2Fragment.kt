/*
 * Runs the second step of parent consent, where the user types the code emailed to the parent, can
 * change or resend that email, and submits the code. onViewCreated wires every listener and
 * restores a running resend countdown from the fragment arguments, which onDestroyView writes
 * back. All state that must outlive the view, namely the email, the wrong-code count and the
 * countdown's remaining and recorded times, is kept in the arguments bundle. Network work goes
 * through the host ParentConsentActivity, and the registration path and the non-registration path
 * diverge on every result.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.config.ThemeConfig.ColorValues
import com.jalvifen.zenvafen3.config.ThemeConfig.DimenValues
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.ui.BindDeviceActivity
import com.jalvifen.zenvafen3.ui.ParentConsentActivity
import com.jalvifen.zenvafen3.ui.RegisterActivity
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.ClearButtonHelper
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.addHintView
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.setAutoMoveCursorListener
import com.jalvifen.zenvafen3.utils.setButtonState
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.setMaxLength
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.KeyboardHeightPopup
import com.jalvifen.zenvafen3.widgets.StatedButton

/**
 * Must be hosted by ParentConsentActivity, because appActivity is cast to it in onViewCreated,
 * onResume, startCountDown and sendEmailCode.
 */
class ParentConsentForChildStep2Fragment : BaseFragment() {
    /**
     * Only one timer runs at a time: startCountDown cancels the old one before it makes a new one,
     * and onFinish and onDestroyView set this back to null.
     */
    var countDownTimer: MyAppJavaMemoryTools.MyCountDownTimer? = null
    /**
     * Created in onViewCreated and dismissed in onDestroyView, so it lives only as long as the
     * view.
     */
    private var tipsPopup: KeyboardHeightPopup? = null
    /**
     * Read from iv_desc in onViewCreated and passed to the activity in every onResume, so
     * onViewCreated must set it before the first resume.
     */
    private var ivDescDrawable: Drawable? = null
    private var ivDescPaddingTop = 0
    /**
     * Counts wrong codes in the registration flow. It is copied into the arguments under
     * "CodeInputErrorCount" so the count survives view recreation, and updateNotReceivedView shows
     * the not-received link once it reaches 3.
     */
    private var codeInputErrorCount = 0
    /**
     * The address codes are sent to and submitted with; it is mirrored into the arguments under
     * "ParentEmail" and into the activity intent's "Email" extra.
     */
    private var parentEmail: String = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_parent_consent_for_child_step2, null)
    }

    /**
     * The tag on tv_remain_time holds the last remaining milliseconds as a Long; it is saved
     * together with the current synchronized time so onViewCreated can subtract the time that
     * passed.
     */
    override fun onDestroyView() {
        countDownTimer?.cancel()
        countDownTimer = null
        tipsPopup?.dismiss()
        tipsPopup = null
        val tag: Any? = requireView().findViewById<TextView>(R.id.tv_remain_time).getTag()
        // onFinish sets the tag to the Int 0, so after the countdown ends nothing is saved and no
        // countdown is restored.
        val lastRemainTime = if (tag is Long) tag else null
        if (lastRemainTime != null) {
            requireArguments().putLong("LastRemainTime", lastRemainTime)
            // Saved on every view destroy while a countdown tag exists; onViewCreated needs both
            // values to be positive before it resumes the countdown.
            requireArguments().putLong("LastRecordTime", SystemTimeAdjuster.computeSynchronizedTime())
            DebugLog.info("gyTest", "onDestroyView lastRemainTime $lastRemainTime")
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        tipsPopup?.prepareClearState()
    }

    override fun onResume() {
        super.onResume()
        val activity = (appActivity as ParentConsentActivity)
        // Re-applies the description image each time this step becomes visible, using values that
        // onViewCreated captured.
        activity.setDescImage(ivDescDrawable!!, ivDescPaddingTop)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DebugLog.info(TAG, "onViewCreated  savedInstanceState $savedInstanceState")
        val activity: ParentConsentActivity = appActivity as ParentConsentActivity
        activity.showDescView()
        val layoutParams = activity.findViewById<View>(R.id.scroll_view)
            .layoutParams as ViewGroup.MarginLayoutParams
        //屏幕可视区域距离scrollView的距离
        val visibleHeightToScrollView = layoutParams.bottomMargin - DisplayUtils.dpToPx(activity, 16f)

        //生成例如tipsPopup,在popup出现的时候动态改变其它view的位置和alpha值
        val tipsTextView = requireView().findViewById<TextView>(R.id.tv_tips)
        val groupView = tipsTextView.getParentGroup()!!
        // When the keyboard reports height 0, the view moves back and the hint views fade in
        // again. Otherwise the whole view shifts up by the keyboard height less that margin, and
        // those views are hidden. Example: an 800 px keyboard and 252 px give a translationY of
        // -548.
        tipsPopup = KeyboardHeightPopup(activity).show().setKeyboardHeightListener { height: Int ->
            if (height == 0) {
                view.setTranslationY(0f)
                groupView.animate().alpha(1f).start()
                requireView().findViewById<TextView>(R.id.tv_check_email_code_tips).animate()
                    .alpha(1f).start()
                requireView().findViewById<TextView>(R.id.tv_remain_time).setAlpha(1f)
                requireView().findViewById<TextView>(R.id.tv_email_code_not_received).setAlpha(1f)
            } else {
                val average = (-height + visibleHeightToScrollView)
                view.setTranslationY(average.toFloat())
                requireView().findViewById<TextView>(R.id.tv_check_email_code_tips).setAlpha(0f)
                groupView.setAlpha(0f)
                requireView().findViewById<TextView>(R.id.tv_remain_time).setAlpha(0f)
                requireView().findViewById<TextView>(R.id.tv_email_code_not_received).setAlpha(0f)
            }
        }
        ivDescDrawable = requireView().findViewById<ImageView>(R.id.iv_desc).drawable
        ivDescPaddingTop = requireView().findViewById<ImageView>(R.id.iv_desc).paddingTop

        val bundle = requireArguments()
        // Defaults to 0 the first time the step opens; later values come from the wrong-code path
        // and from the resend dialog.
        codeInputErrorCount = bundle.getInt("CodeInputErrorCount", 0)
        parentEmail = bundle.getString("ParentEmail", "")

        val isForRegister = (appActivity as ParentConsentActivity).isForRegister
        // Only the non-registration flow shows the address in the tips text; in the registration
        // flow the layout's text stays.
        if (!isForRegister) {
            (requireView().findViewById<TextView>(R.id.tv_check_email_code_tips)).setHtmlText(
                getString(R.string.check_parent_email_sent_code_tips, parentEmail),
                null, AFontHandler(appActivity))
        }

        // Must run after codeInputErrorCount has been read from the arguments, or a restored count
        // of 3 or more would keep the link hidden.
        updateNotReceivedView()

        //not receive text
        val notReceivedView: TextView =
            requireView().findViewById<TextView>(R.id.tv_email_code_not_received)
        notReceivedView.setPressedTextColor(ColorValues.dividerColor, ColorValues.secondaryColor)
        //resend text
        val tv_resent: TextView = requireView().findViewById<TextView>(R.id.tv_resent)
        tv_resent.setPressedTextColor(ColorValues.dividerColor, ColorValues.secondaryColor)
        //设置监听器
        notReceivedView.setOnClickListener { v ->
            if (v.tryLock()) return@setOnClickListener
            val modifyEmailDialog = ZenvafenStyleDialog.createDialog(
                activity, R.string.enter_email, R.string.sent_code_from_email
            )
            modifyEmailDialog.showInput()
            modifyEmailDialog.setMessageGravityStart()
            modifyEmailDialog.getMessageView().visibility = View.VISIBLE
            modifyEmailDialog.setButtonTexts(R.string.cancel, rightBtn = R.string.confirm)
            val inputView = modifyEmailDialog.getInputView()
            inputView.setMaxLines(1)
            inputView.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            inputView.setMaxLength(50)
            inputView.setGravity(Gravity.CENTER_VERTICAL or Gravity.START)
            inputView.setHorizontalPadding(DimenValues.textPadding, DimenValues.textPadding)
            ClearButtonHelper.attach(inputView)
            inputView.setHint(if (isForRegister) R.string.email_address else R.string.adult_email_address)
            inputView.setText(parentEmail)
            // Confirm is disabled while the trimmed input is empty, so blank addresses never reach
            // onRightClick.
            inputView.addTextWatcher(object : TextWatcherAdapter() {
                override fun notifyAfterTextChanged(editText: TextView, s: Editable) {
                    val length = s.trim().length
                    if (length == 0) {
                        modifyEmailDialog.disableButton()
                    } else {
                        modifyEmailDialog.enableButton()
                    }
                }
            })

            //设置顶部的额外的空间高度,这个高度要根据状态栏自适应
            modifyEmailDialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    val email = dialog?.getInputText()!!.trim()
                    // An address that fails the pattern only shows the invalid-email dialog and
                    // returns, so no code is sent.
                    if (!Regex("^[a-zA-Z0-9]([a-zA-Z0-9\\._-]*[a-zA-Z0-9])?@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$").matches(email)) {
                        activity.showSimpleDialog(
                            -1, R.string.invalid_email, R.string.ok
                        )
                        return
                    }
                    // Addresses that differ only by letter case count as the same, so parentEmail
                    // keeps its earlier spelling.
                    if (!email.equals(parentEmail, ignoreCase = true)) {
                        parentEmail = email
                        requireArguments().putString("ParentEmail", parentEmail)
                        activity.getIntent().putExtra("Email", email)
                        if (!isForRegister) {
                            (requireView().findViewById<TextView>(R.id.tv_check_email_code_tips)).setHtmlText(
                                getString(R.string.check_parent_email_sent_code_tips, parentEmail),
                                null, AFontHandler(appActivity)
                            )
                        }
                    }
                    // Passing isForRegister as silent means the registration flow gets no success
                    // dialog when a code is sent.
                    sendEmailCode(isForRegister)
                }

                override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                    // Pan mode moves the window for the keyboard; the listener below adds a
                    // further shift when the dialog's content would still be covered.
                    mImmersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    modifyEmailDialog?.getRootView()?.let {
                        it.setVerticalPadding(it.paddingTop, 0)
                    }
                    val statusBarHeight = ImmersionBar.getStatusBarHeight(appActivity)
                    mImmersionBar.setOnKeyboardListener { isPopup, keyboardHeight ->
                        if (isPopup) {
                            modifyEmailDialog.getContentLayout()?.let { container ->
                                container.post {
                                    //键盘弹出时上移对话框，避免被遮挡
                                    val offset = DisplayUtils.getScreenHeight(container.context, true) -
                                            keyboardHeight -
                                            (if (Build.VERSION.SDK_INT < 30) 0 else statusBarHeight) -
                                            container.bottom
                                    if (offset < 0) {
                                        container.translationY = offset.toFloat()
                                    }
                                }
                            }
                        } else {
                            modifyEmailDialog.getContentLayout()?.translationY = 0f
                        }
                    }
                }

            })
            modifyEmailDialog.showWithTag()
        }
        // Same dialog as the not-received link, with different titles and hint. A changed address
        // here also resets the wrong-code count to 0 in the field and in the arguments.
        tv_resent.setOnClickListener { v ->
            if (v.tryLock()) return@setOnClickListener
            val modifyEmailDialog = ZenvafenStyleDialog.createDialog(
                activity,
                R.string.resent, R.string.enter_email_which_get_code
            )
            modifyEmailDialog.showInput()
            modifyEmailDialog.setMessageGravityStart()
            modifyEmailDialog.getMessageView().visibility = View.VISIBLE
            modifyEmailDialog.setButtonTexts(R.string.cancel, rightBtn = R.string.confirm)
            val inputView = modifyEmailDialog.getInputView()
            inputView.setMaxLines(1)
            inputView.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            inputView.setMaxLength(50)
            inputView.setGravity(Gravity.CENTER_VERTICAL or Gravity.START)
            inputView.setHorizontalPadding(DimenValues.textPadding, DimenValues.textPadding)
            ClearButtonHelper.attach(inputView)
            inputView.setHint(R.string.email_address)
            inputView.setText(parentEmail)
            inputView.addTextWatcher(object : TextWatcherAdapter() {
                override fun notifyAfterTextChanged(editText: TextView, s: Editable) {
                    val length = s.trim().length
                    if (length == 0) {
                        modifyEmailDialog.disableButton()
                    } else {
                        modifyEmailDialog.enableButton()
                    }
                }
            })

            //设置顶部的额外的空间高度,这个高度要根据状态栏自适应
            modifyEmailDialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    val email = dialog?.getInputText()!!.trim()
                    if (!Regex("^[a-zA-Z0-9]([a-zA-Z0-9\\._-]*[a-zA-Z0-9])?@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$").matches(email)) {
                        activity.showSimpleDialog(
                            -1, R.string.invalid_email, R.string.ok
                        )
                        return
                    }
                    if (!email.equals(parentEmail, ignoreCase = true)) {
                        parentEmail = email
                        codeInputErrorCount = 0
                        // Only the stored count is reset; the not-received link keeps its current
                        // visibility until updateNotReceivedView runs again after the next wrong
                        // code.
                        bundle.putInt("CodeInputErrorCount", 0)
                        requireArguments().putString("ParentEmail", parentEmail)
                        activity.getIntent().putExtra("Email", email)
                        if (!isForRegister) {
                            (requireView().findViewById<TextView>(R.id.tv_check_email_code_tips)).setHtmlText(
                                getString(R.string.check_parent_email_sent_code_tips, parentEmail),
                                null, AFontHandler(appActivity)
                            )
                        }
                    }
                    sendEmailCode(isForRegister)
                }

                override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                    mImmersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    modifyEmailDialog?.getRootView()?.let {
                        it.setVerticalPadding(it.paddingTop, 0)
                    }
                    val statusBarHeight = ImmersionBar.getStatusBarHeight(appActivity)
                    mImmersionBar.setOnKeyboardListener { isPopup, keyboardHeight ->
                        if (isPopup) {
                            modifyEmailDialog.getContentLayout()?.let { container ->
                                container.post {
                                    //键盘弹出时上移对话框，避免被遮挡
                                    val offset = DisplayUtils.getScreenHeight(container.context, true) -
                                            keyboardHeight -
                                            (if (Build.VERSION.SDK_INT < 30) 0 else statusBarHeight) -
                                            container.bottom
                                    if (offset < 0) {
                                        container.translationY = offset.toFloat()
                                    }
                                }
                            }
                        } else {
                            modifyEmailDialog.getContentLayout()?.translationY = 0f
                        }
                    }
                }
            })
            modifyEmailDialog.showWithTag()
        }
        //初始化按钮状态
        requireView().findViewById<StatedButton>(R.id.btn_next).setEnabled(false)
        // Requires the code field to have a left compound drawable, because element 0 of
        // compoundDrawables is dereferenced with !!.
        val et_code: EditText = requireView().findViewById<EditText>(R.id.et_code)
        et_code.setAutoMoveCursorListener()
        // The hint view's left padding lines up with the text that follows the icon: padding plus
        // drawable padding plus icon width.
        val textPaddingHorizontal = et_code.paddingLeft + et_code.compoundDrawablePadding +
                et_code.compoundDrawables[0]!!.intrinsicWidth
        et_code.addHintView().setHorizontalPadding(
            textPaddingHorizontal, et_code.paddingRight
        )
        requireView().findViewById<EditText>(R.id.et_code)
            .addTextWatcher(object : TextWatcherAdapter() {
                // The button's enabled state and background change only when emptiness flips, so
                // typing more characters does not reset the pressed-state drawables.
                override fun notifyAfterTextChanged(editText: TextView, s: Editable) {
                    val leftCount = requireView().findViewById<StatedButton>(R.id.btn_next)
                    if (s.isEmpty()) {
                        if (leftCount.isEnabled) {
                            requireView().findViewById<StatedButton>(R.id.btn_next).setEnabled(false)
                            leftCount.setBackgroundResource(R.drawable.base_button_bg_disabled)
                        }
                    } else {
                        if (!leftCount.isEnabled) {
                            leftCount.isEnabled = true
                            leftCount.setButtonState(R.drawable.base_button_bg_down, R.drawable.base_button_bg_up)
                        }
                    }
                }
            })
        //设置点击监听器
        requireView().findViewById<StatedButton>(R.id.btn_next).setOnClickListener { v ->
            if (v.tryLock()) return@setOnClickListener
            val text = requireView().findViewById<EditText>(R.id.et_code).getText()
            val code = text.trim().toString()
            // The registration flow identifies the user with AppConfig.getImei(); otherwise it
            // uses the activity's loginName.
            val userId = if (isForRegister) AppConfig.getImei() else activity.getLoginName()
            activity.submitEmailCode(userId, parentEmail, code, createFragmentProxy(
                this, object : ZenvafenApi.ResultCallback<Boolean>() {
                    override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<Boolean>?) {
                        // If data is true, the code was accepted. Each flow opens its next screen
                        // with CLEAR_TOP and SINGLE_TOP, and then this activity finishes.
                        if (response!!.data) {
                            if (!isForRegister) {
                                activity.startActivityWith(BindDeviceActivity::class.java) {
                                    this.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    )
                                }
                                // Sent 500 ms after BindDeviceActivity starts. The broadcast
                                // carries the activity intent's extras, including the "Email"
                                // extra that the dialogs may have updated.
                                Schedulers.mainHandler.postDelayed({
                                    LocalBroadcastManager.getInstance(AppConfig.getAppContext()).sendBroadcast(
                                        Intent("com.jalvifen.zenvafen3.Action_ParentConsentCollectChildInfoCompleted").putExtras(
                                            activity.getIntent()
                                        )
                                    )
                                }, 500)
                            } else {
                                // Setting the registration step back to 0 and saving it happens
                                // before RegisterActivity is started.
                                RegisterData.getInstance().step = 0
                                RegisterData.getInstance().save()
                                activity.startActivityWith(RegisterActivity::class.java) {
                                    this.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    )
                                }
                            }
                            activity.finish()
                        } else if (response.state != -1) {
                            activity.showSimpleDialog(
                                -1, R.string.internal_error
                            )
                        } else {
                            // A state of -1 clears the code. Only the registration flow counts the
                            // miss, and its third miss reveals the not-received link.
                            val etCode = requireView().findViewById<EditText>(R.id.et_code)
                            etCode.setText("")
                            if (isForRegister) {
                                codeInputErrorCount++
                                bundle.putInt("CodeInputErrorCount", codeInputErrorCount)
                                updateNotReceivedView()
                            }
                        }
                    }
                }))
        }
        // The defaults -1 and 0 fail the check below, so a first visit starts no countdown.
        val lastRemainTime = bundle.getLong("LastRemainTime", -1)
        val lastRecordTime = bundle.getLong("LastRecordTime", 0)
        var consumeDuration = SystemTimeAdjuster.computeSynchronizedTime() - lastRecordTime
        DebugLog.info(
            "gyTest", "onViewCreated lastRemainTime "
                    + lastRemainTime + " lastRecordTime " + lastRecordTime
                    + " consumeDuration " + consumeDuration
        )
        // A negative elapsed time down to -61000 ms is taken as its absolute value, and anything
        // lower becomes 0. Example: -5000 is treated as 5000 elapsed, and -70000 as 0 elapsed.
        if (consumeDuration < 0) {
            consumeDuration = if (consumeDuration >= -61000) {
                -consumeDuration
            } else {
                0
            }
        }
        // Example: remaining 45000 and elapsed 10000 restart the countdown at 35000. Elapsed of
        // 45000 or more starts nothing, and the resend views keep their layout defaults.
        if (lastRemainTime > 0 && lastRecordTime > 0) {
            if (consumeDuration < lastRemainTime) {
                startCountDown(lastRemainTime - if (consumeDuration >= 0) consumeDuration else 0)
            }
        }
    }

    /**
     * Below 3 wrong codes the not-received link is gone and the remaining-time view keeps a 19 dp
     * bottom margin; at 3 or more the link shows and the margin grows to 36 dp to make room.
     */
    fun updateNotReceivedView() {
        if (codeInputErrorCount < 3) {
            val lp1 = requireView().findViewById<TextView>(R.id.tv_remain_time)
                .layoutParams as ViewGroup.MarginLayoutParams
            lp1.bottomMargin = DimenValues.dpToPx(19f)
            val notReceivedView = requireView().findViewById<TextView>(R.id.tv_email_code_not_received)
            notReceivedView.visibility = View.GONE
        } else {
            val lp = requireView().findViewById<TextView>(R.id.tv_remain_time)
                .layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = DimenValues.dpToPx(36f)
            val notReceivedView = requireView().findViewById<TextView>(R.id.tv_email_code_not_received)
            notReceivedView.visibility = View.VISIBLE
        }
    }

    /**
     * Example: 45000 ms is shown as 45”, 60000 as 60”, and 125000 as 02’05”. The tag keeps the raw
     * Long milliseconds that onDestroyView saves.
     */
    private fun formatRemainTime(view: TextView, remain: Long) {
        val textContent: String
        val remainSec = remain / 1000
        textContent = if (remainSec <= 60) {
            String.format("%02d”", remainSec)
        } else {
            String.format("%02d’%02d”", remainSec / 60, remainSec % 60)
        }
        view.text = textContent
        view.setTag(remain)
    }

    /**
     * True means a countdown is running: resend and tips are hidden and the remaining time is
     * shown. False does the reverse.
     */
    private fun setResendViewsState(loading: Boolean) {
        if (loading) {
            requireView().findViewById<TextView>(R.id.tv_resent).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.tv_tips).setVisibility(View.GONE)
            requireView().findViewById<TextView>(R.id.tv_remain_time).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<TextView>(R.id.tv_resent).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tv_tips).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.tv_remain_time).setVisibility(View.GONE)
        }
    }

    /**
     * Restarts from the given milliseconds with one tick per second. The text shown before the
     * first tick comes from the activity's remainTimeLimit.
     */
    private fun startCountDown(duration: Long) {
        countDownTimer?.cancel()
        setResendViewsState(true)
        val remainTimeView = requireView().findViewById<TextView>(R.id.tv_remain_time)
        remainTimeView.text = (appActivity as ParentConsentActivity).remainTimeLimit.toString() + "’"
        // Read once here; the callbacks below use this captured value.
        val isForRegister = (appActivity as ParentConsentActivity).isForRegister
        countDownTimer = MyAppJavaMemoryTools.MyCountDownTimer(
            duration,
            1000,
            InnerClassHelper.createProxyInnerClassInstance(true, appActivity,
                object : MyAppJavaMemoryTools.MyCountDownTimer.TickCallback {
                // In the registration flow, every tick stores the current synchronized time in
                // RegisterData and saves it.
                override fun onTick2(millisUntilFinished: Long) {
                    formatRemainTime(remainTimeView, millisUntilFinished)
                    if (isForRegister) {
                        RegisterData.getInstance().parentEmailSentCodeCountDownTimerRecordTime =
                            SystemTimeAdjuster.computeSynchronizedTime()
                        RegisterData.getInstance().save()
                    }
                }

                // Restores the resend views and clears the registration record time. The Int tag 0
                // stops onDestroyView from saving a countdown, and any exception here is only
                // printed.
                override fun onFinish() {
                    DebugLog.info("gyTest", "mCountDownTimer onFinish")
                    try {
                        setResendViewsState(false)
                        if (isForRegister) {
                            RegisterData.getInstance().parentEmailSentCodeCountDownTimerRecordTime = 0
                            RegisterData.getInstance().save()
                        }
                        remainTimeView.text = "60’"
                        remainTimeView.tag = 0
                        countDownTimer = null
                    } catch (ignore: Exception) {
                        ignore.printStackTrace()
                    }
                }
            }))
        countDownTimer!!.start()
    }

    /**
     * Asks the activity to send a code to parentEmail. On success the code field is cleared, the
     * success dialog appears unless silent is set, and a countdown of remainTimeLimit starts.
     */
    private fun sendEmailCode(silent: Boolean) {
        val hostActivity = appActivity as ParentConsentActivity
        hostActivity.sendEmailCode(
            parentEmail,
            createFragmentProxy(this, object : ZenvafenApi.ResultCallback<Boolean>() {
                override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<Boolean>?) {
                    if (response!!.data) {
                        (requireView().findViewById<EditText>(R.id.et_code) as EditText).setText("")
                        if (!silent) {
                            hostActivity.showSimpleDialog(
                                -1, R.string.send_code_success
                            )
                        }
                        startCountDown(hostActivity.remainTimeLimit)
                    } else if (response.state != -1) {
                        hostActivity.showSimpleDialog(
                            -1, R.string.internal_error
                        )
                    }
                }
            })
        )
    }
}
