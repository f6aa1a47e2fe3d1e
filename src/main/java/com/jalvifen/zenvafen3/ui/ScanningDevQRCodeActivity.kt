/*
 * Shows a full-screen camera scanner that reads a device QR code and hands the result to
 * BindDeviceActivity. The screen needs a LoginName extra. It sets up a transparent toolbar, sizes
 * and centres the scan box, and wires a manual pair button and a help link. A scan of exactly 15
 * digits stops the camera and opens binding with that serial plus every incoming extra. Any other
 * result shows a toast and resumes spotting. The camera permission is checked in onStart, and the
 * camera is stopped in onStop and before any binding screen opens.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.core.content.PermissionChecker

import cn.bingoogolapple.qrcode.core.BarcodeType
import cn.bingoogolapple.qrcode.core.QRCodeView

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.utils.SoundPlayer
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.ToastUtils
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.showPermissionDeniedDialog
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setDefaultPadding
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.MyZXingView
import com.jalvifen.zenvafen3.widgets.StatedButton

import kotlin.math.min

class ScanningDevQRCodeActivity : BaseActivity(), QRCodeView.Delegate {

    /**
     * Set once at creation from the camera permission state; startScanningAndResume reads it and
     * then clears it.
     */
    private var cameraPermissionDenied = false

    override fun setupToolbar() {
        super.setupToolbar()

        immersionBar?.apply {
            transparentStatusBar().fitsSystemWindows(false).statusBarDarkFont(true).titleBar(R.id.top_view)
        }

        toolbarField?.apply {
            this.getParentGroup()?.apply {
                this.getParentGroup()?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        rightContainer?.visibility = View.GONE

        titleView?.setLines(1)
        titleView?.ellipsize = null
        titleView?.setText(R.string.title_scan_watch_qr_code)
    }

    /**
     * Any exception thrown while dispatching a touch is swallowed, and the event is reported as
     * unhandled.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        try {
            return super.dispatchTouchEvent(ev)
        } catch (e: Exception) {
            return false
        }
    }

    override fun onScanQRCodeOpenCameraError() {
        Schedulers.executor.execute {
            // The error dialog is shown from Schedulers.executor rather than directly from the
            // delegate callback.
            showSimpleDialogTipsDefaults(R.string.dialog_title_error, R.string.scan_camera_unavailable)
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        disableAppLockCheck()

        cameraPermissionDenied = PermissionChecker.checkSelfPermission(thisActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
        var loginName = intent.getStringExtra("LoginName")
        // Without a LoginName extra the screen closes at once. When the extra is present,
        // intent.extras is non-null, which the help-link handler relies on.
        if (loginName == null) {
            finish()
            return
        }

        var password = intent.getStringExtra("Password")
        var hasLogin = intent.getBooleanExtra("HasLogin", false)
        var isInBindAccountState = intent.getBooleanExtra("NeedUpdateDeviceBinds", false)

        setContentView(R.layout.activity_scanning_dev_qrcode)

        setupToolbar()

        toolbarField?.let { toolbar ->
            toolbar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener waits for the first layout with a measured size, then removes
                    // itself so the margin is set only once.
                    if (toolbar.measuredWidth > 0 && toolbar.measuredHeight > 0) {
                        if (Build.VERSION.SDK_INT >= 16) {
                            toolbar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        } else {
                            toolbar.viewTreeObserver.removeGlobalOnLayoutListener(this)
                        }
                        // place the tips below the status bar and the toolbar
                        val params = findViewById<TextView>(R.id.tv_tips_find_qr_code).layoutParams as ViewGroup.MarginLayoutParams
                        // The top margin adds the value of ImmersionBar.getStatusBarHeight, the toolbar's measured
                        // height and the tip's own left margin. The gap under the toolbar
                        // therefore equals the side gap.
                        params.topMargin = ImmersionBar.getStatusBarHeight(this@ScanningDevQRCodeActivity) + toolbar.measuredHeight + params.leftMargin
                    }
                }
            })
        }

        findViewById<MyZXingView>(R.id.mQRCodeView)?.apply {
            var sc = scanBoxView
            val screenWidth = this@ScanningDevQRCodeActivity.resources.displayMetrics.widthPixels
            // The scan box width is the screen width minus 48dp on each side, capped at 360dp. For
            // example, at 1080px wide with density 3, that is min(1080 - 288, 1080) = 792px.
            sc.rectWidth = min(
                screenWidth - DisplayUtils.dpToPx(this@ScanningDevQRCodeActivity, 48f) * 2,
                DisplayUtils.dpToPx(this@ScanningDevQRCodeActivity, 360f)
            )
            // The box is centred vertically. For example, a 2340px-high screen with a 792px box
            // gives a top offset of (2340 - 792) / 2 = 774.
            sc.topOffset = (this@ScanningDevQRCodeActivity.resources.displayMetrics.heightPixels -
                    sc.rectWidth) / 2 - 0

            // The scan box's private mTipPaint is reached through reflection to apply the regular
            // font. If the field is missing or is not a TextPaint, the default font stays.
            val field = JavaReflectUtils.getFieldWithoutCache(sc::class.java, "mTipPaint")
            if (field != null) {
                (field.get(sc) as? TextPaint)?.typeface = Typeface.createFromAsset(thisActivity.assets, AppContextHolder.FontNames.regularFont)
            }

            setDelegate(this@ScanningDevQRCodeActivity)
            changeToScanQRCodeStyle()

            // Only QR codes are decoded, so other barcode types never reach onScanQRCodeSuccess.
            setType(BarcodeType.ONLY_QR_CODE, null);
        }

        findViewById<StatedButton>(R.id.btn_pair).apply {
            applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) {
                this.setFakeBold(true)
            }
            setOnClickListener(View.OnClickListener { v ->
                if (v.releaseLock(1000)) return@OnClickListener

                // The pair button opens binding without a serial. The camera is stopped first, and
                // all incoming extras are copied.
                this@ScanningDevQRCodeActivity.findViewById<MyZXingView>(R.id.mQRCodeView)?.stopCamera()
                val intentBinding = Intent(thisActivity, BindDeviceActivity::class.java)
                intentBinding.putExtras(intent)
                startActivity(intentBinding)
            })
        }

        findViewById<MySuperTextView>(R.id.tv_where_find_imei).apply {
            this.setDefaultPadding()
            this@ScanningDevQRCodeActivity.findViewById<MySuperTextView>(R.id.tv_where_find_imei).setOnClickListener(View.OnClickListener { v ->
                if (v.releaseLock(1000)) return@OnClickListener

                val tips = BaseTipsFragment.newInstance(R.string.tips_title_find_watch_id, 0, R.string.tips_find_watch_id, AppResourceId.Gif.gif_find_ttid_tt3.toInt(), 0, R.string.tips_button_got_it)
                // If Key_SuggestedWatchType is absent, the tips fragment is forced to watch type
                // 0.
                tips.setForceWatchType(intent.extras!!.getInt("Key_SuggestedWatchType", 0))
                TipsActivity.start(thisActivity, BindDeviceActivity::class.java, intent.extras, tips)
            })
        }
    }


    override fun onDestroy() {

        // The scanner view is released, and any playing sound is stopped, before the base class
        // tears down.
        findViewById<MyZXingView>(R.id.mQRCodeView)?.onDestroy()
        SoundPlayer.stop(this)

        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    override fun onStart() {
        // The permission check runs before super.onStart on every start, including a return from
        // the binding screen.
        checkCameraPermission()
        super.onStart()
    }

    override fun onStop() {
        // The camera is released whenever the screen is hidden, and restarts only through the
        // start methods below.
        findViewById<MyZXingView>(R.id.mQRCodeView)?.stopCamera()
        super.onStop()
    }

    /**
     * 相机亮度变化时就会回调
     *
     * @param isDark
     */
    override fun onCameraAmbientBrightnessChanged(isDark: Boolean) {}

    /**
     * 处理扫描结果
     */
    override fun onScanQRCodeSuccess(result: String?) {
        // A null result is ignored, with no feedback and no restart of spotting.
        result?.also { result ->
            mqttLogger.info("onScanQRCodeSuccess", "result: ${result}")
            // matches needs the whole string to fit: 15 digits with a non-zero first digit. For
            // example, "861234567890123" passes, while "061234567890123" or a 16-digit string
            // fails.
            val numberReg = Regex("[1-9][0-9]{14}")

            // Vibration and sound play for every decoded result, before it is validated.
            vibrateOnScan()
            SoundPlayer.play(this, "scan_finish.mp3", false, false)
            if (numberReg.matches(result)) {
                findViewById<MyZXingView>(R.id.mQRCodeView)?.apply {
                    // Spotting and the camera both stop so that no further result arrives while
                    // binding opens.
                    stopSpot()
                    stopCamera()
                }
                openBindDeviceWithSerial(result)
            } else {
                // A non-serial result leaves the camera running and restarts spotting for another
                // attempt.
                ToastUtils.showResource(thisActivity, R.string.scan_not_a_watch_code)
                findViewById<MyZXingView>(R.id.mQRCodeView)?.apply {
                    startSpot()
                }
            }
        }
    }

    fun requestCameraPermission() {
        showPermissionDeniedDialog(thisActivity!!, null, null, Manifest.permission.CAMERA)
    }

    fun startScanningAndResume() {
        findViewById<MyZXingView>(R.id.mQRCodeView)?.apply {
            startCamera()
            postDelayed(Runnable {
                // Scanning is enabled only if the permission was missing at creation, and the flag
                // is then cleared. A first call after a denial enables scanning, and any later
                // call passes false.
                setScanningEnabled(cameraPermissionDenied)
                if (cameraPermissionDenied) {
                    cameraPermissionDenied = false
                }
            }, 100)
        }
    }

    fun startScanning() {
        findViewById<MyZXingView>(R.id.mQRCodeView)?.apply {
            startCamera()
            // Unlike startScanningAndResume, this always enables scanning 100ms after the camera
            // starts.
            postDelayed(Runnable {
                setScanningEnabled(true)
            }, 100)
        }
    }

    fun openBindDeviceWithSerial(serialnumber: String) {
        findViewById<MyZXingView>(R.id.mQRCodeView)?.stopCamera()
        val intentBinding = Intent(thisActivity, BindDeviceActivity::class.java)
        intentBinding.putExtras(intent)
        // The scanned serial goes under the key Serialnumber, alongside every extra this screen
        // received.
        intentBinding.putExtra("Serialnumber", serialnumber)
        startActivity(intentBinding)
    }

    fun checkScanPermission() {
        // Delegates to requestVibratePermission with this activity.
        requestVibratePermission()
    }

    private fun vibrateOnScan() {
        try {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= 26) {
                    // On API 26 and above this is a 200ms one-shot at amplitude 125 (of 1–255);
                    // older versions take only the duration. Any failure is printed, and the scan
                    // flow continues.
                    vibrator.vibrate(VibrationEffect.createOneShot(200, 125)); // 震动200毫秒
                } else  {
                    vibrator.vibrate(200)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
