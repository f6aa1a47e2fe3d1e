/*
 * Settings, opened from the main screen's toolbar. A two-page BaseTabActivity: the left page lists
 * the current watch's settings screens, the right page the account and app screens. Each row is a
 * CommonFunData naming its text, icon and the screen it opens. The rows of a watch the user may only
 * partly use are limited to what a basic user can open. Other screens reach the running instance
 * through get()/getInstance()/instance to refresh the rows, the switch data or the add-friend icon.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.Friend
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchData
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class SettingsActivity : BaseTabActivity() {

    companion object {
        private var instanceRef: WeakReference<SettingsActivity>? = null

        /** The settings screen while it is open, else null. */
        @JvmStatic
        val instance: SettingsActivity?
            @JvmName("instanceOrNull") get() = instanceRef?.get()

        @JvmStatic
        fun get(): SettingsActivity? = instance

        @JvmStatic
        fun getInstance(): SettingsActivity? = instance
    }

    /**
     * One row: the text id doubles as the row type, the icon is shown at the end of the row and a
     * click opens target (with extras) or runs onClick.
     */
    open class CommonFunData(
        @StringRes type: Int,
        @DrawableRes iconRes: Int = R.drawable.arrows_right_grey,
        val target: Class<out Activity>? = null,
        val extras: (Intent.() -> Unit)? = null,
        val onClick: ((View) -> Unit)? = null
    ) : BaseTabActivity.TabItem(type, type, iconRes) {

        @DrawableRes
        var iconRes: Int = iconRes
            @JvmName("assignIconRes") set

        fun setIconRes(@DrawableRes res: Int) {
            iconRes = res
        }

        /** Fills an item_init_need_per row and routes its click. */
        open fun bindViewHolder(holder: BaseViewHolder) {
            holder.setText(R.id.tv_function, type)
            holder.getView<ImageView>(R.id.iv_icon).setImageResource(iconRes)
            holder.itemView.setOnClickListener { v ->
                if (v.releaseLock(1000)) return@setOnClickListener
                val action = onClick
                if (action != null) {
                    action(v)
                } else if (target != null) {
                    val intent = Intent(v.context, target)
                    extras?.invoke(intent)
                    v.context.startActivity(intent)
                }
            }
        }

        override fun bindHolder(holder: BaseViewHolder) = bindViewHolder(holder)
    }

    private class FunAdapter : BaseQuickAdapter<CommonFunData, BaseViewHolder>(R.layout.item_init_need_per) {
        override fun convert(holder: BaseViewHolder, item: CommonFunData) {
            item.bindViewHolder(holder)
        }
    }

    private val deviceFunAdapter = FunAdapter()
    private val appFunAdapter = FunAdapter()

    /** Pending add-friend requests of the current watch; read by UnHandleAddFriendsIconSetter. */
    private val unHandleAddFriends = Ref.BooleanRef()

    private var functionSwitchData: DeviceFunctionSwitchData? = null

    /** Serial of the watch unpaired from this screen, until updateTabState handles it. */
    private var unboundSerial: String? = null

    /** Serial of the watch whose rows are shown. */
    private var shownSerial: String? = null

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        instanceRef = WeakReference(this)
        super.loadViewAndDataAfterOnCreate(savedInstanceState)
        setupToolbar()
        titleView?.setText(R.string.settings)
        setTabTitles(getString(R.string.settings_tab_watch), getString(R.string.settings_tab_app))
        recyclerViews[0]!!.adapter = deviceFunAdapter
        recyclerViews[1]!!.adapter = appFunAdapter
        initPageFunItems()
        loadFunctionSwitchData()
        updateUnHandleAddFriendsState()
    }

    override fun onResume() {
        super.onResume()
        updateTabState(false)
    }

    override fun onDestroy() {
        if (instanceRef?.get() === this) instanceRef = null
        super.onDestroy()
    }

    /** Builds the rows of both pages for the current watch and user. */
    fun initPageFunItems() {
        val bind = AppConfig.getCurrentDeviceBind()
        val serial = bind?.Serialnumber ?: ""
        shownSerial = bind?.Serialnumber
        val watchItems = ArrayList<CommonFunData>()
        if (bind != null) {
            watchItems.add(CommonFunData(R.string.settings_child_info, target = ChildInfoActivity::class.java,
                extras = { putExtra(EditChildInfoActivity.serialNumberKey, serial) }))
            watchItems.add(CommonFunData(R.string.settings_contacts, target = ContactsActivity::class.java))
            // The family feed, cards and steps follow the user's rights on this watch, as the main screen does.
            val rights = bind.permissions
            if (rights?.hasBase == true) watchItems.add(CommonFunData(R.string.title_sns_dashboard, target = SNSDashBoardActivity::class.java))
            if (rights?.hasGreetingCard == true) watchItems.add(CommonFunData(R.string.greeting_cards, target = GreetingCardsActivity::class.java))
            if (rights?.hasAll == true) watchItems.add(CommonFunData(R.string.steps_title, target = StepsActivity::class.java,
                extras = { putExtra(StepsActivity.Key_SerialNumber, serial) }))
            watchItems.add(CommonFunData(R.string.settings_call_log, target = DeviceCallLogListActivity::class.java,
                extras = { putExtra("Key_SelectedDevice", serial) }))
            watchItems.add(CommonFunData(R.string.settings_sms, target = DeviceSMSListActivity::class.java,
                extras = { putExtra("Key_SelectedDevice", serial) }))
            watchItems.add(CommonFunData(R.string.settings_no_disturb, target = WeekModeListActivity::class.java,
                extras = { putExtra("Key_WeekMode_Option__hpegof1548wn46416fagqt", 1000) }))
            watchItems.add(CommonFunData(R.string.settings_reminders, target = WeekModeListActivity::class.java,
                extras = { putExtra("Key_WeekMode_Option__hpegof1548wn46416fagqt", 1002) }))
            watchItems.add(CommonFunData(R.string.settings_text_responses, target = CustomTextResponsesActivity::class.java))
            watchItems.add(CommonFunData(R.string.settings_add_friends, target = AddFriendControlActivity::class.java,
                extras = { putExtra("CurDev", serial) })
                .also { UnHandleAddFriendsIconSetter(unHandleAddFriends).invoke(it) })
            watchItems.add(CommonFunData(R.string.settings_friend_blacklist, target = FriendBackListActivity::class.java,
                extras = {
                    putExtra("Key_Cur_Child", bind as Parcelable)
                    // The watch's friend states the add-friends screen and updateUnHandleAddFriendsState keep.
                    val states = AppConfig.get(AppConfig.ConfigKey.childFriendsState, LinkedHashMap::class.java)
                    (states?.get(serial) as? List<*>)?.filterIsInstance<Friend>()?.let {
                        putParcelableArrayListExtra("Key_Child_Friend_State_List", ArrayList(it))
                    }
                }))
            watchItems.add(CommonFunData(R.string.settings_power_save, target = PowerSaveModeActivity::class.java))
            watchItems.add(CommonFunData(R.string.settings_location_mode, target = LocationModeActivity::class.java))
            watchItems.add(CommonFunData(R.string.settings_music_limit, target = MusicLimitActivity::class.java))
            watchItems.add(CommonFunData(R.string.settings_face_talk, target = FaceTalkSetupActivity::class.java))
            watchItems.add(CommonFunData(R.string.settings_dial_pad, target = DialPadActivity::class.java))
            watchItems.add(CommonFunData(R.string.settings_lock_screen, target = DeviceLockScreenActivity::class.java,
                extras = { putExtra("Key_DeviceSerialNumber", serial) }))
            watchItems.add(CommonFunData(R.string.settings_device_users, target = DeviceUsersActivity::class.java))
            watchItems.add(CommonFunData(R.string.settings_cloud, target = TCloudActivity::class.java).also { IconResSetter.invoke(it) })
            watchItems.add(CommonFunData(R.string.settings_clear_data, onClick = { confirmClearDeviceData() }))
            watchItems.add(CommonFunData(R.string.settings_unbind, onClick = { confirmUnbind(bind) }))
        }
        deviceFunAdapter.setList(watchItems)

        val appItems = arrayListOf(
            CommonFunData(R.string.settings_user_info, target = UserInfoActivity::class.java).also { GreyArrowIconSetter.invoke(it) },
            CommonFunData(R.string.settings_change_password, target = ResetMyPasswordActivity::class.java),
            CommonFunData(R.string.settings_languages, target = LanguagesActivity::class.java),
            CommonFunData(R.string.settings_notifications, target = NotificationSettingsActivity::class.java),
            CommonFunData(R.string.settings_privacy_policy, target = StandardPrivacyPolicyActivity::class.java,
                extras = { ReadOnlyExtraSetter(this) }),
            CommonFunData(R.string.settings_support, target = SupportActivity::class.java),
            CommonFunData(R.string.settings_about, target = AboutUsActivity::class.java),
            CommonFunData(R.string.settings_unregister, target = UnregisterAccountActivity::class.java).also { GreyArrowIconSetter.invoke(it) },
            CommonFunData(R.string.settings_logout, onClick = { confirmLogout() }))
        // The log switch (About's or Support's hidden trigger, kept across starts) adds the row that
        // shares the collected log.
        if (AppConfig.get(AppConfig.ConfigKey.isEnableLogObserverService, Boolean::class.java, false)) {
            appItems.add(CommonFunData(R.string.settings_share_log, onClick = { shareLog() }))
        }
        appFunAdapter.setList(appItems)
    }

    /** Redraws the rows (notify) and, for R.string.settings, reloads the switch data of the watch. */
    fun refreshFunctionAdapters(notify: Boolean, @StringRes type: Int) {
        if (type == R.string.settings) loadFunctionSwitchData()
        if (notify) {
            deviceFunAdapter.notifyDataSetChanged()
            appFunAdapter.notifyDataSetChanged()
        }
    }

    fun setFunctionSwitchData(data: DeviceFunctionSwitchData) {
        functionSwitchData = data
        AppConfig.put(AppConfig.ConfigKey.currentDeviceFunctionSwitchData, data)
        refreshFunctionAdapters(true, 0)
    }

    /**
     * Rebuilds the watch page when the current watch changed (or always, with force). After the
     * current watch was unpaired here, the app goes back to the main screen to pick another one.
     */
    fun updateTabState(force: Boolean) {
        val current = AppConfig.getCurrentDeviceBind()?.Serialnumber
        if (force && unboundSerial != null && unboundSerial == current) {
            unboundSerial = null
            showSimpleDialog(R.string.hint, R.string.settings_watch_removed, callback = SettingsForceSwitchDialogListener(this))
            return
        }
        if (force || shownSerial != AppConfig.getCurrentDeviceBind()?.Serialnumber) {
            initPageFunItems()
        }
    }

    /** Marks the add-friends row while the watch has requests no one handled. */
    fun updateUnHandleAddFriendsState() {
        val serial = AppConfig.getCurrentDeviceBind()?.Serialnumber ?: return
        val states = AppConfig.get(AppConfig.ConfigKey.childFriendsState, LinkedHashMap::class.java)
        val pending = states?.get(serial) as? List<*>
        // Requests waiting for the parent, as the add-friends screen sorts them: the watch's own
        // (state 7), or another watch's (its state 12 towards this one) not yet decided here.
        val unHandle = pending.orEmpty().any {
            it is Friend && (it.fr_State == 7.toByte() ||
                it.fr_State !in byteArrayOf(1, 5, 8, 14) && it.fr_reverse_State == 12.toByte())
        }
        if (unHandle != unHandleAddFriends.element) {
            unHandleAddFriends.element = unHandle
            initPageFunItems()
        }
        if (pending == null) {
            TimSdk.queryFriends("D_$serial", createActivityProxy(FriendListResultCallback(serial, this)))
        }
    }

    private fun loadFunctionSwitchData() {
        val serial = AppConfig.getCurrentDeviceBind()?.Serialnumber ?: return
        RequestSender.send(ZenvafenApi.getDeviceFunctionSwitch.api.withParams("Serialnumber" to serial),
            createActivityProxy(DeviceFunctionSwitchCallback(serial)))
    }

    private fun confirmClearDeviceData() {
        showSimpleTwoButtonsDialog(R.string.hint, R.string.settings_clear_data_confirm, R.string.cancel, R.string.confirm,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    showLoading()
                    val clear = ClearDeviceDataCallback(this@SettingsActivity)
                    Schedulers.ioExecutor.execute { clear(System.currentTimeMillis()) }
                }
            })
    }

    private fun confirmUnbind(bind: Device_Bind) {
        showSimpleTwoButtonsDialog(R.string.hint, R.string.settings_unbind_confirm, R.string.cancel, R.string.confirm,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    showLoading()
                    unboundSerial = bind.Serialnumber
                    RequestSender.send(ZenvafenApi.unbindDevice.api.withParams(
                        "LoginName" to AppConfig.getCurrentUser().loginName, "Serialnumber" to bind.Serialnumber),
                        createActivityProxy(DeleteDeviceCallback(this@SettingsActivity, bind)))
                }
            })
    }

    private fun confirmLogout() {
        showSimpleTwoButtonsDialog(R.string.hint, R.string.settings_logout_confirm, R.string.cancel, R.string.confirm,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    AppConfig.logout(true)
                }
            })
    }

    private fun shareLog() {
        // LogObserverService writes the collected log here.
        val logPath = Ref.ObjectRef<String?>()
        logPath.element = externalCacheDir?.absolutePath?.let { it + java.io.File.separator + "log.txt" }
        showSimpleTwoButtonsDialog(R.string.hint, R.string.settings_share_log, R.string.cancel, R.string.confirm,
            ShareLogFileDialogCallback(logPath, this))
    }
}
