/*
 * Shows and edits a device's list of week-based entries in one of two modes: do-not-disturb
 * periods (NoDisturbDuration) or reminders and alarm clocks (TimerReminder). onRefresh fetches the
 * stored list from the server. insertStickyHeaders then groups reminders under shared header rows,
 * and the adapter binds the rows, handles the on/off switches and deletes entries. Every change
 * goes back through uploadModes, which serializes the whole remaining list and sends it as one
 * device command. A deletion changes the local list only after that upload succeeds, while a
 * switch toggle is applied at once and rolled back on failure. Adding and editing happen in
 * separate editor activities whose results return through onActivityResult with request code 101.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.kyleduo.switchbutton.SwitchButton
import com.oubowu.stickyitemdecoration.StickyHeadContainer
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.ZenvafenApi.ApiResponse
import com.jalvifen.zenvafen3.config.ZenvafenApi.ResultCallback
import com.jalvifen.zenvafen3.config.UiValues.ColorValues
import com.jalvifen.zenvafen3.config.UiValues.DimenValues
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.entity.NoDisturbDuration
import com.jalvifen.zenvafen3.entity.TimerReminder
import com.jalvifen.zenvafen3.entity.WeekMode
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.formatTimeOfDay
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.toJsonString
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.GifLayout
import com.jalvifen.zenvafen3.widgets.StatedButton
import pl.droidsonroids.gif.GifDrawable
import java.text.SimpleDateFormat

/**
 * Implements OnRefreshListener so that the swipe gesture and the first load in
 * loadViewAndDataAfterOnCreate both run the same onRefresh.
 */
class WeekModeListActivity:BaseActivity(), SwipeRefreshLayout.OnRefreshListener{
    companion object{
        /**
         * Caps count real entries only; refreshRemainCount and checkAndOpenEditor subtract header
         * rows before comparing against them.
         */
        private const val maxRemindersCount = 20
        private const val maxDoNotDisturbsCount = 10
        /**
         * The three header rows live in the companion, so every instance of this activity shares
         * them. Their names are overwritten in loadViewAndDataAfterOnCreate. Lookups such as
         * indexOf, contains and the when on header rely on equals to find them in the list.
         */
        private val textHeader: StickyWeekMode = StickyWeekMode()
        private val imageHeader: StickyWeekMode = StickyWeekMode()
        private val alarmHeader: StickyWeekMode = StickyWeekMode()
    }
    /**
     * A title-only row. getItemType maps it to view type 2, and uploadModes leaves it out because
     * it is not a TimerReminder.
     */
    data class StickyWeekMode(var name:String="") : WeekMode()
    /**
     * Read from the refresh layout's left padding in loadViewAndDataAfterOnCreate and then applied
     * to every row instead. This lets the decoration, which draws between paddingLeft and width -
     * paddingRight, line up with the row content.
     */
    private var horizontalPadding: Int=0
    /**
     * Held only so that onDestroy can recycle the GIF shown in the tips container.
     */
    private var gifDrawable: GifDrawable?=null

    private var mode = 0 //1000: 免打扰 1002: 日程提醒与闹铃
    /**
     * Switched to maxDoNotDisturbsCount in initToolbar for mode 1000. It drives the
     * remaining-count label, the add check in checkAndOpenEditor and the truncation in onRefresh.
     */
    private var maxCount= maxRemindersCount
    /**
     * Stays true until the first server response arrives. While true, the data observer keeps the
     * empty-state tips hidden, so an empty list that has simply not loaded yet is not shown as
     * empty.
     */
    private var initialLoad=true

