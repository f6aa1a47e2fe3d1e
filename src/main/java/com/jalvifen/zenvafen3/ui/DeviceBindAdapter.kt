/*
 * Binds the device list to device_item rows. Each row shows the device type, name, IMEI, online
 * state and a head icon, and the current device is drawn in the activated state. setList first
 * drops devices that are neither enabled nor main. convert then fills each row from its
 * Device_Bind, reading the child's image URL from the ZENVAFEN3 extension JSON. The edit button
 * opens EditChildInfoActivity with that device's data and then calls clickNavButton on the
 * activity.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppStyle.ColorValues
import com.jalvifen.zenvafen3.config.AppStyle.ToolbarDimens
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.ui.fragments.MainFragment
import com.jalvifen.zenvafen3.utils.CircleBorderTransform
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setDefaultPadding

/**
 * Rows read AppConfig.getCurrentDeviceBind() when they are bound, so the highlight only moves when the
 * rows are bound again.
 */
internal class DeviceBindAdapter(private val mainActivity: MainActivity) : BaseQuickAdapter<Device_Bind, BaseViewHolder>(
    R.layout.device_item
) {
    override fun convert(vh: BaseViewHolder, bind: Device_Bind) {
        ifAllNotNull(arrayOf<Any?>(vh, bind)) {
            // A row is current when its serial number equals that of the stored current device.
            // This flag sets the activated state, and through it the text colours.
            val isCurrentDevice =
                bind.Serialnumber == AppConfig.getCurrentDeviceBind()?.Serialnumber
            // This when is an expression with no else, so these two are all the device types, and
            // a new type will not compile until it is named here.
            val deviceTypeName = when (AppConfig.SupportDeviceType.getDeviceType(bind.Dev.DeviceTypeID)) {
                AppConfig.SupportDeviceType.ZenvaFen_4G_Watch -> "ZenvaFen3"
                AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4 -> "ZenvaFen4"
            }
            val f = MainActivity.getCurrentFragment(mainActivity)
            (if (f is MainFragment) f else null)?.mapType
            vh.getView<TextView>(R.id.device_type).apply {
                text = deviceTypeName
                setTextColor(this@DeviceBindAdapter.textColors)
                isActivated = isCurrentDevice
            }
            vh.getView<TextView>(R.id.name).apply {
                setTextColor(this@DeviceBindAdapter.textColors)
                isActivated = isCurrentDevice
                text = bind.Dev.DeviceName
            }
            vh.getView<TextView>(R.id.imei).apply {
                setTextColor(this@DeviceBindAdapter.textColors)
                isActivated = isCurrentDevice
                text = ("IMEI: " + bind.IMEI)
            }
            vh.getView<TextView>(R.id.status).apply {
                // Online comes from the device's last location. A missing device or location
                // counts as offline, and the activated state here only selects the label and its
                // colour.
                isActivated = bind.Dev?.LastLocation?.getIsOnline() == true
                setText(if (isActivated) R.string.online else R.string.offline)
                setTextColor(if (isActivated) onlineColor else 0xffe51c4c.toInt())
            }
            vh.getView<TextView>(R.id.edit).apply {
                setTextColor(this@DeviceBindAdapter.textColors)
                // Edit is shown only to the main binder or to a user who holds all permissions.
                // Otherwise GONE removes it from the layout.
                if (bind.getIsMain() || bind.permissions?.hasAll == true) {
                    visibility = View.VISIBLE
                    setTextColor(this@DeviceBindAdapter.textColors)
                    isActivated = isCurrentDevice
                } else {
                    visibility = View.GONE
                }
            }
            val imageView = vh.getView<ImageView>(R.id.head_img)
            // Stays empty unless the ZENVAFEN3 extension's Conntext parses to a ChildInfo with an
            // image URL. A parse error is printed and also leaves it empty.
            var icon = ""
            bind.Dev_extend?.let { extendList ->
                Device_extend.findDevice_extend(
                    extendList,
                    bind.Serialnumber,
                    "ZENVAFEN3"
                )?.let {
                    try {
                        val childInfo = Gson().fromJson<ChildInfo?>(it.Conntext, ChildInfo::class.java)
                        icon = childInfo?.imgUrl ?: ""
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            val headSize = imageView.layoutParams.height
            // With no URL, the default head drawable is cut into a bordered circle with radius
            // half the view height. This happens only once; the result is cached on the activity
            // as checkBitmap and reused for every such row.
            if (icon.isEmpty()) {
                if (mainActivity.checkBitmap == null) {
                    mainActivity.checkBitmap = CircleBorderTransform.transformBitmap(
                        (
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.head
                            ) as BitmapDrawable
                            ).bitmap,
                        null,
                        headSize,
                        headSize,
                        headSize / 2f,
                        ToolbarDimens.helper.dpToPx(1.2f).toFloat(),
                        ColorValues.textHintColor
                    )
                }
                imageView.setImageBitmap(mainActivity.checkBitmap)
            } else {
                // With a URL, the image is loaded from DownloadFile_Base_URL followed by the icon
                // path, using the same circular border with radius half the head size.
                GlideProvider.withView(imageView)
                    .asBitmap()
                    .load(R.drawable.head)
                    .transform(
                        CircleBorderTransform(
                            context,
                            headSize / 2f,
                            1.2f,
                            ColorValues.textHintColor
                        )
                    )
                    .loadUrlWithCookies(Constant.DownloadFile_Base_URL + icon)
                    .into(DeviceIconTarget(imageView))
            }
            vh.getView<View>(R.id.edit).setDefaultPadding()
            // The listener is set again on every bind, so a recycled row always edits the device
            // it currently shows.
            vh.getView<View>(R.id.edit).setOnClickListener { onEditClick(bind, it) }
        }
    }

    /**
     * Ignores rapid repeat taps. The serial number is always put on the intent; device type,
     * relationship and child-info JSON are added only when present. clickNavButton runs even if
     * context is null.
     */
    private fun onEditClick(bind: Device_Bind, v: View) {
        if (v.releaseLock()) return
        context?.let {
            val intent = Intent(context, EditChildInfoActivity::class.java)
                .putExtra(EditChildInfoActivity.serialNumberKey, bind.Serialnumber)
                .also { intent ->
                    bind.Dev?.let {
                        intent.putExtra(
                            EditChildInfoActivity.deviceTypeKey,
                            it.DeviceTypeID
                        )
                    }
                    // An empty relationship string is treated like a missing one and is not
                    // passed.
                    bind.userAuthorizationP?.takeIf { it.isNotEmpty() }?.let {
                        intent.putExtra(
                            EditChildInfoActivity.relationshipKey,
                            it
                        )
                    }
                    // Passes the raw Conntext of the same ZENVAFEN3 extension record that convert
                    // reads the icon URL from.
                    bind.Dev_extend?.let { extendList ->
                        Device_extend.findDevice_extend(extendList, bind.Serialnumber, "ZENVAFEN3")?.let {
                            DebugLog.facade.debug(mainActivity.logTag, "conntext = ${it.getConntext()}")
                            intent.putExtra(
                                EditChildInfoActivity.childInfoKey,
                                it.getConntext()
                            )
                        }
                    }
                }
            it.startActivity(intent)
        }
        mainActivity.clickNavButton()
    }

    /**
     * Used both as the activated colour in textColors and as the online colour of the status
     * label.
     */
    val onlineColor: Int = 0xff4f636d.toInt()
    /**
     * ColorStateList takes the first entry that matches, so activated wins over pressed, and the
     * empty state set is the fallback for every other row.
     */
    val textColors =
        ColorStateList(arrayOf<IntArray>(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        ), intArrayOf(
            onlineColor,
            ColorValues.textSecondaryColor,
            -0x5b4d46
        ))

    init {
        ColorStateList(arrayOf<IntArray>(
            intArrayOf(android.R.attr.state_activated),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        ), intArrayOf(
            ColorValues.textColor,
            ColorValues.textSecondaryColor,
            -0x6e5d55
        ))
    }

    /**
     * Each new row gets dialog_interval_btn_bg at creation, so recycled rows keep that background.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return super.onCreateDefViewHolder(parent, viewType).also { vh ->
            vh.itemView.setBackgroundResource(R.drawable.dialog_interval_btn_bg)
        }
    }

    /**
     * A device is kept when it is enabled or is the main binding. Null clears the list.
     */
    override fun setList(
        list: Collection<Device_Bind>?
    ) {
        if (list != null) {
            val binds = ArrayList<Device_Bind>()
            list.forEach { bind ->
                if (bind.IsEnable || bind.IsMain) binds.add(bind)
            }
            super.setList(binds)
        } else super.setList(null)
    }
}
