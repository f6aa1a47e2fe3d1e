/*
 * Edits the child profile for one bound device, identified by the serial number extra: name,
 * phone, gender, birthday, an optional weight and a head picture. On creation, the screen reads
 * the child info and authorization extras and builds the head fragment. It then wires up the
 * pickers and text watchers, and fetches the user's device binds to refill the form and decide
 * whether the fields may be edited. Each field's presence is kept as one bit in validityFlags, and
 * the next button is enabled only when the required bits are all set. Submitting runs
 * saveChildInfo on a background thread, which uploads the picture, renames the device, stores the
 * info, reports the result and updates the local caches.
 */
package com.jalvifen.zenvafen3.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.UploadRequest
import com.lorrerel.qutts.RequestSender
import com.google.gson.Gson
import com.weigan.loopview.LoopView
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.DeviceBindUserAuthorizationSettings
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UiValues
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.ui.fragments.ChildInfoUsageExplainFragment
import com.jalvifen.zenvafen3.ui.fragments.EditUserHeadFragment
import com.jalvifen.zenvafen3.utils.*
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.CalendarWheels
import com.jalvifen.zenvafen3.widgets.KeyboardHeightPopup
import com.jalvifen.zenvafen3.widgets.MyLoopView
import com.jalvifen.zenvafen3.widgets.MyScrollview
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Date

class EditChildInfoActivity : BaseActivity(), EditUserHeadFragment.OnHeadPicChangedListener {

    /**
     * Sizes the left icons of the given fields, aligns their texts and watches each field so that
     * its bit in [validityFlags] follows whether it has text. Returns the text start offset.
     */
    private fun setupFieldWatchers(vararg menuTexts: TextView): Int {
        val ctx = getThisActivity()
        val drawableSize = DisplayUtils.spToPx(ctx, 20f)
        val widthSp = DisplayUtils.spToPx(ctx, 16f)
        // drawablePadding is the x position of the icon's centre: half an icon plus one 16sp gap.
        // With 20sp as 60px and 16sp as 48px it is 30 + 48 = 78.
        val drawablePadding = drawableSize / 2 + widthSp
        // leftPadding is where every field's text starts: gap, icon, gap. With the same numbers it
        // is 48 + 60 + 48 = 156. It is returned so that the hint views can line up with it.
        val leftPadding = (widthSp + drawableSize + widthSp * 1.0f).toInt()
        // bit is the field's position in the argument list and becomes its bit in validityFlags.
        // For the call in loadViewAndDataAfterOnCreate that gives name 0, phone 1, sex 2, birthday
        // 3 and weight 4.
        var bit = 0
        for (menuText in menuTexts) {
            // Copied into a val so each watcher keeps its own index, because bit is incremented
            // before any watcher runs.
            val idx = bit
            // compoundDrawables[0] is the left drawable, so every field passed in must have one.
            val drawable = menuText.compoundDrawables[0]
            val adjustedWidth: Int
            val adjustedHeight: Int
            // Tall icons, whose height is at least 1.2 times their width, are fitted by height;
            // all others are fitted by width, keeping the aspect ratio. With drawableSize 60, a
            // 40x80 icon has ratio 2 and becomes 30x60, while an 80x40 icon becomes 60x30.
            if (drawable.intrinsicHeight * 1.0f / drawable.intrinsicWidth >= 1.2f) {
                adjustedWidth = drawable.intrinsicWidth * drawableSize / drawable.intrinsicHeight
                adjustedHeight = drawableSize
            } else {
                adjustedWidth = drawableSize
                adjustedHeight = drawable.intrinsicHeight * drawableSize / drawable.intrinsicWidth
            }
            menuText.setCompoundDrawableBounds(0, adjustedWidth, adjustedHeight)
            // The left padding puts the icon's centre at drawablePadding, and the compound padding
            // fills the rest up to leftPadding. For a 30px wide icon, the left padding is 78 - 15
            // = 63 and the compound padding is 156 - 78 - 15 = 63, so the text starts at 63 + 30 +
            // 63 = 156 whatever the icon width.
            menuText.compoundDrawablePadding = leftPadding - drawablePadding - adjustedWidth / 2
            menuText.setLeftPadding(drawablePadding - adjustedWidth / 2)
            bit++
            menuText.addTextWatcher(object : TextWatcherAdapter() {
                override fun afterTextChanged(view: TextView, text: Editable?) {
                    // Text made only of whitespace counts as empty.
                    val hasText = text != null && text.trim().isNotEmpty()
                    if (hasText) {
                        // A filled field is held to one line, while an empty one allows two.
                        if (view.maxLines != 1) view.maxLines = 1
                    } else {
                        view.maxLines = 2
                    }
                    // Records this field's state in its bit of validityFlags through
                    // changeBitValue before the gate check below reads it.
                    validityFlags = ExpandProtocol_582.changeBitValue(validityFlags, idx, if (hasText) 1 else 0)
                    // The gate lists the bits that enable the next button: 3 is bits 0 and 1 (name
                    // and phone), and 19 adds bit 4 when the weight field is on. For example,
                    // flags 0b00111 masked with gate 3 give 3, so the button is enabled.
                    val gate = if (weightEnabled) 19 else 3
                    // Masking and comparing with the gate means the button turns on only when
                    // every gate bit is set; any extra bits make no difference.
                    if (gate == (validityFlags.toInt() and gate).toByte().toInt()) {
                        val btn = findViewCached(R.id.btn_next) as Button
                        // The button is touched only when its state actually flips, so the images
                        // are not reapplied on every keystroke.
                        if (!btn.isEnabled) {
                            btn.isEnabled = true
                            val btn2 = findViewCached(R.id.btn_next) as Button
                            btn2.createStateDrawableFromRes(R.drawable.list_select_bg, R.drawable.list_select_line)
                        }
                    } else {
                        val btn = findViewCached(R.id.btn_next) as Button
                        if (btn.isEnabled) {
                            btn.isEnabled = false
                            (findViewCached(R.id.btn_next) as Button).setBackgroundResource(R.drawable.list_normal_gray)
                        }
                    }
                }
            })
        }
        return leftPadding
    }