    /**
     * One adapter does the binding, deletion through the more button and switch toggling. Both
     * listeners read the bound WeekMode back from the view's tag.
     */
    private val adapter =
        object:BaseDelegateMultiAdapter<WeekMode, BaseViewHolder>(), View.OnClickListener, CompoundButton.OnCheckedChangeListener{
            override fun convert(helper: BaseViewHolder, item: WeekMode) {
                ifAllNotNull(arrayOf<Any?>(helper, item)) {
                    if(item is StickyWeekMode){
                        // Header rows carry nothing but a title.
                        helper.setText(R.id.tv_sticky_title, item.name)
                    }else{
                        val tv_title=helper.getView<TextView>(R.id.tv_title)
                        val tv_desc= helper.getView<TextView>(R.id.tv_desc)
                        val tv_remark=helper.getView<TextView>(R.id.tv_remark)
                        val switch_button= helper.getView<SwitchButton>(R.id.switch_button)
                        val btn_more=helper.getView<StatedButton>(R.id.btn_more)
                        // Holders are recycled, so the tags and listeners are set again on every
                        // bind to point at the current item.
                        btn_more.tag=item
                        switch_button.tag=item
                        btn_more.setOnClickListener(this)
                        switch_button.setOnCheckedChangeListener(this)
                        val desc= item.getDaysDescribe(context)
                        // The casts below assume the list holds only the entry type of the current
                        // mode. An element of another type would throw ClassCastException.
                        when(mode ){
                            1000->{
                                // Each branch sets the remark visibility and the desc constraint
                                // explicitly, because a recycled holder may still carry a text
                                // reminder's layout.
                                tv_remark.visibility = View.GONE
                                (tv_desc.layoutParams as ConstraintLayout.LayoutParams).topToBottom=tv_title.id
                                val item = item as NoDisturbDuration
                                tv_title.text = item.label
                                // The no-event setter keeps binding from firing onCheckedChanged,
                                // which would otherwise upload the list every time a row is shown.
                                switch_button.setCheckedImmediatelyNoEvent(item.isSwitchOpened())
                                // The desc line reads start time, a dash, end time, then the day
                                // description after a comma.
                                tv_desc.text = formatTimeOfDay(
                                    this@WeekModeListActivity,
                                    item.startH,
                                    item.startM
                                ) + "-" + formatTimeOfDay(this@WeekModeListActivity, item.endH, item.endM) + ", " + desc
                            }
                            1002->{
                                val item = item as TimerReminder
                                if(item.isTextReminder()){
                                    // For a text reminder the remark is inserted between the
                                    // switch and desc by chaining the two top constraints.
                                    tv_remark.visibility = View.VISIBLE
                                    (tv_remark.layoutParams as ConstraintLayout.LayoutParams).topToBottom=switch_button.id
                                    (tv_desc.layoutParams as ConstraintLayout.LayoutParams).topToBottom=tv_remark.id
                                    tv_title.text=item.label
                                    tv_remark.text = item.remark
                                    val repeatMode = item.getRepeatMode(context)
                                    val schedule = item.reminderDateTime

                                    // Only a language code of zh selects the month-day pattern
                                    // with Chinese characters. Every other language gets day plus
                                    // abbreviated month.
                                    val shortDateFormat = if ("zh" == context.getLanguageCompat().lowercase()) "MM月d日" else "d MMM"
                                    // repeat 1 shows no date, repeat 2 shows only the weekday name
                                    // of reminderDateTime, and 0 or any other value shows the
                                    // short date.
                                    val sdf: SimpleDateFormat? = when (item.repeat) {
                                        0 -> SimpleDateFormat(shortDateFormat, context.getLocaleCompat())
                                        1 -> null
                                        2 -> SimpleDateFormat("E", context.getLocaleCompat())
                                        else -> SimpleDateFormat(shortDateFormat, context.getLocaleCompat())
                                    }

                                    // The text is the time, then the formatted date plus ", " when
                                    // a formatter exists, then the repeat description. With repeat
                                    // 1 the middle part is empty.
                                    tv_desc.text = (formatTimeOfDay(this@WeekModeListActivity, item.hour, item.min) + ", "
                                            + (if (sdf!=null) "${sdf.format(schedule)}, " else "") + repeatMode)

                                }else{
                                    tv_remark.visibility = View.GONE
                                    (tv_desc.layoutParams as ConstraintLayout.LayoutParams).topToBottom=tv_title.id
                                    // Alarm clocks show their own label. Other non-text reminders
                                    // show the name from getReminderName.
                                    tv_title.text=if (item.isAlarmClock()) item.label else item.getReminderName(context)
                                    tv_desc.text=(formatTimeOfDay(this@WeekModeListActivity, item.hour, item.min) + ", " + desc)
                                }
                                switch_button.setCheckedImmediatelyNoEvent(item.isSwitchOpened())
                            }
                        }
                    }
                }

            }

