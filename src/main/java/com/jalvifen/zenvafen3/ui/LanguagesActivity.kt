/*
 * Lists the three fixed languages and highlights and checks the one that matches the saved locale.
 * When a different one is picked, it applies and persists that locale, clears caches built in the
 * old language, and shows a confirm dialog whose text is already in the new language. Row clicks
 * and checkbox toggles both go through one shared LanguageCheckListener, which keeps exactly one
 * box checked. The dialog's right button logs out.
 */
package com.jalvifen.zenvafen3.ui

import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.TimerReminder
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.MapAddressResolver
import com.jalvifen.zenvafen3.utils.ViewFinder
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

import java.util.Locale

class LanguagesActivity : BaseActivity() {
    /**
     * A value of -1 means no listed locale matches the current one, so no row is highlighted.
     */
    private var selectedIndex = -1
    /**
     * A single listener instance is shared by every row's checkbox so that it can uncheck the
     * previously selected box.
     */
    private val checkListener = LanguageCheckListener()

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.language)
        contentRootView?.setBackgroundColor(ContextCompat.getColor(this, R.color.c181623))
    }
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_languages)
        setupToolbar()

        // The index counts the map's insertion order, which matches keys 0..2 and list positions.
        // A match needs both language and country, so zh-TW would not match SIMPLIFIED_CHINESE and
        // selectedIndex would stay -1.
        val currentLocale = AppConfig.getLocale()
        var index = 0
        for (locale in languageSettings.values) {
            if (locale.language == currentLocale.language
                && locale.country == currentLocale.country ) {
                selectedIndex = index
                break
            }
            index++
        }

        val lvMenuItems = findViewById<ListView>(R.id.lv_menu_items)
        // Adds 16dp of horizontal padding and 2dp white dividers between rows.
        lvMenuItems.apply {
            setHorizontalPadding(DisplayUtils.dpToPx(thisActivity, 16f), DisplayUtils.dpToPx(thisActivity, 16f))

            divider = ColorDrawable(Color.WHITE)
            dividerHeight = DisplayUtils.dpToPx(thisActivity, 2f)
            // Row taps go to the companion handler, which forwards them to the checkbox logic.
            setOnItemClickListener { parent, view, position, id ->
                onLanguageItemClick(this@LanguagesActivity, lvMenuItems, parent, view, position, id)
            }
            adapter = object : BaseAdapter() {
                // The row count follows the map size, which is three.
                override fun getCount(): Int = languages.size

                override fun getItem(position: Int): Any = position

                override fun getItemId(position: Int): Long = position.toLong()

                override fun getView(position: Int, convertView: View?,
                                     parent: ViewGroup?): View {
                    var v = convertView
                    // A recycled row view is reused; a new one is inflated only when none is
                    // offered.
                    if (v == null) v = View.inflate(thisActivity, R.layout.item_language, null)

                    val tvNumber = ViewFinder.findView<TextView>(v, R.id.tv_number)
                    val tvCountry = ViewFinder.findView<TextView>(v, R.id.tv_country)
                    val tvLanguage = ViewFinder.findView<TextView>(v, R.id.tv_language)

                    // 更新文本颜色
                    val textColor = if (position == selectedIndex)
                        ContextCompat.getColor(thisActivity, R.color.color_agree)
                    else
                        Color.WHITE
                    tvNumber.setTextColor(textColor)
                    tvCountry.setTextColor(textColor)
                    tvLanguage.setTextColor(textColor)

                    tvNumber.text = "${position + 1}."
                    // Labels are hardcoded by position and must stay in the same order as
                    // languageSettings.
                    when (position) {
                        0 -> {
                            tvLanguage.text = "English"
                            tvCountry.text = "United States"
                        }
                        1 -> {
                            tvLanguage.text = "Español"
                            tvCountry.text = "Spanish"
                        }
                        2 -> {
                            tvLanguage.text = "简体中文"
                            tvLanguage.setFakeBold(true)
                            tvCountry.text = "Chinese"
                        }
                    }

                    // 更新选择状态
                    val cb = ViewFinder.findView<CheckBox>(v, R.id.cb_select)
                    // The tag carries the position so the listener can look up the locale for this
                    // row.
                    cb.tag = position
                    cb.setOnCheckedChangeListener(null)
                    cb.isChecked = position == selectedIndex
                    if (cb.isChecked) {
                        // The checked row's box is remembered so that the next selection can
                        // uncheck it.
                        checkListener.setSelectedBox(cb)
                    }
                    cb.setOnCheckedChangeListener(checkListener)
                    return v!!
                }
            }
        }
    }

    /**
     * 制造勾选需要的效果
     */
    private inner class LanguageCheckListener : CompoundButton.OnCheckedChangeListener {
        /**
         * The box currently shown as selected; it is null until a checked row has been bound.
         */
        private var selectedBox: CompoundButton? = null

        fun setSelectedBox(selectedBox: CompoundButton) {
            this.selectedBox = selectedBox
        }

        override fun onCheckedChanged(buttonView: CompoundButton,
                                      isChecked: Boolean) {
            // 先把上一个选择的取消
            selectedBox?.takeIf { it !== buttonView }?.apply {
                // Detaching the listener while clearing the old box stops this uncheck from
                // re-entering onCheckedChanged.
                setOnCheckedChangeListener(null)
                this.isChecked = false
                setOnCheckedChangeListener(this@LanguageCheckListener)
            }

            // 再选择当前的
            val index = buttonView.tag as Int
            // Only a check applies a new language. An uncheck falls to the else branch, which
            // turns the box back on, so the selection can never be cleared.
            if (isChecked) {
                selectedIndex = index

                // 刷新ListView
                val lvMenuItems = findViewById<ListView>(R.id.lv_menu_items)
                (lvMenuItems.adapter as BaseAdapter).notifyDataSetChanged()

                // The map is keyed by Int position, so the lookup is nullable, hence the !! below.
                val selectedLocale = languages[index]
                val resources = AppConfig.applyLocale(selectedLocale)
                // Saved as "language-country", for example "es-ES", or "en-US" for Locale.US.
                AppConfig.put(AppConfig.ConfigKey.languageSetting,
                        "${selectedLocale!!.language}-${selectedLocale.country}")
                // Drops data built under the old locale so it is rebuilt in the new one.
                TimerReminder.releaseResource()
                MapAddressResolver.clearCache()

                // Builds resources for the new configuration so the dialog strings appear in the
                // chosen language before the restart. Below API 17 this uses the Resources
                // constructor; otherwise it uses createConfigurationContext.
                val context = if (Build.VERSION.SDK_INT < 17)
                    Resources(this@LanguagesActivity.resources.assets,
                        this@LanguagesActivity.resources.displayMetrics, resources)
                else
                    createConfigurationContext(resources).resources

                val dialog = ZenvafenStyleDialog.createDialogWithText(thisActivity,
                    context.getString(R.string.confirm),
                    context.getString(R.string.language_setting_changed_prompt))
                    .setListener(LanguageDialogCallback())
                // Relabels the button at index 2 with the reopen text.
                dialog.getButtons()[2].text = context.getString(R.string.reopen_the_app)
                // The dialog is shown only while the activity is not destroyed.
                if (!InnerClassHelper.isActivityDestroyed(thisActivity)) {
                    dialog.showWithTag()
                }
            }
            else {
                buttonView.isChecked = true
            }
        }
    }

    companion object {
        /**
         * A LinkedHashMap keeps insertion order, so iteration order, keys and list positions all
         * line up.
         */
        private val languageSettings = LinkedHashMap<Int, Locale>()
        init {
            languageSettings[0] = Locale.US
            languageSettings[1] = Locale("es", "ES")
            languageSettings[2] = Locale.SIMPLIFIED_CHINESE
        }
        /**
         * Exposes the same map instance, not a copy.
         */
        val languages : LinkedHashMap<Int, Locale> get() = languageSettings

        /**
         * Treats a row tap like a tap on that row's checkbox. The first check is whether the click
         * is rejected as a repeat within 1000 ms.
         */
        private fun onLanguageItemClick(activity: LanguagesActivity, view: ListView, parent: AdapterView<*>, v: View, position: Int, id: Long) {
            // 防止重复点击
            if (v.releaseLock(1000)) return

            // This is false when the already-selected row is tapped, and it is passed on as
            // isChecked below.
            val selectedChanged = activity.selectedIndex != position
            // The index is set before the redraw so that the new row is highlighted at once.
            activity.selectedIndex = position
            (view.adapter as BaseAdapter).notifyDataSetChanged()

            // CheckBox的效果和Item一样。调用其点击方法即可
            val cbSelected = ViewFinder.findView<CheckBox>(v, R.id.cb_select)
            // The row's checkbox goes through the same listener path as a direct checkbox toggle.
            activity.checkListener.onCheckedChanged(cbSelected, selectedChanged)
        }
    }

    private class LanguageDialogCallback : ZenvafenStyleDialog.DialogCallback() {
        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
            super.onRightClick(dialog)
            // Confirming with the right button calls logout(true) after the default handling.
            AppConfig.logout(true)
        }
    }
}
