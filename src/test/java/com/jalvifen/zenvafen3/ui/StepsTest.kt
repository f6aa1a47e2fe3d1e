package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.binding
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.fragments.StepsGoalFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Steps job: the goal picked in StepsGoalFragment is saved to the watch and the server. */
@RunWith(RobolectricTestRunner::class)
class StepsTest {
    @Test
    fun goalIsSavedToWatch() {
        val serial = "860000000000041"
        val watch = withBoundWatch("a@steps.test", serial)
        try {
            // LocationModeActivity serves only as a host activity for the fragment under test.
            val host = Robolectric.buildActivity(LocationModeActivity::class.java).setup().get()
            val goal = StepsGoalFragment().apply {
                // The goal reaches the fragment through its arguments, with the serial as the
                // selected device; the same 12345 is then expected on the watch and on the server.
                arguments = Bundle().apply { putString("Key_SelectedDevice", serial); putInt("Key_GoalSteps", 12345) }
            }
            // commitNow adds the fragment synchronously, so requireView on the next line already
            // has its view.
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, goal).commitNow()
            goal.requireView().findViewById<Button>(R.id.btn_done).performClick()
            // The goal is read from p_Config inside the pedometer command; await waits until that
            // command has been recorded.
            assertEquals(12345, await { watch.applied["SHX520_Set_Pedometer_Config"] }["p_Config"].asJsonObject["Task_steps_today"].asInt)
            // binding reads the server's copy, so the goal must be stored there as well as sent to
            // the watch.
            assertEquals(12345, binding(serial).Dev.Pedometer_Config.Task_steps_today)
        } finally {
            watch.stop()
        }
    }
}

/**
 * Steps the watch reported are shown on the steps screen opened from the watch settings, with
 * today's total matching what the watch walked (one class per job: the app starts once per JVM).
 */
@RunWith(RobolectricTestRunner::class)
class StepsReportedTest {
    @Test
    fun walkedStepsAreShownAsTodaysCount() {
        val serial = "860000000000142"
        val watch = withBoundWatch("walk@steps.test", serial)
        try {
            // Two walks add up to 1200 + 34 = 1234, the number the screen must show.
            watch.walk(1200)
            watch.walk(34)
            // The screen is opened only after the server holds both walks for today's local date,
            // from midnight to 23:59:59, so its first load sees the whole total.
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
            await { post<List<Any>>(ZenvafenApi.searchPedometerDetail, "Serialnumber" to serial,
                "StartTime" to "$day 00:00:00", "EndTime" to "$day 23:59:59")?.takeIf { it.size == 2 } }
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            val rv = settings.recyclerViews[0]!!
            val a = rv.adapter!!
            // Each row is created and bound by hand from the adapter, so every position is read
            // whether or not it is on screen; single fails unless exactly one row carries the
            // steps title.
            val title = settings.getString(R.string.steps_title)
            (0 until a.itemCount).map { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
                .single { it.findViewById<TextView>(R.id.tv_function).text == title }.performClick()
            // The intent that the click started builds StepsActivity, as if the system had
            // launched it.
            val started = shadowOf(settings).nextStartedActivity
            val steps = Robolectric.buildActivity(StepsActivity::class.java, started).setup().get()
            assertEquals("1234", await { steps.findViewById<TextView>(R.id.tv_steps_today).text.toString().takeIf { it == "1234" } })
        } finally {
            watch.stop()
        }
    }
}
