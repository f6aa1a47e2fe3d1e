/*
 * Full-screen picture viewer. Opened from a chat (startForMessage) it pages through the pictures
 * of that conversation: the first load takes the pictures before and after the tapped one
 * (ShowImageLoadCallback, PagerRefreshCallback), and reaching either end of the pager loads the
 * next batch. Opened from a post (startForMedia) it pages through the given files only
 * (isSnsMediaFlag). A page shows a GIF in a GifImageView, any other picture in a zoomable
 * SubsamplingScaleImageView, and a grey placeholder while a chat picture is downloaded. A tap
 * toggles the controls (page indicator, previous/next, save, share), which hide again after
 * autoHideDelay.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSession
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrl
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.releaseLock
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Holds the pager state: messageList is the pages in order, currentMessage is the picture on
 * screen, and pageRange is its place among all the conversation's pictures. The companion
 * functions give that state and these steps to code that holds only an activity reference.
 */
class IMShowImageActivity : BaseActivity() {

    /**
     * The pictures of the whole conversation: ids of the first and the last, how many there are
     * (lastIndex is the count less one), and where the shown picture stands among them.
     */
    class PageRange(
        val firstMsgId: String,
        val lastMsgId: String,
        val lastIndex: Int,
        var currentIndex: Int,
        var currentMsgId: String
    )

    companion object {
        /**
         * Milliseconds the controls stay up after the screen opens or after a tap shows them: 3000
         * ms, so three seconds.
         */
        const val autoHideDelay = 3000L
        private const val KEY_MESSAGE = "Key_ImageMessage"
        private const val KEY_IS_GROUP = "Key_IsGroupChat"
        private const val KEY_MEDIA_PATHS = "Key_MediaPaths"
        private const val KEY_POSITION = "Key_Position"
        /**
         * Handler message id shared by every hide task, so scheduleControlsHideStatic can cancel
         * the pending hide before it queues a new one.
         */
        private const val MSG_HIDE_CONTROLS = 1
        /**
         * At most 40 rows per message query, on one side of the critical time.
         */
        private const val loadLimit = 40

        fun startForMessage(activity: Activity, message: TChatMessage) {
            val intent = Intent(activity, IMShowImageActivity::class.java)
            // The whole message travels as a parcelable extra. The group flag tells the viewer
            // which message table its queries must use.
            intent.putExtra(KEY_MESSAGE, message)
            intent.putExtra(KEY_IS_GROUP, message is TGroupChatMessage)
            activity.startActivity(intent)
        }

        /**
         * Shows local picture files, starting at position.
         */
        fun startForMedia(activity: Activity, paths: ArrayList<String>, position: Int) {
            // The position is not checked here; loadViewAndDataAfterOnCreate clamps it to the
            // list.
            val intent = Intent(activity, IMShowImageActivity::class.java)
            intent.putStringArrayListExtra(KEY_MEDIA_PATHS, paths)
            intent.putExtra(KEY_POSITION, position)
            activity.startActivity(intent)
        }

        fun getCurrentMessage(activity: IMShowImageActivity): TChatMessage? = activity.currentMessage
        fun getMessageList(activity: IMShowImageActivity): MutableList<TChatMessage> = activity.messageList
        fun getPageChangeListener(activity: IMShowImageActivity): ViewPager.OnPageChangeListener = activity.pageChangeListener
        fun getPageRange(activity: IMShowImageActivity): PageRange? = activity.pageRange
        fun setupPagerAdapterStatic(activity: IMShowImageActivity, position: Int) = activity.setupPagerAdapter(position)
        fun loadPageRangeStatic(activity: IMShowImageActivity) = activity.loadPageRange()
        fun updatePageIndicatorStatic(activity: IMShowImageActivity) = activity.updatePageIndicatorStatic()

        /**
         * Shows a GIF as an animation and hands any other picture to showNonGifImageStatic.
         */
        fun showImageStatic(activity: IMShowImageActivity, imageStateView: ImageView, gifImageView: GifImageView,
                            scaledImageView: SubsamplingScaleImageView, localFilePath: String) {
            // Only a MIME type of exactly "image/gif" is animated. Every other type, including an
            // unknown one, goes to the scalable view.
            if (BitmapUtils.getFileMimeType(localFilePath) != "image/gif") {
                showNonGifImageStatic(activity, imageStateView, gifImageView, scaledImageView, localFilePath)
                return
            }
            try {
                // If GifDrawable cannot decode the file, the catch below shows it as a still
                // picture, so a mislabelled file is still displayed.
                gifImageView.setImageDrawable(GifDrawable(File(localFilePath)))
                // Only one of the three views is visible at a time: the GIF view here, the scaled
                // view in showNonGifImageStatic.
                gifImageView.visibility = View.VISIBLE
                scaledImageView.visibility = View.GONE
                imageStateView.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                showNonGifImageStatic(activity, imageStateView, gifImageView, scaledImageView, localFilePath)
            }
        }

        fun showNonGifImageStatic(activity: IMShowImageActivity, imageStateView: ImageView, gifImageView: GifImageView,
                                  scaledImageView: SubsamplingScaleImageView, localFilePath: String) {
            // Clears any GIF set earlier on this page so the GIF view does not keep its drawable
            // while hidden.
            gifImageView.setImageDrawable(null)
            gifImageView.visibility = View.GONE
            // The subsampling view decodes the file in tiles, so large pictures can be zoomed
            // without decoding the whole bitmap at full size.
            scaledImageView.setImage(ImageSource.uri(localFilePath))
            scaledImageView.visibility = View.VISIBLE
            imageStateView.visibility = View.GONE
        }
    }

