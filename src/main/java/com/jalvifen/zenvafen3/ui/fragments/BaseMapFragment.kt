/*
 * Hosts a Google Maps MapView inside a fragment and forwards each fragment lifecycle callback to
 * that view, but only while the mode fixed in onCreate equals the default mode. Subclasses build
 * the view in createMapView, which receives the bundle saved under the map key. The GoogleMap
 * arrives later through onMapReady and is kept for the camera helpers. A camera move that throws,
 * as a bounds update can before the view has a size, is retried once a global-layout pass gives
 * the view a nonzero size. loadMarkIcon builds a marker bitmap on the IO executor and hands it to
 * its callback on the main executor, and only while the fragment is not destroyed.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.getParentGroup
import java.io.File

/**
 * The base createMapView returns null, so unless a subclass overrides it, every lifecycle forward
 * below does nothing.
 */
open class BaseMapFragment : BaseFragment(), OnMapReadyCallback {

    private var mapView:MapView? = null;
    var googleMap:GoogleMap? = null
        @JvmName("googleMapOrNull") get
        private set

    /**
     * Read once in onCreate and checked by every lifecycle method, so a subclass whose getMapMode
     * returns another value keeps this class from touching the MapView at all.
     */
    private var mapMode:Int = MAP_MODE_DEFAULT;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        // Must be set before onViewCreated, which reads mapMode to decide whether to create the
        // view.
        mapMode = getMapMode();

    }

    override fun onDestroyView() {
        super.onDestroyView()

        // The view is destroyed, detached from its parent and the map cleared before both
        // references are dropped, so the camera helpers do nothing until a new map is delivered.
        if (mapMode == MAP_MODE_DEFAULT) {
            mapView?.onDestroy();
            mapView?.getParentGroup()?.removeView(mapView);
            googleMap?.clear();

            mapView = null;
            googleMap = null;
        }

    }

    override fun onLowMemory() {
        super.onLowMemory()

        if (mapMode == MAP_MODE_DEFAULT) {
            mapView?.onLowMemory()
        }

    }

    /**
     * Until this runs, getGoogleMap returns null and the camera helpers and layout retries do
     * nothing.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map;

        googleMap?.setOnCameraMoveListener { ->
            onCameraMove();
        }
    }

    override fun onPause() {
        super.onPause()

        if (mapMode == MAP_MODE_DEFAULT) {
            mapView?.onPause();
        }

    }

    override fun onResume() {
        super.onResume()

        if (mapMode == MAP_MODE_DEFAULT) {
            mapView?.onResume();
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (mapMode == MAP_MODE_DEFAULT) {
            // An existing bundle under the key is reused; otherwise a new one is stored first, so
            // the MapView writes its state into the bundle that outState holds.
            var mapViewBundle:Bundle? = outState.getBundle(MAP_VIEW_BUNDLE_KEY);

            if (mapViewBundle == null) {
                mapViewBundle = Bundle();
                outState.putBundle(MAP_VIEW_BUNDLE_KEY, mapViewBundle);
            }

            mapView?.onSaveInstanceState(mapViewBundle);
        }

    }

    override fun onStart() {
        super.onStart()

        if (mapMode == MAP_MODE_DEFAULT) {
            mapView?.onStart();
        }

    }

    override fun onStop() {
        super.onStop()

        if (mapMode == MAP_MODE_DEFAULT) {
            mapView?.onStop();
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        if (mapMode == MAP_MODE_DEFAULT) {
            // savedInstanceState is null on first creation, so createMapView then receives null.
            val mapViewBundle = savedInstanceState?.getBundle(MAP_VIEW_BUNDLE_KEY);
            this.mapView = createMapView(mapViewBundle);
        }

    }

    /**
     * Override point: build the MapView here and use mapViewBundle as its saved state; returning
     * null disables all forwarding.
     */
    open fun createMapView(mapViewBundle: Bundle?): MapView? {
        return null;
    }

    /**
     * If animateCamera throws, the same animation is queued on the map view's ViewTreeObserver and
     * runs after a layout pass in which the view has a nonzero size.
     */
    fun animateCameraTo(latlng: LatLng, zoom: Float, callback: GoogleMap.CancelableCallback? = null) {
        try {
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latlng, zoom), callback);
        } catch (e:Exception) {
            e.printStackTrace();
            mapView?.viewTreeObserver?.addOnGlobalLayoutListener(PositionLayoutListener(mapView!!, this, latlng, zoom, callback));
        }
    }

    /**
     * Moves to the bounds at once and then animates the same update with the callback. build()
     * throws when no point was included, and moving to bounds can throw while the map has no size;
     * either failure schedules a BoundsLayoutListener retry.
     */
    fun animateCameraBounds(builder: LatLngBounds.Builder, padding:Int, callback: GoogleMap.CancelableCallback? = null) {
        try {
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding)
            googleMap?.moveCamera(cameraUpdate);
            googleMap?.animateCamera(cameraUpdate, callback);
        } catch (e:Exception) {
            e.printStackTrace();
            mapView?.viewTreeObserver?.addOnGlobalLayoutListener(BoundsLayoutListener(mapView!!, builder, padding, this, callback));
        }
    }

    protected fun getGoogleMap() : GoogleMap? {
        return googleMap;
    }

    open fun getMapMode():Int {
        return MAP_MODE_DEFAULT;
    }

    /**
     * Runs a BitmapLoadTask on the IO executor, wrapped by createFragmentProxy with this fragment.
     * resId is the marker frame and path an optional image file for the face; enlarged picks which
     * default portrait stands in when there is no usable file.
     */
    fun loadMarkIcon(resId:Int, path:String?, enlarged:Boolean = false, loadTask: (bitmap:Bitmap) -> Unit) {

        val res: Resources = AppConfig.getAppContext().resources;
        val task:Runnable = BitmapLoadTask(resId, res, this, enlarged, path, loadTask);

        Schedulers.ioExecutor.execute(createFragmentProxy(this, task));
    }

    private fun onCameraMove() {
        val cameraPosition: CameraPosition? = googleMap?.cameraPosition;
    }

    private class PositionLayoutListener(val view:View, val fragment:BaseMapFragment, val latLng: LatLng, val zoom:Float, val callback: GoogleMap.CancelableCallback?) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {

            // Layout passes with zero width or height are ignored and the listener stays
            // registered, so it keeps waiting until the view has a real size.
            if (view.measuredWidth <= 0 || view.measuredHeight <= 0) {
                return;
            }

            // The listener removes itself before animating, so the retry runs only once; versions
            // below Jelly Bean use the older method name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this);
            } else {
                @Suppress("DEPRECATION")
                view.viewTreeObserver.removeGlobalOnLayoutListener(this);
            }

            val mapView: MapView = view as MapView;

            val googleMap:GoogleMap? = fragment.getGoogleMap();

            // The map is read from the fragment at this moment, so if it is still not ready the
            // retry does nothing and nothing retries it again.
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom), callback);
        }
    }

    private class BoundsLayoutListener(val view:View, val builder: LatLngBounds.Builder, val padding:Int, val fragment:BaseMapFragment, val callback: GoogleMap.CancelableCallback?) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {

            if (view.measuredWidth <= 0 || view.measuredHeight <= 0) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this);
            } else {
                @Suppress("DEPRECATION")
                view.viewTreeObserver.removeGlobalOnLayoutListener(this);
            }

            val mapView: MapView = view as MapView;

            // Unlike the first attempt, a failure here is swallowed and no further retry is
            // scheduled.
            try {
                val cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);

                fragment.getGoogleMap()?.moveCamera(cameraUpdate);
                fragment.getGoogleMap()?.animateCamera(cameraUpdate, callback);
            } catch (e:Exception) {
            }
        }
    }

    private class BitmapLoadTask(
            val resId:Int,
            val resources:Resources,
            val fragment:BaseMapFragment,
            val enlarged:Boolean,
            val path:String?,
            val loadTask: (bitmap:Bitmap) -> Unit
    ) : Runnable {

        override fun run() {

            try {
                // Frames are cached by resource id in BaseActivity.BitmapCache, so each frame is
                // decoded once and reused by later calls.
                var bitmap:Bitmap? = BaseActivity.BitmapCache.get(resId);

                if (bitmap == null) {
                    // The frame's limit is a sixth of the screen width, for example 1080 px wide
                    // gives 180.
                    val max = resources.displayMetrics.widthPixels / 6;
                    bitmap = BitmapUtils.decodeResourceKeepAspect(resources, resId, max);

                    if (bitmap != null) {
                        BaseActivity.BitmapCache.put(resId, bitmap);
                    }
                }

                if (bitmap != null) {
                    // The face size is three quarters of the frame width, so a 180 px frame gives
                    // a 135 px face.
                    val iconSize = (bitmap.width * 0.75f).toInt();
                    val path = this.path;
                    val defRes = if (enlarged) R.drawable.ic_head_portrait else R.drawable.ic_default_user_portrait;

                    var iconBitmap = if (path != null) {
                        // A file whose type BitmapUtils reports as "Unknown" is deleted and the
                        // default portrait is used instead.
                        if (BitmapUtils.getFileMimeType(path) == "Unknown") {
                            File(path).delete();
                            BitmapUtils.decodeResourceKeepAspect(resources, defRes, iconSize);
                        } else {
                            BitmapUtils.decodeFileKeepAspect(path, iconSize);
                        }
                    } else {
                        BitmapUtils.decodeResourceKeepAspect(resources, defRes, iconSize);
                    };

                    // Falls back to the default portrait when the file fails to decode.
                    if (iconBitmap == null) {
                        iconBitmap = BitmapUtils.decodeResourceKeepAspect(resources, defRes, iconSize);
                    }

                    var yOffset = 0f;

                    // A shorter image is centred vertically by yOffset; for example height 100
                    // with size 135 gives 17.5. A taller image is cut to an iconSize square around
                    // its middle; for example height 200 starts at row 32.
                    iconBitmap!!.let { iconBitmap2 ->
                        if (iconBitmap2.height < iconSize) {
                            yOffset = Math.abs((iconBitmap2.height - iconSize) / 2f);
                        } else {
                            iconBitmap = Bitmap.createBitmap(iconBitmap2, 0, (iconBitmap2.height - iconSize) / 2, iconSize, iconSize);
                        }
                    }
                    
                    // The face is drawn over a background of height iconSize filled with a fixed
                    // colour, and the result is cut to a circle by toCircleBitmap.
                    val backBitmap = Bitmap.createBitmap(iconBitmap!!.width, iconSize, Bitmap.Config.ARGB_8888);
                    val backCanvas = Canvas(backBitmap);
                    backCanvas.drawColor(-0x70000001);
                    backCanvas.drawBitmap(iconBitmap!!, 0f, yOffset, null);

                    iconBitmap = BitmapUtils.toCircleBitmap(backBitmap);

                    // The circle is drawn onto a copy of the frame with equal left and top
                    // margins, for example (180 − 135) / 2 = 22.5 px. It is centred across the
                    // frame and set that same distance from its top.
                    bitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)?.let { mBitmap->
                        Canvas(mBitmap).apply {
                            val left:Float = 1.0f * (mBitmap.width - iconBitmap!!.width) / 2;
                            val top = left;

                            drawBitmap(bitmap!!, 0f, 0f, null);
                            drawBitmap(iconBitmap!!, null, RectF(left, top, left + iconBitmap!!.width, top + iconBitmap!!.height), null);
                        }

                        mBitmap;
                    };

                }

                // The result is posted to the main executor only when a bitmap exists and the
                // fragment is not destroyed; otherwise loadTask is never called.
                if (!fragment.isFragmentDestroyed()) {
                    bitmap?.let {
                        Schedulers.mainExecutor.execute(BitmapResultTask(arrayOf(it, loadTask)));
                    };
                }

            } catch (e:Exception) {
                // Any failure while decoding or drawing is printed, and loadTask is then not
                // called.
                e.printStackTrace()
            }

        }


        /**
         * The args array carries the bitmap at index 0 and the callback at index 1, and execute
         * casts them back in that order.
         */
        private class BitmapResultTask(args:Array<Any?>) : RunnableTask(args) {

            override fun onError(tr: Throwable) {
                // A KotlinNullPointerException is only printed; any other error is rethrown.
                when (tr) {
                    is KotlinNullPointerException -> {
                        tr.printStackTrace();
                    }
                    else -> {
                        throw tr;
                    }
                }
            }

            override fun execute() {
                val loadTask = (getArgs()[1]) as (bitmap:Bitmap) -> Unit;
                val bitmap = getArgs()[0] as Bitmap;
                loadTask.invoke(bitmap);
            }
        }

    }

    companion object {

        //地图显示模式
        private val MAP_MODE_DEFAULT = 0x0;
        //Bundle Key
        private val MAP_VIEW_BUNDLE_KEY = "__GoogleMapViewBundleKey_ASFXA132JHG";

    }

}
