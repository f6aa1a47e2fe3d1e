/*
 * Binds each bound device to a list row showing its model, name, IMEI, online status, avatar and
 * an edit button. The row for the activity's current serial number is drawn in the activated
 * state. Permitted users can open EditChildInfoActivity from the edit button. The activity
 * supplies the current serial number, the default avatar, the border colour and refresh handling.
 * Device_extend entries matching the serial and "ZENVAFEN3" hold JSON used both for the avatar
 * file name and for the editor extra.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig.SupportDeviceType
import com.jalvifen.zenvafen3.config.ColorValues
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.utils.CircleBorderTransform
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.utils.releaseLock

class DeviceListAdapter(private val activity: StepsActivity) :
    BaseQuickAdapter<Device_Bind, BaseViewHolder>(R.layout.listitem_device) {
    /**
     * ColorStateList takes the first matching state set. Activated rows therefore use the primary
     * colour even while pressed, and the empty set at the end is the default hint colour.
     */
    var stateColors: ColorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        ),
        intArrayOf(
            ColorValues.textPrimaryColor,
            ColorValues.textSecondaryColor,
            ColorValues.textHintColor
        )
    )

    override fun convert(helper: BaseViewHolder, item: Device_Bind) {
        ifAllNotNull(arrayOf<Any?>(helper, item)) {
            // Only the currently selected device's row gets the activated colours on its texts.
            val isActivated = item.Serialnumber == activity.getCurrentSerialNumber()
            val appDeviceType = SupportDeviceType.getDeviceType(item.Dev.DeviceTypeID)

            helper.getView<TextView>(R.id.device_series).run {
                // The when has no else branch, so it compiles only while these two cases cover
                // every device type.
                text = when (appDeviceType) {
                    SupportDeviceType.ZenvaFen_4G_Watch -> "ZenvaFen3"
                    SupportDeviceType.ZenvaFen_4G_Watch_4 -> "ZenvaFen4"
                }
                setTextColor(stateColors)
                this.isActivated = isActivated
            }

            helper.getView<TextView>(R.id.device_name).run {
                setTextColor(stateColors)
                this.isActivated = isActivated
                text = item.Dev.DeviceName
            }
            helper.getView<TextView>(R.id.device_id).run {
                setTextColor(stateColors)
                this.isActivated = isActivated
                text = "IMEI: " + item.IMEI
            }

            helper.getView<TextView>(R.id.device_status).run {
                // A missing device or missing last location counts as offline.
                val isOnline = item.Dev?.LastLocation?.isOnline == true
                this.isActivated = isOnline
                // Status uses fixed colours instead of stateColors: primary when online, a fixed
                // opaque colour when offline.
                setTextColor(
                    (if (this.isActivated)
                        ColorValues.textPrimaryColor
                    else
                        0xFFE51C4C).toInt()
                )
                setText(if (this.isActivated) R.string.current_status_online else R.string.current_status_offline)
            }
            helper.getView<TextView>(R.id.device_setting).run {
                setTextColor(stateColors)
                // only the main binder or users with full permissions may edit
                if (item.isMain
                    || item.permissions?.hasAll == true
                ) {
                    visibility = View.VISIBLE
                    setTextColor(stateColors)
                    this.isActivated = isActivated
                } else {
                    // GONE removes the button from the layout, so the click listener set below
                    // cannot be reached on this row.
                    visibility = View.GONE
                }
            }

            helper.getView<ImageView>(R.id.device_icon).run {
                // The avatar file name comes from imgUrl in the matching Device_extend JSON. A
                // missing entry, a null imgUrl or JSON that fails to parse leaves it empty.
                var filename = ""
                item.Dev_extend?.let { list ->
                    Device_extend.findDevice_extend(list, item.Serialnumber, "ZENVAFEN3")
                        ?.let { device ->
                            try {
                                Gson().fromJson(
                                    device.Conntext,
                                    ChildInfo::class.java
                                )?.run {
                                    imgUrl?.let { filename = it }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                }
                // Half the layout height becomes the circle radius; for example, a height of 48 px
                // gives 24f with a 1.5f border.
                val iconSize = layoutParams.height

                activity.getChildDefaultHead().let { defaultHead->
                    if(filename.isEmpty()) {
                        // With no file name, the default head is shown directly and no network
                        // load starts.
                        GlideProvider.withView(this).clear(this)
                        setImageDrawable(defaultHead)
                    } else
                        GlideProvider.withView(this)
                            .asBitmap()
                            .placeholder(defaultHead)
                            .transform(
                                CircleBorderTransform(
                                    this@DeviceListAdapter.context,
                                    iconSize / 2f,
                                    1.5f,
                                    activity.getChildBorderColor()
                                )
                            )
                            .loadUrlWithCookies(Constant.DownloadFile_Base_URL + filename)
                            .into(DeviceIconTarget(this))
                }
            }

            // Device_setting is fetched again here to attach the click handler; expandTouchArea
            // widens its touch target.
            helper.getView<View>(R.id.device_setting).run {
                expandTouchArea()
                setOnClickListener {
                    onItemClick(
                        activity,
                        this@DeviceListAdapter,
                        item,
                        it
                    )
                }
            }
        }
    }

    /**
     * Every newly created row gets the ripple background, whichever item it later shows.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return super.onCreateDefViewHolder(parent, viewType).apply {
            itemView.setBackgroundResource(R.drawable.bg_ripple_delegate)
        }
    }

    private fun onItemClick(
        activity: StepsActivity,
        adapter: DeviceListAdapter,
        item: Device_Bind,
        v: View
    ) {
        // Taps arriving too soon after the previous one are dropped before any refresh or
        // navigation happens.
        if (v.releaseLock())
            return // preventing effects of frequent operation

        // The device list is reloaded when the activity reports it is stale, and the editor is
        // still opened afterwards.
        if (activity.isRefreshNeeded())
            activity.refreshDeviceList()

        // With no adapter context, the click does nothing.
        adapter.context?.let { context ->
            // open the child info editor for this device
            Intent(context, EditChildInfoActivity::class.java).run {
                // The serial number is always passed. The device type is added only when Dev is
                // non-null, and the relationship list only when it is non-empty.
                putExtra(EditChildInfoActivity.serialNumberKey, item.Serialnumber)
                item.Dev?.let { device ->
                    putExtra(EditChildInfoActivity.deviceTypeKey, device.DeviceTypeID)
                }
                item.getUserAuthorizationP()?.let { list ->
                    if (list.isNotEmpty())
                        putExtra(EditChildInfoActivity.relationshipKey, list)
                }
                item.Dev_extend?.let { list ->
                    Device_extend.findDevice_extend(list, item.Serialnumber, "ZENVAFEN3")
                        ?.let { device ->
                            LogUtil.facade.debug(
                                activity.getTag2(),
                                "conntext = ${device.getConntext()}"
                            )
                            // The raw Conntext JSON is passed unparsed, so the editor receives the
                            // same child info that supplied the avatar.
                            putExtra(EditChildInfoActivity.childInfoKey, device.getConntext())
                        }
                }

                context.startActivity(this)
            }
        }
    }
}
