/*
 * Lists two location modes, marks the bound device's current mode, and sends a work-mode command
 * when a row is tapped. Setup builds the list and requests the device detail. The response handler
 * saves the device to AppConfig, sets selectedMode and refreshes the adapter. A click goes through
 * onModeItemClicked, which moves selectedMode only after the device accepts the command.
 * selectedMode is the state that getView reads, and views come through findViewCached, which keeps
 * them in cachedViews.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.ViewFinder
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class LocationModeActivity : BaseActivity() {

    /**
     * Views looked up so far, keyed by id; an id whose lookup found nothing is not stored.
     */
    var cachedViews = mutableMapOf<Int,View>()

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.layout_location_mode)
        setupToolbar()

        (findViewCached(R.id.iv_bg) as ImageView).apply {
            val p = layoutParams as ConstraintLayout.LayoutParams
            // The "H," prefix makes ConstraintLayout compute the height from the width, so the
            // background keeps the 1266:982 proportion on any screen width.
            p.dimensionRatio = "H,1266:982"
            BitmapUtils.setBackgroundBigImage(this,R.drawable.bg_common)
        }

        (findViewCached(R.id.lv_menu_items) as ListView?)?.apply {
            val sideMargin = this@LocationModeActivity.resources.getDimensionPixelSize(R.dimen.margin_12)
            // Layer 0 is transparent across the full width, and layer 1 is white and inset by
            // sideMargin on both sides, so each divider line stops short of the row edges; its
            // thickness comes from dividerHeight.
            val divider = LayerDrawable(arrayOf<Drawable>(ColorDrawable(0),GradientDrawable().apply {
                setColor(AppContextHolder.ColorValues.white)
                shape = GradientDrawable.RECTANGLE
            })).apply {
                setLayerInset(1,sideMargin,0,sideMargin,0)
            }
            setDivider(divider)
            dividerHeight = AppContextHolder.ToolbarDimens.shadowOffset
            setOnItemClickListener { parent, view, position, id -> onModeItemClicked(parent, view, position, id) }
            // A transparent selector and a zero cache hint mean taps and scrolling paint no
            // highlight; only the text color and the checkbox show the chosen row.
            selector = ColorDrawable(0)
            cacheColorHint = 0
            adapter = object: BaseAdapter() {
                override fun getCount() = MODE_COUNT

                override fun getItem(position: Int) = position

                override fun getItemId(position: Int) = position.toLong()

                // Padding is set only on a freshly inflated row, since a recycled view keeps it,
                // but colors, texts and the checkbox are set on every call because a recycled view
                // may still show another row's state.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val v: View
                    if(convertView == null){
                        v = View.inflate(getThisActivity(), R.layout.layout_location_mode_item, null)
                        v.setHorizontalPadding(sideMargin,sideMargin)
                    }else{
                        v = convertView
                    }
                    val tvTitle = ViewFinder.findView<TextView>(v, R.id.tv_mode_name)
                    val tvDesc = ViewFinder.findView<TextView>(v, R.id.tv_mode_desc)
                    // Only the row equal to selectedMode gets the first color; while selectedMode
                    // is -1, every row gets the second.
                    val textColor = if(position == selectedMode) -132610 else -2959894
                    tvTitle.setTextColor(textColor)
                    tvDesc.setTextColor(textColor)
                    // MODE_COUNT limits positions to 0 and 1, so these two branches cover every
                    // row.
                    when(position){
                        MODE_SUPER_ACCURACY ->{
                            tvTitle.setText(R.string.locationsettingview3_2_1_title)
                            tvDesc.setText(R.string.locationsettingview3_2_1_description)
                        }
                        MODE_HIGH_ACCURACY ->{
                            tvTitle.setText(R.string.locationsettingview3_1_1_title)
                            tvDesc.setText(R.string.locationsettingview3_1_1_description)
                        }
                    }
                    ViewFinder.findView<CheckBox>(v, R.id.cb_select).isChecked = position == selectedMode
                    return v
                }
            }
        }

        // The bind is read once; its serial number forms the request body, and this same object
        // later receives the fetched device.
        val deviceBind: Device_Bind = AppConfig.getCurrentDeviceBind()

        // The progress indicator stays up until dismissLoading runs in either the response or the
        // failure path.
        showProgressBar()

        RequestSender.enqueue(
            ZenvafenApi.getDeviceDetail.api.request("{\"SerialNumber\":\"${deviceBind.Serialnumber}\"}"),
            createActivityProxy(this, object: ZenvafenApi.ResultCallback<Device>(){
                // UI work is posted to the main executor. Both the close and the confirm button of
                // the dialog finish the activity, so the screen never stays open without device
                // data.
                override fun handleFailure(call: ApiCall?, e: Throwable?) {
                    super.handleFailure(call, e)
                    val activity = this@LocationModeActivity
                    ThreadPools.mainExecutor.execute(createActivityProxy(activity){
                        activity.dismissLoading()
                        activity.showSimpleDialogTips(R.string.information3_1, R.string.devicecommandexception, callback = object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                onRightClick(dialog)
                            }

                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                activity.finish()
                            }
                        })
                    })
                }

                override fun onSuccess(call: ApiCall?, apiResponse: ZenvafenApi.ApiResponse<Device>?) {
                    dismissLoading()

                    if(isValidResponse(apiResponse)){
                        // The fetched device replaces Dev, gets a fresh update time, and the whole
                        // bind is saved under currentDeviceBind.
                        deviceBind.Dev = apiResponse!!.data
                        deviceBind.Dev.refreshUpdateTime()
                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, deviceBind)
                        val device = deviceBind.Dev
                        // workMode 2 maps to row 0; any other value, including 1, maps to row 1.
                        // For example, workMode 2 gives selectedMode 0, which checks the first
                        // row.
                        selectedMode = if(device.SHX520Device_Config.WorkMode == 2) MODE_SUPER_ACCURACY else MODE_HIGH_ACCURACY
                        ((findViewCached(R.id.lv_menu_items) as ListView).adapter as BaseAdapter).notifyDataSetChanged()
                    }else{
                        // A null response is routed to onFailure with no exception, while an
                        // invalid non-null one shows a system-error tip whose confirm button logs
                        // out and finishes the screen.
                        if(apiResponse == null ){
                            onFailure(call, null)
                        }else{
                            showSimpleDialogTips(R.string.information3_1, R.string.systemerror, callback = FinishOnDismissDialog(this@LocationModeActivity))
                        }
                    }
                }
            })
        )
    }

    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.setText(R.string.locationsetting_title)
        getContentRootView()?.setBackgroundColor(ContextCompat.getColor(this, R.color.page_bg))
    }

    /**
     * Stays -1 until the detail arrives or a command succeeds; getView compares row positions
     * against it.
     */
    private var selectedMode = -1

    private fun onModeItemClicked(parent: AdapterView<*>, view: View, position: Int, id: Long){
        if(view.releaseLock(1000)) return
        // The body holds the serial number and a Mode value: row 0 sends 2 and row 1 sends 1, the
        // same mapping that is read back from workMode when loading.
        accessDeviceWithUserPermissionCheck(true, isWriteOperation = true, isConfirmCommand = false, command = ZenvafenApi.setWorkMode520.api.request("{\"Serialnumber\":\"${AppConfig.getCurrentDeviceBind().Serialnumber}\",\"Mode\":${if(position == MODE_SUPER_ACCURACY) 2 else 1}}"), zCallback = createActivityProxy(this@LocationModeActivity,object: ZenvafenApi.ResultCallback<String?>(){
            override fun handleFailure(call: ApiCall?, e: Throwable?) {
                super.handleFailure(call, e)
                ThreadPools.mainExecutor.execute(createActivityProxy(this@LocationModeActivity) {
                    dismissLoading()
                    // Failures of type AccessDeviceFailException get no dialog here; any other
                    // error shows the command-exception tip.
                    if (e !is AccessDeviceFailException) {
                        showSimpleDialogTips(R.string.information3_1,R.string.devicecommandexception)
                    }
                })
            }

            // The device only accepted the command when it answers with this exact text
            override fun isValidResponse(apiResponse: ZenvafenApi.ApiResponse<String?>?): Boolean {
                return super.isValidResponse(apiResponse) && apiResponse!!.data == "命令提交成功"
            }
            public override fun onSuccess(call: ApiCall?, apiResponse: ZenvafenApi.ApiResponse<String?>?) {
                dismissLoading()
                if(isValidResponse(apiResponse)){
                    // The value sent to the device is written into the current bind's config, so
                    // it matches the device without a new fetch.
                    AppConfig.getCurrentDeviceBind()?.Dev?.SHX520Device_Config?.WorkMode = (if(position == MODE_SUPER_ACCURACY) 2 else 1)
                    // selectedMode changes only after the device accepts the command, so the check
                    // mark moves only on success; parent.adapter is the list's BaseAdapter.
                    selectedMode = position
                    (parent.adapter as BaseAdapter).notifyDataSetChanged()
                    showSimpleDialogTips(R.string.successfultip,if(position == MODE_SUPER_ACCURACY) R.string.locationsetting_dialog3_2_succeed_1 else R.string.locationsetting_dialog3_1_succeed_1,R.string.ok)
                }else{
                    // On rejection selectedMode is left as it was, so the list still shows the
                    // previous mode.
                    showSimpleDialogTips(R.string.information3_1,R.string.locationsetting_dialog3_2_fail_1,R.string.exit)
                }
            }
        }))
    }

    companion object {
        /**
         * These are list positions, not device values: row 0 pairs with workMode 2 and row 1 with
         * workMode 1.
         */
        const val MODE_SUPER_ACCURACY = 0
        const val MODE_HIGH_ACCURACY = 1
        const val MODE_COUNT = 2
    }

    override fun findViewCached(id: Int): View? {
        // When findViewById yields null, the non-local return exits before getOrPut stores
        // anything, so a later call repeats the lookup.
        return cachedViews.getOrPut(id){ findViewById<View>(id) ?: return null }
    }
}
