/*
 * Lets the user change two settings of the currently bound device: Wi-Fi auto-connect and location
 * mode. On create it builds the layout and wraps each radio button's listener so the labels in its
 * column follow its checked state. It then shows cached values and starts a background fetch of
 * the device detail and function-switch data, which overwrites the cache and resyncs the radios.
 * Every radio change goes through onRadioGroupChecked. Location mode is sent directly to
 * setWorkMode520. Wi-Fi auto-connect is version-checked, then passes through saveSwitchItemState
 * and is sent by sendSwitchItemUpdate. All these methods share switchData, and failure paths
 * restore the radios without firing the listener.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ColorValues
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchData
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchItem
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.setLayoutMargins
import com.jalvifen.zenvafen3.utils.setTextColorFromBuilder
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.SuperRadioGroup

/**
 * 電源セーブモード設定画面
 * - Wi-Fi 自動接続設定
 * - 位置モード
 */
class PowerSaveModeActivity : BaseActivity() {

    // デバイス機能設定データ
    var switchData: DeviceFunctionSwitchData? = null

    /**
     * デフォルト仕様に存在するが [switchData] に含まれない項目を、
     * [switchData] に補完する。
     */
    private fun addMissingItemsFromDefaults() {
        // Compares by function_Name against a freshly built default set, whose serial is left
        // empty because only its items are read. For example, defaults A, B, C against stored A, C
        // appends B. It requires switchData to be non-null, because the !! throws otherwise.
        val missingItems = arrayListOf<DeviceFunctionSwitchItem>()
        DeviceFunctionSwitchData.CREATOR.createDefault("").Items!!.forEach { defaultItem ->
            val exists = switchData!!.Items?.any { it.Function_Name == defaultItem.Function_Name } == true
            if (!exists) {
                missingItems.add(defaultItem)
            }
        }
        // switchData is only touched when something is missing. A null list is replaced by the
        // missing items instead of being appended to.
        if (missingItems.isNotEmpty()) {
            if (switchData!!.Items == null) {
                switchData!!.Items = missingItems
            } else {
                switchData!!.Items!!.addAll(missingItems)
            }
        }
    }

    /**
     * 位置モードのチェック状態をリスナー発火なしでセットする
     * @param isAllDirection true: 作業モード 2
     */
    private fun setLocationModeChecked(isAllDirection: Boolean) {
        // Uses setCheckWithoutNotify so that restoring or syncing the UI does not re-enter
        // onRadioGroupChecked and send another request. True selects the all-direction button, and
        // false selects the BT-only button.
        findViewById<SuperRadioGroup>(R.id.rg_location_mode).setCheckWithoutNotify(
            if (isAllDirection) R.id.rb_location_all_direction else R.id.rb_location_bt_only
        )
    }

    /**
     * Wi-Fi 自動接続のチェック状態をリスナー発火なしでセットする
     * @param isOn true: ON, false: OFF
     */
    private fun setWifiAutoConnectChecked(isOn: Boolean) {
        // Also bypasses the group listener, so showing a stored value never triggers a save.
        findViewById<SuperRadioGroup>(R.id.rg_wifi_auto_connect).setCheckWithoutNotify(
            if (isOn) R.id.rb_wifi_auto_connect_on else R.id.rb_wifi_auto_connect_off
        )
    }

