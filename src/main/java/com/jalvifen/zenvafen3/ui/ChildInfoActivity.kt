/*
 * Shows a child's profile (name, watch phone, gender, birthday and head image) for the device
 * whose serial number comes in the launching Intent, and lets the bound user open an editor for
 * it. On create, a list adapter draws four fixed rows from childItems. A request then fetches the
 * user's device bindings, takes the profile JSON stored for the matching serial, and hands it to
 * showChildInfo, which fills the rows and starts the head image download. The Intent also serves
 * as shared state: the profile JSON and relationship are written into it so the editor launched
 * from the toolbar receives them. Edits returned from the editor are stored there too, broadcast,
 * and shown again.
 */
package com.jalvifen.zenvafen3.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.transition.Transition
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.ViewFinder
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.setTipText
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlinx.android.synthetic.main.fragment_child_info.*
import java.io.File
import java.util.Calendar

class ChildInfoActivity : BaseActivity() {
    /**
     * One list row: the icon resource, the profile text, and a hint that is shown while the text
     * is blank.
     */
    data class ChildInfoItem(val icon: Int, var text: String = "", var hint: String = "")

    private var monthNames: Array<String>? = null

    /**
     * Row order is fixed: 0 name, 1 watch phone, 2 gender, 3 birthday. The hint setup and
     * showChildInfo write rows by index, and the adapter finds the phone row by its icon.
     */
    val childItems = arrayListOf(
            ChildInfoItem(R.drawable.ico_phone1), ChildInfoItem(R.drawable.ico_phone), ChildInfoItem(R.drawable.icon_xingbie2), ChildInfoItem(R.drawable.ico_bd))


