package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.unpackResources
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.bind
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.WatchBackupSnapshot
import com.jalvifen.zenvafen3.ui.fragments.SyncNewWatchFragment
import com.jalvifen.zenvafen3.ui.fragments.SyncUploadWatchDataFragment
import com.jalvifen.zenvafen3.ui.fragments.TransmittingWatchDataFragment
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/**
 * Backup job: watch A is backed up from the cloud screen (the watch uploads its snapshot as the
 * app allows it), then a watch B bound later takes that backup through the data-sync screen the
 * pairing flow opens, and once more from the lost-watch screen when A is lost.
 */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @Test
    fun backupOfOneWatchIsRestoredOntoAnother() {
        val email = "backup@backup.test"
        val serialA = "860000000000101"
        val serialB = "860000000000102"
        val a = withBoundWatch(email, serialA, "TOS 4.3.0")
        a.reportLocation() // the watch is seen online
        unpackResources()
        var b: FakeWatch? = null
        try {
            // logged in from the login screen, settings -> Cloud: back up this watch only
            val cloud = AsUser.open<TCloudActivity>(AsUser.settings(email), R.string.settings_cloud)
            row(cloud.findViewById(R.id.rv_sync_type_list), 0).performClick()
            cloud.findViewById<View>(R.id.btn_done).performClick()
            val backupScreen = Robolectric.buildActivity(SyncDataHandleActivity::class.java,
                shadowOf(cloud).nextStartedActivity).setup()
            val backup = backupScreen.get()
            await { backup.fragment<SyncUploadWatchDataFragment>()?.bottomButton }.performClick()
            val sent = await { backup.fragment<TransmittingWatchDataFragment>()?.takeIf { it.title() == backup.getString(R.string.backup_complete) } }
            assertEquals(1, a.applied["DeviceBackUp_App_Res"]!!["Result"].asInt)
            val snapshot = post<List<WatchBackupSnapshot>>(ZenvafenApi.getAndroidDeviceSnapshotReq, "SerialNumber" to serialA)!!.single()
            assertEquals(snapshot._id, backup.getSyncState()!!.watchBackupSnapshot!!._id)
            assertEquals(snapshot._id, SyncDataHandleActivity.getSyncState()?.watchBackupSnapshot?._id) // the state the watch's messages are read against
            sent.bottomButton!!.performClick() // done: back to the settings
            assertEquals(SettingsActivity::class.java.name, shadowOf(backup).nextStartedActivity.component!!.className)
            assertTrue(backup.isFinishing)
            backupScreen.pause().stop().destroy()

            // a second watch is paired; the pairing screen offers to sync the old watch's data onto it
            b = FakeWatch.start(ApiServer.shared().brokerUrl(), serialB, FakeWatch.DEFAULT_TYPE, "TOS 4.3.0")
            await { bind(serialB).takeIf { it == 6 } }
            val sync = Robolectric.buildActivity(SyncDataActivity::class.java, Intent()
                .putExtra(SyncDataActivity.excludeDevKey, serialB).putExtra(SyncDataActivity.fromPairDevKey, true)).setup().get()
            val devices = sync.findViewById<RecyclerView>(R.id.rv_dev_list)
            await { devices.adapter!!.itemCount.takeIf { it == 1 } }
            row(devices, 0).performClick()
            row(sync.findViewById(R.id.rv_sync_type_list), 1).performClick()
            sync.findViewById<View>(R.id.btn_done).performClick()
            clickRight(sync) // use the backup found for watch A
            val restore = Robolectric.buildActivity(SyncDataHandleActivity::class.java,
                shadowOf(sync).nextStartedActivity).setup().get()
            assertEquals(serialB, restore.getFromPairAndExcludeDev())
            await { restore.fragment<SyncNewWatchFragment>()?.bottomButton }.performClick()
            await { restore.fragment<TransmittingWatchDataFragment>()?.takeIf { it.title() == restore.getString(R.string.action_moving_completed) } }
            val taken = b.applied["DeviceSync_App_Req"]!!
            assertEquals(snapshot._id, taken["BackUpId"].asString)
            assertEquals(serialA, taken["BackUpDev"].asString)

            // then watch A is lost: B is made the current watch (as the main screen's watch list stores the
            // parent's pick), and A's row tip opens the lost-watch screen, which moves A's backup onto B
            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind,
                AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)!!.single { it.Serialnumber == serialB })
            synchronized(b.applied) { b.applied.clear() }
            row(devices, 0).findViewById<TextView>(R.id.txt_lost_watch_tips).performClick()
            val missing = Robolectric.buildActivity(MissingWatchActivity::class.java, shadowOf(sync).nextStartedActivity).setup().get()
            missing.findViewById<View>(R.id.btn_done).performClick()
            clickRight(missing) // sync all data to the replacement watch
            val moved = Robolectric.buildActivity(SyncDataHandleActivity::class.java,
                shadowOf(missing).nextStartedActivity).setup().get()
            await { moved.fragment<SyncNewWatchFragment>()?.bottomButton }.performClick()
            val end = await { moved.fragment<TransmittingWatchDataFragment>()?.takeIf { it.title() == moved.getString(R.string.action_moving_completed) } }
            assertEquals(serialA, b.applied["DeviceSync_App_Req"]!!["BackUpDev"].asString)
            // opened from pairing: closing the move asks whether to pair another watch
            end.bottomButton!!.performClick()
            await { moved.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().firstOrNull { it.view != null }
                ?.takeIf { it.getTitleView().text == moved.getString(R.string.dialog_title_switch_watch) } }
        } finally {
            a.stop()
            b?.stop()
        }
    }

    /** The bundled resources (the screens' GIFs), unpacked as the splash does on first start. */

    private inline fun <reified T> FragmentActivity.fragment(): T? =
        supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { (it as androidx.fragment.app.Fragment).view != null }

    private fun TransmittingWatchDataFragment.title(): String = requireView().findViewById<TextView>(R.id.view_toolbar_title).text.toString()

    private fun row(list: RecyclerView, position: Int): View = await {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(position)?.itemView
    }

    /** Presses the right button of the newest dialog the screen shows. */
}
