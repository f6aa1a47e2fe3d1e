/*
 * Shows the settings screen for one group chat as two tabs: a member list and a list of group
 * actions, namely setting the background, clearing the history, renaming, and leaving or
 * dissolving the group. Startup reads the group id and creator id from the intent and looks up the
 * GroupChat in the session cache. If it is not cached, startup syncs sessions and then asks the
 * server, and only after that does it call loadMembers, which fills both adapters. The activity
 * registers as a GroupChatListener, so later group updates replace groupChat and rebuild the lists
 * after a 200 ms debounce. isOwner is recomputed on every load and decides which rows, buttons and
 * colours appear, and whether leaving or dissolving is requested.
 */
package com.jalvifen.zenvafen3.ui

import com.bumptech.glide.request.transition.Transition
import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.GroupChatListener
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupMember
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppValues.ColorValues
import com.jalvifen.zenvafen3.config.AppValues.DimenValues
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.addCharacterCounter
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setLeftPadding
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog.DialogCallback
import com.bumptech.glide.request.target.CustomViewTarget

/**
 * Drives both tabs from one groupChat field. Every SDK action here (dissolve, leave, rename,
 * remove member) dereferences that field with !!, so those paths assume a group has already been
 * loaded.
 */
class IMChatSettingsActivity : BaseTabActivity(), GroupChatListener {

    /**
     * Filled from TimSdk.getUserId() at startup. When no user id is available, the screen finishes
     * before any other setup runs.
     */
    private var currentUserId = ""
    private var groupId: String = ""
    private var creatorUserId: String = ""
    /**
     * True when the creator id equals currentUserId. It is first set from the intent extra, then
     * overwritten in loadMembers from groupChat.CreatUserId, so bindings read whichever value was
     * loaded last.
     */
    private var isOwner: Boolean = false

    /**
     * Used only with message what 1, to collapse bursts of group-change callbacks into a single
     * delayed reload.
     */
    private val handler = LifecycleTaskHandler()

    companion object {

        // The extras are read back in loadViewAndDataAfterOnCreate under the same keys "GroupId"
        // and "CreateUserId". An empty group id makes the new screen finish at once.
        fun startEditGroupChat(activity: Activity, groupId: String, createUserId: String) {
            activity.startActivityWith(IMChatSettingsActivity::class.java) {
                putExtra("GroupId", groupId)
                putExtra("CreateUserId", createUserId)
            }
        }

    }

