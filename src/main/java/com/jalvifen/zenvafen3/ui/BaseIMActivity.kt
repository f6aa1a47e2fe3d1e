package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.view.View
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.adjustToSystemTime
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupCmd
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.isYesterday
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Base screen for IM pages: it turns system and friend-request messages into display text, formats
 * message times, and records the IM type passed in the launching intent.
 */
open abstract class BaseIMActivity : BaseActivity() {

    /**
     * Cache of views found by findViewCached, keyed by view id; only non-null results are stored.
     */
    var viewCache8 = mutableMapOf<Int, View?>()
    /**
     * Lets onResume skip its connect-time call on the first resume, because onCreate has already
     * made that call.
     */
    private var firstResume = true
    /**
     * Read once in onCreate from the "__KEY_IM_TYPE" intent extra, defaulting to 0; only this
     * class can change it.
     */
    var imType: Int = 0
        private set

    /**
     * Builds readable text for group system notifications and friend request, reject and agree
     * messages; when no text is produced, it returns the enum constant name of the group cmd or
     * the message type.
     */
    fun getMessageText(msg : BaseTMessage): String {
        var txt = ""
        when (msg.type) {
            TMessageType.GroupSystemNotification -> {
                val _msg  = msg as TGroupChatMessage
                val builder = StringBuilder()
                // The sender's nickname if the user is known to TSessionManager, otherwise the raw
                // sender id.
                val _name = TSessionManager.findImUser(_msg.from)?.NickName?:_msg.from
                val myID = TimSdk.getCurrentUserId()
                var first_id = false
                var size = 0
                // first_id ends up true if any target member is the current user, not just the
                // first one; size is the number of targets.
                _msg.ToMember?.let {
                    val iater = it.iterator()
                    size = it.size
                    var iterated_index = 0
                    var id : String
                    // Joins target nicknames, adding ", " only while iterated_index < size, so
                    // three targets a, b, c give "a, b, c" with no trailing separator.
                    while (iater.hasNext()) {
                        iterated_index++
                        id = iater.next()
                        if (!first_id) {
                            first_id = id == myID
                        }
                        val nid =  TSessionManager.findImUser(id)?.NickName?:id
                        builder.append(nid)
                        if (iterated_index<size) {
                            builder.append(", ")
                        }
                    }
                    val kfstr:String
                    when (_msg.cmd) {
                        GroupCmd.Group_Create -> {
                            //如果是群操作消息 具体显示该消息内容需要判断是否是是邀请好友  还是删除好友
                            if (TSessionManager.getSession(_msg.groupid) as? GroupChat != null) {
                                txt = if (msg.from == myID) {
                                    String.format(getString(R.string.tips_im_you_create_group))
                                } else {
                                    kfstr = getString(R.string.tips_im_create_group)
                                    String.format(kfstr,_name)
                                }
                            }
                        }
                        GroupCmd.Group_Invitation,
                        GroupCmd.Group_Invitation_admin_Agree -> {
                            //如果是群操作消息 具体显示该消息内容需要判断是否是是邀请好友  还是删除好友
                            txt = if (first_id) {
                                // When the current user is among several invitees, the full list
                                // is shown; when the current user is the only invitee, a fixed
                                // string with no arguments is used.
                                if (size > 1) {
                                    kfstr = getString(R.string.label_user_has_invited_other_group_members)
                                    String.format(kfstr, _name, builder.toString())
                                } else {
                                    getString(R.string.label_user_invited_you_to_join_group)
                                }

                            } else {
                                kfstr = getString(R.string.label_user_has_invited_other_group_members)
                                // When the current user is not an invitee, the inviter shows as
                                // the "you" label if the current user sent the message.
                                if (msg.from == myID) {
                                    String.format(kfstr, getString(R.string.label_you), builder.toString())
                                } else {
                                    String.format(kfstr, _name, builder.toString())
                                }
                            }
                        }
                        GroupCmd.Group_Delete_Member -> {
                            // A single removed member who is the current user shows the quit text
                            // with the group name, or an empty name if the session is missing.
                            if (first_id&&size==1){
                                val gc = TSessionManager.getSession(_msg.groupid) as? GroupChat
                                val gcName = gc?.GroupName?:""
                                txt = getString(R.string.label_you_has_quit_group,gcName)
                            } else {
                                kfstr = getString(R.string.label_user_has_kickoff_group_members)
                                txt = String.format(kfstr, builder.toString())
                            }
                        }
                        GroupCmd.Group_Leave -> {
                            // If the current user is among the leaving members, the disbanded text
                            // is shown instead of the list.
                            if (first_id){
                                txt = getString(R.string.label_group_has_been_disbanded_6)
                            } else {
                                kfstr = getString(R.string.label_user_leaved_group)
                                txt = String.format(kfstr, builder.toString())
                            }
                        }
                        else -> {}
                    }
                }
                // Checked outside the toMember block, so dissolution text is produced even when
                // toMember is null.
                if (_msg.cmd == GroupCmd.Group_Dissolution) {
                    val kfstr = getString(R.string.label_user_disbanded_group_has_quit)
                    txt = String.format(kfstr, _name)
                }
            }
            TMessageType.User_Friend_Invitation -> {
                val name_1 = TSessionManager.findImUser(msg.from)?.NickName?:msg.from
                txt = String.format(getString(R.string.tips_who_in_friend_to_me),name_1)
            }
            TMessageType.User_Friend_Reject -> {
                val name_1 = TSessionManager.findImUser(msg.from)?.NickName?:msg.from
                txt = String.format(getString(R.string.tips_add_friend_refuse),name_1)
            }
            TMessageType.User_Friend_Agree -> {
                txt = getString(R.string.tips_add_friend_repeat)
            }
            else -> {}
        }
        // An empty txt means no case above matched or a lookup failed.
        if (txt.isNotEmpty()) return txt
        val cmd = if (msg.type == TMessageType.GroupSystemNotification && (msg as TGroupChatMessage).cmd != null) {
            (msg as TGroupChatMessage).cmd!!
        } else {
            msg.type
        }
        return cmd.name
    }

