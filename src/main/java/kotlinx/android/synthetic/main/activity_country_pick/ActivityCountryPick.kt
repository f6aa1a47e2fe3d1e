/*
 * Views of layout activity_country_pick, looked up by id, for the screens that import this package
 * (CountryCodePickActivity).
 */
package kotlinx.android.synthetic.main.activity_country_pick

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.futuremind.recyclerviewfastscroll.FastScroller
import com.jalvifen.zenvafen3.R
import com.oubowu.stickyitemdecoration.StickyHeadContainer

val Activity.et_query: EditText
    get() = findViewById(R.id.et_query)

val Activity.fast_scroller: FastScroller
    get() = findViewById(R.id.fast_scroller)

val Activity.mStickyHeadContainer: StickyHeadContainer
    get() = findViewById(R.id.mStickyHeadContainer)

val Activity.rv_country_list: RecyclerView
    get() = findViewById(R.id.rv_country_list)
