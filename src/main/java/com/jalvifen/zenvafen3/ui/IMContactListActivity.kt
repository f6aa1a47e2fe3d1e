/*
 * Lists the user's chat sessions and turns a tap or the confirm button into an action chosen by
 * the intent's mode: opening a chat, forwarding one message, creating a group, inviting friends
 * into an existing group, choosing who may see a post, or opening a friend's post list. Startup
 * first checks the logged-in user and the intent extras, then builds the toolbar and list,
 * registers as a TimSdk listener, and syncs sessions through TSessionManager. Rows are loaded
 * through the handler by loadSessionList. The selection lives both in the adapter and in
 * selectedIds, so the two must always change together. Forwarding records the sent message ids and
 * counts their updates in onMessageUpdated, and a delayed handler task decides the outcome.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.MessageCallback
import com.zenvafen.timsdk.ImUserListener
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.TChatMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.ui.adapters.TSessionAdapter
import com.jalvifen.zenvafen3.utils.*
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton

class IMContactListActivity : BaseIMActivity(), MessageCallback, ImUserListener{
    /**
     * Read from the Key_Action extra. It picks the title, which views are shown, what a row tap
     * does and what the confirm button does.
     */
    private var mode: Int = modeDefault
    /**
     * Ids left out of the list. In join-group mode their count also counts toward the 30-member
     * limit.
     */
    private var excludeContacts: Array<String>? = null
    /**
     * Required in forward mode, where the activity finishes if it is missing. forwardMessages
     * casts it to TChatMessage.
     */
    private var forwardMessage:BaseTMessage?=null
    /**
     * Runs the forward result check (what msgCheckForward) and the delayed list load (what 1).
     * onDestroy clears both.
     */
    private val handler: LifecycleTaskHandler = LifecycleTaskHandler()
    /**
     * Counts updates that reach state 2 for ids in forwardMessageIds. It is reset at the start of
     * each forward round.
     */
    private var forwardSuccessCount: Int = 0
    private var forwardProcessedCount: Int = 0
    /**
     * Used only in join-group mode. The activity finishes if the extra is empty.
     */
    private var groupId: String = ""
    /**
     * Holds the value returned by TSessionManager.startFullSync. onDestroy clears its implicit
     * references.
     */
    private var cancelTask: (()->Unit)? =null
    /**
     * Set only when the SDK user id contains the current login name. If it stays empty, the
     * activity finishes before any view is set.
     */
    private var ownerName: String = ""
    private val adapter: TSessionAdapter = TSessionAdapter(this)
    /**
     * Wraps the next button. Its busy flag blocks a second forward while one is pending. It is
     * created in loadViewAndDataAfterOnCreate, so the !! uses depend on that having run.
     */
    private var buttonHelper: ActionThrottle? = null
    /**
     * Non-null while the create-group loading hint is showing, which stops a second copy from
     * stacking. The close callback resets it.
     */
    private var loadingDialog: ZenvafenStyleDialog? = null
    /**
     * Ids of the messages sent in the current forward round. onMessageUpdated ignores any other
     * message.
     */
    private val forwardMessageIds: MutableSet<String> = mutableSetOf()
    /**
     * Insertion-ordered ids of the selected sessions. In select-accessible mode it may hold
     * adapter.allFriendsSessionId as the "all friends" entry.
     */
    private val selectedIds: MutableSet<String> = LinkedHashSet()

    /**
     * Needs fewer than 30 selected sessions; for example, 30 selected shows the warning and sends
     * nothing. A null or empty name falls back to the default group name. Only result code 10000
     * counts as success, and closing the success dialog finishes the activity.
     */
    private fun createGroup(name: String?) {
        if(adapter.selectedSessions.size>=30){
            showSimpleDialog(R.string.dialog_title_warn, R.string.too_many_members_desc)
            return
        }
        showProgressBar()
        val group_name:String = if(name.isNullOrEmpty()) this.getString(R.string.default_group_chat) else name
        val key = group_name
        TimSdk.createChatGroup(key, adapter.selectedSessions.mapNotNull{ friendItem->
          friendItem.id
        }, object : RequestCallback<Any>(){
            override fun onResultOnUiThread(code: Int, msg: Any?) {
                dismissLoading()
                if(code==ResponseCode.Result_OK){
                    showSimpleDialog(-1, R.string.group_chat_created_desc, 0, object: ZenvafenStyleDialog.DialogCallback(){
                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                            super.onCloseClick(dialog)
                            finish()
                        }
                    })
                }else{
                    showSimpleDialog(R.string.dialog_title_warn, R.string.group_chat_create_error_desc)
                }
            }
        })
    }

    /**
     * The busy check returns at once while a round is still pending. Each selected session gets
     * its own forward, with sessionType 1 treated as a group. A session whose forward returns null
     * adds no id, so it can never count as a success. The result check is scheduled after all
     * sends have been issued.
     */
    private fun forwardMessages(){
        if(buttonHelper!!.busy) {
            return
        }

        // The counters are reset here so that a retry from the failure dialog starts again from
        // zero.
        forwardSuccessCount = 0
        forwardProcessedCount = 0
        buttonHelper!!.busy = true
        forwardMessageIds.clear()
        showProgressBar()
        for(item in adapter.selectedSessions){
            val msg = TimSdk.forwardTMessage(forwardMessage as TChatMessage, item.id, item.type==1, forwardMessage!!.localFilePath)
            msg?.let {
                forwardMessageIds.add(it.msgId)
            }
        }
        scheduleForwardResultCheck()
    }

    /**
     * The delay is 100 ms once every selected target has succeeded, and 10 s otherwise.
     * onMessageUpdated removes the pending check and calls this again, so the 10 s window restarts
     * on each update. For example, with 3 targets, the third success schedules the check after 100
     * ms. Any success at all shows the success dialog, which finishes the activity. Zero successes
     * shows a retry dialog that runs forwardMessages again.
     */
    private fun scheduleForwardResultCheck(){
        val delay = if(forwardSuccessCount==adapter.selectedSessions.size) 100L else 10000L
        handler.sendTaskIfAlive( msgCheckForward, delay, this){
            // The busy flag is cleared before any dialog appears, so a retry can pass the guard in
            // forwardMessages.
            buttonHelper!!.busy = false
            dismissLoading()
            if(forwardSuccessCount>0){
                if(forwardSuccessCount==adapter.selectedSessions.size){
                    TimSdkLog.info(msg = "消息已经全部转发给所有对象")
                }else{
                    TimSdkLog.info(msg = "总共有"+adapter.selectedSessions.size+"个对象要转发消息，实际上只发送成功了"+forwardSuccessCount+"个")
                }
                showSimpleDialog(-1, R.string.forward_message_desc, 0, object: ZenvafenStyleDialog.DialogCallback(){
                    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                        // Closing behaves like the right button, so both paths finish the
                        // activity.
                        onRightClick(dialog)
                    }

                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        finish()
                    }
                })
            }else{
                TimSdkLog.error(msg = "消息转发失败!!!")
                showSimpleTwoButtonsDialog(R.string.dialog_title_warn, R.string.forward_message_error_desc, R.string.cancel, R.string.retry,object: ZenvafenStyleDialog.DialogCallback(){
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        forwardMessages()
                    }
                })

            }
        }
    }

    /**
     * The limit counts both the selected and the excluded ids. For example, 25 selected plus 5
     * excluded makes 30, which is rejected.
     */
    private fun addContactsToGroup() {
        if(adapter.selectedSessions.size+(excludeContacts?.size?:0)>=30){
            showSimpleDialog(R.string.dialog_title_warn, R.string.too_many_members_desc)
            return
        }
        showProgressBar()
        //尝试在本地获取要加入的群和所有选择的好友
        var group_chat:GroupChat? = TSessionManager.getSession(groupId) as? GroupChat
        val friendsIds = adapter.selectedSessions.mapNotNull{ friendItem->
            friendItem.id
        }
        val  friendList = ArrayList<Friend>()
        // Sends the invitation. It is run only after group_chat is non-null and friendList holds
        // every selected friend, so the !! relies on that check.
        val addItems = object: Runnable {
            override fun run() {
                TimSdk.inviteFriendsToChatGroup(group_chat!!, friendList, createActivityProxy(object: RequestCallback<Any>(){
                    override fun onResultOnUiThread(code: Int, data: Any?) {
                        dismissLoading()
                        if(code== ResponseCode.Result_OK){
                            showSimpleDialog(-1, R.string.add_to_group_finish_desc, 0, object: ZenvafenStyleDialog.DialogCallback(){
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    super.onCloseClick(dialog)
                                    finish()
                                }
                            })
                       }else{
                            showSimpleDialog(R.string.dialog_title_warn, R.string.join_group_error_desc)
                        }
                    }
                }))

            }
        }
        // Rebuilds friendList from the local friend sessions whose contactId is selected. It
        // clears the list first, so running it again after loadFriends adds no duplicates. It
        // stops early once all selected friends are found.
        val addLocalMember= object: Runnable {
            override fun run() {
                // 重新收集前清空，避免重复添加同一好友
                friendList.clear()
                for(friend in TSessionManager.getFriendSessions()){
                    if(friendsIds.contains(friend.contactId)){
                        friendList.add(friend)
                    }
                    if(friendList.size==friendsIds.size){
                        break
                    }
                }
            }
        }

        addLocalMember.run()
        // When both the group and every friend are found locally, the invitation goes out with no
        // remote load.
        if(group_chat!=null && friendList.size==friendsIds.size){
            addItems.run()
        }else{
            //本地群或好友缺失，尝试远程更新
            var loadCount = 0
            if(group_chat==null){
                IMDaoHelper.shared.loadGroupChat(groupId, needRefresh = true, canNotify = true){
                        group->
                    group_chat=group
                    loadCount++
                    if(group!=null){
                        TSessionManager.updateSession(group)
                    }
                    if(friendList.size==friendsIds.size && group_chat!=null){
                        addItems.run()
                    }else if(loadCount==2||group_chat==null){
                        // The load callback's thread is not assumed here, so the dialog work is
                        // posted through MainThreadExecutor.
                        ThreadPools.mainExecutor.execute(Runnable {
                            dismissLoading()
                            showSimpleDialog(R.string.dialog_title_warn, R.string.join_group_error_desc)
                        })
                    }
                }
            }
            // Friends are reloaded only when some selected friend is missing locally. Refreshed
            // friends are written into TSessionManager before addLocalMember reruns, because that
            // method reads from it.
            if(friendList.size!=friendsIds.size){
                IMDaoHelper.shared.loadFriends(needRefresh = true, canNotify = true,callback =  {
                        friends->
                    friends.forEach {
                        TSessionManager.updateSession(it)
                    }
                    addLocalMember.run()
                    loadCount++
                    if(friendList.size==friendsIds.size && group_chat!=null){
                       addItems.run()
                    }else if(loadCount==2 || friendList.size!=friendsIds.size){
                        ThreadPools.mainExecutor.execute(Runnable {
                            dismissLoading()
                            showSimpleDialog(R.string.dialog_title_warn, R.string.join_group_error_desc)
                        })
                    }
                } )
            }
        }

    }

    private fun openChat(session: TSession){
        IMChatActivity.ChatStarter.startChat(thisActivity, session.id, session.sessionTitle)
    }

    /**
     * Only messages from the current forward round are counted, and state 2 counts as success. The
     * pending check is removed before it is rescheduled, so only one check is ever queued.
     */
    override fun onMessageUpdated(msg: BaseTMessage) {
       if(!forwardMessageIds.contains(msg.msgId)){
           return
       }
        forwardProcessedCount++
        if(msg.state==2){
            forwardSuccessCount++
        }
        handler.removeMessages(msgCheckForward)
        scheduleForwardResultCheck()
    }

    override fun onMessageReceived(msg: BaseTMessage) {
        //不使用
    }

    override  fun onUsersLoaded(users: List<ImUser>, phoneNumbersWhichHasAccount: Set<String>) {
        //不使用
    }

    override fun onUserChanged(user: ImUser) {
        //不使用
    }

    /**
     * Builds the rows from friends that can chat, minus excluded ids. In forward mode it also adds
     * existing groups. In select-accessible mode it puts an "all friends" entry first when the
     * list is not empty. Any exception is printed and swallowed.
     */
    private fun loadSessionList(instance: IMContactListActivity){
        try {
        // It runs delayed through the handler, so it returns early if the activity has already
        // been destroyed.
        if(InnerClassHelper.isActivityDestroyed(instance.thisActivity)){
            return
        }
        val list = mutableListOf<TSession>()
        for(friend in TSessionManager.getFriendSessions()){
            if(excludeContacts?.contains(friend.contactId)==true) continue

            if(friend.canChat()){
                list.add(friend)
            }
        }
        if(mode== modeForward){
            //添加群
            TSessionManager.getGroupChats().forEach {
                if(excludeContacts?.contains(it.id)==true) return@forEach

                if(it.isExist){
                    list.add(it)
                }
            }
        }
        dismissLoading()
        if(instance.mode== modeSelectAccessible && !list.isEmpty()){
            // The entry is a Friend built from adapter.allFriendsSessionId, which the selection
            // logic treats as "everyone".
            list.add(0, Friend(adapter.allFriendsSessionId))
        }
            adapter.setList(list)
            if(instance.mode== modeDefault){
                list.isEmpty()
            }else{
               // Reuses the right-button handler to apply per-mode hints after each load. For
               // example, join-group mode with zero rows shows a dialog that finishes the
               // activity, and a later non-empty load dismisses it.
               onToolbarRightButtonClick(findViewById<ImageView>(R.id.id_ivRight))
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun setCancelTask(task: (() -> Unit)?) {
        cancelTask = task
    }

    fun requestCameraPermissions() {
        // Passes no callbacks. The results come back through onRequestPermissionsResult.
        showPermissionDeniedDialog(thisActivity!!, null, null, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
    fun requestAudioPermissions() {
        showPermissionDeniedDialog(thisActivity!!, null, null, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Sets the title per mode. In default mode it also shows an add icon, built as a state
     * drawable from two images scaled to smallIconSize with their aspect ratio kept.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        // 各种action mode
        when(mode){
            modeSnsPubUser-> titleView?.setText(R.string.new_SNS_Post)
            modeSelectAccessible-> titleView?.setText(R.string.snsSelectAccessible)
            modeForward-> titleView?.setText(R.string.forward_to)
            modeCreateGroup-> titleView?.setText(R.string.select_friend)
            else-> titleView?.setText(R.string.messages)
        }

        if(mode== modeDefault){
            val iconSize = AppContextHolder.DimenValues.smallIconSize
            if(toolbar!=null){
                rightContainer?.visibility= View.VISIBLE
                val img = findViewById<ImageView>(R.id.id_ivRight)
                img.visibility= View.VISIBLE
                // Clearing the minimum size lets the view shrink to the scaled icon.
                img.minimumHeight =0
                img.minimumWidth =0
                val newItemLink = decodeResourceKeepAspect(resources, R.drawable.ic_add, reqWidth = iconSize)
                val newItemOffLink = decodeResourceKeepAspect(resources, R.drawable.ic_add_off, reqWidth = iconSize)
                img.setImageDrawable(buildStateDrawable(BitmapDrawable(resources, newItemLink), BitmapDrawable(resources, newItemOffLink)))
            }
        }


    }

    /**
     * The order matters here. The user check and the intent parsing can finish the activity before
     * setContentView runs. buttonHelper must exist before any click can reach forwardMessages.
     * Listeners are registered before the sync, so message updates are not missed.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        val currentUser = AppConfig.getCurrentUser()
        // The SDK user id must be non-empty and contain the current login name. Otherwise
        // ownerName stays empty.
        if(currentUser!=null && currentUser.isLogined && !TimSdk.getUserId().isNullOrEmpty() && TimSdk.getUserId()!!.contains(currentUser.loginName)){
            ownerName =  TimSdk.getUserId()!!
        }
        if(ownerName.isEmpty()){
            finish()
            return
        }
        intent?.let {
            mode = it.getIntExtra(Key_Action, modeDefault)
            excludeContacts = it.getStringArrayExtra(Key_ExcludeContacts)
            if(mode== modeForward){
                forwardMessage = it.getParcelableExtra(Key_ForwardMessage)
                if(forwardMessage==null){
                    finish()
                    return
                }
            }else if(mode== modeJoinGroup){
                groupId = it.extras?.getString(Key_JoinChatGroupId, "")?:""
                if(groupId.isEmpty()){
                    finish()
                    return
                }
            }
        }
        // Rows can be selected in every mode except default and SNS-publisher mode.
        adapter.setEditMode(mode!= modeDefault && mode!= modeSnsPubUser)
        //单选还是多选
        adapter.setMultiSelect(mode== modeSelectAccessible)

        setContentView(R.layout.action_activity_im_conversation_list)

        findViewById<StatedButton>(R.id.btn_next).setButtonState(R.drawable.shape_round_corner_btn_green)
        findViewById<StatedButton>(R.id.btn_next).isEnabled = false

        buttonHelper = ActionThrottle.from(findViewById<StatedButton>(R.id.btn_next))//防止重复点击

        if(mode== modeSnsPubUser){
           findViewById<View>(R.id.mAdaptiveMultiScreenContainer).visibility= View.GONE
        } else if(mode== modeSelectAccessible) {
            findViewById<View>(R.id.mAdaptiveMultiScreenContainer).visibility= View.GONE
            // Saved state takes priority over the intent extra. An empty list means "all friends",
            // so the "all friends" entry is selected instead, matching what
            // onToolbarLeftButtonClick returns.
            val  selectedFriendIds = savedInstanceState?.getStringArrayList(extraSelectedSnsUsers)?:intent.getStringArrayListExtra(
                extraSelectedSnsUsers)
            selectedFriendIds?.let {
                for(id in it){
                    selectedIds.add(id)
                    adapter.setSessionSelected(Friend(id), true)
                }
                if(it.isEmpty()){
                    val allFriendsId = adapter.allFriendsSessionId
                    selectedIds.add(allFriendsId)
                    adapter.setSessionSelected(Friend(allFriendsId), true)
                }
            }
        }else if(mode== modeDefault){
            findViewById<View>(R.id.mAdaptiveMultiScreenContainer).visibility= View.GONE
        } else if(mode== modeForward || mode== modeCreateGroup || mode== modeJoinGroup) {
            findViewById<View>(R.id.mAdaptiveMultiScreenContainer).visibility= View.VISIBLE

            immersionBar?.statusBarColorInt(-460037)

        }

        setupToolbar()

        findViewById<RecyclerView>(R.id.mRecyclerView).also {
            it.itemAnimator = DefaultItemAnimator()
            it.layoutManager = LinearLayoutManager(thisActivity)
            it.adapter = adapter
            me.everything.android.ui.overscroll.OverScrollDecoratorHelper.setUpOverScroll(it, me.everything.android.ui.overscroll.OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
        }
        findViewById<StatedButton>(R.id.btn_next).setOnClickListener { view -> onConfirmClick(this@IMContactListActivity, view) }
        adapter.setOnItemClickListener { quickAdapter, view, position ->
            onSessionItemClick(this@IMContactListActivity, quickAdapter, view, position)
        }

        TimSdk.addMessageListener(this)
        TimSdk.addImUserRefreshListener(this)

        val instance = this
        val runTask = Runnable { loadSessionList(instance) }
        // Every load goes through what 1, which is removed first, so repeated triggers collapse
        // into one load 100 ms later. When the cache is empty (no friends, and in forward mode no
        // groups either), a progress bar shows and the load waits for a full sync. Otherwise the
        // list loads right away, and a background full sync starts when none is running and the
        // last one is over 30 s old.
        TSessionManager.syncData(needSync = false, version = if(mode== modeForward) -1 else 0, showLog = true, onCacheLoaded = {
            if(TSessionManager.getFriendSessions().isEmpty() && (mode==modeForward && TSessionManager.getGroupChats().isEmpty() ||mode!=modeForward)){
                ThreadPools.mainExecutor.execute(Runnable {
                    showProgressBar()
                })
                setCancelTask(TSessionManager.startFullSync{
                    handler.removeMessages(1)
                    handler.sendRunnableDelayed(1, 100, runTask)
                })
                // Returning here skips the staleness check below, because a full sync has just
                // been started.
                return@syncData
            }else{
                handler.removeMessages(1)
                handler.sendRunnableDelayed(1, 100, runTask)
            }

            if(!TSessionManager.isSyncing() && SystemClock.elapsedRealtime()-TSessionManager.lastSyncTime>30*1000){
                // 6*30*1000 ms is 3 minutes. Only data at least that stale shows the progress bar
                // during the background sync.
                if(SystemClock.elapsedRealtime()-TSessionManager.lastSyncTime>=6*30*1000){
                    //超过3分钟自动显示进度条
                    ThreadPools.mainExecutor.execute(Runnable {
                        showProgressBar()
                    })
                }
                setCancelTask(TSessionManager.startFullSync{
                    handler.removeMessages(1)
                    handler.sendRunnableDelayed(1, 100, runTask)
                })
            }


        })

    }

    /**
     * Pending handler tasks are dropped, so no forward check or list load runs after destruction.
     * Errors while clearing cancelTask's references are ignored.
     */
    override fun onDestroy() {
        adapter.setPaused(true)
        handler.removeCallbacksAndMessages(null)
        TimSdk.removeMessageListener(this)
        TimSdk.removeImUserRefreshListener(this)
        try{
            cancelTask?.let { InnerClassHelper.clearInnerClassInstanceAllImplicitReferences(it)  }
        }catch(e: Exception){
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results are forwarded to IMContactListActivityPermissionsDispatcher.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only select-accessible mode saves its selection, and it is restored in
        // loadViewAndDataAfterOnCreate.
        if(mode== modeSelectAccessible){
            outState.putStringArrayList(extraSelectedSnsUsers, selectedIds.toMutableList() as ArrayList<String>)
        }
    }

    override fun onToolbarLeftButtonClick(leftImageView: View) {
        if(mode== modeSelectAccessible){
            val intent = Intent()
            // When only the "all friends" entry is selected, an empty list is returned. Callers
            // therefore receive "everyone" as an empty list, the same form that startup turns back
            // into this entry.
            if(selectedIds.size==1 && selectedIds.contains(adapter.allFriendsSessionId)){
                selectedIds.clear()
            }
            intent.putStringArrayListExtra(extraSelectedSnsUsers, selectedIds.toMutableList() as ArrayList<String>)
            setResult(Activity.RESULT_OK, intent)
        }
        super.onToolbarLeftButtonClick(leftImageView)
    }
    /**
     * Called both by the toolbar and after each list load. Default mode shows a support dialog.
     * Create-group mode shows a loading hint when there is at most one row and no hint is already
     * showing. Join-group mode manages a "no friends to add" dialog.
     */
    override fun onToolbarRightButtonClick(rightImageView: View) {
        when(mode){
            modeDefault->{
                val dialog = showSimpleDialog(R.string.client_support, R.string.client_support_desc, 0)
                dialog.showTitle()
                dialog.showPopLine()
                dialog.setMessageGravityStart()
                val params = dialog.getMessageView()?.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = ZenvafenStyleDialog.Helper.messageMarginPx
                params.topMargin = 0
            }
            modeCreateGroup->{
                if(adapter.itemCount<=1 && loadingDialog==null){
                    //数据缺失时显示加载提示
                    loadingDialog= showSimpleDialogTips(R.string.dialog_title_warn, R.string.loading_desc, 0, step2Callback = { dialog ->
                        dialog.setListener(object: ZenvafenStyleDialog.DialogCallback(){
                            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                loadingDialog=null
                                super.onCloseClick(dialog)
                            }
                        })
                        var result = false
                        val locale = getLocaleCompat()
                        locale.ifSameLocale(Constant.Locale_ES) {
                            val title = dialog.getTitleView()
                            title.text = "\u00a1" + title.text
                            dialog.showTitle()
                            result = true
                        }
                        result
                    })
                }
            }
            modeJoinGroup->{
               // Looking the dialog up by tag keeps repeated list loads from stacking copies of
               // it. It is dismissed once rows exist.
               val dgl = supportFragmentManager.findFragmentByTag("Dialog_No_Friends_To_Add") as? ZenvafenStyleDialog
               if(adapter.itemCount==0) {
                   if(dgl==null){
                       val dialog = ZenvafenStyleDialog.Helper.createDialog(this, -1,R.string.add_to_group_error)
                       dialog.setRightButtonText(R.string.ok)
                       dialog.setListener(object: ZenvafenStyleDialog.DialogCallback(){
                           override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                               super.onCloseClick(dialog)
                               finish()
                           }
                       })
                       // The dialog is shown only while the activity is still alive, since this
                       // can run from a delayed load.
                       if(!InnerClassHelper.isActivityDestroyed(thisActivity)) {
                           dialog.showWithTag(tag = "Dialog_No_Friends_To_Add")
                       }
                   }
           
               }else{
                   dgl?.dismissAllowingStateLoss()
               }
            }
        }
    }

    /**
     * Mode values are passed in Key_Action. The Key_ strings and extraSelectedSnsUsers are the
     * intent and result extra names.
     */
    companion object {
        val modeDefault: Int = 0
        val modeForward: Int = 1
        val modeCreateGroup: Int = 2
        val modeJoinGroup: Int = 3
        val modeSelectAccessible: Int = 4
        val modeSnsPubUser: Int = 5
        val extraSelectedSnsUsers = "Data_Key_Selected_SNS_Accessible_Users"
        val Key_Action = "Key_Action"
        val Key_ExcludeContacts = "Key_ExcludeContacts"
        val Key_ForwardMessage= "Key_ForwardMessage"
        /**
         * The handler message code for the forward result check. It is kept apart from code 1,
         * which the list loads use.
         */
        private val msgCheckForward = 202
        val Key_JoinChatGroupId = "Key_JoinChatGroupId"

        /**
         * Dispatches confirm by mode. Create-group mode opens a name dialog with a single-line
         * input, and OK stays disabled until the trimmed text is non-empty. The trimmed name is
         * passed to createGroup.
         */
        private fun onConfirmClick(instance: IMContactListActivity,view: View) {
            when(instance.mode){
                modeForward-> instance.forwardMessages()
                modeCreateGroup->{
                     val dialog = ZenvafenStyleDialog.Helper.createDialog(instance.thisActivity, -1, -1)
                     dialog.setButtonTexts(R.string.cancel, rightBtn = R.string.ok)
                     dialog.showInput()
                     dialog.showInput()
                     dialog.setContentBottomMargin(ZenvafenStyleDialog.Helper.messageMarginPx)
                     dialog.disableButton()
                     val input = dialog.getInputView()
                     if(input!=null){
                         input.setLines(1)
                         input.setSingleLine()
                         input.maxLines = 1
                         input.setHint(R.string.group_name_desc)
                         input.gravity = Gravity.CENTER_VERTICAL or Gravity.START
                         input.clearFocus()
                         val paddingPx = DisplayUtils.dpToPx(instance.thisActivity,21f)
                         input.addCharacterCounter(20, 16.22f, AppContextHolder.ColorValues.disabledColor, AppContextHolder.ColorValues.hintColor, paddingPx)
                         input.setLeftPadding(paddingPx)
                         input.addTextWatcher(object : TextWatcherAdapter() {
                             override fun afterTextChanged(textView: TextView, editable: Editable?) {
                                 // Text made only of whitespace counts as empty, so it keeps OK
                                 // disabled.
                                 if(editable?.trim().isNullOrEmpty()){
                                     dialog.disableButton()
                                 }else{
                                     dialog.enableButton()
                                 }
                             }
                         })
                     }
                     dialog.setListener(object: ZenvafenStyleDialog.DialogCallback(){
                         override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                             super.onRightClick(dialog)
                             instance.createGroup(dialog!!.getInputText().trim().toString())
                         }

                         override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                             mImmersionBar.keyboardEnable(true, 32)
                             val view = dialog.rootView
                             view?.let {
                                 it.setVerticalPadding(it.paddingTop, 0)
                             }
                             val navigationBarHeight = ImmersionBar.getNavigationBarHeight(instance.thisActivity)
                             // When the keyboard shows, the free space is computed after layout as
                             // screen height minus keyboard height minus navigationBarHeight (on
                             // API 30 and later) minus the content's bottom. A negative value
                             // moves the content up by that amount; for example, 2400 - 900 - 0 -
                             // 1600 = -100 shifts it up 100 px. Hiding the keyboard resets the
                             // shift.
                             mImmersionBar.setOnKeyboardListener{
                                 isPopup, keyboardHeight ->
                                 if(isPopup){
                                     dialog.getContentLayout()?.let { group ->
                                         group.post(
                                         Runnable {
                                             val screenHeight = DisplayUtils.getScreenHeightMetrics(group.context,true)
                                             val space_between_msg_and_navigationBar = screenHeight-keyboardHeight-(if(Build.VERSION.SDK_INT< Build.VERSION_CODES.R) 0 else navigationBarHeight)- group.bottom
                                             if(space_between_msg_and_navigationBar<0) group.translationY= space_between_msg_and_navigationBar.toFloat()
                                            })
                                     }
                                 }else{
                                     dialog.getContentLayout()?.translationY =0f
                                 }
                             }
                         }
                     })
                    dialog.showWithTag()
                 }
                modeJoinGroup-> instance.addContactsToGroup()
            }
        }

        /**
         * Returns early when view.releaseLock(400) reports true, or when no session exists at the
         * position. Each branch updates the adapter and selectedIds together.
         */
        private fun onSessionItemClick(instance: IMContactListActivity,adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            if(view.releaseLock(400)){
                return
            }
            val session = (instance.adapter.getItemOrNull(position) as? TSession)?:return
                when(instance.mode){
                    modeDefault-> instance.openChat(session)
                    modeForward, modeCreateGroup, modeJoinGroup->{
                            val friendId = session.id
                            if(instance.selectedIds.contains(friendId)){
                                instance.adapter.setSessionSelected(session, false)
                                instance.selectedIds.remove(friendId)
                            }else{
                                // In forward mode, at most 10 sessions can be selected. The
                                // eleventh tap is ignored.
                                if(instance.mode== modeForward && instance.selectedIds.size==10) return //转发消息最多只能选10个
                                instance.adapter.setSessionSelected(session, true)
                                instance.selectedIds.add(friendId)
                            }
                            instance.adapter.notifyDataSetChanged()
                            if(instance.mode== modeCreateGroup){
                                // Creating a group needs at least two selected friends. The other
                                // selecting modes need at least one.
                                instance.findViewById<StatedButton>(R.id.btn_next).isEnabled = instance.selectedIds.size>1
                            }else{
                                instance.findViewById<StatedButton>(R.id.btn_next).isEnabled = instance.selectedIds.isNotEmpty()
                            }

                    }
                    // Opens SNSListActivity for the tapped session id.
                    modeSnsPubUser->{
                        instance.startActivityWith(SNSListActivity::class.java) {
                            putExtra("KEY_SNS_PubUser", session.id)
                        }
                    }

                    // The "all friends" entry and individual picks exclude each other. For
                    // example, with {A} selected, tapping A empties the set, so the "all friends"
                    // entry is selected again. With {A, B} selected, tapping the "all friends"
                    // entry clears selectedIds down to that entry alone. Picking a person removes
                    // the "all friends" entry.
                    modeSelectAccessible->{
                        val friendId = session.id
                        val hasAllFriends = friendId== instance.adapter.allFriendsSessionId
                        if(instance.selectedIds.contains(friendId)){
                            instance.adapter.setSessionSelected(session, false)
                            instance.selectedIds.remove(friendId)
                            if(!hasAllFriends) {
                                if(instance.selectedIds.isEmpty()){
                                    instance.adapter.setSessionSelected(Friend(instance.adapter.allFriendsSessionId), true)
                                    instance.selectedIds.add(instance.adapter.allFriendsSessionId)
                                }else{
                                    instance.adapter.removeAllFriendsSelection()
                                    instance.selectedIds.remove(instance.adapter.allFriendsSessionId)
                                }
                            }
                        }else{
                            instance.adapter.setSessionSelected(session, true)
                            if(hasAllFriends){
                                instance.selectedIds.clear()
                            }else{
                                instance.adapter.removeAllFriendsSelection()
                                instance.selectedIds.remove(instance.adapter.allFriendsSessionId)
                            }
                            instance.selectedIds.add(friendId)
                        }
                        instance.adapter.notifyDataSetChanged()
                    }
                }

        }

    }
}
