/*
 * Handles taps and long presses on emojis in the emoji keyboard. A tap sends the emoji id as an
 * Internal_Image chat message. A long press opens a bubble above the emoji with a larger animated
 * preview. The touch listener installed in init lets the finger slide across the grid after a long
 * press, so the preview opens for whichever emoji is under it, and it tears everything down on
 * release. selectedEmoji, gifDrawable and bubbleDialog are shared with GifPreviewTarget, which
 * fills gifDrawable when its file arrives. The pager's paging is turned off while a preview is
 * open.
 */
package com.jalvifen.zenvafen3.ui

import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import com.zenvafen.timsdk.entity.EmojiEntity
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadAssetOrUrl
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.isPointInView
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.widgets.DynamicEmojiKeyBoard
import com.jalvifen.zenvafen3.widgets.MyEmoticonsFuncView
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class EmojiPressListener(private val emoticonsFuncView: MyEmoticonsFuncView, private val activity: IMChatActivity) :
    DynamicEmojiKeyBoard.OnEmojiClickListener {


    /**
     * The bubble currently on screen, or null when no long press is active.
     */
    var bubbleDialog: BubbleDialog? = null

    /**
     * The emoji whose preview is open. GifPreviewTarget checks against it before showing a result.
     */
    var selectedEmoji: EmojiEntity? = null

    /**
     * Set by GifPreviewTarget when the preview file is ready, and cleared when the touch ends.
     */
    var gifDrawable: GifDrawable? = null
    init {
        emoticonsFuncView.setOnTouchListener1(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                when (event!!.action) {
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL -> {

                        // Release or cancel ends the preview. The selection is cleared first so
                        // that a load still in flight is ignored; then the drawable and bubble are
                        // dropped and paging is turned back on.
                        selectedEmoji = null
                        gifDrawable?.recycle()
                        gifDrawable = null
                        bubbleDialog?.dismiss()
                        bubbleDialog = null
                        emoticonsFuncView.pagingEnabled = true
                        return false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // The finger is tracked only while a preview is open, which is when
                        // onEmojiLongClick has set pagingEnabled to false.
                        if (!emoticonsFuncView.pagingEnabled) {
                            val pageView = (emoticonsFuncView.adapter as DynamicEmojiKeyBoard.MyPageSetAdapter)
                                    .getPageView(emoticonsFuncView.currentItem)
                            val mGrideView = if (pageView != null) pageView.findViewById<GridView>(R.id.gv_keyboard) else null
                            if (mGrideView != null) {
                                val adapter = mGrideView.adapter
                                // Raw screen coordinates, as passed to isPointInView for both the
                                // grid and its cells.
                                val x = event.rawX.toInt()
                                val y = event.rawY.toInt()
                                if (mGrideView.isPointInView(x, y)) {
                                    val count = mGrideView.childCount
                                    kotlin.repeat(count){
                                        val child = mGrideView.getChildAt(it)
                                        if (child.isPointInView(x, y)) {
                                            // The child's view id is used as the adapter position.
                                            val emoji  = adapter.getItem(child.id)
                                            if (emoji is EmojiEntity) {
                                                // The preview is reopened only when the finger
                                                // crosses onto a different emoji, so moving within
                                                // one cell does not reload it.
                                                if (emoji._id != selectedEmoji?._id) {
                                                    // show emoji here
                                                    onEmojiLongClick(emoji, child)
                                                }
                                            }
                                            // Scanning stops at the first cell that contains the
                                            // point.
                                            return false
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return false
            }
        })
    }


    override fun onEmojiLongClick(emojiEntity: EmojiEntity, emojiView: View) {
        // Any earlier bubble is dismissed first, because sliding calls this method again for each
        // new emoji.
        bubbleDialog?.dismiss()
        // An emoji with no id gets no preview, and paging is left unchanged.
        if (emojiEntity._id.isNullOrEmpty()) return
        emoticonsFuncView.pagingEnabled = false
        selectedEmoji = emojiEntity
        val layout = BubbleLayout(activity.thisActivity)
        layout.setBubbleColor(0x9FFFFFFF.toInt())
        layout.setLook(BubbleLayout.Look.BOTTOM)
        layout.setLookLength(DisplayUtils.dpToPx(activity.thisActivity, 8f))
        layout.setLookWidth(DisplayUtils.dpToPx(activity.thisActivity, 16f))
        layout.setLookPosition(DisplayUtils.dpToPx(activity.thisActivity, 0f))
        // Any target left in this view's tag by an earlier preview is passed to o(...) before the
        // new target replaces it.
        val oldTarget = emojiView.getTag(R.id.tag_glide) as? CachedFileTarget
        oldTarget?.run {
            GlideProvider.withView(emojiView).clear(this)
        }
        val dialog = BubbleDialog(activity.thisActivity)
        val gifView = GifImageView(activity.thisActivity)
        val width = DisplayUtils.dpToPx(activity.thisActivity, 160f)
        val height = width
        gifView.layoutParams = FrameLayout.LayoutParams(width, height)
        // The cell's current image is used as the background until GifPreviewTarget sets the GIF.
        gifView.setBackgroundCompat(emojiView.findViewById<ImageView>(R.id.iv_avatar).drawable)
        // The emoji is looked up in the bundled resource manifest. An empty path selects the downloadOnly()
        // builder and any found path selects asFile(). The !! throws if the manifest has an entry but
        // getResourceFile returns null.
        val resourcePath = AppResourceManifest.Companion.run{
            val resId = computeResourceId("Internal_Image", emojiEntity._id, 4)
            val entity = getResourceById(resId)
            entity?.run { getResourceFile(gifView.context, "Internal_Image", this)!!.absolutePath } ?: ""
        }
        val builder = if (resourcePath.isEmpty())GlideProvider.withView(emojiView).downloadOnly() else GlideProvider.withView(emojiView).asFile()
        val url = Constant.DownloadFile_Base_URL + emojiEntity._id
        // The target carries the download url so that GifPreviewTarget can check it against
        // selectedEmoji.
        val target = GifPreviewTarget(url, activity, this, gifView)
        emojiView.setTag(R.id.tag_glide, target)
        // The target is also tagged on the view so that a later long press can find it.
        builder.loadAssetOrUrl(emojiEntity._id , "Internal_Image", "gif").into(target)
        this.bubbleDialog = dialog.addContentView<BubbleDialog>(gifView)
            .setClickedView<BubbleDialog>(emojiView)
            .calBar<BubbleDialog>(true)
            .setTransParentBackground<BubbleDialog>()
            .setBubbleLayout<BubbleDialog>(layout)
            .setPosition(BubbleDialog.Position.TOP)
        bubbleDialog?.show()
    }

    /**
     * The message class follows the chat kind, and only the emoji id is sent as content, with type
     * Internal_Image.
     */
    override fun onEmojiClick(emojiEntity: EmojiEntity, emojiView: View) {
        val chatMessage = if (activity.isGroupChat) {
            TGroupChatMessage()
        } else {
            TChatMessage()
        }
        chatMessage.isRead = true
        chatMessage.type = TMessageType.Internal_Image
        chatMessage.content = emojiEntity._id
        activity.sendMessageBridge(chatMessage)
    }
}
