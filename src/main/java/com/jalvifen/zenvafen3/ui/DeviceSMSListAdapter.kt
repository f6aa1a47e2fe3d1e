/*
 * Binds each contact row of the SMS list: the name from the activity's bind users, the time, the
 * message text, an unread marker from unreadContacts, and a bottom line driven by bottomLineShown.
 * Rows are wrapped in a swipe menu whose delete entry asks the server to delete every message of
 * that contact, then removes them from the database and the row from the list. Partial payloads
 * from the activity update a single view without a full bind: 1 for the unread marker and
 * "BottomLineOperation" for the line. Paging uses DeviceSMSLoadMoreModule.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.BaseLoadMoreModule
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.convertConnectedString
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.WatchSMS
import com.jalvifen.zenvafen3.utils.PlaceholderTextWatcher
import com.jalvifen.zenvafen3.utils.TaskExecutors
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.widgets.SwipeMenuBinder

class DeviceSMSListAdapter(private val activity: DeviceSMSListActivity) : BaseQuickAdapter<WatchSMS, BaseViewHolder>(
    R.layout.item_device_sms
), LoadMoreModule {
    init {
        // The base constructor calls addLoadMoreModule before activity is assigned, so the footer
        // is given the activity again here.
        loadMoreModule.loadMoreView = DeviceSMSLoadMoreView(activity)
    }

    /**
     * Supplies the custom module so that the footer is DeviceSMSLoadMoreView.
     */
    override fun addLoadMoreModule(baseQuickAdapter: BaseQuickAdapter<*, *>): BaseLoadMoreModule {
        return DeviceSMSLoadMoreModule(baseQuickAdapter, activity)
    }

    /**
     * The name falls back to the phone number when no bind user has that phone, or when the match
     * has an empty name. For example, for telNo X with a bind user whose phone is X and whose name
     * is empty, X is shown.
     */
    override fun convert(holder: BaseViewHolder, item: WatchSMS) {
        var name: String? = item.telNo
        if (activity.bindUsers != null) {
            for (bn in activity.bindUsers!!) {
                if (bn.telNo == name) {
                    name = bn.name
                    if (name == null || name.isEmpty()) {
                        name = item.telNo
                    }
                    break
                }
            }
        }

        // A full bind shows the last row's bottom line according to bottomLineShown, like the
        // payload path; the other rows hide it.
        holder.setGone(R.id.line_divider, !activity.bottomLineShown || item !== data.lastOrNull())

        holder.setGone(
            R.id.tv_unread_flag,
            !activity.unreadContacts.contains(item.telNo)
        )

        val nameView = holder.getView<TextView>(R.id.tv_contact)

        nameView.text = name
        nameView.isSelected = true

        holder.setText(
            R.id.tv_sms_time,
            DeviceCallLogListActivity.convertTime(context, item.createTime!!)
        )

        holder.setText(R.id.tv_sms_content, item.sMS_Context)

        // delete button on the swipe menu
        val swipeHelper = SwipeMenuBinder.fromView(holder.itemView)
        if (swipeHelper != null) {
            // The listener is set again on every bind so that it captures the current item.
            swipeHelper.setItemClickListener(R.id.right_menu_1) { view ->
                onSwipeItemClick(holder, this, activity, item, view)
            }
        }
    }

    /**
     * Applies each payload in the list in turn, so coalesced updates are all handled.
     */
    override fun convert(holder: BaseViewHolder, item: WatchSMS, payloads: List<Any>) {
        for (payload in payloads) {
            if (payload == 1) {
                // unread state changed
                holder.setGone(
                    R.id.tv_unread_flag,
                    !activity.unreadContacts.contains(item.telNo)
                )
            } else if (payload == "BottomLineOperation") {
                holder.setGone(
                    R.id.line_divider,
                    !activity.bottomLineShown
                )
            }
        }
    }

    /**
     * The item view is wrapped by SwipeMenuHelper, and the holder is built on the helper's content
     * view, which takes over the item's original layout params. One menu entry is hidden.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = parent.getItemView(R.layout.item_device_sms_list)

        val lp = view.layoutParams
        view.isClickable = true

        val swipeHelper = SwipeMenuBinder().bind(view).inflate()
        swipeHelper?.swipeMenu?.setIos(true)
        swipeHelper?.setItemVisible(R.id.right_menu_2, false)
        swipeHelper?.rootView?.layoutParams = lp

        val holder = createBaseViewHolder(swipeHelper?.rootView!!)
        val act = activity

        holder.getViewOrNull<TextView>(R.id.device_sms_name)?.let {
            it.addTextChangedListener(PlaceholderTextWatcher(it, act.getString(R.string.contact_unknown)))
        }

        // Registers the child view whose clicks reach the activity's onItemChildClicked.
        addChildClickViewIds(R.id.device_sms_last_send)

        return holder
    }

    companion object {
        /**
         * Ignores rows that no longer have an adapter position and rapid repeat taps, then runs
         * the delete in the background behind a loading view.
         */
        private fun onSwipeItemClick(holder: BaseViewHolder, adapter: DeviceSMSListAdapter, activity: DeviceSMSListActivity, item: WatchSMS, view: View) {
            if (holder.adapterPosition == -1) {
                return
            }

            if (view.releaseLock()) {
                return
            }

            activity.showLoading()

            TaskExecutors.io.execute { deleteSms(adapter, activity, item) }
        }

        /**
         * Collects all stored ids for the contact, or the item's own id when none are stored, and
         * sends them as a JSON string array. For example, ids 7 and 9 become "ids":["7","9"].
         */
        private fun deleteSms(adapter: DeviceSMSListAdapter, activity: DeviceSMSListActivity, item: WatchSMS) {
            // local database
            val idList = activity.smsDao?.getIds(activity.serialNumber, item.telNo)
            // fall back to the item's own id when no ids are stored for the contact
            val ids = if (idList.isNullOrEmpty()) listOf(item._id) else idList

            // server
            val params =
                "{\"Serialnumber\":\"${activity.serialNumber}\",\"ids\":[" +
                        "\"" + ids.convertConnectedString("\",\"") + "\"]}"

            RequestSender.enqueue(
                ZenvafenApi.batchRemoveSmsHistory
                    .api
                    .request(params),
                activity.createActivityProxy(object : ZenvafenApi.ResultCallback<String>() {
                    override fun onError(call: ApiCall?, e: Throwable?) {
                        super.onError(call, e)

                        TaskExecutors.main.execute {
                            activity.dismissLoading()

                            activity.showTipDialog(
                                R.string.zenvafen_server_error,
                                R.string.request_failed
                            )
                        }
                    }

                    override fun isSuccess(res: ZenvafenApi.ApiResponse<String>?): Boolean {
                        // Only a non-null result with code 200 counts as success.
                        return res != null && res.code == 200
                    }

                    override fun onSuccess(
                        call: ApiCall?,
                        res: ZenvafenApi.ApiResponse<String>?
                    ) {
                        if (isSuccess(res)) {
                            // local database
                            TaskExecutors.io.execute {
                                activity.smsDao?.deleteByTelNo(activity.serialNumber, item.telNo)
                            }

                            // ui
                            val pos = adapter.data.indexOf(item)
                            if (pos != -1) {
                                adapter.removeAt(pos)
                            }

                            activity.dismissLoading()
                            activity.showTipDialog(
                                R.string.device_delete_sms_succeed_title,
                                R.string.device_delete_sms_succeed_content,
                                R.string.confirm
                            )
                        } else {
                            onError(call, null)
                        }
                    }
                }))
        }
    }
}
