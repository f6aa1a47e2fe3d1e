package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.ParentSession.unpackResources
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import com.weigan.loopview.LoopView
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.binding
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.utils.formatTimeOfDay
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.FakeWatch
import java.time.Duration

/**
 * The watch's schedule: a no-disturb period, an alarm and a text reminder are filled in on their
 * editors, saved to the watch (through the server) and listed when the list screen opens again.
 */
@RunWith(RobolectricTestRunner::class)
class WatchScheduleTest {
    @Test
    fun noDisturbPeriodSavedAndListed() {
        val watch = onlineWatch("sched@sched.test", "860000000000071")
        try {
            // Mode 1000 is the no-disturb list; in this mode tapAdd returns the started editor
            // intent directly.
            val list = openList(1000)
            val editor = editor<SetWeekModeActivity>(tapAdd(list))
            editor.findViewById<EditText>(R.id.et_Label_).setText("School")
            // Boxes 0 to 4 are ticked, and the list later describes that choice with the workday
            // label.
            days(editor, 0, 1, 2, 3, 4)
            // 12 on the twelve-hour wheel of a picker that opens in the afternoon is noon
            pickTime(editor, R.id.tv_from, 15, 0)
            pickTime(editor, R.id.tv_from, 12, 0)
            assertEquals(formatTimeOfDay(editor, 12, 0), editor.findViewById<TextView>(R.id.tv_from).text.toString())
            pickTime(editor, R.id.tv_from, 8, 0)
            pickTime(editor, R.id.tv_to, 15, 30)
            save(list, editor)
            // The save reaches the watch as a send command whose description is the no-disturb
            // cloud key; its data is a JSON array held in a string.
            val sent = applied(watch, ExpandProtocol_582.SetNoDisturb2.cloudDataKey)
            assertEquals("0116", sent["Command"].asString)
            val period = JsonParser.parseString(sent["Cache_DataSre"].asString).asJsonArray.single().asJsonObject
            assertEquals(listOf(8, 0, 15, 30, 0xfc), listOf("startH", "startM", "endH", "endM", "mode").map { period[it].asInt })
            assertEquals(listOf("School"), titles(list))
            // A new list built from scratch must show the saved period, not only the first
            // screen's copy.
            val again = openList(1000)
            assertEquals(listOf("School"), titles(again))
            // The description joins start, end and day label as start-end, label, with times in
            // the app's own format.
            assertEquals(formatTimeOfDay(again, 8, 0) + "-" + formatTimeOfDay(again, 15, 30) + ", " + again.getString(R.string.workday),
                texts(again, R.id.tv_desc).single())
        } finally {
            watch.stop()
        }
    }
}

