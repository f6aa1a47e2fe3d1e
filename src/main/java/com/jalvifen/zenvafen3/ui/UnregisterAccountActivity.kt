/*
 * Lets a logged-in user pick some of their main-role watches and/or their own account to remove,
 * checks their password, then runs the removal and shows progress. Selections live in
 * selectedSerialNumbers and selectedUserLoginName and are mirrored in the row views and the Done
 * button. The flow is onDoneButtonClicked, then the password check, then confirmAndUnregister,
 * then unregisterAccount. From there either unbindSelectedWatches runs on the IO executor, or a
 * lone Remove_User request is sent. Results reach the main thread no sooner than 2 s after the
 * start and end in onUnregisterCompleted or an error dialog, while setHandlingProgress and the two
 * done-flags block Back.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.adjustToSystemTime
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.utils.decryptFromStr
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppConfig.ConfigKey
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UiConstants.ColorValues
import com.jalvifen.zenvafen3.config.UiConstants.FontNames
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.DeviceFactoryClearOptions
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.ClearButtonHelper
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.overlayColor
import com.jalvifen.zenvafen3.utils.buildRequest
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.enableMarquee
import com.jalvifen.zenvafen3.utils.getDeviceDisplayName
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog.DialogCallback
import com.jalvifen.zenvafen3.widgets.StatedButton
import java.util.Date

class UnregisterAccountActivity : BaseActivity() {
    private lateinit var user: ZenvafenUser

    /**
     * Serial numbers of the ticked watches. A LinkedHashSet keeps tap order, so
     * unbindSelectedWatches works through the watches in that order and a serial is never held
     * twice.
     */
    private val selectedSerialNumbers = LinkedHashSet<String>()
    /**
     * Set once Remove_User returns a valid response. It is never cleared, so it keeps Back blocked
     * and makes onUnregisterCompleted wipe local data.
     */
    private var userRemovedOnServer = false
    /**
     * Set after the first watch's factory request succeeds. onDestroy reads it to reset session
     * state, and a successful account removal clears it again.
     */
    private var watchesUnbound = false
    /**
     * Empty means the account row is not ticked. Otherwise it holds the user's loginName.
     */
    private var selectedUserLoginName: String = ""
    /**
     * True when the stored bind list held watches that loadWatchList filtered out for not being
     * main. confirmAndUnregister uses it to choose a warning.
     */
    private var hasNonMainWatches = false

    /**
     * Built on the first non-empty progress text, then reused for every later progress display.
     */
    private var progressAnimation: RotateAnimation? = null
    /**
     * Index 0 is used while no progress text shows. Index 1, a blend of the primary color, is used
     * while the overlay is up.
     */
    private val progressColors = intArrayOf(
        ColorValues.primaryColor,
        overlayColor(ColorValues.primaryColor, 0xcc000000.toInt())
    )
    /**
     * The text on the progress overlay. A non-empty value means work is in progress; it is saved
     * and restored across recreation.
     */
    private var handlingProgressText = ""
    /**
     * Plain-text password, decrypted once at start. It is compared with the dialog input and sent
     * as "pwd" in Remove_User.
     */
    private var userPassword = ""

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.title_unregister_account)
    }

    /**
     * The user check must come first: user is lateinit and every later step reads it. Without a
     * logged-in user the activity finishes before any view is set.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        val u = AppConfig.getCurrentUser()
        if (u == null || !u.isLogined) {
            finish()
            return
        }
        user = u
        userPassword = decryptFromStr(user.password, null) ?: ""

        setContentView(R.layout.activity_unregister_account)
        // After recreation the saved progress text is shown again, so an interrupted removal still
        // covers the screen.
        handlingProgressText = savedInstanceState?.getString("Key_HandlingProgressText", "") ?: ""
        immersionBar?.statusBarColorInt(
            if (handlingProgressText.isEmpty()) progressColors[0] else progressColors[1]
        )
        // restoredBackState is true here so setHandlingProgress leaves the bar alone; the color
        // was already passed on the line above.
        setHandlingProgress(handlingProgressText, restoredBackState = true)

        setupToolbar()

        findViewById<View>(R.id.container_user).setOnClickListener { onUserRowClicked(it) }
        findViewById<View>(R.id.container_user).findViewById<TextView>(R.id.tt_user_name).apply {
            text = user.username
            isSelected = true
        }
        findViewById<View>(R.id.container_user).findViewById<TextView>(R.id.tt_watch_id).apply {
            text = user.loginName
            this.enableMarquee()
        }

        // initial default selections
        if (savedInstanceState == null) {
            // On a fresh start the account row is shown unticked, at alpha 0.75 with its checkbox
            // cleared. On restore the row is set below instead.
            setItemSelected(findViewById<View>(R.id.container_user) as ViewGroup, false)
        }

        // setup watch list
        findViewById<RecyclerView>(R.id.rv_watch).apply {
            layoutManager = LinearLayoutManager(this@UnregisterAccountActivity)
            itemAnimator = DefaultItemAnimator()
            adapter = watchAdapter
        }
        // This must run before the empty check below, which reads the adapter's data to pick the
        // tip text.
        loadWatchList()

        if (watchAdapter.data.isEmpty()) {
            findViewById<TextView>(R.id.tv_tips_remove_account).setText(R.string.unregister_tips_no_watch)
        }

        // restore selections
        if (savedInstanceState != null) {
            // Saved watch serials are only restored when there are rows to show them. With no main
            // watches a stale selection is dropped.
            if (watchAdapter.data.isNotEmpty()) {
                savedInstanceState.getStringArrayList("Key_SelectedWatch")?.let {
                    selectedSerialNumbers.addAll(it)
                }
            }
            // Only a flag is saved. The login name is rebuilt from the current user, so it always
            // matches the logged-in account.
            if (savedInstanceState.getBoolean("Key_IsSelectedAppAccount", false)) {
                selectedUserLoginName = user.loginName
                findViewById<View>(R.id.container_user).isSelected = true
                setItemSelected(findViewById<View>(R.id.container_user) as ViewGroup, true)
            }
            // Done is enabled when at least one thing is selected, the same rule the row click
            // handlers use.
            updateDoneButton(selectedUserLoginName.isNotEmpty() || selectedSerialNumbers.isNotEmpty())
        }

        findViewById<Button>(R.id.btn_done).setOnClickListener { onDoneButtonClicked(it) }
    }

    /**
     * Keys are written only when they carry something. The reading side falls back to empty or
     * false, so a missing key means nothing was selected.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putString("Key_HandlingProgressText", handlingProgressText)

        if (selectedSerialNumbers.isNotEmpty()) {
            outState.putStringArrayList(
                "Key_SelectedWatch",
                ArrayList(selectedSerialNumbers)
            )
        }
        if (selectedUserLoginName.isNotEmpty()) {
            outState.putBoolean("Key_IsSelectedAppAccount", true)
        }
    }

    /**
     * Back is ignored while removal runs and after any server-side change, so the user cannot
     * leave mid-way.
     */
    override fun onBackPressed() {
        if (isHandlingInProgress())
            return
        super.onBackPressed()
    }

    override fun onDestroy() {
        // reset session state once watches were unbound
        if (watchesUnbound) {
            TSessionManager.resetSessionState()
        }
        super.onDestroy()
    }

    /**
     * The button is only changed when its enabled state actually flips. Example: a second
     * selection while already enabled leaves the state drawable untouched.
     */
    private fun updateDoneButton(enabled: Boolean) {
        if (enabled) {
            if (!findViewById<Button>(R.id.btn_done).isEnabled) {
                findViewById<Button>(R.id.btn_done).isEnabled = true
                findViewById<Button>(R.id.btn_done).createStateDrawableFromRes(
                    R.drawable.button_primary_pressed,
                    R.drawable.button_primary_normal
                )
            }
        } else if (findViewById<Button>(R.id.btn_done).isEnabled) {
            findViewById<Button>(R.id.btn_done).isEnabled = false
            findViewById<Button>(R.id.btn_done).setBackgroundResource(R.drawable.button_background_disabled)
        }
    }

    /**
     * Toggles the account row. The view's selected state and selectedUserLoginName always change
     * together.
     */
    private fun onUserRowClicked(view: View) {
        if (view.isSelected)  {
            view.isSelected = false
            selectedUserLoginName = ""
        }
        else {
            view.isSelected = true
            selectedUserLoginName = user.loginName
        }

        setItemSelected(view as ViewGroup, view.isSelected)

        updateDoneButton(selectedUserLoginName.isNotEmpty() || selectedSerialNumbers.isNotEmpty())
    }

    /**
     * Expects the row's third child, index 2, to be its CheckBox. Unselected rows are dimmed to
     * 0.75 alpha.
     */
    private fun setItemSelected(view: ViewGroup, selected: Boolean) {
        view.alpha = if (selected) 1f else 0.75f
        (view[2] as CheckBox).isChecked = selected
    }

    /**
     * Shows the main watches from loadWatchList. Each tap adds or removes the row's serial in
     * selectedSerialNumbers.
     */
    private val watchAdapter = object :
        BaseQuickAdapter<Device_Bind, BaseViewHolder>(R.layout.item_unregister_watch) {
        init {
            // The clicked row's look is set from the set after the toggle. Example: tapping a
            // ticked row removes its serial, so it unticks and dims.
            setOnItemClickListener { _, view, position ->
                getItemOrNull(position)?.let { b ->
                    if (selectedSerialNumbers.contains(b.Serialnumber)) {
                        selectedSerialNumbers.remove(b.Serialnumber)
                    } else {
                        selectedSerialNumbers.add(b.Serialnumber)
                    }
                    setItemSelected(view as ViewGroup, selectedSerialNumbers.contains(b.Serialnumber))

                    updateDoneButton(selectedUserLoginName.isNotEmpty() || selectedSerialNumbers.isNotEmpty())
                }
            }
        }

        // Selection is re-applied on every bind, so recycled rows always match
        // selectedSerialNumbers rather than a previous item.
        override fun convert(holder: BaseViewHolder, item: Device_Bind) {
            holder.setText(R.id.tt_watch_id, "TTID:${item.Serialnumber}")
            holder.getView<TextView>(R.id.tt_user_name).run {
                text = item.Dev.getDeviceDisplayName()
                isSelected = true
            }
            setItemSelected(
                holder.itemView as ViewGroup,
                selectedSerialNumbers.contains(item.Serialnumber)
            )
        }
    }

    /**
     * Only binds with IsMain set are listed. Example: 4 stored binds with 3 main gives 3 rows and
     * hasNonMainWatches true. A null stored list leaves the adapter unchanged.
     */
    private fun loadWatchList() {
        AppConfig.getList(ConfigKey.deviceBinds, Device_Bind::class.java)?.let {
            val temp = ArrayList<Device_Bind>()
            for (b in it) {
                if (b.IsMain) {
                    temp.add(b)
                }
            }
            hasNonMainWatches = it.size > temp.size
            watchAdapter.setList(temp)
        }

        // With no main watches, the watch section is hidden and the account title moves up to the
        // top.
        if (watchAdapter.data.isEmpty()) {
            (findViewById<TextView>(R.id.tv_title_account).layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            findViewById<LinearLayout>(R.id.container_watch).visibility = View.GONE
        }
    }

    /**
     * A true result from releaseLock(1000) drops the click, so a quick second tap opens no second
     * dialog.
     */
    private fun onDoneButtonClicked(view: View) {
        if (view.releaseLock(1000))
            return

        val dlg = showSimpleTwoButtonsDialogTipsDefaults(
            R.string.dialog_title_delete_account, -1, R.string.dialog_button_cancel, R.string.dialog_button_close
        )
        // The dialog is reshaped into a password prompt: input shown, message hidden, title
        // centered.
        dlg.showInput()
        dlg.setPopLineVisibility(View.GONE)
        dlg.hideMessage()
        dlg.getTitleView().gravity = Gravity.CENTER
        dlg.setDismissMode()

        dlg.getInputView()?.run {
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTypefaceFromPath(FontNames.regularFont)
            ClearButtonHelper.attach(this)
            setHint(R.string.hint_enter_account_password)

            addTextWatcher(object : TextWatcherAdapter() {
                override fun afterTextChanged(textView: TextView, editable: Editable?) {
                    // The right button follows the input. A blank or whitespace-only entry
                    // disables it, while a null editable enables it.
                    if (editable == null || editable.trim().isNotEmpty()) {
                        dlg.enableButton()
                    } else {
                        dlg.disableButton()
                    }
                }
            })
        }

        // The button starts disabled, since the input is empty until the watcher fires.
        dlg.disableButton()

        dlg.callback = object : DialogCallback() {
            override fun onImmersionBarCreated(ib: ImmersionBar) {
                ib.keyboardEnable(true, 32)

                dlg.rootView?.run {
                    setVerticalPadding(paddingTop, 0)
                }

                // navBarHeight is read once, when the bar is ready, and reused for every keyboard
                // event below.
                val navBarHeight = ImmersionBar.getNavigationBarHeight(thisActivity)
                ib.setOnKeyboardListener { isKeyboard, keyboardHeight ->
                    if (isKeyboard) {
                        // bring up, from small to big
                        dlg.rootView?.let { group ->
                            group.post {
                                val screenHeight =
                                    DisplayUtils.getScreenHeightMetrics(group.context, true)
                                // A negative value is how far the dialog's bottom would sit under
                                // the keyboard. Example: below API 30, screen 2400, keyboard 900
                                // and bottom 1700 give -200, so the dialog moves up 200 px. From
                                // API 30 the nav bar height is also subtracted.
                                val overlapHeight =
                                    screenHeight - keyboardHeight - (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) 0 else navBarHeight) - group.bottom
                                if (overlapHeight < 0) {
                                    group.translationY = overlapHeight.toFloat()
                                }
                            }
                        }
                    } else {
                        // hide, from big to small
                        dlg.rootView?.translationY = 0f
                    }
                }
            }

            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                // The input is trimmed before the compare. A mismatch offers a password reset,
                // whose right button re-clicks Done to show this prompt again.
                val pwd = dialog!!.getInputText().trim().toString()
                if (userPassword != pwd) {
                    showResetPasswordDialog()
                    return
                }
                confirmAndUnregister()
            }
        }
    }

    /**
     * Chooses an extra warning from what is selected versus the main watches listed. Example: 3
     * listed, 1 ticked plus the account gives subCount 2 and the first warning. With the account
     * unticked, all 3 ticked and no non-main binds, the second warning shows. Any other case
     * proceeds with no prompt.
     */
    private fun confirmAndUnregister() {
        // 最后确认
        val count = selectedSerialNumbers.size
        val total = watchAdapter.data.size
        var tips = -1
        if (total > 0) {
            val subCount = total - count
            if (selectedUserLoginName.isNotEmpty()) {
                if (subCount > 0)
                    tips = R.string.unregister_tips_with_users
            } else if (subCount == 0 && !hasNonMainWatches){
                tips = R.string.unregister_tips_no_watches
            }
        }
        if (tips != -1) {
            val dlg = showSimpleTwoButtonsDialogTipsDefaults(
                R.string.dialog_title_remove_user, tips, R.string.dialog_button_cancel, R.string.dialog_button_ok)
            dlg.setButtonLayout(1)
            dlg.setButtonsTopMargin(ZenvafenStyleDialog.getWhyMarginPx())
            dlg.callback = object : DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    unregisterAccount()
                }
            }
        } else {
            unregisterAccount()
        }
    }

    /**
     * startTime is taken here, so every later result waits until 2 s have passed since Confirm.
     */
    private fun unregisterAccount() {
        val startTime = System.currentTimeMillis()
        if (selectedSerialNumbers.isNotEmpty()) {
            // Maps each ticked serial to its Device, for the display names unbindSelectedWatches
            // shows. The map is built on the main thread from the adapter data.
            val map = LinkedHashMap<String, Device>()
            watchAdapter.data.forEach { devBind ->
                if (selectedSerialNumbers.contains(devBind.Serialnumber)) {
                    map[devBind.Serialnumber] = devBind.Dev
                }
            }
            // When watches are ticked, the blocking request loop runs off the main thread. Account
            // removal, if also ticked, happens at the end of that loop.
            Schedulers.ioExecutor.execute {
                unbindSelectedWatches(map, startTime)
            }
        } else if (selectedUserLoginName.isNotEmpty()) {
            setHandlingProgress(getString(R.string.progress_removing_account))
            // Only reached when the account alone is ticked. The progress text is set first, so
            // Back is blocked before the request goes out.
            RequestSender.enqueue(
                ZenvafenApi.removeUser.api.buildRequest(
                    "LoginName" to selectedUserLoginName,
                    "pwd" to userPassword
                ),
                createActivityProxy(RemoveUserCallback(startTime, this, this))
            )
        }
    }

    /**
     * Receives the result of a lone Remove_User request. The same activity is passed as both
     * activity and owner.
     */
    private class RemoveUserCallback(
        private val startTime: Long,
        private val activity: UnregisterAccountActivity,
        private val owner: UnregisterAccountActivity,
    ) : ZenvafenApi.ResultCallback<Int>() {
        /**
         * Only HTTP-style code 200 with a non-null response counts as valid.
         */
        override fun isValidResponse(
            response: ZenvafenApi.ApiResponse<Int>?,
        ) = response != null && response.code == 200

        override fun handleFailure(
            call: ApiCall,
            throwable: Throwable?
        ) {
            super.handleFailure(call, throwable)

            // The wait tops up to 2 s since startTime. Example: 600 ms elapsed gives a 1400 ms
            // delay; 2500 ms elapsed gives 0.
            var subTime = System.currentTimeMillis() - startTime
            if (subTime < 2000) {
                subTime = 2000 - subTime
            } else {
                subTime = 0
            }
            Schedulers.mainExecutor.handler.postDelayed({
                if (!InnerClassHelper.isActivityDestroyed(activity)) {
                    activity.setHandlingProgress("")
                    activity.showSimpleDialogTipsDefaults(
                        R.string.dialog_title_failed,
                        R.string.dialog_message_operation_failed,
                    )
                }
            }, subTime)
        }

        override fun onSuccess(
            call: ApiCall,
            body: ZenvafenApi.ApiResponse<Int>?
        ) {
            // data is read with !! and assumed non-null whenever the code is 200.
            if (isValidResponse(body)) {
                val resultValue = body!!.data!!

                var subTime = System.currentTimeMillis() - startTime
                if (subTime < 2000) {
                    subTime = 2000 - subTime
                } else {
                    subTime = 0
                }

                // Set before the delayed post, so Back is already blocked and
                // onUnregisterCompleted sees the account as removed.
                owner.userRemovedOnServer = true
                Schedulers.mainExecutor.handler.postDelayed({
                    if (!InnerClassHelper.isActivityDestroyed(activity)) {
                        activity.setHandlingProgress("")
                        // Result values 0 and 2 finish the removal. Any other value shows the
                        // error dialog even though the request succeeded.
                        if (resultValue == 0 || resultValue == 2) {
                            owner.onUnregisterCompleted()
                        } else {
                            activity.showSimpleDialogTipsDefaults(
                                R.string.dialog_title_failed,
                                R.string.dialog_message_operation_failed,
                            )
                        }
                    }
                }, subTime)
            } else {
                handleFailure(call, null)
            }
        }
    }

    /**
     * Runs after a removal finishes, either with the account removed or with only watches unbound.
     */
    private fun onUnregisterCompleted() {
        if (userRemovedOnServer) {
            // Local tables are wiped only when the server removed the account. The wipe runs
            // inside logoutAndClear's callback, and any exception there is printed, not rethrown.
            TimSdk.logoutAndClear(true, true, true) {
                try {
                    // 清理一下数据
                    AppDatabase.getDatabase(thisActivity).run {
                        getPedometerDataDayDao()
                            .deleteAll()
                        getLockScreenRecordDao()
                            .deleteAll()
                        getUnReadStateDao()
                            .deleteStale(user.LoginName, Date().adjustToSystemTime().time)
                        getWatchSmsDao()
                            .deleteAll()
                        getWatchCallLogDao()
                            .deleteAll()
                        getImContactDao()
                            .deleteAll()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The closing dialog is skipped when the activity is already destroyed. In that case
        // nothing in this method clears AppConfig.
        if (!InnerClassHelper.isActivityDestroyed(this)) {
            showSimpleDialogTipsDefaults(
                    -1,
                    R.string.account_deleted_message,
                    listener = object : DialogCallback() {
                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                            super.onCloseClick(dialog)
                            // Stored user and cookie are cleared only when the account was ticked.
                            // AppConfig.logout(true) runs on close in every case.
                            if (selectedUserLoginName.isNotEmpty()) {
                                AppConfig.put(ConfigKey.appUser, null)
                                AppConfig.put(ConfigKey.cookie, "")
                            }
                            AppConfig.logout(true)
                        }
                    }
            )
        }
    }

    /**
     * Runs on the IO executor. Each serial gets a factory request; if that works, its local device
     * data is cleared and an unbind request is sent. success is read right after each call, so the
     * loop moves one watch at a time. It ends with an error dialog, account removal, or
     * completion.
     */
    private fun unbindSelectedWatches(devMap: Map<String, Device>, startTime: Long) {
        var success = true
        val deletedFriends = LinkedHashSet<String>()
        val acc = AppConfig.getCurrentUser().LoginName
        for (sn in selectedSerialNumbers) {
            // If the activity is destroyed, the loop leaves at once and nothing further is posted.
            if (InnerClassHelper.isActivityDestroyed(this))
                return
            // One failed request stops the loop. The first pass always gets past this, since
            // success starts true.
            if (!success)
                break
            // devMap holds every ticked serial, so the !! relies on unregisterAccount having built
            // it from the same set.
            val devDisplayName = devMap[sn]!!.getDeviceDisplayName()

            // Progress text is a view update, so it is posted to the main thread.
            Schedulers.mainExecutor.execute {
                showUnbindingWatchProgress(devDisplayName)
            }

            RequestSender.execute(
                ZenvafenApi.factory520V2.api.buildRequest(
                    "Serialnumber" to sn,
                    "ClearOptions" to DeviceFactoryClearOptions()
                ),
                createActivityProxy(object : ZenvafenApi.ResultCallback<String>() {
                    override fun onFailure(
                        call: ApiCall,
                        throwable: Throwable?
                    ) {
                        // A failure clears success, which skips the unbind step below and breaks
                        // the loop on the next pass.
                        success = false
                        super.onFailure(call, throwable)
                    }

                    override fun isValidResponse(
                        response: ZenvafenApi.ApiResponse<String>?
                    ) = response != null && response.code == 200

                    override fun handleFailure(
                        call: ApiCall,
                        throwable: Throwable?
                    ) {
                        super.handleFailure(call, throwable)
                    }

                    override fun onSuccess(
                        call: ApiCall,
                        body: ZenvafenApi.ApiResponse<String>?
                    ) {
                        if (isValidResponse(body)) {
                            // Marks that the server has changed a watch, which blocks Back and
                            // lets onDestroy reset the session.
                            watchesUnbound = true
                            success = true
                        } else {
                            handleFailure(call, null)
                        }
                    }
                })
            )
            // Local data for the serial is cleared before the unbind request is sent. A thrown
            // exception is only printed and does not stop the unbind.
            if (success) {
                // 清理一下数据
                try {
                    AppDatabase.clearDeviceData(AppConfig.getAppContext(), sn)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // success is cleared first, so only an accepted unbind response, with data
                // starting with '1', counts as success.
                success = false
                RequestSender.execute(
                    ZenvafenApi.unbindDevice.api
                        .withBody(String.format("{'LoginName':'%s','Serialnumber':'%s'}", acc, sn)),
                    createActivityProxy(object : ZenvafenApi.ResultCallback<String>() {
                        override fun onSuccess(
                            call: ApiCall,
                            body: ZenvafenApi.ApiResponse<String>?
                        ) {
                            // On a '1' response the watch's chat contact "D_<serial>", its session
                            // and its unread state are removed. The bind is then dropped from the
                            // stored list.
                            if (isValidResponse(body) && body!!.data[0] == '1') {
                                success = true
                                deletedFriends.add(sn)
                                val friendId = "D_$sn"
                                IMDaoHelper.deleteFriend(friendId, false)
                                TSessionManager.removeSession(friendId)
                                IMDaoHelper.clearSessionUnReadState(
                                    DaoKeys.toSessionId(friendId),
                                    false,
                                    false
                                )
                                // The stored list is rewritten only when a matching serial was
                                // found, so an absent serial changes nothing.
                                AppConfig.getList(ConfigKey.deviceBinds, Device_Bind::class.java)
                                    ?.run {
                                        var found = false
                                        for (b in this) {
                                            if (b.Serialnumber == sn) {
                                                remove(b)
                                                found = true
                                                break
                                            }
                                        }
                                        if (found) {
                                            AppConfig.put(ConfigKey.deviceBinds, this)
                                        }
                                    }
                            }
                        }
                    })
                )
            }
        }

        // The same 2 s minimum applies here. Example: 3200 ms elapsed gives 0, 1100 ms gives 900.
        var delayTime = System.currentTimeMillis() - startTime
        delayTime = if (delayTime < 2000) {
            2000 - delayTime
        } else {
            0
        }

        // On any failure, serials already unbound leave the selection, the account is not removed,
        // and the error dialog follows after the delay.
        if (!success) {
            // 部分成功
            if (deletedFriends.isNotEmpty()) {
                selectedSerialNumbers.removeAll(deletedFriends)
            }
            Schedulers.mainExecutor.handler.postDelayed({
                finishWatchRemoval()
            }, delayTime)
            return
        }

        // After full success the set is emptied of every unbound serial before the account step.
        if (deletedFriends.isNotEmpty()) {
            selectedSerialNumbers.removeAll(deletedFriends)
        }

        // 全部成功
        if (selectedUserLoginName.isNotEmpty()) {
            // Checked again, since the watch loop may have taken long enough for the activity to
            // be destroyed.
            if (InnerClassHelper.isActivityDestroyed(this))
                return
            Schedulers.mainExecutor.execute {
                showRemovingUserProgress()
            }
            // The account is removed only after every ticked watch was unbound. Its callbacks
            // mirror RemoveUserCallback.
            RequestSender.execute(
                ZenvafenApi.removeUser.api.buildRequest(
                    "LoginName" to selectedUserLoginName,
                    "pwd" to userPassword
                ),
                createActivityProxy(object : ZenvafenApi.ResultCallback<Int>() {
                    override fun isValidResponse(
                        response: ZenvafenApi.ApiResponse<Int>?
                    ) = response != null && response.code == 200

                    override fun handleFailure(
                        call: ApiCall,
                        throwable: Throwable?
                    ) {
                        super.handleFailure(call, throwable)
                        var delayTime = System.currentTimeMillis() - startTime
                        delayTime = if (delayTime < 2000) {
                            2000 - delayTime
                        } else {
                            0
                        }
                        Schedulers.mainExecutor.handler.postDelayed({
                            if (!InnerClassHelper.isActivityDestroyed(this@UnregisterAccountActivity)) {
                                setHandlingProgress("")
                                showSimpleDialogTipsDefaults(
                                    R.string.dialog_title_failed,
                                    R.string.dialog_message_operation_failed,
                                )
                            }
                        }, delayTime)
                    }

                    override fun onSuccess(
                        call: ApiCall,
                        body: ZenvafenApi.ApiResponse<Int>?
                    ) {
                        if (isValidResponse(body)) {
                            // Clearing watchesUnbound here means onDestroy skips resetSessionState
                            // once the account is gone. userRemovedOnServer still keeps Back
                            // blocked.
                            watchesUnbound = false
                            userRemovedOnServer = true
                            val resultValue = body!!.data!!

                            var delayTime = System.currentTimeMillis() - startTime
                            delayTime = if (delayTime < 2000) {
                                2000 - delayTime
                            } else {
                                0
                            }

                            Schedulers.mainExecutor.handler.postDelayed({
                                onRemoveUserResult(resultValue)
                            }, delayTime)
                        } else {
                            handleFailure(call, null)
                        }
                    }
                })
            )
        } else {
            // Reached when only watches were ticked and all of them succeeded.
            var delayTime = System.currentTimeMillis() - startTime
            delayTime = if (delayTime < 2000) {
                2000 - delayTime
            } else {
                0
            }
            Schedulers.mainExecutor.handler.postDelayed({
                finishWithoutRemoval()
            }, delayTime)
        }
    }

    /**
     * Result values 0 and 2 finish the account removal; any other value shows the error dialog.
     * Nothing happens if the activity was destroyed during the delay.
     */
    private fun onRemoveUserResult(resultValue: Int) {
        if (!InnerClassHelper.isActivityDestroyed(this)) {
            setHandlingProgress("")
            if (resultValue == 0 || resultValue == 2) {
                onUnregisterCompleted()
            } else {
                showSimpleDialogTipsDefaults(
                    R.string.dialog_title_failed,
                    R.string.dialog_message_operation_failed,
                )
            }
        }
    }

    /**
     * The list is reloaded so unbound watches drop out. onUnregisterCompleted then shows the final
     * dialog without wiping data, since userRemovedOnServer is false.
     */
    private fun finishWithoutRemoval() {
        if (!InnerClassHelper.isActivityDestroyed(this)) {
            loadWatchList()
            setHandlingProgress("")
            // 直接结束
            onUnregisterCompleted()
        }
    }

    private fun showUnbindingWatchProgress(devDisplayName: String) {
        val text = getString(R.string.progress_unbinding_watch, devDisplayName)
        setHandlingProgress(text)
    }

    /**
     * The list is reloaded first, because the unbound binds were already removed from the stored
     * list.
     */
    private fun showRemovingUserProgress() {
        loadWatchList()
        val text = getString(R.string.progress_removing_account)
        setHandlingProgress(text)
    }

    /**
     * Used after a partial watch failure: unbound watches disappear from the list, the overlay
     * hides, and the error dialog shows.
     */
    private fun finishWatchRemoval() {
        if (InnerClassHelper.isActivityDestroyed(this))
            return
        loadWatchList()
        setHandlingProgress("")
        showSimpleDialogTipsDefaults(
            R.string.dialog_title_failed,
            R.string.dialog_message_operation_failed,
        )
    }

    /**
     * The single place that shows or hides the overlay. The text it stores also drives
     * isHandlingInProgress and is what gets saved on recreation.
     */
    private fun setHandlingProgress(text: String, restoredBackState: Boolean = false) {
        handlingProgressText = text
        if (text.isEmpty()) {
            findViewById<ConstraintLayout>(R.id.mProgressContainer).visibility = View.GONE
            findViewById<TextView>(R.id.tv_tips).text = ""
            findViewById<FrameLayout>(R.id.mZenvafenProgressBar).getChildAt(0)!!.run {
                clearAnimation()
            }
            // Hiding clears the text and stops the spinner, then passes 100000 to
            // makeScreenNotAlwaysOn.
            ScreenWakeManager.makeScreenNotAlwaysOn(this, 100000)
        } else {
            findViewById<ConstraintLayout>(R.id.mProgressContainer).visibility = View.VISIBLE
            // The wake lock is registered only once, together with the first creation of the
            // animation.
            if (progressAnimation == null) {
                // init for the first time
                ScreenWakeManager.registerWakeLock(this)

                // A full turn every 500 ms, repeating forever, with a linear interpolator and
                // pivoting on the view's center.
                progressAnimation = RotateAnimation(
                    0f, 359f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    duration = 500
                    repeatCount = Animation.INFINITE
                    repeatMode = Animation.RESTART
                    interpolator = LinearInterpolator()
                }
            }
            findViewById<FrameLayout>(R.id.mZenvafenProgressBar).getChildAt(0)!!.run {
                clearAnimation()
                animation = progressAnimation
                startAnimation(animation)
            }
            // keep screen on
            ScreenWakeManager.keepScreenOn(this)

            // Text containing "<p>" is rendered as HTML. Any other text is set as plain text.
            if (text.contains("<p>")) {
                findViewById<TextView>(R.id.tv_tips).setHtmlText(text)
            } else {
                findViewById<TextView>(R.id.tv_tips).text = text
            }
        }
        // Outside the restore path the bar is updated to match the overlay: index 1 while text
        // shows, index 0 when it clears.
        if (!restoredBackState) {
            immersionBar?.statusBarColorInt(if (text.isEmpty()) progressColors[0] else progressColors[1])
            immersionBar?.init()
        }
    }

    /**
     * Shown after a wrong password. The left button opens ResetPasswordActivity, while the right
     * button re-runs Done so the prompt appears again.
     */
    private fun showResetPasswordDialog() {
        val dialog = ZenvafenStyleDialog.createDialog(thisActivity, R.string.dialog_title_error, R.string.dialog_message_wrong_password)
        dialog.setButtonTexts(R.string.dialog_button_forgot_password, rightBtn = R.string.dialog_button_retry)
        dialog.setButtonLayout(1)
        // Custom drawables are applied only when the first button is a StatedButton.
        dialog.getButtons()[0].apply {
            if (this is StatedButton) {
                layerDownDrawable = ContextCompat.getDrawable(
                    thisActivity, R.drawable.dialog_button_layer_down
                )
                layerUpDrawable = ContextCompat.getDrawable(
                    thisActivity, R.drawable.dialog_button_layer_up
                )
                resetApplied()
            }
        }
        dialog.setButtonsTopMargin(ZenvafenStyleDialog.getWhyMarginPx())
        dialog.callback = object : DialogCallback() {
            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                // dismissAllowingStateLoss is used here, before starting the next activity.
                dialog?.dismissAllowingStateLoss()
                startActivity(Intent(thisActivity, ResetPasswordActivity::class.java))
            }

            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                // The re-click still passes through releaseLock in onDoneButtonClicked.
                findViewById<Button>(R.id.btn_done)?.performClick()
            }
        }
        dialog.showWithTag()
    }

    /**
     * Nothing in this class clears both flags, so once a watch is unbound or the account is
     * removed, Back stays blocked for the rest of the activity's life.
     */
    fun isHandlingInProgress() = handlingProgressText.isNotEmpty() || watchesUnbound || userRemovedOnServer
}
