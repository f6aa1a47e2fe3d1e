package com.jalvifen.zenvafen3.ui

import android.widget.TextView
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The family feed is reached from the watch page of the main screen's settings. */
@RunWith(RobolectricTestRunner::class)
class MainScreenEntriesTest {

    @Test
    fun snsRowOpensFamilyFeed() {
        AppConfig.put(AppConfig.ConfigKey.appUser, ZenvafenUser().apply { LoginName = "p@home.test"; setIsLogined(true) })
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, Gson().fromJson(
            """{"Serialnumber":"860000000000077","LoginName":"p@home.test","IsEnable":true}""", Device_Bind::class.java))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rv = settings.recyclerViews[0]!!
        val a = rv.adapter!!
        val title = settings.getString(R.string.title_sns_dashboard)
        val row = (0 until a.itemCount).map { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
            .single { it.findViewById<TextView>(R.id.tv_function).text == title }
        row.performClick()
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(SNSDashBoardActivity::class.java.name, started.component!!.className)
        assertFalse(Robolectric.buildActivity(SNSDashBoardActivity::class.java, started).setup().get().isFinishing)
    }
}