            // Deletes the entry behind the tapped more button. The steps are a lock check, a
            // device access check, a confirmation dialog, an upload of the list without the item,
            // and then local removal. Every failure or cancel path clears the request lock on v.
            override fun onClick(v: View) {
                // Leaves at once while v.tryLock() is true. The paths below release the lock with
                // clearRequestLock.
                if(v.tryLock()) return
                accessDeviceWithUserPermissionCheck(autoDismiss = false, request = null, callback = object : ResultCallback<Any?>() {
                    override fun onFailure(call: ApiCall?, e: Throwable?) {
                        super.onFailure(call, e)
                        v.clearRequestLock()
                    }

                    override fun onSuccess(call: ApiCall?, response: ApiResponse<Any?>?) {
                        val item = v.tag as WeekMode
                        showSimpleTwoButtonsDialogTips(
                            R.string.tip,
                            when (item) {
                                is TimerReminder -> R.string.tt_tip_delete_reminder
                                else -> R.string.tt_tip_delete_do_not_disturb
                            },
                            leftTextId = R.string.cancel,
                            callback = object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                super.onLeftClick(dialog)
                                v.clearRequestLock()
                            }

                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                dialog?.dismissAllowingStateLoss()
                                // Builds a separate list to upload and leaves data unchanged, so
                                // the screen keeps the item if the upload fails. The comparison
                                // uses equals, so any element equal to item is left out as well.
                                val temp: MutableList<WeekMode> = mutableListOf()
                                for (mode:WeekMode in data) {
                                   if(mode!=item) temp.add(mode)
                                }
                                uploadModes(temp, object :ResultCallback<String?>(){
                                    override fun onFailure(call: ApiCall?, e: Throwable?) {
                                        v.clearRequestLock()
                                        Schedulers.mainExecutor.execute {
                                            dismissLoading()
                                            if (e !is AccessDeviceFailException) showSimpleDialogTips(
                                                R.string.failure,
                                                R.string.operation_failed
                                            )
                                        }
                                    }

                                    override fun isValidResponse(response: ApiResponse<String?>?): Boolean {
                                        // Success needs both the base check and a data field equal
                                        // to the exact text the server returns for a submitted
                                        // command. Any other text is sent to onFailure from
                                        // onSuccess.
                                        return super.isValidResponse(response) && response!!.data == "命令提交成功"
                                    }

                                    override fun onSuccess(call: ApiCall?,response: ApiResponse<String?>?) {
                                        v.clearRequestLock()
                                        if (isValidResponse(response)) {
                                            dismissLoading()
                                            // Captured before removal, so the notify range below
                                            // can tell whether a row followed the deleted one.
                                            val lastIndex = data.lastIndex
                                            val index = data.indexOf(item)
                                            if (index != -1) {
                                                var headerIndex = -1
                                                var lastInGroup = -1
                                                // The header search applies only to reminders. In
                                                // mode 1000, headerIndex and lastInGroup stay -1 and
                                                // only the item row is removed.
                                                if (mode == 1002 && item is TimerReminder) {
                                                    val header: StickyWeekMode? = when {
                                                        item.isAlarmClock() -> alarmHeader
                                                        item.isTextReminder() -> textHeader
                                                        item.reminder != null -> imageHeader
                                                        else -> null
                                                    }
                                                    if (header != null) {
                                                        headerIndex = data.indexOf(header)
                                                        if (headerIndex != -1) {
                                                            // find the last item of the group the removed item belongs to
                                                            for (i in headerIndex until data.size) {
                                                                val element = data[i]
                                                                // The scan stops at the next header once a group
                                                                // member has been seen. lastInGroup ends as the
                                                                // highest index whose reminder matches the header's
                                                                // type.
                                                                if (element is StickyWeekMode && element != header && lastInGroup != -1) break
                                                                val reminder = element as? TimerReminder
                                                                if (reminder != null) {
                                                                    val inGroup = when (header) {
                                                                        alarmHeader -> reminder.isAlarmClock()
                                                                        textHeader -> reminder.isTextReminder()
                                                                        else -> header == imageHeader && item.reminder != null
                                                                    }
                                                                    if (inGroup) lastInGroup = i
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                // Example: header at 3, item at 4, and the next row
                                                // a different header. lastInGroup is 4 and 4 - 3 ==
                                                // 1, so index 4 is removed and then index 3.
                                                // Removing the item first keeps headerIndex valid,
                                                // because the header lies before it.
                                                removeAt(index)
                                                // the header goes too when the removed item was the only one of its group
                                                val removeHeader = lastInGroup == index && index - headerIndex == 1
                                                if (removeHeader) removeAt(headerIndex)
                                                // When no header was removed, headerIndex is reused
                                                // as the anchor, so the range below starts one row
                                                // above the deleted position.
                                                if (!removeHeader) headerIndex = index
                                                // Rebinds the row above the change and the row that
                                                // moved into its place (only one row when the
                                                // deleted row was last). This makes decorations that
                                                // depend on the following row's type lay out again.
                                                // Example: index 4 with header 3 removed and
                                                // lastIndex 9 gives start 2 and count 2.
                                                notifyItemRangeChanged(
                                                    if (headerIndex > 0) headerIndex - 1 else headerIndex,
                                                    if (index < lastIndex) 2 else 1
                                                )
                                            }
                                            // Runs on every successful response, including one
                                            // where the item was no longer found.
                                            refreshRemainCount()
                                        } else onFailure(call, null)
                                    }
                                })
                            }
                        }

                        )
                    }
                })

            }

            // Runs after the switch has already moved to isChecked. The entry's switch is set to match and
            // the whole data list is uploaded. Any failure restores both the switch, without
            // firing an event, and the entry to !isChecked.
            override fun onCheckedChanged(v: CompoundButton, isChecked: Boolean) {
                if(v.tryLock()) return
                val switchButton = v as SwitchButton
                accessDeviceWithUserPermissionCheck(autoDismiss = false, request = null, callback = object : ResultCallback<Any?>() {
                    override fun onFailure(call: ApiCall?, e: Throwable?) {
                        super.onFailure(call, e)
                        v.clearRequestLock()
                        Schedulers.mainExecutor.execute {
                            dismissLoading()
                            // The no-event setter keeps the restore from re-entering this listener
                            // and starting another upload.
                            switchButton.setCheckedNoEvent(!isChecked)
                        }
                    }

                    override fun onSuccess(call: ApiCall?, response: ApiResponse<Any?>?) {
                        Schedulers.mainExecutor.execute {
                            val weekMode = v.tag as WeekMode
                            // Mutated in place before the upload, so data already carries the new
                            // state that uploadModes serializes.
                            weekMode.setSwitch(if (isChecked) 1 else 0)
                            uploadModes(data, object : ResultCallback<String?>() {
                                override fun onFailure(call: ApiCall?, e: Throwable?) {
                                    v.clearRequestLock()
                                    Schedulers.mainExecutor.execute {
                                        if (e !is AccessDeviceFailException) showSimpleDialogTips(
                                            R.string.failure,
                                            R.string.operation_failed
                                        )
                                        dismissLoading()
                                        switchButton.setCheckedNoEvent(!isChecked)
                                        weekMode.setSwitch(if (!isChecked) 1 else 0)
                                    }
                                }

                                override fun isValidResponse(response: ApiResponse<String?>?): Boolean {
                                    return super.isValidResponse(response) && response!!.data == "命令提交成功"
                                }

                                override fun onSuccess(call: ApiCall?, response: ApiResponse<String?>?) {
                                    v.clearRequestLock()
                                    dismissLoading()
                                    // A response that reaches onSuccess with the wrong text goes
                                    // to onFailure, which rolls the toggle back and shows the
                                    // failure dialog.
                                    if (!isValidResponse(response)) onFailure(call, null)
                                }
                            })
                        }
                    }
                })
            }

            // Gives every new row the horizontal padding taken from the refresh layout.
            override fun onCreateDefViewHolder(parent: ViewGroup, i: Int): BaseViewHolder {
                return super.onCreateDefViewHolder(parent, i).also {
                    it.itemView.setHorizontalPadding(horizontalPadding, horizontalPadding)
                }
            }
        }

    /**
     * Sends the entire list for the current mode as one device command, tagged with the same cloud
     * data key that onRefresh requests. Mode 1000 sends list unchanged. Mode 1002 keeps only
     * TimerReminder elements, which drops the header rows. Any other mode calls onFailure at once
     * with null arguments and sends nothing.
     */
    private fun uploadModes(list: List<WeekMode>, callback: ResultCallback<String?>) {
        var key :String
        var cmd:String
        var data:Collection<WeekMode>
        when(mode){
            1000->{
                key=ExpandProtocol_582.SetNoDisturb2.cloudDataKey
                cmd="0116"
                data=list
            }
            1002->{
                key=ExpandProtocol_582.SetTimerReminderAndAlarmClock.cloudDataKey
                cmd="0118"
                val reminders = mutableListOf<WeekMode>()
                for (mode:WeekMode in list) {
                    if (mode is TimerReminder)  reminders.add(mode)
                }
                data = reminders
            }
            else->{
                callback.onFailure(null,null)
                return
            }
        }

        // Data goes out as an empty array. The entries travel as JSON text in Cache_DataSre,
        // paired with the cloud key in Cache_Desc.
        val body=
            toJsonString(
                "Serialnumber" to  AppConfig.getCurrentDeviceBind().Serialnumber,
                "Command" to cmd,
                "Data" to Array<Byte?>(0){null},
                "Cache_Desc" to key,
                "Cache_DataSre" to Gson().toJson(data),
            )
        val apiRequest=ZenvafenApi.sendDeviceCommandV2520.api.request(body)

        accessDeviceWithUserPermissionCheck(autoDismiss = true, request = apiRequest, callback = callback)
    }

    /**
     * Relies on mode already being set, as loadViewAndDataAfterOnCreate does before calling it. It
     * sets maxCount, the title, the initial remaining-count label, the tips GIF and hint, and the
     * add button.
     */
    override fun initToolbar() {
        super.initToolbar()
        when(mode){
            1000->{
                maxCount = maxDoNotDisturbsCount
                titleView?.let {
                    it.setText(R.string.handle_do_not_disturb)
                    // Under the simplified Chinese locale the title resource is replaced by a
                    // fixed string.
                    it.applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) { text = "免打扰设置" }
                }
                findViewById<TextView>(R.id.tv_remain_count).text= maxDoNotDisturbsCount.toString()
            }
            1002->{
                maxCount = maxRemindersCount
                // Called here so that it runs before any reminder row is bound in convert.
                TimerReminder.loadResource(this)
                titleView?.setText(R.string.tt_reminder_list)
                findViewById<TextView>(R.id.tv_remain_count).text= maxRemindersCount.toString()
            }
        }
        val tipsContainer = findViewById<GifLayout>(R.id.tips_container)
        // Falls back to the ZenvaFen_4G_Watch type when the bound device or its Dev data is
        // missing. The GIF resource below is looked up for this type.
        val deviceType = AppConfig.getCurrentDeviceBind()?.Dev?.DeviceTypeID ?: AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.type

        val hint=when(mode){
            1000->{
                tipsContainer.setParams(AppResourceManifest.getDeviceResourceId(AppResourceId.Gif.gif_do_not_disturb_tt3.toInt(),deviceType), 0, Gravity.TOP or Gravity.START)
                getString(R.string.tips_do_not_disturb_limit_, maxDoNotDisturbsCount)
            }
            1002->{
                tipsContainer.setParams(AppResourceManifest.getDeviceResourceId(AppResourceId.Gif.gif_reminder_tt3.toInt(),deviceType), 0, Gravity.TOP or Gravity.START)
                getString(R.string.tips_reminders_limit_, maxRemindersCount)
            }
            else->""
        }

        tipsContainer.setWatchType(deviceType)

        gifDrawable=tipsContainer.gifDrawable

        val lineWidth= DimenValues.borderWidth
        val tipsView=tipsContainer.tipsView
        tipsView.text=hint
        val lineDivider=tipsContainer.lineDivider
        (tipsView.layoutParams as ConstraintLayout.LayoutParams).let {
            it.setLeftMarginCompat(lineWidth)
            it.setRightMarginCompat(lineWidth)
        }
        (lineDivider.layoutParams as ConstraintLayout.LayoutParams).let{
            it.setLeftMarginCompat(lineWidth)
            it.setRightMarginCompat(lineWidth)
        }

        tipsContainer.ensureMultiScreenContainer()

        if(toolbarView!=null) {
            val iconSize=DimenValues.smallIconSize
            rightLayout?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.id_ivRight).visibility = View.VISIBLE
            // Starts disabled. Both the success and failure paths of onRefresh enable it, so
            // adding becomes possible only once the first load attempt has ended.
            findViewById<ImageView>(R.id.id_ivRight).isEnabled=false
            // A state drawable built from the add and delete icons, each decoded at smallIconSize
            // with its aspect ratio kept.
            findViewById<ImageView>(R.id.id_ivRight).setImageDrawable(
                BitmapUtils.buildStateDrawable(
                BitmapDrawable(
                    resources,
                    BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.ic_add, iconSize)
                ),
                BitmapDrawable(
                    resources,
                    BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.ic_delete, iconSize)
                )))
            // Minimum sizes are cleared so the view sizes to the decoded icon.
            findViewById<ImageView>(R.id.id_ivRight).minimumHeight=0
            findViewById<ImageView>(R.id.id_ivRight).minimumWidth=0
        }
    }
    override fun loadViewAndDataAfterOnCreate(bundle: Bundle?) {
        // Saved state takes precedence over the intent, and 1000 is the default in both. If a
        // bundle exists but lacks the key, getInt returns 1000 and the intent is not read. The key
        // matches the one onSaveInstanceState writes.
        val mode = bundle?.getInt("Key_WeekMode_Option__hpegof1548wn46416fagqt",1000)?:intent.getIntExtra("Key_WeekMode_Option__hpegof1548wn46416fagqt",1000)
        // Has to happen before setContentView and initToolbar, since both the toolbar setup and
        // the header logic branch on mode.
        this.mode=mode
        setContentView(R.layout.activity_do_not_disturb2)
        initToolbar()


        // Mode 1000 never has header rows, so the sticky container is hidden. Otherwise the shared
        // headers get their localized names before any data arrives.
        if(mode == 1000) findViewById<StickyHeadContainer>(R.id.mStickyHeadContainer).visibility=View.GONE else{
            textHeader.name= getString(R.string.reminder_type_texts_)
            imageHeader.name= getString(R.string.reminder_type_images_)
            alarmHeader.name= getString(R.string.reminder_type_alarms)
        }

        adapter.setMultiTypeDelegate(object : BaseMultiTypeDelegate<WeekMode>(){
            override fun getItemType(
                data: List<WeekMode>,
                position: Int
            ): Int {
                // The range check maps any out-of-range position to row type 1 instead of
                // throwing.
                return if ((position in 0..data.lastIndex)&&data[position] is StickyWeekMode) 2 else 1
            }

        })
        adapter.getMultiTypeDelegate()?.addItemType(1,R.layout.item_week_mode)
        adapter.getMultiTypeDelegate()?.addItemType(2,R.layout.item_sticky_header_title)

        findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).also {
            it.setOnRefreshListener(this)
            it.setColorSchemeColors(Color.rgb(47,223,189))
            // The refresh gesture starts only when the tips scroller cannot scroll further up, so
            // pulling inside a scrolled tips area scrolls the tips instead.
            it.setOnChildScrollUpCallback { _, _ -> findViewById<NestedScrollView>(R.id.tips_container_scroller).canScrollVertically(-1)}
            // The padding is moved from the container to each row: captured here, cleared on the
            // layout, and reapplied in onCreateDefViewHolder.
            horizontalPadding=it.paddingLeft
            it.setHorizontalPadding(0,0)
        }

        findViewById<RecyclerView>(R.id.mRecyclerView).also {
            it.layoutManager = LinearLayoutManager(this)
            it.itemAnimator = DefaultItemAnimator()

            it.addItemDecoration(object : RecyclerView.ItemDecoration() {
                private var paint: Paint? = null
                // Never changed, so gaps equal the raw dimension values.
                private var multiplier=1

                fun isLastInGroup(position: Int):Boolean{
                    // True for the final row and for any row followed by a header row. Always
                    // false in mode 1000, so that mode only ever uses shadowOffset gaps.
                    return mode == 1002 &&(position == adapter.itemCount -1||adapter.getItemViewType(position+1)==2)
                }

                fun isStickyHeader(position: Int):Boolean{
                    return mode == 1002 &&adapter.getItemViewType(position)==2
                }

                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    val position = parent.getChildAdapterPosition(view)
                    if(isStickyHeader(position))return
                    // Example in mode 1002: for [header, a, b, header, c], a gets a shadowOffset
                    // gap, while b and c get a toolbarHeight gap and the headers get none.
                    outRect.set(
                        0, 0, 0, multiplier * if(isLastInGroup(position)) DimenValues.toolbarHeight else DimenValues.shadowOffset
                    )
                    // The first row in mode 1000 gets shadowOffset above and below, which replaces
                    // the bottom gap set just above.
                    if (position == 0 && mode == 1000) {
                        val margin: Int = DimenValues.shadowOffset
                        outRect.set(0, margin, 0, margin)
                    }

                }

                // Fills the gaps reserved in getItemOffsets with the accent color, using the same
                // height rule so the paint matches the offsets.
                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    super.onDraw(c, parent, state)
                    // Created once on the first draw and reused afterwards.
                    if (paint == null) {
                        paint = Paint().also {
                            it.isAntiAlias=true
                            it.color=ColorValues.accentColor
                        }
                    }
                    val count = parent.childCount
                    for (i in 0 until count) {
                        val child = parent.getChildAt(i)
                        val position = parent.getChildAdapterPosition(child)

                        val top = child.bottom
                        val left: Int = child.paddingLeft
                        val right: Int = child.width - child.paddingRight

                        if (isStickyHeader(position)) continue
                        run {
                            val bottom = top + multiplier * if (isLastInGroup(position)) DimenValues.toolbarHeight else DimenValues.shadowOffset

                            // i counts attached children, not adapter positions. In mode 1000 the
                            // strip is drawn above whichever child is attached first.
                            if (i == 0 && mode == 1000) {
                                val margin: Int = DimenValues.shadowOffset
                                paint?.let {
                                    c.drawRect(
                                        left.toFloat(),
                                        child.top.toFloat() - margin,
                                        right.toFloat(),
                                        child.top.toFloat(),
                                        it
                                    )
                                }
                            }
                            paint?.let { c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), it) }

                        }
                    }
                }

                override fun onDrawOver(
                    c: Canvas,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.onDrawOver(c, parent, state)
                }
            })
            // Switches between the empty-state tips and the list. Insert and remove notifications
            // are sent to the same check.
            adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver(){
                override fun onChanged() {
                    // The tips show only when the list is empty after the first response. Before
                    // that, the list stays visible even while empty.
                    if (adapter.itemCount <= 0 && !initialLoad) {
                        findViewById<GifLayout>(R.id.tips_container).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.INVISIBLE
                    }else{
                        findViewById<GifLayout>(R.id.tips_container).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.VISIBLE
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    onChanged()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    onChanged()
                }

            })
            it.adapter = adapter
            adapter.setOnItemClickListener { adapter, view, position ->
                if(adapter.getItemOrNull(position) is StickyWeekMode) return@setOnItemClickListener
                // it refers to the RecyclerView from the enclosing also, so the click lock covers
                // the whole list rather than one row.
                if(it.releaseLock(1000)) return@setOnItemClickListener
                // Passing the position opens the editor for an existing entry, as opposed to -1
                // for a new one.
                checkAndOpenEditor(view, position)
            }
        }

        // The progress bar is dismissed in both the success and failure paths of onRefresh.
        showProgressBar()
        onRefresh()//get data from server
    }
    /**
     * Regroups list in place as images, texts, then alarms, each preceded by its header, and
     * returns how many headers were added. Old header rows and TimerReminders whose reminder is
     * null are not put back, because only a TimerReminder with a non-null reminder is sorted into
     * a group. Example: [alarm, text, image] becomes [imageHeader, image, textHeader, text,
     * alarmHeader, alarm] and returns 3. Mode 1000 or an empty list leaves list as it is and
     * returns 0.
     */
    private fun insertStickyHeaders(list: MutableList<WeekMode>):Int{
        var count=0
        if(mode==1002&&list.isNotEmpty()){
            val texts= mutableListOf<WeekMode>()
            val images= mutableListOf<WeekMode>()
            val alarms=mutableListOf<WeekMode>()
            for (mode in list) {
                if(mode is TimerReminder&& mode.reminder!=null){
                    if(mode.isTextReminder()){
                        texts.add(mode)
                    }else if(mode.isAlarmClock()){
                        alarms.add(mode)
                    }else{
                        images.add(mode)
                    }
                }
            }
            // Cleared only after sorting, so entries within each group keep their original
            // relative order.
            list.clear()
            if(images.isNotEmpty()){
                count++
                images.add(0, imageHeader)
                list.addAll(images)
            }
            if(texts.isNotEmpty()){
                count++
                texts.add(0, textHeader)
                list.addAll(texts)
            }
            if(alarms.isNotEmpty()){
                count++
                alarms.add(0, alarmHeader)
                list.addAll(alarms)
            }
        }
        return count
    }

    /**
     * Handles results from the editors started with request code 101. A new entry goes to the
     * front, and insertStickyHeaders then moves it into its group behind the right header. An
     * edited entry replaces the element at the returned position, which defaults to -2 and is
     * ignored when out of range.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode==101&& resultCode== RESULT_OK&&data!=null){
            val position = data.getIntExtra("position", -2)
            val add=data.getBooleanExtra("isAdd",false)
            val weekMode = data.getParcelableExtra<Parcelable>("weekMode") as? WeekMode

            if(weekMode!=null){
                if(add) {
                    val list = adapter.data
                    if(list.isNotEmpty())
                        list.add(0,weekMode)
                    else list.add(weekMode)
                    // Regrouping rebuilds all headers, because the old ones are dropped and
                    // recreated around the new entry.
                    insertStickyHeaders(list)
                    this.adapter.setList(list)
                    refreshRemainCount()
                }
                else if(position<adapter.data.size&&position>=0) {
                    // Replaces in place without regrouping, so the row stays at its old position.
                    this.adapter.setData(position, weekMode)
                    refreshRemainCount()
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Recycling frees the GIF's native bitmap, and clearing the field keeps the recycled
        // drawable from being used again.
        gifDrawable?.recycle()
        gifDrawable=null
        super.onDestroy()
    }

    /**
     * Remaining slots are maxCount minus the real entries. Example: maxCount 20 and 5 rows of
     * which 2 are headers gives 20 - 5 + 2 = 17.
     */
    private fun refreshRemainCount() {
        var count=0
        if(adapter.data.contains(alarmHeader)) count++
        if(adapter.data.contains(imageHeader)) count++
        if(adapter.data.contains(textHeader)) count++

        findViewById<TextView>(R.id.tv_remain_count).text=(maxCount-(adapter.data?.size?:0)+count).toString()
    }

    override fun onPause() {
        findViewById<GifLayout>(R.id.tips_container)?.pauseAnimation()
        super.onPause()
    }

    override fun onResume() {
        // Posted so that isShown is checked after pending layout. The animation resumes only while
        // the tips are actually visible.
        findViewById<GifLayout>(R.id.tips_container)?.post {
            val tipsContainer = findViewById<GifLayout>(R.id.tips_container)
            if (tipsContainer?.isShown == true) tipsContainer.toggleAnimation()
        }
        super.onResume()
    }

    /**
     * Requests the stored list for the current mode's cloud key, parses it into the mode's entry
     * type, regroups it, caps it at maxCount real entries and hands it to the adapter.
     */
    override fun onRefresh() {
        val key=when(mode){
            1000-> ExpandProtocol_582.SetNoDisturb2.cloudDataKey
            1002->ExpandProtocol_582.SetTimerReminderAndAlarmClock.cloudDataKey
            else->""
        }

        val apiRequest=ZenvafenApi.getDeviceCommandData.api
        val body=
            String.format("{'Serialnumber':'%s','keylist':['%s']}",AppConfig.getCurrentDeviceBind().Serialnumber, key)
        RequestSender.send(apiRequest.request(body), createActivityProxy(object :ResultCallback<List<Device_extend>>(){
            override fun onError(call:ApiCall?, e:Throwable?) {
                super.onError(call, e)
                Schedulers.mainExecutor.execute { refreshFailed() }
            }

            // Stops the spinner and loading, enables the add button, and shows a failure dialog.
            // Cancelling the dialog is treated like pressing its button.
            private fun refreshFailed() {
                findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing=false
                dismissLoading()
                if(!findViewById<ImageView>(R.id.id_ivRight).isEnabled) findViewById<ImageView>(R.id.id_ivRight).isEnabled=true
                showSimpleDialogTips(R.string.failure, R.string.load_data_failed, R.string.ok, callback = object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        onRightClick(dialog)
                    }

                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        // refreshFailed already cleared the spinner, so the activity finishes
                        // unless another pull-to-refresh started while the dialog was up. In that
                        // case only the new spinner is stopped.
                        if (!findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing) finish()
                        else findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing = false
                    }
                })
            }

            override fun onSuccess(call: ApiCall?, response: ApiResponse<List<Device_extend>>?) {
                // These two steps run before the success check, so a failed response also ends the
                // initial-load state and enables the add button.
                initialLoad=false
                if(!findViewById<ImageView>(R.id.id_ivRight).isEnabled) findViewById<ImageView>(R.id.id_ivRight).isEnabled=true
                if(isValidResponse(response)){
                    findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing=false
                    dismissLoading()
                    val t: List<Device_extend>? =response?.data
                    if(!t.isNullOrEmpty()) {
                        try {
                            val list:MutableList<WeekMode>?=when(mode){
                                // Only the conntext of the first returned record is parsed, as a
                                // JSON array of the mode's entry type.
                                1000->Gson().fromJson(t[0].conntext, TypeToken.getParameterized(ArrayList::class.java, NoDisturbDuration::class.java).type)
                                1002->Gson().fromJson(t[0].conntext, TypeToken.getParameterized(ArrayList::class.java, TimerReminder::class.java).type)
                                else->null
                            }
                            if (list != null) {
                                if(list.isNotEmpty()){
                                    val count = insertStickyHeaders(list)
                                    val adapter=this@WeekModeListActivity.adapter
                                    // Example: 22 reminders plus 3 headers gives 22 > 20, so the
                                    // first 23 rows are kept. The cut is made by position in the
                                    // grouped list, so later groups lose entries first.
                                    if(list.size-count>maxCount)
                                        list.subList(0, maxCount+count).toList().let {
                                            list.clear()
                                            list.addAll(it)
                                        }
                                    adapter.setList(list)
                                }else adapter.setList(null)
                                refreshRemainCount()
                            } else {
                                // A null parse result and any exception during parsing or display
                                // both go to onFailure.
                                onFailure(call, RuntimeException("没有解析到正确的数据！！！"))
                            }
                        } catch (e: Exception) {
                            onFailure(call, e)
                        }
                    }else{
                        // An empty or missing record list clears the adapter, which shows the
                        // empty-state tips because initialLoad is now false.
                        adapter.setList(null)
                        refreshRemainCount()
                    }
                }else onFailure(null,null)
            }
        }))

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Restored by loadViewAndDataAfterOnCreate, which prefers the saved bundle over the
        // intent.
        outState.putInt("Key_WeekMode_Option__hpegof1548wn46416fagqt", mode)
        super.onSaveInstanceState(outState)
    }

    override fun onToolbarRightButtonClick(v: View) {
        // Uses the default position of -1, which opens the editor for a new entry.
        checkAndOpenEditor(v)
    }

    /**
     * After a device online check, either opens an editor for the entry at position or, with -1,
     * checks capacity and opens an editor for a new entry. The full adapter list, headers
     * included, is passed as data together with position. The view's lock is released after 300 ms
     * on failure and 500 ms on success.
     */
    private fun checkAndOpenEditor(view: View, position: Int = -1) {
        accessDeviceWithUserPermissionCheck(skipOnlineCheck = false, call = null, requestCallback = object :ResultCallback<Any?>(){
            override fun onFailure(call: ApiCall?, e: Throwable?) {
                super.onFailure(call, e)
                view.releaseLock(300)
            }

            override fun onSuccess(call: ApiCall?, response: ApiResponse<Any?>?) {

                var count=0
                if(adapter.data.contains(alarmHeader)) count++
                if(adapter.data.contains(imageHeader)) count++
                if(adapter.data.contains(textHeader)) count++
                if(position==-1){//new week mode
                    // Example: mode 1002 with 23 rows including 3 headers gives 20 < 20, which is
                    // false, so the maximum-reached dialog appears instead.
                    if(adapter.data.size-count<maxCount){
                        if (mode==1000) {
                            Intent(thisActivity, SetWeekModeActivity::class.java).also { intent ->
                                intent.putExtras(this@WeekModeListActivity.intent)
                                // The cast requires the adapter's data to be an ArrayList of
                                // Parcelable elements.
                                intent.putParcelableArrayListExtra("data", adapter.data as ArrayList<out Parcelable>)
                                intent.putExtra("position", position)
                                intent.putExtra("isAdd", true)
                            }.also {
                                startActivityForResult(it, 101)
                            }
                        }
                        else{
                            // In mode 1002, a three-button chooser picks which kind of new entry
                            // to create. Each callback opens a different editor.
                            ZenvafenStyleDialog.createDialogWithText(thisActivity,"","").also { dialog->
                                dialog.setDismissMode()
                                dialog.showButtonsContainer()
                                dialog.hidePopLineAndTitle()
                                dialog.hideMessageAndInput()
                                dialog.setButtonLayout(-1)
                                val right_button=dialog.getButtons()[1] as StatedButton
                                right_button.setMode(2)
                                right_button.setLayerUpDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.star_ic_gradient_round_up))
                                right_button.setLayerDownDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.star_ic_gradient_round_down))
                                val left_button=dialog.getButtons()[0] as StatedButton
                                left_button.setMode(2)
                                left_button.setLayerUpDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.star_ic_gradient_star_text_up))
                                left_button.setLayerDownDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.star_ic_gradient_star_text_down))
                                dialog.setButtonTexts(R.string.reminder_type_alarms,R.string.reminder_type_texts_,R.string.reminder_type_images_)
                                dialog.setListener(object : ZenvafenStyleDialog.DialogCallback(){
                                    override fun onCenterClick(dialog: ZenvafenStyleDialog?) {
                                        super.onLeftClick(dialog)
                                        Intent(thisActivity, SetTextReminderActivity::class.java).also { intent ->
                                            intent.putExtras(this@WeekModeListActivity.intent)
                                            intent.putParcelableArrayListExtra("data", adapter.data as ArrayList<out Parcelable>)
                                            intent.putExtra("position", position)
                                            intent.putExtra("isAdd", true)
                                        }.also {
                                            startActivityForResult(it, 101)
                                        }
                                    }

                                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                        super.onLeftClick(dialog)
                                        Intent(thisActivity, SetWeekModeActivity::class.java).also { intent ->
                                            intent.putExtras(this@WeekModeListActivity.intent)
                                            // Overrides the option value copied from this
                                            // activity's intent, so SetWeekModeActivity receives
                                            // 1001 on this path.
                                            intent.putExtra("Key_WeekMode_Option__hpegof1548wn46416fagqt", 1001)
                                            intent.putParcelableArrayListExtra("data", adapter.data as ArrayList<out Parcelable>)
                                            intent.putExtra("position", position)
                                            intent.putExtra("isAdd", true)
                                        }.also {
                                            startActivityForResult(it, 101)
                                        }
                                    }

                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                        super.onLeftClick(dialog)
                                        Intent(thisActivity, PlanReminderSettingActivity::class.java).also { intent ->
                                            intent.putExtras(this@WeekModeListActivity.intent)
                                            intent.putParcelableArrayListExtra("data", adapter.data as ArrayList<out Parcelable>)
                                            intent.putExtra("position", position)
                                            intent.putExtra("isAdd", true)
                                        }.also {
                                            startActivityForResult(it, 101)
                                        }
                                    }
                                })
                            }.showWithTag()
                        }
                    }else{
                        if(mode==1000) showSimpleDialogTips(
                            R.string.error,
                            R.string.tt_do_not_disturb_reach_maximum,
                            R.string.ok
                        )
                        else if(mode==1002) showSimpleDialogTips(
                        R.string.tip,
                        R.string.tt_reminder_reach_maximum,
                        R.string.ok)
                    }
                }else{
                    // For an existing entry the editor is chosen by type. Alarm clocks and every
                    // mode 1000 entry use SetWeekModeActivity, text reminders use
                    // SetTextReminderActivity, and other reminders use
                    // PlanReminderSettingActivity.
                    val alarmClock: Boolean = (adapter.data[position] as? TimerReminder)?.isAlarmClock()?:false
                    val text:Boolean = (adapter.data[position] as? TimerReminder)?.isTextReminder()?:false
                    Intent(
                        thisActivity,
                        if (mode!=1000&&!alarmClock) {
                            if(text) SetTextReminderActivity::class.java
                            else PlanReminderSettingActivity::class.java
                        } else SetWeekModeActivity::class.java
                    ).also { intent ->
                        intent.putExtras(this@WeekModeListActivity.intent)
                        // Alarm clocks get the same 1001 override that the chooser's alarm path
                        // sends.
                        if(alarmClock) intent.putExtra("Key_WeekMode_Option__hpegof1548wn46416fagqt",1001)
                        intent.putParcelableArrayListExtra("data", adapter.data as ArrayList<out Parcelable>)
                        intent.putExtra("position",position)
                    }.also {
                        startActivityForResult(it, 101)
                    }
                }
                // Reached on every successful check, including after the maximum-reached dialog.
                view.releaseLock(500)
            }

        })

    }

}
