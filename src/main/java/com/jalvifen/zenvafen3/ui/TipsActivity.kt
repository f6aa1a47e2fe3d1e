/*
 * Shows a swipeable sequence of tip pages, then optionally continues to a follow-up activity. The
 * companion builds the launching intent by storing each tip fragment's arguments bundle, tagged
 * with the fragment's class, in an array extra. On creation those bundles are turned back into
 * fragment instances by reflection and paged through a FragmentPagerAdapter. After a state
 * restore, the instances the FragmentManager brings back replace the fresh ones. Touches on the
 * container go to a SwitchWatchTypeFragment on the first page, and back presses step back through
 * pages before the default handling runs. launchNextActivity decides whether this screen finishes
 * now, finishes on its next resume or stays, and then starts the follow-up activity.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.ui.fragments.BaseFragment
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.ui.fragments.SwitchWatchTypeFragment
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.widgets.TouchEventHelpfulContainer

import kotlinx.android.synthetic.main.activity_tips.*

class TipsActivity : BaseActivity() {

    // Target of launchNextActivity; null when the extra is missing or of another type, in which
    // case nothing is started.
    private var nextActivityClass: Class<out Activity>? = null
    // When false, launchNextActivity finishes this activity at once; when true, it stays and may
    // finish on its next onResume.
    private var retainActivity: Boolean = false
    // Page fragments in vararg order, so list index equals page index; stays null if the intent
    // carried no fragment bundles.
    var fragments: ArrayList<BaseFragment>? = null
        private set
    // The SwitchWatchTypeFragment among the pages, if any (the last one if there are several); it
    // receives the container's touches.
    private var switchWatchFragment: SwitchWatchTypeFragment? = null

    companion object {
        /**
         * Written into this activity's own intent by launchNextActivity and read in onResume, so a
         * retained tips screen finishes when the user returns to it.
         */
        private const val AUTO_FINISH_KEY = "Key_AutoFinish"
        /**
         * Read from the launching intent by launchNextActivity; createIntent never sets it, so
         * callers add it themselves.
         */
        private const val CAN_AUTO_FINISH_KEY = "Key_CanAutoFinish"

        fun start(
                context: Context,
                nextActivityClass: Class<out Activity>?,
                nextActivityData: Bundle?,
                vararg fragments: BaseTipsFragment
        ) = context.startActivity(
                createIntent(context, nextActivityClass, nextActivityData, false, *fragments)
        )

        fun startRetainingActivity(
                context: Context,
                nextActivityClass: Class<out Activity>?,
                nextActivityData: Bundle?,
                vararg fragments: BaseTipsFragment
        ) = context.startActivity(
                createIntent(context, nextActivityClass, nextActivityData, true, *fragments)
        )

        /**
         * Each page is carried as its fragment's arguments bundle plus its class under
         * "FragmentClass", kept in vararg order. Every fragment needs non-null arguments, because
         * each array slot is later cast to Bundle.
         */
        fun createIntent(
                context: Context,
                nextActivityClass: Class<out Activity>?,
                nextActivityData: Bundle?,
                retainingActivity: Boolean,
                vararg fragments: BaseTipsFragment
        ) = Intent(context, TipsActivity::class.java).apply {
            putExtra("NextNewActivityClass", nextActivityClass)
            putExtra("NextNewActivityData", nextActivityData)
            putExtra("IsRetainActivity", retainingActivity)

            val fragmentBundles = arrayOfNulls<Parcelable>(fragments.size)

            fragments.forEachIndexed { index, fragment ->
                fragmentBundles[index] = fragment.arguments.apply {
                    this?.putSerializable("FragmentClass", fragment.javaClass)
                }
            }

            putExtra("FragmentDatas", fragmentBundles)
        }

        /**
         * Uses the application context so the broadcast does not depend on this activity, which
         * has already finished when the delayed call in onBackPressed runs.
         */
        private fun startWithSelectedDevice(selectedDevice: String){
            val context = AppConfig.getAppContext()

            val myIntent = Intent(BaseActivity.getSelectDeviceAction())
            myIntent.putExtra("willSelectedDevice", selectedDevice)
            context.sendBroadcastSafely(myIntent)

        }

        fun getCanAutoFinishKey() = CAN_AUTO_FINISH_KEY
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        disableAppLockCheck()

        setContentView(R.layout.activity_tips)

        getImmersionBar()?.apply {
            statusBarColorInt(AppContextHolder.ColorValues.shadowColor)
            statusBarDarkFont(true)
        }

        retainActivity = intent.getBooleanExtra("IsRetainActivity", false)

        nextActivityClass = intent.getSerializableExtra("NextNewActivityClass") as? Class<out Activity>

        // Without this extra, fragments stays null and the adapter reports zero pages.
        intent.getParcelableArrayExtra("FragmentDatas")?.let { fragmentBundles ->

            fragments = ArrayList()

            fragmentBundles.forEach { fragmentBundle ->
                val fragmentBundleData = fragmentBundle as Bundle

                val fragmentClass = fragmentBundleData.getSerializable("FragmentClass") as Class<*>

                // newInstance requires a public no-argument constructor. The same bundle, still
                // holding the "FragmentClass" entry, becomes the new fragment's arguments.
                val fragmentInstance = fragmentClass.newInstance() as BaseTipsFragment

                fragmentInstance.arguments = fragmentBundleData


                fragments!!.add(fragmentInstance)


                if (fragmentInstance is SwitchWatchTypeFragment)
                    switchWatchFragment = fragmentInstance
            }

        }

        // getItem dereferences fragments without a null check; this is only reached when getCount
        // is above zero, which needs a non-null list.
        val adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments!![position]

            }

            override fun getCount(): Int {

                return fragments?.size ?: 0
            }

            override fun saveState(): Parcelable? = super.saveState()
        }

        // after a restore, use the fragments the FragmentManager brought back instead of the new instances
        if (savedInstanceState != null) {
            mViewPager.run {
                // makeFragmentName is the private static helper that builds the tag
                // FragmentPagerAdapter registers each page under. If reflection cannot find it,
                // the fresh instances are kept.
                val makeFragmentNameMethod = JavaReflectUtils.getMethod(FragmentPagerAdapter::class.java, "makeFragmentName", Integer.TYPE, java.lang.Long.TYPE)
                if (makeFragmentNameMethod != null) {
                    for (index in 0 until adapter.count) {
                        // The receiver is null because the method is static. The default getItemId
                        // returns the position, so index 2 yields the tag of page 2 in this
                        // ViewPager.
                        val fragmentName = makeFragmentNameMethod.invoke(null, this.id, adapter.getItemId(index)) as String
                        // Where no fragment exists under that tag, the freshly created instance
                        // stays in its slot.
                        supportFragmentManager.findFragmentByTag(fragmentName)?.let { fmt ->
                            fragments!!.set(index, fmt as BaseFragment)

                            if (fmt is SwitchWatchTypeFragment)
                                switchWatchFragment = fmt
                        }
                    }
                }
            }
        }

        // The adapter is set after the swap so that fragments and switchWatchFragment point at the
        // instances actually on screen.
        mViewPager.adapter = adapter

        mTouchEventHelpfulContainer.setTouchEventHelper(object : TouchEventHelpfulContainer.TouchEventHelper() {
            override fun dispatchTouch(event: MotionEvent?): Boolean {
                // Touches are forwarded only while page 0 is showing and the watch fragment has a
                // view. In every other case this returns false.
                if (switchWatchFragment != null) {
                    val viewPager = findViewById<ViewPager>(R.id.mViewPager)
                    if (viewPager != null && viewPager.currentItem == 0) {
                        val watchFragment = switchWatchFragment
                        if (watchFragment != null) {
                            val watchFragmentView = watchFragment.view
                            if (watchFragmentView != null) {
                                return watchFragmentView.dispatchTouchEvent(event)
                            }
                        }
                    }
                }

                return false
            }
        })
    }

    fun showNextPage() {
        val viewPager = findViewById<ViewPager>(R.id.mViewPager)
        // Advances one page while currentItem is below the adapter's page count minus one;
        // otherwise it does nothing.
        if (viewPager != null && viewPager.currentItem < ((viewPager.adapter?.count ?: 0) - 1))
            viewPager.currentItem = viewPager.currentItem + 1
    }

    override fun onBackPressed() {
        val viewPager = findViewById<ViewPager>(R.id.mViewPager)
        if (viewPager != null) {
            // Back first steps to the previous page and consumes the press.
            if (viewPager.currentItem > 0) {
                viewPager.currentItem = viewPager.currentItem - 1
                return
            }
            else{
                if (!fragments.isNullOrEmpty()){
                    fragments?.let {
                        // currentItem is 0 on this branch, so this is the first page.
                        val currentFragment = it[viewPager.currentItem]

                        if (currentFragment is SwitchWatchTypeFragment){
                            // When thanks tips are pending, showing them consumes the back press.
                            if (currentFragment.hasThanksTips){
                                SwitchWatchTypeFragment.showLoginPrompt(this)
                                return
                            }

                            // launch MainActivity and open the previously paired device
                            val selectDevice = currentFragment.previousPairedDev
                            if (!selectDevice.isNullOrEmpty()) {
                                val mainIntent = Intent(getThisActivity(), MainActivity::class.java)
                                mainIntent.putExtras(intent!!)
                                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity
                                // instance above which everything is cleared. The selection
                                // broadcast is posted 500 ms after this start. Control then
                                // continues to the flag handling and callSuperBackPressed below.
                                mainIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                Schedulers.main.postDelayed({
                                    startWithSelectedDevice(selectDevice)
                                }, 500)

                                startActivity(mainIntent)
                                finish()
                            }
                        }
                    }
                }
            }
        }
        
        // Both extras must be present. For example, isNeedSync=true calls setNeedSync regardless
        // of the other flag, and isNeedSync=false with isFirstDevBindByAdmin=true calls
        // setFirstDevBindByAdmin. Any other combination does nothing.
        if (intent.hasExtra("isFirstDevBindByAdmin") && intent.hasExtra("isNeedSync")){
            val isFirstDevBindByAdmin = intent.getBooleanExtra("isFirstDevBindByAdmin", false)
            val isNeedSync = intent.getBooleanExtra("isNeedSync", false)
            if (isNeedSync){
                BindDeviceActivity.setNeedSync(true)
            }
            else {
                if (isFirstDevBindByAdmin){
                    BindDeviceActivity.setFirstDevBindByAdmin(true)
                }
            }
        }

        callSuperBackPressed()
    }

    override fun onResume() {
        super.onResume()

        // Assumes the intent has extras, which every intent from createIntent has.
        intent.extras!!.apply {
            if (getBoolean(AUTO_FINISH_KEY, false)) finish()
        }
    }

    // Runs the default back handling without the page stepping and device handling of
    // onBackPressed.
    fun callSuperBackPressed() {
        super.onBackPressed()
    }

    fun launchNextActivity() {
        // Not retained: finish now. Retained and CAN_AUTO_FINISH set: mark this activity's own
        // intent so onResume finishes it when the user returns. Retained without that flag: the
        // activity stays.
        if (!retainActivity) {
            finish()
        }
        else{
            intent.extras!!.apply {
                if (getBoolean(CAN_AUTO_FINISH_KEY, false)){
                    intent.putExtra(AUTO_FINISH_KEY, true)
                }
            }
        }

        nextActivityClass?.let {
            Intent(this, it).apply {
                // The stored "NextNewActivityData" bundle is unpacked into individual extras
                // rather than passed as one nested bundle.
                intent.extras!!.let { params ->
                    params.getBundle("NextNewActivityData")?.let { data ->
                        this.putExtras(data)
                    }
                }

                startActivity(this)
            }
        }

    }
}
