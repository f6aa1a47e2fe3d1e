package com.jalvifen.zenvafen3.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.obb.AppResourceLoadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * First start: on a fresh install the launcher splash routes to the guide once the bundled
 * resources are unpacked; ending the guide with no stored user opens the privacy policy page.
 */
@RunWith(RobolectricTestRunner::class)
class FirstStartTest {

    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun freshInstallGoesFromSplashThroughGuideToPrivacyPolicy() {
        val app = RuntimeEnvironment.getApplication()
        // Android would create the service the app binds; the bind is caught and run here.
        var bound: Intent? = null
        AppResourceLoadService.startLoading(object : ContextWrapper(app) {
            override fun getApplicationContext(): Context = this
            override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
                bound = service
                return true
            }
        })
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        Robolectric.buildService(AppResourceLoadService::class.java, bound).create().get().onBind(bound)

        val toGuide = await("splash routing") { shadowOf(welcome).nextStartedActivity }
        assertEquals(GuideActivity::class.java.name, toGuide.component!!.className)

        val guide = Robolectric.buildActivity(GuideActivity::class.java, toGuide).setup().get()
        val root = guide.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val pager = root.getChildAt(0) as ViewPager
        pager.setCurrentItem(pager.adapter!!.count - 1, false)
        shadowOf(Looper.getMainLooper()).idle()
        val page = (0 until pager.childCount).map(pager::getChildAt).first { it.left == pager.scrollX }
        page.findViewById<View>(R.id.next_guide_btn).performClick()

        val started = generateSequence { shadowOf(guide).nextStartedActivity }.map { it.component!!.className }.toList()
        assertTrue(started.toString(), PrivacyPolicyActivity::class.java.name in started)
        assertTrue(guide.isFinishing)
    }
}
