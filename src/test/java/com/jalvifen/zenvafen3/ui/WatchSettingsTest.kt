package com.jalvifen.zenvafen3.ui

import android.widget.CheckBox
import android.widget.ListView
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Watch settings: accurate location mode sets work mode 2 on watch and app. */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsTest {
    @Test
    fun accurateModeSetsWorkMode2() {
        val watch = withBoundWatch("a@w.test", "860000000000031")
        try {
            val list = Robolectric.buildActivity(LocationModeActivity::class.java).setup().get()
                .findViewById<ListView>(R.id.lv_menu_items)
            await { list.adapter.getView(1, null, list).findViewById<CheckBox>(R.id.cb_select).isChecked.takeIf { it } }
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            await { AppConfig.getCurrentDeviceBind().Dev.SHX520Device_Config.WorkMode.takeIf { it == 2 } }
            assertEquals(2, await { watch.applied["SHX520SetWorkMode"] }["Mode"].asInt)
        } finally {
            watch.stop()
        }
    }
}
