/*
 * Plays back a recorded route on a Google map, one point at a time. parseRouteData fills points
 * and titles from the fragment arguments. Each showStep call drops a marker with a bubble info
 * window, extends a green polyline, updates the seek bar and the activity progress bar, and
 * reframes the camera, then reposts itself on the main-thread handler after stepDelay. The play
 * button flips isPlaying, which every posted step checks first. The slower and faster buttons move
 * speedIndex through speeds to change that delay.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.ui.HistoryRouteActivity
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.widgets.StatedButton
import com.jalvifen.zenvafen3.widgets.StrokeBubbleLayout
import com.xujiaji.happybubble.BubbleLayout

//历史路线回放
class HistoryRoutePlaybackFragment : BaseMapFragment(), GoogleMap.InfoWindowAdapter {
    /**
     * Collects every point drawn so far; polyline is built from it on the second step and
     * afterwards has its whole point list replaced.
     */
    private var polylineOptions: PolylineOptions? = null
    private var polyline: Polyline? = null
    private var marker: Marker? = null
    private var seekBar: SeekBar? = null
    private var playButton: StatedButton? = null
    private var routeActivity: HistoryRouteActivity? = null
    /**
     * bubbleRadius and lookPosition stay 0 until createInfoBubble first measures a bubble, so
     * lookPosition 0 doubles as the "not measured yet" flag.
     */
    private var bubbleRadius = 0
    private var lookPosition = 0
    /**
     * Index of the next point showStep will draw; it equals points.size once playback ends, which
     * makes the play button restart from the beginning.
     */
    private var currentIndex = 0
    private var isPlaying = false
    /**
     * Filled together with titles by parseRouteData, so points[i] and titles[i] describe the same
     * record.
     */
    private var points: MutableList<LatLng> = ArrayList()
    private val speeds = floatArrayOf(0.25f, 0.5f, 1f, 2f, 4f, 8f)
    private val baseDelay = 1000L
    /**
     * speedIndex 2 selects 1x, so stepDelay starts equal to baseDelay; each change recomputes it
     * as baseDelay / speed, e.g. index 4 (4x) gives 250 ms.
     */
    private var speedIndex = 2
    private var stepDelay = baseDelay
    private val handler = Handler(Looper.getMainLooper())
    private val titles = ArrayList<String>()
    private val tipHandler = LifecycleTaskHandler()

    /**
     * Builds the marker info window: a bottom-pointing white bubble around centred text, inside a
     * LinearLayout whose bottom padding is a third of the 14dp side padding. Geometry measured on
     * the first call is reused for every later bubble.
     */
    private fun createInfoBubble(text: String): View {
        val context = appActivity
        val root = LinearLayout(context)
        var padding = 0
        AppContextHolder.ToolbarDimens.helper.run {
            padding = dpToPx(14f)
            root.setPaddingCompat(0, 0, 0, padding / 3)
        }

        StrokeBubbleLayout(root.context).apply bubble@{
            setBubbleColor(Color.WHITE)
            setLook(BubbleLayout.Look.BOTTOM)

            AppContextHolder.ToolbarDimens.helper.run {
                lookWidth = dpToPx(24f)
                setLookPosition(this@HistoryRoutePlaybackFragment.lookPosition)
                lookLength = dpToPx(16f)
            }
            setBubbleRadius(this@HistoryRoutePlaybackFragment.bubbleRadius)
            setShadowX(0)
            setShadowY(0)
            val shadow = AppContextHolder.ToolbarDimens.shadowOffset.toFloat()
            setStrokePaint(shadow, Color.BLACK)
            setLookNoRound(true)
            val textView = TextView(this.context).apply txt@{
                this@txt.text = text
                textSize = 14f
                this@txt.setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)
                gravity = Gravity.CENTER
                setPaddingCompat(padding, 0, padding, 0)
                AppContextHolder.ColorValues.run {
                    setTextColor(black)
                }
            }
            this.addView(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            root.addView(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // First call measures the bubble once and remembers its geometry
            if (this@HistoryRoutePlaybackFragment.lookPosition == 0) {
                root.measure(0, 0)
                this@HistoryRoutePlaybackFragment.lookPosition = (measuredWidth - lookWidth) / 2
                this@HistoryRoutePlaybackFragment.bubbleRadius = (measuredHeight - lookLength) / 2
                setBubbleRadius(this@HistoryRoutePlaybackFragment.lookPosition)
                setLookPosition(this@HistoryRoutePlaybackFragment.bubbleRadius)
                setStrokePaint(shadow, Color.BLACK)
            }
        }
        return root
    }

    //解析数据
    private fun parseRouteData() {
        // Expects records separated by ";" and fields by ","; fields 2 and 3 are parsed as
        // latitude and longitude and field 4 becomes the title, so "a,b,22.5,114.1,T" adds
        // LatLng(22.5, 114.1) titled T. Blank records are skipped and a missing argument leaves
        // both lists empty.
        points.clear()
        titles.clear()
        val routeData = arguments!!.getString("RouteData")
        if (!routeData.isNullOrEmpty()) {
            for (i in routeData.split(";")) {
                if (i.isBlank()) continue
                val item = i.split(",")
                val la = item[2].toDouble()
                val lo = item[3].toDouble()
                titles.add(item[4])
                val ll = LatLng(la, lo)
                points.add(ll)
            }
        }
    }

    override fun getInfoWindow(marker: Marker): View? {
        // Every marker added by showStep carries a title, which this relies on.
        return createInfoBubble(marker.title!!)
    }

    //推进地图动画
    private fun showStep(step: Int) {

        // Steps past the last point are ignored.
        if (step > points.size - 1) {
            return
        }
        // The play button drops the step posted before it, so a pause holds currentIndex where
        // resume will continue, and a resume does not add a second stream of steps.
        if (!isPlaying) {
            return
        }
        currentIndex = step
        // The first point places the start marker and seeds polylineOptions; no line is drawn
        // until a second point exists.
        if (step == 0) {
            marker = googleMap?.addMarker(
                MarkerOptions()
                    .position(points[step])
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_yellow))
                    .title(titles[step])
                    .anchor(0.5f, .5f)
            )
            marker?.showInfoWindow()
            seekBar?.progress = step + 1
            // 最后
            if (step == points.size - 1) {
                // A single-point route ends here without ever posting a delayed step.
                isPlaying = false
                playButton?.setBackgroundResource(R.drawable.ic_play)
                playButton?.resetApplied()
                return
            }
            // Advanced here because the posted lambda reads currentIndex when it runs, not when it
            // is posted.
            currentIndex++
            polylineOptions = PolylineOptions()
                .width(
                    DisplayUtils.dpToPx(
                        appActivity,
                        2f
                    ).toFloat()
                )
                .geodesic(true)
                .color(0xFFB0E749.toInt())
                .add(points[0])
            handler.postDelayed({ showStep(currentIndex) }, stepDelay)
        } else {
            val oldPosition = points[step - 1]
            val position = points[step]

            // Earlier markers stay on the map; only their info window is hidden so one bubble
            // shows at a time.
            marker?.hideInfoWindow()
            marker = googleMap?.addMarker(
                MarkerOptions()
                    .position(position)
                    .icon(
                        BitmapDescriptorFactory.fromResource(
                            R.drawable.ic_map_yellow
                        )
                    )
                    .title(titles[step])
                    .anchor(0.5f, 0f)
            )
            seekBar?.progress = step + 1
            // Percentage of points drawn, e.g. step 4 of 10 points gives (4 + 1) * 100 / 10 = 50.
            var progress = (step + 1) * 100 / points.size
            if (progress > 100) {
                progress = 100
            }
            routeActivity?.progressBar?.progress = progress
            polylineOptions?.add(position)
            // The polyline is added on the first non-zero step, then reused by copying the
            // accumulated points into it.
            if (polyline == null) {
                polyline = googleMap?.addPolyline(polylineOptions!!)
            } else {
                polyline!!.points = polylineOptions!!.points
            }
            marker?.showInfoWindow()
            // Frames up to four points around the current one (two before, one after), with 50 of
            // padding, so the camera follows the next move.
            val builder = LatLngBounds.Builder()
                .include(oldPosition)
                .include(position)
            if (step - 2 >= 0) {
                val oldOldPosition = points[step - 2]
                builder.include(oldOldPosition)
            }
            if (step < points.size - 1) {
                val afterPosition = points[step + 1]
                builder.include(afterPosition)
            }
            animateCameraBounds(builder, 50)
            currentIndex++
            if (currentIndex == points.size) {
                isPlaying = false
                playButton?.setBackgroundResource(R.drawable.ic_play)
                playButton?.resetApplied()
                ScreenWakeManager.makeScreenNotAlwaysOn(appActivity, 100_000)
            } else {
                handler.postDelayed({ showStep(currentIndex) }, stepDelay)
            }
        }
    }

    //显示速度变化
    private fun showSpeedTips() {
        // Shows the current speed briefly: fades the label in over 200 ms and schedules task 1 to
        // fade it out a second later.
        val speedTextView = view?.findViewById<TextView>(R.id.tv_speed)
        if (speedTextView != null) {
            var text = getString(R.string.history_playback_speed_tip)
            text = String.format(text, speeds[speedIndex])
            // Removes any ".00" so a whole-number speed formatted with two decimals shows without
            // them.
            text = text.replace(".00", "")
            speedTextView.text = text
            // Cancelling the pending fade-out lets repeated taps keep the label visible for a full
            // second after the last tap.
            tipHandler.removeMessages(1)
            speedTextView.animate().alpha(1f).setDuration(200).start()
            tipHandler.sendTaskDelayed(1, 1000) {
                speedTextView.animate()
                    .alpha(0f)
                    .setDuration(100).start()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Points must exist before onViewCreated sizes the seek bar and onMapReady centres the
        // camera on points[0].
        parseRouteData()
        // The sample text only triggers the one-time measurement so lookPosition and bubbleRadius
        // are set before any marker asks for a window.
        createInfoBubble("2020-06-13 17:35:30")
        return inflater.inflate(R.layout.fragment_history_route_playback, null)
    }

    //清理状态
    override fun onDestroyView() {
        // Resets the host activity's progress bar and cancels pending speed-tip tasks and playback
        // steps so none touch the view after it is gone.
        routeActivity?.progressBar?.progress = 0
        routeActivity?.progressBar?.visibility = View.INVISIBLE
        tipHandler.removeCallbacksAndMessages(null)
        handler.removeCallbacksAndMessages(null)
        ScreenWakeManager.makeScreenNotAlwaysOn(appActivity, 10_000)
        super.onDestroyView()
    }

    //重置地图视角
    override fun onMapReady(map: GoogleMap) {
        super.onMapReady(map)
        // Needs at least one parsed point, since points[0] is read unconditionally.
        googleMap?.run {
            this.setInfoWindowAdapter(this@HistoryRoutePlaybackFragment)
            this.setOnMarkerClickListener { false }
            moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    points[0],
                    17f
                )
            )
            setMaxZoomPreference(17.279976f)
            playButton?.isEnabled = true
            // The button stays disabled until the map exists, then this click starts playback
            // automatically.
            playButton?.performClick()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        routeActivity = activity as? HistoryRouteActivity
        seekBar = view.findViewById(R.id.seekBar)
        playButton = view.findViewById(R.id.btn_play)
        // The seek bar max equals the point count, matching showStep setting progress to step + 1.
        seekBar?.max = points.size
        view.findViewById<StatedButton>(R.id.history_slowly).setOnClickListener {
            // Locked views ignore taps; each handler unlocks its view after applying the change.
            if (it.tryLock()){
                return@setOnClickListener
            }
            if (speedIndex > 0) {
                // Stops at index 0 (0.25x, 4000 ms); the faster button stops at the last index
                // (8x, 125 ms).
                speedIndex--
                stepDelay = (baseDelay / speeds[speedIndex]).toLong()
            }
            showSpeedTips()
            it.clearRequestLock()
        }
        view.findViewById<StatedButton>(R.id.history_quickly).setOnClickListener {
            if (it.tryLock()){
                return@setOnClickListener
            }
            if (speedIndex < speeds.size - 1) {
                speedIndex++
                stepDelay = (baseDelay / speeds[speedIndex]).toLong()
            }
            showSpeedTips()
            it.clearRequestLock()
        }
        // Enabled only in onMapReady, since showStep needs googleMap.
        playButton?.isEnabled = false
        playButton?.setOnClickListener {
            isPlaying = !isPlaying
            if (isPlaying) {
                ScreenWakeManager.registerWakeLock(appActivity)
                ScreenWakeManager.keepScreenOn(appActivity)
            } else {
                ScreenWakeManager.makeScreenNotAlwaysOn(appActivity, 100_000)
            }

            playButton?.setBackgroundResource(if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play)
            playButton?.resetApplied()
            handler.removeCallbacksAndMessages(null)
            // Pressing play after the route finished clears the map and all drawing state so
            // playback starts again from point 0.
            if (isPlaying && currentIndex == points.size) {
                currentIndex = 0
                polylineOptions = null
                polyline = null
                marker = null
                googleMap?.clear()
            }
            // Zoom is capped while playing and relaxed to 22 while paused.
            googleMap?.setMaxZoomPreference(if (isPlaying) 17.279976f else 22f)
            showStep(currentIndex)
        }
    }

    override fun createMapView(savedInstanceState: Bundle?): MapView {

        // 加入MapView实例

        val context = appActivity
        // Requires the fragment view, because the MapView is added to the mMapViewContainer frame
        // inside it.
        val mapView = MapView(context!!)
        view!!.findViewById<FrameLayout>(R.id.mMapViewContainer).addView(
            mapView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)
        return mapView
    }

    /**
     * Returning null here has no effect, since getInfoWindow always supplies the complete window.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }
}
