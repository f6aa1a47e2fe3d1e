/*
 * Shows a full-screen start-up ad from an AdsPlan as a ViewPager of image, GIF or video pages,
 * with a countdown inside a skip bar and a mute toggle for video. startAds builds the pages and
 * starts a one-second main-thread handler loop. Each tick advances elapsedSeconds, enables
 * skipping after keepTimeSecond, may auto-advance the pager, and at totalDurationSecond calls
 * skipAndOpen. skipAndOpen records the AdsReport, saves the plan off the main thread, launches the
 * target activity and finishes the host. pause2, resume, the touch handler and the click listeners
 * all share the handler queue, savedPosition and paused, so they must keep the loop consistent.
 */
package com.jalvifen.zenvafen3.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.ImmersionBar
import com.wcl.notchfit.NotchFit
import com.wcl.notchfit.args.NotchScreenType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.GlideRequest
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.buildStateDrawable
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.widgets.FullScreenVideoView
import com.jalvifen.zenvafen3.widgets.StatedButton
import kotlin.math.max

/**
 * The view is also its own ViewPager listener (pageChangeListener), so any scroll it observes
 * stops auto-play.
 */
class AppStartAdsContainer
@JvmOverloads
constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), ViewPager.OnPageChangeListener {

  // All message kinds run on the main looper, so they touch views directly;
  // removeCallbacksAndMessages(null) anywhere in the class stops the countdown and auto-play
  // together.
  @SuppressLint("HandlerLeak")
  private val handler = object : Handler(Looper.getMainLooper()) {

    override fun handleMessage(msg: Message) {
      when (msg.what) {
        MSG_FINISH -> {
          // Jumps the clock to the end and hides the countdown; the immediate COUNT_DOWN tick then
          // finds elapsedSeconds past the total and ends the ad.
          elapsedSeconds = totalDurationSecond
          countdownText.visibility = View.GONE
          sendEmptyMessageDelayed(MSG_COUNT_DOWN, 0)
        }
        MSG_COUNT_DOWN -> {
          // One tick per second: with totalDurationSecond 5 the text goes 4, 3, 2, 1, 0, and the
          // ad closes on the tick that shows 0.
          elapsedSeconds++
          countdownText.text = "${totalDurationSecond - elapsedSeconds}"

          // Skip stays disabled until keepTimeSecond ticks have passed; until then
          // dispatchTouchEvent routes nearby touches to it.
          if (skipLayout.isEnabled.not() && elapsedSeconds >= keepTimeSecond) {
            skipLayout.isEnabled = true
          }

          if (elapsedSeconds >= totalDurationSecond) {
            // Reaching the total marks the report as an automatic end and returns without queueing
            // another tick.
            adsReport.Is_Auto_End = true
            skipAndOpen("")
            return
          } else {
            sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000)
          }

          //自动播放下一个
          if (autoPlaying) {
            val currentItem = pager.currentItem
            // autoPlaySeconds ends as the larger of the current page's playTimeSecond and
            // keepTimeSecond: 5 and 3 give 5, so from elapsed 5 on, each tick queues an
            // auto-advance one second later.
            var autoPlaySeconds = 0
            adsCases.forEachIndexed { index, adsCase ->
              if (currentItem == index) {
                autoPlaySeconds += max(adsCase.PlayTimeSecond, keepTimeSecond)
                // return@forEachIndexed only moves on to the next index; the loop still visits
                // every case.
                return@forEachIndexed
              }
            }

            if (elapsedSeconds >= autoPlaySeconds) {
              DebugLog.facade.info(AppAdsManager.TAG, "AppStartAdsContainer test currentItem ${pager.currentItem}  d $autoPlaySeconds")
              sendEmptyMessageDelayed(MSG_AUTO_PLAY, 1000)
            }
          }
        }

        MSG_AUTO_PLAY -> {
          if (autoPlaying) {
            val currentItem = pager.currentItem
            if (currentItem < adsCases.lastIndex) {
              // The listener is detached while the page changes in code, because onPageScrolled
              // would otherwise clear autoPlaying and cancel later advances; it is reattached 500
              // ms later.
              pager.removeOnPageChangeListener(pageChangeListener)
              pager.currentItem = (currentItem + 1)

              DebugLog.facade.info(AppAdsManager.TAG, "AppStartAdsContainer auto play ${pager.currentItem}")

              // getItemPosition returns POSITION_NONE, so this makes the pager destroy and
              // re-instantiate its pages, reloading their media.
              pager.adapter?.notifyDataSetChanged()
              postDelayed(
                { pager.addOnPageChangeListener(pageChangeListener) },
                500
              )
              // Once the last page is reached, auto-play is switched off and never turned back on.
              if (pager.currentItem == adsCases.lastIndex) {
                autoPlaying = false
              }
            }
          }
        }
      }
    }
  }

  private val MSG_FINISH: Int = -1
  private val MSG_COUNT_DOWN: Int = 1
  private val MSG_AUTO_PLAY: Int = 2

  // Real display width and height in pixels, including system-decor areas, filled once in init and
  // used to cover-scale media.
  private val screenSize = intArrayOf(0, 0)
  private val pager: ViewPager = ViewPager(context)
  private val skipLayout = LinearLayout(context)
  private val tabLayout = View.inflate(context, R.layout.dots_indicator, null) as TabLayout

  private val countdownText = TextView(context)
  private val muteButton: Button

  private val pageChangeListener = this

  // Collects ids, play time and click, skip and auto-end flags; it is saved once, in skipAndOpen.
  private val adsReport = AdsReport()

  private var muted: Boolean = false
  // Set by a page click: true for images and false for video. When it is true, pause2 leaves the
  // handler queue running.
  private var paused: Boolean = false
  // Video position in milliseconds, captured on pause, mute toggle and link click, and restored on
  // resume or prepare.
  private var savedPosition: Int = 0
  private var mediaPlayer: MediaPlayer? = null

  private var elapsedSeconds: Int = 0
  private var totalDurationSecond: Int = 0
  // Seconds before skip becomes enabled, and also the minimum length of each case. It starts at 3
  // and is replaced by the first case's value at the end of startAds.
  private var keepTimeSecond: Int = 3
  private var autoPlaying = true

  private val adsCases = mutableListOf<AdsCase>()
  // Pager positions whose page holds a FullScreenVideoView, so destroyItem and onPageSelected know
  // which pages to pause.
  private val videoPageIndices = mutableSetOf<Int>()
  private var videoView: VideoView? = null

  private var adsPlan: AdsPlan? = null
  private var targetActivity: Class<out Activity>? = null


  init {

    setBackgroundColor(

        AppContextHolder.ColorValues.primaryColor
    )

    val metrics = DisplayMetrics().also {
      (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(it)
    }
    screenSize[0] = metrics.widthPixels
    screenSize[1] = metrics.heightPixels

    addView(pager, -1, -1)
    addView(tabLayout, -2, DisplayUtils.dpToPx(context, 6F))

    //依跳過圖片的寬高比計算另一邊
    var xySize = intArrayOf(0, DisplayUtils.dpToPx(context, 30F))
    // Skip height is fixed at 30 dp and its width follows the skip_press image's aspect ratio;
    // inJustDecodeBounds reads only the size without allocating pixels. For example, a 200x60
    // image and a 90 px height give a width of 200*90/60 = 300 px.
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeResource(resources, R.drawable.skip_press, options)
    intArrayOf(options.outWidth, options.outHeight).let {
      if (xySize[0] == 0) {
        val x = it[0] * xySize[1] / it[1]
        xySize[0] = x
      } else if (xySize[1] == 0) {
        val y = it[1] * xySize[0] / it[0]
        xySize[1] = y
      }
    }

    addView(skipLayout, xySize[0], xySize[1])

    val backgroundPressed = ContextCompat.getDrawable(context, R.drawable.skip_press)!!
    val backgroundNormal = ContextCompat.getDrawable(context, R.drawable.skip_normal)!!
    // The pressed image also serves as the disabled state, so skip looks pressed until the
    // countdown enables it.
    skipLayout.background = buildStateDrawable(backgroundNormal, backgroundPressed) {
      it.addState(intArrayOf(-android.R.attr.state_enabled), backgroundPressed)
    }

    muteButton = StatedButton(context).also {
      it.setBackgroundResource(
          R.drawable.volume_1_normal_selected
      )
      it.isSelected = muted
    }
    // The mute button is square, xySize[1] on each side, matching the skip bar's height.
    addView(muteButton, xySize[1], xySize[1])

    val parentLayoutParams = skipLayout.layoutParams as LayoutParams
    parentLayoutParams.gravity = Gravity.CENTER_HORIZONTAL

    var marginTop = DisplayUtils.dpToPx(context, 28F)
    val immerStatusHeight = ImmersionBar.getStatusBarHeight(context as Activity)
    // notchY is whatever the callback has stored in nY by the time run returns; if it stores
    // nothing, it stays 0.
    val notchY = run {
      var nY = 0
      NotchFit.fit(context, NotchScreenType.TRANSLUCENT) { info ->
        if (info.isNotchEnable()) {
          nY = info.notchHeight
        }
      }
      nY
    }

    // Without a notch, the 28 dp margin is kept unless it leaves a third of itself or less beyond
    // immerStatusHeight; then the bar sits a third below it. With marginTop 84 and
    // immerStatusHeight 72, 84-72 = 12 ≤ 28, so topMargin = 28+72 = 100; with immerStatusHeight 24
    // it stays 84.
    if (notchY == 0) {
      val tempY = marginTop / 3
      if (marginTop - immerStatusHeight <= tempY) {
        parentLayoutParams.topMargin = tempY + immerStatusHeight
      } else {
        parentLayoutParams.topMargin = marginTop
      }
    } else {
      parentLayoutParams.topMargin = notchY + marginTop
    }


    val buttonLayoutParams = muteButton.layoutParams as LayoutParams
    buttonLayoutParams.gravity = Gravity.RIGHT or Gravity.TOP
    // The mute button lines up with the top of the skip bar.
    buttonLayoutParams.topMargin = parentLayoutParams.topMargin
    buttonLayoutParams.rightMargin = AppContextHolder.DimenValues.helper.run { dp(26F) }
    muteButton.visibility = View.GONE
    muteButton.expandTouchArea()


    tabLayout.layoutParams.also {
      it as LayoutParams
      it.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
      // The dots sit 16 dp below the bottom of the skip bar.
      it.topMargin = parentLayoutParams.topMargin + DisplayUtils.dpToPx(context, 16F) + xySize[1]
    }

    countdownText.apply {
      setTextColor(Color.WHITE)
      textSize = 18F
      gravity = Gravity.CENTER
      layoutParams = LinearLayout.LayoutParams(-1, -2).also {
        it.gravity = Gravity.CENTER_VERTICAL
        it.setLeftMarginCompat(DisplayUtils.dpToPx(context, 8F))
        it.setRightMarginCompat(xySize[1])
      }
    }

    skipLayout.orientation = LinearLayout.HORIZONTAL
    skipLayout.addView(countdownText)
    // The skip bar stays disabled until the countdown reaches keepTimeSecond.
    skipLayout.isEnabled = false
    skipLayout.expandTouchArea()
    skipLayout.setOnClickListener { v ->
      if (v.releaseLock(300)) {
        return@setOnClickListener
      }

      skipAndOpen("")
    }

    muteButton.setOnClickListener { view ->
      if (muted == view.isSelected) {
        muted = !muted
        view.isSelected = muted
        view.setBackgroundResource(if (view.isSelected) R.drawable.volume_1_mute_selected else R.drawable.volume_1_normal_selected)
        videoView?.pause()
        try {
          savedPosition = if (mediaPlayer != null) mediaPlayer!!.currentPosition else 0
        } catch (e: Exception) {
          e.printStackTrace()
        }
        videoView?.run {
          seekTo(savedPosition)
          resume()
        }
      }
    }

  }

  /**
   * getCurrentPosition method may throw an exception, this exception is caught
   * */
  fun pause2() {
    // Does nothing before startAds sets adsPlan. Pending ticks are dropped only when paused is
    // false, so after an image link click the countdown keeps its queue.
    adsPlan?.let {
      if (!paused) {
        handler.removeCallbacksAndMessages(null)
      }
      videoView?.pause()
      try {
        savedPosition = if (mediaPlayer != null) mediaPlayer!!.currentPosition else 0
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  fun resume() {
    adsPlan?.let {
      paused = false
      // With time left, the countdown restarts 300 ms later and the video returns to
      // savedPosition. Otherwise the countdown shows 0 and the ad ends 300 ms later as an
      // automatic end.
      if (elapsedSeconds < totalDurationSecond) {
        handler.removeMessages(MSG_COUNT_DOWN)
        handler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 300)
        videoView?.run {
          seekTo(savedPosition)
          resume()
        }
      } else {
        countdownText.text = "0"
        countdownText.postDelayed(
            {
              adsReport.Is_Auto_End = true
              skipAndOpen("")
            }, 300)
      }
    }
  }

  private fun skipAndOpen(redirectUrl: String?) {
    // In the background nothing is recorded or launched. If the final tick lands here, no further
    // tick is queued, so resume later finds elapsedSeconds at or past the total and ends the ad.
    if (ActivityStackUtils.isAppInForeground(context).not()) {
      DebugLog.facade.info(AppAdsManager.TAG, "AppStartAdsContainer skip() cancel skip, app in background")
      return
    }

    // The report is saved before any cleanup, and setIsSkin(true) is set on every path, automatic
    // ends included.
    adsReport.PlayTimeSecond = elapsedSeconds
    adsReport.IsSkin = true
    AppAdsManager.tryPostAdsReport(adsReport)

    DebugLog.facade.info(AppAdsManager.TAG, "AppStartAdsContainer skip() start")
    // Cancels every pending tick and auto-advance, so no second skipAndOpen can follow from the
    // handler.
    handler.removeCallbacksAndMessages(null)
    videoView?.stopPlayback()
    adsPlan?.let {
      // The plan is written through AdsPlanSaveTask on the IO executor, off the main thread.
      Schedulers.ioExecutor.execute(AdsPlanSaveTask(arrayOf(it)))
    }

    targetActivity?.let {
      val activity = InnerClassHelper.getActivityFromContext(context)
      DebugLog.facade.info(AppAdsManager.TAG, "AppStartAdsContainer skip() 000")

      // A non-empty redirectUrl opens as ACTION_VIEW above the target activity: startActivities
      // launches the array in order and puts the last intent in front.
      val redirectIntent = if (redirectUrl.isNullOrEmpty()) {
        null
      } else {
        Intent(Intent.ACTION_VIEW).also {
          it.data = Uri.parse(redirectUrl)
        }
      }

      val navIntents = redirectIntent?.let { redirect ->
        arrayOf(
            Intent(activity, it),
            redirect
        )
      }

      if (navIntents != null) {
        activity.startActivities(navIntents)
      } else {
        activity.startActivity(Intent(activity, it))
      }

      // The host activity is finished in both branches, so the ad is not left in the back stack.
      activity.finish()
    }

    DebugLog.facade.info(AppAdsManager.TAG, "AppStartAdsContainer skip() end")
  }


  @SuppressLint("SetTextI18n")
  fun startAds(activityTarget: Class<out Activity>, adsPlan: AdsPlan) {
    AppAdsManager.markAdsPlanShowing(adsPlan)
    visibility = View.VISIBLE
    targetActivity = activityTarget
    this.adsPlan = adsPlan

    // The counters reset, so each call starts the clock from zero.
    totalDurationSecond = 0
    elapsedSeconds = 0

    adsCases.add(adsPlan.getCurrentAdsCase()!!)
    // Each case counts for at least keepTimeSecond, using the value the field holds at this
    // moment: playTimeSecond 2 with keepTimeSecond 3 adds 3, and playTimeSecond 8 adds 8.
    adsCases.forEach { it ->
      totalDurationSecond += if (it.PlayTimeSecond < keepTimeSecond) keepTimeSecond else it.PlayTimeSecond
    }

    countdownText.text = "$totalDurationSecond"
    // The first tick comes after one second, while the text first shows the full total.
    handler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000)

    // One ConstraintLayout is built per case up front and kept in pager.tag so onPageSelected can
    // reach it; the first tab is selected.
    val pageLayouts = adsCases.mapIndexed { index, _ ->
      tabLayout.addTab(tabLayout.newTab(), (index == 0))

      val pageLayout = when {
        "video" == adsCases[index].MediaType -> {
          videoPageIndices.add(index)

          ConstraintLayout(context).apply {
            addView(
                FrameLayout(context).apply {
                  layoutParams =
                      ConstraintLayout.LayoutParams(0, 0).also {
                        it.topToTop = 0
                        it.bottomToBottom = 0
                        it.leftToLeft = 0
                        it.startToStart = 0
                        it.rightToRight = 0
                        it.endToEnd = 0
                      }

                  addView(
                      FullScreenVideoView(context).apply {
                        layoutParams = FrameLayout.LayoutParams(0, 0).also {
                          it.gravity = Gravity.CENTER
                        }

                        isClickable = false
                        focusable = View.NOT_FOCUSABLE
                        isFocusableInTouchMode = false
                        setBackgroundColor(Color.TRANSPARENT)
                      }
                  )
                }
            )
          }
        }
        else -> {
          // Image pages hold one ImageView pinned to all edges; its dimensionRatio and scale are
          // set when the image loads.
          ConstraintLayout(context).apply {
            addView(
                ImageView(context).apply {
                  layoutParams =
                      ConstraintLayout.LayoutParams(0, 0).also {
                        it.topToTop = 0
                        it.bottomToBottom = 0
                        it.leftToLeft = 0
                        it.startToStart = 0
                        it.rightToRight = 0
                        it.endToEnd = 0
                      }
                }
            )
          }
        }

      }

      pageLayout
    }.also {
      pager.tag = it
      pager.adapter = object : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, v: Any) {
          // Stops a GIF set as the first child's background and pauses the page's video, then
          // removes the page from the pager.
          it[position].apply {
            (this.getChildAt(0).background as? GifDrawable)
                ?.stop()

            if (videoPageIndices.contains(position)) {
              (((this.getChildAt(0) as ViewGroup).getChildAt(0) as FullScreenVideoView)).pause()
            }
          }.also {
            container.removeView(it)
          }
        }

        override fun getCount(): Int {
          return it.size
        }

        override fun getItemPosition(item: Any): Int {
          return PagerAdapter.POSITION_NONE
        }


        override fun isViewFromObject(v: View, o: Any): Boolean {
          return v == o
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
          // Pages come from the prebuilt list; a layout that has no params yet is added so it
          // fills the container.
          val currentView = it[position].also {
            if (it.layoutParams == null) {
              container.addView(it, -1, -1)
            } else {
              container.addView(it)
            }
          }
          val currentSaved = adsCases[position]

          // The second media file is preferred. If it is not on disk, the first is used, and
          // connectSize records which one (1 or 0) so the matching WxH size string is read.
          val imgKey = if (currentSaved.Img2_id.isNullOrEmpty()) "NULLFILE" else currentSaved.Img2_id!!
          var adsFile = AppAdsManager.getAdsFile(adsPlan._id, imgKey)
          val connectSize: Int
          if (adsFile.exists().not()) {
            adsFile = AppAdsManager.getAdsFile(adsPlan._id, currentSaved.Img1_id)
            connectSize = 0
          } else {
            connectSize = 1
          }
          val imageView = currentView.getChildAt(0)

          if (currentSaved.MediaType == "video") {
            // The mute button shows while a video page is instantiated and hides for image pages,
            // so the last instantiated page decides.
            muteButton.visibility = View.VISIBLE
            val videoPlayer = ((imageView as ViewGroup).getChildAt(0) as FullScreenVideoView)
                .also {
                  // videoView always points at the most recently instantiated video player.
                  videoView = it
                }
            val vlp = videoPlayer.layoutParams

            val media = intArrayOf(0, 0)
            val tempSize = if (connectSize == 0) currentSaved.videoSize1.split("x") else currentSaved.videoSize2.split("x")
            media[0] = Integer.parseInt(tempSize[0])
            media[1] = Integer.parseInt(tempSize[1])

            // Cover-scale: fit the width, and if the height comes out shorter than the screen, fit
            // the height instead. With a 1080x2340 screen and a 720x1280 video, 1080*1280/720 =
            // 1920 < 2340, so the height is 2340 and the width 720*2340/1280 = 1316.
            vlp.width = screenSize[0]
            vlp.height = screenSize[0] * media[1] / media[0]
            if (vlp.height < screenSize[1]) {
              vlp.height = screenSize[1]
              vlp.width = media[0] * screenSize[1] / media[1]
            }

            videoPlayer.setOnErrorListener { _, what, extra ->
              DebugLog.facade.error(AppAdsManager.TAG, "onError ErrorType $what ErrorCode $extra")
              // Returning false lets VideoView apply its default error handling.
              false
            }
            videoPlayer.setOnPreparedListener {
              // Keeps the prepared MediaPlayer so pause2, the mute toggle and page clicks can read
              // its position; looping and the muted volume are set here.
              mediaPlayer = it.apply {
                isLooping = true
                if (muted) {
                  setVolume(0F, 0F)
                }
              }
              it.start()

              // Seeking with SEEK_CLOSEST exists only from API 26, so older versions skip this
              // seek.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                videoPlayer.post {
                  it.seekTo(savedPosition.toLong(), MediaPlayer.SEEK_CLOSEST)
                }
              }
            }

            // Any earlier playback on this player is stopped before the new path is set.
            videoPlayer.stopPlayback()
            videoPlayer.setVideoPath(adsFile.absolutePath)
            videoPlayer.start()

          } else {
            muteButton.visibility = View.GONE
            GlideProvider
                .withContext(context)
                .also {
                  // GIF files load through asGif, so the result is a GifDrawable that is started
                  // below and stopped in destroyItem.
                  val mimeType = BitmapUtils.getFileMimeType(adsFile.absolutePath)
                  DebugLog.facade.info(AppAdsManager.TAG, "AppStartAdsContainer showAd mimeType ${mimeType}  ${adsFile.absolutePath}")

                  (if (mimeType == "image/gif") it.asGif() as GlideRequest<Drawable> else it.asDrawable())
                      .load(adsFile)
                      .into(object : com.bumptech.glide.request.target.CustomViewTarget<View, Drawable>(imageView) {
                        // Sets the height-from-width ratio from the drawable's intrinsic size and
                        // uses the drawable as the view's background.
                        override fun onResourceReady(resource: Drawable, transition: com.bumptech.glide.request.transition.Transition<in Drawable>?) {
                          (imageView.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "H," + resource.intrinsicWidth + ":" + resource.intrinsicHeight
                          imageView.setBackgroundCompat(resource)
                          (resource as? GifDrawable)?.start()

                          // If the image scaled to screen width is shorter than the screen, it is
                          // scaled up uniformly to cover the height. A 1080x1920 image on a
                          // 1080x2340 screen gives 2340/1920 = 1.21875.
                          val widthPrepared = resource.intrinsicWidth
                          val heightPrepared = resource.intrinsicHeight * screenSize[0] / widthPrepared
                          if (heightPrepared < screenSize[1]) {
                            val scaleRatio = screenSize[1] * 1.0f / heightPrepared
                            imageView.scaleX = scaleRatio
                            imageView.scaleY = scaleRatio
                          } else {
                            imageView.scaleX = 1F
                            imageView.scaleY = 1F
                          }
                        }

                        override fun onResourceCleared(placeholder: Drawable?) {
                        }

                        override fun onLoadFailed(errorDrawable: Drawable?) {
                        }

                      })
                }
          }

          currentView.setOnClickListener { v ->
            if (v.releaseLock().not()) {
              // Only http(s), ftp or file links matching the pattern open; repeated clicks and
              // empty links do nothing.
              if (currentSaved.Link.isNullOrEmpty().not() && currentSaved.Link!!.matches("(https?|HTTPS?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,\\\\.;]+[-A-Za-z0-9+&@#/%=~_|]".toRegex())) {
                try {
                  adsReport.IsClick = true
                  context.openUrl(currentSaved.Link!!, true)

                  // Image clicks set paused, so pause2 keeps pending ticks; video clicks clear it.
                  paused = if (currentSaved.MediaType == "video") {
                    false
                  } else {
                    true
                  }
                  // The position is saved for resume; an exception from openUrl or currentPosition
                  // is printed and otherwise ignored.
                  savedPosition = if (mediaPlayer != null) mediaPlayer!!.currentPosition else 0

                } catch (e: Exception) {
                  e.printStackTrace()
                }
              }
            }
          }

          return currentView
        }
      }
    }
    tabLayout.setupWithViewPager(pager)
    pager.setCurrentItem(0)

    // The report starts attributed to the plan and its first case; onPageSelected later updates
    // the case id.
    adsReport.APP_Advertisement_id = adsPlan._id
    adsReport.APP_Advertisement_item_id = adsCases[0]._id


    keepTimeSecond = adsCases[0].KeepTimeSecond
    // With a single page there is nothing to swipe or advance, so the dots and auto-play are
    // turned off.
    if (pageLayouts.size <= 1) {
      tabLayout.visibility = View.GONE
      autoPlaying = false
    } else {
      postDelayed({ pager.addOnPageChangeListener(pageChangeListener) }, 500)
    }
  }

  override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
    ev?.run {
      // Before skip is enabled, touches within 36 px of its on-screen bounds go straight to
      // skipLayout and never reach the pager.
      if (skipLayout.isEnabled.not()) {
        IntArray(2)
            .also {
              skipLayout.getLocationOnScreen(it)
            }
            .also {
              val touchMaxDistance = 36
              if (rawX >= (it[0] - touchMaxDistance) && rawX <= (it[0] + skipLayout.width + touchMaxDistance)
                  && rawY >= (it[1] - touchMaxDistance) && rawY <= (it[1] + skipLayout.height + touchMaxDistance)) {
                return skipLayout.dispatchTouchEvent(ev)
              }
            }
      } else {
        // Once skip is enabled, pressing anywhere cancels all queued messages, freezing the
        // countdown and auto-play; lifting restarts the countdown after 3 s.
        if (action == MotionEvent.ACTION_DOWN) {
          handler.removeCallbacksAndMessages(null)
        } else if (action == MotionEvent.ACTION_UP) {
          handler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 3 * 1000)
        }
      }
    }

    return super.dispatchTouchEvent(ev)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Clears queued ticks so none run against a detached view.
    handler.removeCallbacksAndMessages(null)
  }

  override fun onPageScrollStateChanged(state: Int) {
  }

  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    // Any scroll the listener sees, user swipes included, ends auto-play and drops a queued
    // advance.
    autoPlaying = false
    handler.removeMessages(MSG_AUTO_PLAY)
    DebugLog.facade.info(AppAdsManager.TAG, "onPageScrolled position $position")
  }

  override fun onPageSelected(position: Int) {
    // Runs only when video pages exist: the report's case id follows the selected page, and every
    // other video page is paused.
    if (videoPageIndices.isNotEmpty()) {
      val itemViews: ArrayList<ConstraintLayout>? = pager.tag as? ArrayList<ConstraintLayout>
      adsReport.APP_Advertisement_item_id = adsCases[position]._id

      itemViews?.let {
        videoPageIndices.forEach {
          if (it != position) {
            (itemViews[it].getChildAt(0) as ViewGroup).getChildAt(0).let { v ->
              (v as FullScreenVideoView).pause()
            }
          }
        }
      }
    }
  }

}