    /**
     * Shows the right-side edit icon, scaled to the toolbar's small icon size and built as a state
     * drawable from the plain icon and a copy tinted with the secondary text colour.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.contact_info)
        toolbarView?.let {
            AppContextHolder.ToolbarDimens.let {
                val h = it.smallIconSize

                rightLayout?.visibility = View.VISIBLE
                id_ivRight.visibility = View.VISIBLE
                val icon = BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.ic_edit, h)
                id_ivRight.setImageDrawable(BitmapUtils.buildStateDrawable(BitmapDrawable(resources, icon), BitmapDrawable(resources, BitmapUtils.tintBitmap(icon, ContextCompat.getColor(thisActivity, R.color.textview_secondary_normal)))))
            }
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.fragment_child_info)
        setupToolbar()
        // showChildInfo reads monthNames with !!, so this must be set before any profile is shown.
        monthNames = resources.getStringArray(R.array.month_name_array)
        resources.getStringArray(R.array.weekday_name_array)
        // Hints are filled here rather than at field initialisation because getString needs the
        // activity's resources.
        childItems[0].hint = getString(R.string.text_child_name)
        childItems[1].hint = getString(R.string.text_watch_phone)
        childItems[2].hint = getString(R.string.text_sex)
        childItems[3].hint = getString(R.string.text_birthday)
        lv_child_info.adapter = object : BaseAdapter() {
            // A single formatter is shared by every row, so it must only ever be attached to the
            // row that shows the phone.
            private val phoneFormatter= PhoneNumberFormatter(null,getString(R.string.def_phone_format))
            override fun getCount(): Int = childItems.size

            override fun getItemId(position: Int): Long = position.toLong()

            override fun getItem(position: Int): Any = childItems[position]

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                val item = childItems[position]
                // Recycled row views are reused, which is why the phone formatter is attached and
                // detached below on every bind.
                val view = convertView ?: View.inflate(thisActivity, R.layout.item_child_info, null)
                ViewFinder.CachedViewFinder.findCachedView<ImageView>(view, R.id.cii_iv)?.let {
                    it.setMyBackground(item.icon, this@ChildInfoActivity, true)
                }

                ViewFinder.CachedViewFinder.findCachedView<TextView>(view, R.id.cii_tv)?.let {
                    it.setTextColor(ContextCompat.getColor(thisActivity, R.color.textview_secondary_normal))
                    // Without the removal in the else branch, a recycled view that once showed the
                    // phone row would keep formatting another row's text as a phone number.
                    if (item.icon == R.drawable.ico_phone) {
                        it.removeTextChangedListener(phoneFormatter)
                        it.addTextChangedListener(phoneFormatter)
                        phoneFormatter.setTextView(it)
                    } else {
                        it.removeTextChangedListener(phoneFormatter)
                    }
                    it.text = if (item.text.isNotBlank()) item.text else item.hint
                }
                return view
            }
        }

        // With no serial number, apiCall stays null and the activity finishes without sending a
        // request.
        val serialNumber = intent?.getStringExtra(EditChildInfoActivity.Companion.serialNumberKey)
        val apiCall: ApiCall? = serialNumber?.let {
            showProgressBar()
            // The request body is a hand-built JSON string holding the current login name and the
            // list of supported device type ids.
            RequestSender.send(ZenvafenApi.getBindDevicesByLoginName.api.request("{\"LoginName\":\"${AppConfig.getCurrentUser().LoginName}\",\"deviceTypeids\":[${AppConfig.SupportDeviceType.getAllSupportDeviceTypeStr()}]}"), createActivityProxy(this, object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {

                // The loading indicator is dismissed through the main executor, wrapped in an
                // activity proxy.
                override fun handleFailure(request: ApiCall?, e: Throwable?) {
                    super.handleFailure(request, e)

                    Schedulers.mainExecutor.execute(createActivityProxy(this@ChildInfoActivity, Runnable {
                        dismissLoading()
                    }))
                }

                override fun onSuccess(request: ApiCall?, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
                    dismissLoading()
                    if (isValidResponse(response)) {
                        response!!.data?.let { connectCountList ->
                            val currentDeviceBind = AppConfig.getCurrentDeviceBind()
                            var childInfo: String? = null
                            var userAuthorizationP: String?=null
                            var isMainDevice = true
                            var mainDevice: Device_Bind?=null
                            val connectCountBak = ArrayList<Device_Bind>()
                            // mainDevice tracks the latest enabled or main binding until one
                            // matches the current device's serial; after that, isMainDevice is
                            // false and mainDevice stays fixed. For example, with [A, B] both
                            // enabled and current = A, mainDevice becomes A and stays A. With no
                            // match, it ends as the last qualifying binding.
                            for (connectCount in connectCountList) {
                                if (connectCount.IsEnable||connectCount.IsMain){
                                    if (isMainDevice) {
                                        mainDevice= connectCount
                                    }
                                    connectCountBak.add(connectCount)
                                }

                                if (isMainDevice&&mainDevice!=null&&currentDeviceBind!=null&&mainDevice.Serialnumber==currentDeviceBind.Serialnumber){
                                    isMainDevice=false
                                }

                                // The relationship and the profile JSON come from this binding's
                                // "ZENVAFEN3" extension. If several bindings share the serial, the
                                // last one wins.
                                if (connectCount.Serialnumber == serialNumber) {
                                    userAuthorizationP=connectCount.getUserAuthorizationP()
                                    val deivceExtend = Device_extend.findDevice_extend(connectCount.Dev_extend, connectCount.Serialnumber, "ZENVAFEN3")
                                    childInfo = deivceExtend?.conntext
                                }

                            }

                            // The binding list and current binding are saved, and the profile is
                            // shown, only when some binding is enabled or main. Otherwise nothing
                            // changes, even if a profile was found.
                            mainDevice?.let {
                                AppConfig.put(AppConfig.ConfigKey.deviceBinds, response.data)
                                AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, it)

                                val deviceBindUsers = DeviceBindUsers.findByImei(it.Serialnumber)
                                // Cached bind users for this IMEI are dropped when they look
                                // stale. For a main binding, that means a non-empty list whose
                                // first entry isn't this login or that lacks it. Otherwise, it
                                // means a non-empty list lacking this login.
                                deviceBindUsers?.bindUsers?.let {bindUsers->
                                    if (it.IsMain) {
                                        if (bindUsers.isNotEmpty()&&(bindUsers[0]!=it.LoginName||bindUsers.indexOf(it.LoginName)==-1)) {
                                            DeviceBindUsers.removeByImei(it.Serialnumber)
                                        }
                                    } else if (bindUsers.isNotEmpty()&&bindUsers.indexOf(it.LoginName)==-1){
                                        DeviceBindUsers.removeByImei(it.Serialnumber)
                                    }
                                }

                                // Storing the JSON and relationship in the Intent is what hands
                                // them to the editor, since the toolbar button copies all extras.
                                if (childInfo!=null){
                                    intent.putExtra(EditChildInfoActivity.Companion.childInfoKey, childInfo)
                                    intent.putExtra(EditChildInfoActivity.Companion.relationshipKey, userAuthorizationP)
                                    showChildInfo(childInfo)
                                }
                            }


                        }
                    }
                }

            }))
        }

        if (apiCall==null){
            finish()
        }else{
            // Any profile already in the Intent is shown at once while the request is still
            // pending.
            intent?.getStringExtra(EditChildInfoActivity.Companion.childInfoKey)?.let {
                showChildInfo(it)
            }
        }

    }

    /**
     * Parses the profile JSON and fills the rows. A Gender other than "male" shows the girl
     * string. Any exception is printed and the list isn't refreshed.
     */
    private fun showChildInfo(it:String){
        try {
            val childInfo = Gson().fromJson(it, ChildInfo::class.java)
            if (childInfo != null) {
                childItems[0].text = childInfo.name
                childItems[1].text = childInfo.mobile
                childItems[2].text = getString(if ("male" == childInfo.gender) R.string.boy else R.string.girl)
                // Birthday must be at least two digits with no leading zero and is read as Unix
                // seconds. For example, "946684800" × 1000 gives milliseconds, and the zero-based
                // Calendar month indexes monthNames; the device's default time zone is used.
                childItems[3].text = if (!TextUtils.isEmpty(childInfo.birthday) && Regex("[1-9][0-9]+").matches(childInfo.birthday)) {
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = childInfo.birthday.toLong() * 1000
                    String.format(getString(R.string.format_birthday), calendar[Calendar.YEAR], monthNames!![calendar[Calendar.MONTH]], calendar[Calendar.DAY_OF_MONTH])
                } else ""
                // The head image is only requested while the activity is alive.
                if (!TextUtils.isEmpty(childInfo.imgUrl)&& !InnerClassHelper.isActivityDestroyed(thisActivity)) {
                    // The full URL is also passed as the cache tag of the target.
                    val headImageUrl = Constant.DownloadFile_Base_URL + childInfo.imgUrl
                    GlideProvider.withFragmentActivity(this).downloadOnly().loadUrlWithCookies(headImageUrl).into(HeadImageTarget(headImageUrl, this))
                }
            }
            (lv_child_info.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }


    @SuppressLint("MissingSuperCall")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 100 matches the editor launch in onToolbarRightButtonClick. A missing
        // result extra becomes an empty string, which Gson parses to null, so the rows are left
        // unchanged.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK && data != null) {
            val childInfo = data.getStringExtra(EditChildInfoActivity.Companion.childInfoKey) ?: ""
            intent.putExtra(EditChildInfoActivity.Companion.childInfoKey, childInfo)
            // Other screens are told of the edit through a broadcast on BaseActivity.action()
            // carrying the new JSON and the serial number.
            val changeInfoIntent = Intent(BaseActivity.action());
            changeInfoIntent.putExtra(EditChildInfoActivity.Companion.childInfoKey, childInfo)
            changeInfoIntent.putExtra(EditChildInfoActivity.Companion.serialNumberKey, intent.getStringExtra(EditChildInfoActivity.Companion.serialNumberKey))
            sendBroadcast(changeInfoIntent)
            showChildInfo(childInfo)
        }
    }

