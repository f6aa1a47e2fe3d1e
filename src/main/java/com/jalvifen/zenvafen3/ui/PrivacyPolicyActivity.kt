/*
 * Shows one privacy-policy page at a time until the user has accepted every applicable policy,
 * then records the agreement and moves on. loadViewAndDataAfterOnCreate reads the launch flags,
 * builds the layout, loads a policy list from AppConfig and fills pendingPolicyIds.
 * showPrivacyPolicyFragment then puts a fragment for the first pending id into the placeholder.
 * Each call to acceptPrivacyPolicy removes one id and either shows the next policy or saves the
 * agreement state and finishes. The chosen locale is resolved once, kept in the intent under a
 * private key, and toggled between English and Spanish by the language button. The companion flag
 * mShowingPrivacyPolicy is shared by every instance.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ads.AppAdsManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.ui.fragments.PrivacyPolicyFragment
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.applyMatchedLocale
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.resetTextStyle
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setTextSizePx
import java.util.Locale

open class PrivacyPolicyActivity : BaseActivity() {

    /**
     * Registration mode: accepted ids are also collected in registerAgreedIds and passed to
     * agreeCompletedAction when everything is accepted.
     */
    private var isRegister: Boolean = false

    private var isReadOnly: Boolean = false

    /**
     * Taken from the launch intent and started only after the last pending policy is accepted;
     * when it is null, nothing is launched.
     */
    var agreeCompletedAction: Intent? = null
        private set

    /**
     * Null until showPrivacyPolicyFragment resolves it; the `!!` uses in that method and in
     * onSwitchLanguageClick rely on that resolution having run first.
     */
    private var selectedLocale: Locale? = null

    /**
     * Only successful lookups are cached, because `return null` leaves the method before getOrPut
     * can store anything.
     */

    /**
     * Ids still waiting for acceptance. mutableSetOf keeps insertion order, so first() is the
     * earliest id added and duplicates are dropped. Updates are wrapped in synchronized blocks on
     * this set.
     */
    private val pendingPolicyIds = mutableSetOf<String>()

    lateinit var btnSwitchLanguage: TextView

    var userName: String = ""
        private set

    /**
     * Passed to the fragment's scrollToAnchor; setAnchor only ever replaces it with "#TermsOfUse"
     * or "#PrivacyPolicy".
     */
    private var anchor: String = "#TermsOfUse"

    val needSubmitAgree: Boolean get() = m_NeedSubmitAgree

    /**
     * -1 means no result is expected. 0 with a LoginIntent extra starts that login intent. Any
     * other value returns a result, and 1 also switches the source list to the disagree list.
     */
    var resultType: Int = -1
        private set

    override fun finish() {
        super.finish()
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        agreeCompletedAction = intent.getParcelableExtra("Key_AgreeCompletedAction")
        isRegister = intent.getBooleanExtra("Key_IsRegister", false)
        isReadOnly = intent.getBooleanExtra("Key_IsReadOnly", false)
        m_NeedSubmitAgree = intent.getBooleanExtra("Key_NeedSubmitAgree", false)
        resultType = intent.getIntExtra("Key_ResultType", -1)
        anchor = intent.getStringExtra("Key_Anchor") ?: "#TermsOfUse"

        // The root fills the window, and the inner frame with id placeholder fills the root (-1 is
        // MATCH_PARENT); every policy fragment replaces into that frame.
        val root = FrameLayout(this).also {
            it.setBackgroundColor(AppContextHolder.ColorValues.white)
        }
        FrameLayout(this).also {
            it.id = R.id.placeholder
            root.addView(it, -1, -1)
        }

        btnSwitchLanguage = TextView(this).apply {
            setTextSizePx(AppContextHolder.ToolbarDimens.strokeWidth.toFloat())
            gravity = Gravity.CENTER
            setTextColor(
                ContextCompat.getColorStateList(
                    this@PrivacyPolicyActivity,
                    R.color.selector_text_button_color
                )
            )
            val horizontalPadding = AppContextHolder.ToolbarDimens.helper.dpToPx(22.0f)
            setHorizontalPadding(horizontalPadding, horizontalPadding)
            resetTextStyle()
            // Starts disabled and hidden; showPrivacyPolicyFragment enables it once a real policy
            // fragment is committed.
            isEnabled = false
            visibility = View.GONE
        }
        // Width -2 is WRAP_CONTENT and gravity END, so the button sits at the top end above the
        // placeholder content.
        root.addView(
            btnSwitchLanguage,
            FrameLayout.LayoutParams(
                -2,
                AppContextHolder.ToolbarDimens.contentWidth
            ).also { layoutParams ->
                layoutParams.gravity = Gravity.END
            }
        )
        setContentView(root)
        immersionBar?.run {
            statusBarColorInt(AppContextHolder.ColorValues.shadowColor)
            navigationBarColorInt(AppContextHolder.ColorValues.white)
                .navigationBarDarkIcon(true).flymeOSStatusBarFontColorInt(AppContextHolder.ColorValues.black)
            statusBarDarkFont(true)
        }

        val requestPrivacyPolicyId = intent.extras?.getString("PrivacyPolicyId", "") ?: ""

        // The disagree list is used only when the activity is not registering, not read-only and
        // resultType is 1; every other combination reads the full list. For example,
        // isRegister=false, isReadOnly=false, resultType=1 selects disagreePrivacyPolicyList.
        val allPolicies = AppConfig.getList(
            if (isRegister || isReadOnly || resultType != 1) {
                AppConfig.ConfigKey.allPrivacyPolicyList
            } else {
                AppConfig.ConfigKey.disagreePrivacyPolicyList
            },
            PrivacyPolicy::class.java
        )

        userName = intent.getStringExtra("Key_User") ?: ""
        if (userName.isEmpty()) {
            userName = AppConfig.getCurrentUser()?.loginName ?: ""
        }

        // Registration still shows a page when there are no policies: the tips variant, whose
        // fragment carries the id "null".
        if (isRegister && allPolicies.isNullOrEmpty()) {
            mShowingPrivacyPolicy = true
            showPrivacyPolicyFragment(showTips = true)
            return
        }

        // A plain launch with no result expected and nothing to show closes straight away.
        if (!isRegister && !isReadOnly && resultType == -1 && allPolicies.isNullOrEmpty()) {
            finish()
            return
        }

        if (allPolicies.isNullOrEmpty() && resultType == -1 && !isRegister && !isReadOnly && userName.isEmpty()) {
            finish()
            return
        }

        LogUtil.facade.info(TAG, "loadViewAndDataAfterOnCreate $this")

        // Every applicable policy becomes pending, and the newest one by createTime is tracked
        // along the way. Policies without a createTime stay pending but can never be picked as the
        // latest. Because the comparison is strict, the first of several equal times wins.
        var latestPolicyId: String = ""
        var maxTime: Long = 0

        allPolicies?.forEach { policy ->
            if (AppAdsManager.checkPrivacyPolicyValid(this, policy)) {
                synchronized(pendingPolicyIds) {
                    pendingPolicyIds += policy._id
                    policy.CreateTime?.time?.let { createTime ->
                        if (createTime > maxTime) {
                            maxTime = createTime
                            latestPolicyId = policy._id
                        }
                    }
                }
            }
        }

        // In read-only or result mode, only the newest policy is kept. A requested id that is not
        // the newest leaves the set empty. For example, if the latest is "b" and "a" was
        // requested, pending becomes empty and showTips is true. When no applicable policy has a
        // createTime, maxTime stays 0 and every pending id is kept.
        if ((isReadOnly || resultType != -1) && maxTime > 0) {
            pendingPolicyIds.clear()
            if (requestPrivacyPolicyId.isNotEmpty()) {
                if (requestPrivacyPolicyId == latestPolicyId) {
                    pendingPolicyIds += latestPolicyId
                }
            } else {
                pendingPolicyIds += latestPolicyId
            }
        }

        // The shared flag stays false only for a read-only page whose resultType is not 1.
        mShowingPrivacyPolicy = !isReadOnly || resultType == 1
        showPrivacyPolicyFragment(
            showTips = isRegister || pendingPolicyIds.isEmpty()
        )
    }

    /**
     * Other anchor strings are ignored. The accepted value is also written back into the intent,
     * which loadViewAndDataAfterOnCreate reads it from.
     */
    fun setAnchor(anchor: String) {
        if (anchor == "#TermsOfUse" || anchor == "#PrivacyPolicy") {
            this.anchor = anchor
            intent.putExtra("Key_Anchor", anchor)
        }
    }

    override fun onDestroy() {
        // The ads manager is told about the destroy before the base class tears the activity down.
        AppAdsManager.resetPopupDeadline()
        super.onDestroy()
    }

    /**
     * Only the policy list is re-read here, and always from the disagree list. isRegister,
     * isReadOnly and resultType keep their values from the first launch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val allPolicies = AppConfig.getList(
            AppConfig.ConfigKey.disagreePrivacyPolicyList,
            PrivacyPolicy::class.java
        )

        if (allPolicies.isNullOrEmpty()) {
            mShowingPrivacyPolicy = false
            finish()
            return
        }

        var mostRecentPolicyId = ""
        var mostRecentTime = 0L

        synchronized(pendingPolicyIds) {
            pendingPolicyIds.clear()
            allPolicies.forEach { policy ->
                if (AppAdsManager.checkPrivacyPolicyValid(this, policy)) {
                    pendingPolicyIds += policy._id
                    policy.CreateTime?.time?.let { createTime ->
                        if (createTime > mostRecentTime) {
                            mostRecentTime = createTime
                            mostRecentPolicyId = policy._id
                        }
                    }
                }
            }
        }

        // Unlike the first load, no requested id is checked here: the newest applicable policy
        // alone is kept.
        if ((isReadOnly || resultType != -1) && mostRecentTime > 0) {
            pendingPolicyIds.clear()
            pendingPolicyIds += mostRecentPolicyId
        }

        if (pendingPolicyIds.isEmpty()) {
            mShowingPrivacyPolicy = false
            finish()
            return
        }

        // If the fragment on screen already shows a pending id, it is left in place and nothing
        // else happens. Otherwise it is marked closing, its dialogs are dismissed, and the first
        // pending policy replaces it.
        mShowingPrivacyPolicy = true
        (supportFragmentManager.findFragmentByTag("PrivacyPolicyFragment") as? PrivacyPolicyFragment)?.run {
            val fragmentPolicyId = requireArguments().getString("PrivacyPolicyId", "")
            if (pendingPolicyIds.contains(fragmentPolicyId)) {
                return
            }
            markClosing()
            dismissDialogs()
        }
        dismissLoading()
        showPrivacyPolicyFragment()
    }

    /**
     * Uses the same list choice as loadViewAndDataAfterOnCreate so ids from the first load
     * resolve. It returns null when the id is missing or no longer applicable.
     */
    private fun findPolicyById(policyId: String): PrivacyPolicy? {
        val allPolicies = AppConfig.getList(
            if (isRegister || isReadOnly || resultType != 1) {
                AppConfig.ConfigKey.allPrivacyPolicyList
            } else {
                AppConfig.ConfigKey.disagreePrivacyPolicyList
            },
            PrivacyPolicy::class.java
        ) ?: return null

        return allPolicies.firstOrNull { policy ->
            policy._id == policyId && AppAdsManager.checkPrivacyPolicyValid(
                getThisActivity(),
                policy
            )
        }
    }

    /**
     * Toggles only between Spanish and English; any other current language leaves the page
     * unchanged. The fragment is found by the tag it was committed under in
     * showPrivacyPolicyFragment.
     */
    private fun onSwitchLanguageClick(view: View) {
        val fragment = supportFragmentManager.findFragmentByTag("PrivacyPolicyFragment") as? PrivacyPolicyFragment ?: return
        val privacyPolicyId = fragment.requireArguments().getString(
            "PrivacyPolicyId",
            ""
        )
        val policy = findPolicyById(privacyPolicyId) ?: return

        val currentLanguage = selectedLocale!!.language
        var canSwitch = false

        // Toggles between Spanish and English when the policy has content to show
        when (currentLanguage) {
            "es" -> {
                // Leaving Spanish is allowed when the Spanish data passes checkValidate or English
                // text exists. The label then names Spanish, the language the next press returns
                // to.
                if (policy.privacyPolicyData_es?.checkValidate(68) == true ||
                    !policy.Context_en.isNullOrEmpty()
                ) {
                    selectedLocale = Constant.Locale_US
                    btnSwitchLanguage.text = "Espanol"
                    canSwitch = true
                }
            }
            "en" -> {
                if (policy.privacyPolicyData_en?.checkValidate(68) == true ||
                    !policy.Context_es.isNullOrEmpty()
                ) {
                    selectedLocale = Constant.Locale_ES
                    btnSwitchLanguage.text = "English"
                    canSwitch = true
                }
            }
        }

        // The new choice is stored in the intent first, so a later rebuild of the fragment reads
        // the same language.
        if (canSwitch) {
            saveLocaleToIntent(selectedLocale)
            fragment.switchLanguage(
                language = selectedLocale!!.language,
                reset = true
            )
        }
    }

    /**
     * Resolves the locale in this order: device locale, then simplified Chinese mapped to US, then
     * any locale saved in the intent, which overrides both. It then commits a fragment for the
     * first pending id. With nothing pending, it shows the tips variant only when showTips is set
     * and a mode flag applies.
     */
    private fun showPrivacyPolicyFragment(showTips: Boolean = false) {
        if (pendingPolicyIds.isNotEmpty()) {
            val policyId = pendingPolicyIds.first()
            // An unknown or no longer applicable id returns before anything is committed or the
            // button listener is attached.
            val policy = findPolicyById(policyId) ?: return

            var localizedContent = ""
            if (selectedLocale == null) {
                selectedLocale = getLocaleCompat()
                if (Constant.Locale_SIMPLIFIED_CHINESE.country == selectedLocale!!.country &&
                    Constant.Locale_SIMPLIFIED_CHINESE.language == selectedLocale!!.language
                ) {
                    selectedLocale = Constant.Locale_US
                }
                val localeFromIntent = getLocaleFromIntent()
                if (localeFromIntent != null) {
                    selectedLocale = localeFromIntent
                }
            }

            // Content is chosen for the matched locale: Spanish and Chinese texts map directly,
            // everything else uses the English text, and a null text becomes empty.
            selectedLocale!!.applyMatchedLocale(arrayOf(
                Constant.Locale_US,
                Constant.Locale_ES,
                Constant.Locale_SIMPLIFIED_CHINESE
            )) { matchedLocale ->
                localizedContent = when (matchedLocale) {
                    Constant.Locale_ES -> policy.Context_es
                    Constant.Locale_SIMPLIFIED_CHINESE -> policy.Context_zh
                    else -> policy.Context_en
                } ?: ""
            }

            // Fall back to English when the policy has no text for the chosen language
            if (localizedContent.isNullOrEmpty()) {
                // For example, a Spanish locale with a null context_es leaves the content empty,
                // so the page switches to US. The same happens if the callback never runs, because
                // the content starts as "".
                selectedLocale = Constant.Locale_US
            }
            saveLocaleToIntent(selectedLocale)

            val privacyPolicyFragment = PrivacyPolicyFragment().also {
                it.customLayoutRes = 1
            }

            (BaseTipsFragment.newInstance(
                R.string.privacy_policy_title,
                0,
                0,
                0,
                Gravity.START or Gravity.TOP,
                0,
                privacyPolicyFragment
            ) as PrivacyPolicyFragment).apply {
                switchLanguage(selectedLocale!!.language)
                arguments?.putString(
                    "PrivacyPolicyId",
                    policyId
                )
                setRegister(isRegister)
                setReadOnly(isReadOnly)
                navigateToAnchor(anchor)
                supportFragmentManager.run {
                    // Replace, not add: only one policy fragment lives in the placeholder, under
                    // the tag that onNewIntent and onSwitchLanguageClick look up.
                    (beginTransaction().replace(R.id.placeholder, this@apply, "PrivacyPolicyFragment")).commitSafely(this)
                }
                btnSwitchLanguage.isEnabled = true
            }
        } else if ((isRegister || isReadOnly || resultType != -1) && showTips) {
            if (selectedLocale == null) {
                selectedLocale = getLocaleCompat()
                if (Constant.Locale_SIMPLIFIED_CHINESE.country == selectedLocale!!.country &&
                    Constant.Locale_SIMPLIFIED_CHINESE.language == selectedLocale!!.language
                ) {
                    selectedLocale = Constant.Locale_US
                }
                val localeFromIntent = getLocaleFromIntent()
                if (localeFromIntent != null) {
                    selectedLocale = localeFromIntent
                }
            }
            saveLocaleToIntent(selectedLocale)

            val privacyPolicyFragment = PrivacyPolicyFragment().also {
                it.customLayoutRes = 1
            }

            (BaseTipsFragment.newInstance(
                R.string.privacy_policy_title,
                0,
                0,
                0,
                Gravity.START or Gravity.TOP,
                0,
                privacyPolicyFragment
            ) as PrivacyPolicyFragment).apply {
                switchLanguage(selectedLocale!!.language)
                arguments?.putString("PrivacyPolicyId", "null")
                setRegister(isRegister)
                setReadOnly(isReadOnly)
                navigateToAnchor(anchor)
                supportFragmentManager.run {
                    (beginTransaction().replace(R.id.placeholder, this@apply, "PrivacyPolicyFragment")).commitSafely(this)
                }
            }
        }

        // The listener is attached only once. Its first label names the other language: "es" shows
        // "English" and "en" shows "Espanol"; other languages leave the text unset.
        if (!btnSwitchLanguage.hasOnClickListeners()) {
            when (selectedLocale?.language) {
                "es" -> btnSwitchLanguage.text = "English"
                "en" -> btnSwitchLanguage.text = "Espanol"
            }
            btnSwitchLanguage.setOnClickListener {
                onSwitchLanguageClick(it)
            }
        }
    }

    /**
     * Removes one id. When the set becomes empty, the method saves allowPrivacyPolicyState, stores
     * this id as the last agreed one, and, if needsSubmit is true, clears the disagree list. It
     * then continues by mode; otherwise it shows the next pending policy.
     */
    fun acceptPrivacyPolicy(id: String, needsSubmit: Boolean = false) {
        synchronized(pendingPolicyIds) {
            pendingPolicyIds -= id
        }
        
        if (isRegister) {
            registerAgreedIds += id
        }
        
        if (pendingPolicyIds.isEmpty()) {
            mShowingPrivacyPolicy = false
            AppConfig.put(
                AppConfig.ConfigKey.allowPrivacyPolicyState,
                true
            )
            AppConfig.put(
                AppConfig.ConfigKey.lastAgreedPrivacyPolicyId,
                id
            )
            if (needsSubmit) {
                AppConfig.put(
                    AppConfig.ConfigKey.disagreePrivacyPolicyList,
                    emptyList<String>()
                )
            }
            
            // Registration passes every id accepted in this activity as an array and marks
            // RegisterActivity as agreed. It then finishes without notifying the ads manager or
            // setting a result.
            if (isRegister) {
                agreeCompletedAction?.let {
                    val registerAgreedArray = registerAgreedIds.toTypedArray()
                    it.putExtra(
                        "Key_RegisterAgreePolicyIdList",
                        registerAgreedArray
                    )
                    RegisterActivity.setPrivacyPolicyAgreed(true)
                    startActivity(it)
                }
                finish()
                return
            }
            
            agreeCompletedAction?.let {
                startActivity(it)
            }
            AppAdsManager.clearPendingPolicies()
            // Example: resultType 0 with a LoginIntent starts the login with the agreed id.
            // resultType 0 without one, or any other non -1 value, returns RESULT_OK (-1) carrying
            // the id and the needsSubmit flag.
            if (resultType != -1) {
                val loginIntent = intent.getParcelableExtra<Intent>("LoginIntent")
                if (resultType == 0 && loginIntent != null) {
                    loginIntent.putExtra(
                        "Key_AgreedPrivacyPolicyId",
                        id
                    )
                    getThisActivity().startActivity(loginIntent)
                } else {
                    setResult(
                        -1, Intent()
                            .putExtra(
                                "Key_AgreedPrivacyPolicyId",
                                id
                            )
                            .putExtra(
                                "Key_SubmittedAgreeRequest",
                                needsSubmit
                            )
                    )
                }
            }
            finish()
        } else {
            showPrivacyPolicyFragment()
        }
    }

    /**
     * Ids already pending are ignored by the set. The page shown next is the first pending id,
     * which may be an older one rather than the ids just added.
     */
    fun showPrivacyPolicies(vararg showPrivacyPolicyId: String) {
        pendingPolicyIds.addAll(showPrivacyPolicyId)
        showPrivacyPolicyFragment()
    }

    /**
     * Stored as "language-country"; for example, Locale.US becomes "en-US". A null locale stores a
     * null string.
     */
    fun saveLocaleToIntent(locale: Locale?) {
        if (locale == null) {
            intent.putExtra(selectedLocalConfigKey, null as String?)
        } else {
            intent.putExtra(selectedLocalConfigKey, locale.language + "-" + locale.country)
        }
    }

    /**
     * Returns null when nothing is saved. Every Chinese variant maps to the simplified Chinese
     * constant, and any other unrecognised string falls back to Locale.US.
     */
    fun getLocaleFromIntent(): Locale? {
        val config = intent.getStringExtra(selectedLocalConfigKey)
        return config?.let {
            when (it) {
                "en-US" -> Constant.Locale_US
                "es-ES" -> Constant.Locale_ES
                "zh-CN", "zh-HK", "zh-TW" -> Constant.Locale_SIMPLIFIED_CHINESE
                else -> Locale.US
            }
        }
    }

    override fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id) {
            findViewById(id) ?: return null
        }
    }

    /**
     * The back key is ignored, so the page closes only through the accept or finish paths.
     */
    override fun onBackPressed() {
    }

    companion object {

        /**
         * Shared by every instance in the process and read through isShowingPrivacyPolicy; each
         * show and finish path updates it.
         */
        private var mShowingPrivacyPolicy: Boolean = false

        fun isShowingPrivacyPolicy(): Boolean = mShowingPrivacyPolicy

        fun isShowing(): Boolean = mShowingPrivacyPolicy

        private const val selectedLocalConfigKey: String = "Key_SelectedLocalConfig"
    }

    /**
     * Set from the launch intent and read through needSubmitAgree.
     */
    private var m_NeedSubmitAgree = false

    /**
     * Filled only in registration mode, by acceptPrivacyPolicy, and forwarded once every pending
     * policy has been accepted.
     */
    private val registerAgreedIds = mutableSetOf<String>()
}
