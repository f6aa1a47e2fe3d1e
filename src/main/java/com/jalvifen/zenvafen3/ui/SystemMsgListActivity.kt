/*
 * Shows the signed-in user's system-session messages in a paged list, lets each one be deleted,
 * and keeps the list current while the screen is open. Setup registers the activity as a message
 * listener and loads the newest page. Load-more asks for older pages, keyed by the bottom item's
 * time, and each incoming system message reloads the newest page. An empty first page opens a tips
 * dialog whose close button finishes the activity. The receive callback shares that dialog field
 * and dismisses the dialog once messages arrive. On destroy the listener is removed and the
 * session's notifications and stored messages are cleared.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.MessageCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.isYesterday
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SystemMsgListActivity : BaseIMActivity(), MessageCallback, EasyRefreshLayout.EasyEvent {
    private var dialog: ZenvafenStyleDialog? = null
    /**
     * Each row shows the content plus a date cell and a time cell, both cut from one
     * formatMessageTime string at its comma.
     */
    private val messageAdapter: BaseQuickAdapter<BaseTMessage, BaseViewHolder> =
        object :
            BaseQuickAdapter<BaseTMessage, BaseViewHolder>(R.layout.item_system_message, null) {
            override fun convert(helper: BaseViewHolder, item: BaseTMessage) {
                // Every bound item is treated as a TChatMessage, so any other BaseTMessage subtype
                // would fail this cast.
                val tempMsg = item as TChatMessage
                helper.setText(R.id.tvContent, tempMsg.content)
                // Example: an English-locale message from earlier this year formats as "05 MAR,PM
                // 03:07", giving "05 MAR" for the date cell and "PM 03:07" for the time cell. A
                // message from today gives the localized today word, a comma, then "PM 03:07".
                val createTime = formatMessageTime(item.createTime!!).split(",")
                helper.setText(R.id.tvDate, createTime[0])
                helper.setText(R.id.tvTime, createTime[1])
                helper.getView<Button>(R.id.btnDelete).setOnClickListener { v ->
                    onDeleteClick(this@SystemMsgListActivity, item, helper, v)
                }
            }


            // Deletes one row's message from the system session by id and hides the progress
            // indicator when the delete callback reports back.
            private fun onDeleteClick(
                activity: SystemMsgListActivity,
                msg: BaseTMessage,
                holder: BaseViewHolder,
                view: View
            ) {
                if (view.tryLock())
                    return
                activity.showProgressBarDefaults()
                IMDaoHelper.deleteMessage(
                    msg.msgId,
                    DaoKeys.systemMsgSessionId,
                    false
                ) { removeFromList ->
                    activity.runOnUiThread {
                        activity.dismissLoading()
                        if (removeFromList == true) {
                            // The position is read when the delete finishes, not at click time,
                            // because earlier removals or reloads may have shifted the row. A
                            // value of -1 means the holder is no longer bound, so nothing is
                            // removed.
                            val index = holder.layoutPosition
                            if (index != -1)
                                removeAt(index)
                        }
                        // The view's lock is cleared in both outcomes, so the button responds
                        // again even when nothing was removed.
                        view.clearRequestLock()
                    }
                }
            }

        }

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.apply {
            setTextColor(Color.WHITE)
            setText(R.string.LNG_System_msg)
        }

        setupToolbarExtras()
    }

    /**
     * Builds a "date,time" string, where the comma is the separator the adapter splits on. Today
     * and yesterday use only the time pattern and get a localized day word put in front. Other
     * dates in the current year leave out the year, and older dates include it.
     */
    override fun formatMessageTime(messageDate: Date): String {
        val currentDate = Calendar.getInstance()
        currentDate.time = Date()
        val messageCalendar = Calendar.getInstance()
        messageCalendar.time = messageDate
        val isSameYear = currentDate[Calendar.YEAR] == messageCalendar[Calendar.YEAR]
        // Day-of-year is compared only when the years match, so the same calendar date a year ago
        // does not count as today.
        val isToday =
            isSameYear && currentDate[Calendar.DAY_OF_YEAR] == messageCalendar[Calendar.DAY_OF_YEAR]

        val isYesterday = messageDate.isYesterday()
        // The "zh" language code gets a numeric month and day, while every other language gets a
        // day plus an abbreviated month name.
        val pattern: String = if (thisActivity.getLanguageCompat().lowercase(Locale.getDefault()) == "zh") { //Chinese
            if (!isToday && !isYesterday) {
                if (isSameYear)
                    "MM dd,a hh:mm"
                else
                    "yyyy-MM-dd,a hh:mm"
            } else {
                "a hh:mm"
            }
        } else { //English and other languages
            if (!isToday && !isYesterday) {
                if (isSameYear)
                    "dd MMM,a hh:mm"
                else
                    "dd-MMM-yyyy,a hh:mm"
            } else {
                "a hh:mm"
            }
        }
        val locale = thisActivity.getLocaleCompat()

        return try {
            // Uppercasing and then replacing "A. M." and "P. M." turns locales that print dotted
            // am/pm markers into plain AM and PM.
            SimpleDateFormat(pattern, locale).let { dateFormat ->
                dateFormat.format(messageDate).uppercase(Locale.getDefault()).replace("A. M.", "AM")
                    .replace("P. M.", "PM").let { result ->
                        if (messageCalendar.get(Calendar.HOUR_OF_DAY) == 0) {
                            result.replace("00:", "12:")
                        } else {
                            result
                        }
                    }.let {
                        // When choosing the label, yesterday takes priority over today.
                        if (isToday || isYesterday) "${getString(if (isYesterday) R.string.LNG_Yesterday else R.string.LNG_Today)},$it" else it
                    }
            }

        } catch (e: Exception) {
            // If formatting fails, an empty string is returned.
            e.printStackTrace()
            ""
        }
    }


    /**
     * Without a signed-in user id, the screen closes before any layout is set or any listener is
     * registered.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        if (TimSdk.userId.isNullOrEmpty()) {
            finish()
            return
        }
        TimSdk.userId!!
        setContentView(R.layout.activity_txt_list)

        setupToolbar()
        // Pull-to-refresh is turned off, so only load-more at the bottom of the list fetches
        // further pages.
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).let {
            it.addEasyEvent(this)
            it.setEnablePullToRefresh(false)
            it.setLoadMoreModel(LoadModel.ADVANCE_MODEL, 1)
        }

        findViewById<RecyclerView>(R.id.mRecyclerView).let {
            it.layoutManager = LinearLayoutManager(this)
            it.itemAnimator = DefaultItemAnimator()
            it.adapter = messageAdapter

        }

        // The listener is registered before the first load, so a system message that arrives
        // during that load still triggers a reload.
        TimSdk.addMessageListener(this)
        // A cutoff of 0 together with isLastNew asks for the newest page and also allows loading
        // it from the network.
        loadMessage(isLastNew = true, isBefore = false, 0)
    }


    override fun onDestroy() {
        // The listener is removed first, so this activity gets no further message callbacks during
        // teardown.
        TimSdk.removeMessageListener(this)
        DaoKeys.systemMsgSessionId.also {
            NotificationHelper.cancelNotification(it)
            // Leaving the screen clears the system session's stored messages as well as its
            // notifications.
            IMDaoHelper.deleteSessionMessages(it, false, true)
        }
        super.onDestroy()
    }

    override fun onMessageUpdated(message: BaseTMessage) {
    }

    /**
     * Non-system messages are ignored. A system message reloads the newest page and dismisses the
     * tips dialog if it is still live.
     */
    override fun onMessageReceived(message: BaseTMessage) {
        if (TMessageType.isSystemMsg(message.type)) {
            loadMessage(true, false, 0)
            val originDialog = dialog
            if (originDialog?.isFragmentDestroyed() == false) {
                // The field is cleared before dismissing, so a second incoming message finds null
                // and does not dismiss the same dialog again. A null dialog also makes the
                // comparison above false.
                dialog = null
                ThreadPools.execute {
                    dismissDialog(originDialog)
                }
            }
        }
    }

    private fun dismissDialog(originDialog: ZenvafenStyleDialog?) {

        originDialog?.dismissWithoutAnimation()
    }


    override fun onRefreshing() {
    }

    override fun onLoadMore() {
        // An empty list has no bottom item, so there is no cutoff time to page from.
        if (messageAdapter.itemCount == 0) {
            return
        }
        // The bottom row's creation time becomes the cutoff for fetching the next older page.
        val nextMessage = messageAdapter.getItem(messageAdapter.itemCount - 1)
        loadMessage(false, true, nextMessage.createTime!!.time)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Reopening the activity with a new intent reloads the newest page.
        loadMessage(true, false, 0)
    }


    override fun setupToolbarExtras() {
        immersionBar?.statusBarDarkFont(true)
    }

    /**
     * Works in three modes. With isLastNew, the newest page replaces the list and may be fetched
     * from the network. With isBefore, a page relative to criticalMsgTime is added. Otherwise, a
     * non-empty result is added. Each request asks for 15 messages unless a limit is given.
     */
    private fun loadMessage(
        isLastNew: Boolean,
        isBefore: Boolean,
        criticalMsgTime: Long,
        limit: Int = 15
    ) {
        LogUtil.i(TAG, "loadMessage isLastNew $isLastNew isBefore $isBefore criticalMsgTime $criticalMsgTime limit $limit")
        IMDaoHelper.queryMessageListOfSystemSession(
            isLastNew,
            isBefore,
            criticalMsgTime,
            limit,
            "",
            runOnUiThread = true,
            runInCurrentThread = isLastNew || isBefore
        ) { result ->
            val messages = result!!
            runOnUiThread {
                if (isLastNew) {
                    messageAdapter.setList(messages)
                    findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).loadMoreComplete()
                    if (messages.isEmpty()) {
                        // An empty newest page shows a tips dialog, and its close button clears
                        // the field and finishes the activity.
                        dialog = showSimpleDialog(
                            -1,
                            R.string.LNG_system_msg_tips,
                            callback = object : ZenvafenStyleDialog.DialogCallback() {
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    this@SystemMsgListActivity.dialog = null
                                    super.onCloseClick(dialog)
                                    finish()
                                }
                            }
                        )
                    }
                } else if (isBefore) {
                    // Replace the list instead of growing it past 200 items
                    if (messageAdapter.itemCount + messages.size > 200)
                        // Example: with 195 rows shown and 15 more arriving, the total of 210 is
                        // over 200, so the list is reset to just those 15.
                        messageAdapter.setList(messages)
                    else
                        messageAdapter.addData(messages)

                    // When an older page returned messages and isEnableLoadMore() is false, the load-more model
                    // is applied again with the same settings used at setup.
                    if (messages.isNotEmpty() && !findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).isEnableLoadMore())
                        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setLoadMoreModel(
                            LoadModel.ADVANCE_MODEL,
                            1
                        )
                    findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).loadMoreComplete()
                } else {
                    findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).loadMoreComplete()
                    // An empty result leaves the list unchanged in this mode.
                    if (messages.isNotEmpty()) {
                        if (messageAdapter.itemCount + messages.size > 200)
                            messageAdapter.setList(messages)
                        else
                            messageAdapter.addData(messages)
                    }
                }

            }
        }
    }

}
