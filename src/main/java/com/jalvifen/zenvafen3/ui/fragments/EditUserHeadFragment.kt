/*
 * Lets the user pick a profile head image in one of three ways: take a camera photo, pick from the
 * album (both through a crop-capable picker, then compressed on the IO executor), or choose one of
 * twenty bundled default heads in a grid dialog. A head id passed in the arguments is downloaded
 * first and shown through ImageLoadTarget, with a rotating progress view while it loads. Every
 * choice ends in OnHeadPicChangedListener.onHeadPicChanged. The value is a local file path (moved,
 * or copied for a default head, under TempHeads when isSaveSeparately is set) or FILE_ID_PREFIX
 * plus a default head's file id when allowUseFileId is set. isSelectMode and pendingAlbumOpen
 * link the album click handler to resumeAlbumOpen, which replays a click that was held back during
 * select mode. Instances come from newInstance, so the arguments exist before onViewCreated reads
 * them.
 */
package com.jalvifen.zenvafen3.ui.fragments

import imagecompressor.ImageCompressor
import imagecompressor.FileResolver
import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.isNonEmptyFile
import com.zenvafen.timsdk.moveFile
import com.zenvafen.timsdk.utils.TimAssetsResourceHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideImageLoader
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.GridDividerItemDecoration
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.StorageUtils
import com.jalvifen.zenvafen3.utils.showPermissionDeniedDialog
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.StatedButton
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import com.zhihu.matisse.internal.ui.widget.CropImageView
import com.zhihu.matisse.ui.MatisseActivity
import java.io.File
import java.util.EnumSet
import com.bumptech.glide.request.transition.Transition

class EditUserHeadFragment : BaseFragment() {

    /**
     * Receives the chosen head as a path or a FILE_ID_PREFIX value; while null, picks still change
     * the shown image but nothing is reported.
     */
    private var headPicChangedListener: OnHeadPicChangedListener? = null

    fun setHeadPicChangedListener(mOnHeadPicChangedListener: OnHeadPicChangedListener) {
        this.headPicChangedListener = mOnHeadPicChangedListener
    }

    companion object {
        /**
         * Marks a head value as a server file id rather than a local path; buildDefaultHeadDialog
         * prepends it and getFileIdFromUri strips it.
         */
        val FILE_ID_PREFIX = "ZenvaFenFileId://"


        /**
         * Stores the options as arguments and replaces the content of containerId through
         * commitSafely, so the returned fragment may not have a view yet; calls that use
         * requireView, such as disableAlbum or updateUserDefaultHead, must wait until
         * onViewCreated has run.
         */
        fun newInstance(
            activity: AppCompatActivity,
            @IdRes containerId: Int,
            isChildHead: Boolean = false,
            defaultHeadId: String = "",
            allowUseFileId: Boolean = true,
            isSaveSeparately: Boolean = false
        ): EditUserHeadFragment {
            val fragment = EditUserHeadFragment()
            val fragmentManager = activity.supportFragmentManager
            fragment.arguments = Bundle().apply {
                putBoolean("isChildHead", isChildHead)
                putBoolean("isSaveSeparately", isSaveSeparately)
                putString("defaultHeadId", defaultHeadId)
                putBoolean("allowUseFileId", allowUseFileId)
            }
            val ft = fragmentManager.beginTransaction()
            ft.replace(containerId, fragment)
            ft.commitSafely(fragmentManager)
            return fragment
        }

        // Returns the file id behind the prefix, or "" when the uri does not carry one
        fun getFileIdFromUri(uri: String): String {
            if (uri.startsWith(FILE_ID_PREFIX)) {
                return uri.substring(FILE_ID_PREFIX.length)
            }
            return ""
        }

        fun extractFileId(uri: String): String = getFileIdFromUri(uri)
    }

    /**
     * Starts as the album view's own drawable and is swapped for the child placeholder when
     * isChildHead is set.
     */
    private lateinit var placeHolderIcon: Drawable
    /**
     * Built in onViewCreated; updateUserDefaultHead starts it on the progress view, so that method
     * must not run earlier.
     */
    private lateinit var progressAnim: RotateAnimation
    /**
     * Folder holding the local copies of the default heads, taken from the first path that
     * resolves; buildDefaultHeadDialog needs it when allowUseFileId is false, and it stays null if
     * no default head could be resolved.
     */
    private var headDir: File? = null
    private var allowUseFileId: Boolean = true
    /**
     * Set only by resumeAlbumOpen; while true, an album click only hides the keyboard, notifies
     * the interceptor and leaves pendingAlbumOpen set.
     */
    private var isSelectMode: Boolean = false
    /**
     * True when an album click arrived during select mode and has not been replayed yet.
     */
    private var pendingAlbumOpen: Boolean = false