    /**
     * The JVM getter for tag2 is named showImageTag instead of getTag2.
     */
    @get:JvmName("showImageTag")
    val tag2: String = "IMShowImageActivity"
    /**
     * Pager pages in display order. The adapter's count is its size, and the next and previous
     * buttons are bounded by it.
     */
    val messageList: MutableList<TChatMessage> = ArrayList()
    var currentMessage: TChatMessage? = null
    var pageRange: PageRange? = null
    /**
     * Set only when the screen is opened with local paths. It stops the adapter from downloading
     * pictures for those pages.
     */
    var isSnsMediaFlag = false
        private set
    /**
     * Starts true, matching the layout's shown controls. It is flipped by taps and by the
     * scheduled hide task.
     */
    var isControlsVisible = true
        private set
    private var isGroupChat = false
    private val handler = LifecycleTaskHandler()
    private val pageChangeListener = PageChangeListener(this)

    /**
     * Only pictures are paged; the condition is applied to the chat or group message table.
     */
    private val pictureCondition: String
        get() {
            // The column name is taken from the group or the chat table to match the table the
            // query reads. The resulting condition compares that column with the picture type's
            // value.
            val typeColumn = if (isGroupChat) DaoKeys.GroupChatMessageColumns.GroupChatMessageTable.columnTypeField
            else DaoKeys.ChatMessageColumns.ChatMessageTable.columnTypeField
            return "$typeColumn = '${TMessageType.Picture.type}'"
        }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_show_image)
        findViewById<View>(R.id.btn_previous).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            val pager = findViewById<ViewPager>(R.id.mViewPager)
            // Going back stops at page 0.
            if (pager.currentItem > 0) pager.currentItem = pager.currentItem - 1
        }
        findViewById<View>(R.id.btn_next).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            val pager = findViewById<ViewPager>(R.id.mViewPager)
            // Going forward stops at the last loaded page, not at the last picture of the
            // conversation.
            if (pager.currentItem < messageList.lastIndex) pager.currentItem = pager.currentItem + 1
        }
        findViewById<View>(R.id.btn_save_image).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            // currentFile is null while the picture is missing or not yet downloaded, so save and
            // share do nothing until then.
            currentFile()?.let { openImageFile(it) }
        }
        findViewById<View>(R.id.btn_share_image).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            currentFile()?.let { openImageFileAlternate(it) }
        }

        // Whether this extra is present decides the mode; startForMessage never sets it.
        val paths = intent.getStringArrayListExtra(KEY_MEDIA_PATHS)
        if (paths != null) {
            isSnsMediaFlag = true
            // Clamping turns a bad position into a valid one: 3 paths with position 5 give 2. With
            // no paths the upper bound is max(-1, 0) = 0, so coerceIn does not throw and the empty
            // check below closes the screen.
            val position = intent.getIntExtra(KEY_POSITION, 0).coerceIn(0, maxOf(paths.lastIndex, 0))
            paths.forEach { path ->
                messageList.add(TChatMessage(path, "", "", TMessageType.Picture).apply { localFilePath = path })
            }
            if (messageList.isEmpty()) {
                finish()
                return
            }
            currentMessage = messageList[position]
            // Every page is already known here, so the range is the list itself: 3 paths with
            // position 1 give an indicator of "2/3".
            pageRange = PageRange(messageList.first().msgId, messageList.last().msgId, messageList.lastIndex, position, messageList[position].msgId)
            setupPagerAdapter(position)
            findViewById<ViewPager>(R.id.mViewPager).addOnPageChangeListener(pageChangeListener)
            updatePageIndicatorStatic()
        } else {
            val message = intent.getParcelableExtra<TChatMessage>(KEY_MESSAGE)
            // The creation time is the anchor for the time-based picture queries. Without it there
            // is nothing to page from, so the screen closes.
            if (message?.createTime == null) {
                finish()
                return
            }
            // The extra picks the table, and it defaults to whether the message itself is a group
            // message.
            isGroupChat = intent.getBooleanExtra(KEY_IS_GROUP, message is TGroupChatMessage)
            currentMessage = message
            // The first load starts before the tapped message's time in milliseconds. isInit makes
            // the callback also fetch the later side.
            loadMessageStatic(true, true, message.createTime!!.time)
        }
        // The controls show on open and hide after autoHideDelay unless a tap intervenes.
        scheduleControlsHideStatic(autoHideDelay)
    }

    /**
     * isInit loads the pictures before criticalMsgTime, then (in the callback) those after it;
     * otherwise one batch before or after criticalMsgTime is merged into the pager.
     */
    fun loadMessageStatic(isInit: Boolean, isBefore: Boolean, criticalMsgTime: Long) {
        val message = currentMessage ?: return
        val condition = pictureCondition
        val callback = ShowImageLoadCallback(isInit, this, criticalMsgTime, condition, isBefore)
        // A null result is turned into an empty list, so the callback always receives a list.
        IMDaoHelper.queryMessageList(message.sessionId, isGroupChat, false, isBefore, criticalMsgTime, loadLimit,
            true, condition, false, false) { callback.invoke(it ?: emptyList()) }
    }

    /**
     * Counts the conversation's pictures to know the first, the last and the shown one's place.
     */
    fun loadPageRange() {
        val message = currentMessage ?: return
        // Asks for the session's pictures from time 0 with no row limit, so the list covers the
        // whole conversation.
        IMDaoHelper.queryMessageList(message.sessionId, isGroupChat, true, false, 0L, Int.MAX_VALUE,
            true, pictureCondition, false, false) { all ->
            val list = all ?: emptyList()
            if (list.isEmpty()) return@queryMessageList
            val current = currentMessage ?: return@queryMessageList
            // If the shown message is not in the list, index -1 is raised to 0, so the indicator
            // reads "1/n" instead of "0/n".
            val index = list.indexOfFirst { it.msgId == current.msgId }.coerceAtLeast(0)
            // pageRange and the indicator are changed on the main thread, whichever thread the
            // query calls back on.
            runOnUiThread {
                pageRange = PageRange(list.first().msgId, list.last().msgId, list.lastIndex, index, current.msgId)
                updatePageIndicatorStatic()
            }
        }
    }

    fun updatePageIndicatorStatic() {
        val range = pageRange
        findViewById<TextView>(R.id.tv_page_indicator).text =
            if (range == null) "" else "${range.currentIndex + 1}/${range.lastIndex + 1}"
    }

    fun refreshPagerStatic() {
        // The adapter returns POSITION_NONE for every page, so this rebuilds all pages and picks
        // up newly merged messages.
        findViewById<ViewPager>(R.id.mViewPager).adapter?.notifyDataSetChanged()
        updatePageIndicatorStatic()
    }

    fun toggleControlsStatic() {
        isControlsVisible = !isControlsVisible
        findViewById<View>(R.id.controlsLayout).visibility = if (isControlsVisible) View.VISIBLE else View.GONE
        // Each time the controls appear, a fresh hide is scheduled, which restarts the
        // three-second countdown.
        if (isControlsVisible) scheduleControlsHideStatic(autoHideDelay)
    }

    fun scheduleControlsHideStatic(delay: Long) {
        // Drops any pending hide first, so only the latest schedule fires.
        handler.removeMessages(MSG_HIDE_CONTROLS)
        handler.sendTaskIfAlive(MSG_HIDE_CONTROLS, delay, this) {
            // The flag is checked because the controls may already be hidden by a tap; toggling
            // then would show them again.
            if (isControlsVisible) toggleControlsStatic()
        }
    }

    private fun currentFile(): File? {
        val path = currentMessage?.localFilePath ?: return null
        // An empty path, a missing file or a directory all give null.
        return File(path).takeIf { path.isNotEmpty() && it.isFile }
    }

    fun setupPagerAdapter(position: Int) {
        val pager = findViewById<ViewPager>(R.id.mViewPager)
        // A new adapter is set on every call. The current item and currentMessage change only for
        // a valid position; otherwise the pager shows page 0 and currentMessage is kept.
        pager.adapter = ImagePagerAdapter()
        if (position in messageList.indices) {
            pager.currentItem = position
            currentMessage = messageList[position]
        }
    }

    /**
     * Copies the picture into the shared Pictures collection.
     */
    fun saveImage(file: File) {
        val saved = try {
            // From API 29 the copy goes through MediaStore with a relative path. Older versions
            // write straight into the public Pictures folder.
            if (Build.VERSION.SDK_INT >= 29) {
                val values = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                    put(MediaStore.Images.Media.MIME_TYPE, BitmapUtils.getFileMimeType(file.absolutePath))
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES)
                }
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                // The save counts as done only if insert returned a uri and an output stream
                // opened. Copy errors are thrown and caught below.
                uri != null && contentResolver.openOutputStream(uri)?.use { out -> file.inputStream().use { it.copyTo(out) } } != null
            } else {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).apply { mkdirs() }
                // A file with the same name in Pictures is replaced.
                file.copyTo(File(dir, file.name), overwrite = true)
                true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
        Toast.makeText(this, if (saved) R.string.image_saved else R.string.image_save_failed, Toast.LENGTH_SHORT).show()
    }

    fun shareImage(file: File) {
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/*"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the chosen app open the content uri without storage permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(intent, null))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handleStorageResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        // Removes pending hide tasks so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * One page a message: a chat picture not yet on the device is fetched into the cache by
     * ImageLoadTarget, which saves the path on the message and shows it.
     */
    private inner class ImagePagerAdapter : PagerAdapter() {
        override fun getCount(): Int = messageList.size

        /**
         * The page view itself is the key object returned by instantiateItem.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        /**
         * Forces ViewPager to drop and recreate every page on notifyDataSetChanged, so positions
         * shifted by a merged batch are redrawn.
         */
        override fun getItemPosition(obj: Any): Int = POSITION_NONE

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = layoutInflater.inflate(R.layout.item_show_image_page, container, false) as FrameLayout
            val stateView = page.findViewById<ImageView>(R.id.imageStateView)
            val gifView = page.findViewById<GifImageView>(R.id.gifImageView)
            val scaledView = page.findViewById<SubsamplingScaleImageView>(R.id.scaledImageView)
            val message = messageList[position]
            val activity = this@IMShowImageActivity
            val path = message.localFilePath
            // A picture already on the device is shown at once, without a download.
            if (path.isNotEmpty() && File(path).isFile) {
                showImageStatic(activity, stateView, gifView, scaledView, path)
            } else if (!isSnsMediaFlag && message.getFileId().isNotEmpty()) {
                stateView.setBackgroundResource(R.drawable.grey_rect)
                val sessionRef = Ref.ObjectRef<TSession?>()
                sessionRef.element = TSessionManager.getSession(message.sessionId)
                val url = Constant.DownloadFile_Base_URL + message.getFileId()
                GlideProvider.with(activity).downloadOnly().loadUrl(url)
                    .into(ImageLoadTarget(url, gifView, stateView, sessionRef, message, message.msgId, activity, scaledView))
            } else {
                // With neither a local file nor a file id, the page keeps only the grey
                // placeholder.
                stateView.setBackgroundResource(R.drawable.grey_rect)
            }
            // The same listener is set on the page and on both image views, so a tap anywhere on
            // the picture toggles the controls.
            val toggle = View.OnClickListener { toggleControlsStatic() }
            page.setOnClickListener(toggle)
            scaledView.setOnClickListener(toggle)
            gifView.setOnClickListener(toggle)
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            val page = obj as View
            (page.findViewById<GifImageView>(R.id.gifImageView)?.drawable as? GifDrawable)?.recycle()
            page.findViewById<SubsamplingScaleImageView>(R.id.scaledImageView)?.recycle()
            container.removeView(page)
        }
    }
}
