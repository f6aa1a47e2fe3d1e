package com.jalvifen.zenvafen3.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.zenvafen.timsdk.MqttLoginServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The parent's way in: the login screen, the main screen it hands on to, and its settings button. */
object AsUser {
    /** Runs the main looper and its clock until [get] gives a value (20 s at most). */
    fun <T> await(get: () -> T?): T = ParentSession.await(20000, 50, get = get)

    /** Logs [email] in on LoginActivity (the account and its watch made beforehand) and opens settings once the app's IM is up. */
    fun settings(email: String, pwd: String = "pw-1"): SettingsActivity {
        AppConfig.put(AppConfig.ConfigKey.appUser, null)
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, null)
        val login = ParentSession.logIn(email, pwd)
        val main = Robolectric.buildActivity(MainActivity::class.java, await {
            shadowOf(login).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name }
        }).setup().get()
        await { MqttLoginServer.isLogined().takeIf { it } }
        main.findViewById<View>(R.id.id_ivRight).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, await {
            shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == SettingsActivity::class.java.name }
        }).setup().get()
        return settings
    }

    /** Clicks the settings row titled [title] on [page] and opens the screen it starts. */
    @Suppress("UNCHECKED_CAST")
    fun <T : FragmentActivity> open(settings: SettingsActivity, title: Int, page: Int = 0): T {
        val rv = settings.recyclerViews[page]!!
        val a = rv.adapter!!
        val index = (0 until a.itemCount).single { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView
            .findViewById<TextView>(R.id.tv_function).text == settings.getString(title) }
        // the row the list shows is tapped, so a second opening taps the same view as the first
        rv.scrollToPosition(index)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(settings).clearNextStartedActivities()
        rv.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        val started = shadowOf(settings).nextStartedActivity
        // Robolectric lists every start among those "for result": the screens passed so far are left out
        while (shadowOf(settings).nextStartedActivityForResult != null) { }
        return Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<T>, started).setup().get()
    }
}
