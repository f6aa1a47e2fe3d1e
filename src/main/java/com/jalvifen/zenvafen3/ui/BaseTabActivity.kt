/*
 * Builds a two-page screen where a ViewPager shows two vertical RecyclerViews and a sliding button
 * over a tab container marks the current page. Dragging the pager moves the button and changes its
 * label and text alpha from the scroll offset. Clicking the container animates the button across,
 * then moves the pager. The shared flag tabSwitchPending makes the page listener stand aside
 * during a click-driven switch, and leftTabSelected records the current side.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder.ColorValues
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.setPressedBackground
import com.jalvifen.zenvafen3.utils.setColorAlpha

open class BaseTabActivity: BaseActivity() {

    /**
     * Distance the button travels between the two sides: container width minus button width. It
     * stays 0 until the first scroll or click computes it, because measured widths are 0 before
     * layout.
     */
    var tabOffset = 0f
    /**
     * Set by a container click and cleared when the pager next goes idle. While it is true, the
     * scroll and selection callbacks leave the button to the click animation.
     */
    var tabSwitchPending = false

    private val viewCache10 = mutableMapOf<Int, View>()

    var leftTabSelected = true
    /**
     * Pages 0 and 1. They must be created before the adapter is attached, because the adapter
     * dereferences them.
     */
    val recyclerViews = arrayOfNulls<RecyclerView?>(2)

    private val pageChangeListener = object: ViewPager.OnPageChangeListener {

        private var scrollState = 0
        // Offset from the previous onPageScrolled call, compared with the current one to tell the
        // drag direction.
        private var lastPositionOffset = 0f

        override fun onPageScrollStateChanged(state: Int) {
            this.scrollState = state

            // When idle after a click-driven switch, only the flag is cleared, since the animation
            // end re-enables the container. After a drag, syncTabView snaps the button to the
            // final page, posted with a 16 ms delay.
            if (ViewPager.SCROLL_STATE_IDLE == state) {
                if (tabSwitchPending) {
                    tabSwitchPending = false
                }
                else {
                    findViewCached<Button>(R.id.btn_tab)!!.postDelayed({
                        syncTabView()
                    }, 16)
                }
            }
            else {
                findViewCached<ConstraintLayout>(R.id.tabContainer)!!.isEnabled = false // prevent user from clicking on tab container during scrolling/animation
            }
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            // Example: a 600 px container and a 300 px button give tabOffset 300, so an offset of
            // 0.5 puts the button at translationX 150.
            if (tabOffset == 0f) {
                tabOffset = findViewCached<ConstraintLayout>(R.id.tabContainer)!!.measuredWidth*1f - findViewCached<Button>(R.id.btn_tab)!!.measuredWidth*1f
            }
            if (tabSwitchPending) {
                return
            }
            // Only calls that follow a nonzero offset move the button, so the first callback of a
            // drag just records its offset.
            if (lastPositionOffset > 0f && positionOffset != 0f) {
                findViewCached<Button>(R.id.btn_tab)!!.translationX = tabOffset*positionOffset

                // Near either end the label becomes that page's title and the alpha follows
                // closeness to it. Offset 0.1 shows the left title at alpha 0.9, and offset 0.8
                // shows the right title at alpha 0.8. In the middle band the alpha depends on
                // direction, and a rightward move below 0.3 leaves the color as it is.
                if (positionOffset <= 0.25f) {
                    val text = findViewCached<TextView>(R.id.tv_tab1)!!.text
                    if (findViewCached<Button>(R.id.btn_tab)!!.text != text) {
                        findViewCached<Button>(R.id.btn_tab)!!.text = text
                    }
                    findViewCached<Button>(R.id.btn_tab)!!.setTextColor( setColorAlpha(ColorValues.white, 1 - positionOffset) )
                }
                else if (positionOffset >= 0.75f) {
                    val text = findViewCached<TextView>(R.id.tv_tab2)!!.text
                    if (findViewCached<Button>(R.id.btn_tab)!!.text != text) {
                        findViewCached<Button>(R.id.btn_tab)!!.text = text
                    }
                    findViewCached<Button>(R.id.btn_tab)!!.setTextColor( setColorAlpha(ColorValues.white, positionOffset) )
                }
                else if (positionOffset - lastPositionOffset > 0f) { // moving to the right
                    if (positionOffset >= 0.3f) {
                        findViewCached<Button>(R.id.btn_tab)!!.setTextColor( setColorAlpha(ColorValues.white, positionOffset) )
                    }
                }
                else { // moving to the left
                    findViewCached<Button>(R.id.btn_tab)!!.setTextColor( setColorAlpha(ColorValues.white, 1 - positionOffset) )
                }
            }
            lastPositionOffset = positionOffset
        }

        override fun onPageSelected(position: Int) {
            // don't do anything when page change triggered by clicking on tabContainer - let existing animation complete
            if (tabSwitchPending) {
                return
            }

            // Only swipe-driven selections reach this line. A click has already flipped
            // leftTabSelected before it sets currentItem.
            leftTabSelected = (position == 0)
        }

        // Puts the button in its resting state for leftTabSelected: full white, that page's title,
        // translation 0 or tabOffset, and the container enabled again. It hides the top divider
        // when the shown list's first item is fully visible.
        private fun syncTabView() {
            findViewCached<ConstraintLayout>(R.id.tabContainer)!!.isEnabled = true

            findViewCached<Button>(R.id.btn_tab)!!.setTextColor(ColorValues.white)
            findViewCached<Button>(R.id.btn_tab)!!.text = findViewCached<TextView>(if (leftTabSelected) R.id.tv_tab1 else R.id.tv_tab2)!!.text
            findViewCached<Button>(R.id.btn_tab)!!.translationX = if (leftTabSelected) 0f else tabOffset
            val v = if (leftTabSelected) recyclerViews[0] else recyclerViews[1]
            if ((v!!.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0) {
                findViewCached<View>(R.id.line_divider_top)!!.visibility = View.GONE
            }
            else {
                findViewCached<View>(R.id.line_divider_top)!!.visibility = View.VISIBLE

            }
        }
    }

    /**
     * Serves the two prebuilt RecyclerViews as pages. Each page's key object is the view itself,
     * so isViewFromObject compares the two directly.
     */
    private val pagerAdapter = object: PagerAdapter() {

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return (view == `object`)
        }

        override fun getCount(): Int {
            return 2
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeViewAt(position)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(recyclerViews.get(position)!!)
            return recyclerViews.get(position)!!
        }
    }

    open class TabItem(val type: Int, txtId: Int, imgResourceId: Int) {

        /**
         * Does nothing here; subclasses override it to fill a BaseViewHolder.
         */
        open fun bindHolder(holder: BaseViewHolder) {
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_base_tab)

        // The recycler views must exist before the adapter is set. The page listener is added
        // last, after the start page is set.
        initRecyclerViews()
        findViewCached<ViewPager>(R.id.mViewPager)!!.adapter = this.pagerAdapter

        // Casts the button's background to a BitmapDrawable and pairs it with a tinted copy of its
        // bitmap through setPressedBackground.
        val drawable = findViewCached<Button>(R.id.btn_tab)!!.background as BitmapDrawable
        findViewCached<Button>(R.id.btn_tab)!!.setPressedBackground( drawable,
            BitmapDrawable(
                resources,
                BitmapUtils.tintBitmap(drawable.bitmap, 0xff03438c.toInt())
            )
        )

        findViewCached<ConstraintLayout>(R.id.tabContainer)!!.setOnClickListener { v ->
            onTabContainerClick(v)
        }

        findViewCached<ViewPager>(R.id.mViewPager)!!.currentItem = 0
        findViewCached<ViewPager>(R.id.mViewPager)!!.addOnPageChangeListener(pageChangeListener)
    }

    /**
     * After this, drags no longer move the button or run syncTabView, but clicks still animate it.
     */
    fun unregisterPageListener() {
        findViewCached<ViewPager>(R.id.mViewPager)!!.removeOnPageChangeListener(pageChangeListener)
    }

    /**
     * An override must still fill both slots with RecyclerViews that use a LinearLayoutManager,
     * because syncTabView and the adapter cast and dereference them.
     */
    open fun initRecyclerViews() {
        (recyclerViews as Array<RecyclerView?>).also {
            it[0] = RecyclerView(thisActivity).apply {
                itemAnimator = DefaultItemAnimator()
                layoutManager = LinearLayoutManager(thisActivity)

                addOnScrollListener(object: RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        // Hides the top divider while the first item is fully visible, that is,
                        // when the list is at its top.
                        if ((recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0) {
                            findViewCached<View>(R.id.line_divider_top)!!.visibility = View.GONE
                        }
                        else {
                            findViewCached<View>(R.id.line_divider_top)!!.visibility = View.VISIBLE

                        }
                    }
                })

            }
            it[1] = RecyclerView(thisActivity).apply {
                itemAnimator = DefaultItemAnimator()
                layoutManager = LinearLayoutManager(thisActivity)

                addOnScrollListener(object: RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if ((recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0) {
                            findViewCached<View>(R.id.line_divider_top)!!.visibility = View.GONE
                        }
                        else {
                            findViewCached<View>(R.id.line_divider_top)!!.visibility = View.VISIBLE

                        }
                    }
                })
            }
        }
    }

    fun setTabTitles(leftText: String, rightText: String) {
        findViewCached<TextView>(R.id.tv_tab1)!!.text = leftText
        findViewCached<TextView>(R.id.tv_tab2)!!.text = rightText
        // Keeps the button label matched to the side that is currently selected.
        findViewCached<Button>(R.id.btn_tab)!!.text = if (leftTabSelected) leftText else rightText
    }

    /**
     * A missing id returns null and is not cached, so a later call tries findViewById again. A
     * view that is found is reused for every later lookup of that id.
     */
    override fun findViewCached(id: Int): View? {
        if (viewCache10.get(id) == null) {
            val view: View = findViewById(id) ?: return null
            viewCache10.put(id, view)
        }
        return viewCache10[id]
    }

    private fun onTabContainerClick(v: View) {
        if (tabOffset == 0f) {
            tabOffset = v.measuredWidth*1f - findViewCached<Button>(R.id.btn_tab)!!.measuredWidth*1f
        }

        // Set before the pager is moved, so the page listener skips its own handling of this
        // switch.
        tabSwitchPending = true

        v.isEnabled = false // prevent user from clicking on tab container during animation

        // The target is read before leftTabSelected flips: starting from the left the button goes
        // to tabOffset, and from the right it goes back to 0.
        val animator = findViewCached<Button>(R.id.btn_tab)!!.animate().translationX(
            if (leftTabSelected) tabOffset else 0f
        )
        animator.setListener(object: AnimatorListenerAdapter() {

            // A cancel runs the same cleanup, so the container is re-enabled and the label
            // restored even when the animation is interrupted.
            override fun onAnimationCancel(animation: Animator) {
                onAnimationEnd(animation)
            }

            override fun onAnimationEnd(animation: Animator) {
                findViewCached<ConstraintLayout>(R.id.tabContainer)!!.isEnabled = true

                // leftTabSelected has already flipped by now, so this picks the new side's title.
                findViewCached<Button>(R.id.btn_tab)!!.text = findViewCached<TextView>(if (leftTabSelected) R.id.tv_tab1 else R.id.tv_tab2)!!.text
                findViewCached<Button>(R.id.btn_tab)!!.setTextColor(ColorValues.white)
            }
        })
        animator.setUpdateListener(ValueAnimator.AnimatorUpdateListener { animation ->
            updateTabAnimation(animation)
        })
        animator.duration = 300L
        animator.interpolator = AccelerateInterpolator()
        animator.start()

        // Flipped right after start, so the update and end callbacks use the target side.
        leftTabSelected = !leftTabSelected

        // Moves the pager while tabSwitchPending is true, so its scroll and selection callbacks
        // return early.
        findViewCached<ViewPager>(R.id.mViewPager)!!.currentItem = if (leftTabSelected) 0 else 1
    }

    private fun updateTabAnimation(animator: ValueAnimator) {

        // alpha measures closeness to the right side: percentComplete when heading right,
        // percentRemaining when heading left. Example heading left at 0.8 complete: alpha is 0.2,
        // so the label becomes the left title.
        val percentComplete = animator.animatedValue as Float

        if (percentComplete == 0f) {
            return
        }

        val percentRemaining = 1 - percentComplete

        val alpha = if (leftTabSelected) percentRemaining else percentComplete

        if (alpha >= 0.75f) {
            val text = findViewCached<TextView>(R.id.tv_tab2)!!.text
            if (findViewCached<Button>(R.id.btn_tab)!!.text != text) {
                findViewCached<Button>(R.id.btn_tab)!!.text = text
            }
        }
        else if (alpha <= 0.25f) {
            val text = findViewCached<TextView>(R.id.tv_tab1)!!.text
            if (findViewCached<Button>(R.id.btn_tab)!!.text != text) {
                findViewCached<Button>(R.id.btn_tab)!!.text = text
            }
        }
        // The text fades with percentRemaining until the animation is 70% complete, then holds
        // that alpha until onAnimationEnd restores full white.
        if (percentRemaining >= 0.3f) {
            findViewCached<Button>(R.id.btn_tab)!!.setTextColor( setColorAlpha(ColorValues.white, percentRemaining) )
        }
    }
}
