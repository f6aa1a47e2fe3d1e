package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.ParentSession.unpackResources
import com.jalvifen.zenvafen3.ads.AdsPlan
import com.jalvifen.zenvafen3.ads.AppAdsManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

/**
 * The app's own start-up ad: a plan published on the server is fetched once the parent has logged
 * in and reached the main screen, its picture downloaded, and the next start from the launcher
 * shows it on the splash.
 */
@RunWith(RobolectricTestRunner::class)
class AppAdsTest {

    private fun <T> await(what: String, get: () -> T?): T = ParentSession.await(40000, 100, what, get)

    @Test
    fun startAdPublishedOnTheServerShowsOnTheNextStart() {
        unpackResources()
        // a picture of some size: the app keeps a downloaded ad file only above 1 KB
        val picture = BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 300) for (y in 0 until 400) setRGB(x, y, 0x2277dd xor (x * 7 + y * 13)) }
        val png = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        val upload = URL("http://localhost:${ApiServer.shared().port}/zenvafen/upload/file").openConnection() as HttpURLConnection
        upload.requestMethod = "POST"
        upload.doOutput = true
        upload.setRequestProperty("Content-Type", "application/octet-stream")
        upload.outputStream.use { it.write(png) }
        val img = Regex("\"uuid\"\\s*:\\s*\"([^\"]+)\"").find(upload.inputStream.use { String(it.readBytes()) })!!.groupValues[1]
        val now = System.currentTimeMillis()
        ApiServer.shared().addAdsPlan("""{"_id":"swim","Name":"Swim school","Type":"${AdsPlan.TYPE_APP_Start}","StartTime":"/Date(${now - 86_400_000L})/",
            "EndTime":"/Date(${now + 86_400_000L})/","PlayCount":3,"Items":[{"_id":"swim-en","Name":"Swim school","Title":"Swim school","Img1_id":"$img",
            "Img2_id":"","Link":"https://example.org/swim","language":"en","Context":"Lessons","PlayTimeSecond":3,"KeepTimeSecond":6,"MediaType":"image"}],
            "Tag_AppVersion_android":[],"Tag_AppVersion_ios":[],"Tag_AppType":[],"Tag_DeviceType":[]}""")

        val watch = ParentSession.withBoundWatch("ads@ads.test", "860000000000131")
        ParentSession.logIn("ads@ads.test")
        try {
            // the parent reaches the main screen, which fetches the plans
            Robolectric.buildActivity(MainActivity::class.java).create()
            await("the start ad's picture downloaded") { AppAdsManager.getAdsPlans(true, AdsPlan.TYPE_APP_Start).takeIf { it.isNotEmpty() } }

            val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java)
            val screen = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup()
            val welcome = screen.get()
            val ad = await("the start-up ad shown") { welcome.getStartAdsContainer()?.takeIf { it.visibility == View.VISIBLE } }
            assertTrue(ad.childCount > 0)

            // the parent taps the picture, which opens its link, and comes back: the countdown goes
            // on at one a second
            val countdown = { Walk.texts(ad).mapNotNull { it.toIntOrNull() }.first() }
            val before = countdown()
            ((ad.getChildAt(0) as ViewPager).getChildAt(0)).performClick()
            screen.pause().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
            assertTrue("countdown from $before went to ${countdown()}", before - countdown() <= 2)
        } finally {
            watch.stop()
        }
    }
}
