/*
 * Views of layout activity_tips, looked up by id, for the screens that import this package
 * (TipsActivity).
 */
package kotlinx.android.synthetic.main.activity_tips

import android.app.Activity
import androidx.viewpager.widget.ViewPager
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.TouchEventHelpfulContainer

val Activity.mTouchEventHelpfulContainer: TouchEventHelpfulContainer
    get() = findViewById(R.id.mTouchEventHelpfulContainer)

val Activity.mViewPager: ViewPager
    get() = findViewById(R.id.mViewPager)