    /**
     * The order fixes the grid positions: selectHeadIndex and the drawable cache in
     * buildDefaultHeadDialog index this list directly. Each entry pairs an asset name under
     * default_user_heads with the file id reported when allowUseFileId is true.
     */
    private val defaultHeads: ArrayList<UserHead> = arrayListOf(
        UserHead("common_user_header_default_1.png", "fe526365-b3d2-4592-b9d3-8443426cb035"),
        UserHead("common_user_header_default_2.png", "9751a7ba-65a0-4ed3-b692-dd0e4d697d6f"),
        UserHead("common_user_header_default_3.png", "48e1c72c-a00a-4811-b77d-30717601db58"),
        UserHead("common_user_header_default_4.png", "5f450775-a3b8-4a4a-8559-1799e3264c37"),
        UserHead("common_user_header_default_5.png", "3dbd58d0-f893-44bf-b3be-0aa8bba4c83e"),
        UserHead("common_user_header_default_6.png", "d5a9417e-2ff3-48b1-9c32-f69d79e3e5a8"),
        UserHead("common_user_header_default_7.png", "35afa695-0dd7-4461-983a-4ce85094001f"),
        UserHead("common_user_header_default_8.png", "3db2ddb9-3f0c-40a0-88df-aec970d7b2cf"),
        UserHead("common_user_header_default_9.png", "7f4a8507-3ae2-4aa1-9ca6-265fab230346"),
        UserHead("common_user_header_default_10.png", "03f2f07d-d1da-4070-9004-f2ea0cc8126a"),
        UserHead("common_user_header_default_11.png", "ede0b8a2-0068-459d-96ed-36cd0c51261d"),
        UserHead("common_user_header_default_12.png", "2db9b5b8-42ff-47a8-b7d6-8d32fe9c782b"),
        UserHead("common_user_header_default_13.png", "7f4055c2-0ef6-4f95-ad92-4abb3f35cc98"),
        UserHead("common_user_header_default_14.png", "de6bc092-273c-42af-9f81-b9abdeca7bc6"),
        UserHead("common_user_header_default_15.png", "8a01b0a2-e79b-4953-ba7a-f3ce4a3ec758"),
        UserHead("common_user_header_default_16.png", "cfc6d996-53d4-4214-a131-6ab43bbdcab0"),
        UserHead("common_user_header_default_17.png", "82a88c1d-baa2-49fa-a394-ce580e11a3ea"),
        UserHead("common_user_header_default_18.png", "dea3a35e-2c51-43c2-8bff-91e38af5260a"),
        UserHead("common_user_header_default_19.png", "6505c7a7-42b4-4bb5-bd96-ca867b9ba30c"),
        UserHead("common_user_header_default_20.png", "b19ec312-793f-4df0-903b-d038adaa4107")
    )

