/*
 * Shows a dialog where the user types a phone number for the currently bound device, then sends
 * that number with the device's serial number to the setListenNo520 API. The dialog is built only
 * after the device permission check succeeds. Its message, input field and button row are then
 * moved into a vertical layout inside a ScrollView. While the keyboard is shown, a listener limits
 * the scroll view's height and shifts the dialog so the input's bottom lines up with the bottom of
 * the space left above the keyboard. When the keyboard hides, it undoes both changes.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.gyf.immersionbar.ImmersionBar
import kotlin.jvm.internal.Ref
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.ToastUtils
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.postBeforeDraw
import com.jalvifen.zenvafen3.utils.setAutoMoveCursorListener
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

/**
 * Used as a plain () -> Unit action, so a caller can run it like any function value.
 */
class ShowSuperHearDialogAction(private val fragment: MainFragment) : () -> Unit {
    override fun invoke() {
        // Quietly does nothing when no device is bound or the fragment has no base activity. The
        // serial number is read once here and reused in the request body.
        val bind = AppConfig.getCurrentDeviceBind() ?: return
        val serialNumber = bind.Serialnumber
        val baseActivity = fragment.getBaseActivity() ?: return
        // The dialog is created only inside onSuccess of this callback, and the callback is
        // wrapped by createFragmentProxy before it is passed on.
        baseActivity.accessDeviceWithUserPermissionCheck(true, false, false, null,
            fragment.createFragmentProxy(object : ZenvafenApi.ResultCallback<Any>() {
                override fun onSuccess(apiCall: ApiCall?, apiResponse: ZenvafenApi.ApiResponse<Any>?) {
                    val scrollView = ScrollView(fragment.getAppActivity())
                    val contentViewLayout = LinearLayout(fragment.getAppActivity())
                    contentViewLayout.setOrientation(LinearLayout.VERTICAL)
                    // Starts as null so the nested callbacks below can refer to the dialog. It
                    // gets its value from showSimpleTwoButtonsDialogTips, so it stays null if the
                    // base activity is gone.
                    var dialog: ZenvafenStyleDialog? = null
                    // Stays 0 until the deferred measurement in the dialog setup runs. The
                    // keyboard listener reads it as the normal content height.
                    var minScrollViewHeight = 0
                    dialog = fragment.getBaseActivity()
                        ?.showSimpleTwoButtonsDialogTips(
                            R.string.enter_phone_of_super_hearing_device,
                            R.string.enter_a_phone_number,
                            rightTextId = R.string.done,
                            callback = object : ZenvafenStyleDialog.DialogCallback() {
                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                    // This dialog is the callback parameter, which hides the outer
                                    // variable of the same name.
                                    val number = dialog!!.getInputText().trim()
                                    // 除数字、空白、括号和横线外，最多只允许一个加号
                                    val leftoverChars = number.replace("[\\d\\s()-]".toRegex(), "")
                                    // Fails when the stripped string has two or more characters,
                                    // or one character that is not "+". Example: "+1 (555)
                                    // 123-4567" strips to "+" and passes. "12a" leaves "a", and
                                    // "++1" leaves "++", so both fail.
                                    if (leftoverChars.isNotEmpty() && (leftoverChars.length > 1
                                                || (leftoverChars.length == 1 && leftoverChars != "+"))
                                    ) {
                                        ToastUtils.showResource(fragment.getAppActivity(), R.string.call_phone_input_correct)
                                        return
                                    }

                                    // 只保留可拨号的字符后再校验
                                    val input = PhoneNumberFormatter.digitsOnly(number)
                                    // If the cleaned number is empty, nothing happens and the
                                    // dialog stays open.
                                    if (input.isNotEmpty()) {
                                        // Needs an optional leading + followed by 3 to 24 digits.
                                        // "12" is too short, and "+123" passes.
                                        if (!input.matches("\\+?[0-9]{3,24}".toRegex())) {
                                            ToastUtils.showResource(fragment.getAppActivity(), R.string.call_phone_input_correct)
                                            return
                                        }

                                        // The dialog is closed and the progress bar shown before
                                        // the request is sent. The result is handled by
                                        // SuperHearCallback, wrapped by the fragment proxy.
                                        dialog.dismissAllowingStateLoss()
                                        fragment.getBaseActivity()?.showProgressBar()
                                        RequestSender.send(
                                            ZenvafenApi.setListenNo520.getApi().request("{\"Serialnumber\":\"$serialNumber\",\"ListenNo\":\"$input\"}"),
                                            fragment.createFragmentProxy(SuperHearCallback(fragment))
                                        )
                                    }
                                }

                                override fun onImmersionBarCreated(sheetImmersionBar: ImmersionBar) {
                                    dialog!!.rootView!!.paddingBottom
                                    // 去掉底部间距，保留顶部间距
                                    dialog!!.rootView!!.apply {
                                        // Keeps the current top padding and sets the bottom
                                        // padding to 0.
                                        setVerticalPadding(paddingTop, 0)
                                    }
                                    sheetImmersionBar.keyboardEnable(true, 0x20)
                                    val navigationBarHeight = ImmersionBar.getNavigationBarHeight(fragment.getAppActivity())
                                    // The lambda receives whether the keyboard is up and its
                                    // height. It uses those values, plus navigationBarHeight and
                                    // minScrollViewHeight, to lay out the dialog.
                                    sheetImmersionBar.setOnKeyboardListener { isPopup, keyboardHeight ->
                                        LogUtil.debug("gyTest", "isPopup $isPopup keyboardHeight $keyboardHeight minScrollViewHeight $minScrollViewHeight navigationBarHeight $navigationBarHeight")

                                        if (isPopup) {
                                            // 按钮所在布局的高度（含上下外边距）
                                            val imageLayout = dialog!!.getButtons()[0].getParentGroup()!!
                                            val layoutParams = imageLayout.layoutParams as ViewGroup.MarginLayoutParams
                                            val imageLayoutHeightWithTopMargin = imageLayout.measuredHeight + layoutParams.topMargin
                                            // Height of the button row's parent plus its top and
                                            // bottom margins. It is used below as the most bottom
                                            // padding to add.
                                            val buttonBottom = imageLayoutHeightWithTopMargin + layoutParams.bottomMargin

                                            // 获取屏幕高度
                                            val screenHeight = DisplayUtils.getScreenHeightMetrics(fragment.getBaseActivity(), true)
                                            // Android 11 及以上还需减去导航栏高度
                                            val availableHeight = screenHeight - keyboardHeight - if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) 0 else navigationBarHeight
                                            var updatedContentHeight = minScrollViewHeight
                                            // Keeps at least 160 between the available height and
                                            // the scroll view height. Example: available 1000 and
                                            // min 900 differ by only 100, so the height becomes
                                            // 840. With min 500, the height stays 500.
                                            if (availableHeight - minScrollViewHeight < 160) {
                                                updatedContentHeight = availableHeight - 160
                                            }
                                            scrollView.layoutParams.height = updatedContentHeight
                                            scrollView.requestLayout()

                                            // 等待布局完成后再调整位置
                                            contentViewLayout.postBeforeDraw(120L) {
                                                dialog?.let { dialog ->
                                                    // 输入框底部在屏幕上的位置
                                                    val location = intArrayOf(0, 0)
                                                    val checkboxLayout = dialog.getInputView()
                                                    checkboxLayout.getLocationOnScreen(location)
                                                    // Screen Y of the input's bottom edge.
                                                    // getLocationOnScreen includes any translation
                                                    // already applied to the dialog.
                                                    val locationInScreenY = location[1] + checkboxLayout.measuredHeight
                                                    // 让输入框底部对齐可用区域的底部
                                                    val translation = availableHeight - locationInScreenY
                                                    dialog.getDialogLayout()?.let { it.translationY += translation.toFloat() }

                                                    // 内容高度超过限高时在底部补上 padding
                                                    if (updatedContentHeight < contentViewLayout.measuredHeight) {
                                                        // Overflow is the content height minus the height
                                                        // limit. Example: buttonBottom 150, content 900 and
                                                        // limit 840 give overflow 60, so p = 90 of bottom
                                                        // padding. With content 1000, p = -10 and no padding
                                                        // is added.
                                                        val p = buttonBottom - (contentViewLayout.measuredHeight - updatedContentHeight)
                                                        if (p > 0) {
                                                            contentViewLayout.setPadding(0, 0, 0, p)
                                                        }
                                                    }

                                                    // 添加延迟滚动
                                                    scrollView.postDelayed({
                                                        scrollView.fullScroll(View.FOCUS_DOWN)  // 确保滚动到底部
                                                    }, 100)
                                                }
                                            }
                                        } else {
                                            // 键盘收起时恢复默认高度
                                            scrollView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                            scrollView.requestLayout()
                                            contentViewLayout.setPadding(0, 0, 0, 0)
                                            // 恢复对话框位置
                                            dialog?.getDialogLayout()?.translationY = 0f
                                        }
                                    }
                                }
                            }
                        )
                    // Runs only when a dialog was created. It shows the input, sets up the edit
                    // text, then rebuilds the layout as message, input, then button row inside the
                    // scroll view.
                    dialog?.apply {
                        showInput()
                        getMessageView()!!.setVisibility(View.VISIBLE)
                        setMessageGravityStart()
                        val editText = getInputView()!!
                        // The button is disabled before the text watcher is attached. The watcher
                        // receives the dialog and the prefix string.
                        disableButton()
                        editText.setGravity(Gravity.START or Gravity.CENTER_VERTICAL)
                        editText.setHorizontalPadding(AppContextHolder.ToolbarDimens.textPadding, 0)
                        // The hint switches between the "sign" prefix while focused and the plain
                        // prefix when not focused.
                        editText.setAutoMoveCursorListener { view, hasFocus ->
                            editText.setHint(fragment.getAppActivity()!!.getString(if (hasFocus) R.string.sub_ua_phone_number_prefix_sign else R.string.sub_ua_phone_number_prefix))
                        }
                        editText.setHint(R.string.sub_ua_phone_number_prefix)
                        val initPrefix = fragment.getAppActivity()!!.getString(R.string.sub_ua_phone_number_prefix_sign)
                        editText.addTextChangedListener(SuperHearTextWatcher(editText, Ref.ObjectRef<ZenvafenStyleDialog?>().apply { element = dialog }, initPrefix))
                        editText.setInputType(InputType.TYPE_CLASS_PHONE)
                        // The message is held here: setContentView takes it out of the dialog's tree.
                        val messageView = getMessageView()
                        setContentView(scrollView)
                        // 重新排布弹窗到滚动页面
                        contentViewLayout.addView(messageView)
                        // A view can have only one parent, so the input is removed from its old
                        // parent before it is added again. Otherwise addView would throw.
                        val group = editText.getParentGroup()
                        if (group != null) {
                            group.removeView(editText)
                        }
                        contentViewLayout.addView(editText)
                        // The button row is found as the parent of the first button, then moved
                        // from contentLayout into the scrollable layout.
                        val oldImageLayout = getButtons()[0].getParentGroup()!!
                        getContentLayout()?.removeView(oldImageLayout)
                        contentViewLayout.addView(oldImageLayout)
                        scrollView.addView(contentViewLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        // Runs after layout, when bottom is set. It stores the input's bottom,
                        // relative to contentViewLayout, plus the dialog's input margin as the
                        // normal content height.
                        editText.postBeforeDraw(120L) {
                            minScrollViewHeight = editText.bottom + ZenvafenStyleDialog.inputBottomMargin
                        }
                        // 点击内容区域时隐藏键盘
                        contentViewLayout.setOnClickListener { v: View -> hideKeyboard(fragment, v) }
                    }
                }

                private fun hideKeyboard(fragment: MainFragment, view: View) {
                    fragment.getBaseActivity()?.hideInputMethod(view)
                }
            })
        )
    }
}