    override fun onToolbarLeftButtonClick(v: View) {
        super.onToolbarLeftButtonClick(v)
    }

    override fun onToolbarRightButtonClick(v: View) {
        // Editing is allowed only when the current login equals the bind user recorded for this
        // serial. Otherwise a dialog names that bind user, or shows a generic hint when none is
        // recorded.
        if (AppConfig.getCurrentUser().LoginName!=DeviceBindUsers.getBindUser(intent.getStringExtra(EditChildInfoActivity.Companion.serialNumberKey)?:"")) {
            val bindUser = DeviceBindUsers.getBindUser(intent.getStringExtra(EditChildInfoActivity.Companion.serialNumberKey) ?: "")
            if (bindUser!=null){
                ZenvafenStyleDialog.createDialog(this, R.string.dialog_title_default, -1).setListener(
                    DismissDialogListener()
                ).apply {
                    setRightButtonText(R.string.ok)
                    getMessageView().setTipText(String.format(this@ChildInfoActivity.getString(R.string.tips_only_administrator_can_control_device_), bindUser))
                    if (!InnerClassHelper.isActivityDestroyed(thisActivity))
                        showWithTag()
                }
            }else{
                showSimpleDialog(title = R.string.dialog_title_default,value = R.string.only_main_can_edit_contact_hint)
            }

        } else {
            val intent = Intent(this@ChildInfoActivity, EditChildInfoActivity::class.java)
            // Copies every extra of this screen's Intent, including the profile JSON and
            // relationship stored after loading.
            intent.putExtras(getIntent())
            startActivityForResult(intent, 100)
        }
    }

    /**
     * Sets a downloaded head image on the activity's headsContainer. Empty files are ignored.
     * Decoding is posted to the view so that measuredWidth is known, and the bitmap is decoded
     * scaled to that width.
     */
    class HeadImageTarget(cacheTag: String, activity: ChildInfoActivity) : CachedFileTarget(cacheTag) {
        private val activity = activity

        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            if (resource.length() > 0) {
                activity.headsContainer?.let {
                    it.post {
                        it.setDrawable(BitmapDrawable(activity.resources, BitmapUtils.decodeFileKeepAspect(resource.absolutePath, it.measuredWidth)))
                    }
                }
            }
        }
    }

    /**
     * Dialog callback whose right button dismisses the dialog, allowing state loss, so the dismiss
     * doesn't fail after the activity's state has been saved.
     */
    class DismissDialogListener : ZenvafenStyleDialog.DialogCallback() {
        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
            dialog?.dismissAllowingStateLoss()
        }
    }
}
