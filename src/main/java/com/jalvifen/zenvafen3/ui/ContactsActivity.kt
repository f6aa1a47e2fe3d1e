/*
 * Shows and edits the phone book of the currently bound device, identified by its serial number.
 * onRefresh fetches the contact list, stores it in phoneBookBean and feeds the BaseQuickAdapter.
 * In that adapter, indexes 0, 1 and 2 are fixed slots with their own rendering, and ordinary
 * contacts follow from index 3. A tap on a row goes through handleIconClick. For row 2 it opens a
 * number dialog that ends in savePhoneNumber. Any other row goes through addOrEdit to
 * EditContactActivity, and onActivityResult merges the result back into the adapter. After every
 * list change, phoneBookBean.contactList is pointed at adapter.data and updateRemainCount
 * refreshes the counter.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.google.gson.Gson
import com.gyf.immersionbar.ImmersionBar
import com.oubowu.stickyitemdecoration.StickyHeadContainer
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.business.PhoneFormatter
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.Contact
import com.jalvifen.zenvafen3.entity.PhoneBookBean
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ClearButtonHelper
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.ToastUtils
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.setAutoMoveCursorListener
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.setLeftPadding
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

/**
 * Implements SwipeRefreshLayout.OnRefreshListener so the pull gesture and the first load both run
 * through onRefresh.
 */
class ContactsActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Runs from loadViewAndDataAfterOnCreate after setContentView, because it looks up id_ivRight
     * in the inflated layout. The done button starts disabled, with a state drawable built from
     * the done and done_disabled images, both decoded at smallIconSize keeping their aspect ratio.
     * It stays disabled until onRefresh gets a valid response.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.phone_book_activity)
        if (toolbarField != null) {
            val iconSize = AppContextHolder.ToolbarDimens.smallIconSize
            toolbarRightLayout?.visibility = View.VISIBLE
            val rightButton = findViewById<ImageView>(R.id.id_ivRight)
            rightButton.visibility = View.VISIBLE
            rightButton.isEnabled = false
            rightButton.setImageDrawable(
                BitmapUtils.buildStateDrawable(
                    BitmapDrawable(
                        resources,
                        BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.ic_toolbar_done, iconSize)
                    ),
                    BitmapDrawable(
                        resources,
                        BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.ic_toolbar_done_disabled, iconSize)
                    )
                )
            )
            // Zero minimum sizes let the decoded icon size alone decide the button's measured
            // size.
            rightButton.minimumHeight = 0
            rightButton.minimumWidth = 0
        }
    }

    /**
     * Empty means no device is bound, and the activity finishes before inflating anything.
     * Otherwise it is sent in every phone book request and becomes the bean's _id.
     */
    private var serialNumber = ""

    /**
     * Hint added as the adapter footer; the data observer keeps it visible only while the list
     * holds exactly the three fixed rows.
     */
    private lateinit var footerTips: TextView

    /**
     * Null until the first valid onRefresh response. savePhoneNumber dereferences it with !!,
     * addOrEdit passes it to EditContactActivity, and list edits repoint its contactList at
     * adapter.data.
     */
    private var phoneBookBean: PhoneBookBean? = null

    /**
     * The serial check comes before setContentView, so without a bound device the layout is never
     * inflated. The adapter observer, decoration and footer are all set up before the adapter is
     * attached. Only then does the first fetch start.
     */
    override fun loadViewAndDataAfterOnCreate(bundle: Bundle?) {
        serialNumber = AppConfig.getCurrentDeviceBind()?.Serialnumber ?: ""
        if (serialNumber.isEmpty()) {
            finish()
            return
        }
        setContentView(R.layout.activity_phonebook)
        setupToolbar()

        val stickyHeadContainer =findViewById<StickyHeadContainer>(R.id.mStickyHeadContainer)
        // This screen shows no sticky header, so the container from the layout is hidden.
        stickyHeadContainer.visibility = View.GONE

        findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener(this)
        findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).setColorSchemeColors(Color.rgb(47, 223, 189))
        footerTips = TextView(thisActivity).apply {
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.MarginLayoutParams.MATCH_PARENT,
                ViewGroup.MarginLayoutParams.WRAP_CONTENT
            )
            // Top padding of one item height separates the hint from the three fixed rows above
            // it.
            setPadding(paddingLeft, AppContextHolder.ToolbarDimens.itemHeight, paddingRight, paddingBottom)
            setLineSpacing(0f, 1.05f)
            setTextColor(Color.WHITE)
            setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)
            textSize = 18.25f
            setHtmlText(
                getString(R.string.tips_no_contacts),
                imageGetter = null,
                tagHandler = AFontHandler(this@ContactsActivity)
                    .attachTo(this)
            )
        }
        // Footer visibility follows the row count on full changes, inserts and removals. Example:
        // setList with 3 rows shows the hint; adding a fourth row hides it; removing that row
        // shows it again.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (adapter.data.size == 3) {
                    footerTips.visibility = View.VISIBLE
                } else {
                    footerTips.visibility = View.GONE
                }
            }
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                onChanged()
            }
        })

        findViewById<RecyclerView>(R.id.mRecyclerView)
            .apply {
                visibility = View.VISIBLE

                layoutManager = LinearLayoutManager(thisActivity)
                // Paints coloured gaps between rows. getItemOffsets reserves the space and records
                // isLongList, which onDraw reads later. So onDraw relies on the adapter size seen
                // at the last layout.
                val decoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
                    private var paint: Paint? = null
                    private var spacing: Int = 0
                    private var isLongList = false
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                        val position = parent.getChildAdapterPosition(view)
                        isLongList = this@ContactsActivity.adapter.data.size > 3
                        // shadowOffset is read on the first layout pass and cached; every gap uses
                        // this spacing.
                        if (spacing == 0) {
                            spacing = AppContextHolder.ToolbarDimens.shadowOffset
                        }
                        // Row 0 gets a gap above and below. With more than 3 rows, row 3 gets an
                        // itemHeight gap above it, setting the ordinary contacts apart from the
                        // fixed rows. Every other row gets a gap below. Example: with 5 rows, row
                        // 3 gets (0, itemHeight, 0, spacing).
                        if (position == 0) {
                            outRect.set(0, spacing, 0, spacing)
                        } else if (isLongList && position == 3) {
                            outRect.set(0,AppContextHolder.ToolbarDimens.itemHeight,0, spacing)
                        } else {
                            outRect.set(0, 0, 0, spacing)
                        }
                    }

                    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                        super.onDraw(c, parent, state)
                        // The paint is created once, on the first draw, anti-aliased in the
                        // tk_bg_b4 colour.
                        if (paint == null) {
                            paint = Paint()
                            paint?.apply {
                                isAntiAlias = true
                                color = ContextCompat.getColor(thisActivity, R.color.tk_bg_b4)
                            }
                        }
                        // When the hint is not shown, the last child is left out of the loop. When
                        // it is shown, the last child is counted, but the loop breaks before
                        // painting a strip below it.
                        val childCount = if (footerTips.isShown) {
                            parent.childCount
                        } else {
                            parent.childCount - 1
                        }

                        for (i in 0 until childCount) {
                            val child = parent.getChildAt(i)
                            val top = child.bottom
                            val left = child.paddingLeft
                            val right = child.width - child.paddingRight
                            val bottom = top + spacing

                            // The first child also gets a strip above it, filling the top gap
                            // reserved for row 0.
                            if (0 == i) {
                                c.drawRect(
                                    left.toFloat(),
                                    (child.top - spacing).toFloat(),
                                    right.toFloat(),
                                    child.top.toFloat(),
                                    paint!!
                                )
                            }
                            // With the hint visible, the last child gets no strip beneath it.
                            if (i == childCount - 1) {
                                if (footerTips.isShown) {
                                    break
                                }
                            }
                            // In a long list, the child at index 3 also gets a strip of height
                            // spacing right above it.
                            if (isLongList && i == 3) {
                                c.drawRect(
                                    left.toFloat(),
                                    (child.top -spacing).toFloat(),
                                    right.toFloat(),
                                    child.top.toFloat(),
                                    paint!!
                                )
                            }
                            // A strip of height spacing under each child, matching the bottom
                            // offset from getItemOffsets.
                            c.drawRect(
                                left.toFloat(),
                                top.toFloat(),
                                right.toFloat(),
                                bottom.toFloat(),
                                paint!!
                            )
                        }
                    }

                    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                        super.onDrawOver(c, parent, state)
                    }
                }
                addItemDecoration(decoration)
                // The footer is added before the adapter is attached, so it is part of the very
                // first layout.
                this@ContactsActivity.adapter.addFooterView(footerTips)
                adapter = this@ContactsActivity.adapter
            }
        // The counter shows maxContacts at this point, because the adapter is still empty.
        // onRefresh's callbacks call dismissLoading once the fetch ends.
        showProgressBar()
        onRefresh()
        updateRemainCount()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for request code 101 are handled, which is the code addOrEdit uses to start
        // EditContactActivity.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK && data != null)  {
            val position = data.getIntExtra("Position", -2)
            // No Contact extra means deletion. Rows above index 1 are removed. Rows 0 and 1 are
            // cleared in place and redrawn, so those slots never disappear. Example: Position 5
            // removes row 5; Position 1 empties row 1.
            val contact = data.getParcelableExtra<Parcelable>("Contact") as? Contact ?: run {
                if (position < adapter.data.size) {
                    if (position > 1) {
                        adapter.removeAt(position)
                    } else {
                        adapter.data[position].clear()
                        adapter.notifyItemChanged(position)
                    }
                    phoneBookBean?.contactList = adapter.data
                    updateRemainCount()
                }
                return
            }
            // With a Contact, Position -1 or a Position equal to the row count appends it. For
            // example, with 7 rows, Position 7 adds row 7. A Position inside the list replaces
            // that row, and other values change nothing. Each branch repoints contactList at
            // adapter.data, so a later save sends the edited list.
            if (position == -1 || position == adapter.data.size) {
                adapter.addData(contact)
                phoneBookBean?.contactList = adapter.data
                updateRemainCount()
            } else if (position >= 0 && position < adapter.data.size) {
                adapter.setData(position, contact)
                phoneBookBean?.contactList = adapter.data
                updateRemainCount()
            }
        }
    }

    /**
     * Rows come from Contact items. Indexes 0 to 2 are fixed slots rendered specially in convert;
     * indexes from 3 up are ordinary contacts.
     */
    private val adapter : BaseQuickAdapter<Contact,BaseViewHolder> = object : BaseQuickAdapter<Contact,BaseViewHolder>(R.layout.recyclerview_item_contact) {
        // The number formatter is attached once per holder, when the holder is created rather than
        // in convert. This way recycled holders do not pile up text watchers on tv_phone.
        override fun createBaseViewHolder(view: View): BaseViewHolder {
            val holder = super.createBaseViewHolder(view)
            val activity: Activity = this@ContactsActivity
            holder.getViewOrNull<TextView>(R.id.tv_phone)?.let {
                it.addTextChangedListener(
                    PhoneNumberFormatter(it, activity.getString(R.string.string_edit_number_placeholder)))
            }
            return holder
        }
        // Read from the avatar view's layout params the first time an avatar is loaded. After that
        // it is reused as the decode width and height for every avatar.
        var iconWidth = 0
        // position is read at bind time and captured by the click listener. A holder with no
        // adapter position is left untouched.
        override fun convert(holder: BaseViewHolder, contact: Contact) {
            val position = holder.adapterPosition
            if (position == RecyclerView.NO_POSITION) return
            val iconView = holder.getView<SuperTextView>(R.id.iv_avatar)
            holder.setText(R.id.tv_phone, contact.number)
            // Rows 0 and 1 fall back to their own default name strings when the contact has no
            // name. Row 2 always shows a fixed header and the add-phone background instead of an
            // avatar, with its spinner stopped. Other rows show the contact's name and avatar.
            when (position) {
                0 -> {
                    if (contact.name.isNullOrEmpty()) {
                        holder.setText(R.id.tv_name, R.string.string_camera_owner_name)
                    } else {
                        holder.setText(R.id.tv_name, contact.name)
                    }
                    loadAvatar(iconView, holder.getView(R.id.progress_bar), contact)
                }
                1 -> {
                    if (contact.name.isNullOrEmpty()) {
                        holder.setText(R.id.tv_name, R.string.default_contact_name)
                    } else {
                        holder.setText(R.id.tv_name, contact.name)
                    }
                    loadAvatar(iconView, holder.getView(R.id.progress_bar), contact)
                }
                2 -> {
                    holder.setText(R.id.tv_name, R.string.default_destroy_header)
                    holder.getView<View>(R.id.progress_bar).apply {
                        visibility = View.GONE
                        clearAnimation()
                    }
                    iconView.setDrawable(null as Drawable?)
                    iconView.setBackgroundResource(R.drawable.svg_add_phone)
                }
                else -> {
                    holder.setText(R.id.tv_name, contact.name)
                    loadAvatar(iconView, holder.getView(R.id.progress_bar), contact)
                }
            }
            // applyIfLocaleMatches receives the simplified Chinese locale constant and a block that
            // enables fake bold. The click is routed through handleIconClick with the position
            // bound above.
            holder.getView<View>(R.id.actTextView).also {
                (it as TextView).applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) { setFakeBold(true) }
                it.setOnClickListener { v -> handleIconClick(position, contact, v) }
            }
        }
        // First resets the view to the default photo and clears its background, so a recycled row
        // never shows the previous contact's avatar while loading. With an icon path, it spins the
        // progress view and has Glide download the file, with cookies, into an AvatarFileTarget.
        // That target decodes the file at iconWidth. Without an icon path, the spinner is stopped
        // and hidden.
        private fun loadAvatar(iconView: SuperTextView, progressView: View?, contact: Contact) {
            val activity = this@ContactsActivity
            iconView.setDrawable(ContextCompat.getDrawable(activity, R.drawable.default_photo_icon))
            iconView.setBackgroundCompat(null)
            if (!contact.icon.isNullOrEmpty()) {
                if (iconWidth == 0) iconWidth = iconView.layoutParams.width
                // The URL is DownloadFile_Base_URL with the contact's icon path appended as it
                // stands.
                val iconUrl = Constant.DownloadFile_Base_URL + contact.icon
                // If the activity is already destroyed, no spinner is started and no download is
                // requested.
                if (InnerClassHelper.isActivityDestroyed(activity)) return
                // The rotation is cached in the progress view's tag, so a recycled row reuses its
                // animation instead of creating one per bind. It turns from 0 to 359 degrees about
                // the centre every 2000 ms, linearly, repeating forever.
                val anim = progressView?.tag as? RotateAnimation
                    ?: RotateAnimation(
                        0f, 359f,
                        Animation.RELATIVE_TO_SELF, .5f,
                        Animation.RELATIVE_TO_SELF, .5f
                    ).apply {
                        duration = 2000
                        repeatCount = Animation.INFINITE
                        repeatMode = Animation.RESTART
                        interpolator = LinearInterpolator()
                        progressView?.tag = this
                    }
                progressView?.visibility = View.VISIBLE
                progressView?.startAnimation(anim)
                GlideProvider.with(activity)
                    .downloadOnly()
                    .loadUrlWithCookies(iconUrl)
                    .into(
                        AvatarFileTarget(
                            iconUrl, activity, progressView, iconView,
                            iconWidth
                        )
                    )
            } else {
                progressView?.clearAnimation()
                progressView?.visibility = View.GONE
            }
        }

        // A tap is ignored when view.tryLock() returns true. Row 2 opens its number dialog here
        // directly. Every other row goes through addOrEdit, which first calls
        // accessDeviceWithUserPermissionCheck.
        private fun handleIconClick(position: Int, contact: Contact, view: View) {
            if (view.tryLock()) return
            if (position < 0) return
            when (position) {
                2 -> {
                    view.postponeRunnable(1000)
                    val dialog = ZenvafenStyleDialog.createDialog(this@ContactsActivity, R.string.string_sos_number_title, -1)
                    dialog.setButtonTexts(R.string.string_camera_add_number, rightBtn = R.string.string_common_save)
                    dialog.showInput()
                    dialog.hideMessage()
                    val adapterContext = context
                    // setText runs after the formatter is added as a text watcher, so the
                    // prefilled row-2 number is formatted too. The hint switches to the
                    // placeholder while the field has focus. clearFocus makes the field start out
                    // with the plain hint.
                    dialog.getInputView()?.let {
                        with(it) {
                            addTextChangedListener(PhoneNumberFormatter(this,getString(R.string.string_edit_number_placeholder)))
                            setText(contact.number)
                            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                            setHint(R.string.string_edit_number_hint)
                            ClearButtonHelper.attach(this)
                            setLeftPadding(DisplayUtils.dpToPx(adapterContext,16f))
                            onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                                if (hasFocus) {
                                    setHint(R.string.string_edit_number_placeholder)
                                } else {
                                    setHint(R.string.string_edit_number_hint)
                                }
                            }
                            gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            clearFocus()
                        }
                    }
                    dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                        // When the keyboard opens, the shift is computed in a post so the dialog
                        // layout's bottom reflects its current layout. When the keyboard closes,
                        // translationY goes back to 0.
                        private fun updateTranslation(dialogParam: ZenvafenStyleDialog?, translationHeight: Int, isKeyboardShown: Boolean, keyboardHeight: Int) {
                            if (isKeyboardShown) {
                                dialogParam?.getDialogLayout()?.let { group ->
                                    group.post {
                                        adjustTranslationY(group, keyboardHeight, translationHeight)
                                    }
                                }
                            } else {
                                dialogParam?.getDialogLayout()?.translationY = 0f
                            }
                        }

                        // Lifts the dialog just enough for its bottom to clear the keyboard. From
                        // Android R on, navHeight is also subtracted. Example: 2400 - 900 - 100 =
                        // 1400; a dialog bottom at 1600 gives offset -200, so translationY becomes
                        // -200. A non-negative offset leaves translationY as it is.
                        private fun adjustTranslationY(group: ViewGroup, keyboardHeight: Int, navHeight: Int) {
                            val bottomOffset = DisplayUtils.getScreenHeightMetrics(group.context, true) - keyboardHeight - (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) 0 else navHeight)
                            val offset = bottomOffset - group.bottom
                            if (offset < 0) {
                                group.translationY = offset.toFloat()
                            }
                        }

                        // If savePhoneNumber rejects the characters, it toasts and leaves the
                        // dialog open. On every later path it dismisses the dialog.
                        override fun onRightClick(dialogParam: ZenvafenStyleDialog?) {
                            savePhoneNumber(dialogParam!!)
                        }

                        // navHeight is read once when the bar is ready, then reused for every
                        // keyboard change reported to the j0 callback.
                        override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                            mImmersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                            val navHeight = ImmersionBar.getNavigationBarHeight(dialog)
                            val dialogRoot = dialog.getRootView()
                            dialogRoot?.setVerticalPadding(dialogRoot.paddingTop, 0)
                            mImmersionBar.setOnKeyboardListener { isKeyboardShown: Boolean, keyboardHeight: Int ->
                                updateTranslation(dialog, navHeight, isKeyboardShown, keyboardHeight)
                            }
                        }
                    })
                    dialog.showWithTag()
                }

                else -> this@ContactsActivity.addOrEdit(view, position)
            }
        }
    }

    /**
     * Fetches the phone book for serialNumber. On a valid response it enables the done button and
     * stops the loading and refresh indicators. It then stores a new PhoneBookBean keyed by
     * serialNumber, syncs the numbers to DeviceBindUsersScheduler and replaces the adapter list.
     */
    override fun onRefresh() {
        val jsonString = "{\"Serialnumber\":\"$serialNumber\"}"
        RequestSender.send(
            ZenvafenApi.getPhoneBookV3520.api.withBody(jsonString),
            createActivityProxy(object : ZenvafenApi.ResultCallback<List<Contact>>() {
                override fun onSuccess(
                    call: ApiCall,
                    data: ZenvafenApi.ApiResponse<List<Contact>>?
                ) {
                    if (isValidResponse(data)) {
                        if (!findViewById<ImageView>(R.id.id_ivRight).isEnabled) {
                            findViewById<ImageView>(R.id.id_ivRight).isEnabled = true
                        }
                        dismissLoading()
                        findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing = false
                        phoneBookBean = PhoneBookBean().also {
                            it.contactList = data!!.data
                        }
                        phoneBookBean!!._id = serialNumber
                        // Only contacts with a non-empty number reach DeviceBindUsersScheduler.
                        // Example: 5 contacts, one without a number, give 4 entries.
                        val contactList = ArrayList<DeviceBindUsersScheduler.PhoneContact>()
                        for (contact in phoneBookBean!!.contactList) {
                            if (contact.number.isNotEmpty()) {
                                contactList.add(DeviceBindUsersScheduler.PhoneContact(contact.name, contact.icon, contact.number))
                            }
                        }
                        DeviceBindUsersScheduler.cacheContacts(serialNumber, contactList)
                        // setList replaces all rows, which fires the observer's onChanged and so
                        // updates the footer hint before the counter is refreshed.
                        adapter.setList(phoneBookBean!!.contactList)
                        updateRemainCount()
                    } else {
                        // A response without data is passed to onError with a null throwable.
                        onError(call, null)
                    }
                }

                override fun parseResult(
                    call: ApiCall,
                    `object`: Any?
                ): ZenvafenApi.ApiResponse<List<Contact>> {
                    // PhoneFormatter.prepare is called with this activity every time a response is
                    // converted, before the parent builds the ApiResponse.
                    PhoneFormatter.getDefaultCountryName(thisActivity, true)
                    return super.parseResult(call, `object`)
                }

                override fun handleFailure(
                    call: ApiCall,
                    throwable: Throwable?
                ) {
                    // The dialog is posted on the main executor. Confirming or closing it finishes
                    // the activity when no pull-to-refresh is running, so a failed first load
                    // leaves the screen. During a pull-to-refresh it only stops the spinner and
                    // keeps the current list.
                    super.handleFailure(call, throwable)
                    Schedulers.getMainExecutor().execute(this@ContactsActivity.createActivityProxy(Runnable {
                        dismissLoading()
                        showSimpleDialogTips(
                            R.string.string_common_waring_title,
                            R.string.string_muti_device_backup_tips,
                            R.string.string_common_confirm,
                            btnClick = object : ZenvafenStyleDialog.DialogCallback() {
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    onRightClick(dialog)
                                }

                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                    super.onRightClick(dialog)
                                    if (!findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing) {
                                        finish()
                                    } else {
                                        findViewById<SwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing = false
                                    }
                                }
                            }
                        )
                    }))
                }

                // Valid whenever the data list is non-null, even if it is empty.
                override fun isValidResponse(data: ZenvafenApi.ApiResponse<List<Contact>>?): Boolean {
                    return data?.data != null
                }
            })
        )
    }

    /**
     * The done button always adds a contact; position -1 means append.
     */
    override fun onToolbarRightButtonClick(v: View) {
        addOrEdit(v, -1)
    }

    /**
     * Limit on ordinary contacts, not counting the three fixed rows, so the adapter may hold at
     * most maxContacts + 3 rows.
     */
    private var maxContacts = 50

    /**
     * Validates and saves the number typed for row 2, then uploads the whole phone book. It is
     * called from both row-2 dialogs. phoneBookBean must already be loaded, because it is
     * dereferenced with !!.
     */
    internal fun savePhoneNumber(dialog: ZenvafenStyleDialog){
        val number = dialog.getInputText().trim()
        // Holds whatever is left after removing digits, whitespace, brackets and dashes. Example:
        // +1 (555) 123-4567 leaves a single plus and passes. 12a leaves a letter and ++12 leaves
        // two pluses, so both are rejected.
        val letterRegex = number.replace("[\\d\\s()-]".toRegex(), "")

        // Besides digits, spaces, brackets and dashes only a single "+" is allowed
        if (letterRegex.length > 1 || (letterRegex.length == 1 && letterRegex != "+")) {
            ToastUtils.showResource(thisActivity,R.string.string_common_input_invalid)
            return
        }

        // After digitsOnly, the number must be blank or match an optional plus followed by 3 to 24
        // digits; blank clears the slot. Example: 12 fails, and the dialog closes with an error
        // tip.
        val telSOS = PhoneNumberFormatter.digitsOnly(number)
        if (!telSOS.isNullOrBlank() && !telSOS.matches("""\+?[0-9]{3,24}""".toRegex())) {
            dialog.dismissAllowingStateLoss()
            showSimpleDialogTips(
                R.string.string_common_tips_title,
                R.string.string_common_input_invalid,
                R.string.string_edit_failed_action
            )
            return
        }

        // Row 2 is the only slot this method edits. The old number is kept so onError can restore
        // pL. The icon is cleared and the name set to the fixed header before sending.
        val index = 2
        val oldNumber = phoneBookBean!!.pl[index]
        phoneBookBean!!.icon[index] = ""
        phoneBookBean!!.name[index] = getString(R.string.default_destroy_header)
        phoneBookBean!!.pl[index] = telSOS

        dialog.dismissAllowingStateLoss()
        // The body is the bean serialised with Gson and wrapped under an entity key. The loading
        // UI is shown while the request runs.
        accessDeviceWithUserPermissionCheck(
            showLoading = true,
            call = ZenvafenApi.setPhoneBookV2520.api.withBody("{\"entity\":" + Gson().toJson(phoneBookBean) + "}"),
            callback = createActivityProxy(object: ZenvafenApi.ResultCallback<String>() {
                override fun onSuccess(
                    call: ApiCall,
                    data: ZenvafenApi.ApiResponse<String>?
                ) {
                    // On success the bind users are resynced from contactList. Adapter row 2 then
                    // gets the header name and the new number and is redrawn.
                    if (isValidResponse(data)) {
                        dismissLoading()
                        showSimpleDialogTips(
                            R.string.string_common_tips_title,
                            R.string.string_edit_completed_content,
                            R.string.string_common_confirm,
                        )
                        val contactList = ArrayList<DeviceBindUsersScheduler.PhoneContact>()
                        for (contact in phoneBookBean!!.contactList) {
                            if (contact.number.isNotEmpty()) {
                                contactList.add(DeviceBindUsersScheduler.PhoneContact(contact.name, contact.icon, contact.number))
                            }
                        }
                        contactList.also { DeviceBindUsersScheduler.cacheContacts(serialNumber, it) }
                        adapter.getItem(index).also {
                            it.name = phoneBookBean!!.name[index]
                            it.number = telSOS
                        }
                        adapter.notifyItemChanged(index, null)
                    } else {
                        onError(call, null)
                    }
                }
                override fun onError(
                    call: ApiCall,
                    throwable: Throwable?
                ) {
                    super.onError(call, throwable)
                    // Only pL is rolled back. The UI work runs on the main executor. An
                    // AccessDeviceFailException shows no failure dialog here.
                    phoneBookBean!!.pl[index] = oldNumber
                    Schedulers.getMainExecutor().execute(this@ContactsActivity.createActivityProxy(Runnable {
                        dismissLoading()
                        if (!(throwable is AccessDeviceFailException)) {
                            showSimpleDialogTips(
                                R.string.string_common_waring_title,
                                R.string.string_edit_failed_content,
                                R.string.string_common_confirm
                            )
                        }
                    }))
                }
                // Success also needs the returned string to equal one fixed server message
                // exactly; any other text is treated as an error.
                override fun isValidResponse(data: ZenvafenApi.ApiResponse<String>?): Boolean {
                    return (super.isValidResponse(data) && data!!.data == "命令提交成功")
                }
            }))
    }

    /**
     * Shows how many ordinary contacts can still be added. Example: 10 rows give 50 - (10 - 3) =
     * 43; 3 or fewer rows give 50.
     */
    private fun updateRemainCount() {
        val contactCount =  adapter.data?.size ?: 0
        findViewById<TextView>(R.id.tv_remain_count).text = (if (contactCount > 3) {
            maxContacts - (contactCount - 3)
        } else {
            maxContacts
        }).toString()
    }

    /**
     * Acts only after accessDeviceWithUserPermissionCheck succeeds with the default engine call.
     * -1 adds a contact, 2 opens the row-2 number dialog with DialogPositionListener, and any
     * other index edits that row. The EditContactActivity launches pass this activity's extras,
     * the parcelable phoneBookBean and Position under request code 101. onActivityResult reads
     * these back.
     */
    private fun addOrEdit(view: View, position: Int) {
        accessDeviceWithUserPermissionCheck(showLoading = false, call = null
            ,callback = object : ZenvafenApi.ResultCallback<Any>(){
            override fun onError(call: ApiCall, throwable: Throwable?) {
                super.onError(call, throwable)
                // postponeRunnable(1000) runs on both the error path and after a successful
                // dispatch. This pairs with the tryLock check in handleIconClick.
                view.postponeRunnable(1000)
            }

            override fun onSuccess(
                call: ApiCall?,
                data: ZenvafenApi.ApiResponse<Any>?
            ) {
                when (position) {
                    -1 -> {
                        // Adding is allowed only below maxContacts + 3 rows. For example, with 53
                        // rows the limit tip is shown instead.
                        if (adapter.data.size < maxContacts + 3) {
                            startActivityForResult(
                                Intent(thisActivity, EditContactActivity::class.java)
                                    .apply {
                                        putExtras(this@ContactsActivity.intent)
                                        putExtra("PhoneBookBean", phoneBookBean as Parcelable)
                                        putExtra("Position", position)
                                    }, 101
                            )
                        } else {
                            showSimpleDialogTips(
                                R.string.string_common_tips_title,
                                R.string.string_contact_add_over_tips,
                                R.string.string_alert_dialog_got_it
                            )
                        }
                    }
                    2 -> {
                        val dialog = ZenvafenStyleDialog.createDialog(thisActivity, R.string.string_sos_number_title, -1)
                        dialog.setButtonTexts(R.string.string_camera_add_number, rightBtn = R.string.string_common_save)
                        dialog.showInput()
                        dialog.getInputView()?.let {
                            with(it) {
                                setHint(R.string.string_edit_number_hint)
                                ClearButtonHelper.attach(it)
                                setHintTextColor(0xFFCCCDCE.toInt())
                                setAutoMoveCursorListener{ _, hasFocus ->
                                    if (hasFocus) {
                                        setHint(R.string.string_edit_number_placeholder)
                                    } else {
                                        setHint(R.string.string_edit_number_hint)
                                    }
                                }
                                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                                clearFocus()
                                addTextChangedListener(PhoneNumberFormatter(it,getString(R.string.string_edit_number_placeholder)))
                            }
                        }
                        // This dialog's save and keyboard handling go through
                        // DialogPositionListener, which calls savePhoneNumber.
                        dialog.setListener(DialogPositionListener(this@ContactsActivity,dialog))
                        dialog.showWithTag()
                    }
                    else -> {
                        startActivityForResult(Intent(thisActivity, EditContactActivity::class.java)
                            .apply {
                                putExtras(this@ContactsActivity.intent)
                                putExtra("PhoneBookBean", phoneBookBean as Parcelable)
                                putExtra("Position", position)
                            }, 101)
                    }
                }

                view.postponeRunnable(1000)
            }
        })
    }

}