    /**
     * ラジオグループの選択イベント
     * @param superRadioGroup 対象のラジオグループ
     * @param checkedId 新しく選択されたID
     */
    private fun onRadioGroupChecked(superRadioGroup: SuperRadioGroup, checkedId: Int) {
        // The loading indicator is shown before branching. The unsupported-version branch
        // dismisses it itself before returning.
        showDefaultProgressBar()

        // Both groups share this handler, so the group id decides which setting changed.
        when (superRadioGroup.id) {
            R.id.rg_wifi_auto_connect -> {
                // Wi-Fi 自動接続：バージョン確認 → 機能スイッチ更新
                val tosVer = AppConfig.getCurrentDeviceBind()?.Dev?.SHX520Device_Config?.TosVersion ?: ""
                // Versions are compared group by group as numbers, not as raw strings.
                // A device below 4.3.6 gets the "not supported" dialog.
                if (SyncDataActivity.isVersionBelow(tosVer, "4.3.6")) {
                    showSimpleDialog(-1, R.string.not_support)
                    // Puts back the previous selection silently, so the screen keeps matching the
                    // device.
                    superRadioGroup.setCheckWithoutNotify(superRadioGroup.oldCheckedId)
                    dismissLoading()
                    return
                }
                // Only the ON button counts as enabling.
                val isEnable = checkedId == R.id.rb_wifi_auto_connect_on
                // Passing -1 for both message ids skips the confirmation dialog. A null
                // extraDataMap leaves the item's extra data unchanged.
                saveSwitchItemState(superRadioGroup, isEnable, "Key_WifiAutoConnect", -1, -1, null)
            }

            // The request body is JSON built by string concatenation. Mode 2 means all-direction
            // and 1 means BT-only. For example, serial X with all-direction gives
            // {"Serialnumber":"X","Mode":2}.
            R.id.rg_location_mode -> {
                // 位置モード
                accessDeviceWithUserPermissionCheck(
                    true, true, false,
                    ZenvafenApi.setWorkMode520.api.request(
                        "{\"Serialnumber\":\"" + AppConfig.getCurrentDeviceBind().Serialnumber +
                            "\",\"Mode\":" + (if (checkedId == R.id.rb_location_all_direction) 2 else 1) + "}"
                    ),
                    createActivityProxy(object : ZenvafenApi.ResultCallback<String>() {
                        // A response counts as valid only when the base check passes and the code
                        // is exactly 200.
                        override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                            return super.isValidResponse(response) && response!!.code == 200
                        }

                        // UI work is posted to the main executor. Selecting the opposite of
                        // checkedId restores the previous choice, because the group has only two
                        // options. An AccessDeviceFailException skips the generic error dialog.
                        override fun handleFailure(service: ApiCall?, t: Throwable?) {
                            super.handleFailure(service, t)
                            ThreadPools.mainExecutor.execute(createActivityProxy(Runnable {
                                dismissLoading()
                                setLocationModeChecked(checkedId != R.id.rb_location_all_direction)
                                if (t !is AccessDeviceFailException) {
                                    showSimpleDialog(R.string.tips, R.string.error_code_sparelens1_1003)
                                }
                            }))
                        }

                        // On success, the workMode on the bind object returned by AppConfig is
                        // updated in memory, so later reads of that object show the new mode.
                        override fun onSuccess(
                            service: ApiCall?,
                            response: ZenvafenApi.ApiResponse<String>?
                        ) {
                            dismissLoading()
                            if (isValidResponse(response)) {
                                // 端末設定の作業モードを更新
                                AppConfig.getCurrentDeviceBind()?.Dev?.SHX520Device_Config?.WorkMode =
                                    if (checkedId == R.id.rb_location_all_direction) 2 else 1
                                showSimpleDialog(
                                    R.string.complete,
                                    R.string.error_code_sparelens1_1004,
                                    R.string.close
                                )
                            } else {
                                // On an invalid response, the same two-option revert is used and
                                // an error dialog is shown.
                                setLocationModeChecked(checkedId != R.id.rb_location_all_direction)
                                showSimpleDialog(
                                    R.string.tips,
                                    R.string.error_code_sparelens1_1003,
                                    R.string.confirm
                                )
                            }
                        }
                    })
                )
            }
        }
    }

    /**
     * Sets the toolbar title after the base setup.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.title_powersave_mode1)
    }

    /**
     * Views and listeners are set up before the bound-device check, so finish() can run with the
     * layout already inflated.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_power_save_mode)

        // ツールバー
        setupToolbar()

        // UIコントロールの初期化
        val radioGroups = arrayOf<SuperRadioGroup>(
            findViewById(R.id.rg_wifi_auto_connect),
            findViewById(R.id.rg_location_mode)
        )
        // Labels in a checked column are plain white, and the others are white at 70% alpha.
        val textColorChecked = ColorValues.Colors.white
        val textColorNormal = setColorAlpha(textColorChecked, 0.7f)
        // mutate() gives this drawable its own state, so tinting it to 30% white does not change
        // other drawables loaded from the same resource. It is used as the divider between
        // columns.
        val radioSelector = (ContextCompat.getDrawable(this, R.drawable.radio_btn_arce1) as GradientDrawable)
            .mutate().let {
                it as GradientDrawable
            }.also {
                it.setColor(setColorAlpha(ColorValues.Colors.white, 0.3f))
            }
        // Reads CompoundButton's private listener field by reflection. The new listener below can
        // then call the one already installed instead of replacing it.
        val listenerField =
            JavaReflectUtils.getField(CompoundButton::class.java, "mOnCheckedChangeListener")

        // タイトルの高さからラジオボタンの位置を計算する
        val tvTitleWifiAutoConnect = findViewById<TextView>(R.id.tv_title_wifi_auto_connect)
        // measure(0, 0) passes UNSPECIFIED specs, which gives the title's natural height before
        // any layout pass.
        tvTitleWifiAutoConnect.measure(0, 0)
        val measureHeight = tvTitleWifiAutoConnect.measuredHeight
        // This is the vertical offset of the radio from the top of the section. For example, a
        // title of 40px in a parent with 16px top padding gives 56.
        val radioWithTitleMarginTop = measureHeight + tvTitleWifiAutoConnect.getParentGroup()!!.paddingTop
        val radioButtonParams =
            findViewById<RadioButton>(R.id.rb_wifi_auto_connect).layoutParams as ViewGroup.MarginLayoutParams
        // Removes the button's own height and bottom margin from that offset. For example, 56 -
        // (24 + 8) = 24, which is used as one margin and also subtracted from the bottom margin
        // below.
        val adjustRadioMarginBottom =
            radioWithTitleMarginTop - (radioButtonParams.height + radioButtonParams.bottomMargin)

        // 各ラジオグループの区切り線・リスナー・レイアウトを設定する
        for (superRadioGroup in radioGroups) {

            // Every direct child of the group is expected to be a column ViewGroup, because the
            // cast below throws otherwise.
            val csize = superRadioGroup.childCount
            superRadioGroup.setDividerDrawable(radioSelector)
            // Both groups route to one handler, which switches on the group id.
            superRadioGroup.setOnCheckedChangeListener { superRadioGroup, checkedId ->
                onRadioGroupChecked(
                    superRadioGroup, checkedId
                )
            }

            // ラジオボタンの親（レイアウト正規化用）
            for (ii in 0..<csize) {
                // A column holds one RadioButton plus its label views.
                val column = superRadioGroup.getChildAt(ii) as ViewGroup
                val chsize = column.childCount

                for (i in 0..<chsize) {
                    val childView = column.getChildAt(i)
                    if (childView is RadioButton) {

                        // 選択ボタン：既存リスナーを呼んだ後、同じカラムのラベルの選択状態も揃える
                        val checkBox = childView
                        // This is the listener installed on the button before this loop, read
                        // through the reflected field.
                        val oldListener =
                            listenerField[childView] as CompoundButton.OnCheckedChangeListener
                        // Calls the original listener first so the group keeps its own handling.
                        // It then sets every non-RadioButton in the column to selected =
                        // isChecked, which switches the label colour through its state list.
                        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                            oldListener.onCheckedChanged(buttonView, isChecked)
                            for (y in 0..<chsize) {
                                val chbChild = column.getChildAt(y)
                                if (chbChild !is RadioButton) {
                                    chbChild.setSelected(isChecked)
                                }
                            }
                        }
                        // Runs once just before the first draw, when measured sizes exist. The
                        // left margin pushes the button to the right edge of its column. For
                        // example, a 300px column and a 40px button give a left margin of 260.
                        OneShotPreDrawListener.add(checkBox) {
                            checkBox.setLayoutMargins(
                                column.measuredWidth - checkBox.measuredWidth,
                                adjustRadioMarginBottom,
                                column.measuredHeight - checkBox.measuredHeight - adjustRadioMarginBottom
                            )
                        }
                    } else if (childView is TextView) {

                        // ラベルテキスト
                        val label = childView
                        // States go from most specific to a final empty set. This follows
                        // ColorStateList's first-match rule, so anything not selected falls back
                        // to the 70% colour.
                        label.setTextColorFromBuilder { val cl = this
                            cl.addState(
                                intArrayOf(android.R.attr.state_selected), textColorChecked
                            )
                            cl.addState(
                                intArrayOf(-android.R.attr.state_selected), textColorNormal
                            )
                            cl.addState(intArrayOf(), textColorNormal)
                            cl.build()
                        }
                    }
                }
            }
        }

        // Bindデバイス情報の確認
        val deviceBind = AppConfig.getCurrentDeviceBind()
        // The return is needed because everything below dereferences deviceBind.
        if (deviceBind == null) {
            finish() // バインドされたデバイスがなければ終了
            return
        }

        // 設定情報初期化
        switchData = AppConfig.get(
            AppConfig.ConfigKey.currentDeviceFunctionSwitchData,
            DeviceFunctionSwitchData::class.java
        )
        // Cached data is keyed by the device serial in _id. For example, cached _id "A" while
        // device "B" is bound discards the cache and falls through to defaults.
        if (!(switchData != null && switchData!!._id == deviceBind.Serialnumber)) {
            // 別デバイスのデータは使わない
            switchData = null
        }
        // 設定情報がない場合のみデフォルト値を生成
        if (switchData == null) {
            // A fresh default set is stamped with the current serial, so it will match on the next
            // load.
            switchData = DeviceFunctionSwitchData.CREATOR.createDefault(deviceBind.Serialnumber)
        } else {
            // 保存済みデータに存在しない項目をデフォルト仕様から補完する
            addMissingItemsFromDefaults()
        }

        // Wi-Fi 自動接続の初期表示（スイッチデータの状態を反映）
        val wifiAutoConnectEnabled = switchData?.Items?.find {
            // A missing Key_WifiAutoConnect item is shown as ON.
            it.Function_Name == "Key_WifiAutoConnect"
        }?.IsEnable ?: true // デフォルトはON
        // Shows the stored value without triggering a save.
        setWifiAutoConnectChecked(wifiAutoConnectEnabled)

        // デバイスの位置モードを反映（Dev.SHX520Device_Config.workMode == 2 でチェック）
        val isAllDirection = deviceBind.Dev?.SHX520Device_Config?.WorkMode == 2
        // Only workMode 2 counts as all-direction. Any other value, including null along the
        // chain, shows BT-only.
        setLocationModeChecked(isAllDirection)

        // デバイスの最新状態と機能スイッチデータを取得
        loadDeviceAndSwitchData(deviceBind)
    }

    /**
     * デバイス詳細情報と機能スイッチデータを順に取得し、UIを同期する
     * @param deviceBind 現在のバインドデバイス情報
     */
    private fun loadDeviceAndSwitchData(deviceBind: Device_Bind) {
        // Step 3 dismisses this indicator on the main thread.
        showDefaultProgressBar()
        // The lambda captures proxy, which is assigned after createActivityProxy returns and before the
        // task is queued. A null innerClassInstance is treated as "screen gone", and steps 2 and 3
        // are then skipped. If the cast below fails, proxy stays null and the steps are also
        // skipped.
        var proxy: InnerClassHelper.SimpleInnerClassProxyClassForRunnable? = null
        // The three steps run in order inside one task on the I/O executor, so Step 2 starts only
        // after Step 1's call returns.
        val task = createActivityProxy(Runnable {
            // Step1: デバイス詳細情報を取得
            RequestSender.execute(
                ZenvafenApi.getDeviceDetail.api
                    .request("{\"SerialNumber\":\"" + deviceBind.Serialnumber + "\"}"),
                object : ZenvafenApi.ResultCallback<Device>() {
                    override fun onSuccess(
                        service: ApiCall?,
                        response: ZenvafenApi.ApiResponse<Device>?
                    ) {
                        // A valid detail response replaces Dev, refreshes its update time and
                        // persists the whole bind. Step 3 then reads workMode from it.
                        if (isValidResponse(response)) {
                            deviceBind.Dev = response!!.data
                            deviceBind.Dev.refreshUpdateTime()
                            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, deviceBind)
                        }
                    }
                }
            )

            // Step2: 画面がまだ有効なら機能スイッチデータを取得
            if (proxy?.innerClassInstance != null) {
                // The switch data is requested by the device serial as _id.
                RequestSender.execute(
                    ZenvafenApi.getDeviceFunctionSwitch.api
                        .request("{\"_id\":\"" + deviceBind.Serialnumber + "\"}"),
                    object : ZenvafenApi.ResultCallback<DeviceFunctionSwitchData>() {
                        override fun onSuccess(
                            service: ApiCall?,
                            response: ZenvafenApi.ApiResponse<DeviceFunctionSwitchData>?
                        ) {
                            if (isValidResponse(response)) {
                                try {
                                    response!!
                                    val data = response.data
                                    if (data != null) {
                                        // Passes the raw JSON object to fillExtraData only when
                                        // the element really is a JsonObject.
                                        val element = response.element as? JsonObject
                                        if (element != null) {
                                            data.fillExtraData(element)
                                        }
                                        // Server data replaces the cache, and default items it
                                        // lacks are then appended.
                                        switchData = response.data
                                        addMissingItemsFromDefaults()
                                    } else {
                                        // A valid response without data falls back to defaults for
                                        // this serial.
                                        switchData =
                                            DeviceFunctionSwitchData.CREATOR.createDefault(deviceBind.Serialnumber)
                                    }
                                    // Either result is persisted, so the cache check in
                                    // loadViewAndDataAfterOnCreate finds it next time.
                                    AppConfig.put(
                                        AppConfig.ConfigKey.currentDeviceFunctionSwitchData,
                                        switchData
                                    )
                                } catch (e: Exception) {
                                    // The exception is only logged, so Step 3 still runs and
                                    // refreshes the UI with whatever switchData holds.
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                )
            }

            // Step3: 画面がまだ有効ならUIを最新の取得結果で更新
            if (proxy?.innerClassInstance != null) {
                // View updates are posted to the main thread's handler. The setters avoid the
                // group listener, so syncing sends no requests.
                ThreadPools.mainExecutor.handler.post {
                    try {
                        dismissLoading()
                        // Uses the same "missing item means ON" rule as the first display.
                        val wifiAutoConnectEnabled = switchData?.Items?.find {
                            it.Function_Name == "Key_WifiAutoConnect"
                        }?.IsEnable ?: true
                        setWifiAutoConnectChecked(wifiAutoConnectEnabled)

                        val isAllDirection = deviceBind.Dev?.SHX520Device_Config?.WorkMode == 2
                        setLocationModeChecked(isAllDirection)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
        // Must run before the task is queued, so the Runnable sees the proxy when it checks the
        // screen state.
        proxy = task as? InnerClassHelper.SimpleInnerClassProxyClassForRunnable
        // Network calls run on the I/O executor, never on the UI thread.
        ThreadPools.ioExecutor.execute(task)
    }

    /**
     * 機能スイッチ項目の状態保存（確認ダイアログ付き）
     * @param superRadioGroup 対象のラジオグループ
     * @param isEnable 有効/無効の新しい状態
     * @param itemKey 項目のキー（例: "Key_WifiAutoConnect"）
     * @param messageIdOnConfirmEnable 有効時の確認ダイアログメッセージ (-1 で確認不要)
     * @param messageIdOnConfirmDisable 無効時の確認ダイアログメッセージ (-1 で確認不要)
     * @param extraDataMap 変更時に置き換える extra_data の Map
     */
    private fun saveSwitchItemState(
        superRadioGroup: SuperRadioGroup,
        isEnable: Boolean,
        itemKey: String,
        messageIdOnConfirmEnable: Int,
        messageIdOnConfirmDisable: Int,
        extraDataMap: Map<String, Any?>?
    ) {
        // The item for itemKey must already exist, because !! throws otherwise.
        val targetItem = switchData!!.Items!!.find {
            it.Function_Name == itemKey
        }!!

        // 変更前のextra_dataを退避（失敗時の復元用）
        val prevExtraData = targetItem._extraData
        // The old extra data is kept only for restoring when the update fails.
        val hasExtraDataChange = extraDataMap != null

        // extraDataMap が渡された場合、targetItem のextra_dataを置き換える。
        if (hasExtraDataChange) {
            // Clearing first means keys absent from the map are dropped, not merged.
            targetItem._extraData = null
            for ((key, value) in extraDataMap!!) {
                // 値の型に応じて addExtraData のオーバーロードを呼び分ける（それ以外の型は無視）
                when (value) {
                    // Null values go through the String overload. Values of other types are
                    // skipped.
                    null -> targetItem.addExtraData(key, null as String?)
                    is Boolean -> targetItem.addExtraData(key, value)
                    is Number -> targetItem.addExtraData(key, value)
                    is String -> targetItem.addExtraData(key, value)
                }
            }
        }

        // Shared by both confirmation dialogs and the direct path, so the send logic exists in one
        // place.
        val doAfterAccept = Runnable {
            sendSwitchItemUpdate(targetItem, isEnable, itemKey, superRadioGroup, hasExtraDataChange, prevExtraData)
        }
        // Only the callbacks matter here, because no request is passed.
        accessDeviceWithUserPermissionCheck(false, false, false, null, object :
            ZenvafenApi.ResultCallback<Any?>() {

            // アクセス権限確認エラー時は元の状態に戻す
            override fun onFailure(
                service: ApiCall?, t: Throwable?
            ) {
                // If the permission check fails, the radio is restored on the main executor.
                super.onFailure(service, t)
                ThreadPools.mainExecutor.execute(createActivityProxy(Runnable {
                    superRadioGroup.setCheckWithoutNotify(superRadioGroup.oldCheckedId)
                }))
            }

            // デバイスアクセス権限取得後の処理
            override fun onSuccess(service: ApiCall?, response: ZenvafenApi.ApiResponse<Any?>?) {
                // An id of -1 skips the dialog. For example, the Wi-Fi path passes -1 for both, so
                // it always reaches the else branch and sends at once.
                if (isEnable && messageIdOnConfirmEnable != -1) {
                    // 有効化確認ダイアログ
                    showSimpleTwoButtonsDialog(
                        R.string.complete,
                        messageIdOnConfirmEnable,
                        R.string.denta_cancel_buttontext1_1,
                        R.string.denta_goto_approve,
                        object : ZenvafenStyleDialog.DialogCallback() {
                            // Cancel restores the previous selection without sending.
                            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                super.onLeftClick(dialog)
                                superRadioGroup.setCheckWithoutNotify(superRadioGroup.oldCheckedId)
                            }

                            // Approve sends the update.
                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                doAfterAccept.run()
                            }
                        })
                } else if (!isEnable && messageIdOnConfirmDisable != -1) {
                    // 無効化確認ダイアログ
                    showSimpleTwoButtonsDialog(
                        R.string.complete,
                        messageIdOnConfirmDisable,
                        R.string.denta_cancel_buttontext1_1,
                        R.string.denta_goto_approve,
                        object : ZenvafenStyleDialog.DialogCallback() {
                            // Cancel on the disable dialog also restores the previous selection
                            // silently.
                            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                super.onLeftClick(dialog)
                                superRadioGroup.setCheckWithoutNotify(superRadioGroup.oldCheckedId)
                            }

                            // Approve on the disable dialog sends the update.
                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                doAfterAccept.run()
                            }
                        })
                } else {
                    // With no dialog required, the update is sent right away.
                    doAfterAccept.run()
                }
            }
        }
        )
    }

    /**
     * setDeviceFunctionSwitch APIを呼び出す
     */
    private fun sendSwitchItemUpdate(
        targetItem: DeviceFunctionSwitchItem,
        isEnable: Boolean,
        itemKey: String,
        superRadioGroup: SuperRadioGroup,
        hasExtraDataChange: Boolean,
        prevExtraData: MutableMap<String, JsonElement>?
    ) {
        // The new state is applied before serializing, because toJsonParams reads the whole
        // switchData. setChange records itemKey.
        showDefaultProgressBar()
        targetItem.IsEnable = isEnable
        switchData?.Change = itemKey
        // The full switch set is sent as the value of DFS.
        val params = switchData!!.toJsonParams()
        // enqueue hands the call off, and results come back through the callback.
        RequestSender.enqueue(
            ZenvafenApi.setDeviceFunctionSwitch.api.request(
                "{\"DFS\":$params}"
            ), createActivityProxy(object :
                    ZenvafenApi.ResultCallback<String>() {

                    // A response counts as a success only with code 200.
                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                        return super.isValidResponse(response) && response!!.code == 200
                    }

                    // API通信エラー時の処理
                    override fun handleFailure(
                        service: ApiCall?, t: Throwable?
                    ) {
                        // Restores the UI and the in-memory item on the main executor, then shows
                        // an error.
                        super.handleFailure(service, t)
                        ThreadPools.mainExecutor.execute(createActivityProxy(Runnable {
                            superRadioGroup.setCheckWithoutNotify(superRadioGroup.oldCheckedId)
                            dismissLoading()
                            // Negating restores the previous value, because the item has only two
                            // states.
                            targetItem.IsEnable = !isEnable
                            if (hasExtraDataChange) {
                                targetItem._extraData = prevExtraData
                            }
                            showSimpleDialog(
                                R.string.error,
                                R.string.error_code_sparelens1_1003,
                                R.string.confirm
                            )
                        }))
                    }

                    // API応答受信後の処理
                    override fun onSuccess(
                        service: ApiCall?, response: ZenvafenApi.ApiResponse<String>?
                    ) {
                        // The loading indicator is dismissed on both outcomes.
                        dismissLoading()
                        if (isValidResponse(response)) {
                            // 成功時：保存する
                            targetItem.IsEnable = isEnable
                            // The cache is persisted only after the device accepted the change.
                            AppConfig.put(
                                AppConfig.ConfigKey.currentDeviceFunctionSwitchData, switchData
                            )
                            showSimpleDialog(
                                R.string.complete, R.string.error_code_sparelens1_1004, R.string.confirm
                            )
                        } else {
                            // 失敗時：元の状態に戻す
                            targetItem.IsEnable = !isEnable
                            // Extra data is restored only when this call replaced it.
                            if (hasExtraDataChange) {
                                targetItem._extraData = prevExtraData
                            }
                            // Reverts silently so no new request is started.
                            superRadioGroup.setCheckWithoutNotify(superRadioGroup.oldCheckedId)
                            showSimpleDialog(
                                R.string.error,
                                R.string.error_code_sparelens1_1003,
                                R.string.confirm
                            )
                        }
                    }
                })
        )
    }
}