    /**
     * Set before the background copy starts, so a second prepareDefaultHeads call during the copy
     * goes straight to its callback instead of copying again.
     */
    private var defaultHeadsCopied: Boolean = false
    private var isSaveSeparately: Boolean = false
    private var clickInterceptor: ClickInterceptor? = null
    /**
     * Read once in onViewCreated and then cleared, so it only takes effect when set before the
     * view is created.
     */
    private var selectedHeadFilePath: String = ""
    /**
     * False from onSaveInstanceState until the next onResume; onDestroy clears the crop folder
     * only while it is true.
     */
    private var isResumed: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflated with no parent, so the layout root's own layout attributes are not applied as
        // layout params.
        return inflater.inflate(R.layout.fragment_self_info_head, null)
    }

    override fun onDestroy() {
        if (isResumed) {
            // The crop folder is cleared on the IO executor so file deletion does not block the
            // main thread during destroy.
            Schedulers.ioExecutor.execute { clearMatisseCropDir() }
        }
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        this.handlePermissionResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isResumed = false
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // Captured before the arguments are read so that a child head can replace it below.
        placeHolderIcon = requireView().findViewById<MySuperTextView>(R.id.iv_my_album).drawable
        // One full turn every 2000 ms around the view's center, repeating until clearAnimation is
        // called.
        progressAnim = RotateAnimation(
            0f, 359f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f
        ).apply {
            duration = 2000
            repeatCount = Animation.INFINITE
            repeatMode = Animation.RESTART
            interpolator = LinearInterpolator()
        }

        // Read the launch arguments
        arguments?.let {
            val isChildHead = it.getBoolean("isChildHead", false)
            if (isChildHead) {
                placeHolderIcon = ContextCompat.getDrawable(
                    appActivity, R.drawable.face_schedule_head_placeholder
                )!!
                requireView().findViewById<MySuperTextView>(R.id.iv_my_album).setDrawable(placeHolderIcon!!)
            }

            // The false defaults apply only to a missing key; newInstance always writes all four
            // keys.
            allowUseFileId = it.getBoolean("allowUseFileId", false)
            isSaveSeparately = it.getBoolean("isSaveSeparately", false)
            // An empty id only hides the progress view; a non-empty one starts the download.
            updateUserDefaultHead(it.getString("defaultHeadId", ""))
        }

        // Style the title, which opens the head options like the head itself
        val titleView = requireView().findViewById<TextView>(R.id.tv_title)
        titleView.setPressedTextColor(
            0xFF82A1CB.toInt(),
            setColorAlpha(0xFF82A1CB.toInt(), 0.3f)
        )
        titleView.expandTouchArea(24)
        titleView.setOnClickListener {
            requireView().findViewById<MySuperTextView>(R.id.iv_my_album).callOnClick()
        }

        // Show the preselected head image if one was set
        if (selectedHeadFilePath.isNotEmpty()) {
            val drawable = loadLocalDrawable(appActivity, selectedHeadFilePath)
            if (drawable != null) {
                requireView().findViewById<MySuperTextView>(R.id.iv_my_album).setDrawable(drawable)
            }
            // Cleared so that a later view recreation does not decode the same file again.
            selectedHeadFilePath = ""
        }

        // tryLock makes the handler return at once for a locked view; resumeAlbumOpen
        // clears that lock before it replays the click.
        requireView().findViewById<MySuperTextView>(R.id.iv_my_album).setOnClickListener { v ->
            if (v.tryLock()) return@setOnClickListener
            // Set first so that a click during select mode is remembered for resumeAlbumOpen to
            // replay.
            pendingAlbumOpen = true
            if (isSelectMode) {
                baseActivity?.let {
                    var focused = it.currentFocus
                    if (focused == null) {
                        focused = requireView().findViewById<MySuperTextView>(R.id.iv_my_album)
                    }
                    it.hideInputMethodDefaults(focused)
                }
                // The interceptor's answer is ignored here; in select mode the click always stops
                // after notifying it.
                clickInterceptor?.shouldIntercept()
                return@setOnClickListener
            }

            // Outside select mode the click is handled now, so nothing stays pending; an
            // interceptor returning true stops it before the dialog.
            pendingAlbumOpen = false
            if (clickInterceptor?.shouldIntercept() == true) return@setOnClickListener

            // Opens the three-button options dialog, whose clicks DialogCallback routes to the
            // permission requests; the buttons are restyled and relabelled after it is shown.
            baseActivity?.showSimpleDialogTipsDefaults(
                -1,
                -1,
                0,
                DialogCallback(this)
            )?.let { permissionDialog ->
                permissionDialog.hideMessageAndInput()
                permissionDialog.showButtonsContainer()
                permissionDialog.resetPopLineMargin()
                permissionDialog.setButtonLayout(-1)

                (permissionDialog.getButtons()[1] as StatedButton).apply {
                    this.mode = 2
                    this.layerUpDrawable = ContextCompat.getDrawable(
                        appActivity,
                        com.jalvifen.zenvafen3.R.drawable.dialog_common_btn_bg_pressed
                    )
                    this.layerDownDrawable = ContextCompat.getDrawable(
                        appActivity, com.jalvifen.zenvafen3.R.drawable.dialog_common_btn_bg_normal
                    )
                }
                (permissionDialog.getButtons()[0] as StatedButton).apply {
                    this.mode = 2
                    this.layerUpDrawable = ContextCompat.getDrawable(
                        appActivity,
                        com.jalvifen.zenvafen3.R.drawable.dialog_normal_btn_bg_pressed
                    )
                    this.layerDownDrawable = ContextCompat.getDrawable(
                        appActivity, com.jalvifen.zenvafen3.R.drawable.dialog_normal_btn_bg_normal
                    )
                    resetApplied()
                }
                permissionDialog.setButtonTexts(
                    com.jalvifen.zenvafen3.R.string.txt_dialog_camera,
                    com.jalvifen.zenvafen3.R.string.txt_cancel,
                    com.jalvifen.zenvafen3.R.string.txt_album
                )
            }
        }
    }

    fun setSelectedHeadFilePath(path: String) {
        selectedHeadFilePath = path
    }

    /** Restores a head picture chosen earlier: keeps its path as the selection and shows it. */
    fun setHeadImage(path: String) {
        setSelectedHeadFilePath(path)
        val file = java.io.File(path)
        if (file.exists() && view != null) {
            showDownloadedHead(file)
        }
    }

    fun disableAlbum() {
        requireView().findViewById<MySuperTextView>(R.id.iv_my_album).setEnabled(false)
    }

    fun enableAlbum() {
        requireView().findViewById<MySuperTextView>(R.id.iv_my_album).setEnabled(true)
    }

    /**
     * Entering select mode only records the flag. Leaving it replays a held-back album click once
     * and returns true only in that case. For example, a tap during select mode sets
     * pendingAlbumOpen; resumeAlbumOpen(false) then clicks once and returns true, and a second
     * call returns false.
     */
    fun resumeAlbumOpen(isResumed: Boolean): Boolean {
        this.isSelectMode = isResumed
        if (!isResumed && pendingAlbumOpen) {
            pendingAlbumOpen = false
            val albumView = view?.findViewById<MySuperTextView>(R.id.iv_my_album)
            if (albumView != null) {
                // The lock is cleared first, because otherwise the replayed click would hit the
                // tryLock check and do nothing.
                albumView.clearRequestLock()
                albumView.callOnClick()
            }
            return true
        }
        return false
    }

    /**
     * Asks for storage and camera permissions in one showPermissionDeniedDialog call, with no callbacks
     * passed.
     */
    fun requestMediaPermissions() {
        showPermissionDeniedDialog(
            appActivity,
            null,
            null,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    }

    fun requestMediaPermissionsAgain() {
        showPermissionDeniedDialog(
            appActivity,
            null,
            null,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
        )
    }

    /**
     * The callback runs at once on the caller's thread when every default head already has a
     * non-empty local file; otherwise it runs on the IO executor after copyDefaultHeadsToLocal.
     * That is why showMyDefaultHeadIcon moves it back to the main executor.
     */
    private fun prepareDefaultHeads(callBack: () -> Unit) {
        val needCopyFileList = ArrayList<UserHead>()

        if (defaultHeadsCopied) {
            callBack()
            return
        }

        for (head in defaultHeads) {
            val headFilePath = TimAssetsResourceHelper.getFilePathFromAssets(
                "default_user_heads", head.fileName, false
            )
            // A missing path or an empty file queues the head for copying instead of giving
            // headDir.
            if (headFilePath.isNullOrEmpty() || !isNonEmptyFile(headFilePath)) {
                needCopyFileList.add(head)
                continue
            }
            // The first existing file decides headDir; every default head is expected to sit in
            // the same folder.
            if (headDir == null) {
                headDir = File(headFilePath).parentFile
            }
        }

        if (needCopyFileList.isNotEmpty()) {
            if (!defaultHeadsCopied) {
                defaultHeadsCopied = true
                Schedulers.ioExecutor.execute {
                    copyDefaultHeadsToLocal(needCopyFileList, callBack)
                }
            }
        } else {
            // The callback runs before the flag is set, so code in the callback still sees
            // defaultHeadsCopied as false.
            callBack()
            defaultHeadsCopied = true
        }
    }

    /**
     * Runs on the IO executor and asks getFilePathFromAssets again, with the extra true flag, for
     * each queued head. Only the first non-empty path fills headDir, if it is still unset. The
     * callback runs even when some heads yield no path.
     */
    private fun copyDefaultHeadsToLocal(
        needCopyFileList: ArrayList<UserHead>, callBack: () -> Unit
    ) {
        DebugLog.facade.info(logTag, "copyDefaultUserHeadIconToLocal start...")

        for (head in needCopyFileList) {
            var tempFilePath = TimAssetsResourceHelper.getFilePathFromAssets(
                "default_user_heads", head.fileName, true, false
            )

            if (headDir == null) {
                if (!tempFilePath.isNullOrEmpty()) {
                    headDir = File(tempFilePath).parentFile
                }
            }
        }

        DebugLog.facade.info(logTag, "copyDefaultUserHeadIconToLocal end!")

        callBack()
    }

    /**
     * Keeps a bundled asset name together with the server file id of the same head.
     */
    private data class UserHead(val fileName: String, val fileId: String)

    // Only files above 1 KB are decoded as head images
    private fun loadLocalDrawable(context: Context, path: String): Drawable? {
        val file = File(path)
        /**
         * For example, a 900-byte file returns null without decoding, and so does a path that
         * names a folder.
         */
        if (file.exists() && file.isFile && file.length() > 1024L) {
            try {
                val bitmap = BitmapFactory.decodeFile(path)
                // decodeFile gives null for data it cannot decode; the !! turns that into an
                // exception that is caught below, so the method returns null.
                return BitmapDrawable(context.resources, bitmap!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }

    /**
     * Downloads Constant.DownloadFile_Base_URL plus headId as a file through Glide with cookies.
     * ImageLoadTarget then shows the file or hides the progress view. It uses requireView, so it
     * throws when there is no view.
     */
    fun updateUserDefaultHead(headId: String) {
        DebugLog.facade.debug(logTag, "updateUserDefaultHead headId = $headId")
        if (headId.isNotEmpty()) {
            // When the activity is already destroyed, it returns before the progress view is
            // shown.
            if (InnerClassHelper.isActivityDestroyed(appActivity)) return
            requireView().findViewById<View>(R.id.mProgressBar).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.mProgressBar).startAnimation(progressAnim)
            val fileUrl = Constant.DownloadFile_Base_URL + headId
            loadUrlWithCookies<File>(
                GlideProvider.with(appActivity).downloadOnly(), fileUrl
            ).into(ImageLoadTarget(fileUrl, this))
        } else {
            requireView().findViewById<View>(R.id.mProgressBar).visibility = View.GONE
        }
    }

    private fun hideProgressAnimation() {
        requireView().findViewById<View>(R.id.mProgressBar).clearAnimation()
        requireView().findViewById<View>(R.id.mProgressBar).visibility = View.GONE
    }

    /**
     * Stops the progress view, then decodes the file to the album view's measured size in RGB_565,
     * which takes two bytes per pixel instead of four. A decode error is printed and leaves the
     * previous drawable in place.
     */
    private fun showDownloadedHead(resource: File) {
        requireView().findViewById<View>(R.id.mProgressBar).clearAnimation()
        requireView().findViewById<View>(R.id.mProgressBar).visibility = View.GONE

        try {
            val albumView = view?.findViewById<MySuperTextView>(R.id.iv_my_album)
            if (albumView != null) {
                val bitmap = BitmapUtils.decodeFileKeepAspect(
                    resource.absolutePath,
                    requireView().findViewById<MySuperTextView>(R.id.iv_my_album).measuredWidth,
                    requireView().findViewById<MySuperTextView>(R.id.iv_my_album).measuredHeight,
                    Bitmap.Config.RGB_565
                )
                albumView.setDrawable(
                    BitmapDrawable(resources, bitmap)
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns without launching when no crop folder is available. Otherwise it sets up the picker
     * for JPEG, PNG, BMP and WEBP with a rectangular crop into that folder, and launches
     * MatisseActivity with the album view's text as toolbar title; the result goes to
     * onAlbumPickResult.
     */
    fun openAlbum() {
        val cacheDir = StorageUtils.getNamedDir(appActivity, "MatisseCropPicDir")
            ?: return
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val maxWidthHeight = DisplayUtils.getScreenWidth(appActivity)
        // With a measured width of 100 px this gives 0.9 * 100 * 2 = 180, passed to both h and i;
        // a view not yet measured gives 0.
        val corner = (0.9 * requireView().findViewById<MySuperTextView>(R.id.iv_my_album).measuredWidth * 2).toInt()

        Matisse.from(this).choose(
            EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP)
        ).countable(false).spanCount(3).theme(R.style.CommonMatisseCropStyle)
            .maxSelectable(1).thumbnailScale(0.85f).showPreview(true).crop(true).cropFocusWidth(corner)
            .cropFocusHeight(corner).cropWidth(maxWidthHeight).cropHeight(maxWidthHeight)
            .cropFocusStyle(CropImageView.Style.RECTANGLE).showSingleMediaType(true).cropLockAspectRatio(true).autoHideToolbarOnSingleTap(true)
            .cropCacheDir(cacheDir).actionEnabled(true).imageEngine(GlideImageLoader())
        com.zhihu.matisse.MatisseUi.configuration = com.zhihu.matisse.MatisseUi.createConfiguration(appActivity)

        com.ralvarex.activitylauncher.ActivityLauncher.init(this).startActivityForResult(
            Intent(
                appActivity, MatisseActivity::class.java
            ).apply {
                this.putExtra(
                    "MatisseToolbarTitle",
                    requireView().findViewById<MySuperTextView>(R.id.iv_my_album).text.toString()
                )
            }) { resultCode, data ->
            onAlbumPickResult(resultCode, data)
        }
    }

    /**
     * Uses the same picker setup as openAlbum plus a capture provider with an authority ending in
     * ".fileprovider". It titles the screen with the camera text and sends the result to
     * onCameraPickResult.
     */
    fun openCameraCapture() {
        val cacheDir = StorageUtils.getNamedDir(appActivity, "MatisseCropPicDir")
            ?: return
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        val maxWidthHeight = DisplayUtils.getScreenWidth(appActivity)
        val corner = (0.9 * requireView().findViewById<MySuperTextView>(R.id.iv_my_album).measuredWidth * 2).toInt()

        Matisse.from(this).choose(
            EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP)
        ).countable(false).spanCount(2).theme(R.style.CommonMatisseCropStyle)
            .maxSelectable(1).thumbnailScale(0.85f).crop(true).cropFocusWidth(corner)
            .cropFocusHeight(corner).cropWidth(maxWidthHeight).cropHeight(maxWidthHeight)
            .showSingleMediaType(true).cropFocusStyle(CropImageView.Style.RECTANGLE).capture(true).captureOnly(true).captureStrategy(
                CaptureStrategy(
                    true, appActivity.packageName + ".fileprovider"
                )
            ).cropLockAspectRatio(true).autoHideToolbarOnSingleTap(true).actionEnabled(true).cropCacheDir(cacheDir).imageEngine(GlideImageLoader())
        com.zhihu.matisse.MatisseUi.configuration = com.zhihu.matisse.MatisseUi.createConfiguration(appActivity)

        com.ralvarex.activitylauncher.ActivityLauncher.init(this).startActivityForResult(
            Intent(
                appActivity, MatisseActivity::class.java
            ).apply { this.putExtra("MatisseToolbarTitle", appActivity.getString(R.string.txt_dialog_camera)) }) { resultCode, data ->
            onCameraPickResult(resultCode, data)
        }
    }

    /**
     * The result code is not checked; any non-null data is treated as a finished pick.
     */
    private fun onCameraPickResult(resultCode: Int, data: Intent?) {
        if (data == null) return
        handleMatisseResult(data)
    }

    private fun onAlbumPickResult(resultCode: Int, data: Intent?) {
        if (data == null) return
        handleMatisseResult(data)
    }

    /**
     * Hides the progress view through post. It then takes only the first picked item: a uri
     * directly on Android Q and later, or a file uri built from the first path below Q.
     * Compression runs on the IO executor.
     */
    private fun handleMatisseResult(data: Intent) {
        val progressBar = view?.findViewById<View>(R.id.mProgressBar)
        progressBar?.post { hideProgress() }

        val takeImageUri: Uri? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Matisse.obtainResult(data)[0]
        } else {
            Uri.fromFile(FileResolver.toFile(Matisse.obtainPathResult(data)[0]))
        }

        // 使用前面定义的应用上下文（不会内存泄漏）
        val applicationContext = appActivity.applicationContext
        Schedulers.ioExecutor.execute {compressSelectedImage(applicationContext, takeImageUri!!)}
    }

    private fun hideProgress() {
        val progressBar = view?.findViewById<View>(R.id.mProgressBar) ?: return
        progressBar.clearAnimation()
        progressBar.visibility = View.GONE
    }

    /**
     * Writes a copy with the "Compressed_" prefix into the crop folder and decodes it on this IO
     * thread, so the main thread only swaps the drawable. An empty output leaves the current head
     * unchanged.
     */
    private fun compressSelectedImage(context: Context, imageUri: Uri) {
        val builderOptions = ImageCompressor.Builder(context)
        val compressOutputDir = StorageUtils.getNamedDir(context, "MatisseCropPicDir")!!

        val compressor =
            builderOptions.setTargetDir(compressOutputDir.absolutePath).setFilename("Compressed_").build()
        val outputFile = compressor.compress(imageUri)
        if (outputFile.length() > 0L) {
            val drawable: Drawable =
                BitmapDrawable(context.resources, BitmapFactory.decodeFile(outputFile.absolutePath))
            // 在主线程刷新图片
            Schedulers.mainExecutor.execute ({ applySelectedHead(drawable, outputFile)})
        }
    }

    /**
     * Does nothing when the activity is destroyed. With isSaveSeparately the file is placed under
     * TempHeads and that path is reported; if the move fails, the crop-folder path is reported
     * instead.
     */
    private fun applySelectedHead(drawable: Drawable, selectHeadFile: File) {
        if (InnerClassHelper.isActivityDestroyed(appActivity)) return
        view?.findViewById<MySuperTextView>(R.id.iv_my_album)?.setDrawable(drawable)

        val listener = headPicChangedListener
        if (listener != null) {
            var headFilePath = selectHeadFile.absolutePath
            if (isSaveSeparately) {
                headFilePath = copyToTempHeads(selectHeadFile)
                if (headFilePath.isEmpty()) {
                    headFilePath = selectHeadFile.absolutePath
                }
            }
            listener.onHeadPicChanged(headFilePath)
        }
    }

    /**
     * Keeps the file name inside TempHeads, outside the crop folder that onDestroy clears. Returns
     * "" when moveFile reports failure, and the caller then falls back to the source path.
     */
    private fun copyToTempHeads(file: File): String {
        val tempDir = StorageUtils.getNamedDir(appActivity, "TempHeads")!!
        if (!tempDir.exists()) {
            tempDir.mkdirs()
        }
        val tempFile = File(tempDir, file.name)
        return if (file.moveFile(tempFile)) {
            tempFile.absolutePath
        } else ""
    }

    /**
     * Nothing happens when getNamedDir gives no folder.
     */
    private fun clearMatisseCropDir() {
        val cropDir = StorageUtils.getNamedDir(appActivity, "MatisseCropPicDir")
        if (cropDir != null) {
            cropDir.deleteRecursively()
        }
    }

    /**
     * Builds the default-head picker: a 4-column grid of the twenty heads, with the confirm
     * buttons enabled only while a head is selected. Thumbnails are decoded from assets when first
     * bound, scaled to the album view's measured size and cached by position. The right button
     * applies the cached bitmap and reports the choice.
     */
    private fun buildDefaultHeadDialog(fragment: EditUserHeadFragment) {
        val dialog = ZenvafenStyleDialog.createDialog(
            fragment.appActivity, R.string.dialog_title_choose_head, -1
        )
        dialog.setTitle(fragment.getString(R.string.txt_selection)).setMessage(fragment.getString(R.string.txt_edit_user_prompt))
        val pad = DisplayUtils.dpToPx(fragment.appActivity, 16f)
        // -1 means no selection; the adapter and the dialog callback both read this captured
        // variable.
        var selectHeadIndex = -1
        dialog.disableButton()

        val drawables: Array<Drawable?> = arrayOfNulls(fragment.defaultHeads.size)
        val sizes: Array<Int?> = arrayOfNulls(2)
        // Measured once when the dialog is built; a zero size would make createScaledBitmap throw.
        sizes[0] = fragment.requireView().findViewById<MySuperTextView>(R.id.iv_my_album).measuredWidth
        sizes[1] = fragment.requireView().findViewById<MySuperTextView>(R.id.iv_my_album).measuredHeight

        val adapter: BaseQuickAdapter<UserHead, BaseViewHolder> =
            object : BaseQuickAdapter<UserHead, BaseViewHolder>(R.layout.fragment_model_head_item) {
                override fun convert(helper: BaseViewHolder, item: UserHead) {
                    // layoutPosition equals the index in defaultHeads, because the list is handed
                    // to the adapter unchanged.
                    var drawable1 = drawables[helper.layoutPosition]
                    if (drawable1 == null) {
                        val bitmap = helper.itemView.context.assets.open("default_user_heads/" + item.fileName).use {
                            BitmapFactory.decodeStream(it)
                        }
                        drawables[helper.layoutPosition] = BitmapDrawable(
                            context.resources, Bitmap.createScaledBitmap(
                                bitmap,
                                sizes[0]!!,
                                sizes[1]!!,
                                true
                            )
                        )
                        drawable1 = drawables[helper.layoutPosition]
                    }

                    helper.getView<MySuperTextView>(R.id.iv_user_head)
                        .setDrawable(drawable1)
                    // Show the check mark only on the selected head
                    helper.setGone(
                        R.id.iv_check,
                        selectHeadIndex != helper.layoutPosition
                    )
                }
            }

        // Tapping the selected head clears the selection and disables the buttons; tapping another
        // selects it. For example, picking 2 and then 5 redraws both items; tapping 5 again sets
        // -1 and redraws only 5.
        adapter.setOnItemClickListener { adapter, view, position ->
            val oldSelectHeadIndex = selectHeadIndex
            if (selectHeadIndex == position) {
                selectHeadIndex = -1
                dialog.disableButton()
            } else {
                selectHeadIndex = position
                dialog.enableButton()
            }

            // The old item needs a redraw only when something else was selected, so that its check
            // mark disappears.
            if (oldSelectHeadIndex >= 0 && oldSelectHeadIndex != position) {
                adapter.notifyItemChanged(oldSelectHeadIndex)
            }
            adapter.notifyItemChanged(position)
        }

        val recyclerView = RecyclerView(fragment.appActivity)
        val layoutParams =
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        // The top margin is an eighth of the 16 dp padding; if pad is 48 px, the top gets 6 px and
        // the bottom 48 px.
        layoutParams.setMargins(0, pad / 8, 0, pad)
        recyclerView.setLayoutParams(layoutParams)
        // Four columns put the twenty heads in five rows.
        recyclerView.setLayoutManager(GridLayoutManager(fragment.appActivity, 4))
        recyclerView.addItemDecoration(GridDividerItemDecoration(pad, 0))
        recyclerView.setAdapter(adapter)

        adapter.setList(fragment.defaultHeads)
        dialog.setContentView(recyclerView)

        dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                // With allowUseFileId the listener gets FILE_ID_PREFIX plus the head's file id.
                // Otherwise it gets the local file under headDir, but only when that file exists
                // and is not empty, and the file is copied under TempHeads first when
                // isSaveSeparately is set, so the default head stays for a later pick.
                if (selectHeadIndex != -1) {
                    fragment.requireView()
                        .findViewById<MySuperTextView>(R.id.iv_my_album)
                        .setDrawable(
                            BitmapDrawable(
                                fragment.requireView().findViewById<MySuperTextView>(R.id.iv_my_album)
                                    .context.resources, ((drawables[selectHeadIndex] as BitmapDrawable).bitmap)
                            )
                        )
                    fragment.requireView().findViewById<View>(R.id.mProgressBar).clearAnimation()
                    fragment.requireView().findViewById<View>(R.id.mProgressBar).visibility = View.GONE

                    if (fragment.allowUseFileId) {
                        if (fragment.headPicChangedListener != null) {
                            fragment.headPicChangedListener!!.onHeadPicChanged(
                                FILE_ID_PREFIX + fragment.defaultHeads[selectHeadIndex].fileId
                            )
                        }
                    } else {
                        val headDir = fragment.headDir
                        if (headDir != null) {
                            val headFile = File(headDir, fragment.defaultHeads[selectHeadIndex].fileName)
                            if (headFile.exists() && headFile.length() > 0 && fragment.headPicChangedListener != null) {
                                var headPath = headFile.absolutePath
                                if (fragment.isSaveSeparately) {
                                    val tempFile = File(StorageUtils.getNamedDir(fragment.appActivity, "TempHeads")!!, headFile.name)
                                    headPath = try { headFile.copyTo(tempFile, true).absolutePath } catch (e: Exception) { "" }
                                    if (headPath.isEmpty()) {
                                        headPath = headFile.absolutePath
                                    }
                                }
                                fragment.headPicChangedListener!!.onHeadPicChanged(headPath)
                            }
                        }
                    }
                }
            }
        })
        dialog.showWithTag()
    }

    /**
     * The dialog is built on the main executor, because prepareDefaultHeads may call back from the
     * IO thread.
     */
    fun showMyDefaultHeadIcon() {
        prepareDefaultHeads({
            Schedulers.mainExecutor.execute({
                this.buildDefaultHeadDialog(this)
            })
        })
    }

    interface OnHeadPicChangedListener {
        fun onHeadPicChanged(path: String)
    }

    /**
     * Returning true stops an album click before the options dialog opens; in select mode the
     * return value is ignored.
     */
    interface ClickInterceptor {
        fun shouldIntercept(): Boolean
    }

    // Glide target
    class ImageLoadTarget(url: String, private val fragment: EditUserHeadFragment) : CachedFileTarget(url) {
        /**
         * Hides the progress view on the album view's thread through post; nothing happens when
         * the fragment has no view.
         */
        override fun onLoadFailed(errorDrawable: Drawable?) {
            super.onLoadFailed(errorDrawable)
            val albumView = fragment.view?.findViewById<MySuperTextView>(R.id.iv_my_album)
            if (albumView != null) {
                albumView.post {
                    fragment.hideProgressAnimation()
                }
            }
        }

        /**
         * Only a non-empty file is shown, after a 100 ms delay on the album view, which gives the
         * view time to be measured before showDownloadedHead reads its size.
         */
        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            if (resource.length() > 0) {
                val albumView =
                    fragment.view?.findViewById<MySuperTextView>(R.id.iv_my_album)
                if (albumView != null) {
                    albumView.postDelayed({
                        fragment.showDownloadedHead(resource)
                    }, 100)
                }
            }
        }
    }

    // Dialog callback
    class DialogCallback(private val fragment: EditUserHeadFragment) :
        ZenvafenStyleDialog.DialogCallback() {
        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
            super.onLeftClick(dialog)
            fragment.requestCameraPermission()
        }

        override fun onCenterClick(dialog: ZenvafenStyleDialog?) {
            super.onCenterClick(dialog)
            fragment.requestAlbumPermission()
        }

        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
            fragment.requestGalleryPermission()
            // The permission request starts at once, while the base right-click handling runs 500
            // ms later on the main handler.
            Schedulers.mainExecutor.handler.postDelayed({super.onRightClick(dialog)}, 500)
        }
    }
}
