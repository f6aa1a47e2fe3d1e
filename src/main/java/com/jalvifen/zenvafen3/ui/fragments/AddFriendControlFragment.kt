/*
 * Shows and manages one bound device's friend relations in three expandable lists: pending
 * requests, friends and a blacklist. updateDeviceData takes the device and its Friend entries and
 * sorts them by fr_State into the three lists of friendData. It then hands those lists to
 * requestAdapter, friendAdapter and blackListAdapter. Row buttons route through companion helpers
 * to private methods that call TimSdk; only when the callback's resultCode is 10000 do those
 * methods move the entry between friendData and the adapters and rewrite fr_State. onViewCreated
 * must run first, because it builds the shared button backgrounds, creates both FriendListAdapter
 * instances and wires the switches, whose changes go to
 * AddFriendControlActivity.updateSwitchSetting.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.kyleduo.switchbutton.SwitchButton
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.ResultCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.ui.AddFriendControlActivity
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setPressedBackground
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * Holds state for one device at a time; updateDeviceData replaces the lists and the device
 * wholesale.
 */
class AddFriendControlFragment : BaseFragment() {
    /**
     * Set only by updateDeviceData; every TimSdk action reads Serialnumber from it with !!, so no
     * row action may run before that call.
     */
    private var deviceBind: Device_Bind? = null

    /**
     * Both switches are null until onViewCreated finds them; until then the public setters only
     * store the flags, which onViewCreated applies.
     */
    private var friendsSwitch: SwitchButton? = null
    private var addFriendsSwitch: SwitchButton? = null

    /**
     * Last values given by the activity; addFriendsChecked also decides, together with emptiness,
     * whether the request container is shown.
     */
    private var friendsChecked = false
    private var addFriendsChecked = false
    /**
     * Picks the request list title in updateDeviceData, and when true leaves request rows unstyled
     * and without click handlers.
     */
    private var parentMode = false

    // List adapters
    private lateinit var friendAdapter: FriendListAdapter
    /**
     * Both FriendListAdapter instances are built in onViewCreated: the friends one with withBlock
     * false, the blacklist one with true.
     */
    private lateinit var blackListAdapter: FriendListAdapter

    // Button state drawables
    private lateinit var btnStateBlock: Array<Drawable>
    /**
     * Index 0 is the normal background and index 1 the pressed one. They are built in
     * onViewCreated before any adapter is attached, because convert reads them and lateinit access
     * before then throws.
     */
    private lateinit var btnStateAgree: Array<Drawable>
    private lateinit var btnStateReject: Array<Drawable>

    /**
     * 22.31 dp converted by the helper; used as the drawable height and, halved, as the corner
     * radius.
     */
    private val buttonHeight = AppContextHolder.DimenValues.helper.dp(22.31f)

    // Static classes and methods first
    private data class FriendStateData (
        val friendStateList: MutableList<Friend>,
        val friendList: MutableList<Friend>,
        val friendBlackList: MutableList<Friend>
    )

