/*
 * Tracks whether the device has a usable network connection and tells registered listeners when
 * that changes. All state lives in the companion. init registers a connectivity broadcast receiver
 * and, on API 21 and above, a network callback. Every event cancels pending work and posts a
 * delayed message to a main-looper handler, so a burst of events collapses into one check. The
 * handler calls refreshConnectionState, which stores the active network's state in connected, and
 * notifies listeners when that value differs from before or the message is a forced one.
 */
package com.jalvifen.zenvafen3.utils

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import androidx.annotation.RequiresApi

/**
 * Utility class to monitor network connectivity status and notify listeners
 * of connectivity changes.
 */
class NetworkConnectionMonitor {

    /**
     * Interface for classes that want to be notified when network
     * connection status changes.
     */
    interface NetworkChangeListener {
        /**
         * Called when the network connection status changes.
         *
         * @param isConnected `true` if the network is now connected, `false` otherwise
         */
        fun onConnectionChanged(isConnected: Boolean)
    }


    /**
     * Message codes used throughout: 1 is an ordinary debounced check, 2 the initial check after
     * init, 3 a check that notifies even without a change.
     */
    companion object {
        // ------------------------------------------------------------------------
        // Application Context reference
        // ------------------------------------------------------------------------
        private var appContext: Context = Application()

        // ------------------------------------------------------------------------
        // Set of registered network change listeners
        // ------------------------------------------------------------------------
        private val listeners = mutableSetOf<NetworkChangeListener>()

        // ------------------------------------------------------------------------
        // Keep track of the last known connection status
        // ------------------------------------------------------------------------
        private var connected = false

        // ------------------------------------------------------------------------
        // Handler to process connectivity change callbacks on the main thread
        // ------------------------------------------------------------------------
        private class ConnectivityHandler(looper: Looper) : Handler(looper) {
            /**
             * Runs on the main looper, so listeners are always called on the main thread.
             */
            override fun handleMessage(msg: Message) {
                // Check if the connection state changed
                val wasConnected = connected
                // refreshConnectionState updates connected as a side effect, so the old value must
                // be read first.
                val nowConnected = refreshConnectionState()
                // Code 3 is needed because refreshConnectionState(true) has already stored the new
                // state before posting: with connected false, a check-only call finds true and
                // stores it, so this handler sees true before and after and notifies only through
                // the code-3 clause.
                val shouldNotify = (wasConnected != nowConnected) || (msg.what == 3)

                // Logging
                LogUtil.log(TAG, "onConnectChanged  isConnect ==> $nowConnected  isNotify $shouldNotify")

                // Notify all registered listeners if there's a state change (or forced)
                if (shouldNotify) {
                    listeners.forEach { it.onConnectionChanged(nowConnected) }
                }
            }
        }

        // ------------------------------------------------------------------------
        // TAG for logging
        // ------------------------------------------------------------------------
        private val TAG = "NetworkConnectionMonitor"

        // ------------------------------------------------------------------------
        // Handler instance that processes network change messages
        // ------------------------------------------------------------------------
        private val handler: Handler = ConnectivityHandler(Looper.getMainLooper())

        // ========================================================================
        // Public APIs
        // ========================================================================
        fun addListener(listener: NetworkChangeListener) {
            listeners.add(listener)
        }


        // ========================================================================
        // Initialization
        // ========================================================================
        fun init(context: Context) {
            // The application context is not tied to the lifetime of any single component passed
            // in.
            appContext = context.applicationContext

            // BroadcastReceiver to catch connectivity changes
            appContext.registerReceiver(object: BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Remove old callbacks & schedule fresh one
                    handler.removeCallbacksAndMessages(null)
                    // Clearing first means only the last broadcast of a burst leads to a check,
                    // one second later; it also drops a pending initial or forced message.
                    handler.sendEmptyMessageDelayed(1, 1000)
                }
            }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

            // For Android Level >= 21, NetworkCallback approach can be shared for Android 5.0+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The broadcast receiver covers every level; on API 21+ a callback adds
                // onAvailable and onLost events, and an initial code-2 check is scheduled one
                // second after init in all cases.
                val callback = ConnectivityCallback()
                // If the service is not a ConnectivityManager, no callback is registered and only
                // the broadcast path remains.
                val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

                cm?.let {
                    // On API 24+ the callback follows the system's default network; below that it
                    // listens for any network using cellular, ethernet, VPN or Wi-Fi transport.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Android 7+ (Nougat or higher)
                        it.registerDefaultNetworkCallback(callback)
                    } else {
                        // Android 5.x-6.x (Lollipop to Marshmallow)
                        val builder = NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)

                        it.registerNetworkCallback(builder.build(), callback)
                    }
                }
            }

            // Schedule an initial check in case there's already a connection
            handler.sendEmptyMessageDelayed(2, 1000)
        }

        // ------------------------------------------------------------------------
        // Core Logic for Checking and Updating Connect State
        // ------------------------------------------------------------------------
        fun refreshConnectionState(isCheckOnly: Boolean = false): Boolean {
            val oldState = connected

            try {
                val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                // activeNetworkInfo is null when there is no default network, which the else
                // branch stores as disconnected.
                val info = cm.activeNetworkInfo

                if (info != null) {
                    val isAvailable = info.isAvailable
                    val isNetworkConnected = info.isConnected
                    // A network counts only when it is both available and connected; either one
                    // false stores false.
                    val finalCheck = isAvailable && isNetworkConnected
                    connected = finalCheck

                    // Log info only if something's off
                    if (!connected) {
                        LogUtil.i(TAG, "isNetworkConnected()  isAvailable $isAvailable isConnected $isNetworkConnected")
                    }
                } else {
                    // No active network info means we are disconnected
                    connected = false
                    LogUtil.i(TAG, "isNetworkConnected()  no network")
                }
            } catch (ex: Exception) {
                // On any failure connected keeps its previous value, so changed is false and that
                // value is returned.
                LogUtil.e(TAG, "isNetworkConnected() Error", ex)
            }

            // If `isCheckOnly` is true and a state change occurred, inform our handler
            val changed = oldState != connected
            // Only check-only callers trigger the forced code-3 message; the handler calls with
            // the default false, so it never reschedules itself.
            if (isCheckOnly && changed) {
                // Clearing pending messages replaces any queued ordinary check with the forced one
                // 200 ms out.
                handler.removeCallbacksAndMessages(null)
                // forced check after 200ms
                handler.sendEmptyMessageDelayed(3, 200)
            }

            return connected
        }


        // ========================================================================
        // Network callback
        // ========================================================================
        @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
        class ConnectivityCallback : ConnectivityManager.NetworkCallback() {
            // called when a new network becomes available
            override fun onAvailable(network: Network) {
                // If the initial check isn't pending yet
                if(!handler.hasMessages(2)) {
                    // While the initial code-2 check is still queued, a new network is left to
                    // that check instead of cancelling it.
                    handler.removeCallbacksAndMessages(null)
                    handler.sendEmptyMessageDelayed(1, 1000)
                }
            }

            // called when an existing network is lost
            override fun onLost(network: Network) {
                // Losing a network always restarts the one-second debounce, even if that cancels a
                // queued initial or forced check.
                handler.removeCallbacksAndMessages(null)
                handler.sendEmptyMessageDelayed(1, 1000)
            }
        }

        // ========================================================================
        // Handy Wrappers
        // ========================================================================
        @JvmStatic
        fun scheduleCheck() {
            LogUtil.i(TAG, "checkNetwork()  http ok,retry check!")
            // Posts an ordinary code-1 check after 200 ms, so listeners hear about it only if the
            // refreshed state differs from the cached one.
            handler.removeCallbacksAndMessages(null)
            handler.sendEmptyMessageDelayed(1, 200)
        }

        /**
         * Returns the cached value without querying the system; it stays false until a check has
         * stored true.
         */
        @JvmStatic
        fun isConnectedNow() = connected
    }
}
