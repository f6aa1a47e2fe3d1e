/*
 * Once a sync attempt ends, loads the selected day's stored step details and hands them to the
 * activity on the main thread. onSuccess and onFailure share one path, and pending tells them
 * apart: only after success can the branch for no local data be taken.
 */
package com.jalvifen.zenvafen3.ui

import androidx.fragment.app.Fragment
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DraftListener
import com.jalvifen.zenvafen3.entity.PedometerDataDay
import com.jalvifen.zenvafen3.entity.PedometerDataDetail
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.getEndOfDay
import com.jalvifen.zenvafen3.utils.getStartOfDay
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySwipeRefreshLayout

internal class TodayStepDataDetailCallback(
    private val activity: StepsActivity,
    private val onDone: Function0<Unit>,
    private val stepDataList: MutableList<PedometerDataDay>
) : DraftListener {
    /**
     * Stays true after a failure, so a failed sync always goes to onStepDataLoaded.
     */
    private var pending = true
    override fun onStart() {}
    override fun onSuccess() {
        pending = false
        onFailure()
    }

    override fun onFailure() {
        // Queries from the start to the end of selectedDate for this serial number; a missing DAO
        // yields null.
        val currData =
            activity.pedometerDataDetailDao?.getInRange(
                activity.serialNumber, activity.selectedDate.getStartOfDay().time,
                activity.selectedDate.getEndOfDay().time
            )
        // onDone runs on the calling thread, before either main-thread task is queued.
        onDone.invoke()
        // nothing stored locally for this device yet
        if ((currData == null || currData.isEmpty()) && !pending &&
            (activity.pedometerDataDetailDao?.countBySerial(activity.serialNumber) ?: 0L) == 0L
        ) {
            ThreadPools.mainExecutor.execute(Runnable { finishRefresh(activity) })
            // checkStepGoal(false) runs on the calling thread, not through the main executor.
            activity.stepGoalCheckResult = activity.checkStepGoal(false)
        } else {
            ThreadPools.mainExecutor.execute(Runnable {
                onStepDataLoaded(
                    activity,
                    currData,
                    stepDataList
                )
            })
        }
    }

    companion object {
        private fun finishRefresh(activity: StepsActivity) {
            val mScrollViewRefreshLayout =
                activity.findViewById<MySwipeRefreshLayout>(R.id.mScrollViewRefreshLayout)
            activity.dismissLoading()
            mScrollViewRefreshLayout.isRefreshing = false
        }

        private fun onStepDataLoaded(
            activity: StepsActivity,
            currData: List<PedometerDataDetail>?,
            stepDataList: MutableList<PedometerDataDay>
        ) {
            val mScrollViewRefreshLayout =
                activity.findViewById<MySwipeRefreshLayout>(R.id.mScrollViewRefreshLayout)
            activity.dismissLoading()
            mScrollViewRefreshLayout.isRefreshing = false
            // The flag is cleared first, so the goal check runs only once until the flag is set
            // again.
            if (activity.needCheckStepGoal) {
                activity.needCheckStepGoal = false
                var fragment: Fragment? = activity.getSupportFragmentManager()
                    .findFragmentByTag("ZenvafenDialog_EditChildStepGoal")
                fragment = if (fragment is ZenvafenStyleDialog) fragment else null
                // Passes the edit-goal dialog's isFragmentDestroyed when that dialog exists, and
                // true when no such ZenvafenStyleDialog is found.
                activity.checkStepGoal(if (fragment != null) fragment.isFragmentDestroyed else true)
            }
            activity.showStepData(currData ?: emptyList(), stepDataList)
        }
    }
}