    /**
     * Passes layout id 0, so rows are built in code by onCreateDefViewHolder. Each TabItem binds
     * itself through bindHolder, so the adapter carries no action-specific logic.
     */
    private val funAdapter = object : BaseQuickAdapter<TabItem, BaseViewHolder>(0) {

        override fun convert(helper: BaseViewHolder, item: TabItem) {
            ifAllNotNull(arrayOf(helper, item)) {
                item.bindHolder(helper)
            }
        }

        // Reads leftMargin and selectableBackgroundRes when each holder is created. Both are set
        // before this adapter is attached to its RecyclerView in initPageViews.
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val itemView = TextView(context).apply {
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                layoutParams =
                    RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(context, 68f))
                setHorizontalPadding(leftMargin, leftMargin)
                setTextColor(ContextCompat.getColorStateList(context, R.color.ttHeadingOrBody))
                setBackgroundResource(selectableBackgroundRes)
            }
            return BaseViewHolder(itemView)
        }

    }

    /**
     * item.type is a string resource id that serves both as the row label and as the key that
     * onTabItemClick switches on.
     */
    private fun bindTabItem(item: TabItem, holder: BaseViewHolder) {
        val textView = holder.itemView as TextView
        textView.text = getString(item.type)
        textView.setTypefaceFromPath()
        textView.textSize = 18f
        textView.setOnClickListener { v ->
            this@IMChatSettingsActivity.onTabItemClick(item, v, this@IMChatSettingsActivity)
        }
    }

    private fun onTabItemClick(funData: TabItem, view: View, activity: IMChatSettingsActivity) {
        // When tryLock on the clicked view reports true, the click is dropped and no dialog or
        // screen is opened.
        if (view.tryLock()) return

        when (funData.type) {
            R.string.chat_set_background -> {
                IMChatBackgroundSettingsActivity.startSetChatBackground(activity.thisActivity, activity.groupId)
            }
            R.string.chat_clear_msg -> {
                activity.showSimpleTwoButtonsDialog(
                    R.string.chat_clear_title,
                    R.string.chat_clear_txt,
                    R.string.Action_Cancel,
                    R.string.Action_OK,
                    object : DialogCallback() {
                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            //清除聊天记录
                            activity.showProgressBar()
                            // The completion lambda runs whatever the outcome. Its work is handed
                            // to Schedulers.execute, which resets the cached session and
                            // broadcasts the clear.
                            TimSdk.clearSessionAllMessages(activity.groupId, true, false,  true, true) {
                                Schedulers.execute {
                                    //回调此回调不管成功失败，showProgressBar直接dismiss
                                    activity.dismissLoading()
                                    //将该会话的未读消息数量归零
                                    val session = TSessionManager.getSession(activity.groupId)
                                    // Both assignments are null-safe. When no cached session
                                    // exists for the group id, only the broadcast below is sent.
                                    session?.latestNewMessage = null
                                    session?.unReadCount = 0L
                                    // 发送广播通知会话消息已清空
                                    Intent("com.jalvifen.zenvafen3.ACTION_CLEAR_SESSION_ALL_MSG").also {
                                        // Receivers of the clear-session action find the affected
                                        // conversation under the extra key "Key_ConversationId".
                                        it.putExtra("Key_ConversationId", activity.groupId)
                                        activity.sendBroadcast(it)
                                    }
                                }
                            }
                        }
                    }
                )
            }
            R.string.chat_exit, R.string.chat_dissolve -> {
                // Returns without a dialog while groupChat is still null, because both
                // dissolveChatGroup and leaveChatGroup take it non-null.
                activity.groupChat ?: return
                activity.showSimpleTwoButtonsDialog(
                    R.string.chat_clear_title,
                    if (activity.isOwner) R.string.chat_dismiss_txt else R.string.chat_exit_txt,
                    R.string.Action_Cancel,
                    R.string.Action_OK,
                    object : DialogCallback() {
                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            activity.showProgressBar()
                            // isOwner chooses dissolveChatGroup for the creator and leaveChatGroup
                            // for everyone else. The two result handlers are otherwise identical.
                            if(activity.isOwner) {
                                TimSdk.dissolveChatGroup(activity.groupChat!!, activity.createActivityProxy(object : RequestCallback<Any?>() {
                                    override fun onResultOnUiThread(errorCode: Int, dataObj: Any?) {
                                        activity.dismissLoading()
                                        // Error codes 10000 and 30004 both take the success
                                        // branch. Any other code, for example 500, shows
                                        // chat_remove_err_txt and leaves this screen open.
                                        if (errorCode != ResponseCode.Result_OK && errorCode != ResponseCode.Result_ChatGroup_Not_Exist) {
                                            activity.showSimpleDialog(-1, R.string.chat_remove_err_txt)
                                        } else {
                                            activity.showSimpleDialog(-1, R.string.chat_removed_txt, 0,
                                                    object : DialogCallback() {
                                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                            super.onCloseClick(dialog)
                                                            // Fires only when the success dialog closes. With
                                                            // CLEAR_TOP and SINGLE_TOP, an existing
                                                            // conversation-list instance in the task is reused,
                                                            // and everything above it, this screen included, is
                                                            // removed.
                                                            activity.startActivityWith(IMConversationListActivity::class.java) {
                                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                            }
                                                        }
                                                    }
                                            )
                                        }
                                    }
                                }))
                            }else{
                                // Leaving mirrors the dissolve branch, including treating 10000
                                // and 30004 as success.
                                TimSdk.leaveChatGroup(activity.groupChat!!, activity.createActivityProxy(object : RequestCallback<Any?>() {
                                    override fun onResultOnUiThread(errorCode: Int, dataObj: Any?) {
                                        activity.dismissLoading()
                                        if (errorCode != ResponseCode.Result_OK && errorCode != ResponseCode.Result_ChatGroup_Not_Exist) {
                                            activity.showSimpleDialog(-1, R.string.chat_remove_err_txt)
                                        } else {
                                            activity.showSimpleDialog(-1, R.string.chat_removed_txt, 0,
                                                    object : DialogCallback() {
                                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                            super.onCloseClick(dialog)
                                                            activity.startActivityWith(IMConversationListActivity::class.java) {
                                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                                            }
                                                        }
                                                    }
                                            )
                                        }
                                    }
                                }))
                            }
                        }
                    }
                )
            }
            R.string.chat_change_group_name -> {
                // Built with -1 for both title and message, so only the input field and the Cancel
                // and Save buttons show. Save starts disabled until the text watcher sees
                // non-blank input.
                val dialog = ZenvafenStyleDialog.createDialog(activity.thisActivity, -1 , -1)
                dialog.setButtonTexts(R.string.Action_Cancel, rightBtn = R.string.Action_Save)
                dialog.hidePopLineAndTitle()
                dialog.showInput()
                dialog.setButtonsTopMargin(ZenvafenStyleDialog.Helper.messageMarginPx)
                dialog.disableButton()
                dialog.getInputView()?.let { editText ->
                    editText.run {
                        setLines(1)
                        setSingleLine()
                        this.maxLines = 1
                        setHint(R.string.chat_group_name_hint)
                        val padding = DisplayUtils.dpToPx(activity.thisActivity, 21f)
                        this.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        clearFocus()
                        // Sets the character counter to 20 and reuses the same 21dp padding that
                        // is applied to the left edge of the field.
                        addCharacterCounter(20, 16f, ColorValues.counterColor, ColorValues.counterLimitColor, padding)
                        setLeftPadding(padding)
                        addTextWatcher(object : TextWatcherAdapter() {
                            override fun afterTextChanged(textView: TextView, editable: Editable?) {
                                // Trims before testing, so "   " keeps Save disabled while " Team
                                // " enables it.
                                if (editable?.trim().isNullOrEmpty()) dialog.disableButton() else dialog.enableButton()
                            }
                        })
                    }
                }
                dialog.setListener(object : DialogCallback() {

                    override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                        mImmersionBar.keyboardEnable(true, 32)
                        dialog.rootView?.apply {
                            this.setVerticalPadding(paddingTop, 0)
                        }
                        // Read once when the immersion bar is set up and captured by the keyboard
                        // listener below, so later keyboard events reuse this value.
                        val navigationBarHeight = ImmersionBar.getNavigationBarHeight(activity.thisActivity)
                        // 键盘弹出时上移对话框，避免被键盘遮挡
                        mImmersionBar.setOnKeyboardListener { isPopup, keyboardHeight ->
                            if (isPopup) {
                                dialog.getDialogLayout()?.let { layout ->
                                    layout.post {
                                        val screenHeight =
                                            DisplayUtils.getScreenHeightMetrics(layout.context, true)
                                        val navBarHeight =
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                                                0
                                            } else {
                                                navigationBarHeight
                                            }
                                        // Example: screen 2400, keyboard 900, nav bar 120 and
                                        // layout bottom 1500 give 2400 - 900 - 120 - 1500 = -120,
                                        // so the dialog is shifted up 120 px. A zero or positive
                                        // result leaves it where it is.
                                        val spaceFromBottom =
                                            screenHeight - keyboardHeight - navBarHeight - layout.bottom
                                        if (spaceFromBottom < 0) layout.translationY =
                                            spaceFromBottom.toFloat()
                                    }
                                }
                            } else {
                                // When the keyboard closes, any shift applied while it was open is
                                // undone.
                                dialog.getDialogLayout()?.translationY = 0f
                            }
                        }
                    }

                    override fun onRightClick(editDialog: ZenvafenStyleDialog?) {
                        super.onRightClick(editDialog)
                        activity.showProgressBar()
                        // Sends the trimmed input as the new name. The result goes to
                        // RemoveMemberCallback, which on code 10000 finishes this activity once
                        // its dialog is closed.
                        TimSdk.updateChatGroup(activity.groupChat!!, editDialog!!.getInputText().trim().toString(), false, activity.createActivityProxy(RemoveMemberCallback(activity)))
                    }

                })
                dialog.showWithTag()
            }
        }
    }

    /**
     * Resource id of the theme's selectableItemBackground, resolved at startup and used for the
     * action rows and the add-member header.
     */
    private var selectableBackgroundRes: Int = 0

    /**
     * Null until it is resolved from the session cache, a sync or the server. It is replaced by
     * each debounced group-change callback.
     */
    private var groupChat: GroupChat? = null
    /**
     * Binds members with the creator shown first, as arranged by loadMembers. The right-hand
     * button shows an admin badge for the creator and a remove button on every other row.
     */
    val groupMemberAdapter: BaseQuickAdapter<GroupMember, BaseViewHolder> =
        object : BaseQuickAdapter<GroupMember, BaseViewHolder>(R.layout.item_group_member) {
            override fun convert(helper: BaseViewHolder, item: GroupMember) {
                ifAllNotNull(arrayOf(helper, item)) {
                    bindAvatar(
                        item.uinfo,
                        helper.getView(R.id.mSiv_Avatar),
                        item.UserId
                    )
                    // Uses the group nickname when it is set and otherwise falls back to
                    // ImUser.CREATOR.getDefaultNickName with the user id and profile nickname.
                    helper.getView<TextView>(R.id.mTvName).text =
                        if (item.GroupNickName.isNullOrEmpty()) ImUser.CREATOR.getDefaultNickName(
                            item.UserId,
                            item.uinfo?.NickName
                        ) else item.GroupNickName
                    //管理员标识/删除成员
                    helper.getView<SuperTextView>(R.id.mBt_RemoveMember).let { st ->
                        if (creatorUserId == item.UserId) {
                            // The creator's row gets a disabled "admin" pill. It is coloured
                            // red-pink when the viewer is the owner and grey otherwise.
                            st.visibility = View.VISIBLE
                            st.setText(R.string.admin)
                            st.setTextColor(Color.WHITE)
                            val gradientDrawable = GradientDrawable().apply {
                                shape = GradientDrawable.RECTANGLE
                                setColor(if(isOwner) 0xFFF70B4E.toInt() else 0xFFA6B5BD.toInt())
                                // The pill is 24dp tall, with side padding of a third of that and
                                // a corner radius of half of it. At 3x density that is 72 px, 24
                                // px padding and a 36 px radius, which makes the ends fully round.
                                val size = DisplayUtils.dpToPx(context, 24f)
                                st.setPaddingCompat(size / 3, 0, size / 3, 0)
                                setSize(-1, size)
                                cornerRadius = size / 2f
                            }
                            st.setBackgroundCompat(gradientDrawable)
                            st.isEnabled = false
                        } else {
                            // Clears the padding and text left from a creator row, since holders
                            // are recycled between both kinds of row.
                            st.setPaddingCompat(0, 0, 0, 0)
                            st.isEnabled = isOwner
                            st.text = ""
                            // Non-owners get the disabled drawables, and the button is also
                            // disabled and INVISIBLE, which keeps its space in the row layout.
                            val removeMemDrawable = ContextCompat.getDrawable(context, if(isOwner) R.drawable.ic_remove_mem else R.drawable.ic_remove_mem_disable)!!
                            val removeMemPressDrawable = ContextCompat.getDrawable(context, if(isOwner) R.drawable.ic_remove_mem_pressed else R.drawable.ic_remove_mem_pressed_disable)!!
                            st.setBackgroundCompat(BitmapUtils.buildStateDrawable(removeMemDrawable, removeMemPressDrawable))
                            if(isOwner) st.visibility = View.VISIBLE
                            else st.visibility = View.INVISIBLE
                            // The listener is attached on every row, but for non-owners the button
                            // is disabled and invisible.
                            st.setOnClickListener {
                                onMemberRemoveClick(this@IMChatSettingsActivity, item, it)
                            }
                        }
                    }
                }
            }

            // Adjusts the inflated item_group_member views once per holder, rather than on every
            // bind.
            override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                return super.onCreateDefViewHolder(parent, viewType).apply {
                    getView<TextView>(R.id.mTvName).apply {
                        // Names wrap to at most two lines and end with an ellipsis when longer.
                        setLines(2)
                        ellipsize = TextUtils.TruncateAt.END
                        setTypefaceFromPath()
                    }
                    (getView<View>(R.id.mSiv_Avatar).layoutParams as ViewGroup.MarginLayoutParams).apply {
                        setLeftMarginCompat(this@IMChatSettingsActivity.leftMargin)
                        // also assigns the same 13dp value to bottomMargin, so the avatar gets
                        // equal space above and below.
                        topMargin = DisplayUtils.dpToPx(context, 13f).also { bottomMargin = it }
                    }
                    (getView<View>(R.id.mBt_RemoveMember).layoutParams as ViewGroup.MarginLayoutParams)
                        .setRightMarginCompat(this@IMChatSettingsActivity.leftMargin)
                }
            }
        }
    private var leftMargin = 0 //取ViewPager父布局的LeftMargin作统一Padding

    /**
     * When the group appears in a loaded list, any pending reload is cancelled and a new one is
     * posted 200 ms later. If the id matches more than once, only the last match is kept.
     */
    override fun onGroupChatsLoaded(groupChatList: List<GroupChat>) {
        groupChatList.forEach { if (it._id == groupId) {
            handler.removeMessages(1)
            handler.sendTaskIfAlive(1, 200L, this) {
                groupChat = it
                loadMembers()
            }
        } }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.apply { setText(R.string.chat_profile) }
    }

    /**
     * Same debounce as onGroupChatsLoaded: a burst of changes within 200 ms leads to one
     * assignment and one loadMembers call.
     */
    override fun onGroupChatChanged(groupChat: GroupChat) {
        if (groupChat._id == groupId) {
            handler.removeMessages(1)
            handler.sendTaskIfAlive(1, 200L, this) {
                this.groupChat = groupChat
                loadMembers()
            }
        }
    }

    override fun loadViewAndDataAfterOnCreate(mSavedInstanceState: Bundle?) {
        // Finishing and returning here skips all later setup, including registering the group
        // listener.
        currentUserId = if (TimSdk.getUserId().isNullOrEmpty()) { finish(); return } else TimSdk.getUserId()!!
        val intent = intent
        // This creator id is provisional. loadMembers replaces it with groupChat.CreatUserId once
        // the group is known.
        creatorUserId = intent.extras?.getString("CreateUserId", "") ?: ""
        isOwner = creatorUserId == currentUserId
        groupId = intent.extras?.getString("GroupId", "") ?: ""
        if (groupId.isEmpty()) { finish(); return }
        // as? yields null when the cached session is missing or is not a GroupChat, which sends
        // startup down the sync path below.
        groupChat = TSessionManager.getSession(groupId) as? GroupChat
        // Resolved before the base setup call, so row holders created afterwards can use it as
        // their background.
        selectableBackgroundRes = TypedValue().apply {
            theme.resolveAttribute(android.R.attr.selectableItemBackground, this, true)
        }.resourceId
        super.loadViewAndDataAfterOnCreate(mSavedInstanceState)
        setupToolbar()
        // Paired with removeChatGroupRefreshListener in onDestroy.
        TimSdk.addChatGroupRefreshListener(this)
        // Uses the cached group when there is one. Otherwise it syncs sessions and checks the
        // cache again, and only if the group is still missing does it ask the server. When the
        // server returns null data, only the loading indicator is dismissed and both lists stay
        // empty.
        if (groupChat != null) {
            loadMembers()
        } else {
            showProgressBar()
            TSessionManager.syncData(true, 0,  true) {
                groupChat = TSessionManager.getSession(groupId) as? GroupChat
                if(groupChat == null) {
                    TimSdk.getChatGroupInfo(groupId, createActivityProxy(object : RequestCallback<GroupChat?>() {
                        override fun onResultOnUiThread(errorCode: Int, data: GroupChat?) {
                            super.onResultOnUiThread(errorCode, data)
                            dismissLoading()
                            data?.run {
                                groupChat = this
                                loadMembers()
                            }
                        }
                    }))
                }else {
                    Schedulers.execute {
                        dismissLoading()
                        loadMembers()
                    }
                }
            }
        }
        // The first title belongs to the member tab and the second to the action tab, matching the
        // adapters set on recyclerViews[0] and recyclerViews[1].
        getString(R.string.text_im_contacts).apply {
            val build = getString(R.string.text_im_others)
            setTabTitles(this, build)
        }
    }

    private fun loadMembers() {
        // The action list is built only on the first load. Later loads refresh members only, so
        // the rows reflect isOwner as it was at that first call.
        if (funAdapter.itemCount == 0) {
            val itemDatas = arrayListOf(
                object : TabItem(R.string.chat_set_background, 0, 0) {
                    override fun bindHolder(holder: BaseViewHolder) = bindTabItem(this, holder)
                }, object : TabItem(R.string.chat_clear_msg, 0, 0) {
                    override fun bindHolder(holder: BaseViewHolder) = bindTabItem(this, holder)
                }, object : TabItem(if(isOwner) R.string.chat_dissolve else R.string.chat_exit, 0, 0) {
                    override fun bindHolder(holder: BaseViewHolder) {
                        bindTabItem(this, holder)
                        (holder.itemView as TextView).setTextColor(
                            ContextCompat.getColorStateList(
                                thisActivity,
                                R.color.red
                            )
                        )
                    }
                }).apply {
                // Inserting at index 2 puts rename before dissolve. Owners get [background, clear,
                // rename, dissolve] and others get [background, clear, exit].
                if (isOwner) add(2, object : TabItem(R.string.chat_change_group_name, 0, 0) {
                    override fun bindHolder(holder: BaseViewHolder) = bindTabItem(this, holder)
                })
            }
            funAdapter.setList(itemDatas)
        }

        // 群主排在成员列表首位
        groupMemberAdapter.setList(groupChat?.Member?.toMutableList()?.apply {
            // Kept as a named reference because `this` inside iterator().run refers to the
            // iterator, not the list.
            val it = this
            // Safe to dereference because this block runs only when groupChat and its member list
            // are non-null. When either is null, setList receives null.
            creatorUserId = groupChat!!.CreatUserId
            isOwner = currentUserId == creatorUserId
            // Removes the first member whose id matches the creator and puts that member at index
            // 0. For example, [A, B, C] with creator C becomes [C, A, B]. The order is unchanged
            // when the creator is absent.
            iterator().run {
                var find: GroupMember? = null
                while (hasNext()) {
                    val member = next()
                    if (member.UserId == creatorUserId) {
                        remove()
                        find = member
                        break
                    }
                }
                find?.run {
                    it.add(0, this)
                }
            }
        })

    }

    /**
     * Finishes the activity after the result dialog closes, but only when the request succeeded.
     */
    private class RemoveMemberDialogCallback(private val success: Boolean, private val activity: IMChatSettingsActivity): DialogCallback() {
        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
            super.onCloseClick(dialog)
            if (success) activity.finish()
        }
    }

    private class RemoveMemberCallback(private val activity: IMChatSettingsActivity): RequestCallback<Any?>() {
        override fun onResultOnUiThread(errorCode: Int, dataObj: Any?) {
            activity.dismissLoading()
            // Only code 10000 counts as success here, unlike the leave and dissolve handlers,
            // which also accept 30004.
            val success = errorCode == ResponseCode.Result_OK
            activity.showSimpleDialog(if(success) R.string.chat_clear_title else R.string.chat_default_title, if(success) R.string.chat_removed_txt else R.string.chat_remove_err_txt,
                    callback = RemoveMemberDialogCallback(success, activity)
            )
        }
    }

    /**
     * When releaseLock(1000) reports true, the tap is ignored. Otherwise a confirmation dialog is
     * shown before removeGroupMember runs.
     */
    private fun onMemberRemoveClick(activity: IMChatSettingsActivity,  itemNotNull: GroupMember , view: View){
        if (view.releaseLock(1000)) return
        activity.showSimpleTwoButtonsDialog(R.string.chat_clear_title,R.string.edit_chat_set_txt,(R.string.Action_Cancel),R.string.Action_OK,object:DialogCallback(){
            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                activity.removeGroupMember(itemNotNull)
            }
        })
    }

    /**
     * Acts only when the group is loaded, has a member list, still exists and was created by the
     * current user.
     */
    private fun onHeaderClick(view: View) {
        if (groupChat == null || groupChat!!.Member == null || !groupChat!!.isExist || groupChat!!.CreatUserId != currentUserId ) {
            return
        }
        if (view.releaseLock(1000)) return

        startActivityWith(IMContactListActivity::class.java) {
            putExtra(IMContactListActivity.Key_Action, IMContactListActivity.modeJoinGroup)
            putExtra(IMContactListActivity.Key_JoinChatGroupId, groupChat!!._id)
            // Member ids are passed so the contact picker can exclude them. Null ids are dropped
            // by mapNotNull.
            putExtra(IMContactListActivity.Key_ExcludeContacts, groupChat!!.Member!!.mapNotNull { member -> member.UserId }.toTypedArray() )
        }
    }

    override fun initRecyclerViews() {
        super.initRecyclerViews()
        // Copies the pager parent's left margin into leftMargin and then zeroes both side margins,
        // so the lists span the full width and rows apply the inset themselves.
        val pagerParams = findViewById<ViewPager>(R.id.mViewPager).getParentGroup()!!.layoutParams as ViewGroup.MarginLayoutParams
        leftMargin = pagerParams.leftMargin
        pagerParams.setRightMarginCompat(0)
        pagerParams.setLeftMarginCompat(0)
        // The members tab. For owners it gets an add-member header ahead of the member rows.
        recyclerViews[0]!!.let {
            if (isOwner) {
                val headerView = View.inflate(thisActivity, R.layout.item_group_member, null).apply {
                    setHorizontalPadding(leftMargin, leftMargin)
                    val avatarView = findViewById<SuperTextView>(R.id.mSiv_Avatar)
                    (avatarView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                        topMargin = DisplayUtils.dpToPx(thisActivity, 13f).also { bottomMargin = it }
                    }
                    avatarView.setDrawableAsBackground(false)
                    avatarView.setStrokeWidth(0f)
                    val nameView = findViewById<TextView>(R.id.mTvName)
                    // This sits inside the isOwner branch, so the header always receives the
                    // selectable background here.
                    if(isOwner) setBackgroundResource(selectableBackgroundRes)
                    else nameView.isEnabled = false

                    avatarView.setBackgroundResource(R.drawable.bg_member_avatar)
                    nameView.setTypefaceFromPath()
                    nameView.setText(R.string.chat_add_member)
                    setOnClickListener { clickView ->
                        onHeaderClick(clickView)
                    }
                }
                groupMemberAdapter.addHeaderView(headerView) // Add headerView for groupMemberAdapter
            }
            // Divider fills on the member tab are inset by leftMargin. The action tab uses the
            // default of 0 and spans full width.
            it.addItemDecoration(getItemDecoration(leftMargin))
            it.adapter = groupMemberAdapter // Set groupMemberAdapter for recyclerViews[0]
        }
        recyclerViews[1]!!.let {
            it.addItemDecoration(getItemDecoration())
            it.adapter = funAdapter
        }
    }

    /**
     * Tags the view with the avatar uuid it already shows, so rebinding the same member does not
     * start a new image request.
     */
    private fun bindAvatar(user: ImUser?, view: SuperTextView, userId: String?) {
        view.setDrawableAsBackground(true)
        view.setCorner(800f)
        // A member without an avatar uuid gets the default avatar for their id. The tag is cleared
        // so that a later uuid will trigger a load.
        if (user?.User_img_uuid.isNullOrEmpty()) {
            view.setDrawable(ContextCompat.getDrawable(thisActivity, getDefaultAvatarRes(userId)))
            view.setTag(R.id.mTagSuperTextView, null)
        } else {
            val avatarUrl = "${Constant.DownloadFile_Base_URL}${user?.User_img_uuid}"
            // 头像未变化时不重复加载
            if (view.getTag(R.id.mTagSuperTextView) != user?.User_img_uuid) {
                // The tag is cleared before loading and set again only by AvatarTarget after a
                // successful load. A failed load therefore leaves it null, and the next bind
                // retries.
                view.setTag(R.id.mTagSuperTextView, null)
                // Both the error and placeholder images are the default avatar chosen from the
                // user's _id.
                val request = GlideProvider.with(thisActivity).asDrawable().transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .error(getDefaultAvatarRes(user!!._id))
                    .placeholder(getDefaultAvatarRes(user._id))
                    .centerCrop()
                request.loadUrlWithCookies(avatarUrl).into(AvatarTarget(view, user))
            }
        }
    }

    /**
     * Routes every Glide outcome to setDrawable on the SuperTextView. The error and placeholder
     * callbacks show the drawable they are given, and only a loaded image records the uuid tag.
     */
    private class AvatarTarget(private val superTextView: SuperTextView, private val user: ImUser?): CustomViewTarget<SuperTextView, Drawable>(superTextView) {
        override fun onLoadFailed(errorDrawable: Drawable?) {
            superTextView.setDrawable(errorDrawable)
        }

        override fun onResourceCleared(placeholder: Drawable?) {
            superTextView.setDrawable(placeholder)
        }

        override fun onResourceLoading(placeholder: Drawable?) {
            superTextView.setDrawable(placeholder)
        }

        /**
         * Records the uuid only here, after the image has actually arrived, so bindAvatar skips
         * reloading it next time.
         */
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            superTextView.run {
                setDrawable(resource)
                setTag(R.id.mTagSuperTextView, user?.User_img_uuid)
            }
        }
    }

    /**
     * Adds vertical gaps between rows and fills them with a flat grey, acting as dividers. The gap
     * size comes from DimenValues.shadowOffset.
     */
    private fun getItemDecoration(leftMargin: Int = 0): RecyclerView.ItemDecoration =
            object : RecyclerView.ItemDecoration() {

                private val paint: Paint = Paint().apply {
                    isAntiAlias = true
                    color = 0xFFC0CBD1.toInt()
                }
                private var spacing: Int = DimenValues.shadowOffset

                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    // The adapter position is compared with state.itemCount, the number of items
                    // in the adapter. With spacing 8, position 0 gets 12 above and 8 below, the
                    // last item gets 12 below, and every other row gets 8 below.
                    val childLayoutPosition = parent.getChildAdapterPosition(view)
                    val itemCount = state.itemCount
                    when (childLayoutPosition) {
                        0 -> {
                            outRect.set(0, (1.5 * spacing).toInt(), 0, spacing)
                        }
                        itemCount - 1 -> {
                            outRect.set(0, 0, 0, (1.5 * spacing).toInt())
                        }
                        else -> {
                            outRect.set(0, 0, 0, spacing)
                        }
                    }
                }

                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    super.onDraw(c, parent, state)
                    // Fills the gap under each attached child, using 1.5 times the spacing under
                    // the last one, and also fills 1.5 times the spacing above the first. Each
                    // fill spans from leftMargin plus the child's padding to the same inset on the
                    // right.
                    val childCount = parent.childCount
                    for (index in 0 until childCount) {
                        val child: View = parent.getChildAt(index)
                        val top = child.bottom.toFloat()
                        val bottom: Float = top + spacing * (if (index == childCount - 1) 1.5f else 1f)
                        val left: Int = leftMargin + child.paddingLeft
                        val right = child.width - leftMargin - child.paddingRight
                        c.drawRect(left.toFloat(), top, right.toFloat(), bottom, paint)
                        if (index == 0) {
                            c.drawRect(left.toFloat(), child.top - 1.5f * spacing, right.toFloat(), child.top.toFloat(), paint)
                        }
                    }
                }

                override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    super.onDrawOver(c, parent, state)
                }

            }

    //移除成员
    private fun removeGroupMember(member: GroupMember) {
        showProgressBar()
        // On code 10000 only the local row is removed, found by indexOf. Any other code leaves the
        // list unchanged and shows the error dialog.
        TimSdk.removeChatGroupMember(groupChat!!, member.UserId, createActivityProxy(object: RequestCallback<Any?>(){
            override fun onResultOnUiThread(errorCode: Int, dataObj: Any?) {
                dismissLoading()
                if (errorCode == ResponseCode.Result_OK) {
                    groupMemberAdapter.data.indexOf(member).also {
                        // indexOf returns -1 when the member is no longer in the adapter data, for
                        // example after a reload during the request, and then nothing is removed.
                        if (it != -1) {
                            groupMemberAdapter.removeAt(it)
                        }
                    }
                }else{
                    showSimpleDialog(R.string.chat_default_title, R.string.chat_remove_err_txt)
                }
            }
        }))
    }

    override fun onDestroy() {
        // Dropping pending what-1 tasks first ensures that no debounced reload runs against this
        // screen after it is destroyed.
        handler.removeCallbacksAndMessages(null)
        TimSdk.removeChatGroupRefreshListener(this@IMChatSettingsActivity)
        super.onDestroy()
    }

    override fun setupToolbarExtras() {
        // Applies the toolbar styling through the base class's immersionBar, if one exists, using
        // ColorValues.darkGray.
        immersionBar?.let {
            it.statusBarDarkFont(true)
                .navigationBarColorInt(ColorValues.darkGray)
        }
    }

}