    companion object {
        // expandToggle is the arrow's parent group, whose isSelected flag stores the collapsed
        // state. Selected means the arrow is at 180 degrees and rv_list1 is GONE; unselected means
        // the arrow is at 0 and the list is VISIBLE. Each click flips the state.
        private fun toggleRequestListExpanded(
            fragment: AddFriendControlFragment,
            expandToggle: View,
        ) {
            // Returns early on a click that releaseLock flags, so a quick double tap doesn't
            // toggle twice.
            if(expandToggle.releaseLock()) return

            if(expandToggle.isSelected) {
                fragment.requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_request).rotation = 0f
                expandToggle.isSelected = false

                fragment.requireView()
                    .findViewById<RecyclerView>(R.id.rv_list1)
                    .visibility = View.VISIBLE
            } else {
                fragment.requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_request).rotation = 180f
                expandToggle.isSelected = true
                fragment.requireView()
                    .findViewById<RecyclerView>(R.id.rv_list1)
                    .visibility = View.GONE
            }
        }

        // Same flip as the request toggle, applied to the friends arrow and rv_list2.
        private fun toggleFriendListExpanded(fragment: AddFriendControlFragment, expandToggle: View) {
            if(expandToggle.releaseLock()) return

            if(expandToggle.isSelected) {
                fragment.requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_friends).rotation = 0f
                expandToggle.isSelected = false

                fragment.requireView()
                    .findViewById<RecyclerView>(R.id.rv_list2)
                    .visibility = View.VISIBLE
            } else {
                fragment.requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_friends).rotation = 180f
                expandToggle.isSelected = true
                fragment.requireView()
                    .findViewById<RecyclerView>(R.id.rv_list2)
                    .visibility = View.GONE
            }
        }

        // Same flip, applied to the blacklist arrow and rv_list3.
        private fun toggleBlackListExpanded(fragment: AddFriendControlFragment, expandToggle: View) {
            if (expandToggle.releaseLock()) return

            if (expandToggle.isSelected) {
                fragment.requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_black_list)
                    .rotation = 0f

                expandToggle.isSelected = false

                fragment.requireView().findViewById<RecyclerView>(R.id.rv_list3).visibility =
                    View.VISIBLE

            } else {
                fragment.requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_black_list)
                    .rotation = 180f
                expandToggle.isSelected = true

                fragment.requireView().findViewById<RecyclerView>(R.id.rv_list3).visibility =
                    View.GONE
            }
        }

        // Wired to the switch stored as addFriendsSwitch. It reports under
        // Key_ParentManageChildAddFriends with -1 for both text resources, and does nothing when
        // the host isn't an AddFriendControlActivity.
        private fun onParentManageChanged(fragment: AddFriendControlFragment, button: CompoundButton, isChecked: Boolean) {
            val activity = fragment.getBaseActivity()
            if (activity is AddFriendControlActivity) {
                activity.onFunctionToggled(button,
                    "Key_ParentManageChildAddFriends",
                    isChecked, -1, -1)
            }
        }

        // Wired to the switch stored as friendsSwitch. It reports under Key_AddFriends and passes
        // the title and message of the allow-add-friends popup.
        private fun onAddFriendsChanged(fragment: AddFriendControlFragment, button: CompoundButton, isChecked: Boolean) {
            val activity = fragment.getBaseActivity()
            if (activity is AddFriendControlActivity) {
                activity.onFunctionToggled(
                    button,
                    "Key_AddFriends",
                    isChecked,
                    R.string.popup_do_you_allow_open_add_friends_title,
                    R.string.popup_do_you_allow_open_add_friends_message
                )
            }
        }

        // These invoke helpers forward to the fragment's private action methods so the adapters'
        // click handlers can reach them.
        private fun invokeRejectRequest(fragment: AddFriendControlFragment, friend: Friend) {
            fragment.rejectFriendRequest(friend)
        }

        private fun invokeCancelRequest(fragment: AddFriendControlFragment, friend: Friend) {
            fragment.cancelFriendRequest(friend)
        }

        private fun invokeDeleteFriend(fragment: AddFriendControlFragment, friend: Friend) {
            fragment.deleteFriend(friend)
        }

        private fun invokeBlockFriend(fragment: AddFriendControlFragment, friend: Friend) {
            fragment.blockFriend(friend)
        }

        private fun invokeUnblockFriend(fragment: AddFriendControlFragment, friend: Friend) {
            fragment.unblockFriend(friend)
        }

        private fun invokeMoveToBlacklist(fragment: AddFriendControlFragment, friend: Friend) {
            fragment.moveToBlacklist(friend)
        }

        private fun invokeRemoveFriend(fragment: AddFriendControlFragment, friend: Friend) {
            fragment.removeFriend(friend)
        }
    }


    /**
     * Backing lists for requests, friends and blacklist; updateDeviceData refills them, and each
     * action method keeps them in step with its adapter.
     */
    private val friendData = FriendStateData(
        mutableListOf<Friend>(),
        mutableListOf<Friend>(),
        mutableListOf<Friend>()
    )

    /**
     * Device display name used in request descriptions; it is empty until updateDeviceData sets
     * it.
     */
    private var deviceNickName = ""

    /**
     * Observer that shows or hides the request container; registered on requestAdapter for the
     * lifetime of the current view only.
     */
    private var requestObserver: RecyclerView.AdapterDataObserver? = null

    /**
     * Created along with the fragment, so it already exists when onViewCreated attaches it to
     * rv_list1 and when setAddFriendsChecked notifies it.
     */
    private val requestAdapter = object : BaseQuickAdapter<Friend, BaseViewHolder>(
        R.layout.item_add_friend_request_control
    ) {
        // Reject asks for confirmation first; only the dialog's right button runs
        // rejectFriendRequest.
        private fun onRejectClick(fragment: AddFriendControlFragment, item: Friend, view: View) {
            if (view.releaseLock()) return
            fragment.getBaseActivity()?.showSimpleTwoButtonsDialog(
                titleId = R.string.dialog_title_delete_friend,
                messageId = R.string.dialog_msg_reject_child_add_friends,
                leftTextId = R.string.cancel,
                rightTextId = R.string.delete,
                callback = object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        invokeRejectRequest(fragment, item)
                    }
                }
            )
        }

        // Cancel runs cancelFriendRequest right away, with no dialog.
        private fun onCancelClick(fragment: AddFriendControlFragment, item: Friend, view: View) {
            if (view.releaseLock()) return
            invokeCancelRequest(fragment, item)
        }

        // Agree goes to deleteFriend, which is the method that calls TimSdk.agreeFriendBind.
        private fun onAgreeClick(fragment: AddFriendControlFragment, item: Friend, view: View) {
            if (view.releaseLock()) return
            invokeDeleteFriend(fragment, item)
        }

        override fun convert(holder: BaseViewHolder, item: Friend) {
            val btnReject = holder.getView<Button>(R.id.btn_reject)
            val btnAgree = holder.getView<Button>(R.id.btn_agree)
            val btnCancel = holder.getView<Button>(R.id.btnCancelRequest)
            val tvDes = holder.getView<TextView>(R.id.tv_desc)

            val context = holder.itemView.context

            val remoteUserId = item.fr_Friend_id
            // Current friend
            val friend = TSessionManager.getImUser(item.fr_Friend_id, true)
            val friendNickName = ImUser.getDefaultNickName(
                remoteUserId, friend?.NickName ?: item.fr_Friend_RemarkName)

            // Rows are styled and wired only when parentMode is false.
            if (!parentMode) {
                // For reject button
                val rejectBgNormal = btnStateBlock[0].mutate()
                // These arrays are shared by every row; convert needs them already built, which
                // onViewCreated does before attaching this adapter.
                val rejectBgPressed = btnStateBlock[1].mutate()
                btnReject.setPressedBackground(rejectBgNormal, rejectBgPressed)

                // For agree button
                val agreeBgNormal = btnStateAgree[0].mutate()
                val agreeBgPressed = btnStateAgree[1].mutate()
                btnAgree.setPressedBackground(agreeBgNormal, agreeBgPressed)

                // For cancel button
                val rejectBgReNormal = btnStateReject[0].mutate()
                val rejectBgRePressed = btnStateReject[1].mutate()
                btnCancel.setPressedBackground(rejectBgReNormal, rejectBgRePressed)

                // Request description
                if (item.fr_State == 7.toByte()) {
                    // State 7 picks request_desc_friend_request, filled with the device name and
                    // then the friend name. Otherwise, reverse state 12 picks
                    // request_desc_friend_invite with the friend name first. A row matching
                    // neither keeps whatever text its recycled view had.
                    tvDes.text = context.getString(R.string.request_desc_friend_request, deviceNickName, friendNickName)
                } else if (item.fr_reverse_State == 12.toByte()) {
                    tvDes.text = context.getString(R.string.request_desc_friend_invite, friendNickName, deviceNickName)
                }

                // Actions
                btnReject.setOnClickListener { view -> onRejectClick(this@AddFriendControlFragment, item, view) }
                // Listeners are reset on every bind, so a recycled row acts on the item now bound
                // to it.
                btnCancel.setOnClickListener { view -> onCancelClick(this@AddFriendControlFragment, item, view) }
                btnAgree.setOnClickListener { view -> onAgreeClick(this@AddFriendControlFragment, item, view) }
            }
        }
    }

    private class FriendListAdapter (
        private val withBlock: Boolean,
        private val fragment: AddFriendControlFragment
    ): BaseQuickAdapter<Friend, BaseViewHolder>(
        R.layout.item_user_info_control
    ) {
        companion object {
            /**
             * Runs on each animator frame. Once the activity is destroyed it cancels the animator
             * instead of drawing; otherwise it pushes the current angle into the avatar's second
             * drawable. Example: 500 ms into a 2000 ms cycle, the linear value is 359 × 0.25 =
             * 89.75.
             */
            private fun updateIconRotation(activity: Activity?, ivHead: MySuperTextView, rotationAnimator: ValueAnimator) {
                if(InnerClassHelper.isActivityDestroyed(activity)) {
                    rotationAnimator.cancel()
                    return
                }
                val rotationAngle = rotationAnimator.animatedValue as Float
                ivHead.setDrawable2Rotate(rotationAngle)
            }

            /**
             * Handles the delete button. In the blacklist adapter, state 14 entries need
             * confirmation and then go to removeFriend. Other blacklist entries are silenced
             * locally with no TimSdk call: a key is added to Key_SilenceFriendsInfoOfChild and the
             * row is removed from this adapter only, leaving friendBlackList as is. In the friends
             * adapter, the dialog's right button runs removeFriend.
             */
            private fun handleFriendAction(fListAdapter: FriendListAdapter, friend: Friend, view: View) {
                if (view.releaseLock()) return;

                if (fListAdapter.withBlock) {
                    if (friend.fr_State == 14.toByte()) {
                        fListAdapter.fragment.getBaseActivity()?.showSimpleTwoButtonsDialog(
                            titleId = R.string.dialog_title_delete_friend,
                            messageId = R.string.dialog_msg_delete_friend_unsync_friend,
                            leftTextId = R.string.cancel,
                            rightTextId = R.string.delete,
                            callback = object : ZenvafenStyleDialog.DialogCallback() {
                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                    super.onRightClick(dialog)
                                    invokeRemoveFriend(fListAdapter.fragment, friend)
                                }
                            }
                        )
                    } else {
                        val config = AppConfig.ConfigKey.Key_SilenceFriendsInfoOfChild
                        // When nothing is stored yet, starts from a new empty set.
                        val users = AppConfig.getSet(config, String::class.java) ?: emptySet<String>().toMutableSet()
                        // This key matches the "$osn@id" form that updateDeviceData checks, so on
                        // the next rebuild a state 5 entry with this key is left out. Example:
                        // serial S1 and friend D_9 give D_S1@D_9.
                        users.add("D_${fListAdapter.fragment.deviceBind!!.Serialnumber}@${friend.fr_Friend_id}")
                        AppConfig.put(config, users)
                        fListAdapter.remove(friend)
                    }
                } else {
                    fListAdapter.fragment.getBaseActivity()?.showSimpleTwoButtonsDialog(
                        titleId = R.string.dialog_title_delete_friend,
                        messageId = R.string.dialog_msg_delete_friend_unsync_friend,
                        leftTextId = R.string.cancel,
                        rightTextId = R.string.delete,
                        callback = object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                invokeRemoveFriend(fListAdapter.fragment, friend)
                            }
                        }
                    )
                }
            }

            /**
             * Handles the second button. In the blacklist adapter, state 14 entries go to
             * unblockFriend and all other entries to moveToBlacklist, both without a dialog. In
             * the friends adapter, blocking needs confirmation.
             */
            private fun handleRequestAction(
                fListAdapter: FriendListAdapter,
                friend: Friend,
                friendNickName: String,
                view: View
            ) {
                if (view.releaseLock()) return;

                if (fListAdapter.withBlock) {
                    if (friend.fr_State == 14.toByte()) {
                        invokeUnblockFriend(fListAdapter.fragment, friend)
                    } else {
                        invokeMoveToBlacklist(fListAdapter.fragment, friend)
                    }
                } else {
                    // The dialog opens with messageRes -1, and its message is then replaced by the
                    // text naming the friend, using the nickname computed in convert.
                    val res = fListAdapter.fragment.getBaseActivity()?.showSimpleTwoButtonsDialog(
                        titleId = R.string.dialog_title_delete_friend,
                        messageId = -1, // This is a dynamic message,
                        leftTextId = R.string.cancel,
                        rightTextId = R.string.block,
                        callback = object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                invokeBlockFriend(fListAdapter.fragment, friend)
                            }
                        }
                    )
                    // Change to dynamic content
                    res?.setMessage(
                        fListAdapter.fragment.getBaseActivity()!!.getString(
                            R.string.dialog_msg_ban_friend_with_name, friendNickName))
                }
            }
        }

        // Overridden convert function is defined last here
        override fun convert(holder: BaseViewHolder, friend: Friend) {
            val ivHead = holder.getView<MySuperTextView>(R.id.iv_head)
            val tvName = holder.getView<TextView>(R.id.tv_name)
            val btnReject = holder.getView<Button>(R.id.btnCancelRequest)
            val btnAgree = holder.getView<Button>(R.id.btn_agree)

            val context = holder.itemView.context

            // Remote friend
            val remoteUserId = friend.fr_Friend_id
            // Current friend
            val user = TSessionManager.getImUser(friend.fr_Friend_id, true)
            val friendNickName = ImUser.getDefaultNickName(
                remoteUserId, user?.NickName ?: friend.fr_Friend_RemarkName)

            // Label for blacklist
            holder.setVisible(R.id.tv_desc, withBlock)

            // Show nickname
            tvName.text = friendNickName

            // Load friend avatar
            friend.uinfo?.User_img_uuid.let { imgUuid ->
                if (imgUuid.isNullOrEmpty()) {
                    // let is called without ?., so it also runs for a null uuid. A null or empty
                    // uuid shows the default icon and stops any rotation left over on a recycled
                    // view.
                    ivHead.setDrawable(ContextCompat.getDrawable(context, R.drawable.ic_address_do_not_disturb_on_white_24))
                    ivHead.setShowState2(false) // Stop rotation when no image
                    ivHead.getAnimator(1)?.cancel() // Stop animation
                } else {
                    // Taken from the row's context so the frame listener can stop itself once that
                    // activity is destroyed.
                    val activity = InnerClassHelper.getActivityFromContext(tvName.context)
                    // Start rotation animation
                    if (ivHead.getAnimator(1) == null) {
                        // The animator is created once per view under key 1 and reused when the
                        // holder is rebound, so a row never stacks animators. It runs from 0 to
                        // 359 degrees, linearly, 2000 ms per turn, repeating until cancelled.
                        val rotationAnimator = ValueAnimator.ofFloat(0f, 359f)
                        rotationAnimator.repeatCount = ValueAnimator.INFINITE
                        rotationAnimator.repeatMode = ValueAnimator.RESTART
                        rotationAnimator.interpolator = LinearInterpolator()
                        rotationAnimator.duration = 2000L
                        rotationAnimator.addUpdateListener { updateIconRotation(activity, ivHead, it) }
                        ivHead.putAnimator(1, rotationAnimator)
                    }
                    ivHead.setShowState2(true) // Show the rotation item in drawable2
                    ivHead.getAnimator(1)?.start()

                    // Load the image
                    val finalUrl = "${Constant.DownloadFile_Base_URL}${friend.uinfo?.User_img_uuid}"
                    // The rotation keeps running while the load is in progress;
                    // AvatarDrawableTarget stops it when the image or the error drawable is
                    // delivered. The placeholder and the error image are both the default icon.
                    GlideProvider.withContext(context)
                        .asDrawable()
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .placeholder(R.drawable.ic_address_do_not_disturb_on_white_24)
                        .error(R.drawable.ic_address_do_not_disturb_on_white_24)
                        .centerCrop()
                        .loadUrlWithCookies(finalUrl)
                        .into(AvatarDrawableTarget(ivHead))
                }
            }

            // For reject button
            val rejectBgNormal = fragment.btnStateReject[0].mutate()
            // The delete button uses the reject style in both adapters.
            val rejectBgPressed = fragment.btnStateReject[1].mutate()
            btnReject.setPressedBackground(rejectBgNormal, rejectBgPressed)

            btnReject.setText(R.string.delete)

            // withBlock decides the second button: blacklist rows get the agree style with "remove
            // from blacklist", and friend rows get the block style with "block".
            if (withBlock) {
                // Change agree style
                val bgNormal = fragment.btnStateAgree[0].mutate()
                val bgPressed = fragment.btnStateAgree[1].mutate()
                btnAgree.setPressedBackground(bgNormal, bgPressed)

                btnAgree.setText(R.string.remove_from_blacklist)
            } else {
                // Change agree style
                val bgNormal = fragment.btnStateBlock[0].mutate()
                val bgPressed = fragment.btnStateBlock[1].mutate()
                btnAgree.setPressedBackground(bgNormal, bgPressed)

                btnAgree.setText(R.string.block)
            }

            // Actions
            btnReject.setOnClickListener { view -> handleFriendAction(this@FriendListAdapter, friend, view) }
            // Listeners are set again on each bind, so a recycled view acts on the friend now
            // bound rather than an earlier one.
            btnAgree.setOnClickListener { view -> handleRequestAction(this@FriendListAdapter, friend, friendNickName, view) }
        }
    }

    /**
     * Sends TimSdk.agreeFriendBind for a request row, with the id pair ordered by state. State 7
     * keeps (device id, friend id) and passes true; any other state swaps the pair and passes
     * false. Example: serial S1, friend D_9 and state 12 give (D_9, D_S1, false).
     */
    private fun deleteFriend(friend: Friend) {
        getBaseActivity()?.showProgressBar()

        val friendList = arrayOf("D_${deviceBind!!.Serialnumber}", friend.fr_Friend_id)
        val deviceIsClient = friend.fr_State == 7.toByte()
        if (!deviceIsClient) {
            // Switch the order if deviceBind is invitee
            val t = friendList[0]
            friendList[0] = friendList[1]
            friendList[1] = t
        }
        TimSdk.agreeFriendBind(deviceIsClient, friendList[0], friendList[1],
            createFragmentProxy(this, object : ResultCallback<Any>() {
                override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                    getBaseActivity()?.dismissLoading()

                    // Only code 10000 changes the local lists; any other code just dismisses the
                    // loading indicator. The row always leaves the requests, and only an entry at
                    // state 12 is set to state 1 and appended to the friends list.
                    if (resultCode == ResponseCode.Result_OK) {
                        friendData.friendStateList.remove(friend)
                        requestAdapter.remove(friend)
                        if (friend.fr_State == 12.toByte()) {
                            friend.fr_State = 1
                            friendData.friendList.add(friend)
                            friendAdapter.addData(friend)
                        }
                    }
                }
            }))
    }

    /**
     * Calls TimSdk.cancelBlackBind with the device id first. On 10000 it sets state 1 and moves
     * the entry from the blacklist to the end of the friends list, in both friendData and the
     * adapters.
     */
    private fun unblockFriend(friend: Friend) {
        getBaseActivity()?.showProgressBar()
        TimSdk.cancelBlackBind("D_${deviceBind!!.Serialnumber}", friend.fr_Friend_id,
            createFragmentProxy(this, object : ResultCallback<Any>() {
                override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                    getBaseActivity()?.dismissLoading()

                    if (resultCode == ResponseCode.Result_OK) {
                        friend.fr_State = 1
                        blackListAdapter.remove(friend)
                        friendData.friendBlackList.remove(friend)
                        friendData.friendList.add(friend)
                        friendAdapter.addData(friend)
                    }
                }
            }))
    }

    /**
     * Calls TimSdk.cancelShieldFriend. State 5 keeps (device id, friend id) and passes true; other
     * states swap the pair and pass false.
     */
    private fun moveToBlacklist(friend: Friend) {
        getBaseActivity()?.showProgressBar()

        val friendList = arrayOf("D_${deviceBind!!.Serialnumber}", friend.fr_Friend_id)
        val deviceIsInviter = friend.fr_State == 5.toByte()
        if (!deviceIsInviter) {
            // Switch the order if deviceBind is invitee
            val t = friendList[0]
            friendList[0] = friendList[1]
            friendList[1] = t
        }
        TimSdk.cancelShieldFriend(deviceIsInviter, friendList[0], friendList[1],
            createFragmentProxy(this, object : ResultCallback<Any>() {
                override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                    getBaseActivity()?.dismissLoading()

                    // On 10000 the entry leaves the blacklist, both data and adapter, taking state
                    // 6 when it had state 5 and 13 otherwise. It is then added to friendStateList
                    // only; requestAdapter isn't given the entry.
                    if (resultCode == ResponseCode.Result_OK) {
                        friend.fr_State = if (deviceIsInviter) 6 else 13
                        blackListAdapter.remove(friend)
                        friendData.friendBlackList.remove(friend)
                        friendData.friendStateList.add(friend)
                    }
                }
            }))
    }

    /**
     * Calls TimSdk.deleteFriendBind. On 10000 the current state picks which list to leave: state 1
     * removes the entry from friends, any other state from the blacklist. The state is set to 4
     * only after that choice, so this order of steps must be kept.
     */
    private fun removeFriend(friend: Friend) {
        getBaseActivity()?.showProgressBar()
        TimSdk.deleteFriendBind("D_${deviceBind!!.Serialnumber}", friend.fr_Friend_id,
            createFragmentProxy(this, object : ResultCallback<Any>() {
                override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                    getBaseActivity()?.dismissLoading()

                    if (resultCode == ResponseCode.Result_OK) {
                        if (friend.fr_State == 1.toByte()) {
                            friendData.friendList.remove(friend)
                            friendAdapter.remove(friend)
                        } else {
                            friendData.friendBlackList.remove(friend)
                            blackListAdapter.remove(friend)
                        }
                        friend.fr_State = 4
                    }
                }
            }))

    }

    /**
     * Builds a pill-shaped left-to-right gradient; a corner radius of half buttonHeight makes both
     * ends fully round.
     */
    private fun createButtonBackground(startColor: Int, endColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            gradientType = GradientDrawable.LINEAR_GRADIENT
            cornerRadius = buttonHeight / 2f
            // MATCH_PARENT is -1, so the drawable reports no intrinsic width and is stretched to
            // the button's width.
            setSize(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight)

            setUseLevel(false)
            setGradientRadius(0f)
            colors = intArrayOf(
                startColor, endColor
            )
            orientation = GradientDrawable.Orientation.LEFT_RIGHT
        }
    }

    // Essential operators for support
    private fun blockFriend(friend: Friend) {
        // Calls TimSdk.blackFriendBind. On 10000 it sets state 14 and moves the entry from friends
        // to the end of the blacklist, in both data and adapters.
        getBaseActivity()?.showProgressBar()
        TimSdk.blackFriendBind("D_${deviceBind!!.Serialnumber}", friend.fr_Friend_id,
            createFragmentProxy(this, object : ResultCallback<Any>() {
                override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                    getBaseActivity()?.dismissLoading()

                    if (resultCode == ResponseCode.Result_OK) {
                        friend.fr_State = 14
                        blackListAdapter.addData(friend)
                        friendData.friendBlackList.add(friend)
                        friendData.friendList.remove(friend)
                        friendAdapter.remove(friend)
                    }
                }
            }))
    }

    /**
     * Calls TimSdk.rejectFriendBind with the same ordering rule as deleteFriend, where state 7
     * keeps the device first. On 10000 the row only leaves the request list and is added to no
     * other list.
     */
    private fun cancelFriendRequest(friend: Friend) {
        getBaseActivity()?.showProgressBar()

        val friendList = arrayOf("D_${deviceBind!!.Serialnumber}", friend.fr_Friend_id)

        val deviceIsInviter = friend.fr_State == 7.toByte()

        if (!deviceIsInviter) {
            // Switch the order if deviceBind is invitee
            val t = friendList[0]
            friendList[0] = friendList[1]
            friendList[1] = t
        }
        TimSdk.rejectFriendBind(deviceIsInviter, friendList[0], friendList[1],
            createFragmentProxy(this, object : ResultCallback<Any>() {
                override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                    getBaseActivity()?.dismissLoading()

                    if (resultCode == ResponseCode.Result_OK) {
                        friendData.friendStateList.remove(friend)
                        requestAdapter.remove(friend)
                    }
                }
            }))
    }

    /**
     * Calls TimSdk.shieldFriendBind with that same ordering. On 10000 the row leaves the requests,
     * takes state 5 if it had state 7 and 11 otherwise, and joins the blacklist.
     */
    private fun rejectFriendRequest(friend: Friend) {
        getBaseActivity()?.showProgressBar()

        val friendList = arrayOf("D_${deviceBind!!.Serialnumber}", friend.fr_Friend_id)

        val deviceIsInviter = friend.fr_State == 7.toByte()

        if (!deviceIsInviter) {
            // Switch the order if deviceBind is invitee
            val t = friendList[0]
            friendList[0] = friendList[1]
            friendList[1] = t
        }
        TimSdk.shieldFriendBind(deviceIsInviter, friendList[0], friendList[1],
            createFragmentProxy(this, object : ResultCallback<Any>() {
                override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                    getBaseActivity()?.dismissLoading()

                    if (resultCode == ResponseCode.Result_OK) {
                        friendData.friendStateList.remove(friend)
                        requestAdapter.remove(friend)
                        friend.fr_State = if (deviceIsInviter) 5 else 11
                        friendData.friendBlackList.add(friend)

                        // New blacklist entries are placed at the top; an empty list takes a plain
                        // append instead.
                        if (blackListAdapter.data.isEmpty()) {
                            blackListAdapter.addData(friend)
                        } else {
                            blackListAdapter.addData(0, friend)
                        }
                    }
                }
            }))
    }

    // Public api
    fun setFriendsChecked(isChecked: Boolean) {
        // Stores the flag for onViewCreated. When the switch exists, it is set without firing its
        // listener, so no updateSwitchSetting call loops back.
        friendsChecked = isChecked
        friendsSwitch?.setCheckedImmediatelyNoEvent(friendsChecked)
    }

    fun setAddFriendsChecked(isChecked: Boolean) {
        // Same as above, plus notifyDataSetChanged, so the request observer runs again and shows
        // or hides the request container for the new flag.
        addFriendsChecked = isChecked
        addFriendsSwitch?.setCheckedImmediatelyNoEvent(addFriendsChecked)
        requestAdapter.notifyDataSetChanged()
    }


    /**
     * Must run after onViewCreated, since it uses requireView and the lateinit adapters.
     * Everything from the previous device is cleared and rebuilt from friendStateList.
     */
    fun updateDeviceData(
        currentDevice: Device_Bind,
        friendStateList: ArrayList<Friend>,
    ) {
        var argument: Bundle? = arguments
        if (argument == null) {
            argument = Bundle()
            setArguments(argument)
        }

        // Keeps the raw list in the arguments under Key_FriendStateList.
        argument.putParcelableArrayList("Key_FriendStateList", friendStateList)

        deviceBind = currentDevice

        val osn = "D_${currentDevice.Serialnumber}"
        // Current friend
        val user = TSessionManager.getImUser(osn, true)
        // The device name comes from the cached ImUser for "D_<serial>", falling back to the
        // device's DeviceName.
        deviceNickName = ImUser.getDefaultNickName(osn, user?.NickName ?: currentDevice.Dev?.DeviceName)

        // Set texts
        requireView().findViewById<TextView>(R.id.tv_title_list1).context.let { context ->
            requireView().findViewById<TextView>(R.id.tv_title_list1).setText(
                if (parentMode) R.string.add_friends_requests_from_secured_friends else R.string.add_friends_requests_from_clients
            )

            requireView().findViewById<TextView>(R.id.tv_title_list2)
                .setText(context.getString(R.string.Friends_of_P, deviceNickName))
        }

        // The branch order matters: state checks run before the reverse-state check, so a state 1
        // entry with reverse state 12 lands in friends, not requests. Entries matching no branch
        // are dropped.
        friendData.friendStateList.let {
            it.clear()
            friendData.friendList.clear()
            friendData.friendBlackList.clear()

            val silenceInfo = AppConfig.getSet(
                AppConfig.ConfigKey.Key_SilenceFriendsInfoOfChild, String::class.java)

            // Ids that don't start with "D_" are skipped before any state check.
            friendStateList.forEach { friend ->
                // Only supports DEVICE PLATFORM
                if (!friend.fr_Friend_id.startsWith("D_")) return@forEach

                // State 5 entries are checked against the silence set using the same key form that
                // handleFriendAction writes; a match is logged and skipped. Example: osn D_S1 and
                // friend D_9 look for D_S1@D_9.
                if (friend.fr_State==5.toByte()) {
                    val key = "$osn@${friend.fr_Friend_id}"
                    if (silenceInfo?.contains(key) ?: false) {
                        // Silence data matched, continue without adding it
                        DebugLog.log("gyTest", "${friend.fr_Friend_id} has shield by the admin of $osn ," +
                                " removed!!!")
                    } else {
                        friendData.friendBlackList.add(friend)
                    }
                } else if (friend.fr_State==14.toByte()) {
                    friendData.friendBlackList.add(friend)
                } else if (friend.fr_State == 1.toByte()) {
                    friendData.friendList.add(friend)
                } else if (friend.fr_State == 7.toByte()) {
                    it.add(friend)
                } else if (
                    friend.fr_reverse_State == 12.toByte() &&
                    friend.fr_State != 8.toByte()
                ) {
                    it.add(friend)
                }
            }
        }

        // The adapters receive the lists only after all three have been rebuilt.
        requestAdapter.setList(friendData.friendStateList)
        friendAdapter.setList(friendData.friendList)
        blackListAdapter.setList(friendData.friendBlackList)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated with a null root, so no parent supplies layout params for the root view.
        return inflater.inflate(R.layout.fragment_add_friend_list, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The saved list is read but not used here
        arguments?.getParcelableArrayList<Friend>("Key_FriendStateList")?.let {
        }

        // isChecked is set before the listener is attached, so restoring the stored flag doesn't
        // call updateSwitchSetting.
        requireView().findViewById<SwitchButton>(R.id.sw_friends_parent_manage_add_friends).let {
            addFriendsSwitch = it

            if (it != null) {
                it.isChecked = addFriendsChecked
                it.setOnCheckedChangeListener { buttonView, isChecked ->
                    onParentManageChanged(this@AddFriendControlFragment, buttonView, isChecked)
                }
            }
        }

        // Same setup for the switch stored as friendsSwitch, which reports through
        // onAddFriendsChanged.
        requireView().findViewById<SwitchButton>(R.id.sw_friends).let {
            friendsSwitch = it

            if (it != null) {
                it.isChecked = friendsChecked
                it.setOnCheckedChangeListener { buttonView, isChecked ->
                    onAddFriendsChanged(this@AddFriendControlFragment, buttonView, isChecked)
                }
            }
        }

        // Standard for blocking
        val blockColorStart = 0xff7e929b.toInt()
        val blockColorEnd = 0xff646f75.toInt()
        val blockColorStartPressed = 0xb37e929b.toInt()
        val blockColorEndPressed = 0xb3646f75.toInt()
        // The pressed backgrounds keep the same RGB but use alpha 0xb3 instead of 0xff, giving a
        // translucent look; the agree and reject arrays follow the same pattern.
        btnStateBlock = arrayOf<Drawable>(
            createButtonBackground(blockColorStart, blockColorEnd),
            createButtonBackground(blockColorStartPressed, blockColorEndPressed)
        )
        // Standard for allowing
        val agreementColorStart = 0xff92c657.toInt()
        val agreementColorEnd = 0xff00ab89.toInt()
        val agreementColorStartPressed= 0xb392c657.toInt()
        val agreementColorEndPressed= 0xb300ab89.toInt()
        btnStateAgree = arrayOf<Drawable>(
            createButtonBackground(agreementColorStart, agreementColorEnd),
            createButtonBackground(agreementColorStartPressed, agreementColorEndPressed)
        )
        // Standard for rejection
        val rejectColorStart = 0xffee8164.toInt()
        val rejectColorEnd = 0xffe01d4b.toInt()
        val rejectColorStartPressed = 0xb3ee8164.toInt()
        val rejectColorEndPressed = 0xb3e01d4b.toInt()
        btnStateReject = arrayOf<Drawable>(
            createButtonBackground(rejectColorStart, rejectColorEnd),
            createButtonBackground(rejectColorStartPressed, rejectColorEndPressed)
        )

        // Request list
        requireView().findViewById<RecyclerView>(R.id.rv_list1).run {
            layoutManager = LinearLayoutManager(context)
            adapter = requestAdapter
            // The request container is hidden when the list is empty or when addFriendsChecked is
            // false. Only full changes, inserts and removals are observed, and each one reruns the
            // same check.
            val observer = object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    if (requestAdapter.data.isEmpty() || !addFriendsChecked) {
                        // Empty
                        requireView().findViewById<LinearLayout>(R.id.container_friends_state).visibility = View.GONE
                    } else {
                        // Not Empty
                        requireView().findViewById<LinearLayout>(R.id.container_friends_state).visibility = View.VISIBLE
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    onChanged()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    onChanged()
                }
            }
            requestAdapter.registerAdapterDataObserver(observer)
            requestObserver = observer
        }
        // The click handler sits on the arrow's parent group, so that group's isSelected flag
        // carries the collapsed state that the toggle flips.
        requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_request)
            .getParentGroup()!!
            .setOnClickListener { toggleRequestListExpanded(this@AddFriendControlFragment, it) }

        // Friend list
        requireView().findViewById<RecyclerView>(R.id.rv_list2).run {
            layoutManager = LinearLayoutManager(this.context)
            // The adapters are created here, after the button arrays, because their convert reads
            // those arrays.
            friendAdapter = FriendListAdapter(false, this@AddFriendControlFragment)
            adapter = friendAdapter
            friendAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    if (friendAdapter.data.isEmpty()) {
                        // Empty
                        requireView().findViewById<LinearLayout>(R.id.container_friend_list).visibility = View.GONE
                    } else {
                        // Not Empty
                        requireView().findViewById<LinearLayout>(R.id.container_friend_list).visibility = View.VISIBLE
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    onChanged()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    onChanged()
                }
            })
        }
        requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_friends)
            .getParentGroup()!!
            .setOnClickListener { toggleFriendListExpanded(this@AddFriendControlFragment, it) }

        // Blacklist
        requireView().findViewById<RecyclerView>(R.id.rv_list3).run {
            layoutManager = LinearLayoutManager(context)
            blackListAdapter = FriendListAdapter(true, this@AddFriendControlFragment)
            adapter = blackListAdapter
            // The blacklist container follows the same empty check, with no switch involved.
            blackListAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    if (blackListAdapter.data.isEmpty()) {
                        // Empty
                        requireView().findViewById<LinearLayout>(R.id.container_friend_blacklist)
                            .visibility = View.GONE
                    } else {
                        // Not Empty
                        requireView().findViewById<LinearLayout>(R.id.container_friend_blacklist)
                            .visibility = View.VISIBLE
                    }
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    onChanged()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    onChanged()
                }
            })
        }
        // The blacklist header toggles rv_list3 in the same way.
        requireView().findViewById<ImageView>(R.id.flag_expandable_arrow_black_list)
            .getParentGroup()!!
            .setOnClickListener { toggleBlackListExpanded(this@AddFriendControlFragment, it) }

        // Last, so the lifecycle listeners (FriendBackListActivity hands its data on from there)
        // hear of the view once the adapters above exist.
        super.onViewCreated(view, savedInstanceState)
    }


    override fun onDestroyView() {
        requestObserver?.let { requestAdapter.unregisterAdapterDataObserver(it) }
        requestObserver = null
        super.onDestroyView()
    }
}
