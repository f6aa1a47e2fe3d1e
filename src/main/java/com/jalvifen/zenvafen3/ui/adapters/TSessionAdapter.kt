/*
 * Renders chat sessions, each either a single friend or a group chat, with a title and avatar, and
 * tracks which sessions are picked in edit or multi-select mode. convert shows one avatar view for
 * a Friend and a grid of up to four member avatars for a GroupChat. Every avatar goes through
 * bindAvatar, which shows a spinning loading state and starts an image request. That request's
 * AvatarTarget stops the spinner and records the loaded uuid. Selection lives in selectedSessions,
 * keyed by session id and a 0/1 type. The mode flags are plain setters, so rows reflect a change
 * only when they are next bound.
 */
package com.jalvifen.zenvafen3.ui.adapters

import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import android.animation.ValueAnimator
import android.graphics.drawable.Drawable
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder.ColorValues
import com.jalvifen.zenvafen3.config.ToolbarDimens
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class TSessionAdapter(private val activity: BaseActivity) :
    BaseQuickAdapter<TSession, BaseViewHolder>(R.layout.mp3_play_history_item) {

    // 是否为编辑模式
    private var editMode = false

    // 是否多选
    private var multiSelect = false

    // 选中的 session 数据集合（使用 Set 避免重复）
    @get:JvmName("selectedSessionSet")
    val selectedSessions = mutableSetOf<SessionData>()

    // "您的所有好友" 的特殊ID
    @get:JvmName("allFriendsSessionIdValue")
    val allFriendsSessionId = "sns_all_friend_id"

    /**
     * 用于标识选中 session 的数据类
     */
    data class SessionData(val id: String, val type: Int) {
        /**
         * Identity is id plus type, so a friend and a group sharing an id string count as two
         * separate selections.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is SessionData) return false
            return id == other.id && type == other.type
        }

        override fun hashCode(): Int {
            // Example: id "a" hashes to 97, so type 1 gives 31 * 97 + 1 = 3008; equal id and type
            // always give equal hashes, as the set requires.
            return 31 * id.hashCode() + type
        }
    }

    // 暂停时停止头像旋转动画
    private var paused = false
    fun getAllFriendsSessionId(): String = allFriendsSessionId
    /**
     * This hands out the backing mutable set itself, typed read-only, so the caller sees every
     * later change.
     */
    fun getSelectedSessions(): Set<SessionData> = selectedSessions
    fun isEditMode(): Boolean = editMode
    fun isMultiSelect(): Boolean = multiSelect

    /**
     * The uuid stored under the medal_user_simple_info_uuid tag marks which image a view already
     * shows. Only AvatarTarget sets it, after a successful load. A rebind with the same uuid
     * therefore takes the final else branch and keeps the image without a new request.
     */
    private fun bindAvatar(user: ImUser?, view: MySuperTextView?) {
        if (view == null) return
        // 检查是否有用户图像UUID
        if (user?.User_img_uuid.isNullOrEmpty()) {
            // 没有 user_img_uuid：显示默认头像，关闭旋转状态
            if (!InnerClassHelper.isActivityDestroyed(activity)) {
                GlideProvider.withFragmentActivity(activity).clear(view)
            }
            view.setDrawable(ContextCompat.getDrawable(context, getDefaultAvatarRes(user!!._id)))
            view.setTag(R.id.medal_user_simple_info_uuid, null)
            // Views are recycled, so a loading state and animator left by an earlier row are
            // turned off here.
            view.setShowState2(false)
            // 停止并取消动画
            view.getAnimator(1)?.cancel()
        } else {
            // 加载网络图片
            val url = Constant.DownloadFile_Base_URL + user?.User_img_uuid
            // 检查缓存的 user_img_uuid 是否与当前 user_img_uuid 不一致
            if (view.getTag(R.id.medal_user_simple_info_uuid) != user?.User_img_uuid) {
                // Clearing the tag first keeps the view from passing as one that shows this uuid
                // until the new load actually succeeds.
                view.setTag(R.id.medal_user_simple_info_uuid, null)
                // 显示旋转加载状态
                view.setShowState2(true)
                // 初始化旋转动画（如果尚未初始化）
                if (view.getAnimator(1) == null) {
                    // The animator is made once per view, stored under key 1 and reused on later
                    // binds. It sweeps 0 to 359 degrees every 2000 ms at constant speed and
                    // repeats without end.
                    val rotate = ValueAnimator.ofFloat(0f, 359f)
                    rotate.repeatCount = ValueAnimator.INFINITE
                    rotate.repeatMode = ValueAnimator.RESTART
                    rotate.interpolator = LinearInterpolator()
                    rotate.duration = 2000

                    rotate.addUpdateListener { animation ->
                        // 暂停时取消动画
                        if (paused) {
                            animation.cancel()
                            return@addUpdateListener
                        }
                        val animatorValue = animation.animatedValue as Float
                        view.setDrawable2Rotate(animatorValue)
                    }
                    // 保存旋转动画
                    view.putAnimator(1, rotate)
                }

                // 检查 activity 是否已经被销毁
                if (InnerClassHelper.isActivityDestroyed(activity)) {
                  // Returning here leaves the loading state shown with its animator not started
                  // and no request made.
                  return
                }

                // 开始旋转动画
                view.getAnimator(1)?.start()
                // Results go to an AvatarTarget rather than straight into the view, because the
                // drawable has to be set on the view and the spinner stopped when loading ends.
                GlideProvider.withFragmentActivity(activity).asDrawable().transition(DrawableTransitionOptions.withCrossFade())
                    .error(getDefaultAvatarRes(user!!._id))
                    .placeholder(getDefaultAvatarRes(user._id)) // 先显示占位图，然后再加载指定的图像
                    .centerCrop()
                    .loadUrlWithCookies(url)
                    .into(AvatarTarget(view, user))

            } else {
                // 无旋转头像
                view.setShowState2(false)
                // 停止并取消动画
                view.getAnimator(1)?.cancel()
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: TSession) {
        ifAllNotNull(arrayOf(helper, item)) {
            val h = helper
            val t = item
            // The same title view serves both session kinds; its text and colour are set again on
            // every bind.
            val textView: TextView = h.getView(R.id.mp3Current)

            // 多选模式 调整分隔线右边距
            if (isMultiSelect()) {
                val lineDivider = h.getView<View>(R.id.line_divider)
                lineDivider.layoutParams.setRightMarginCompat(ToolbarDimens.textPadding)
            }

            // 根据 TSession 类型设置不同的显示内容
            when (t) {
                // 好友Friend
                is Friend -> {
                    // 是否为"您的所有好友"
                    val isAllFriends = t.fr_Friend_id == allFriendsSessionId

                    // 设置显示名字
                    if (isAllFriends) {
                        textView.setText(R.string.sns_all_friend_id)
                    } else {
                        // 显示好友备注名或默认昵称
                        val displayName = if (!t.fr_Friend_RemarkName.isNullOrEmpty()) {
                            t.fr_Friend_RemarkName
                        } else {
                            // Without a remark name, the name comes from ImUser's default-nickname
                            // helper, given the contact id and the possibly null profile nickname.
                            ImUser.CREATOR.getDefaultNickName(t.contactId, t.uinfo?.NickName)
                        }
                        textView.text = displayName
                    }

                    // 显示单个头像
                    h.setGone(R.id.list_user_icon_image, false)
                    val itemIds = intArrayOf(
                        R.id.head_item_1,
                        R.id.head_item_2,
                        R.id.head_item_3,
                        R.id.head_item_4
                    )

                    // 隐藏所有4宫格头像
                    itemIds.forEach {
                        // Grid cells left from a recycled group row are hidden and their spinners
                        // stopped, so they don't keep animating beside the single avatar.
                        val mySuperTextView: MySuperTextView = h.getView(it)
                        mySuperTextView.visibility = View.GONE
                        mySuperTextView.setShowState2(false)
                        mySuperTextView.getAnimator(1)?.cancel()
                    }

                    val mySuperTextView: MySuperTextView = h.getView(R.id.list_user_icon_image)
                    if (isAllFriends) {
                        mySuperTextView.setDrawable(ContextCompat.getDrawable(context, R.drawable.mp3_playlist_icon_users))
                        mySuperTextView.setTag(R.id.medal_user_simple_info_uuid, null)
                        mySuperTextView.setShowState2(false)
                        mySuperTextView.getAnimator(1)?.cancel()
                    } else {
                        // Without a profile, an ImUser built from the contact id is passed, so
                        // bindAvatar always gets a non-null user here.
                        bindAvatar(t.uinfo ?: ImUser(t.contactId), mySuperTextView)
                    }
                }

                // 群聊GroupChat
                is GroupChat -> {
                    // 显示群聊名
                    textView.setText(t.GroupName)

                    // 显示4宫格图标
                    h.setGone(R.id.list_user_icon_image, true)

                    // 创建组数据（群主与有头像的成员优先，填充前4个位置）
                    val groupUsers = mutableListOf<ImUser>()
                    val noImageUsers = mutableListOf<ImUser>()
                    // The creator is always taken. Other members are taken in order if they have
                    // an image uuid; otherwise they are queued in noImageUsers for later padding.
                    for (member in t.Member.orEmpty()) {
                        // 优先使用 uinfo
                        val firstUser = member.uinfo ?: ImUser(member.UserId)
                        if (member.UserId == t.CreatUserId) {
                            groupUsers.add(firstUser)
                        } else {
                            // 检查是否有用户图像UUID
                            if (member.uinfo?.User_img_uuid.isNullOrEmpty()) {
                                // 群组成员中没有"真实图像"的用户，延迟到末尾再参与填充
                                noImageUsers.add(firstUser)
                            } else {
                                groupUsers.add(firstUser)
                            }
                        }
                        // Stopping at four means members after that point are never examined, not
                        // even for the no-image queue.
                        if (groupUsers.size == 4) break
                    }
                    // 最多 4 个，不足 4 个，用“无头像用户队列”补齐到 4 个
                    if (groupUsers.size in 0..3 && noImageUsers.isNotEmpty()) {
                        for (u in noImageUsers) {
                            groupUsers.add(u)
                            if (groupUsers.size == 4) break
                        }
                    }

                    // 子头像组件ID
                    val members = groupUsers.size
                    val itemIds = intArrayOf(
                        R.id.head_item_1,
                        R.id.head_item_2,
                        R.id.head_item_3,
                        R.id.head_item_4
                    )

                    // 遍历并设置数据
                    for (i in 0 until 4) {
                        // Cells beyond the member count are hidden and their spinners cancelled,
                        // since a recycled row may have shown more members before.
                        if (i < members) {
                            h.setGone(itemIds[i], false)
                            bindAvatar(groupUsers[i], h.getView(itemIds[i]))
                        } else {
                            // 隐藏空白的头像
                            h.getViewOrNull<MySuperTextView>(itemIds[i])?.let { mySuperTextView ->
                                mySuperTextView.visibility = View.GONE
                                mySuperTextView.setShowState2(false)
                                mySuperTextView.getAnimator(1)?.cancel()
                            }
                        }
                    }
                }
            }

            // 编辑模式 列表标题颜色变化
            if (isEditMode()) {
                // In edit mode the title colour follows selection, matched on id alone; otherwise
                // both colours are handed to setPressedTextColor instead.
                textView.setTextColor(
                    if (isSessionSelected(t.id)) ColorValues.textPrimaryColor
                    else ColorValues.textSecondaryColor
                )
            } else {
                textView.setPressedTextColor(
                    ColorValues.textPrimaryColor,
                    ColorValues.textSecondaryColor
                )
            }
        }
    }

    /**
     * 根据用户ID前缀返回对应的默认头像资源
     */
    fun getDefaultAvatarRes(userId: String): Int {
        // Example: "D_1024" gives the man drawable, while any other id, including an empty one,
        // gives the woman drawable.
        return if (userId.startsWith("D_")) {
            R.drawable.mp3_material_def_avatar_man
        } else {
            R.drawable.mp3_material_def_avatar_woman
        }
    }

    private fun isSessionSelected(sessionId: String): Boolean {
        // Only the id is compared, so a session counts as selected whatever type it was stored
        // with.
        return selectedSessions.any { it.id == sessionId }
    }

    /**
     * 移除"您的所有好友"选中状态
     */
    fun removeAllFriendsSelection() {
        // Matching is on id only, so the entry is found whatever type it was stored with; only the
        // first match is removed.
        selectedSessions.firstOrNull { it.id == allFriendsSessionId }?.let {
            selectedSessions.remove(it)
        }
    }

    /**
     * 设置 session 选中状态
     */
    fun setSessionSelected(session: TSession, selected: Boolean) {
        // Friend maps to type 0 and any other session kind, such as GroupChat, to 1; this type is
        // part of the selection key.
        val sessionType = when (session) {
            is Friend -> 0
            else -> 1
        }
        val sessionData = SessionData(session.id, sessionType)

        if (selected) {
            // 如果是"您的所有好友"，清空所有选中项
            if (sessionData.id == allFriendsSessionId) {
                // Picking the all-friends entry drops every earlier pick. Selecting another
                // session afterwards does not remove it; removeAllFriendsSelection does that.
                selectedSessions.clear()
            }
            selectedSessions.add(sessionData)
        } else {
            // Removal needs the same id and type used when adding; removing an absent entry does
            // nothing.
            selectedSessions.remove(sessionData)
        }
    }

    fun setPaused(paused: Boolean) {
        // Only running animators react, by cancelling on their next frame; setting it back to
        // false restarts nothing by itself.
        this.paused = paused
    }

    /**
     * 设置编辑模式
     */
    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    /**
     * 设置多选模式
     */
    fun setMultiSelect(multiSelect: Boolean) {
        this.multiSelect = multiSelect
    }

    /**
     * 头像加载回调，将结果设置到 MySuperTextView 并停止旋转动画
     */
    private class AvatarTarget(
        private val avatarView: MySuperTextView,
        private val user: ImUser?
    ) : CustomViewTarget<SuperTextView, Drawable>(avatarView) {
        /**
         * Sets the given drawable and stops the spinner. Because the tag stays cleared, a later
         * bind with the same uuid tries the load again.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            avatarView.setDrawable(errorDrawable)
            avatarView.getAnimator(1)?.cancel()
            avatarView.setShowState2(false)
        }

        /**
         * This override and the next only swap the drawable; the spinner keeps running.
         */
        override fun onResourceCleared(placeholderDrawable: Drawable?) {
            avatarView.setDrawable(placeholderDrawable)
        }

        override fun onResourceLoading(fallbackDrawable: Drawable?) {
            avatarView.setDrawable(fallbackDrawable)
        }

        /**
         * Only here is the uuid recorded on the view, which lets bindAvatar skip reloading on
         * later binds with the same uuid.
         */
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            avatarView.setDrawable(resource)
            avatarView.setTag(R.id.medal_user_simple_info_uuid, user?.User_img_uuid)
            avatarView.setShowState2(false)
            avatarView.getAnimator(1)?.cancel()
        }
    }
}