    /** Loads the bound devices of the user and fills the form from the device given by the serial number extra. */
    private fun loadDeviceBind() {
        // task stays null when there is no serial number, and the last line then closes the
        // screen.
        var task: ApiCall? = null
        val serialNumber = intent.getStringExtra(serialNumberKey)
        if (serialNumber != null) {
            showProgressBar()
            // The button is disabled while loading, so nothing can be submitted before the form is
            // filled.
            val btn = findViewCached(R.id.btn_next) as Button
            btn.isEnabled = false
            val btn2 = findViewCached(R.id.btn_next) as Button
            btn2.setBackgroundResource(R.drawable.list_normal_gray)
            // The request body is built by string concatenation from the login name and a
            // comma-separated list of supported device type ids.
            task = RequestSender.enqueue(
                ZenvafenApi.getBindDevicesByLoginName.api.request(
                    "{\"LoginName\":\"" +
                    AppConfig.getCurrentUser().LoginName +
                    "\",\"deviceTypeids\":[" + AppConfig.SupportDeviceType.getAllSupportDeviceTypeStr() + "]}"
                ),
                createActivityProxy(this, object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {
                    // On failure, only the loading indicator is dismissed, posted to the main
                    // executor; the form and the disabled button stay as they were.
                    override fun onError(call: ApiCall?, error: Throwable?) {
                        super.onError(call, error)
                        Schedulers.mainExecutor.execute { dismissLoading() }
                    }

                    override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
                        dismissLoading()
                        // Nothing changes when the response is unsuccessful or carries no data.
                        if (isValidResponse(response)) {
                            val list = response!!.data
                            if (list != null) {
                                // authChecker is the cached current bind, used below to pick which
                                // bind becomes current.
                                val authChecker = AppConfig.getCurrentDeviceBind()
                                val enabledBinds = ArrayList<Device_Bind>()
                                var firstValidDevice: Device_Bind? = null
                                // While firstFound is true, firstValidDevice follows each enabled
                                // or main bind in turn, and it stops moving once it matches the
                                // cached current bind. If none matches, it ends as the last
                                // enabled or main bind in the list.
                                var firstFound = true
                                var extendInfo: String? = null
                                var authJson: String? = null
                                for (bind in list) {
                                    if (bind.IsEnable || bind.IsMain) {
                                        if (firstFound) firstValidDevice = bind
                                        enabledBinds.add(bind)
                                    }

                                    // When the tracked bind has the cached current bind's serial
                                    // number, the loop entry is saved as the current bind, which
                                    // refreshes the cache with server data.
                                    if (firstFound && firstValidDevice != null && authChecker != null &&
                                        firstValidDevice.Serialnumber == authChecker.Serialnumber
                                    ) {
                                        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind)
                                        firstFound = false
                                    }
                                    // For the bind being edited, the code keeps its authorization
                                    // text and the content of its ZENVAFEN3 extension. It also
                                    // records the device type, both in the field and in the
                                    // intent.
                                    if (bind.Serialnumber == serialNumber) {
                                        authJson = bind.userAuthorizationP
                                        val dx = Device_extend.findDevice_extend(bind.Dev_extend, bind.Serialnumber, "ZENVAFEN3")
                                        extendInfo = dx?.conntext
                                        val devInfo = bind.Dev
                                        if (devInfo != null) {
                                            deviceType = devInfo.DeviceTypeID
                                            intent.putExtra(deviceTypeKey, deviceType)
                                        }
                                    }
                                }

                                // The rest runs only when the list held at least one enabled or
                                // main bind.
                                if (firstValidDevice != null) {
                                    // The weight field is switched off again before refilling, so
                                    // fillChildInfo uses image bit 4.
                                    this@EditChildInfoActivity.hideWeightField()
                                    // The full list is cached here, and updateEditableState later
                                    // searches it.
                                    AppConfig.put(AppConfig.ConfigKey.deviceBinds, response.data)
                                    val bindUsersMgr = DeviceBindUsers
                                    val ownerBinds = bindUsersMgr.findByImei(firstValidDevice.Serialnumber)
                                    if (ownerBinds != null) {
                                        val bindUsers = ownerBinds.bindUsers
                                        if (bindUsers != null) {
                                            // Cached bind users for the device are dropped when
                                            // they disagree with the server. For a main bind this
                                            // happens when the list is non-empty and its first
                                            // entry is not this login name; otherwise it happens
                                            // when the login name is missing from a non-empty
                                            // list.
                                            if (firstValidDevice.IsMain) {
                                                if (bindUsers.isNotEmpty() &&
                                                    (bindUsers[0] != firstValidDevice.LoginName ||
                                                        bindUsers.indexOf(firstValidDevice.LoginName) == -1)
                                                ) {
                                                    bindUsersMgr.removeByImei(firstValidDevice.Serialnumber)
                                                }
                                            } else if (bindUsers.isNotEmpty() &&
                                                bindUsers.indexOf(firstValidDevice.LoginName) == -1
                                            ) {
                                                bindUsersMgr.removeByImei(firstValidDevice.Serialnumber)
                                            }
                                        }
                                    }

                                    // This runs only when the edited device carries child info.
                                    // The JSON and the authorization are put back into the intent,
                                    // the fields are refilled and the edit rights are checked
                                    // again.
                                    if (extendInfo != null) {
                                        intent.putExtra(childInfoKey, extendInfo)
                                        intent.putExtra(relationshipKey, authJson)
                                        // Bad JSON yields null. fillChildInfo ignores null, so the
                                        // fields keep their earlier values.
                                        val childInfo = try {
                                            Gson().fromJson(extendInfo, ChildInfo::class.java)
                                        } catch (ex: Exception) {
                                            null
                                        }
                                        if (childInfo != null) {
                                            headFragment.updateUserDefaultHead(childInfo.imgUrl)
                                        }

                                        this@EditChildInfoActivity.fillChildInfo(childInfo)
                                        this@EditChildInfoActivity.updateEditableState()
                                        // The button is disabled after refilling, because the text
                                        // watchers may have enabled it while the fields were being
                                        // set; the user must make a new change to turn it back on.
                                        val btn0 = this@EditChildInfoActivity.findViewCached(R.id.btn_next) as Button
                                        btn0.isEnabled = false
                                        val btn1 = this@EditChildInfoActivity.findViewCached(R.id.btn_next) as Button
                                        btn1.setBackgroundResource(R.drawable.list_normal_gray)
                                    }
                                }
                            }
                        }
                    }
                })
            )
        }
        // Without a serial number there is nothing to edit, so the screen closes.
        if (task == null) finish()
    }

    /** Shows the progress and saves the child info on a background thread. */
    private fun submitChildInfo(name: String, phone: String, roleId: Int, gender: String, birthday: Long) {
        // The progress is shown on the calling thread, while saveChildInfo runs on the IO executor
        // and posts its results back to the main executor.
        showProgressBar()
        val serialNumber = intent.getStringExtra(serialNumberKey)
        val ctx = this
        // A missing serial number is passed as an empty string.
        val sn = serialNumber ?: ""
        Schedulers.ioExecutor.execute {
            // Only the name, phone and birthday are passed in; the gender, weight and image are
            // read from the activity's fields inside saveChildInfo.
            saveChildInfo(ctx, sn, name, phone, birthday)
        }
    }

    /** Binds child info from a ChildInfo DTO into the UI fields. */
    private fun fillChildInfo(info: ChildInfo?) {
        // A null info leaves every field untouched.
        if (info != null) {
            (findViewCached(R.id.et_name) as EditText).setText(info.name)
            (findViewCached(R.id.et_phone) as EditText).setText(info.mobile)
            gender = info.gender
            if (TextUtils.isEmpty(gender)) {
                (findViewCached(R.id.tv_sex) as TextView).text = ""
            } else {
                // Any gender text other than male or female, such as none, is shown as other.
                val resId = when (gender) {
                    "male" -> R.string.male
                    "female" -> R.string.female
                    else -> R.string.other
                }
                (findViewCached(R.id.tv_sex) as TextView).text = getString(resId)
            }

            val ctx = getThisActivity()
            var bdayText = ""
            // The birthday is seconds since the epoch, stored as text with at least two digits and
            // no leading zero. For example, 1262304000 becomes 1262304000000 ms. The label uses
            // the year, the month name indexed by the 0-based calendar month, and the day of the
            // month.
            if (!TextUtils.isEmpty(info.birthday) && Regex("[1-9][0-9]+").matches(info.birthday)) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = info.birthday.toLong() * 1000
                // Saved so that the birthday picker opens on this date.
                birthdayMillis = calendar.timeInMillis
                bdayText = String.format(
                    getString(R.string.format_birthday),
                    calendar.get(1),
                    monthNames!![calendar.get(2)],
                    calendar.get(5)
                )
            }
            (findViewCached(R.id.tv_birthday) as TextView).text = bdayText

            // A stored image URL counts as a set head picture. Its bit is 4 when weight is off and
            // 5 when it is on, matching onHeadPicChanged.
            if (!TextUtils.isEmpty(info.imgUrl) && !InnerClassHelper.isActivityDestroyed(ctx)) {
                imgUrl = info.imgUrl
                val btn = (if (!weightEnabled) 4 else 5)
                validityFlags = ExpandProtocol_582.changeBitValue(validityFlags, btn, 1)
            }

            // Weight is shown only when the field is on; zero or a negative value clears the label
            // and the stored weight.
            if (weightEnabled) {
                if (info.weight <= 0) {
                    weight = 0
                    (findViewCached(R.id.tv_weight) as TextView).text = ""
                } else {
                    weight = info.weight
                    (findViewCached(R.id.tv_weight) as TextView).text = "" + info.weight.toString() + " lbs"
                }
            }
        }
    }

    /** Turns the weight field off and hides its row. */
    private fun hideWeightField() {
        // This is called before fillChildInfo, both in setup and in loadDeviceBind, so the gates
        // use the no-weight values 3 and 19.
        weightEnabled = false
        requiredMask = 15
        val weightView = findViewCached(R.id.tv_weight) as TextView
        weightView.visibility = View.GONE
    }

    /** Enables the fields only for the device owner or a user with all permissions. */
    fun updateEditableState() {
        // A missing extra becomes empty text, which matches no bind.
        val serialNumber = intent.getStringExtra(serialNumberKey).orEmpty()
        var currentBind: Device_Bind? = null
        val cachedBind = AppConfig.getCurrentDeviceBind()
        // The cached current bind is used when it is the edited device. Otherwise the cached list
        // is searched, and the last matching entry wins because the loop does not break.
        if (cachedBind != null && serialNumber == cachedBind.Serialnumber) {
            currentBind = cachedBind
        }

        if (currentBind == null) {
            val binds = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
            if (binds != null) {
                for (bind in binds) {
                    if (bind.Serialnumber == serialNumber) {
                        currentBind = bind
                    }
                }
            }
        }

        // Editing is allowed when the logged-in user is the owner recorded in DeviceBindUsers, or
        // otherwise when the bind has permissions with hasAll. When no bind is found, the fields
        // are read-only.
        val isOwnerOrEditor: Int = if (AppConfig.getCurrentUser().LoginName != DeviceBindUsers.findByImei(serialNumber)?.bindUsers?.firstOrNull()) {
            if (currentBind == null) 0 else {
                val perms = currentBind.permissions
                if (perms != null && perms.hasAll) 1 else 0
            }
        } else {
            1
        }

        // The phone field's clear control is read from a view tag set by EditTextCleanable.attach,
        // which runs in setup before this method is first reached. INVISIBLE keeps its space, so
        // the layout does not shift.
        val clearBtn = ((findViewCached(R.id.et_phone) as EditText).getTag(R.id.edittext_clearable) as ClearButtonHelper).clearButton
        clearBtn.visibility = if (isOwnerOrEditor != 0) View.VISIBLE else View.INVISIBLE

        if (isOwnerOrEditor != 0) {
            val ctx = getThisActivity()
            val enabledColor = ContextCompat.getColor(ctx, R.color.gray_font)
            (findViewCached(R.id.et_name) as EditText).setTextColor(enabledColor)
            (findViewCached(R.id.et_name) as EditText).isEnabled = true
            (findViewCached(R.id.et_phone) as EditText).setTextColor(enabledColor)
            (findViewCached(R.id.et_phone) as EditText).isEnabled = true
            (findViewCached(R.id.tv_sex) as TextView).setTextColor(enabledColor)
            (findViewCached(R.id.tv_sex) as TextView).isEnabled = true
            (findViewCached(R.id.tv_birthday) as TextView).setTextColor(enabledColor)
            (findViewCached(R.id.tv_birthday) as TextView).isEnabled = true
            // The head fragment's album follows the same rule as the fields.
            headFragment.enableAlbum()
        } else {
            (findViewCached(R.id.et_name) as EditText).isEnabled = false
            (findViewCached(R.id.et_name) as EditText).setTextColor(
                (findViewCached(R.id.et_name) as EditText).hintTextColors
            )
            (findViewCached(R.id.et_phone) as EditText).isEnabled = false
            (findViewCached(R.id.et_phone) as EditText).setTextColor(
                (findViewCached(R.id.et_phone) as EditText).hintTextColors
            )
            (findViewCached(R.id.tv_sex) as TextView).isEnabled = false
            (findViewCached(R.id.tv_sex) as TextView).setTextColor(
                (findViewCached(R.id.tv_sex) as TextView).hintTextColors
            )
            (findViewCached(R.id.tv_birthday) as TextView).isEnabled = false
            (findViewCached(R.id.tv_birthday) as TextView).setTextColor(
                (findViewCached(R.id.tv_birthday) as TextView).hintTextColors
            )
            headFragment.disableAlbum()
            // A read-only user cannot submit, so the button is forced off.
            val btn = findViewCached(R.id.btn_next) as Button
            if (btn.isEnabled) {
                btn.isEnabled = false
                (findViewCached(R.id.btn_next) as Button).setBackgroundResource(R.drawable.list_normal_gray)
            }
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        val title = getTitleView()
        title?.setText(R.string.create_your_zenvafen_account)
        val bar = getImmersionBar()
        bar?.navigationBarDarkIcon(false)
        // Both icon states are decoded at smallIconSize, keeping their aspect ratio, and combined
        // into one state drawable for the right button.
        val iconSize = UiValues.DimenValues.smallIconSize
        if (getToolbarField() != null) {
            // The right icon is set up only when the toolbar exists.
            getRightLayout()?.visibility = View.VISIBLE
            val toolbar = findViewCached(R.id.id_ivRight) as ImageView
            toolbar.visibility = View.VISIBLE
            (findViewCached(R.id.id_ivRight) as ImageView).setMinimumHeight(0)
            (findViewCached(R.id.id_ivRight) as ImageView).setMinimumWidth(0)
            val selectedIcon = BitmapDrawable(
                resources,
                BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.icon_about_1, iconSize)
            )
            val normalIcon = BitmapDrawable(
                resources,
                BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.icon_about_0, iconSize)
            )
            (findViewCached(R.id.id_ivRight) as ImageView).setImageDrawable(
                BitmapUtils.buildStateDrawable(selectedIcon, normalIcon)
            )
        }
    }

    override fun onHeadPicChanged(picPath: String) {
        // Ignored once the activity is destroyed.
        if (InnerClassHelper.isActivityDestroyed(getThisActivity())) return
        // A path with an extractable file id is a picture that is already stored: the id is kept
        // and no file is uploaded. Otherwise the path is a local file, which saveChildInfo will
        // upload.
        val fileId = EditUserHeadFragment.extractFileId(picPath)
        if (fileId.isNotEmpty()) {
            localImgPath = fileId
            photoFile = null
        } else {
            localImgPath = ""
            photoFile = File(picPath)
        }

        // Nothing changes when there is neither an id nor an existing file.
        if (localImgPath.isEmpty() && photoFile?.exists() != true) return

        // The image bit is 5 when weight is on and 4 when it is off.
        val mask = ExpandProtocol_582.changeBitValue(validityFlags, if (weightEnabled) 5 else 4, 1)
        validityFlags = mask
        // With a picture set, the gate includes the image bit. 19 is bits 0, 1 and 4 (name, phone,
        // image), and 51 is bits 0, 1, 4 and 5 (name, phone, weight, image). For example, without
        // weight, flags 0b10011 mask to 19, so the button turns on.
        val gate = if (weightEnabled) 51 else 19
        requiredMask = gate.toByte()

        if (gate == (mask.toInt() and gate).toByte().toInt()) {
            val btn = findViewCached(R.id.btn_next) as Button
            btn.isEnabled = true
            val btn2 = findViewCached(R.id.btn_next) as Button
            btn2.createStateDrawableFromRes(R.drawable.list_select_bg, R.drawable.list_select_line)
        } else {
            val btn = findViewCached(R.id.btn_next) as Button
            if (btn.isEnabled) {
                btn.isEnabled = false
                (findViewCached(R.id.btn_next) as Button).setBackgroundResource(R.drawable.list_normal_gray)
            }
        }
    }

    @SuppressLint("ResourceType")
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_child_info_edit_v2)
        setupToolbar()
        // monthNames must be loaded before fillChildInfo and the birthday formatter index into it.
        monthNames = resources.getStringArray(R.array.month_full_names)
        resources.getStringArray(R.array.child_relation_names)
        val intent = getIntent()
        if (intent != null) {
            // deviceType defaults to the 4G watch type when the extra is missing.
            deviceType = intent.getIntExtra(deviceTypeKey, AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.getType())
            val childInfoJson = intent.getStringExtra(childInfoKey)
            if (childInfoJson != null) {
                try {
                    // A malformed child info extra is logged, and the form starts from an empty
                    // childInfo.
                    childInfo = Gson().fromJson(childInfoJson, ChildInfo::class.java)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }

            val relationship = intent.getStringExtra(relationshipKey)
            if (relationship != null) {
                try {
                    // The relationship extra holds authorization JSON. roleId comes from its entry
                    // for the app's group id and stays 0 when that entry is absent or cannot be
                    // parsed.
                    val authSettings = DeviceBindUserAuthorizationSettings.parseAuthorizations(relationship)
                    if (authSettings != null) {
                        val authModel = DeviceBindUserAuthorizationSettings.findAuthorization("com_jalvifen_zenvafen3", authSettings)
                        if (authModel != null) {
                            roleId = authModel.roleId
                        }
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        val headContainer = findViewCached(R.id.headsContainer) as FrameLayout
        val containerId = headContainer.id
        val imgPath = childInfo?.imgUrl.orEmpty()
        // The head fragment is placed in headsContainer with the known image, and this activity
        // receives its picture changes.
        headFragment = EditUserHeadFragment.newInstance(this, containerId, true, imgPath)
        headFragment.setHeadPicChangedListener(this)
        // statusBarHeight is read here, and again in onStart, for the keyboard listener below.
        statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        // screenHeight is captured once for the keyboard listener.
        val screenHeight = DisplayUtils.getScreenHeightMetrics(this, true)
        val ctx = this
        val scrollView = (findViewCached(R.id.mScrollView) as MyScrollview).getChildAt(0)
        // When the keyboard would cover the focused field, this listener lifts the scroll view's
        // content; when the keyboard closes, it resets the content.
        keyboardWatcher = KeyboardHeightPopup(this).show().setKeyboardHeightListener { keyboardHeight ->
            if (keyboardHeight > 0) {
                // shift is where the keyboard's top edge lies, after allowing for the status bar.
                // For example, a 2000 screen, an 800 keyboard and a 60 status bar give 1140.
                val shift = screenHeight - (keyboardHeight + ctx.statusBarHeight)
                val focusedView = ctx.currentFocus
                if (focusedView != null) {
                    // Any earlier pending lift is dropped, so only the latest keyboard height is
                    // applied.
                    ctx.delayedRunner.removeCallbacksAndMessages(null)
                    // Lifts the content so that the focused field stays above the keyboard.
                    ctx.delayedRunner.sendTaskDelayed(1, 60L) {
                        val location = intArrayOf(0, 0)
                        focusedView.getLocationOnScreen(location)
                        // focusBottom is how far the field's bottom lies below the keyboard top.
                        // For a 100px field at y 1100, it is 1200 - 1140 = 60.
                        val focusBottom = focusedView.measuredHeight + location[1] - shift
                        if (focusBottom >= 0) {
                            // A 20px margin is added, and the content moves up by the total; in
                            // the example it moves by -80. translationY accumulates, so a second
                            // lift adds to the first.
                            val diff = focusBottom + 20
                            scrollView.translationY = scrollView.translationY + diff * -1f
                        }
                    }
                }
            } else {
                // When the keyboard closes, pending lifts are cancelled and the content returns to
                // its place.
                ctx.delayedRunner.removeCallbacksAndMessages(null)
                scrollView.translationY = 0.0f
            }
        }
        (findViewCached(R.id.et_name) as EditText).setAutoMoveCursorListener()
        // phoneHint is assigned at the end of setup; the focus listener reads it later and skips
        // it while it is null.
        var phoneHint: TextView? = null
        (findViewCached(R.id.et_phone) as EditText).setAutoMoveCursorListener { _, hasFocus ->
            if (hasFocus) {
                phoneHint?.setText(R.string.phone)
            } else {
                phoneHint?.setText(R.string.Relation_Phone)
            }
        }

        (findViewCached(R.id.et_phone) as EditText).addTextChangedListener(
            PhoneNumberFormatter((findViewCached(R.id.et_phone) as EditText), getString(R.string.phone))
        )
        (findViewCached(R.id.tv_birthday) as TextView).setOnClickListener { view ->
            ctx.hideInputMethod(view)
            // Clicks repeated in quick succession are ignored.
            if (view.releaseLock()) return@setOnClickListener
            val calendar = Calendar.getInstance()
            val currentYear = calendar.get(1)
            // The picker opens on the saved birthday, or ten years before today when none is set
            // (-1).
            if (ctx.birthdayMillis != -1L) {
                calendar.timeInMillis = ctx.birthdayMillis
            } else {
                calendar.add(1, -10)
            }
            val yearFormat = ctx.getString(R.string.format_year)
            val dayFormat = ctx.getString(R.string.format_day)
            val centerColor = ContextCompat.getColor(ctx, R.color.wheel_center_text)
            val outerColor = ContextCompat.getColor(ctx, R.color.wheel_outer_text)
            val wheelTypes = ctx.resources.getIntArray(R.array.format_date_selector)
            // Years range from 160 years ago to this year, dates after now cannot be chosen, and
            // the wheels do not wrap.
            val wheels = CalendarWheels.Builder<LoopView>(ctx.getThisActivity())
                .setDate(calendar.time)
                .setYearRange(currentYear - 160, currentYear)
                .setMaxDate(Date().time)
                .setScrollLimited(true)
                .setLooping(false)
                .setColumns(*wheelTypes)
                .setFormatter(object : CalendarWheels.ValueFormatter() {
                    override fun format2(value: Int, order: Int): String {
                        // order is the wheel's position: 0 is the year, 1 the month and 2 the day.
                        // Month values are 1-based here, so value 1 shows monthNames[0].
                        if (order == 0) {
                            return String.format(yearFormat, value.toString())
                        }
                        if (order == 1) {
                            return ctx.monthNames!![value - 1]
                        }
                        if (order == 2) {
                            return String.format(dayFormat, value.toString())
                        }
                        return super.format2(value, order)
                    }
                })
                .build()
            var dateDialog: ZenvafenStyleDialog? = null
            // inputFlags holds one bit per wheel, set while that wheel is scrolling.
            ctx.inputFlags = 0
            var canEnableButton = false
            for ((index, type) in wheelTypes.withIndex()) {
                val wheel = wheels.getColumnView(type) as LoopView
                wheel.setOuterTextColor(outerColor)
                wheel.setCenterTextColor(centerColor)
                wheel.setTag(R.id._customId_0_, index)
                // Each wheel keeps a bit set while it scrolls; the confirm button waits until all have stopped.
                wheel.listenWheelScrollState(type == 6) { stopped ->
                    ctx.inputFlags = ExpandProtocol_582.changeBitValue(ctx.inputFlags, index, if (!stopped) 1 else 0)
                    // The confirm button is enabled only after some wheel has scrolled
                    // (canEnableButton) and all wheels are at rest again (flags back to 0). So a
                    // date cannot be confirmed without scrolling at least once.
                    if (ctx.inputFlags.toInt() != 0) {
                        canEnableButton = true
                    } else if (canEnableButton) {
                        dateDialog?.enableButton()
                    }
                }
            }
            (wheels.getColumnView(0) as MyLoopView).setNotLoop()
            val wheelContainer = wheels.getWheelContainer()
            // The wheels are wrapped in a vertical layout together with a divider. The wheels are
            // 228dp high, and the divider spans the full width with a 10dp top margin.
            wheelContainer.layoutParams = LinearLayout.LayoutParams(-2, DisplayUtils.dpToPx(ctx.getThisActivity(), 228f))
            val content = LinearLayout(wheelContainer.context)
            content.orientation = LinearLayout.VERTICAL
            content.layoutParams = LinearLayout.LayoutParams(-2, -2)
            content.addView(wheelContainer)
            val divider = View(wheelContainer.context)
            divider.setBackgroundColor(UiValues.ColorValues.dividerColor)
            val dividerParams = LinearLayout.LayoutParams(-1, UiValues.DimenValues.dividerHeight)
            dividerParams.topMargin = UiValues.DimenValues.dpToPx(10f)
            divider.layoutParams = dividerParams
            content.addView(divider)
            val birthdayDialog = ZenvafenStyleDialog.createDialog(ctx, R.string.dialog_title_birthday, -1)
            dateDialog = birthdayDialog
            birthdayDialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_confirm)
            birthdayDialog.setContentView(content)
            birthdayDialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    dialog?.dismissAllowingStateLoss()
                    // The picked date is saved in milliseconds and shown in the birthday format;
                    // submission later divides it by 1000.
                    ctx.birthdayMillis = wheels.getCalendar().time.time
                    (ctx.findViewCached(R.id.tv_birthday) as TextView).text = String.format(
                        ctx.getString(R.string.format_birthday),
                        wheels.getYear(),
                        ctx.monthNames!![wheels.getMonth()],
                        wheels.getDay()
                    )
                }
            })
            // The confirm button starts disabled, and the scroll callbacks above enable it.
            birthdayDialog.disableButton()
            birthdayDialog.showWithTag()
        }
        (findViewCached(R.id.tv_sex) as TextView).setOnClickListener { view ->
            ctx.hideInputMethod(view)
            if (view.releaseLock()) return@setOnClickListener
            // Edit rights are checked again before the dialog opens.
            ctx.updateEditableState()
            val dialog = ZenvafenStyleDialog.createDialog(ctx, R.string.dialog_title_gender, -1)
            dialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_confirm)
            dialog.hideMessage()
            val group = RadioGroup(ctx.getThisActivity())
            group.layoutParams = LinearLayout.LayoutParams(-1, -2)
            group.orientation = LinearLayout.VERTICAL
            val dividerDrawable = ContextCompat.getDrawable(ctx.getThisActivity(), R.drawable.option_divider) as GradientDrawable
            dividerDrawable.setColor(UiValues.ColorValues.dividerColor)
            val optionPadding = DisplayUtils.dpToPx(ctx.getThisActivity(), 16f)
            // Checked options use one color and unchecked options another.
            val textColors = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf(-android.R.attr.state_checked)),
                intArrayOf(
                    ContextCompat.getColor(ctx.getThisActivity(), R.color.wheel_center_text),
                    ContextCompat.getColor(ctx.getThisActivity(), R.color.option_unchecked_text)
                )
            )
            val value = TypedValue()
            // The theme's selectableItemBackground gives each option the standard touch feedback.
            group.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
            val optionBackground = value.resourceId

            // Adds one option with no radio circle, followed by a divider as tall as the divider
            // drawable.
            fun addOption(optionId: Int, textRes: Int) {
                val button = RadioButton(ctx.getThisActivity())
                button.id = optionId
                button.textSize = 16f
                button.setTypefaceFromPath()
                button.setVerticalPadding(optionPadding, optionPadding)
                button.setButtonDrawable(null)
                button.setTextColor(textColors)
                button.setText(textRes)
                button.setBackgroundResource(optionBackground)
                group.addView(button, -1, -2)
                val divider = View(ctx.getThisActivity())
                divider.setBackgroundCompat(dividerDrawable)
                group.addView(divider, -1, dividerDrawable.intrinsicHeight)
            }

            // Option ids map to values: 1 is male, 2 is female and 0 is other, which is saved as
            // none.
            addOption(1, R.string.male)
            addOption(2, R.string.female)
            addOption(0, R.string.other)
            // The current gender preselects its option; an empty gender leaves nothing checked.
            if (!TextUtils.isEmpty(ctx.gender)) {
                when (ctx.gender) {
                    "male" -> group.check(1)
                    "female" -> group.check(2)
                    else -> group.check(0)
                }
            }
            // The confirm button stays disabled until the user checks an option.
            dialog.disableButton()
            var pendingGender = ctx.gender
            group.setOnCheckedChangeListener { _, checkedId ->
                val sex = when (checkedId) {
                    0 -> "none"
                    1 -> "male"
                    2 -> "female"
                    else -> ""
                }
                // The checked option is held until confirm, when both gender and the label
                // change.
                pendingGender = sex
                if (!TextUtils.isEmpty(sex)) {
                    dialog.enableButton()
                } else {
                    dialog.disableButton()
                }
            }
            dialog.setContentView(group)
            dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    dialog?.dismissAllowingStateLoss()
                    ctx.gender = pendingGender
                    // none and any other value are shown as other.
                    val resId = when (ctx.gender) {
                        "male" -> R.string.male
                        "female" -> R.string.female
                        else -> R.string.other
                    }
                    (ctx.findViewCached(R.id.tv_sex) as TextView).text = ctx.getString(resId)
                }
            })
            dialog.showWithTag()
        }
        (findViewCached(R.id.btn_next) as Button).setOnClickListener { view ->
            if (!view.releaseLock()) {
                // This is the trimmed phone text as typed, still including formatting characters.
                val phoneDigits = (findViewCached(R.id.et_phone) as EditText).text.trim().toString()
                // Removes digits, whitespace, parentheses and hyphens; what remains must be empty
                // or a single plus sign. For example, +1 (555) 123-4567 leaves +, which is
                // accepted, while 555.1234 leaves a dot, which is rejected.
                val stripped = Regex("[\\d\\s()-]").replace(phoneDigits, "")
                if (stripped.length <= 1 && (stripped.length != 1 || stripped == "+")) {
                    // Once reduced by digitsOnly, the number must be 3 to 24 digits with an
                    // optional leading plus.
                    val formattedPhone = PhoneNumberFormatter.digitsOnly(phoneDigits)
                    if (!Regex("\\+?[0-9]{3,24}").matches(formattedPhone)) {
                        ctx.showSimpleDialog(R.string.dialog_title_tips, R.string.need_your_phone_, R.string.ok)
                    } else {
                        // These are the same gates as in onHeadPicChanged. If the name, phone,
                        // weight (when on) or image bit is missing, the head image message is
                        // shown.
                        val requiredMaskValue = if (ctx.weightEnabled) 51 else 19
                        if (requiredMaskValue != (ctx.validityFlags.toInt() and requiredMaskValue).toByte().toInt()) {
                            ctx.showSimpleDialog(R.string.dialog_title_tips, R.string.need_your_head_image_, R.string.ok)
                        } else {
                            // 12 is bits 2 and 3 (sex and birthday). When either is missing, the
                            // user is asked to confirm: the left button submits anyway, and the
                            // right button only closes the dialog.
                            val phoneGate = 12
                            if (phoneGate != (ctx.validityFlags.toInt() and phoneGate).toByte().toInt()) {
                                ctx.showSimpleTwoButtonsDialog(
                                    R.string.attention, R.string.Are_sure_phone_, R.string.NEXT, R.string.ok,
                                    object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                            super.onLeftClick(dialog)
                                            val phoneText = ctx.findViewCached(R.id.et_name) as EditText
                                            val nameValue = phoneText.text.trim().toString()
                                            val ts = ctx.gender
                                            // birthdayMillis / 1000 gives seconds. With no
                                            // birthday set, -1 / 1000 is 0 in integer division.
                                            ctx.submitChildInfo(nameValue, formattedPhone, ctx.roleId, ts, ctx.birthdayMillis / 1000)
                                        }

                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                            super.onRightClick(dialog)
                                        }
                                    }
                                )
                            } else {
                                val phoneText = ctx.findViewCached(R.id.et_name) as EditText
                                val nameValue = phoneText.text.trim().toString()
                                val ts = ctx.gender
                                ctx.submitChildInfo(nameValue, formattedPhone, ctx.roleId, ts, ctx.birthdayMillis / 1000)
                            }
                        }
                    }
                } else {
                    ctx.showSimpleDialog(R.string.dialog_title_tips, R.string.need_your_phone_, R.string.ok)
                }
            }
        }

        // The button starts disabled and is turned on only by the watchers or by a picture change.
        if ((findViewCached(R.id.btn_next) as Button).isEnabled) {
            (findViewCached(R.id.btn_next) as Button).isEnabled = false
            (findViewCached(R.id.btn_next) as Button).setBackgroundResource(R.drawable.list_normal_gray)
        }
        // Attaches the clear control that updateEditableState later finds through the phone
        // field's tag.
        ClearButtonHelper.attach(findViewCached(R.id.et_phone) as EditText)
        (findViewCached(R.id.et_name) as EditText).setHintStyle(
            20,
            DisplayUtils.pxToSp(this, (findViewCached(R.id.et_name) as EditText).textSize).toFloat(),
            UiValues.ColorValues.disabledColor,
            UiValues.ColorValues.hintColor
        )
        // Despite its name, this holds et_name's right padding, saved so that it can be restored
        // after the icon setup.
        val screenWidth = (findViewCached(R.id.et_name) as EditText).paddingRight
        // All five fields get their bits here, in order from 0 to 4.
        val leftPadding = setupFieldWatchers(
            findViewCached(R.id.et_name) as TextView,
            findViewCached(R.id.et_phone) as TextView,
            findViewCached(R.id.tv_sex) as TextView,
            findViewCached(R.id.tv_birthday) as TextView,
            findViewCached(R.id.tv_weight) as TextView
        )
        (findViewCached(R.id.et_name) as EditText).setHorizontalPadding(
            (findViewCached(R.id.et_name) as EditText).paddingLeft,
            screenWidth
        )
        // The order matters. Weight is turned off first, so fillChildInfo uses the no-weight image
        // bit; then the intent's info fills the form; then loadDeviceBind refreshes it or closes
        // the screen.
        hideWeightField()
        fillChildInfo(childInfo)
        loadDeviceBind()
        (findViewCached(R.id.et_name) as EditText)
            .addHintView(true)
            .setLeftPadding(leftPadding)
            .setGravity(Gravity.CENTER_VERTICAL)
        // The hint views are aligned to the returned text start, and phoneHint is the view the
        // focus listener above updates.
        phoneHint = (findViewCached(R.id.et_phone) as EditText)
            .addHintView(true)
            .setLeftPadding(leftPadding)
        phoneHint?.setGravity(Gravity.CENTER_VERTICAL)
    }

    override fun onDestroy() {
        // The keyboard watcher's popup is dismissed before the activity goes away.
        keyboardWatcher?.dismiss()
        super.onDestroy()
    }

    override fun onPause() {
        keyboardWatcher?.prepareClearState()
        super.onPause()
    }

    override fun onStart() {
        // Refreshed on each start for the keyboard offset calculation.
        statusBarHeight = ImmersionBar.getStatusBarHeight(this)
        super.onStart()
    }

    override fun onToolbarRightButtonClick(v: View) {
        val transaction = supportFragmentManager.beginTransaction()
        // The help fragment is added over R.id.container and kept on the back stack, so Back
        // removes it.
        transaction.add(R.id.container, ChildInfoUsageExplainFragment())
        transaction.addToBackStack(null)
        transaction.commitSafely(supportFragmentManager)
    }

    override fun findViewCached(id: Int): View? {
        // Found views are cached by id. A null result is not stored, so a later call searches
        // again.
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * Runs the delayed keyboard lifts; its queue is cleared every time the keyboard height
     * changes.
     */
    private val delayedRunner = LifecycleTaskHandler()
    /**
     * The image reference sent as imgUrl. It comes from the loaded info, a stored picture id, or
     * the uuid returned by an upload.
     */
    var imgUrl = ""
    /**
     * Set when the head picture is an already stored id; empty when a local file is chosen.
     */
    private var localImgPath = ""
    private var childInfo: ChildInfo? = null
    /**
     * Role taken from the relationship extra; 0 when there is none.
     */
    var roleId = 0
        private set
    lateinit var headFragment: EditUserHeadFragment
    /**
     * When false, bit 4 is the image bit and the gates are 3 and 19. When true, bit 4 is the
     * weight, bit 5 is the image, and the gates are 19 and 51.
     */
    var weightEnabled = false
        private set
    private var keyboardWatcher: KeyboardHeightPopup? = null
    private var statusBarHeight = 0
    /**
     * The local picture to upload; null when none is chosen or a stored id is used.
     */
    private var photoFile: File? = null
    var monthNames: Array<String>? = null
        private set
    /**
     * Birthday in milliseconds; -1 means it is not set.
     */
    var birthdayMillis: Long = -1
    /**
     * Written by hideWeightField and onHeadPicChanged with the current gate values.
     */
    private var requiredMask: Byte = 31
    var gender = ""
        private set
    private var weight = 0
    /**
     * One bit per birthday wheel, set while that wheel scrolls.
     */
    var inputFlags: Byte = 0
    /**
     * One bit per field: 0 name, 1 phone, 2 sex, 3 birthday, 4 weight or image, and 5 image when
     * weight is on.
     */
    var validityFlags: Byte = 0
    var deviceType = AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.getType()

    companion object {
        /** Intent extra keys used by this screen and its callers. */
        val childInfoKey = "ChildInfoStr"

        // Authorization JSON from which roleId is taken.
        val relationshipKey = "ChildInfoRelationship"

        // Serial number of the edited device; without it the screen closes.
        val serialNumberKey = "ChildDevSerialnumber"

        // Device type id, defaulting to the 4G watch type and updated from the device bind.
        val deviceTypeKey = "ChildDevType"

        /** Uploads the head picture if needed, renames the device and saves the child info to the backend and the local cache. */
        @JvmStatic
        private fun saveChildInfo(activity: EditChildInfoActivity, serialNumber: String, name: String, phone: String, birthday: Long) {
            // isOk is reused across three steps. Each step resets it, and only that step's success
            // callback sets it; the checks read it as soon as RequestSender.execute returns.
            var isOk = false

            // Step one uploads a chosen local file, and the returned uuid becomes imgUrl.
            val file = activity.photoFile
            val uploadResult = if (file != null) {
                val apiCall = ZenvafenApi.uploadFile.api
                val path = file.absolutePath
                val mimeType = BitmapUtils.getFileMimeType(path)
                val fileData: upload.FileBody = upload.FileBody(file, mimeType)
                RequestSender.execute(
                    apiCall.withUpload(UploadRequest.create(fileData)),
                    createActivityProxy(activity, object : ZenvafenApi.ResultCallback<JSONObject>() {
                        // The raw response bytes are decoded as UTF-8 and parsed as a JSON object.
                        override fun parseResult(call: ApiCall?, response: Any?): ZenvafenApi.ApiResponse<JSONObject> {
                            val apiResponse = ZenvafenApi.ApiResponse<JSONObject>()
                            val bytes = response as ByteArray
                            apiResponse.rawData = String(bytes, Charsets.UTF_8)
                            apiResponse.data = JSONObject(apiResponse.rawData)
                            return apiResponse
                        }

                        override fun isValidResponse(response: ZenvafenApi.ApiResponse<JSONObject>?): Boolean {
                            // Success also requires State to be ok.
                            if (super.isValidResponse(response) && response!!.data!!.getString("State") == "ok") {
                                return true
                            }
                            return false
                        }

                        override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<JSONObject>?) {
                            if (isValidResponse(response)) {
                                activity.imgUrl = response!!.data!!.getString("uuid")
                                isOk = true
                            }
                        }
                    })
                )
            } else {
                null
            }
            // uploadResult is always null when no file was chosen. In that case a stored picture
            // id becomes imgUrl, or an existing imgUrl is accepted; with neither, the save fails.
            if (uploadResult == null) {
                if (!TextUtils.isEmpty(activity.localImgPath)) {
                    activity.imgUrl = activity.localImgPath
                    isOk = true
                } else if (!TextUtils.isEmpty(activity.imgUrl)) {
                    isOk = true
                }
            }

            // On failure, the button's request lock is cleared, and an error is shown on the main
            // thread if the activity still exists.
            if (!isOk) {
                val btn = activity.findViewCached(R.id.btn_next) as Button
                btn.clearRequestLock()
                Schedulers.mainExecutor.execute {
                    if (!InnerClassHelper.isActivityDestroyed(activity.getThisActivity())) {
                        activity.dismissLoading()
                        activity.showSimpleDialog(R.string.fail, R.string.setup_child_failed)
                    }
                }
                return
            }

            isOk = false
            // Step two renames the device to the child's name.
            val renameBody = toJsonString("Serialnumber" to serialNumber, "DeviceName" to name)
            RequestSender.execute(
                ZenvafenApi.updateDeviceName.api.request(renameBody),
                createActivityProxy(activity, object : ZenvafenApi.ResultCallback<String>() {
                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                        // Success also requires the response data to equal a fixed string.
                        if (super.isValidResponse(response) && "\u4fee\u6539\u6210\u529f" == response!!.data) {
                            return true
                        }
                        return false
                    }

                    override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                        if (isValidResponse(response)) {
                            isOk = true
                        }
                    }
                })
            )
            if (!isOk) {
                val btn = activity.findViewCached(R.id.btn_next) as Button
                btn.clearRequestLock()
                Schedulers.mainExecutor.execute {
                    if (!InnerClassHelper.isActivityDestroyed(activity.getThisActivity())) {
                        activity.dismissLoading()
                        activity.showSimpleDialog(R.string.fail, R.string.setup_child_failed)
                    }
                }
                return
            }

            isOk = false
            // Step three stores the child info as the device's ZENVAFEN3 command data, with the
            // info nested as a JSON string under value. relationship is always sent empty.
            val welcomeParams = toJsonString(
                "name" to name,
                "appName" to "ZENVAFEN3",
                "mobile" to phone,
                "gender" to activity.gender,
                "weight" to activity.weight,
                "birthday" to birthday,
                "relationship" to "",
                "imgUrl" to activity.imgUrl
            )
            val commandDataBody = toJsonString(
                "Serialnumber" to serialNumber,
                "key" to "ZENVAFEN3",
                "value" to welcomeParams
            )
            RequestSender.execute(
                ZenvafenApi.setDeviceCommandData.api.request(commandDataBody),
                createActivityProxy(activity, object : ZenvafenApi.ResultCallback<String>() {
                    override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                        if (isValidResponse(response)) {
                            isOk = true
                        }
                    }
                })
            )
            (activity.findViewCached(R.id.btn_next) as Button).clearRequestLock()
            val birthdayStr = "" + birthday
            val genderVal = activity.gender
            val imgUrlStr = activity.imgUrl
            // The saved info is also kept as text for the broadcast and the local cache.
            val childInfoJson = ChildInfo(name, phone, birthdayStr, genderVal, imgUrlStr, "ZENVAFEN3").toString()

            // The result dialog is posted to the main thread. On success, closing it broadcasts
            // actionChildInfoChanged with the info and the serial number, hands the info back to the
            // profile screen as the result, and then finishes the screen.
            Schedulers.mainExecutor.execute {
                if (!InnerClassHelper.isActivityDestroyed(activity.getThisActivity())) {
                    activity.dismissLoading()
                    if (isOk) {
                        activity.showSimpleDialog(
                            R.string.dialog_title_tips,
                            R.string.setup_child_successfully,
                            R.string.dialog_bottom_why,
                            object : ZenvafenStyleDialog.DialogCallback() {
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    super.onCloseClick(dialog)
                                    val intent = Intent(BaseActivity.actionChildInfoChanged)
                                    intent.putExtra(childInfoKey, childInfoJson)
                                    intent.putExtra(serialNumberKey, serialNumber)
                                    activity.sendBroadcast(intent)
                                    activity.setResult(android.app.Activity.RESULT_OK, Intent().putExtra(childInfoKey, childInfoJson))
                                    activity.finish()
                                }
                            }
                        )
                    } else {
                        activity.showSimpleDialog(R.string.fail, R.string.setup_child_failed)
                    }
                }
            }
            // The local caches are updated only after a successful save.
            if (!isOk) {
                return
            }
            // The extension record's id joins the serial number and ZENVAFEN3 with an underscore,
            // so serial 123 gives 123_ZENVAFEN3.
            val deviceExtend = Device_extend().apply {
                Conntext = childInfoJson
                Desc = "ZENVAFEN3"
                Serialnumber = serialNumber
                _id = "" + serialNumber + "_" + "ZENVAFEN3"
            }
            val currentBind = AppConfig.getCurrentDeviceBind()
            // The cached current bind is updated only when it belongs to this device.
            if (currentBind != null && currentBind.Serialnumber == serialNumber) {
                currentBind.Dev.DeviceName = name
                currentBind.Dev_extend = Device_extend.updateDevice_extend(currentBind.Dev_extend, deviceExtend)
                AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, currentBind)
            }

            val bindList = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
            if (bindList != null) {
                // Only the first matching entry in the cached list is updated, and then the whole
                // list is stored back.
                for (entry in bindList) {
                    if (entry.Serialnumber == serialNumber) {
                        entry.Dev.DeviceName = name
                        entry.Dev_extend = Device_extend.updateDevice_extend(entry.Dev_extend, deviceExtend)
                        break
                    }
                }
                AppConfig.put(AppConfig.ConfigKey.deviceBinds, bindList)
            }
            // Finally, the bind users record is given the new name and image.
            DeviceBindUsersScheduler.updateDeviceImContact(serialNumber, name, activity.imgUrl, true)
        }
    }
}
