/*
 * The watch's pedometer screen: a list of the devices the user may see (DeviceListAdapter), and
 * for the selected one a bar chart of the steps in the chosen mode (0 = the selected day by hour,
 * 1 = the last week by day, 2 = the last month by day), the day's total and the daily goal.
 * Day and detail records are read from the server (Search_Device_PedometerDay /
 * Search_Device_Pedometer_Detail) into the Room DAOs and drawn from there; the watch is asked for
 * its realtime state first (RefreshRealtimeStepStateTask). The goal is edited in
 * StepsGoalFragment, which reports back through updateGoalSteps.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.calllog.dao.PedometerDataDayDao
import app.calllog.dao.PedometerDataDetailDao
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.google.gson.reflect.TypeToken
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DraftListener
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ColorValues
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.PedometerDataDay
import com.jalvifen.zenvafen3.entity.PedometerDataDetail
import com.jalvifen.zenvafen3.ui.fragments.StepsGoalFragment
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.getEndOfDay
import com.jalvifen.zenvafen3.utils.getStartOfDay
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySwipeRefreshLayout
import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.jvm.internal.Ref

class StepsActivity : BaseActivity() {

    /** 0 = the selected day by hour, 1 = the last 7 days, 2 = the last 30 days. */
    var chartMode = 0
    /** Serial number of the device whose steps are shown; from the intent, else the current bind. */
    var serialNumber: String = ""
    /** Bars shorter than this many pixels are lifted by StepsBarRenderer. */
    var minBarHeight = 0f
    var realtimeStepRefreshTime = 0L
    var selectedDate: Date = Date()
    var needCheckStepGoal = true
    var stepGoalCheckResult = false
    /** The selected day's steps as last read from the DAO on the io executor (checkStepGoal also runs on the main thread). */
    @Volatile var selectedDaySteps = 0
    /** Lists every bound device when set; otherwise only watches. */
    var showAllDevices = false
    val deviceList: MutableList<Device_Bind> = ArrayList()
    var selectedDevice: Device_Bind? = null
    var deviceAdapter: DeviceListAdapter? = null
    var progressHelper: ProgressHelper? = null
    var pedometerDataDayDao: PedometerDataDayDao? = null
    var pedometerDataDetailDao: PedometerDataDetailDao? = null
    private var childDefaultHead: Drawable? = null

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.steps_title)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_steps)
        setupToolbar()
        serialNumber = intent.getStringExtra(Key_SerialNumber)
            ?: AppConfig.getCurrentDeviceBind()?.Serialnumber ?: ""
        minBarHeight = resources.displayMetrics.density * 2
        val db = AppDatabase.getDatabase(this)
        pedometerDataDayDao = db.getPedometerDataDayDao()
        pedometerDataDetailDao = db.getPedometerDataDetailDao()

        deviceAdapter = DeviceListAdapter(this)
        findViewById<RecyclerView>(R.id.rv_dev_list).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = deviceAdapter
        }
        deviceAdapter?.setOnItemClickListener { _, _, position ->
            selectedDevice = deviceList[position]
            serialNumber = deviceList[position].Serialnumber
            deviceAdapter?.notifyDataSetChanged()
            refreshDeviceState()
        }
        findViewById<MySwipeRefreshLayout>(R.id.mRefreshLayout).setOnRefreshListener { refreshDeviceList() }
        findViewById<MySwipeRefreshLayout>(R.id.mScrollViewRefreshLayout).setOnRefreshListener { refreshStepData() }

        val modes = intArrayOf(R.id.tv_chart_day, R.id.tv_chart_week, R.id.tv_chart_month)
        modes.forEachIndexed { mode, id ->
            findViewById<View>(id).setOnClickListener {
                chartMode = mode
                modes.forEach { other -> findViewById<View>(other).isSelected = other == id }
                refreshStepData()
            }
        }
        findViewById<View>(R.id.tv_chart_day).isSelected = true
        findViewById<View>(R.id.tv_steps_goal).setOnClickListener { openGoalEditor() }

        val chart = findViewById<BarChart>(R.id.chart_steps)
        chart.renderer = StepsBarRenderer(chart, this, chart.animator, chart.viewPortHandler)
        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        chart.axisRight.isEnabled = false
        chart.axisLeft.valueFormatter = IntegerAxisFormatter()
        chart.axisLeft.axisMinimum = 0f
        chart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        chart.xAxis.setDrawGridLines(false)

        refreshDeviceList()
    }

    public override fun getTag2(): String = "StepsActivity"

    fun getCurrentSerialNumber(): String = serialNumber

    fun getChildDefaultHead(): Drawable {
        return childDefaultHead
            ?: ContextCompat.getDrawable(this, R.drawable.head_child_default)!!.also { childDefaultHead = it }
    }

    fun getChildBorderColor(): Int = ColorValues.textPrimaryColor

    /** The list is stale while no device has been loaded into it. */
    fun isRefreshNeeded(): Boolean = deviceList.isEmpty()

    fun refreshDeviceList() {
        findViewById<MySwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing = true
        progressHelper = ProgressHelper(this)
        RequestSender.enqueue(
            ZenvafenApi.getBindDevicesByLoginName.api
                .withBody("{\"LoginName\":\"${AppConfig.getCurrentUser().LoginName}\",\"deviceTypeids\":[${AppConfig.SupportDeviceType.getAllSupportDeviceTypeStr()}]}"),
            createActivityProxy(this, DeviceListRefreshCallback(this))
        )
    }

    /** Shows the selected device's goal and loads its steps. */
    fun refreshDeviceState() {
        val device = selectedDevice ?: return
        findViewById<TextView>(R.id.tv_steps_goal).text =
            getString(R.string.steps_goal_format, device.Dev?.Pedometer_Config?.Task_steps_today ?: 0)
        refreshStepData()
    }

    fun showNoPermissionTip() {
        showMessageDialog(R.string.dialog_title_tips, R.string.no_permission_steps)
    }

    fun showMessageDialog(titleId: Int, msgId: Int) {
        ZenvafenStyleDialog.createDialog(thisActivity, titleId, msgId).showWithTag("ZenvafenDialog_Steps_Message")
    }

    /**
     * Asks the watch for its realtime state, then reads the range of the chart mode from the server
     * into the DAOs on the io executor; TodayStepDataDetailCallback draws the stored records.
     */
    fun refreshStepData() {
        if (serialNumber.isEmpty()) return
        findViewById<MySwipeRefreshLayout>(R.id.mScrollViewRefreshLayout).isRefreshing = true
        val serial = serialNumber
        val stepDataList: MutableList<PedometerDataDay> = ArrayList()
        val listener: DraftListener = TodayStepDataDetailCallback(this, RefreshRealtimeStepStateTask(
            realtimeStepRefreshTime == 0L, Ref.BooleanRef(), this), stepDataList)
        listener.onStart()
        val dayEnd = selectedDate.getEndOfDay()
        val rangeStart = Calendar.getInstance().apply {
            time = selectedDate.getStartOfDay()
            add(Calendar.DAY_OF_MONTH, if (chartMode == 0) 0 else if (chartMode == 1) -6 else -29)
        }.time
        ThreadPools.ioExecutor.execute {
            val days = query(ZenvafenApi.searchPedometerDay, serial, rangeStart, dayEnd,
                object : TypeToken<List<PedometerDataDay>>() {})
            val details = query(ZenvafenApi.searchPedometerDetail, serial, selectedDate.getStartOfDay(), dayEnd,
                object : TypeToken<List<PedometerDataDetail>>() {})
            if (days != null && details != null) {
                pedometerDataDayDao?.deleteInRange(serial, rangeStart.time, dayEnd.time)
                pedometerDataDayDao?.insertAll(days)
                pedometerDataDetailDao?.deleteInRange(serial, selectedDate.getStartOfDay().time, dayEnd.time)
                pedometerDataDetailDao?.insertAll(details)
            }
            pedometerDataDayDao?.getInRange(serial, rangeStart.time, dayEnd.time)?.let { stepDataList.addAll(it) }
            selectedDaySteps = pedometerDataDetailDao?.getInRange(serial, selectedDate.getStartOfDay().time, dayEnd.time)
                ?.sumOf { it.Steps } ?: 0
            if (days != null && details != null) listener.onSuccess() else listener.onFailure()
        }
    }

    private fun <T> query(api: ZenvafenApi.ApiRequest, serial: String, start: Date, end: Date, type: TypeToken<List<T>>): List<T>? {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var result: List<T>? = null
        RequestSender.execute(
            api.api.withParams("Serialnumber" to serial, "StartTime" to format.format(start), "EndTime" to format.format(end)),
            object : ZenvafenApi.ResultCallback<List<T>>() {
                override fun getResultType(): Type = type.type

                override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<List<T>>?) {
                    if (isValidResponse(response)) {
                        result = response!!.data ?: emptyList()
                    }
                }
            })
        return result
    }

    /** Draws the bars of the chart mode and the selected day's total. */
    fun showStepData(currData: List<PedometerDataDetail>, stepDataList: MutableList<PedometerDataDay>) {
        val chart = findViewById<BarChart>(R.id.chart_steps)
        val entries = ArrayList<BarEntry>()
        if (chartMode == 0) {
            val hours = IntArray(24)
            val cal = Calendar.getInstance()
            currData.forEach { detail ->
                detail.date?.let { cal.time = it; hours[cal.get(Calendar.HOUR_OF_DAY)] += detail.Steps }
            }
            hours.forEachIndexed { hour, steps -> entries.add(BarEntry(hour + 0.5f, steps.toFloat())) }
            chart.xAxis.valueFormatter = TodayXAxisValueFormatter(this)
            chart.xAxis.axisMinimum = 0f
            chart.xAxis.axisMaximum = 24f
        } else {
            val days = if (chartMode == 1) 7 else 30
            val cal = Calendar.getInstance()
            for (i in 0 until days) {
                cal.time = selectedDate.getStartOfDay()
                cal.add(Calendar.DAY_OF_MONTH, i - days + 1)
                val day = cal.time
                val steps = stepDataList.filter { it.date != null && it.date!!.getStartOfDay() == day }.sumOf { it.steps_today }
                entries.add(BarEntry(i.toFloat(), steps.toFloat()))
            }
            chart.xAxis.valueFormatter = UpperCaseAxisFormatter()
            chart.xAxis.resetAxisMinimum()
            chart.xAxis.resetAxisMaximum()
        }
        val dataSet = BarDataSet(entries, "")
        dataSet.color = ColorValues.textPrimaryColor
        dataSet.setDrawValues(false)
        chart.data = BarData(dataSet)
        chart.invalidate()
        findViewById<TextView>(R.id.tv_steps_today).text = currData.sumOf { it.Steps }.toString()
    }

    /**
     * Shows the goal-reached dialog when the selected day's steps reach the device's goal and no
     * such dialog is already showing. Returns whether the goal is reached.
     */
    fun checkStepGoal(noDialogShowing: Boolean): Boolean {
        val goal = selectedDevice?.Dev?.Pedometer_Config?.Task_steps_today ?: 0
        val reached = goal > 0 && selectedDaySteps >= goal
        if (reached && noDialogShowing) {
            val name = selectedDevice?.Dev?.DeviceName ?: ""
            ThreadPools.mainExecutor.execute(Runnable {
                ZenvafenStyleDialog.createDialogWithText(thisActivity, getString(R.string.steps_goal_reached_title, name),
                    getString(R.string.steps_goal_give_encouragement, name))
                    .showWithTag("ZenvafenDialog_EditChildStepGoal")
            })
        }
        return reached
    }

    private fun openGoalEditor() {
        val device = selectedDevice ?: return
        val fragment = StepsGoalFragment()
        fragment.arguments = Bundle().apply {
            putString("Key_SelectedDevice", device.Serialnumber)
            putInt("Key_GoalSteps", device.Dev?.Pedometer_Config?.Task_steps_today ?: 0)
        }
        supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** Called by StepsGoalFragment once the new goal is saved. */
    fun updateGoalSteps(serial: String, goalSteps: Int) {
        deviceList.filter { it.Serialnumber == serial }.forEach { bind ->
            bind.Dev?.let { dev ->
                if (dev.Pedometer_Config == null) dev.Pedometer_Config = com.jalvifen.zenvafen3.entity.Pedometer_Config()
                dev.Pedometer_Config.Task_steps_today = goalSteps
            }
        }
        needCheckStepGoal = true
        refreshDeviceState()
    }

    /** The list's loading state while the device list loads; unbind ends it. */
    class ProgressHelper(private val activity: StepsActivity) {
        init {
            activity.showLoading()
        }

        fun unbind() {
            activity.dismissLoading()
        }
    }

    companion object {
        const val Key_SerialNumber = "Key_SerialNumber"
    }
}
