/*
 * Builds, in code, a screen that shows one stored policy document in English or Spanish, with
 * Terms and Privacy tabs that scroll to anchors in the text, and decline and accept buttons (or a
 * single close button). createContentView reads the fragment arguments and builds the view tree.
 * onViewCreated then calls switchLanguage, which looks up the policy named by the
 * "PrivacyPolicyId" argument, builds Resources for the chosen locale and hands the policy to
 * renderPolicy; when no policy is found it falls back to loadPolicyWithAd. renderPolicy shows rich
 * text, inline HTML, a URL or nothing. For rich text, applyAnchor measures anchor positions into
 * anchorOffsets, and the scroll listener maps scroll positions back to the checked tab. Accept
 * posts an agreement request and updates stored config on success; decline clears the agreement
 * flag and then finishes, returns a result or logs out.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.SparseArray
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.ViewTreeObserver
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.MATCH_CONSTRAINT
import androidx.constraintlayout.widget.ConstraintLayout.LayoutParams.PARENT_ID
import androidx.core.content.ContextCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ads.AppAdsManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.PrivacyPolicyActivity
import com.jalvifen.zenvafen3.utils.*
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.AdaptiveMultiScreenContainer
import com.jalvifen.zenvafen3.widgets.MyFastScrollScrollView
import com.jalvifen.zenvafen3.widgets.OnCompatScrollChangeListener
import me.zhanghai.android.fastscroll.FastScroller
import me.zhanghai.android.fastscroll.FastScrollerBuilder
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

/**
 * PolicyDialogAction finds this fragment by the tag "PrivacyPolicyFragment", so its retry path
 * only reaches an instance added under that tag.
 */
class PrivacyPolicyFragment : BaseSyncFragment() {
    /**
     * Set by markClosing and never cleared here. Both button handlers and the failure dialog
     * return early once it is set.
     */
    private var isClosing = false
    private var scrollView: ScrollView? = null
    private var contentText: TextView? = null
    private var tabGroup: RadioGroup? = null
    private var contentContainer: ViewGroup? = null
    private var primaryButton: Button? = null
    private var acceptButton: Button? = null
    private var declineButton: Button? = null
    private var closeButton: Button? = null
    private var webView: WebView? = null
    /**
     * Mirrored into the "IsRegister" argument and read back in createContentView. It selects the
     * config list searched by findPolicyById and makes accept skip the agreement request.
     */
    private var isRegister = false
    /**
     * Set whenever switchLanguage reaches a policy id after the buttons exist. The failure dialog
     * dereferences it with !!, so switchLanguage must have run before a failed request comes back.
     */
    private var localizedResources: Resources? = null
    /**
     * When true, createContentView builds a single close button instead of decline and accept, and
     * loadPolicyWithAd leaves the buttons enabled.
     */
    private var readOnly = false
    private var countDownTimer: MyAppJavaMemoryTools.MyCountDownTimer? = null
    /**
     * Emptied by clearViewCache, which onDestroyView calls after the base teardown.
     */
    val cachedViews: MutableMap<Int, View> = LinkedHashMap()
    /**
     * One slot holding the agreement-failure dialog so that dismissDialogs can close it; the slot
     * is nulled on close click or dismissal.
     */
    private val dialogs = arrayOfNulls<ZenvafenStyleDialog>(1)
    /**
     * "en" or "es". createContentView fills it from the arguments before onViewCreated passes it
     * to switchLanguage.
     */
    private var language = ""
    /**
     * "#TermsOfUse" or "#PrivacyPolicy" once navigateToAnchor has run. While it is empty, no tab
     * is checked at build time and applyAnchor has nothing to scroll to.
     */
    private var currentAnchor = ""
    /**
     * Copied from the activity's resultType, and left at -1 when the host is not a
     * PrivacyPolicyActivity. A value of 1 makes findPolicyById search the disagree list. A value
     * of 0 plus a "LoginIntent" extra makes decline start that intent.
     */
    private var sourceMode = -1
    /**
     * Maps each anchor to the pixel top of its line, inserted by applyAnchor in descending order
     * of top. This lets the scroll listener stop at the first entry it has passed. Example: tops
     * Terms=0 and Privacy=1200 are stored as Privacy=1200, Terms=0; scrollY 1500 matches Privacy
     * and scrollY 300 matches Terms.
     */
    private val anchorOffsets = LinkedHashMap<String, Int>(2)
    /**
     * Ids are generated per instance, so tabCheckListener and navigateToAnchor can compare
     * checkedId without layout XML.
     */
    private val termsTabId = View.generateViewId()
    private val privacyTabId = View.generateViewId()
    /**
     * Order is left, top, right, bottom. Index 1 is the tab row's top margin, which is copied to
     * the WebView. Indexes 0 and 2 get the horizontal content margin.
     */
    private val contentMargins = intArrayOf(0, 0, 0, 0)
    /**
     * A user tap on a tab goes through navigateToAnchor with scroll=true, so the activity is told
     * and the text scrolls. navigateToAnchor detaches this listener while it checks a tab itself.
     */
    private val tabCheckListener = RadioGroup.OnCheckedChangeListener { _, checkedId ->
        when (checkedId) {
            termsTabId -> navigateToAnchor("#TermsOfUse")
            privacyTabId -> navigateToAnchor("#PrivacyPolicy")
        }
    }

    /**
     * Below API 23 no WebView is added and webView stays null. HTML and URL policies then set
     * nothing in renderPolicy, which leaves rendered null and re-enables decline.
     */
    private fun addWebView(container: ViewGroup) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return

