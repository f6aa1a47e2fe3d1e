/*
 * Shows the signed-in user's profile as four white list rows: name, email, phone and role.
 * loadViewAndDataAfterOnCreate builds an adapter over the shared items list and binds the locally
 * stored user at once. It then asks the server for the same login name; on success it saves the
 * returned user and binds again. bindUserInfo writes text into items, picks the role label from
 * the current device bind, starts the head-image download into HeadImageTarget and refreshes the
 * adapter. The toolbar's right button opens EditUserInfoActivity with request code 100, and a
 * RESULT_OK return rebinds from AppConfig.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.transition.Transition
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.DeviceBindUserAuthorizationSettings
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.ViewFinder
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import org.json.JSONObject
import java.io.File

class UserInfoActivity : BaseActivity() {

    /**
     * Loaded from R.array.user_infos before any bindUserInfo call, which reads index 8 and indexes
     * 0..8, so the array needs at least nine entries.
     */
    private var userInfoLabels: Array<out String>? = null

    override fun setupToolbar() {
        super.setupToolbar()
        val title = titleView
        title?.setText(R.string.user_info)
        val toolbarBuilder = toolbarField
        // The edit icon is only set up when the base toolbar exists.
        if (toolbarBuilder != null) {
            val iconSize = AppContextHolder.ToolbarDimens.smallIconSize
            val container = rightLayout
            container?.visibility = View.VISIBLE
            (findViewCached(R.id.id_ivRight) as ImageView).visibility = View.VISIBLE
            // The icon is decoded scaled to smallIconSize with its aspect kept; the untinted copy
            // is the normal state and an appWhiteSmoke-tinted copy the pressed state.
            val backupBitmap = BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.edit_white, iconSize)
            val normalDrawable = BitmapDrawable(resources, backupBitmap)
            val pressedColor = ContextCompat.getColor(getThisActivity(), R.color.appWhiteSmoke)
            val pressedBitmap = BitmapUtils.tintBitmap(backupBitmap, pressedColor)
            val pressedDrawable = BitmapDrawable(resources, pressedBitmap)
            val stateDrawable = BitmapUtils.buildStateDrawable(normalDrawable, pressedDrawable)
            (findViewCached(R.id.id_ivRight) as ImageView).setImageDrawable(stateDrawable)
        }
    }

    /**
     * Returns the cached view when present, otherwise looks it up and caches only non-null
     * results, so a missing id is looked up again on the next call.
     */
    override fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    /**
     * icon is a drawable resource id; text stays empty until bindUserInfo fills it.
     */
    data class UserInfoItem(val icon: Int, var text: String = "")

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_user_info)
        setupToolbar()

        /**
         * Labels must exist before bindUserInfo runs, which the local bind below relies on.
         */
        userInfoLabels = resources.getStringArray(R.array.user_infos)
        (findViewCached(R.id.lv_child_info) as ListView).divider = ColorDrawable(Color.WHITE)
        findViewCached(R.id.line1)!!.setBackgroundColor(Color.WHITE)
        findViewCached(R.id.line2)!!.setBackgroundColor(Color.WHITE)
        (findViewCached(R.id.lv_child_info) as ListView).dividerHeight = DisplayUtils.dpToPx(getThisActivity(), 2f)
        // 初始化ListView
        (findViewCached(R.id.lv_child_info) as ListView).apply {
            // 设置适配器
            adapter = object : BaseAdapter() {
                // The adapter reads the activity's items directly, so rows change only by editing
                // items and then calling notifyDataSetChanged.
                override fun getCount(): Int = items.size
                override fun getItem(position: Int): Any = items[position]
                override fun getItemId(position: Int): Long = position.toLong()

                // Text views that already carry the phone number formatter.
                private val phoneFormatted = HashSet<TextView>()

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    val item = items[position]
                    // Recycled row views are reused; only a null convertView inflates a new row.
                    val v = convertView ?: View.inflate(getThisActivity(), R.layout.item_user_info, null)

                    // 加载mask并着色
                    val imgIcon = ViewFinder.CachedViewFinder.findCachedView(v, R.id.img_icon) as ImageView?
                    if (imgIcon != null) {
                        // The icon bitmap is decoded at the ImageView's layout width, keeping its
                        // aspect ratio.
                        val w = imgIcon.layoutParams.width
                        val bv = BitmapUtils.decodeResourceKeepAspect(resources, item.icon, w)
                        // 确保正确应用着色
                        val maskBitmap = BitmapUtils.tintBitmap(bv, 0xFFFFFFFF.toInt())
                        imgIcon.setBackgroundCompat(BitmapDrawable(resources, maskBitmap))
                    }

                    val tvText = ViewFinder.CachedViewFinder.findCachedView(v, R.id.tv_message) as TextView?
                    if (tvText != null) {
                        tvText.setTextColor(0xFFFFFFFF.toInt())
                        tvText.text = item.text

                        // Row 2 is the phone row (items[2]), so only it gets the phone number
                        // formatter.
                        if (position == 2 && phoneFormatted.add(tvText)) {
                            tvText.addTextChangedListener(PhoneNumberFormatter(tvText,getString(R.string.phone_number_prompt)))
                        }

                    }
                    return v
                }
            }
        }


        /**
         * Without a stored user there is nothing to show, so the activity finishes.
         */
        val appUser = AppConfig.getCurrentUser()
        if (appUser != null) {
            showDefaultProgressBar()
            // The password is kept locally because the stored user is replaced by the server's
            // copy, which gets this value and the logged-in flag copied onto it.
            val oldPW = appUser.password
            val request = ZenvafenApi.getUserInfo.api.request(
                JSONObject().put("LoginName", AppConfig.getCurrentUser().LoginName).toString()
            )
            RequestSender.send(request, createActivityProxy(this, object : ZenvafenApi.ResultCallback<ZenvafenUser>() {
                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<ZenvafenUser>?) {
                    dismissLoading()
                    if (isValidResponse(response)) {
                        val newUser = response!!.data
                        if (newUser != null) {
                            newUser.setPassword(oldPW)
                            newUser.setIsLogined(true)
                            // Saving as appUser makes later getCurrentUser calls, such as the one
                            // in onActivityResult, return the refreshed user.
                            AppConfig.put(AppConfig.ConfigKey.appUser, newUser)
                            bindUserInfo(newUser)
                        }
                    }
                }

                override fun handleFailure(call: ApiCall?, throwable: Throwable?) {
                    super.handleFailure(call, throwable)
                    Schedulers.execute { this@UserInfoActivity.dismissLoading() }
                }

            }))
            // Binding the stored user right away fills the screen while the request is in flight;
            // a successful response binds again over it.
            bindUserInfo(appUser)
        } else {
            finish()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 100 matches the request code used when opening the edit screen.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            val appUser = AppConfig.getCurrentUser()
            bindUserInfo(appUser)
        }
    }

    override fun onToolbarRightButtonClick(v: View) {
        val intent = Intent(this@UserInfoActivity, EditUserInfoActivity::class.java)
        startActivityForResult(intent, 100)
    }

    /**
     * Row order is fixed: 0 name, 1 email, 2 phone, 3 role. The icon resources are set here and
     * only the text changes.
     */
    val items:ArrayList<UserInfoItem> = arrayListOf(
        UserInfoItem(R.drawable.ic_user_info1),
        UserInfoItem(R.drawable.ic_user_info2),
        UserInfoItem(R.drawable.ic_user_info3),
        UserInfoItem(R.drawable.ic_user_info4)
    )


    /**
     * All failures inside are caught and printed, so a bad user object leaves the rows as they
     * were.
     */
    private fun bindUserInfo(user: ZenvafenUser) {
        try {
            var uTmpName = user.Username
            var uTmpEMail = user.getEmail()
            var uTmpPhone = user.getPhone()

            items[0].text = uTmpName
            items[1].text = uTmpEMail

            items[2].text = uTmpPhone
            // Label 8 is the role text when no matching authorization is found.
            items[3].text = userInfoLabels!![8]


            val userBind = AppConfig.getCurrentDeviceBind()
            if (userBind != null) {
                val userAuthorizationP = userBind.userAuthorizationP
                if (userAuthorizationP != null) {
                    // A parse failure here only loses the role label; image loading and the list
                    // refresh still run.
                    try {
                        val authorizations = DeviceBindUserAuthorizationSettings.parseAuthorizations(userAuthorizationP)
                        if (authorizations != null) {
                            // The authorization entry is looked up under the key
                            // "com_jalvifen_zenvafen3".
                            val authorizationSettings = DeviceBindUserAuthorizationSettings.findAuthorization("com_jalvifen_zenvafen3", authorizations)
                            // roleId 1..9 maps to label roleId-1; for example roleId 3 shows
                            // userInfoLabels[2], while 0 or 10 keeps label 8.
                            if (authorizationSettings != null && authorizationSettings.roleId in 1..9) {
                                items[3].text = userInfoLabels!![authorizationSettings.roleId-1]
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // The download is skipped when the user has no image path or the activity is already
            // destroyed.
            if (!TextUtils.isEmpty(user.getUser_img()) && !InnerClassHelper.isActivityDestroyed(this)) {
                // The stored image path is appended directly to the download base URL.
                val imageUrl = Constant.DownloadFile_Base_URL + user.getUser_img()


                // The file is downloaded with the session cookies, and HeadImageTarget receives
                // it.
                loadUrlWithCookies(
                    GlideProvider.withFragmentActivity(this).downloadOnly(), imageUrl
                ).into(HeadImageTarget(imageUrl,this))


            }

            (findViewCached(R.id.lv_child_info) as ListView).let { listView ->

                (listView.adapter as? BaseAdapter)?.apply { notifyDataSetChanged() }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Receives the downloaded head image file and keeps a strong reference to the activity so it
     * can reach its views and resources.
     */
    class HeadImageTarget(url: String,private val activity: UserInfoActivity): CachedFileTarget(url){



        private fun setHeadBitmap(view: MySuperTextView, activity: UserInfoActivity, resource: File) {
            // The bitmap is scaled to the view's measured width with its aspect ratio kept, so a
            // view that has not been measured yet gives width 0.
            val w = view.measuredWidth
            val bv = BitmapUtils.decodeFileKeepAspect(resource.absolutePath, w)
            val bg = BitmapDrawable(activity.resources, bv)
            view.setDrawable(bg)
        }


        override fun onResourceReady(resource: File, transition: Transition<in File>?) {
            // A zero-length file is treated as no image, and the head view is left unchanged.
            val resource = resource.takeIf { it.length() > 0   }
            if (resource != null) {

                (activity.findViewCached(R.id.headsContainer) as MySuperTextView?)?.let {

                    // post queues the decode and setDrawable on the view's UI thread message queue
                    // instead of running them inside the download callback.
                    it.post{
                        setHeadBitmap(it,activity,resource)
                    }
                }
            }
        }

    }


}
