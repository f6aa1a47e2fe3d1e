/*
 * Shows a searchable, letter-grouped list of countries and returns the tapped one to the caller
 * through the result intent. Setup builds a RecyclerView with a two-type adapter, a sticky letter
 * header and a fast scroller, then builds the list on the IO pool and hands it back to the main
 * thread. A text watcher then swaps the adapter between the full list and a filtered copy. The
 * filtering flag is shared by the watcher, the sticky-header callbacks and the scroll-state
 * listener, so the sticky header stays hidden while a query is active.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.hbb20.CCPCountry
import com.oubowu.stickyitemdecoration.StickyItemDecoration
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.utils.ClearButtonHelper
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.formatPhoneCode
import com.jalvifen.zenvafen3.utils.LanguageForContext
import com.jalvifen.zenvafen3.utils.matchesQuery
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setLeftPadding
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.setRightPadding
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_country_pick.*
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class CountryCodePickActivity : BaseActivity() {

    /**
     * Extra keys for the result intent built in onCountryClicked.
     */
    companion object {
        const val EXTRA_KEY_PHONE_CODE = "PhoneCode"
        const val EXTRA_KEY_NAME_CODE = "NameCode"
        const val EXTRA_KEY_FLAG_ID = "FlagId"
        const val EXTRA_KEY_NAME = "Name"
        const val EXTRA_KEY_OTHER_CONFIG = "OtherConfig"
    }

    /**
     * Group header placed before each run of countries sharing a first character; its only data is
     * the string passed as the third constructor argument, which getName() is later read for.
     */
    private class CountryHeaderItem(name: String) : CCPCountry("", "", name, 0) {
        init {
            setEnglishName("")
        }
    }

    /**
     * Publicly readable but only assigned inside loadViewAndDataAfterOnCreate, so it is null until
     * setup has run.
     */
    var countryAdapter: BaseDelegateMultiAdapter<CCPCountry, BaseViewHolder>? =
        null
        private set

    private class CountryItemTypeDelegate :
        BaseMultiTypeDelegate<CCPCountry>() {

        /**
         * Returns 2 for header rows and 1 for country rows; these numbers must match the
         * addItemType calls and the sticky type given to StickyItemDecoration.
         */
        override fun getItemType(
            data: List<CCPCountry>,
            position: Int
        ): Int {
            return if (data[position] is CountryHeaderItem) {
                2
            } else {
                1
            }
        }

    }

    /**
     * True while the query box has non-blank text; it stops the sticky decoration and the scroll
     * listener from showing the sticky header over a filtered list.
     */
    private var filtering: Boolean = false

    override fun initToolbar() {
        super.initToolbar()
        // Set the title
        titleView?.setText(R.string.country_code)
        titleView?.applyIfLocaleMatches(Constant.Locale_US) {
            setText("Country Code")
        }
        immersionBar?.keyboardEnable(false)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Associate with the layout file
        setContentView(R.layout.activity_country_pick)
        // Set up the toolbar
        initToolbar()

        val linearLayoutManager = LinearLayoutManager(this)
        rv_country_list.layoutManager = linearLayoutManager

        val dividerItemDecoration = DividerItemDecoration(
            thisActivity, DividerItemDecoration.VERTICAL
        )

        // With width -1 and height shadowOffset, the divider's intrinsic height, and so the line
        // thickness, is shadowOffset.
        val lineDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(
                -0x70000001
            )
            setSize(-1, AppContextHolder.ToolbarDimens.shadowOffset)
        }

        dividerItemDecoration.setDrawable(lineDrawable)
        rv_country_list.addItemDecoration(dividerItemDecoration)

        val countryAdapter = object : BaseDelegateMultiAdapter<CCPCountry, BaseViewHolder>(),
            com.futuremind.recyclerviewfastscroll.SectionTitleProvider {

            // Yields the first character of the item's getName(), or "@" when there is no item at the
            // position.
            override fun getSectionTitle(position: Int): String {
                val item: CCPCountry? = getItemOrNull(position)
                return item?.getName()?.substring(0, 1) ?: "@"
            }

            override fun createBaseViewHolder(parent: ViewGroup, layoutResId: Int): BaseViewHolder {
                val baseViewHolder = super.createBaseViewHolder(parent, layoutResId)

                val name = baseViewHolder.getViewOrNull<TextView>(R.id.tx_name)
                name?.let {
                    it.setPressedTextColor(Color.WHITE, AppContextHolder.ColorValues.textSecondaryColor)
                    it.setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)
                    it.setLeftPadding(0)
                    // 12.75 + 5.5 gives 18.25 sp, the same for name and phone code.
                    it.textSize = 12.75f + 5.5f
                    (it.layoutParams as ViewGroup.MarginLayoutParams).setLeftMarginCompat(0)
                }

                val phoneCode = baseViewHolder.getViewOrNull<TextView>(R.id.tx_phone_code)
                phoneCode?.let {
                    it.setPressedTextColor(Color.WHITE, AppContextHolder.ColorValues.textSecondaryColor)
                    it.setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)
                    it.setRightPadding(0)
                    it.textSize = 12.75f + 5.5f
                    (it.layoutParams as ViewGroup.MarginLayoutParams).setRightMarginCompat(0)
                }

                return baseViewHolder
            }

            // Header rows only show their text; country rows hide the selection mark and both flag
            // views, then show "getName() (getNameCode()-uppercased)" and the formatted value of getPhoneCode().
            override fun convert(helper: BaseViewHolder, item: CCPCountry) {

                if (item is CountryHeaderItem) {
                    helper.setText(R.id.name_char, item.getName())
                } else {
                    helper.setVisible(R.id.iv_selected, false)

                    helper.setGone(R.id.img_flag, true)
                    helper.setGone(R.id.image_flag, true)

                    val name = item.getName()
                    val nameCode = item.getNameCode().uppercase()
                    helper.setText(R.id.tx_name, "$name ($nameCode)")

                    val phoneCode = item.getPhoneCode()
                    helper.setText(
                        R.id.tx_phone_code, formatPhoneCode(phoneCode)
                    )
                }
            }

            // Returns null instead of calling into the base adapter when data is null.
            override fun getItemOrNull(position: Int): CCPCountry? {
                return if (data == null) {
                    null
                } else {
                    super.getItemOrNull(position)
                }
            }
        }
        rv_country_list.adapter = countryAdapter
        // Captured so the click handler can report the query text that was shown when the row was
        // tapped.
        val queryText = et_query
        countryAdapter.setOnItemClickListener { adapter, view, position ->
            this.onCountryClicked(queryText, adapter, view, position)
        }

        this.countryAdapter = countryAdapter

        // Implement the StickyHead
        val tvNameChar = mStickyHeadContainer.findViewById<TextView>(R.id.name_char)
        // The sticky container asks for the text of the header at a position; bindStickyHeader
        // only fills it for header rows.
        mStickyHeadContainer.setDataCallback { position -> bindStickyHeader(tvNameChar, position) }

        // 2 is the header item type from CountryItemTypeDelegate, so header rows are the ones that
        // stick.
        val stickyDecoration = StickyItemDecoration(mStickyHeadContainer, 2)
        stickyDecoration.setOnStickyChangeListener(object : com.oubowu.stickyitemdecoration.OnStickyChangeListener {
            override fun onInVisible() {
                mStickyHeadContainer.reset()
                mStickyHeadContainer.visibility = View.INVISIBLE
            }

            // Showing is skipped while filtering, because filtered results can drop headers.
            override fun onScrollable(position: Int) {
                if (!filtering) {
                    mStickyHeadContainer.scrollChild(position)
                    mStickyHeadContainer.visibility = View.VISIBLE
                }
            }
        })
        rv_country_list.addItemDecoration(stickyDecoration)

        countryAdapter.setMultiTypeDelegate(CountryItemTypeDelegate().also {
            it.addItemType(1, R.layout.item_country)
            it.addItemType(2, R.layout.item_country_header)
        })

        fast_scroller.setRecyclerView(rv_country_list)

        // The scroll state is forwarded to updateStickyHeaderVisibility, which also respects the
        // filtering flag.
        OverScrollDecoratorHelper.setUpOverScroll(rv_country_list, OverScrollDecoratorHelper.ORIENTATION_VERTICAL).setOverScrollStateListener { _, _, newState ->
            updateStickyHeaderVisibility(newState)
        }

        // The list is built off the main thread; the query watcher is attached only after it is
        // ready.
        ThreadPools.ioExecutor.execute { loadCountries() }

        ClearButtonHelper.attach(et_query)
    }

    /**
     * Filtering all the countries according to the [query].
     */
    private fun filterCountries(
        query: String,
        masterCountries: List<CCPCountry>
    ): ArrayList<CCPCountry> {
        // Lowercased once here; a leading '+' is dropped, so "+44" is matched as "44".
        var queryText = query.lowercase()
        val list = ArrayList<CCPCountry>()
        if (queryText.isNotEmpty() && queryText[0] == '+') {
            queryText = queryText.substring(1)
        }
        for (item in masterCountries) {
            // A header survives only when the query starts with its text, ignoring case, and it
            // must then still pass matchesQuery; for query "b", header "B" is checked, header "C"
            // is skipped.
            if (item is CountryHeaderItem &&
                !queryText.startsWith(item.getName(), ignoreCase = true)
            ) {
                continue
            }
            if (item.matchesQuery(queryText)) {
                list.add(item)
            }
        }
        return list
    }

    /**
     * Load the countries and insert a header item before each new initial letter.
     */
    private fun loadCountries() {
        // The country data is loaded for the current context language, so its order and first
        // characters follow that language.
        val language = LanguageForContext
        val countries = CCPCountry.getLibraryMasterCountryList(thisActivity, language)
        val masterCountries = ArrayList<CCPCountry>(countries)

        if (masterCountries.isNotEmpty()) {
            // Starts as a line feed, so the first item gets a header unless its first character is
            // a line feed.
            var nowChar = '\n'

            var i = 0
            do {
                val item = masterCountries[i]
                val newChar = item.getName()[0]
                // Inserting at i pushes the current item to i + 1, where the next pass lands; its
                // character now equals nowChar, so it gets no second header.
                if (newChar != nowChar) {
                    masterCountries.add(i, CountryHeaderItem(newChar.toString()))
                    nowChar = newChar
                }
                i++
            } while (i < masterCountries.size)
        }

        // The adapter and views may only be touched on the main thread, so the finished list is
        // posted there.
        ThreadPools.mainExecutor.execute { attachQueryWatcher(masterCountries) }
    }

    /**
     * Attach the query text change watcher for the querying.
     */
    private fun attachQueryWatcher(masterCountries: List<CCPCountry>) {
        et_query.addTextChangedListener(object : TextWatcher { // Listening the query text
            override fun afterTextChanged(s: Editable) {
                // Whitespace-only text counts as empty and restores the full list.
                val queryText = s.toString().trim()
                if (queryText.isNotEmpty()) {
                    // Searching mode.
                    countryAdapter?.setList(filterCountries(queryText, masterCountries))
                    mStickyHeadContainer.visibility = View.INVISIBLE
                    filtering = true
                } else {
                    // The flag is cleared before the header is shown again so the decoration
                    // callbacks can resume updating it.
                    countryAdapter?.setList(masterCountries)
                    filtering = false
                    mStickyHeadContainer.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Shows the full list once loading finishes, before any query is typed.
        countryAdapter?.setList(masterCountries)
    }

    private fun onCountryClicked(
        queryText: EditText?,
        adapter: BaseQuickAdapter<*, *>,
        view: View,
        position: Int
    ) {
        // Anti shake
        if (view.releaseLock(500)) return

        // Header rows are ignored; only country rows end the activity with RESULT_OK and the
        // values of getPhoneCode(), getNameCode(), getFlagID() and getName().
        val item = countryAdapter!!.getItemOrNull(position)
        if (item != null) {
            if (item is CountryHeaderItem) return
            val intent = Intent()
            intent.putExtra(EXTRA_KEY_PHONE_CODE, item.getPhoneCode())
            intent.putExtra(EXTRA_KEY_NAME_CODE, item.getNameCode())
            intent.putExtra(EXTRA_KEY_FLAG_ID, item.getFlagID())
            intent.putExtra(EXTRA_KEY_NAME, item.getName())
            // Records the tapped position and the query text shown at the time as one bracketed
            // string.
            intent.putExtra(
                EXTRA_KEY_OTHER_CONFIG, "[position $position " +
                        " queryText ${queryText?.text}]"
            )
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Non-header positions leave the text unchanged.
     */
    private fun bindStickyHeader(textView: TextView, position: Int) {
        val item = countryAdapter!!.getItemOrNull(position)
        if (item is CountryHeaderItem) {
            textView.text = item.getName()
        }
    }

    /**
     * States 2 and 3 show the sticky header and state 1 hides it; other states and any state while
     * filtering leave it as it is.
     */
    private fun updateStickyHeaderVisibility(newState: Int) {
        if (!filtering) {
            when (newState) {
                2, 3
                -> {
                    mStickyHeadContainer.visibility = View.VISIBLE
                }
                1
                -> {
                    mStickyHeadContainer.visibility = View.INVISIBLE
                }
            }
        }
    }

}
