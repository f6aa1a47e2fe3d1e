/*
 * Pairs a watch by its 15-digit serial, scanned by ScanningDevQRCodeActivity (extra "Serialnumber")
 * or typed here. Binding (behind READ_PHONE_STATE, see BindDevicePermissionKt) posts bindDeviceV4;
 * StateCode 8 means the request now waits for the holder to confirm it on the watch, so
 * VerifyOnWatchActivity takes over with the same parameters; 6/7 (bound) return to the main screen
 * on the new watch, 5 waits for the watch's administrator, and a reply naming ParentChildInfo first
 * needs a parent's consent (CollectChildInfoRequireParentAgreeActivity), whose completion (a local
 * broadcast) pairs the same serial again. Other codes are reported.
 * The companion flags are set by the lock-screen / tips flow and consumed by VerifyOnWatchActivity.
 */
package com.jalvifen.zenvafen3.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.widget.EditText
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.gson.JsonObject
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.toJsonString
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class BindDeviceActivity : BaseActivity() {

    companion object {
        /** The new binding should take the data of an old watch (SyncDataActivity next). */
        @JvmStatic
        var isBindDevSuccess = false
            @JvmName("assignBindDevSuccess") set

        /** The user bound a watch as its first administrator. */
        @JvmStatic
        var isFirstDevBindByAdmin = false
            @JvmName("assignFirstDevBindByAdmin") set

        @JvmStatic
        fun setNeedSync(needSync: Boolean) {
            isBindDevSuccess = needSync
        }

        @JvmStatic
        fun setFirstDevBindByAdmin(firstByAdmin: Boolean) {
            isFirstDevBindByAdmin = firstByAdmin
        }

        @JvmStatic
        fun notifyNeedSync(needSync: Boolean) = setNeedSync(needSync)

        @JvmStatic
        fun notifyFirstBindByAdmin(firstByAdmin: Boolean) = setFirstDevBindByAdmin(firstByAdmin)
    }

    /** The parent agreed (ParentConsentForChildStep2Fragment): the binding goes on. */
    private val consentReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            bindDeviceWithPermission(findViewById<EditText>(R.id.et_imei).text.toString().trim())
        }
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(consentReceiver)
        super.onDestroy()
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        disableAppLockCheck()
        LocalBroadcastManager.getInstance(this).registerReceiver(consentReceiver,
            IntentFilter("com.jalvifen.zenvafen3.Action_ParentConsentCollectChildInfoCompleted"))
        setContentView(R.layout.activity_bind_device)
        setupToolbar()
        titleView?.setText(R.string.bind_device_title)

        val serialView = findViewById<EditText>(R.id.et_imei)
        intent.getStringExtra("Serialnumber")?.let { serialView.setText(it) }
        findViewById<View>(R.id.btn_pair).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            hideInputMethod(serialView)
            bindDeviceWithPermission(serialView.text.toString().trim())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    /** Posts the binding of serialNumber for the logged-in (or just registered) user. */
    fun bindDevice(serialNumber: String) {
        if (serialNumber.length != 15 || !serialNumber.all { it.isDigit() }) {
            showSimpleDialog(R.string.dialog_title_error, R.string.tips_serial_number_invalid)
            return
        }
        val loginName = intent.getStringExtra("LoginName") ?: AppConfig.getCurrentUser()?.loginName ?: ""
        val pairTime = SystemTimeAdjuster.computeSynchronizedTime()
        val bindParams = toJsonString("LoginName" to loginName, "Serialnumber" to serialNumber, "PairTime" to pairTime)
        showProgressBar()
        RequestSender.send(ZenvafenApi.bindDeviceV4.api.body(bindParams),
            createActivityProxy(object : ZenvafenApi.ResultCallback<JsonObject>() {
                override fun isValidResponse(body: ZenvafenApi.ApiResponse<JsonObject>?): Boolean {
                    return super.isValidResponse(body) && body!!.data!!.has("StateCode")
                }

                override fun handleFailure(call: ApiCall?, e: Throwable?) {
                    super.handleFailure(call, e)
                    runOnUiThread {
                        dismissLoading()
                        showSimpleDialog(R.string.dialog_title_net_error, R.string.dialog_tips_net_error)
                    }
                }

                override fun onSuccess(call: ApiCall?, body: ZenvafenApi.ApiResponse<JsonObject>?) {
                    dismissLoading()
                    if (!isValidResponse(body)) {
                        showSimpleDialog(R.string.dialog_title_error, R.string.tips_bind_device_fail)
                        return
                    }
                    val data = body!!.data!!
                    // A child's watch whose data may only be collected with a parent's consent:
                    // the server names it ("TTID:..."), and the consent screen takes over.
                    val parentChildInfo = data["ParentChildInfo"]?.takeIf { it.isJsonPrimitive }?.asString
                    if (!parentChildInfo.isNullOrEmpty()) {
                        startActivity(Intent(thisActivity, CollectChildInfoRequireParentAgreeActivity::class.java)
                            .putExtras(intent)
                            .putExtra("Key_ParentChildInfo", parentChildInfo)
                            .putExtra("Email", intent.getStringExtra("Email") ?: AppConfig.getCurrentUser()?.Email ?: "")
                            .putExtra("LoginName", loginName))
                        return
                    }
                    when (data["StateCode"].asInt) {
                        // The holder has to confirm on the watch: VerifyOnWatchActivity waits for it.
                        8 -> startActivity(Intent(thisActivity, VerifyOnWatchActivity::class.java)
                            .putExtras(intent)
                            .putExtra("DevId", serialNumber)
                            .putExtra("LoginName", loginName)
                            .putExtra("BindParams", bindParams)
                            .putExtra("WatchOs", data["WatchOs"]?.asString ?: "")
                            .putExtra("WatchType", data["DeviceTypeID"]?.asInt
                                ?: AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type)
                            .putExtra("PairTime", pairTime)
                            .putExtra("LastRemainTime", VerifyOnWatchActivity.WAIT_DURATION_MS)
                            .putExtra("LastRecordTime", SystemClock.elapsedRealtime()))
                        // Bound, as administrator (6) or earlier (7): back to the main screen on this watch.
                        6, 7 -> {
                            startActivity(Intent(thisActivity, MainActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                            sendBroadcast(Intent(BaseActivity.getSelectDeviceAction())
                                .setPackage(packageName)
                                .putExtra("willSelectedDevice", serialNumber))
                            finish()
                        }
                        // Another user administers the watch: the request waits for his approval.
                        5 -> {
                            val owner = data["BindResult"]?.asString?.substringAfter(",") ?: ""
                            val dialog = showSimpleDialog(R.string.hint, R.string.tips_bind_wait_admin)
                            dialog.setMessage(getString(R.string.tips_bind_wait_admin, owner))
                        }
                        else -> {
                            val msg = data["Msg"]?.asString
                            val dialog = showSimpleDialog(R.string.dialog_title_error, R.string.tips_bind_device_fail)
                            if (!msg.isNullOrEmpty()) dialog.setMessage(msg)
                        }
                    }
                }
            }))
    }

    /** Phone state refused: binding needs it, so say why. */
    fun onPhoneStateDenied() {
        showSimpleDialog(R.string.hint, R.string.tips_permission_denied)
    }

    /** Phone state refused for good: offer the app's settings page. */
    fun onPhoneStateNeverAskAgain() {
        showSimpleTwoButtonsDialog(R.string.hint, R.string.tips_permission_denied, R.string.cancel, R.string.settings,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
                }
            })
    }
}