/** Alarms and text reminders share the reminder list: both are saved in turn and listed under their headers. */
@RunWith(RobolectricTestRunner::class)
class WatchScheduleRemindersTest {
    @Test
    fun alarmAndTextReminderSavedAndListed() {
        val watch = onlineWatch("sched2@sched.test", "860000000000072")
        try {
            // Mode 1002 is the reminder list; add opens a choice dialog there, so tapAdd returns
            // null and the editor intent comes from started.
            val list = openList(1002)
            tapAdd(list)
            // Left picks the alarm editor; editor fails if the started class is not the type asked
            // for.
            clickDialog(list, R.id.btnLeft)
            val alarm = editor<SetWeekModeActivity>(started(list))
            alarm.findViewById<EditText>(R.id.et_Label_).setText("Wake up")
            days(alarm, 5, 6)
            pickTime(alarm, R.id.tv_from, 7, 15)
            save(list, alarm)
            val one = JsonParser.parseString(applied(watch, ExpandProtocol_582.SetTimerReminderAndAlarmClock.cloudDataKey)
                ["Cache_DataSre"].asString).asJsonArray
            assertEquals(listOf("Wake up"), one.map { it.asJsonObject["label"].asString })

            tapAdd(list)
            // Center picks the text reminder editor.
            clickDialog(list, R.id.btnCenter)
            val text = editor<SetTextReminderActivity>(started(list))
            text.findViewById<EditText>(R.id.et_label).setText("Piano")
            text.findViewById<EditText>(R.id.et_content).setText("Bring the music book")
            text.findViewById<View>(R.id.tv_date).performClick()
            // The third wheel is the minute wheel of a four-wheel picker, as in pickWheels; moving
            // it seven places on from where it opens, wrapping past 59, makes the saved minute
            // known and different from the default: 55 gives (55 + 7) % 60 = 2.
            val minute = (all<LoopView>(dialog(text).requireView())[2].selectedItem + 7) % 60
            pickWheels(text, mapOf(4 to minute))
            clickDialog(text, R.id.btnRight)
            text.findViewById<View>(R.id.tv_repeat).performClick()
            val repeat = dialog(text).requireView().let { v -> all<ListView>(v).single() }
            repeat.performItemClick(repeat.adapter.getView(1, null, repeat), 1, 1)
            clickDialog(text, R.id.btnRight)
            save(list, text)
            val both = JsonParser.parseString(applied(watch, ExpandProtocol_582.SetTimerReminderAndAlarmClock.cloudDataKey)
                ["Cache_DataSre"].asString).asJsonArray.map { it.asJsonObject }
            // The second save carries both entries, the text reminder before the earlier alarm.
            assertEquals(listOf("Piano", "Wake up"), both.map { it["label"].asString })
            assertEquals("Bring the music book", both[0]["remark"].asString)
            assertEquals(minute, both[0]["min"].asInt)

            val headers = listOf(R.string.reminder_type_texts_, R.string.reminder_type_alarms).map { list.getString(it) }
            // The sticky headers come in this order, texts before alarms, in the current list and
            // in a reopened one.
            assertEquals(headers, texts(list, R.id.tv_sticky_title))
            val again = openList(1002)
            assertEquals(headers, texts(again, R.id.tv_sticky_title))
            assertEquals(listOf("Piano", "Wake up"), titles(again))
            // Only the text reminder has a remark; the empty remark texts of other rows are
            // filtered out.
            assertEquals(listOf("Bring the music book"), texts(again, R.id.tv_remark).filter { it.isNotEmpty() })
        } finally {
            watch.stop()
        }
    }
}

/**
 * A sports plan reminder is picked and given a day and time in the week editor; the result travels
 * back through the plan screen to the list before the watch command is read.
 */
@RunWith(RobolectricTestRunner::class)
class WatchSchedulePlanReminderTest {
    @Test
    fun planReminderPickedAndSent() {
        val watch = onlineWatch("sched3@sched.test", "860000000000073")
        try {
            val list = openList(1002)
            tapAdd(list)
            // Right picks the plan reminder screen.
            clickDialog(list, R.id.btnRight)
            val plan = editor<PlanReminderSettingActivity>(started(list))
            plan.findViewById<View>(R.id.rb_sports).performClick()
            val rv = plan.findViewById<RecyclerView>(R.id.rv_List)
            // The list is laid out at a fixed size so that the row at position 1 has a holder to
            // click.
            rv.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0); rv.layout(0, 0, 360, 2000)
            rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            plan.findViewById<View>(R.id.btn_next).performClick()
            // Next starts the week editor for a result, and its intent is rebuilt the same way as
            // the list's editors.
            val week = editor<SetWeekModeActivity>(await { shadowOf(plan).nextStartedActivityForResult }.intent)
            days(week, 2)
            pickTime(week, R.id.tv_from, 16, 10)
            week.findViewById<View>(R.id.btn_done).performClick()
            // Confirms the dialog that done opens.
            clickDialog(week, R.id.btnRight)
            await { week.takeIf { it.isFinishing } }
            // Results are handed back by hand, each through a parcel round trip: first the
            // editor's to the plan screen, then the plan screen's to the list.
            shadowOf(plan).receiveResult(Intent(plan, SetWeekModeActivity::class.java), shadowOf(week).resultCode, parcelled(shadowOf(week).resultIntent))
            await { plan.takeIf { it.isFinishing } }
            shadowOf(list).receiveResult(Intent(list, PlanReminderSettingActivity::class.java), shadowOf(plan).resultCode, parcelled(shadowOf(plan).resultIntent))
            val sent = JsonParser.parseString(applied(watch, ExpandProtocol_582.SetTimerReminderAndAlarmClock.cloudDataKey)
                ["Cache_DataSre"].asString).asJsonArray.single().asJsonObject
            assertEquals(listOf(2, 1), sent["reminder"].asJsonArray.map { it.asInt })
            assertEquals(16, sent["hour"].asInt)
        } finally {
            watch.stop()
        }
    }
}