        try {
            // Created with the application context rather than the activity. onDestroyView removes
            // and destroys it.
            val wv = WebView(container.context.applicationContext)
            webView = wv
            wv.isVerticalScrollBarEnabled = false
            // Added after the content LinearLayout in the same FrameLayout, so it is drawn over
            // it. renderPolicy switches the visibility of the two.
            container.addView(wv, MATCH_PARENT, MATCH_PARENT)
            val mg = wv.layoutParams as ViewGroup.MarginLayoutParams
            // contentMargins[1] is filled while the tab group is built, which happens before
            // createContentView calls addWebView. The WebView therefore starts at the tab row's
            // offset.
            mg.topMargin = contentMargins[1]
            wv.visibility = View.GONE
        } catch (t: Exception) {
            // A failed creation is caught so the rest of the screen still builds. Only the
            // missing-package exception is reported, and it is matched by class name because that
            // class is not referenced directly.
            if (t.javaClass.name == "android.webkit.WebViewFactory\$MissingWebViewPackageException") {
                CrashManager.report(t)
            }
            t.printStackTrace()
        }
    }

    /**
     * Works in two passes. When anchorOffsets is empty, it measures the anchors and, if any were
     * stored, posts itself again after 60 ms. Any later call scrolls to the stored top of
     * currentAnchor. It returns at once while the text view has no AFontHandler tag or no text, as
     * happens before the rich-text callback runs.
     */
    private fun applyAnchor() {
        TimSdk.logDebug("applyAnchor()")
        val tv = contentText ?: return
        val handler = tv.tag as? AFontHandler ?: return
        if (tv.text.isEmpty()) return

        // Measuring happens only while offsets are empty; renderPolicy clears them each time new
        // text is set.
        if (anchorOffsets.isEmpty()) {
            val anchorList = handler.anchorNames
            if (anchorList.isEmpty()) return
            // Maps every anchor to the top of the line it starts on
            val calculateTask: () -> Unit = calculate@{
                // The label lets the task quit without touching anchorOffsets if the layout is
                // still missing.
                val layout = tv.layout ?: return@calculate
                // Keyed by pixel top. Two anchors that start on the same line share a key, so the
                // later one replaces the earlier.
                val map = SparseArray<String>(anchorList.size)
                val tops = mutableListOf<Int>()
                for (s in anchorList) {
                    // getAnchorOffset yields a character offset in the text, and getLineForOffset
                    // turns it into a layout line.
                    val line = layout.getLineForOffset(handler.getAnchorPosition(s))
                    if (line >= 0) {
                        val scrollPos = layout.getLineTop(line)
                        tops.add(scrollPos)
                        map.put(scrollPos, s)
                    }
                }
                // Sorting and then walking from the end inserts the largest top first, which gives
                // the descending order the scroll listener depends on. Example: tops [1200, 0]
                // sort to [0, 1200], and 1200 is inserted first.
                tops.sort()
                for (i in tops.size - 1 downTo 0) {
                    val top = tops[i]
                    anchorOffsets[map.get(top)] = top
                }
                // Re-entering through a post sends the second pass into the scroll branch, because
                // offsets now exist.
                if (anchorOffsets.isNotEmpty()) tv.postDelayed({ applyAnchor() }, 60)
            }
            // With no layout yet, the measurement waits for the next pre-draw, when line positions
            // are known.
            if (tv.layout == null) {
                tv.getTag(R.id._customId_11_) as? Int
                tv.viewTreeObserver.addOnPreDrawListener(AnchorTaskPreDrawListener(tv, calculateTask))
            } else {
                calculateTask()
            }
        } else if (anchorOffsets.containsKey(currentAnchor)) {
            val y = anchorOffsets[currentAnchor]!!
            val scrollTask: () -> Unit = {
                val layout = tv.layout
                if (layout != null) {
                    // The scroll animates, and the scroll listener may switch the checked tab as
                    // the position passes other anchors.
                    scrollView?.smoothScrollTo(0, y)
                }
            }
            if (tv.layout == null) {
                tv.getTag(R.id._customId_11_) as? Int
                tv.viewTreeObserver.addOnPreDrawListener(AnchorScrollPreDrawListener(tv, scrollTask))
            } else {
                scrollTask()
            }
        }
    }

    /**
     * Runs its task once, on the first pre-draw while the observer is alive. It then unregisters
     * itself and returns false, which cancels that frame so the next frame is drawn after the
     * task's changes. The ready flag stops a second run if onPreDraw fires again before removal.
     */
    class AnchorTaskPreDrawListener(private val tv: TextView, private val task: () -> Unit) :
        ViewTreeObserver.OnPreDrawListener {
        private var ready: Boolean = true
        override fun onPreDraw(): Boolean {
            if (!tv.viewTreeObserver.isAlive || !ready) return true
            ready = false
            tv.apply {
                task.invoke()
            }
            tv.viewTreeObserver.removeOnPreDrawListener(this)
            return false
        }
    }

    /**
     * Same one-shot pre-draw pattern as AnchorTaskPreDrawListener, used for the scroll task.
     */
    class AnchorScrollPreDrawListener(private val tv: TextView, private val task: () -> Unit) :
        ViewTreeObserver.OnPreDrawListener {
        private var ready: Boolean = true
        override fun onPreDraw(): Boolean {
            if (!tv.viewTreeObserver.isAlive || !ready) return true
            ready = false
            tv.apply {
                task.invoke()
            }
            tv.viewTreeObserver.removeOnPreDrawListener(this)
            return false
        }
    }

    /**
     * With scroll=true (a tab tap or an outside call) it tells the activity and scrolls. With
     * scroll=false (from the scroll listener) it only syncs the checked tab, and tells the
     * activity only when the tab actually changes. An unknown anchor gets only the activity call.
     */
    fun navigateToAnchor(anchor: String, scroll: Boolean = true) {
        if (scroll) {
            (activity as? PrivacyPolicyActivity)?.setAnchor(anchor)
        }
        when (anchor) {
            "#TermsOfUse" -> {
                currentAnchor = anchor
                if (scroll) {
                    applyAnchor()
                } else {
                    // takeIf skips the tab that is already checked, so continuous scroll events do
                    // not call setAnchor on every frame.
                    tabGroup?.takeIf {
                        it.checkedRadioButtonId != termsTabId
                    }?.apply {
                        // The listener is removed around check(). Otherwise check() would fire
                        // tabCheckListener, which calls navigateToAnchor with scroll=true and
                        // would pull the view back to the anchor top while the user scrolls.
                        setOnCheckedChangeListener(null)
                        check(termsTabId)
                        setOnCheckedChangeListener(tabCheckListener)
                        (activity as? PrivacyPolicyActivity)?.setAnchor(anchor)
                    }
                }
            }

            "#PrivacyPolicy" -> {
                currentAnchor = anchor
                if (scroll) {
                    applyAnchor()
                } else {
                    tabGroup?.takeIf {
                        it.checkedRadioButtonId != privacyTabId
                    }?.apply {
                        // Same detach-check-reattach sequence as for the terms tab.
                        setOnCheckedChangeListener(null)
                        check(privacyTabId)
                        setOnCheckedChangeListener(tabCheckListener)
                        (activity as? PrivacyPolicyActivity)?.setAnchor(anchor)
                    }
                }
            }
        }
    }

    /**
     * Copies the current configuration with only the locale changed and returns resources from a
     * configuration context. Strings can then be read in the policy's language without changing
     * the app's own locale.
     */
    private fun createLocalizedResources(context: Context, targetLocale: Locale): Resources {
        // 获取原始配置
        val originalConfig = context.resources.configuration

        // 创建配置副本并设置目标语言
        val newConfig = Configuration(originalConfig).apply {
            setLocale(targetLocale)
        }

        // 创建配置上下文并返回新的Resources
        return context.createConfigurationContext(newConfig).resources
    }

    /**
     * Returns true whenever the scheme is tel: or mailto:, even if the value fails validation and
     * nothing is opened. Example: "tel:+1234567" matches \+?[0-9]{3,24} and dials, while "tel:12"
     * is consumed and ignored. Any other link that fails the URL pattern returns false.
     */
    private fun handleLink(url: String): Boolean {
        if (url.startsWith("tel:")) {
            //是电话地址，拨打电话
            val phoneNumber = url.substring("tel:".length)
            // requestCallPhone receives the fragment, not the activity.
            if (Regex("\\+?[0-9]{3,24}").matches(phoneNumber)) this.requestCallPhone(phoneNumber)
            return true
        } else if (url.startsWith("mailto:")) {
            //是邮件地址，调用发邮件
            val mail = url.substring("mailto:".length)
            if (Regex("^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$").matches(mail)) {
                appActivity.sendEmail(mail)
            }
            return true
        } else if (Regex("(https?|HTTPS?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,\\\\.;]+[-A-Za-z0-9+&@#/%=~_|]").matches(url)) {
            //是网址，使用可选浏览器打开
            appActivity.openUrl(url, true)
            return true
        }
        return false
    }

    /**
     * The literal string "null" is treated the same as a missing id. The disagree list is searched
     * only when sourceMode is 1 and the screen is neither registration nor read-only; otherwise
     * the full list is searched. A stored policy that fails isPolicyAvailable yields null, which
     * sends switchLanguage to its fallback.
     */
    private fun findPolicyById(id: String?): PrivacyPolicy? {
        if (id.isNullOrEmpty() || id == "null") return null
        val key: AppConfig.ConfigKey =
            if (isRegister || readOnly || sourceMode != 1)
                AppConfig.ConfigKey.allPrivacyPolicyList
            else
                AppConfig.ConfigKey.disagreePrivacyPolicyList
        return AppConfig.getList(key, PrivacyPolicy::class.java)
            ?.find { it._id == id && AppAdsManager.checkPrivacyPolicyValid(appActivity, it) }
    }

    /**
     * Replaces everything from the first "name:" up to the next ";", keeping the semicolon.
     * Example: "#ttcontent{left:10px;top:0}" with left and 22px becomes
     * "#ttcontent{left:22px;top:0}". A match at index 0, or one with no later semicolon, is left
     * unchanged.
     */
    private fun replaceCssProperty(css: String, name: String, value: String): String {
        val propSt = css.indexOf(name + ":")
        if (propSt > 0) {
            val propEd = css.indexOf(";", propSt)
            if (propEd > propSt) {
                return css.replaceRange(propSt, propEd, "" + name + ":" + value)
            }
        }
        return css
    }

    /**
     * Finds the first <style> block, then within it the "#ttcontent" rule up to its first "}", and
     * forces that rule's left and right to 22px. If any piece is missing, or is found at index 0,
     * the html is returned as given.
     */
    private fun adjustHtmlStyle(html: String): String {
        var content = html
        val defTextSize = WebSettings.TextSize.NORMAL
        val isttc = "#ttcontent"
        val styleSt = content.indexOf("<style>")
        if (styleSt > 0) {
            val styleEd = content.indexOf("</style>", styleSt)
            if (styleEd > styleSt) {
                val style = content.substring(styleSt, styleEd)
                val ittcSt = style.indexOf(isttc)
                if (ittcSt > 0) {
                    val ittcEd = style.indexOf("}", ittcSt)
                    if (ittcEd > ittcSt) {
                        val oldText = style.substring(ittcSt, ittcEd)
                        DisplayUtils.getScreenWidthMetrics(appActivity, true)
                        val dpLeft = "22px"
                        var newText = replaceCssProperty(oldText, "left", dpLeft)
                        newText = replaceCssProperty(newText, "right", dpLeft)
                        if (oldText != newText) {
                            // ittcSt and ittcEd are relative to the style substring, so both are
                            // shifted by styleSt to index into content. Example: styleSt=100,
                            // ittcSt=20, ittcEd=60 replaces content[120, 160).
                            content = content.replaceRange(ittcSt + styleSt, styleSt + ittcEd, newText)
                        }
                    }
                }
            }
        }
        return content
    }

    /**
     * This is the fallback when no policy is found. It shows progress, disables both buttons
     * unless the screen is read-only, and hands requestAd a PolicyDialogAction in mode -1. When
     * that action executes, it shows the retry or logout dialog built from rs.
     */
    private fun loadPolicyWithAd(rs: Resources) {
        (appActivity as BaseActivity).showProgressBar()
        if (!readOnly) {
            primaryButton?.isEnabled = false
            declineButton?.isEnabled = false
        }
        // The activity is held weakly so the pending task does not keep it alive. execute()
        // unwraps it with !!.
        val t = PolicyDialogAction(
            arrayOf(-1, WeakReference<BaseActivity>(appActivity as BaseActivity), rs, false)
        )
        AppAdsManager.requestAd(t)
    }

    /**
     * Takes the data for lang and switches on its content type. Type 0 puts rich text into
     * contentText, 1 loads inline HTML into the WebView, 2 loads a URL into the WebView, and
     * anything else clears both views. rendered stays null when the data is null or the needed
     * view is missing, and decline is then re-enabled so the user is not left without a button.
     */
    private fun renderPolicy(
        policy: PrivacyPolicy,
        lang: String /*enum: en/es*/
    ) {
        val data = if (lang == "es") policy.privacyPolicyData_es else policy.privacyPolicyData_en
        var rendered: Unit? = null
        if (data != null) {
            when (data.getAppUseContentType(68)) {
                // rich text
                0 -> {
                    webView?.visibility = View.GONE
                    contentContainer?.visibility = View.VISIBLE
                    val richText = data.richText
                    contentText?.let { tv ->
                        val time = policy.ModifTime ?: policy.CreateTime
                        val locale = if (lang == "es") Constant.Locale_ES else Constant.Locale_US
                        val locRs = createLocalizedResources(appActivity, locale)
                        var textContent: String = richText.trim()
                        // Rich text that is not wrapped in an outer <div>…</div> is not set into
                        // the view, although rendered is still marked.
                        if (textContent.startsWith("<div>") && textContent.endsWith("</div>")) {
                            if (time != null) {
                                val localeLast = locRs.getString(R.string.text_published_date)
                                val localeTime = SimpleDateFormat("MMMM dd, yyyy", locale).format(time)
                                val localeTime0 = localeTime.replaceFirstChar { it.titlecase(locale) }
                                // The default date size is 14.19sp in pixels, used when no usable
                                // size is found in the text.
                                var textBlockSize = DisplayUtils.spToPx(appActivity, 14.19f)
                                try {
                                    // The pattern counts every number-with-unit token in the text.
                                    // Only tokens seen more than 3 times are kept, and the second
                                    // smallest in pixels wins. Example: "14px" seen 5 times,
                                    // "18px" 4 times and "12px" twice leave 14px and 18px, so
                                    // 18px's pixel value is used.
                                    if (textContent.indexOf("size=") != -1) {
                                        // use the second smallest of the sizes that occur more than 3 times
                                        val fCount = HashMap<String, Int>()
                                        val pattern =
                                            Pattern.compile("[1-9][0-9]*\\.?[0-9]*(px|PX|sp|SP|dp|DP|dip|DIP|pt|PT)")
                                        val matcher = pattern.matcher(textContent)
                                        while (matcher.find()) {
                                            val sizeText: String = matcher.group()
                                            fCount[sizeText] = (fCount[sizeText] ?: 0) + 1
                                        }
                                        val fList: MutableList<Int> = ArrayList()
                                        for (key in fCount.keys) if (fCount[key]!! > 3)
                                            fList.add(AFontHandler.parseSize(appActivity, key))
                                        if (fList.size >= 2) {
                                            fList.sort()
                                            if (fList[1] > 0) textBlockSize = fList[1]
                                        }
                                    }
                                } catch (t: Exception) {
                                    CrashManager.report(RuntimeException("PrivacyPolicyId: ${policy._id}", t))
                                }
                                // The date line is an <afont> element that AFontHandler
                                // interprets. It holds the localized label and the time formatted
                                // as "MMMM dd, yyyy" in the policy's locale, passed through
                                // capitalize.
                                val dateStr = "<br/><br/><afont size='" + textBlockSize +
                                        "px' fontFamily = 'fredoka_regular'>" + localeLast + ": " + localeTime0 + "</afont>"
                                // insert before the closing "</div>"
                                textContent = StringBuffer(textContent).insert(textContent.length - 6, dateStr).toString()
                            }
                            // The handler is stored in the tag so that applyAnchor can later read
                            // its anchor list.
                            val ah = AFontHandler(tv.context).attachTo(tv)
                            tv.tag = ah
                            ah.setLinkListener { v, url ->
                                if (v.releaseLock(500)) return@setLinkListener
                                handleLink(url)
                            }
                            // A transparent highlight hides the background LinkMovementMethod
                            // paints behind a pressed link.
                            tv.highlightColor = Color.TRANSPARENT
                            tv.movementMethod = LinkMovementMethod.getInstance()
                            (appActivity as? PrivacyPolicyActivity)?.showProgressBar()
                            // The trailing block is the only place accept is enabled; it starts
                            // disabled in createContentView. applyAnchor runs here because the
                            // text exists by then.
                            tv.setHtmlTextAsync(textContent, null, ah) {
                                (appActivity as? PrivacyPolicyActivity)?.dismissLoading()
                                applyAnchor()
                                acceptButton?.isEnabled = true
                            }
                            // Text and offsets are cleared as soon as loading starts, so
                            // applyAnchor does nothing until the new text arrives and then
                            // measures again.
                            tv.text = ""
                            anchorOffsets.clear()
                        }
                        rendered = Unit
                    }
                }
                // html
                1 -> {
                    (appActivity as? PrivacyPolicyActivity)?.dismissLoading()
                    webView?.visibility = View.VISIBLE
                    contentContainer?.visibility = View.GONE
                    contentText?.text = ""
                    val html = adjustHtmlStyle(data.html)
                    webView?.let {
                        // Both the base URL and the history URL are null, and the HTML is loaded
                        // after adjustHtmlStyle.
                        it.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
                        rendered = Unit
                    }
                }
                // web url
                2 -> {
                    (appActivity as? PrivacyPolicyActivity)?.showProgressBar()
                    webView?.visibility = View.VISIBLE
                    contentContainer?.visibility = View.GONE
                    contentText?.text = ""
                    webView?.let {
                        it.loadUrl(data.webUrl)
                        rendered = Unit
                    }
                }
                else -> {
                    // An unknown content type clears both views but counts as rendered, so decline
                    // is not re-enabled here.
                    contentText?.text = ""
                    contentContainer?.visibility = View.GONE
                    webView?.visibility = View.GONE
                    (appActivity as? PrivacyPolicyActivity)?.dismissLoading()
                    rendered = Unit
                }
            }
        }
        if (rendered == null) {
            declineButton?.isEnabled = true
        }
    }

    /**
     * Also written into the arguments, because createContentView reads the flag from there. If
     * there are no arguments, only the field is set.
     */
    fun setRegister(isRegister: Boolean) {
        this.isRegister = isRegister
        arguments?.putBoolean("IsRegister", isRegister)
    }

    /**
     * Has to be called before the view is built to change which buttons appear, because
     * createContentView reads the "IsReadOnly" argument.
     */
    fun setReadOnly(isReadOnly: Boolean) {
        this.readOnly = isReadOnly
        arguments?.putBoolean("IsReadOnly", isReadOnly)
    }

    /**
     * @param language en/es
     */
    fun switchLanguage(language: String, reset: Boolean = false) {
        // The language is stored and written to the arguments first, so a later createContentView
        // restores it. The rest runs only once primaryButton exists, after createContentView, and
        // only when PrivacyPolicyId is set. A found policy is shown in Spanish only when its
        // Spanish data validates, and otherwise in English. When no policy is found, the fallback
        // path calls loadPolicyWithAd.
        this.language = language
        arguments?.putString("Language", language)
        var done = false
        val privacyPolicyId = arguments?.getString("PrivacyPolicyId", "")
        if (!privacyPolicyId.isNullOrEmpty() && primaryButton != null) {
            val policy: PrivacyPolicy? = findPolicyById(privacyPolicyId)
            if (policy != null) {
                DebugLog.i("gyTest", "" + logTag + " switchLanguage PrivacyPolicyId " + privacyPolicyId)
                var lang: String
                if (language == "es") {
                    if (policy.privacyPolicyData_es?.checkValidate(68) == true) {
                        lang = "es"
                    } else {
                        lang = "en"
                    }
                } else {
                    lang = "en"
                }
                // The language button is hidden if either language asks for that. Otherwise it is
                // shown only when both languages validate.
                val hideLangBtn = policy.privacyPolicyData_en?.isAppHideLanguageBtn == true
                        || policy.privacyPolicyData_es?.isAppHideLanguageBtn == true
                (appActivity as? PrivacyPolicyActivity)?.btnSwitchLanguage?.apply {
                    visibility = if (hideLangBtn) View.GONE else {
                        if (policy.privacyPolicyData_es?.checkValidate(68) == true
                            && policy.privacyPolicyData_en?.checkValidate(68) == true
                        ) View.VISIBLE else View.GONE
                    }
                }
                val locale: Locale = if (lang == "es") Constant.Locale_ES else Constant.Locale_US
                // Builds the same Resources as createLocalizedResources, for the language actually
                // rendered.
                val rs: Resources = run {
                    val ctx: Context = appActivity
                    val conf = Configuration(ctx.resources.configuration)
                    conf.setLocale(locale)
                    ctx.createConfigurationContext(conf).resources
                }
                localizedResources = rs
                // The decline, title and close texts are read from the localized resources so they
                // match the policy's language rather than the app locale.
                declineButton?.text = rs.getString(R.string.dialog_button_decline)
                getTitleView()?.text = rs.getString(titleRes)
                if (readOnly) {
                    closeButton?.text = rs.getString(R.string.dialog_button_ok)
                }
                renderPolicy(policy, lang)
                done = true
            }
            // The fallback uses the requested language directly. loadPolicyWithAd is called only
            // if titleView exists.
            if (!done) {
                (activity as? PrivacyPolicyActivity)?.btnSwitchLanguage?.visibility = View.GONE
                val locale: Locale = if (language == "es") Constant.Locale_ES else Constant.Locale_US
                val rs: Resources = run {
                    val ctx: Context = appActivity
                    val conf = Configuration(ctx.resources.configuration)
                    conf.setLocale(locale)
                    ctx.createConfigurationContext(conf).resources
                }
                localizedResources = rs
                declineButton?.text = rs.getString(R.string.dialog_button_decline)
                contentText?.text = ""
                getTitleView()?.text = rs.getString(titleRes)
                if (getTitleView() != null) loadPolicyWithAd(rs)
                if (readOnly) {
                    closeButton?.text = rs.getString(R.string.dialog_button_ok)
                }
                // Runs after loadPolicyWithAd has disabled both buttons, so in the fallback only
                // the primary button stays disabled.
                declineButton?.isEnabled = true
            }
        }
    }

    fun dismissDialogs() {
        // The slot is cleared before dismissing. Dialogs whose fragment is already destroyed are
        // skipped.
        for ((idx, dlg) in dialogs.withIndex()) {
            if (dlg != null && !dlg.isFragmentDestroyed) {
                dialogs[idx] = null
                dlg.dismissAllowingStateLoss()
            }
        }
    }

    /**
     * Makes accept, decline and the failure dialog ignore later events.
     */
    fun markClosing() {
        isClosing = true
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        arguments?.getString("PrivacyPolicyId", "")
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        // The timer is cancelled before the view goes away.
        countDownTimer?.cancel()
        countDownTimer = null
        // The WebView is emptied, its history cleared, detached and only then destroyed, before
        // the base teardown. getParentGroup is unwrapped with !!, so the WebView must still have a
        // parent here.
        webView?.let { wv ->
            wv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            wv.clearHistory()
            wv.getParentGroup()!!.removeView(wv)
            wv.destroy()
            webView = null
        }
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * The WebView pauses and resumes with the fragment.
     */
    override fun onPause() {
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        webView?.onResume()
        super.onResume()
    }

    /**
     * switchLanguage runs here because it needs the buttons and text view from createContentView;
     * its primaryButton check would skip any earlier call. INVISIBLE hides the guide views but
     * keeps their layout space.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(Color.WHITE)
        switchLanguage(language)
        getGuideView()?.visibility = View.INVISIBLE
        val guideTitle = view.findViewById<TextView>(R.id.tv_guide_title)
        guideTitle?.visibility = View.INVISIBLE
    }

    /**
     * 创建View Tree.
     */
    override fun createContentView(rootView: View, safeAreaType: Int): View? {
        // Reads the arguments, then builds a ConstraintLayout root. The root holds a FrameLayout
        // with the tabs and scrolling text, plus the WebView layered over them, placed above a
        // bottom bar of buttons. The root is added to rootView and returned. requireArguments
        // throws if the fragment has no arguments.
        language = requireArguments().getString("Language", "en")
        isRegister = requireArguments().getBoolean("IsRegister", false)
        readOnly = requireArguments().getBoolean("IsReadOnly", false)
        (appActivity as? PrivacyPolicyActivity)?.let { sourceMode = it.resultType }

        // The root's constraints bind it to the parent on every side.
        val container = ConstraintLayout(appActivity)
        val margin = AppContextHolder.DimenValues.dpToPx(22F)
        container.run {
            val params = ConstraintLayout.LayoutParams(
                MATCH_CONSTRAINT, MATCH_CONSTRAINT
            ).apply {
                leftToLeft = PARENT_ID
                startToStart = PARENT_ID
                rightToRight = PARENT_ID
                endToEnd = PARENT_ID
                topToTop = PARENT_ID
                bottomToBottom = PARENT_ID
            }
            val tv2 = TypedValue()
            appActivity.theme.resolveAttribute(android.R.attr.actionBarSize, tv2, true)
            layoutParams = params
        }

        // The generated ids let the wrapper end at the bottom bar through bottomToTop =
        // contentTop.
        val msgId = View.generateViewId()
        val declineBtnId = View.generateViewId()
        val acceptBtnId = View.generateViewId()
        val tabRowId = View.generateViewId()
        val contentTop = View.generateViewId()

        val tabGroup = RadioGroup(appActivity).apply {
            id = tabRowId
            orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(
                MATCH_PARENT, AppContextHolder.DimenValues.dpToPx(48F)
            )
            // Example: a 48dp row with a 20dp text band gives an offset of 14dp, so the top margin
            // is 55dp minus ImmersionBar.getStatusBarHeight(this) minus 14dp.
            val offset = (params.height - AppContextHolder.DimenValues.dpToPx(20F)) / 2
            params.topMargin = AppContextHolder.DimenValues.dpToPx(55F) -
                    ImmersionBar.getStatusBarHeight(this@PrivacyPolicyFragment) - offset
            // Stored so addWebView can give the WebView the same top margin.
            contentMargins[1] = params.topMargin
            layoutParams = params
        }
        this.tabGroup = tabGroup
        val wrapper = FrameLayout(appActivity).apply {
            layoutParams = ConstraintLayout.LayoutParams(
                MATCH_CONSTRAINT, MATCH_CONSTRAINT
            ).apply {
                leftToLeft = PARENT_ID
                startToStart = PARENT_ID
                rightToRight = PARENT_ID
                endToEnd = PARENT_ID
                topToTop = PARENT_ID
                // The wrapper ends at the top of the bottom bar, so content is never laid out
                // under the buttons.
                bottomToTop = contentTop
            }
        }
        val contain = LinearLayout(appActivity)
        contentContainer = contain
        contain.apply {
            orientation = LinearLayout.VERTICAL
            setHorizontalPadding(margin, margin)
        }
        val termsButton = RadioButton(appActivity).apply {
            id = termsTabId
            setButtonDrawable(null)
            setPaddingCompat(0, 0, 0, 0)
            minimumHeight = 0
            minimumWidth = 0
            layoutParams = RadioGroup.LayoutParams(
                WRAP_CONTENT, MATCH_PARENT
            )
            setTextSizePx(AppContextHolder.DimenValues.strokeWidth.toFloat())
            // The checked tab is black and unchecked tabs use a resource color. The privacy tab
            // reuses this ColorStateList.
            setTextColorFromBuilder {
                addState(intArrayOf(android.R.attr.state_checked), AppContextHolder.ColorValues.black)
                addState(intArrayOf(), ContextCompat.getColor(appActivity, R.color.privacy_tab_unchecked_text))
                build()
            }
            gravity = Gravity.CENTER
            setText(R.string.privacy_tab_privacy)
            setRippleEffect()
            setBackgroundCompat(null)
            setStateListAnimatorSafely(null)
        }
        val privacyButton = RadioButton(appActivity).apply {
            id = privacyTabId
            setButtonDrawable(null)
            setPaddingCompat(0, 0, 0, 0)
            minimumHeight = 0
            minimumWidth = 0
            layoutParams = RadioGroup.LayoutParams(
                WRAP_CONTENT, MATCH_PARENT
            ).apply {
                setLeftMarginCompat(AppContextHolder.DimenValues.dpToPx(29F))
            }
            setTextSizePx(AppContextHolder.DimenValues.strokeWidth.toFloat())
            setTextColor(termsButton.textColors)
            gravity = Gravity.CENTER
            setText(R.string.privacy_tab_terms)
            setRippleEffect()
            setBackgroundCompat(null)
            setStateListAnimatorSafely(null)
        }
        tabGroup.apply {
            addView(termsButton)
            addView(privacyButton)
            setOnCheckedChangeListener(tabCheckListener)
            // The listener is attached before check(), so a preset anchor goes through
            // navigateToAnchor with scroll=true. applyAnchor then returns at once because no text
            // is set yet.
            when (currentAnchor) {
                "#TermsOfUse" -> check(termsTabId)
                "#PrivacyPolicy" -> check(privacyTabId)
            }
        }
        val policyView = TextView(appActivity).apply {
            id = msgId
            layoutParams = LinearLayout.LayoutParams(
                MATCH_PARENT, MATCH_PARENT
            )
            // Adds 3dp of extra spacing between lines at multiplier 1.0.
            setLineSpacing(DisplayUtils.dpToPx(this.context, 3.0F).toFloat(), 1.0F)
            setTextSizePx(AppContextHolder.DimenValues.strokeWidth.toFloat())
            setTextColor(AppContextHolder.ColorValues.black)
        }.also { contentText = it }
        val buttonsContain = ConstraintLayout(appActivity).apply {
            setHorizontalPadding(margin, margin)
        }
        with(contentMargins) {
            this[0] = margin
            this[2] = margin
        }
        // The bottom bar sizes to its content, sits at the parent's bottom, and holds the buttons
        // row with bottom gravity.
        val bottomContainer = AdaptiveMultiScreenContainer(appActivity).also {
            it.id = contentTop
            it.setPaddingBottomConfig(true)
            it.addView(buttonsContain, MATCH_PARENT, WRAP_CONTENT)
            (buttonsContain.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.BOTTOM
            it.layoutParams = ConstraintLayout.LayoutParams(
                MATCH_CONSTRAINT, WRAP_CONTENT
            ).apply {
                leftToLeft = PARENT_ID
                startToStart = PARENT_ID
                rightToRight = PARENT_ID
                endToEnd = PARENT_ID
                bottomToBottom = PARENT_ID
            }
        }
        val scroll = MyFastScrollScrollView(appActivity).apply {
            this.isVerticalFadingEdgeEnabled = true
            this.enableTopFadingEdgeEffect = true
            this.isFillViewport = true
            this.setFadingEdgeLength(DisplayUtils.dpToPx(appActivity, 36f))
            this.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0).apply {
                weight = 1F
            }
            // Maps the vertical scroll position to the deepest anchor at or above it, using the
            // descending order of anchorOffsets. It passes scroll=false, so only the tab changes.
            onCompatScrollChangeListener = OnCompatScrollChangeListener { _, _, sy, _, _ ->
                if (anchorOffsets.isNotEmpty()) for (entry in anchorOffsets.entries) {
                    if (sy >= entry.value) {
                        navigateToAnchor(entry.key, false)
                        break
                    }
                }
            }
            // Builds the fast scroller with a custom thumb. The reflective writes reach
            // FastScroller's private fields by name to set the minimum touch target to 0 and make
            // the track background transparent.
            val draw = ContextCompat.getDrawable(appActivity, R.drawable.fast_scroll_thumb)!!
            val builder = FastScrollerBuilder(this).setThumbDrawable(draw)
            builder.disableScrollbarAutoHide()
            val fast = builder.build()
            JavaReflectUtils.getField(FastScroller::class.java, "mMinTouchTargetSize").set(fast, 0)
            val trackView = JavaReflectUtils.getField(FastScroller::class.java, "mTrackView").get(fast) as View
            val bgDrawable = trackView.background
            if (bgDrawable is GradientDrawable) bgDrawable.setColor(Color.TRANSPARENT)
        }
        // In the vertical LinearLayout the tabs come first, and the scroll view takes the
        // remaining height through weight 1 with height 0.
        contain.addView(tabGroup)
        contain.addView(scroll)
        wrapper.addView(contain, MATCH_PARENT, MATCH_PARENT)
        // Called after contain is added, so the WebView is the top child of wrapper.
        addWebView(wrapper)
        container.addView(wrapper)
        container.addView(bottomContainer)
        scrollView = scroll
        val textWrap = LinearLayout(appActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(policyView, MATCH_PARENT, WRAP_CONTENT)
        }
        // The TextView sits at the top of the scroll child with no padding, so a line top from its
        // layout can be used directly as a scroll Y by applyAnchor.
        scroll.addView(textWrap, MATCH_PARENT, MATCH_PARENT)

        // Read-only mode builds one close button that only finishes the activity. It is also
        // stored as primaryButton so that switchLanguage's primaryButton check passes.
        if (readOnly) {
            val closeBtn = Button(appActivity).also { closeButton = it }.apply {
                gravity = Gravity.CENTER
                setVerticalPadding(0, 0)
                minHeight = 0
                minimumHeight = 0
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    this@PrivacyPolicyFragment.resources.getDimension(R.dimen.privacy_button_text_size)
                )
                setPressedTextColor(AppContextHolder.ColorValues.white, AppContextHolder.ColorValues.translucentBlack)
                setRippleEffect()
                createStateDrawableFromRes(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
                setStateListAnimatorSafely(null)
                setText(R.string.dialog_button_ok)
            }
            primaryButton = closeBtn
            closeBtn.layoutParams = ConstraintLayout.LayoutParams(MATCH_CONSTRAINT, WRAP_CONTENT).apply {
                rightToRight = PARENT_ID
                endToEnd = PARENT_ID
                leftToLeft = PARENT_ID
                startToStart = PARENT_ID
                bottomToBottom = PARENT_ID
                topToTop = PARENT_ID
            }
            buttonsContain.addView(closeBtn)
            closeBtn.setOnClickListener {
                appActivity.finish()
            }
        } else {
            // Decline and accept are both 120dp wide. Decline is aligned to the left edge and
            // accept to the right.
            val buttonWidth = DisplayUtils.dpToPx(appActivity, 120F)
            val declineBtn = Button(appActivity).apply {
                id = declineBtnId
                gravity = Gravity.CENTER_VERTICAL or Gravity.LEFT
                setPadding(0, 0, 0, 0)
                minHeight = 0
                minimumHeight = 0
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    this@PrivacyPolicyFragment.resources.getDimension(R.dimen.privacy_button_text_size)
                )
                setPressedTextColor(-9473161, setColorAlpha(-9473161, 0.7F))
                setRippleEffect()
                setBackgroundCompat(null)
                setText(R.string.dialog_button_cancel)
            }.also { declineButton = it }.also {
                it.setStateListAnimatorSafely(null)
            }
            declineBtn.layoutParams = ConstraintLayout.LayoutParams(
                buttonWidth, AppContextHolder.DimenValues.spacingMedium
            ).apply {
                leftToLeft = PARENT_ID
                startToStart = PARENT_ID
                bottomToBottom = PARENT_ID
                topToTop = PARENT_ID
            }
            buttonsContain.addView(declineBtn)
            val acceptBtn = Button(appActivity).apply {
                id = acceptBtnId
                gravity = Gravity.CENTER
                setVerticalPadding(0, 0)
                minHeight = 0
                minimumHeight = 0
                setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    this@PrivacyPolicyFragment.resources.getDimension(R.dimen.privacy_button_text_size)
                )
                setPressedTextColor(AppContextHolder.ColorValues.white, AppContextHolder.ColorValues.translucentBlack)
                setRippleEffect()
                createStateDrawableFromRes(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
                setText(R.string.privacy_button_agree)
            }.also { primaryButton = it; acceptButton = it }.also {
                // Accept starts disabled, and only the rich-text render callback enables it.
                it.isEnabled = false
                it.setStateListAnimatorSafely(null)
            }
            acceptBtn.layoutParams = ConstraintLayout.LayoutParams(buttonWidth, WRAP_CONTENT).apply {
                rightToRight = PARENT_ID
                endToEnd = PARENT_ID
                bottomToBottom = PARENT_ID
                topToTop = PARENT_ID
            }
            buttonsContain.addView(acceptBtn)
            // The stored agreement flag is cleared first. Registration then just finishes. With a
            // known source mode, mode 0 with a LoginIntent starts that intent, any other case
            // returns RESULT_OK, and the activity finishes. With mode -1 it shows progress and
            // logs out.
            declineBtn.setOnClickListener click2@{
                if (isClosing) return@click2
                if (it.releaseLock(1000)) return@click2
                AppConfig.put(AppConfig.ConfigKey.allowPrivacyPolicyState, false)
                if (isRegister) {
                    appActivity.finish()
                } else if (sourceMode != -1) {
                    val loginIntent = appActivity.intent.getParcelableExtra<Intent>("LoginIntent")
                    if (sourceMode == 0 && loginIntent != null) {
                        appActivity.startActivity(loginIntent)
                    } else {
                        appActivity.setResult(Activity.RESULT_OK)
                    }
                    appActivity.finish()
                } else {
                    val hostActivity = InnerClassHelper.getActivityFromContext(appActivity)
                    (hostActivity as? PrivacyPolicyActivity)?.showProgressBar()
                    AppConfig.logout(true)
                }
            }
            // Needs a non-empty PrivacyPolicyId and a PrivacyPolicyActivity host. Registration, or
            // a known source mode that does not need to submit agreement, goes straight to
            // showPolicyById. Every other case posts the agreement request first.
            acceptBtn.setOnClickListener click3@{
                if (isClosing) return@click3
                if (it.releaseLock(1000)) return@click3
                val requestId = requireArguments().getString("PrivacyPolicyId", "")
                if (requestId.isNullOrEmpty()) return@click3
                val policyActivity = InnerClassHelper.getActivityFromContext(appActivity) as? PrivacyPolicyActivity
                    ?: return@click3
                if (isRegister || (sourceMode != -1 && !policyActivity.needSubmitAgree)) {
                    policyActivity.acceptPrivacyPolicy(requestId)
                } else {
                    policyActivity.showProgressBar()
                    // The body is hand-built JSON. JSONObject.quote escapes each value and wraps
                    // it in quotes, so a user name a"b is sent as "a\"b".
                    RequestSender.send(
                        ZenvafenApi.getApiService().agreePrivacyPolicy(
                            "{\"LoginName\":" + JSONObject.quote(policyActivity.userName) +
                                    ",\"PrivacyPolicyId\":" + JSONObject.quote(requestId) + "}"
                        ),
                        createFragmentProxy(
                            this@PrivacyPolicyFragment,
                            object : ZenvafenApi.ResultCallback<String>() {
                                // Handles failure on the main thread through handleFailure and is
                                // skipped once closing. The dialog is stored in dialogs[0] so
                                // dismissDialogs can reach it, and the slot is cleared on close
                                // click.
                                private fun showFailedDialog(activity: PrivacyPolicyActivity, f: PrivacyPolicyFragment) {
                                    try {
                                        activity.dismissLoading()
                                        if (f.isClosing) return
                                        // Relies on switchLanguage having set localizedResources
                                        // earlier.
                                        val rs: Resources = f.localizedResources!!
                                        val dialog = ZenvafenStyleDialog.Helper.createCenteredMessage(
                                            activity, "", rs.getString(R.string.dialog_message_operation_failed)
                                        )
                                        dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                                            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                f.dialogs[0] = null
                                                super.onCloseClick(dialog)
                                            }
                                        })
                                        dialog.showWithTag()
                                        f.dialogs[0] = dialog
                                    } catch (t: Exception) {
                                        t.printStackTrace()
                                    }
                                }

                                override fun handleFailure(call: ApiCall?, t: Throwable?) {
                                    super.handleFailure(call, t)
                                    ThreadPools.mainExecutor.execute { showFailedDialog(policyActivity, this@PrivacyPolicyFragment) }
                                }

                                // Only code 200 counts as success. Any other response in onSuccess
                                // goes to handleFailure with a null throwable.
                                override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                                    return response != null && response.code == 200
                                }

                                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                                    if (isValidResponse(response)) {
                                        // On success the agreement flag is stored and loading
                                        // dismissed. The first disagree entry with this id is
                                        // removed and the list saved back, but only when the list
                                        // was non-empty. The activity is then told the policy was
                                        // accepted.
                                        AppConfig.put(AppConfig.ConfigKey.allowPrivacyPolicyState, true)
                                        policyActivity.dismissLoading()
                                        val disagrees = AppConfig.getList(
                                            AppConfig.ConfigKey.disagreePrivacyPolicyList, PrivacyPolicy::class.java
                                        )
                                        if (disagrees != null && !disagrees.isEmpty()) {
                                            val iter = disagrees.iterator()
                                            while (iter.hasNext()) {
                                                if (iter.next()._id == requestId) {
                                                    iter.remove()
                                                    break
                                                }
                                            }
                                            AppConfig.put(AppConfig.ConfigKey.disagreePrivacyPolicyList, disagrees)
                                        }
                                        (InnerClassHelper.getActivityFromContext(appActivity) as? PrivacyPolicyActivity)
                                            ?.acceptPrivacyPolicy(requestId, true)
                                    } else {
                                        handleFailure(call, null)
                                    }
                                }
                            })
                    )
                }
            }
        }
        (rootView as ViewGroup).addView(container)
        return container
    }

    override fun clearViewCache() {
        cachedViews.clear()
    }

    /**
     * Arguments are positional: [0] an Int mode, [1] a WeakReference to BaseActivity, [2]
     * Resources (read only in mode -1) and [3] a Boolean. The reference is unwrapped with !!, so
     * the activity must be alive when execute runs. Mode -1 shows a retry or logout dialog. Mode 0
     * starts agreeCompletedAction with an empty id list and finishes. Mode 1 shows the available
     * policies or completes.
     */
    class PolicyDialogAction(args: Array<Any>) : RunnableTask(arrayOf<Any?>(*args)) {
        override fun execute() {
            val a: BaseActivity = (getArgs()[1] as WeakReference<BaseActivity>).get()!!
            a.dismissLoading()
            when (getArgs()[0] as Int) {
                -1 -> {
                    val rs = getArgs()[2] as Resources
                    val dialog = ZenvafenStyleDialog.Helper.createDialogWithText(
                        a, rs.getString(R.string.dialog_title_error), rs.getString(R.string.dialog_message_network_error)
                    )
                    // Buttons 0 and 2 are relabeled. A left click logs out and a right click
                    // retries.
                    dialog.getButtons()[0].setText(rs.getString(R.string.dialog_button_cancel))
                    dialog.getButtons()[2].setText(rs.getString(R.string.dialog_button_retry))
                    dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                            super.onLeftClick(dialog)
                            a.showProgressBar()
                            AppConfig.logout(true)
                        }

                        // The retry finds the fragment by tag and, if present, calls
                        // loadPolicyWithAd again with the same Resources, which can repeat this
                        // dialog.
                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            (a.supportFragmentManager.findFragmentByTag("PrivacyPolicyFragment") as? PrivacyPolicyFragment)
                                ?.loadPolicyWithAd(rs)
                        }
                    })
                    dialog.showWithTag()
                }

                0 -> {
                    // Modes 0 and 1 cast the activity to PrivacyPolicyActivity.
                    val intent = (a as PrivacyPolicyActivity).agreeCompletedAction
                    if (intent != null) {
                        intent.putExtra("Key_RegisterAgreePolicyIdList", arrayOf<String>())
                        a.startActivity(intent)
                    }
                    a.finish()
                }

                1 -> {
                    // LinkedHashSet keeps the list order and drops duplicate ids.
                    val privacyPolicyIds = LinkedHashSet<String>()
                    for (policy in AppConfig.getList(
                        AppConfig.ConfigKey.allPrivacyPolicyList, PrivacyPolicy::class.java
                    )) {
                        if (AppAdsManager.checkPrivacyPolicyValid(a, policy)) {
                            synchronized(privacyPolicyIds) { privacyPolicyIds.add(policy._id) }
                        }
                    }
                    if (privacyPolicyIds.isNotEmpty()) {
                        (a as PrivacyPolicyActivity).showPrivacyPolicies(*privacyPolicyIds.toTypedArray())
                    } else {
                        // When no policy is available, it moves on to the completion intent and
                        // finishes.
                        a.startActivity((a as PrivacyPolicyActivity).agreeCompletedAction)
                        a.finish()
                    }
                }
            }
        }
    }
}
