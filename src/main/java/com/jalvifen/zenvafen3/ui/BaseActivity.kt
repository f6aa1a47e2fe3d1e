/*
 * Provides a shared base for the app's screens. It wraps the base context to force the app locale
 * and a font scale of 1, builds a toolbar from views found through a per-activity id cache, and
 * drives common dialogs for update notes, friend applications, locked watches and device-access
 * failures. onCreate runs resource and window checks, lets the subclass build its layout through
 * loadViewAndDataAfterOnCreate, then adds an optional MQTT status strip and offers to resume a
 * pending data sync. Subclasses call setupToolbar or initToolbarInternal only after their layout
 * exists, because every toolbar lookup goes through findViewCached. Device requests go through
 * accessDeviceWithUserPermissionCheck, which checks permission and online state on the io
 * scheduler and reports back on the ui scheduler.
 */
package com.jalvifen.zenvafen3.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.ResultReceiver
import android.os.SystemClock
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.collection.LruCache
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.ApiRequest
import com.lorrerel.qutts.RequestSender
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.UnreadCountListener
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.BuildConfig
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.WatchLockScreenRecord
import com.jalvifen.zenvafen3.obb.AppResourceLoadService
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.ui.fragments.TipsDeviceOfflineFragment
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DebugLog
import androidx.fragment.app.Fragment
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.NetworkConnectionMonitor
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.setDefaultPadding
import com.jalvifen.zenvafen3.utils.autoResizeText
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.getDeviceName
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseActivityBindings
import com.jalvifen.zenvafen3.utils.setHorizontalMargin
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.setIndentText
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.setSize
import com.jalvifen.zenvafen3.view.dialog.BaseDialogFragment
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.util.regex.Pattern

/**
 * Subclasses must implement loadViewAndDataAfterOnCreate. MQTT connection states arrive through
 * the listener interface's onMqttConnectStateChanged, but only after onCreate registers this
 * activity, which happens only when needShowMqttStatus returns true.
 */
abstract class BaseActivity: AppCompatActivity(), UnreadCountListener {

    /**
     * Broadcast action strings. Within this class only ACTION_LANGUAGE_CHANGED is handled, by
     * broadcastReceiver recreating the activity.
     */
    companion object ActionKeys {

        val ACTION_NEED_TO_ADD_DEVICE = "com.jalvifen.zenvafen3.Action_NeedToAddDevice"
        val ACTION_DEVICE_INFO_CHANGED = "com.jalvifen.zenvafen3.Action_DeviceInfoChanged"
        val ACTION_LANGUAGE_CHANGED = "com.jalvifen.zenvafen3.Action_LanguageChanged"

        /** Asks MainActivity to (re)select a watch: extras willSelectedDevice, isForceSwitchDev. */
        @JvmStatic
        fun needToAddDeviceAction() = ACTION_NEED_TO_ADD_DEVICE

        @JvmStatic
        fun getSelectDeviceAction() = ACTION_NEED_TO_ADD_DEVICE

        @JvmStatic
        fun getSwitchDeviceAction() = ACTION_NEED_TO_ADD_DEVICE

        /** A watch's name or child info changed. */
        @JvmStatic
        fun deviceInfoChangedAction() = ACTION_DEVICE_INFO_CHANGED

        @JvmStatic
        fun action() = ACTION_DEVICE_INFO_CHANGED

        // The same actions under the names other callers read them by.
        val actionKeys: ActionKeys get() = this

        fun getMainAction() = ACTION_NEED_TO_ADD_DEVICE

        val callForMainNavigationSelectedDevice get() = ACTION_NEED_TO_ADD_DEVICE

        val actionSwitchDevice get() = ACTION_NEED_TO_ADD_DEVICE

        val actionChildInfoChanged get() = ACTION_DEVICE_INFO_CHANGED

    }

    /**
     * Bitmap cache kept in a companion object, so every activity in the process shares the same 20
     * entries. Putting a 21st entry evicts the least recently used one.
     */
    class BitmapCache {

        companion object {

            private val cache = LruCache<String, Bitmap>(20)

            fun get(resId: Int): Bitmap? {
                // Keys are the resource id in uppercase hexadecimal, padded with spaces to width
                // 8. For example, id 255 becomes six spaces followed by "FF", so get and put must
                // use this same format to meet.
                val key = String.format("%8X", resId)
                return getByKey(key)
            }

            /**
             * Returns null both for a missing key and for a bitmap that was already recycled, so
             * callers never receive a recycled bitmap. The stale entry stays in the cache until it
             * is evicted.
             */
            fun getByKey(id: String): Bitmap? = cache.get(id)?.let { if(it.isRecycled) null else it }

            fun put(resId: Int, bitmap: Bitmap) {
                val key = String.format("%8X", resId)
                putByKey(key, bitmap)
            }

            fun putByKey(id: String, bitmap: Bitmap) {
                cache.put(id, bitmap)
            }

            // The same cache under the names some callers use.
            val helper: Companion get() = this

            fun getBitmapByResId(resId: Int): Bitmap? = get(resId)

            fun putBitmapByResId(resId: Int, bitmap: Bitmap) = put(resId, bitmap)

            fun getBitmap(resId: Int): Bitmap? = get(resId)

            fun putBitmap(resId: Int, bitmap: Bitmap) = put(resId, bitmap)

            /**
             * Recycles and removes every bitmap whose key is listed under storeKey in
             * bitmapStoreKeys, then drops that list. onDestroy passes the activity itself. Nothing
             * happens when no list is stored for the key.
             */
            fun recycle(storeKey: Any) {
                val keys = bitmapStoreKeys[storeKey]

                if(keys != null) {
                    keys.forEach {
                        cache.get(it)?.recycle()
                        cache.remove(it)
                    }

                    bitmapStoreKeys.remove(storeKey)
                }
            }

        }

    }

    /**
     * Hook for subclasses that is called with a changed BaseDialogFragment. The default does
     * nothing.
     */
    /**
     * Lifecycle trail of the app's fragments (BaseFragment reports each destruction), written to
     * the debug log next to the activities' own lifecycle lines.
     */
    object FragmentTracker {
        fun onFragmentDestroyed(fragment: Fragment) {
            DebugLog.Companion.log("FragmentTracker", "${fragment.javaClass.simpleName} destroyed (host ${fragment.activity?.javaClass?.simpleName})")
        }
    }

    open fun onDialogFragmentChanged(dialogFragment: BaseDialogFragment) {

    }