/**
 * Intent extra that holds the list mode: openList writes it and tapAdd reads it back.
 */
private const val option = "Key_WeekMode_Option__hpegof1548wn46416fagqt"
private const val send = "SHX520_Send_Device_Command_V2"

/** A bound watch that has reported where it is: the app takes its online state from its last location. */
private fun onlineWatch(email: String, serial: String): FakeWatch {
    val watch = withBoundWatch(email, serial)
    watch.moveTo(48.85, 2.35)
    // The app's current device is set to the binding once it is online, so screens opened later
    // start from that state.
    AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, await { binding(serial).takeIf { it.Dev?.LastLocation?.isOnline == true } })
    return watch
}

/** The bundled resources (the list's tips GIF among them), unpacked as the splash does on first start. */

/** The list screen as the settings rows open it, once its first load is over. */
private fun openList(mode: Int): WeekModeListActivity {
    unpackResources()
    val intent = Intent(RuntimeEnvironment.getApplication(), WeekModeListActivity::class.java).putExtra(option, mode)
    val list = Robolectric.buildActivity(WeekModeListActivity::class.java, intent).setup().get()
    // An enabled add button is taken as the end of the first load, and every later tap goes to
    // this button.
    await { list.findViewById<View>(R.id.id_ivRight).takeIf { it.isEnabled } }
    return list
}

/** Taps the toolbar's add button; the editor it starts for a no-disturb period. */
private fun tapAdd(list: WeekModeListActivity): Intent? {
    list.findViewById<View>(R.id.id_ivRight).performClick()
    // Only mode 1000 starts the editor at once; in other modes null is returned, and the caller
    // answers a dialog first and then uses started.
    return if (list.intent.getIntExtra(option, 0) == 1000) started(list) else null
}

/**
 * Waits for the next activity started for a result and returns its intent.
 */
private fun started(list: WeekModeListActivity): Intent = await { shadowOf(list).nextStartedActivityForResult }.intent

/** Starts the editor from an intent handed over as between processes. */
private inline fun <reified T : FragmentActivity> editor(intent: Intent?): T =
    Robolectric.buildActivity(T::class.java, parcelled(intent!!)).setup().get().also { assertEquals(T::class.java.name, intent.component!!.className) }

/**
 * Copies an intent through a Parcel so that its extras go through real marshalling; an extra that
 * cannot be parcelled fails here, as it would between processes.
 */
private fun parcelled(intent: Intent): Intent {
    val p = Parcel.obtain()
    try {
        intent.writeToParcel(p, 0)
        // Rewinds to the start; otherwise createFromParcel would read from the end of what was
        // just written.
        p.setDataPosition(0)
        // Extras are unmarshalled with the app's class loader so that app classes stored in them
        // can be read back.
        return Intent.CREATOR.createFromParcel(p).apply { setExtrasClassLoader(WeekModeListActivity::class.java.classLoader) }
    } finally {
        // Returns the parcel to the pool even when reading throws.
        p.recycle()
    }
}

/**
 * Clicks the day checkboxes by their position in the group; a click toggles, so naming a day twice
 * leaves it unticked.
 */
private fun days(editor: SetWeekModeActivity, vararg index: Int) {
    val boxes = editor.findViewById<ViewGroup>(R.id.checkboxs)
    index.forEach { (boxes.getChildAt(it) as CheckBox).performClick() }
}

private fun pickTime(editor: SetWeekModeActivity, view: Int, hour: Int, minute: Int) {
    editor.findViewById<View>(view).performClick()
    // Hour items 0 to 11 stand for 1 to 12, the minute item is the minute itself and the am/pm
    // item is hour / 12: 15:30 gives hour item 2, minute 30 and pm; 12:00 gives item 11 and pm;
    // 0:00 gives item 11 and am.
    pickWheels(editor, mapOf(3 to (if (hour % 12 == 0) 11 else hour % 12 - 1), 4 to minute, 6 to hour / 12))
    // Right confirms the picker.
    clickDialog(editor, R.id.btnRight)
}

/** Scrolls the wheels of the open picker (hour 3, minute 4, am/pm 6, in that order) to the given items. */
private fun pickWheels(activity: FragmentActivity, items: Map<Int, Int>) {
    val wheels = all<LoopView>(dialog(activity).requireView())
    // A four-wheel picker has an extra first wheel, called 7 here, so the same column numbers fall
    // on other indexes: minute is wheel 2 there and wheel 1 on a three-wheel picker.
    val columns = if (wheels.size == 4) listOf(7, 3, 4, 6) else listOf(3, 4, 6)
    for ((column, item) in items) drag(wheels[columns.indexOf(column)], item)
}