    /**
     * Returns "now", a today or yesterday label with a time, or a date whose detail depends on
     * whether the message falls in the current year.
     */
    open fun formatMessageTime(date: Date): String {
        val rightNow = Calendar.getInstance()
        // "Now" is the adjusted device time, so comparisons use the same clock base as the
        // adjusted time.
        rightNow.time = Date().adjustToSystemTime()
        val msgTime = Calendar.getInstance()
        msgTime.time = date

        // Today means same day-of-year and same year; comparing both avoids matching the same
        // calendar day in another year.
        val sameDayOfYear = rightNow.get(Calendar.DAY_OF_YEAR) == msgTime.get(Calendar.DAY_OF_YEAR)
        val sameYear = rightNow.get(Calendar.YEAR) == msgTime.get(Calendar.YEAR)
        val isToday = sameDayOfYear && sameYear

        // Within 3 minutes, which is 180000 ms; a message time ahead of now gives a negative
        // difference and also passes.
        val minAgo = rightNow.time.time - date.time <= 1000 * 60 * 3
        if (isToday && minAgo) {
            return getString(R.string.text_now)
        }
        val isYesterday = date.isYesterday()

        // Only the "zh" language code picks the Chinese-style patterns; every other language uses
        // the English-style month patterns.
        val dateFormat = thisActivity!!.getLanguageCompat().lowercase()
        val dformat = if (dateFormat == "zh") {
            if (isToday || isYesterday) {
                "a hh:mm"
            } else if (sameYear) {
                "MM月dd日 a hh:mm"
            } else {
                "yyyy年MM月dd日 a hh:mm"
            }
        } else {
            if (isToday || isYesterday) {
                "a hh:mm"
            } else if (sameYear) {
                "MMM d, hh:mm a"
            } else {
                "MMM d, yyyy hh:mm a"
            }
        }
        val sdf = SimpleDateFormat(dformat, thisActivity!!.getLocaleCompat())
        val txt = try {
            // Case-insensitively rewrites spaced "A. M." and "P. M." markers to "AM" and "PM". For
            // messages in the midnight hour, it also replaces "00:" with "12:".
            var formatted = sdf.format(date).replace("A. M.", "AM", true).replace("P. M.", "PM", true).let {
                if (msgTime.get(Calendar.HOUR_OF_DAY) == 0) {
                    it.replace("00:", "12:")
                } else it
            }
            // Today and yesterday patterns contain only the time, so a localized day label is put
            // in front.
            if (isToday || isYesterday) {
                formatted = "${getString(if (isYesterday) R.string.label_yesterday else R.string.label_today)} $formatted"
            }
            formatted
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
        return txt
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // imType is set before super.onCreate, so it is already available to code that runs during
        // base creation.
        imType = intent.getIntExtra("__KEY_IM_TYPE", 0)
        // The same call happens on every later resume, so each time the screen is entered it runs
        // exactly once.
        AutoLoginTimTask.lastConnectTime = 200
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        if (firstResume) {
            firstResume = false
        } else AutoLoginTimTask.lastConnectTime = 200
        super.onResume()
    }
    /**
     * Checks the cache first, then falls back to findViewById. Missing views are not cached, so
     * they are looked up again on the next call.
     */
    override fun findViewCached(id: Int): View? {
        viewCache8.run {
            var view = get(id)
            if (view == null) {
                view = findViewById(id)
                view?.let {
                    put(id, view)
                }
            }
            return view
        }
    }
    /**
     * IM screens always ask for the tips bar.
     */
    override fun needShowMqttStatus() = true

}