    /**
     * One-shot layout listener. On the first layout pass it removes itself, then passes the item
     * size as titleWidth and the toolbar's contentInsetStart as maxLeftOffset to setupTitleView.
     * Running after layout lets setupTitleView read the title's real lineCount.
     */
    private inner class ToolBarLayoutListener(val toolBar: Toolbar, val itemSize: Int): ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            toolBar.viewTreeObserver.removeOnGlobalLayoutListener(this)
            // If the title view was not found, nothing is adjusted.
            val title = titleView ?: return
            setupTitleView(itemSize, toolBar.contentInsetStart, title, toolBar)
        }
    }

    /**
     * Simple class name of the concrete subclass, returned by getTag2 unless a subclass overrides
     * it.
     */
    private val tag: String = javaClass.simpleName

    /** The same name, for the subclasses' log lines. */
    protected val TAG: String
        get() = tag

    val thisActivity: BaseActivity
        @JvmName("thisActivityRef") get() = this
    /**
     * Set in onCreate only after loadViewAndDataAfterOnCreate returns. During that call it is
     * still null, so hideInputMethod then only clears focus.
     */
    var inputMethodManager: InputMethodManager? = null
        private set

    /**
     * Companion of DebugLog, used for the lifecycle log lines below.
     */
    val mqttLogger = DebugLog.Companion
        @JvmName("mqttLoggerRef") get

    protected var immersionBar: ImmersionBar? = null
        @JvmName("immersionBarOrNull") get
        private set

    protected var navButton: ImageButton? = null

    /**
     * Created with this activity as its context when the activity is constructed. showProgressBar
     * and dismissLoading delegate to it.
     */
    var loaderDialog: LoadingOverlay = LoadingOverlay(this)
        private set

    fun getLoader(): LoadingOverlay = loaderDialog

    /**
     * Tag used in logs. Subclasses may override it to log under another name.
     */
    protected open fun getTag2(): String = tag
    var toolbar: Toolbar? = null
        protected set
    var rightContainer: ViewGroup? = null
        protected set
    /**
     * Custom title view, found by initToolbarInternal and resized by ToolBarLayoutListener.
     */
    var titleView: TextView? = null
        @JvmName("titleViewOrNull") get

    /**
     * Created in onCreate only when needShowMqttStatus returns true and the toolbar_layout view
     * exists. Until then updateMqttStatusOnUi returns early.
     */
    private var mqttStatusLayout: ViewGroup? = null

    /**
     * Clears focus first, then hides the keyboard using the view's window token. A null view does
     * nothing.
     */
    open fun hideInputMethod(view: View?, flag: Int = 0, resultReceiver: ResultReceiver? = null) {
        if(view != null) {
            view.clearFocus()
            inputMethodManager?.hideSoftInputFromWindow(view.windowToken, flag, resultReceiver)
        }
    }

    open fun dismissLoading() {
        loaderDialog.hide()
    }

    /**
     * Maps view ids to views already found. Entries are only added and never removed here, so
     * after a view is replaced, a lookup still returns the first view found for that id.
     */
    var viewCache: MutableMap<Int, View> = LinkedHashMap()
    /**
     * Cleared by disableAppLockCheck. While it is true, onResume may refresh the login.
     */
    private var appLockCheckEnabled = true

    /**
     * Recreates the activity when the language changes, so resources reload under the new locale.
     * Any other action is ignored.
     */
    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if((intent != null) && (intent.action == ACTION_LANGUAGE_CHANGED)) {
                thisActivity.recreate()
                return
            }
        }
    }

    /**
     * Default toolbar setup, which also auto-fits the title text.
     */
    open fun setupToolbar() {
        initToolbarInternal(true)
    }

    /**
     * Looks up the toolbar in the inflated layout. When it is absent, only the action bar flags at
     * the end can take effect.
     */
    protected fun initToolbarInternal(initTitleTextView: Boolean) {
        val toolbar = findViewCached(R.id.toolbar) as Toolbar?
        this.toolbar = toolbar
        if(toolbar != null) {
            val itemSize = AppContextHolder.ToolbarDimens.toolbarItemSize
            // The title gets the typeface for the simplified Chinese locale, with an empty
            // callback.
            titleView = (findViewCached(R.id.id_tvTitle) as TextView?)?.also {
                it.applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) { }
            }
            // Defers title sizing until the toolbar has been laid out.
            toolbar.viewTreeObserver.addOnGlobalLayoutListener(ToolBarLayoutListener(toolbar, itemSize))

            // Empties the built-in title and subtitle so that only the custom title view shows
            // text.
            toolbar.title = ""

            toolbar.subtitle = ""

            // The two navigation bitmaps are decoded once per process. Only the first key is
            // checked, because both are cached in the same pass. Each bitmap is stored only when
            // its decoding succeeded.
            if(BitmapCache.get(R.drawable.toolbar_back_normal) == null) {
                val iconSize = AppContextHolder.ToolbarDimens.smallIconSize
                var image = BitmapUtils.decodeResource(resources, R.drawable.toolbar_back_normal, 0, iconSize)
                if(image != null) {
                    BitmapCache.put(R.drawable.toolbar_back_normal, image)
                }
                image = BitmapUtils.decodeResource(resources, R.drawable.toolbar_back_pressed, 0, iconSize)
                if(image != null) {
                    BitmapCache.put(R.drawable.toolbar_back_pressed, image)
                }
            }

            // Combines the two cached bitmaps into a pressed-state selector for the navigation
            // icon. If a bitmap is missing, BitmapDrawable receives null.
            with(BitmapUtils.createPressedSelector(BitmapDrawable(resources,
                BitmapCache.get(R.drawable.toolbar_back_normal)),
                BitmapDrawable(resources, BitmapCache.get(R.drawable.toolbar_back_pressed)))) {
                toolbar.navigationIcon = this
            }

            // Makes this toolbar the support action bar, which is what supportActionBar returns
            // further down.
            setSupportActionBar(toolbar)

            // Taps on the navigation button go to onToolbarLeftButtonClick, which finishes the
            // activity by default.
            toolbar.setNavigationOnClickListener { onToolbarLeftButtonClick(it) }
            // Uses the start inset when it is positive, else the left inset. For example, start 0
            // and left 16 give 16, which then becomes both the width and the height of the
            // navigation button.
            val maxLeftOffset = with(toolbar) {
                if(contentInsetStart > 0) contentInsetStart else contentInsetLeft
            }
            // Reads Toolbar's private mNavButtonView field by reflection to reach the navigation
            // ImageButton. If the field is missing or holds another type, navButton stays null and
            // the button keeps its default size.
            val field = JavaReflectUtils.getField(Toolbar::class.java, "mNavButtonView")

            val navSet = if(field != null) { field.get(toolbar) } else { null }

            val imageButton: ImageButton? = if(navSet is ImageButton) { navSet } else { null }

            if(imageButton != null) {
                navButton = imageButton
                imageButton.scaleType = ImageView.ScaleType.CENTER_INSIDE
                imageButton.minimumWidth = 0
                imageButton.setSize(maxLeftOffset, maxLeftOffset)
                imageButton.setDefaultPadding()
            }
            // Right-side container. Its text child and image child share one click listener.
            rightContainer = findViewCached(R.id.id_rlRight) as FrameLayout?

            val rightTouchListener = View.OnClickListener { v ->
                if((v != null) && v.releaseLock(1000)) { return@OnClickListener }
                // Repeat clicks on the same view within 1000 ms are dropped before this point.
                // View identity, resolved through the id cache, then picks between the text
                // handler and the image handler.
                if(v == findViewCached(R.id.id_tvRight)) {
                    onToolbarRightTextClick(v)
                } else if(v == findViewCached(R.id.id_ivRight)) {
                    onToolbarRightButtonClick(v)
                }
            }

            // When the container exists, the casts require both id_tvRight and id_ivRight to
            // exist. Each gets padding before the shared listener is attached.
            if(rightContainer != null) {
                (findViewCached(R.id.id_tvRight) as TextView).setDefaultPadding()
                (findViewCached(R.id.id_ivRight) as ImageView).setDefaultPadding()
                (findViewCached(R.id.id_tvRight) as TextView).setOnClickListener(rightTouchListener)
                (findViewCached(R.id.id_ivRight) as ImageView).setOnClickListener(rightTouchListener)
            }

            // Subclass hook that runs after the standard toolbar parts are wired and before the
            // title is auto-fitted.
            setupToolbarExtras()

            // Passing false skips auto-fit, so the title keeps the size given by its layout.
            if(initTitleTextView) {
                val title = titleView

                if(title != null) {
                    title.autoResizeText()
                }
            }
        }

        // Enables the home-as-up arrow whenever an action bar exists, whether or not the toolbar
        // was found.
        val supportActionBar2 = supportActionBar

        if(supportActionBar2 != null) {
            supportActionBar2.setHomeButtonEnabled(true)
            supportActionBar2.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * 子类需要自定义Toolbar布局时重写此方法
     */
    open fun setupToolbarExtras() {

    }

    /**
     * Returns true when a touch lands outside the focused EditText's rectangle in window
     * coordinates. Any other focused view never triggers hiding. Example: a field at left 0 and
     * top 100 with height 50 spans y 100 to 150, so a touch at y 160 returns true.
     */
    protected open fun shouldInterceptTouch(view: View?, ev: MotionEvent): Boolean {
        if((view == null) || (view !is EditText)) {
            return false
        }
        val field = view
        val location = intArrayOf(0, 0)
        field.getLocationInWindow(location)
        val left = location[0]
        val top = location[1]
        val bottom = top + field.height
        val right = left + field.width
        return (ev.x < left) || (ev.x > right) || (ev.y < top) || (ev.y > bottom)
    }

    @Keep
    protected abstract fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?)

    /**
     * The default left toolbar action finishes the activity. finish also hides the keyboard.
     */
    open fun onToolbarLeftButtonClick(v: View) {
        finish()
    }

    open fun onToolbarRightButtonClick(v: View) {
    }

    open fun onToolbarRightTextClick(v: View) {
    }

    /**
     * The default only forces a single line. Overrides receive the toolbar item size and the start
     * inset to size the title themselves.
     */
    open fun setupTitleView(titleWidth: Int, maxLeftOffset: Int, titleView: TextView, toolbar: Toolbar) {
        if(titleView.lineCount == 2) {
            titleView.setLines(1)
        }
        titleView.setSingleLine()
    }

    /**
     * Subclasses return true to get the MQTT connection strip under the toolbar and the state
     * callbacks that drive it.
     */
    open fun needShowMqttStatus(): Boolean {
        return shouldShowTipsBar()
    }

    /** The same strip under the name some screens override. */
    open fun shouldShowTipsBar(): Boolean = false

    fun disableAppLockCheck() {
        appLockCheckEnabled = false
    }

    /**
     * Picks between two avatar drawables by prefix: ids starting with "D_" get the first, every
     * other id gets the second.
     */
    fun getDefaultAvatar(userId: String): Int {
        return if(userId.startsWith("D_")) R.drawable.avatar_default_device else R.drawable.avatar_default_user
    }

    fun showLoading() {
        showProgressBar()
    }

    /**
     * Builds a three-button dialog for a pending friend application, with both nicknames filled
     * into the message. The first and third buttons are moved into a weighted row at the top, and
     * the middle button is restyled. The byte i selects the message text and the boolean passed to
     * both TimSdk calls; only i equal to 7 gives true.
     */
    fun showAddFriendConfirmDialog(childUserId: String, friendUserId: String, i: Byte) {
        val dialog = ZenvafenStyleDialog.createDialog(this, R.string.dialog_title_friend_request, -1)
        val imUser = ImUser.CREATOR
        // Nicknames come from getDefaultNickName, given each user id and the cached session
        // nickname, which may be null.
        val selfNickname = imUser.getDefaultNickName(childUserId, TSessionManager.getUser(childUserId, true)?.NickName)
        val contactPeerNickname = imUser.getDefaultNickName(friendUserId, TSessionManager.getUser(friendUserId, true)?.NickName)
        dialog.getMessageView().text = getString(if(i == 7.toByte()) R.string.add_friend_confirm_message_request else R.string.add_friend_confirm_message, selfNickname, contactPeerNickname)
        dialog.setButtonsWidth(-1)
        val buttons = dialog.getButtons()
        val rightButton = buttons[2]
        val leftButton = buttons[0]
        // Buttons 0 and 2 are taken out of their parent and re-added side by side in a new
        // LinearLayout placed at index 0. Each has zero width and weight 1, so they split the row
        // equally. Only button 0 also gets a 6-unit horizontal margin converted by scaler.
        val viewGroup = rightButton.getParentGroup()!!
        viewGroup.removeView(leftButton)
        viewGroup.removeView(rightButton)
        val linearLayout = LinearLayout(viewGroup.context)
        val layoutParams = LinearLayout.LayoutParams(0, -2)
        layoutParams.weight = 1.0f
        layoutParams.setHorizontalMargin(AppContextHolder.ToolbarDimens.scaler.toPx(6.0f))
        leftButton.layoutParams = layoutParams
        val layoutParams2 = LinearLayout.LayoutParams(0, -2)
        layoutParams2.weight = 1.0f
        rightButton.layoutParams = layoutParams2
        linearLayout.addView(leftButton)
        linearLayout.addView(rightButton)
        viewGroup.addView(linearLayout, 0)
        // The middle button must be a StatedButton. Mode and both layer drawables are set before
        // applyLayers takes them into effect.
        val dialogStyleBtn2 = buttons[1] as StatedButton
        dialogStyleBtn2.setMode(2)
        dialogStyleBtn2.setLayerUpDrawable(ContextCompat.getDrawable(dialogStyleBtn2.context, R.drawable.dialog_button_layer_up))
        dialogStyleBtn2.setLayerDownDrawable(ContextCompat.getDrawable(dialogStyleBtn2.context, R.drawable.dialog_button_layer_down))
        dialogStyleBtn2.refreshState()
        // Button texts are set in the same left, middle, right order as the click handlers below.
        dialog.setButtonTexts(R.string.dialog_button_no, R.string.dialog_button_later, R.string.dialog_button_yes)
        dialog.setListener(object: ZenvafenStyleDialog.DialogCallback() {

            // The left button only shows a tip. On AddFriendControlActivity it also marks the
            // application state false, for the child id when i is 7 and for the friend id
            // otherwise.
            override fun onLeftClick(dialogFragment: ZenvafenStyleDialog?) {
                super.onLeftClick(dialogFragment)
                showSimpleDialogTips(-1, R.string.dialog_message_request_cancelled)
                if(this@BaseActivity is AddFriendControlActivity) {
                    val selected = if(i == 7.toByte()) childUserId else friendUserId
                    (this@BaseActivity as AddFriendControlActivity).loadFriendList(selected, false)
                }
            }

            // The middle button rejects the application and the right button accepts it. Each
            // callback is bound through createActivityProxy and only dismisses the loader, whatever the
            // result.
            override fun onCenterClick(dialogFragment: ZenvafenStyleDialog?) {
                super.onCenterClick(dialogFragment)
                showProgressBar()
                val activity = this@BaseActivity
                TimSdk.rejectFriendApply(i == 7.toByte(), childUserId, friendUserId, createActivityProxy(activity, object: TimSdk.ResultCallback {
                    override fun onResult(success: Boolean) {
                        activity.dismissLoading()
                    }
                }))
            }

            override fun onRightClick(dialogFragment: ZenvafenStyleDialog?) {
                super.onRightClick(dialogFragment)
                showProgressBar()
                val activity = this@BaseActivity
                TimSdk.acceptFriendApply(i == 7.toByte(), childUserId, friendUserId, createActivityProxy(activity, object: TimSdk.ResultCallback {
                    override fun onResult(success: Boolean) {
                        activity.dismissLoading()
                    }
                }))
            }

        })
        dialog.showWithTag()

    }
    /**
     * Returns the cached view for the id, or looks it up once and caches it. A missing view is not
     * cached, so later calls try findViewById again.
     */
    open fun findViewCached(id: Int): View? {
        val map = viewCache

        var view = viewCache[id]

        if(view == null) {
            view = findViewById(id)
            if(view != null) {
                map[id] = view
            }
        }

        return view
    }

    /**
     * Shows either update notes with a store button or a version tip. Above this build's version
     * code (68 today) it builds the notes dialog and returns. Otherwise a tip appears only when
     * silent is false: one message for codes of 0 or less, another for positive codes. Example: 70
     * shows notes, 0 with silent false shows the first tip, and 50 with silent true shows nothing.
     */
    fun showAppUpdateInfoDialog(latestVersionCode: Long, appVersionName: String, appUpdateContent: String, silent: Boolean = true) {
        // Subtitle text, formatted from a resource with this build's version name.
        val version = getString(R.string.app_version_subtitle, BuildConfig.VERSION_NAME)

        if(latestVersionCode > BuildConfig.VERSION_CODE) {
            val dialog = showSimpleTwoButtonsDialogTips(-1, -1, R.string.dialog_button_cancel, R.string.dialog_button_update, object: ZenvafenStyleDialog.DialogCallback() {

                override fun onRightClick(dialogFragment: ZenvafenStyleDialog?) {
                    super.onRightClick(dialogFragment)
                    // Tries the store app's market URI first, then the web store page. If neither
                    // opens, a tip dialog is shown instead.
                    if(!this@BaseActivity.openUrl("market://details?id=com.jalvifen.zenvafen3", true, "com.android.vending")
                        && !this@BaseActivity.openUrl("https://play.google.com/store/apps/details?id=com.jalvifen.zenvafen3", true)) {
                        showSimpleDialogTips(R.string.dialog_title_failed, R.string.dialog_message_store_not_found, R.string.dialog_button_ok)
                    }
                }

            })
            dialog.subtitleView()?.text = version
            val tempHtml = getString(R.string.app_update_html, appVersionName)
            // Collects the text between matching <xx-YY> and </xx-YY> tags per language
            val matcher = Pattern.compile("</?[a-z]{1,2}-[A-Z]{1,2}>").matcher(appUpdateContent)
            // Entries keep tag order. A closing tag counts only when it matches the most recent
            // open tag. Example: "<en-US>Fixes</en-US>" stores "Fixes" under "en-US".
            val map = LinkedHashMap<String, String>()
            var startTagName = ""
            var startIndex = 0
            while(matcher.find()) {
                val groupName = matcher.group()
                // tagName is meaningful only for a closing tag, where dropping the first two
                // characters and the final '>' turns "</en-US>" into "en-US". The open tag's name
                // is cut the same way below, starting after '<'.
                val tagName = groupName.substring(2, groupName.lastIndex)
                if(groupName[1] == '/') {
                    val substring = startTagName.substring(1, startTagName.lastIndex)
                    if(tagName == substring) {
                        map[tagName] = appUpdateContent.substring(startIndex, matcher.start())
                        startTagName = ""
                        continue
                    }
                }
                // An opening tag, or a closing tag that does not match, sets a new start just
                // after this tag.
                startIndex = matcher.end()
                startTagName = groupName
            }
            var language = "en-US"
            var content: String
            // Content without language tags is used as it is. Otherwise the app locale's entry
            // wins, then "en-US", then the first entry stored. Example: locale fr-FR with only a
            // zh-CN entry takes the zh-CN text and sets language to "fr-FR".
            if(map.isEmpty()) {
                content = appUpdateContent
            } else {
                val locale = getLocaleCompat()
                var text = map["${locale.language}-${locale.country}"] ?: ""
                if(text.isNotEmpty()) {
                    language = "${locale.language}-${locale.country}"
                }
                if(text.isEmpty()) {
                    text = map["en-US"] ?: ""
                }
                if(text.isEmpty()) {
                    language = "${locale.language}-${locale.country}"
                    content = map.values.first()
                } else {
                    content = text
                }
            }
            // Unless language is "zh-CN", three non-ASCII punctuation characters are replaced with
            // ';', '.' and ','.
            if(language != "zh-CN") {
                content = content.replace("\uff1b", ";").replace("\u3002", ".").replace("\uff0c", ",")
            }
            val textView = dialog.getMessageView()
            // Adds 3 dp of extra line spacing. The text itself is set below by setIndentText, from
            // the HTML-parsed wrapper around tempHtml.
            textView.setLineSpacing(DisplayUtils.dp2px(textView.context, 3.0f).toFloat(), 1.0f)
            val handler = AFontHandler(textView.context)
            // 51 is Gravity.TOP (48) combined with Gravity.LEFT (3).
            textView.gravity = 51
            val html = "<div>$tempHtml</div>"
            // The fromHtml overload that takes flags exists from API 24; older versions use the
            // three-argument form. In both, tags that Html does not know go to AFontHandler.
            val spanned: Spanned = if(Build.VERSION.SDK_INT >= 24) {
                Html.fromHtml(html, 0, null, handler)
            } else {
                Html.fromHtml(html, null, handler)
            }
            // Indent = (line spacing extra + 1 dp) × 1.5. At density 2, with 3 dp of spacing, that
            // is (6 + 2) × 1.5 = 12 px.
            textView.setIndentText(spanned.trim(), ((textView.lineSpacingExtra + DisplayUtils.dp2px(textView.context, 1.0f)) * 1.5f).toInt())
            // Finds the message view's position in the dialog content layout so the list is
            // inserted right after it. If it is not found, index stays -1, and addView with -1
            // appends at the end.
            val childCount = (dialog.view?.findViewById<View>(R.id.dialogContentLayout) as LinearLayout).childCount
            var index = -1
            for(childIndex in 0 until childCount) {
                if(textView == (dialog.view?.findViewById<View>(R.id.dialogContentLayout) as LinearLayout).getChildAt(childIndex)) {
                    index = childIndex + 1
                    break
                }
            }
            // The list is capped at 32% of the screen height through matchConstraintMaxHeight, for
            // example 640 px on a 2000 px screen. Shorter content wraps.
            val maxHeight = (resources.displayMetrics.heightPixels * 0.32f).toInt()
            val constraintLayout = ConstraintLayout(this)
            (dialog.view?.findViewById<View>(R.id.dialogContentLayout) as LinearLayout).addView(constraintLayout, index)
            constraintLayout.layoutParams.width = -1
            constraintLayout.layoutParams.height = -2
            val listView = ListView(this)
            // A transparent selector, no divider and a zero cache hint keep the rows plain and
            // without highlight.
            listView.selector = ColorDrawable(0)
            listView.divider = null
            listView.cacheColorHint = 0
            constraintLayout.addView(listView)
            val listViewLayoutParams = listView.layoutParams as ConstraintLayout.LayoutParams
            listViewLayoutParams.width = -1
            listViewLayoutParams.height = -2
            // Every constraint target is 0, the parent id, so the list is pinned to all sides of
            // its wrapping layout.
            listViewLayoutParams.topToTop = 0
            listViewLayoutParams.leftToLeft = 0
            listViewLayoutParams.startToStart = 0
            listViewLayoutParams.rightToRight = 0
            listViewLayoutParams.endToEnd = 0
            listViewLayoutParams.bottomToBottom = 0
            listViewLayoutParams.matchConstraintMaxHeight = maxHeight
            val lines = ArrayList<String>()
            val numberingPattern = Pattern.compile("[0-9]+\\.\\s+")
            // Each "<br/>"-separated line becomes one row. Example: "1.  Fixed crash;" loses its
            // numbering, then its trailing ';', giving "Fixed crash". "-Faster sync!" loses the
            // dash and the '!', giving "Faster sync". A one-character line keeps its punctuation,
            // because punctuationIndex is then 0.
            for(charSequence in content.split("<br/>")) {
                // Strips list numbering, a leading "-" and a trailing punctuation mark
                var line = numberingPattern.matcher(charSequence.trim().toString()).replaceFirst("")
                val dashOffset = if(line.startsWith("-")) 1 else 0
                val lastChar = line.lastOrNull()
                val punctuationIndex = if((lastChar == ';') || (lastChar == '\uff1b') || (lastChar == '.') || (lastChar == '\u3002')
                    || (lastChar == '!') || (lastChar == '\uff01')) {
                    line.lastIndex
                } else {
                    -1
                }
                if((dashOffset > 0) || (punctuationIndex > 0)) {
                    if(punctuationIndex > 0) {
                        line = line.substring(dashOffset, punctuationIndex).trim()
                    } else {
                        line = line.substring(dashOffset)
                    }
                }
                lines.add(line)
            }
            val textColor = ContextCompat.getColor(this, R.color.dialog_list_text)
            val textSize = AppContextHolder.ToolbarDimens.listTextSize
            // Renders each cleaned line as a plain TextView with the dialog text color and a size
            // in pixels. convertView is reused when it is already a TextView.
            listView.adapter = object: BaseAdapter() {
                override fun getCount(): Int = lines.size

                override fun getItem(position: Int): Any = lines[position]

                override fun getItemId(position: Int): Long = position.toLong()

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val itemView = convertView as? TextView ?: TextView(listView.context)
                    itemView.setTextColor(textColor)
                    itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                    itemView.text = lines[position]
                    return itemView
                }
            }
            // Returning here keeps the version tip dialogs below from also showing.
            return
        }
        if((latestVersionCode <= 0L) && !silent) {
            val dialog = showSimpleDialogTips(R.string.dialog_title_failed, R.string.app_update_check_failed)
            dialog.showSubtitle()
            dialog.compactMessage()
            dialog.subtitleView()?.text = version
            val millisecond = dialog.getMessageView()
            // Removes the message's top margin and sets gravity to 0, meaning no gravity flags.
            val layoutParams = millisecond.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = 0
            millisecond.gravity = 0
        } else if(!silent) {
            val dialog = showSimpleDialogTips(-1, R.string.app_is_latest)
            dialog.showSubtitle()
            dialog.compactMessage()
            dialog.subtitleView()?.text = version
            val millisecond = dialog.getMessageView()
            val layoutParams = millisecond.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = 0
            millisecond.gravity = 0
        }
    }

    /**
     * First child of the android content frame, which is the subclass's root layout; null when the
     * frame is missing or empty.
     */
    fun contentChildView(): View? {
        val contentView = findViewById<View>(android.R.id.content)
        return (contentView as? ViewGroup)?.getChildAt(0)
    }

    protected fun toolbar(): Toolbar? = toolbar

    /**
     * Builds the base context in three layers: from API 24, a configuration context with the app
     * locale; then the ViewPump wrapper; then a ContextWrapper whose getResources resets fontScale
     * to 1. Below API 24 the locale configuration is not applied at this point.
     */
    override fun attachBaseContext(base: Context) {
        Log.w(javaClass.simpleName, "*****************attachBaseContext()*******************")

        // The !! below requires createConfiguration to return a non-null value on API 24 and
        // higher.
        var mConfiguration: Configuration? = AppConfig.applyLocale(AppConfig.getLocale())
        val wrapper = if(Build.VERSION.SDK_INT >= 24) {
            ViewPumpContextWrapper.wrap(base.createConfigurationContext(mConfiguration!!))
        } else {
            ViewPumpContextWrapper.wrap(base)
        }
        val wrappedContext = object: ContextWrapper(wrapper) {
            override fun getResources(): Resources {
                val resources = super.getResources()
                val configuration = mConfiguration ?: return resources
                // When the font scale is not 1, the locale configuration's fontScale is set to 1.
                // From API 25 it is passed to createConfigurationContext; earlier versions call
                // updateConfiguration on the resources in place.
                if(resources.configuration.fontScale != 1.0f) {
                    configuration.fontScale = 1.0f
                    if(Build.VERSION.SDK_INT >= 25) {
                        return createConfigurationContext(configuration).resources
                    } else {
                        resources.updateConfiguration(configuration, resources.displayMetrics)
                    }
                }
                return resources
            }
        }
        super.attachBaseContext(wrappedContext)
    }

    /**
     * On the io scheduler, finds the first lock-screen record of the logged-in user whose device
     * is bound with full permission and whose config does not report isDeviceLock true, then shows
     * the dialog on the ui scheduler. type 0 with a non-empty serial restricts the search to that
     * device; otherwise ignored devices are skipped. type 1 first updates the stored lock time.
     * With no match the check flag is cleared.
     */
    fun checkIfShowNextLockedScreenWatch(type: Int, lockedDevice: String, time: Long, force: Boolean = false) {
        val needCheck = AppConfig.get(AppConfig.ConfigKey.needCheckLockedScreenWatch, Boolean::class.java, true)
        if(needCheck || force) {
            Schedulers.io.execute {
                val onlyLockedDevice = (type == 0) && lockedDevice.isNotEmpty()
                val deviceBinds = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                val dao = AppDatabase.getInstance(this).getLockScreenRecordDao()
                val user = AppConfig.getCurrentUser().LoginName
                if(type == 1) {
                    dao.updateLockTime(lockedDevice, time)
                }
                val records = dao.query(user)
                val ignoredDevices = AppConfig.get(AppConfig.ConfigKey.skippedLockedScreenWatch, HashSet::class.java) as? HashSet<*>
                var target: WatchLockScreenRecord? = null
                for(record in records) {
                    val skip = if(onlyLockedDevice) {
                        record.serialnumber != lockedDevice
                    } else {
                        ignoredDevices != null && ignoredDevices.contains(record.serialnumber)
                    }
                    if(skip) {
                        continue
                    }
                    // Only the first bind with the same serial and full permissions decides. If
                    // its config reports isDeviceLock true, the record is passed over.
                    for(bind in deviceBinds) {
                        if(record.serialnumber != bind.Serialnumber) {
                            continue
                        }
                        if(bind.permissions?.hasAll != true) {
                            continue
                        }
                        if(bind.Dev.SHX520Device_Config?.IsDeviceLock != true) {
                            target = record
                        }
                        break
                    }
                    if(target != null) {
                        break
                    }
                }
                val found = target
                if(found != null) {
                    Schedulers.ui.execute {
                        val serialnumber = found.serialnumber
                        // The !! requires every stored record that matches to carry a time.
                        val recordTime = found.time!!
                        showWatchLockedScreenDialog(serialnumber, recordTime.time)
                        // The check flag is cleared after a hit only when the search was
                        // restricted to one device.
                        if(onlyLockedDevice) {
                            AppConfig.put(AppConfig.ConfigKey.needCheckLockedScreenWatch, false)
                        }
                    }
                } else {
                    AppConfig.put(AppConfig.ConfigKey.needCheckLockedScreenWatch, false)
                }
            }
        }
    }

    protected fun rightContainer(): ViewGroup? = rightContainer

    /**
     * The delay is passed to LoadingProgress.show. accessDeviceWithUserPermissionCheck passes 120.
     */
    open fun showProgressBar(delay: Long = 0L) {
        loaderDialog.show(delay)
    }

    /**
     * Maps the MQTT state onto the strip. -2 and -1 show "connecting" when the network is
     * available, else a warning without a spinner. 0 and 2 show "connecting". 1 and 3 hide the
     * strip only when TimSdk has a current user. Any other state leaves the strip as it was.
     */
    private fun updateMqttStatusOnUi(status: Int) {
        val statusLayout = mqttStatusLayout ?: return
        val warnFlag = statusLayout.findViewById<View>(R.id.flag_im_warn)
        val progressBar = statusLayout.findViewById<View>(R.id.mIMProgressBar)
        val tipsView = statusLayout.findViewById<TextView>(R.id.tv_connection_tips)
        TimSdkLog.info(msg = getTag2() + "  onMqttConnectStateChanged on UI Thread state " + status)
        val showConnecting = {
            statusLayout.visibility = View.VISIBLE
            warnFlag.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            tipsView.text = getString(R.string.mqtt_status_connecting)
        }
        when(status) {
            -2, -1 -> {
                if(NetworkConnectionMonitor.refreshConnectionState(true)) {
                    showConnecting()
                } else {
                    statusLayout.visibility = View.VISIBLE
                    warnFlag.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    tipsView.text = getString(R.string.mqtt_status_no_network)
                }
            }
            0, 2 -> showConnecting()
            1, 3 -> {
                if(TimSdk.getCurrentUser() != null) {
                    statusLayout.visibility = View.GONE
                } else {
                    showConnecting()
                }
            }
        }
    }

    /**
     * Swallows the exception that unregistering a receiver that is not registered throws, so a
     * double unregister does not crash.
     */
    override fun unregisterReceiver(receiver: BroadcastReceiver?) {
        try {
            super.unregisterReceiver(receiver)
        } catch(e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Hides the keyboard, using the root layout's window token, before finishing.
     */
    override fun finish() {
        TimSdk.trace("finish()")

        hideInputMethod(contentChildView())

        super.finish()
    }

    /**
     * From API 25, the resources that getResources made with font scale 1, and the configuration
     * they were made from.
     */
    private var unscaledResources: Pair<Configuration, Resources>? = null

    /**
     * Same font-scale reset as the attachBaseContext wrapper, applied each time resources are
     * read. From API 25 the configuration context's resources are returned, made once for each
     * configuration; the read resources' own configuration is left as it is.
     */
    override fun getResources(): Resources {
        val res = super.getResources()

        if((res != null) && (res.configuration.fontScale != 1.0f)) {
            val configuration = Configuration(res.configuration)

            configuration.fontScale = 1.0f
            if(Build.VERSION.SDK_INT >= 25) {
                val made = unscaledResources?.takeIf { it.first == configuration }
                        ?: Pair(configuration, createConfigurationContext(configuration).resources).also { unscaledResources = it }
                return made.second
            }
            else {
                res.updateConfiguration(configuration, res.displayMetrics)
            }

            return res
        }

        return res
    }

    /**
     * May be called from any thread; the strip update is posted to the ui scheduler. onCreate also
     * calls it with the current state right after registering.
     */
    override fun onMqttConnectStateChanged(state: Int) {
        TimSdkLog.info(msg = this.getTag2() + "  onMqttConnectStateChanged state " + state)
        Schedulers.ui.execute {
            updateMqttStatusOnUi(state)
        }
    }

    /**
     * Order matters here. The window feature must be requested before super.onCreate and any
     * content. The subclass builds its views in loadViewAndDataAfterOnCreate before findViewCached
     * can find toolbar_layout. The sync-resume prompt comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // 1 is Window.FEATURE_NO_TITLE.
        requestWindowFeature(1)
        val isWelcome = this is WelcomeActivity
        // Except on WelcomeActivity and SyncDataHandleActivity, a resource manifest that is not
        // loaded is reported once. It is then loaded here unless the load service is both running
        // and loading.
        if(!isWelcome && (this !is SyncDataHandleActivity)) {
            if(!AppResourceManifest.isManifestSynced()) {
                if(!CrashManager.hasReported()) {
                    CrashManager.report(RuntimeException("AppResource not load: AppResourceLoadService.isRunning "
                            + AppResourceLoadService.isServiceRunning() + "   AppResourceLoadService.isLoading " + AppResourceLoadService.isBusy()))
                }
                if(!AppResourceLoadService.isServiceRunning() || !AppResourceLoadService.isBusy()) {
                    AppResourceManifest.init(applicationContext)
                }
            }
        }
        super.onCreate(savedInstanceState)

        ActivityStackUtils.addActivity(this)
        mqttLogger.log(getTag2(), "*****************onCreate($this, $savedInstanceState)*******************")

        // Status bar styling through ImmersionBar. The built chain is kept in immersionBar, and
        // its final call is made only after loadViewAndDataAfterOnCreate.
        val imerBar = ImmersionBar.with(this).statusBarColor(com.lorrerel.java_memory_leak_fixer_android_extension.R.color.colorPrimary)

        immersionBar = imerBar.statusBarDarkFont(false)
                .keyboardEnable(true, 32)
                .fitsSystemWindows(true)
                .navigationBarColorInt(AppContextHolder.Colors.statusBar)
        loadViewAndDataAfterOnCreate(savedInstanceState)
        // "input_method" is Context.INPUT_METHOD_SERVICE. The safe cast leaves the field null if
        // the service is not an InputMethodManager.
        inputMethodManager = getSystemService("input_method") as? InputMethodManager
        immersionBar?.init()

        if(needShowMqttStatus()) {
            val toolbarLy = findViewCached(R.id.toolbar_layout) as LinearLayout?

            if(toolbarLy != null) {
                // The strip starts hidden and is appended to toolbar_layout at full width and wrap
                // height. Without that layout the strip is never created, but the listener is
                // still registered.
                mqttStatusLayout = View.inflate(this, R.layout.layout_mqtt_status, null) as ViewGroup
                mqttStatusLayout?.visibility = View.GONE
                toolbarLy.addView(mqttStatusLayout, -1, -2)
            }

            // Paired with removeMqttStateListener in onDestroy.
            TimSdk.addMqttStateListener(this)
            onMqttConnectStateChanged(TimSdk.getMqttState())
        }

        // For a logged-in user outside the listed setup, login, call and tips screens, a saved
        // sync-backup state belonging to the same login name is either offered for resuming or
        // discarded.
        val loginUser = AppConfig.getCurrentUser()

        if((loginUser != null) && loginUser.isLogined && !isWelcome && (this !is GuideActivity)
                && (this !is LoginActivity) && (this !is SyncDataHandleActivity)
                && (this !is VoipConverseActivity) && (this !is PrivacyPolicyActivity)
                && (this !is DeviceUsersActivity) && (this !is TipsActivity)) {
            val key = AppConfig.ConfigKey.syncBackupState
            val syncStatus = AppConfig.get(key, SyncDataHandleActivity.SyncBackupState::class.java)

            // State saved under another login name is left untouched.
            if((syncStatus != null) && (loginUser.loginName == syncStatus.user)) {
                // When needStore is false there is nothing to resume, so the state is cleared both
                // in memory and in config.
                if(!syncStatus.needStore) {
                    SyncDataHandleActivity.setSyncState(null)

                    AppConfig.put(key, null)
                }
                else {
                    var hasBackupDevice = false
                    var hasTargetSyncDevice = false
                    val deviceBinds = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)

                    if(deviceBinds != null) {
                        for(deviceBind in deviceBinds) {
                            if(deviceBind.Serialnumber == syncStatus.backupDevice?.SerialNumber) {
                                if(deviceBind.permissions?.hasAll == true) {
                                    hasBackupDevice = true
                                }
                            }

                            if(deviceBind.Serialnumber == syncStatus.toSyncDevice?.SerialNumber) {
                                if(deviceBind.permissions?.hasAll == true) {
                                    hasTargetSyncDevice = true
                                }
                            }
                        }
                    }

                    // A state with no target device counts as having one. Example: a backup device
                    // bound with full permission and a null toSyncDevice leads to the prompt.
                    if(!hasTargetSyncDevice && (syncStatus.toSyncDevice == null)) {
                        hasTargetSyncDevice = true
                    }

                    // The left button discards the state; the right button restores it and opens
                    // SyncDataHandleActivity.
                    if(hasBackupDevice && hasTargetSyncDevice) {
                        val dialog = ZenvafenStyleDialog.createDialog(this, R.string.dialog_title_tips, R.string.dialog_message_replace_backup)
                        dialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_yes)
                        dialog.setListener(object: ZenvafenStyleDialog.DialogCallback() {
                            override fun onLeftClick(clicked: ZenvafenStyleDialog?) {
                                super.onLeftClick(clicked)
                                SyncDataHandleActivity.setSyncState(null)
                                AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                            }

                            override fun onRightClick(clicked: ZenvafenStyleDialog?) {
                                super.onRightClick(clicked)
                                SyncDataHandleActivity.setSyncState(syncStatus)
                                startActivity(Intent(thisActivity, SyncDataHandleActivity::class.java))
                            }
                        })
                        dialog.showWithTag("", true)
                    }
                    else {
                        SyncDataHandleActivity.setSyncState(null)

                        AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                    }
                }
            }
        }
    }

    /**
     * Unregisters the MQTT listener, updates the activity stack, recycles bitmaps stored under
     * this activity, closes the loader and releases the activity bindings, all before
     * super.onDestroy.
     */
    override fun onDestroy() {
        mqttLogger.log(getTag2(), "*****************onDestroy()*******************")
        TimSdk.removeMqttStateListener(this)

        ActivityStackUtils.removeActivity(this)
        BitmapCache.recycle(this)
        dismissLoading()
        releaseActivityBindings()

        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        mqttLogger.log(getTag2(), "*****************onNewIntent()*******************")
    }

    /**
     * The stack helper is told about the pause only after super.onPause runs.
     */
    override fun onPause() {
        mqttLogger.log(getTag2(), "*****************onPause()*******************")

        super.onPause()
        ActivityStackUtils.onActivityPaused2(this)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        mqttLogger.log(getTag2(), "*****************onRestoreInstanceState()*******************")

        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        mqttLogger.log(getTag2(), "*****************onResume()*******************")

        super.onResume()
        ActivityStackUtils.onActivityResumed2(this)
        // Unless disabled, refreshes the login once at least 75% of the first refresh interval has
        // passed since lastLoginTime on the elapsed-realtime clock. For example, an interval of
        // 600000 triggers a refresh after 450000. A lastLoginTime of 0 skips the check.
        if(appLockCheckEnabled) {
            val lastTime = AppConfig.lastLoginElapsedTime
            if((lastTime != 0L) && ((SystemClock.elapsedRealtime() - lastTime).toDouble() >= Constant.REFRESH_INTERVALS[0] * 0.75)) {
                AppConfig.reLogin(true, false, null, null)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mqttLogger.log(getTag2(), "*****************onSaveInstanceState()*******************")
    }

    override fun onStart() {
        mqttLogger.log(getTag2(), "*****************onStart()*******************")

        super.onStart()
    }

    override fun onStop() {
        mqttLogger.log(getTag2(), "*****************onStop()*******************")

        super.onStop()
    }

    /**
     * On ACTION_DOWN (0), a touch outside the focused EditText hides the keyboard. The event is
     * passed on to super in every case.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent?): Boolean {
        if((motionEvent != null) && (motionEvent.action == 0)) {
            val currentFocus = currentFocus

            if(shouldInterceptTouch(currentFocus, motionEvent)) {
                hideInputMethod(currentFocus)
            }

            return super.dispatchTouchEvent(motionEvent)
        }

        return super.dispatchTouchEvent(motionEvent)
    }

    /**
     * Single-button tip dialog. step2Callback runs first and may style the dialog; when it is
     * absent or returns false and infoId equals that one title id, applyTipsStyle is applied. The
     * dialog is shown only while the activity is not destroyed, but it is returned either way, so
     * callers can adjust it after show.
     */
    fun showSimpleDialogTips(infoId: Int, confirmTextId: Int, bottomTextId: Int = R.string.dialog_button_close,
            btnClick: ZenvafenStyleDialog.DialogCallback = ZenvafenStyleDialog.defaultButtonClick(),
            step2Callback: ((ZenvafenStyleDialog) -> Boolean)? = null,
            callback: ZenvafenStyleDialog.DialogCallback? = null): ZenvafenStyleDialog {
        val dialog = ZenvafenStyleDialog.createSingleButtonDialog(this, infoId, confirmTextId).setListener(btnClick)
        callback?.let { dialog.setListener(it) }

        dialog.setRightButtonText(bottomTextId)
        if(((step2Callback == null) || !step2Callback.invoke(dialog)) && (infoId == R.string.dialog_title_failed)) {
            dialog.setMessageGravityStart()
        }

        if(!InnerClassHelper.isActivityDestroyed(thisActivity)) {
            dialog.showWithTag()
        }

        return dialog
    }

    /**
     * Single-button dialog with title and message ids; callback, when given, receives the button
     * events. Like showSimpleDialogTips it is returned even when the activity is destroyed.
     */
    fun showSimpleDialog(titleId: Int, messageId: Int, confirmTextId: Int = R.string.dialog_button_close,
            callback: ZenvafenStyleDialog.DialogCallback? = null): ZenvafenStyleDialog {
        val dialog = ZenvafenStyleDialog.createSingleButtonDialog(this, titleId, messageId)
        dialog.setRightButtonText(confirmTextId)
        dialog.setListener(callback ?: ZenvafenStyleDialog.defaultButtonClick())
        if(!InnerClassHelper.isActivityDestroyed(thisActivity)) {
            dialog.showWithTag()
        }

        return dialog
    }

    /**
     * Two-button dialog with title, message and button text ids, reporting to callback.
     */
    fun showSimpleTwoButtonsDialog(titleId: Int, messageId: Int, leftTextId: Int, rightTextId: Int,
            callback: ZenvafenStyleDialog.DialogCallback? = null): ZenvafenStyleDialog {
        val dialog = ZenvafenStyleDialog.createDialog(this, titleId, messageId)
        dialog.setButtonTexts(leftTextId, rightBtn = rightTextId)
        callback?.let { dialog.setListener(it) }
        if(!InnerClassHelper.isActivityDestroyed(thisActivity)) {
            dialog.showWithTag()
        }

        return dialog
    }

    // ---- the same members in the forms some callers use ----

    fun getThisActivity(): BaseActivity = this

    fun getActivity(): BaseActivity = this

    val context: Context
        get() = this

    fun getImmersionBar(): ImmersionBar? = immersionBar

    fun getMqttLogger() = mqttLogger

    fun getToolbarField(): Toolbar? = toolbar

    fun getToolbarRightContainer(): ViewGroup? = rightContainer

    val toolbarField: Toolbar?
        @JvmName("toolbarFieldView") get() = toolbar

    val toolbarView: Toolbar?
        get() = toolbar

    val rightLayout: ViewGroup?
        @JvmName("rightLayoutView") get() = rightContainer

    fun getRightLayout(): ViewGroup? = rightContainer

    val toolbarRightLayout: ViewGroup?
        get() = rightContainer

    val contentRootView: View?
        @JvmName("contentRootViewOrNull") get() = contentChildView()

    fun getContentRootView(): View? = contentChildView()

    /** The toolbar's text at its left; include_toolbar has none, so callers skip it. */
    fun getLeftTextView(): TextView? = null

    /** Toolbar title setup under the name some screens override; subclasses call super first. */
    open fun initTitle() {
        initToolbar()
    }

    fun dismissProgressBar() = dismissLoading()

    fun showProgressPopup() = showProgressBar()

    fun dismissProgressPopup() = dismissLoading()

    fun hostActivity(): BaseActivity = this

    val logTag: String
        get() = TAG

    /** Single-button tip: title and message ids, button text id, and the listener of its buttons. */
    fun showTipDialog(titleId: Int, messageId: Int, confirmTextId: Int = R.string.dialog_button_close,
            styledDialogCallback: ZenvafenStyleDialog.DialogCallback? = null): ZenvafenStyleDialog =
        showSimpleDialog(titleId, messageId, confirmTextId, styledDialogCallback)

    /** Two-button confirmation: title and message ids, left and right button text ids. */
    fun showConfirmDialog(titleId: Int, messageId: Int, leftTextId: Int, rightTextId: Int,
            callback: ZenvafenStyleDialog.DialogCallback? = null): ZenvafenStyleDialog =
        showSimpleTwoButtonsDialog(titleId, messageId, leftTextId, rightTextId, callback)

    fun showSimpleDialog(title: Int, value: Int): ZenvafenStyleDialog =
        showSimpleDialog(titleId = title, messageId = value)

    /** Turns the toolbar's home-as-up (back) arrow on or off. */
    fun setToolbarBackEnabled(enabled: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(enabled)
    }

    /** Toolbar setup under the name the screens override; subclasses call super first. */
    open fun initToolbar() {
        setupToolbar()
    }

    fun getTitleView(): TextView? = titleView

    fun getDefaultAvatarRes(userId: String?): Int = getDefaultAvatar(userId ?: "")

    fun showProgressBarDefaults() = showProgressBar()

    fun showDefaultProgressBar() = showProgressBar()

    fun hideInputMethodDefaults(view: View?) = hideInputMethod(view)

    fun hideKeyboard(view: View?) = hideInputMethod(view)

    fun checkIfShowNextLockedScreenWatchDefaults(type: Int, lockedDevice: String, time: Long) =
        checkIfShowNextLockedScreenWatch(type, lockedDevice, time)

    fun showAppUpdateInfoDefaults(latestVersionCode: Long, appVersionName: String, appUpdateContent: String) =
        showAppUpdateInfoDialog(latestVersionCode, appVersionName, appUpdateContent)

    /** showSimpleDialogTips whose listener, when given, receives the button events. */
    fun showSimpleDialogTipsDefaults(infoId: Int, confirmTextId: Int, bottomTextId: Int = R.string.dialog_button_close,
            listener: ZenvafenStyleDialog.DialogCallback? = null,
            step2Callback: ((ZenvafenStyleDialog) -> Boolean)? = null): ZenvafenStyleDialog {
        val dialog = showSimpleDialogTips(infoId, confirmTextId, bottomTextId, step2Callback = step2Callback)
        listener?.let { dialog.setListener(it) }
        return dialog
    }

    fun showTipsDialog(infoId: Int, confirmTextId: Int, bottomTextId: Int = R.string.dialog_button_close,
            listener: ZenvafenStyleDialog.DialogCallback? = null): ZenvafenStyleDialog =
        showSimpleDialogTipsDefaults(infoId, confirmTextId, bottomTextId, listener)

    fun showSimpleTwoButtonsDialogTipsDefaults(infoId: Int, confirmTextId: Int, leftTextId: Int = R.string.dialog_button_cancel,
            rightTextId: Int = R.string.dialog_button_confirm,
            btnClick: ZenvafenStyleDialog.DialogCallback = ZenvafenStyleDialog.defaultButtonClick()): ZenvafenStyleDialog =
        showSimpleTwoButtonsDialogTips(infoId, confirmTextId, leftTextId, rightTextId, btnClick)

    /**
     * Two-button variant. It too is returned without being shown when the activity is destroyed.
     */
    fun showSimpleTwoButtonsDialogTips(infoId: Int, confirmTextId: Int, leftTextId: Int = R.string.dialog_button_cancel, rightTextId: Int = R.string.dialog_button_confirm,
            btnClick: ZenvafenStyleDialog.DialogCallback = ZenvafenStyleDialog.defaultButtonClick(),
            callback: ZenvafenStyleDialog.DialogCallback? = null): ZenvafenStyleDialog {
        val dialog = ZenvafenStyleDialog.createDialog(this, infoId, confirmTextId).setListener(btnClick)
        callback?.let { dialog.setListener(it) }

        dialog.setButtonTexts(leftTextId, rightBtn = rightTextId)
        if(!InnerClassHelper.isActivityDestroyed(thisActivity)) {
            dialog.showWithTag()
        }

        return dialog
    }

    /**
     * Shows at most one locked-screen dialog, detected through its fragment tag. Nothing happens
     * unless lockedDevice is bound with full permission. It then cancels that device's
     * notification and highlights the device name in the message.
     */
    fun showWatchLockedScreenDialog(lockedDevice: String, time: Long) {
        val existsFragment = supportFragmentManager.findFragmentByTag("Dialog_ShowWatchLockedScreenDialog")
        val existsDialog: BaseDialogFragment? = existsFragment as? ZenvafenStyleDialog
        if((existsDialog != null) && !existsDialog.isFragmentDestroyed()) {
            return
        }

        var deviceBind: Device_Bind? = null
        val deviceBinds = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
        if(deviceBinds != null) {
            for(it in deviceBinds) {
                if((it.permissions?.hasAll == true) && (it.Serialnumber == lockedDevice)) {
                    deviceBind = it
                    break
                }
            }
        }

        if(deviceBind != null) {
            NotificationHelper.cancelNotification(lockedDevice)
            val device: Device? = deviceBind!!.Dev
            val deviceName = device?.let { getDeviceName(it) } ?: lockedDevice

            // The message is formatted with "@" as the argument, the position of the first "@" is
            // taken, and then "@" is replaced by the name. Example: "Watch @ is locked" highlights
            // from index 6 for the name's length. This requires the resource text to have no
            // earlier "@".
            val content = getString(R.string.device_unlock_content, "@")
            val deviceNameIndex = content.indexOf('@')
            val resultStr = content.replace("@", deviceName)

            val builder = SpannableStringBuilder(resultStr)
            // 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
            builder.setSpan(ForegroundColorSpan(AppContextHolder.Colors.highlight), deviceNameIndex, deviceNameIndex + deviceName.length, 33)
            val tipsDialog = ZenvafenStyleDialog.createDialogWithText(this, getString(R.string.dialog_title_unlock_watch), builder)

            tipsDialog.setButtonTexts(R.string.dialog_button_unlock, R.string.dialog_button_contact_support, R.string.dialog_button_not_now)
            tipsDialog.setButtonsWidth(-1)

            // The right button takes the left button's current layered drawables before the left
            // button gets new ones, so the order of these calls matters.
            val buttonLeft = tipsDialog.getButtons()[0] as StatedButton
            val buttonRight = tipsDialog.getButtons()[1] as? StatedButton
            if(buttonRight != null) {
                buttonRight.setMode(2)
                buttonRight.setLayerDownDrawable(buttonLeft.layerDownDrawable)
                buttonRight.setLayerUpDrawable(buttonLeft.layerUpDrawable)
            }

            buttonLeft.setLayerDownDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.dialog_button_layer_down))
            buttonLeft.setLayerUpDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.dialog_button_layer_up))
            buttonLeft.refreshState()
            tipsDialog.setMessageStyle(ZenvafenStyleDialog.defaultMessageStyle())
            tipsDialog.setListener(object: ZenvafenStyleDialog.DialogCallback() {

                // The left button asks for confirmation. Only the confirmation's right button
                // closes this dialog and rechecks with type 1 for this device.
                override fun onLeftClick(dlg: ZenvafenStyleDialog?) {
                    showSimpleTwoButtonsDialogTips(R.string.dialog_title_tips, R.string.dialog_message_confirm_unbind, R.string.dialog_button_cancel, R.string.dialog_button_yes, object: ZenvafenStyleDialog.DialogCallback() {
                        override fun onRightClick(clicked: ZenvafenStyleDialog?) {
                            super.onRightClick(clicked)
                            dlg?.dismissAllowingStateLoss()
                            checkIfShowNextLockedScreenWatch(1, deviceBind?.Serialnumber ?: lockedDevice, time)
                        }
                    })
                }

                // The middle button adds the device to the ignored set in config and rechecks all
                // devices, with type 0 and an empty serial.
                override fun onCenterClick(dlg: ZenvafenStyleDialog?) {
                    super.onCenterClick(dlg)
                    val key = AppConfig.ConfigKey.skippedLockedScreenWatch
                    @Suppress("UNCHECKED_CAST")
                    var hashSet = AppConfig.get(key, HashSet::class.java) as? HashSet<String>
                    if(hashSet == null) {
                        hashSet = HashSet()
                    }
                    hashSet.add(lockedDevice)

                    AppConfig.put(key, hashSet)

                    checkIfShowNextLockedScreenWatch(0, "", 0L)
                }

                // The right button sends a switch request setting IsTouchLockState to false for
                // the device. It skips the permission check and forces an online refresh. On a
                // response the dialog closes and the next locked device is checked; on failure
                // only the dialog's loader is hidden.
                override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                    dlg?.showLoading()
                    accessDeviceWithUserPermissionCheck(false, false, true,
                            ZenvafenApi.setDeviceTouchLock.api.request("{\"Serialnumber\":\"" + lockedDevice + "\",\"IsTouchLockState\":false}"),
                            createActivityProxy(this@BaseActivity, object: ZenvafenApi.ResultCallback<Any?>() {
                                override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<Any?>?) {
                                    dlg?.hideLoading()
                                    dlg?.dismissAllowingStateLoss()
                                    checkIfShowNextLockedScreenWatch(1, lockedDevice, time)
                                }

                                override fun onFailure(call: ApiCall?, e: Throwable?) {
                                    super.onFailure(call, e)
                                    dlg?.hideLoading()
                                }
                            }), dlg)
                }

            })

            tipsDialog.showWithTag("Dialog_ShowWatchLockedScreenDialog")
        }

    }

    /**
     * Gates a device API call. On the io scheduler it checks the current bind's permission, then
     * whether the device is online, and only then sends call with requestCallback. Denied and
     * offline paths show a dialog on the ui scheduler and report an AccessDeviceFailException to
     * requestCallback. EMPTY_CALL gets onResponse(null, null) straight away, with no loader.
     */
    fun <T> accessDeviceWithUserPermissionCheck(checkPermission: Boolean = true, skipOnlineCheck: Boolean = true,
            forceRefresh: Boolean = false, call: ApiRequest?, requestCallback: ZenvafenApi.ResultCallback<T>,
            dialog: ZenvafenStyleDialog? = null, showLoading: Boolean = true) {
        if(call == ZenvafenApi.EMPTY_CALL) {
            Schedulers.ui.execute { requestCallback.onResult(null, null) }
            return
        }
        // Passes a 120 ms delay to the loader.
        if(showLoading) showProgressBar(120L)
        Schedulers.io.execute {
            try {
                val devicd_bind = AppConfig.getCurrentDeviceBind()
                var canAccess = false
                if(checkPermission) {
                    // Access requires the login name to be the bind's admin login name, or the
                    // bind to have full permissions.
                    canAccess = (AppConfig.getCurrentUser().LoginName == DeviceBindUsers.getBindUser(devicd_bind.Serialnumber))
                            || (devicd_bind.permissions?.hasAll == true)
                }
                if(!canAccess && checkPermission) {
                    Schedulers.ui.execute {
                        dismissLoading()
                        dialog?.hideLoading()
                        val adminName = DeviceBindUsers.getBindUser(devicd_bind.Serialnumber)
                        // The admin's nickname is looked up under "U_" plus the admin name,
                        // falling back to the raw name.
                        if(adminName != null) {
                            val shownName = TSessionManager.getUser("U_$adminName")?.NickName ?: adminName
                            val tipsDialog = ZenvafenStyleDialog.createSingleButtonDialog(this, R.string.dialog_title_tips, -1)
                                    .setListener(object: ZenvafenStyleDialog.DialogCallback() {
                                        override fun onRightClick(clicked: ZenvafenStyleDialog?) {
                                            clicked?.dismissAllowingStateLoss()
                                        }
                                    })
                            tipsDialog.setRightButtonText(R.string.dialog_button_ok)
                            tipsDialog.getMessageView().setHtmlText(String.format(getString(R.string.dialog_message_request_sent_to), shownName))
                            if(!InnerClassHelper.isActivityDestroyed(thisActivity)) {
                                tipsDialog.showWithTag()
                            }
                        } else {
                            showSimpleDialogTips(R.string.dialog_title_tips, R.string.dialog_message_request_sent)
                        }
                    }
                    // This failure callback runs on the io thread, while the dialog above is
                    // posted to the ui scheduler.
                    requestCallback.onFailure(null,
                            AccessDeviceFailException("\u975e\u4e3b\u76d1\u62a4\u4eba\u65e0\u6cd5\u63a7\u5236\u8be5\u8bbe\u5907"))
                    return@execute
                }
                // canAccess is reused for the online check.
                canAccess = false
                var reportedFailure = false
                // Online state is fetched when forceRefresh is set or when the cached device data
                // is not newer than the 480000 threshold. With no call and no force, the cached
                // lastLocation decides instead.
                if(!skipOnlineCheck && (forceRefresh || !devicd_bind.Dev.checkTheDataIsNewer(480000))) {
                    if((call == null) && !forceRefresh) {
                        canAccess = devicd_bind.Dev?.lastLocation?.isOnline ?: false
                    } else {
                        // On success the fresh device data is stored both as the current bind and
                        // in the list entry with the same serial. The answer is waited for here, on
                        // the io thread, since canAccess is read right after.
                        RequestSender.execute(ZenvafenApi.getDeviceDetail.api.request("{\"SerialNumber\":\"" + devicd_bind.Serialnumber + "\"}"),
                                createActivityProxy(this, object: ZenvafenApi.ResultCallback<Device>() {
                                    override fun onSuccess(requestCall: ApiCall?, result: ZenvafenApi.ApiResponse<Device>?) {
                                        if(isValidResponse(result)) {
                                            devicd_bind.Dev = result!!.data
                                            devicd_bind.Dev.refreshUpdateTime()
                                            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, devicd_bind)
                                            canAccess = devicd_bind.Dev?.lastLocation?.isOnline ?: false
                                            val list = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                                            if(list != null) {
                                                for(i in 0 until list.size) {
                                                    if(list[i].Serialnumber == devicd_bind.Serialnumber) {
                                                        list[i] = devicd_bind
                                                        break
                                                    }
                                                }
                                                AppConfig.put(AppConfig.ConfigKey.deviceBinds, list)
                                            }
                                        } else {
                                            val callback = this
                                            Schedulers.ui.execute {
                                                // A null result is forwarded to onFailure. A
                                                // non-null unsuccessful result shows a tip whose
                                                // button or cancel sets the reload flag and finishes
                                                // the activity.
                                                if(result == null) {
                                                    callback.onFailure(requestCall, null)
                                                } else {
                                                    dismissLoading()
                                                    dialog?.hideLoading()
                                                    showSimpleDialogTips(R.string.dialog_title_failed, R.string.dialog_message_server_busy, btnClick = object: ZenvafenStyleDialog.DialogCallback() {
                                                        override fun onLeftClick(clicked: ZenvafenStyleDialog?) {
                                                            onRightClick(clicked)
                                                        }

                                                        override fun onRightClick(clicked: ZenvafenStyleDialog?) {
                                                            super.onRightClick(clicked)
                                                            AppConfig.setNeedReload(true)
                                                            finish()
                                                        }
                                                    })
                                                }
                                            }
                                        }
                                    }

                                    // A transport failure is reported to requestCallback, and both
                                    // loaders are hidden through a runnable bound to the activity.
                                    override fun onFailure(requestCall: ApiCall?, e: Throwable?) {
                                        super.onFailure(requestCall, e)
                                        requestCallback.onFailure(requestCall, AccessDeviceFailException(e.toString()))
                                        reportedFailure = true
                                        canAccess = devicd_bind.Dev?.lastLocation?.isOnline ?: false
                                        val activity = this@BaseActivity
                                        Schedulers.ui.execute(createActivityProxy(activity, Runnable {
                                            dialog?.hideLoading()
                                            activity.dismissLoading()
                                        }))
                                    }
                                }))
                    }
                } else if(skipOnlineCheck) {
                    // skipOnlineCheck grants access outright. Otherwise, with fresh data, the
                    // cached lastLocation.isOnline decides, and a missing value counts as false.
                    canAccess = true
                } else {
                    canAccess = devicd_bind.Dev?.lastLocation?.isOnline ?: false
                }
                if(reportedFailure) return@execute
                if(canAccess) {
                    // A null call, or a null result from RequestSender.request, counts as nothing
                    // sent: the loader is dismissed and onResponse receives nulls.
                    if(call?.let { RequestSender.request(it, requestCallback) } == null) {
                        Schedulers.ui.execute {
                            dismissLoading()
                            requestCallback.onResult(null, null)
                        }
                    }
                } else {
                    // Offline dialog: its bottom text opens TipsActivity with
                    // TipsDeviceOfflineFragment. 17 is Gravity.CENTER.
                    Schedulers.ui.execute {
                        dismissLoading()
                        dialog?.hideLoading()
                        val offlineDialog = showSimpleDialogTips(R.string.dialog_title_failed, R.string.dialog_message_device_offline, R.string.dialog_bottom_why, object: ZenvafenStyleDialog.DialogCallback() {
                            override fun onWhyClick(clicked: ZenvafenStyleDialog?) {
                                clicked?.dismissAllowingStateLoss()
                                TipsActivity.start(thisActivity, null, null, TipsDeviceOfflineFragment())
                            }
                        })
                        offlineDialog.showWhyButton()
                        val bottomText = offlineDialog.getWhyButton()
                        if(bottomText != null) {
                            bottomText.setText(R.string.dialog_button_why)
                            bottomText.gravity = 17
                        }
                    }
                    requestCallback.onFailure(null,
                            AccessDeviceFailException("\u8bbe\u5907\u53ef\u80fd\u79bb\u7ebf\u4e86\uff0c\u65e0\u6cd5\u63a7\u5236"))
                }
            } catch(e1: Exception) {
                // Any exception raised on the io thread becomes an AccessDeviceFailException
                // carrying that exception's text.
                Schedulers.ui.execute {
                    dismissLoading()
                    dialog?.hideLoading()
                }
                requestCallback.onFailure(null, AccessDeviceFailException(e1.toString()))
            }
        }
    }

    // ---- accessDeviceWithUserPermissionCheck in the forms some callers use: each checks the
    // current user's permission on the current watch before sending its request ----

    /** showLoading false sends without the loader. */
    fun <T> accessDeviceWithUserPermissionCheck(showLoading: Boolean = true, call: ApiRequest? = null,
            callback: ZenvafenApi.ResultCallback<T>) =
        accessDeviceWithUserPermissionCheck(call = call, requestCallback = callback, showLoading = showLoading)

    fun <T> accessDeviceWithUserPermissionCheckDefaults(showLoading: Boolean = true, call: ApiRequest? = null,
            callback: ZenvafenApi.ResultCallback<T>) =
        accessDeviceWithUserPermissionCheck(showLoading, call, callback)

    /** request null only checks the permission; autoDismiss false: the caller shows and dismisses its own loader. */
    fun <T> accessDeviceWithUserPermissionCheck(callback: ZenvafenApi.ResultCallback<T>, autoDismiss: Boolean = true,
            request: ApiRequest? = null) =
        accessDeviceWithUserPermissionCheck(call = request, requestCallback = callback, showLoading = autoDismiss)

    fun <T> accessDeviceWithUserPermissionCheck(showLoading: Boolean = true, callback: ZenvafenApi.ResultCallback<T>,
            actionCode: ApiRequest?) =
        accessDeviceWithUserPermissionCheck(call = actionCode, requestCallback = callback, showLoading = showLoading)

    /** animate: the dialog whose loader the check hides when it fails. */
    fun <T> accessDeviceWithUserPermissionCheck(animate: ZenvafenStyleDialog?, callback: ZenvafenApi.ResultCallback<T>) =
        accessDeviceWithUserPermissionCheck(call = null, requestCallback = callback, dialog = animate)

    fun <T> accessDeviceWithUserPermissionCheck(checkPermission: Boolean, isWriteOperation: Boolean, isConfirmCommand: Boolean,
            command: ApiRequest?, zCallback: ZenvafenApi.ResultCallback<T>) =
        accessDeviceWithUserPermissionCheck(checkPermission, isWriteOperation, isConfirmCommand, command, zCallback, null)

}