/** Drags a wheel by whole rows until [item] sits in its centre band. */
private fun drag(wheel: LoopView, item: Int) {
    // The number of rows to move; 0 means the wheel already shows the item.
    val rows = item - wheel.selectedItem
    if (rows == 0) return
    // The wheel is treated as seven rows tall: at 700 px high, going from item 3 to item 8 is 5
    // rows, or 500 px.
    val rowHeight = wheel.height / 7f
    val distance = Math.round(rows * rowHeight)
    val x = wheel.width / 2f
    // A forward move starts at the bottom edge and drags up, and a backward one starts at the top
    // and drags down, so the whole distance fits inside the view.
    val y0 = if (distance > 0) wheel.height - 1 else 1
    val t = SystemClock.uptimeMillis()
    wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0.toFloat(), 0))
    // Ten moves of a tenth of the distance, 10 ms apart, with integer division: for 500 px from y
    // 699, the last move reaches 199.
    for (step in 1..10) wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, (y0 - distance * step / 10).toFloat(), 0))
    // held still before lifting, so the wheel settles where it was dragged rather than flinging on
    wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x, (y0 - distance).toFloat(), 0))
    wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, x, (y0 - distance).toFloat(), 0))
    // Lets 300 ms of looper time pass so the wheel's settling scroll ends before the selection is
    // read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    assertEquals(item, wheel.selectedItem)
}

/** Presses done, confirms the saved tip and hands the editor's result back to the list. */
private fun save(list: WeekModeListActivity, editor: FragmentActivity) {
    val done = editor.findViewById<View>(R.id.btn_done)
    // Done must be enabled with the fields as filled in.
    assertEquals(true, done.isEnabled)
    done.performClick()
    clickDialog(editor, R.id.btnRight)
    // Waits for the editor to finish so that its result code and intent are final before they are
    // read.
    await { editor.takeIf { it.isFinishing } }
    val result = shadowOf(editor).resultIntent
    // The list gets the result as if it came back from the editor's class, after a parcel round
    // trip.
    shadowOf(list).receiveResult(Intent(list, editor::class.java), shadowOf(editor).resultCode, parcelled(result))
}

/**
 * Reads under the map's lock; the map holds one value per key, so await passes only once the entry
 * under send carries the wanted Cache_Desc, and a command of another kind is passed over.
 */
private fun applied(watch: FakeWatch, key: String) =
    await { synchronized(watch.applied) { watch.applied[send]?.takeIf { it["Cache_Desc"].asString == key } } }

private fun titles(list: WeekModeListActivity) = texts(list, R.id.tv_title)

/** The texts of one view of every row the list shows. */
private fun texts(list: WeekModeListActivity, id: Int): List<String> {
    val rv = list.findViewById<RecyclerView>(R.id.mRecyclerView)
    val a = rv.adapter!!
    // Each row is created and bound by hand, so rows off screen count too, and rows whose layout
    // lacks the view are skipped instead of failing.
    return (0 until a.itemCount).mapNotNull {
        a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView
            .findViewById<TextView>(id)?.text?.toString()
    }
}

private fun dialog(activity: FragmentActivity): ZenvafenStyleDialog = await {
    // The last added dialog that has a view is the topmost one, for example a confirm opened from
    // an editor.
    activity.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.view != null && it.isAdded }
}

private fun clickDialog(activity: FragmentActivity, button: Int) {
    val dialog = dialog(activity)
    // Lets 600 ms of real time pass and drains the main looper before pressing, so the dialog is
    // fully shown.
    Thread.sleep(600)
    shadowOf(Looper.getMainLooper()).idle()
    dialog.requireView().findViewById<View>(button).performClick()
    // Waits until the dialog is removed, so the next dialog call cannot find this one again.
    await { dialog.takeIf { !it.isAdded } }
}

private inline fun <reified T : View> all(root: View): List<T> = descendants(root).filterIsInstance<T>()

/**
 * Depth first, each view before its children, so the list follows layout order; pickWheels relies
 * on that order for its wheel indexes.
 */
private fun descendants(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { descendants(v.getChildAt(it)) } else emptyList()
