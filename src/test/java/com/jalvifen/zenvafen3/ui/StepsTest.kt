package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.widget.Button
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.binding
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.fragments.StepsGoalFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Steps job: the goal picked in StepsGoalFragment is saved to the watch and the server. */
@RunWith(RobolectricTestRunner::class)
class StepsTest {
    @Test
    fun goalIsSavedToWatch() {
        val serial = "860000000000041"
        val watch = withBoundWatch("a@steps.test", serial)
        try {
            val host = Robolectric.buildActivity(LocationModeActivity::class.java).setup().get()
            val goal = StepsGoalFragment().apply {
                arguments = Bundle().apply { putString("Key_SelectedDevice", serial); putInt("Key_GoalSteps", 12345) }
            }
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, goal).commitNow()
            goal.requireView().findViewById<Button>(R.id.btn_done).performClick()
            assertEquals(12345, await { watch.applied["SHX520_Set_Pedometer_Config"] }["p_Config"].asJsonObject["Task_steps_today"].asInt)
            assertEquals(12345, binding(serial).Dev.Pedometer_Config.Task_steps_today)
        } finally {
            watch.stop()
        }
    }
}
