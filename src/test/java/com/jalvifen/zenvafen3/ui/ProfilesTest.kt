/*
 * Runs the settings account pages against the stub server, with each test in its own class over a
 * shared base. Before each test, ProfilesBase binds a fake watch to one e-mail, and after the test
 * it stops that watch. Its helpers find the newest dialog while moving the main looper's clock
 * forward, press a dialog button and wait until that dialog is removed, and search a view tree for
 * a RecyclerView. The tests open screens from settings rows and drive their views. They feed
 * results back with receiveResult, then check the server through post or the app's stored state.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.binding
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.signIn
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.entity.IMContact
import com.jalvifen.zenvafen3.entity.LoginResult
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.zenvafen.timsdk.utils.Base64Cipher
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The account page of settings: child profile, own profile, language, account deletion, each through
 * its screens. One class per job: the app starts once per JVM (run them with -Dtest='Profiles*Test').
 */
abstract class ProfilesBase {
    /**
     * Every subclass uses this serial and e-mail, and withBoundWatch binds this exact pair before
     * each test.
     */
    protected val serial = "860000000000111"
    protected val email = "profile@profiles.test"
    /**
     * Set in start, and stop reads it, so stop depends on start having run.
     */
    private lateinit var watch: FakeWatch

    @Before
    fun start() {
        watch = withBoundWatch(email, serial)
    }

    @After
    fun stop() = watch.stop()

    /** Opens settings, clicks the row titled [title] on [page] and gives the screen it starts. */
    protected fun settingsRow(page: Int, title: Int): Intent = openFromSettings(page, title)

    /** The newest dialog the screen shows (the clock runs on, for the screens' delayed results). */
    protected fun dialog(activity: FragmentActivity): ZenvafenStyleDialog = await {
        // Each poll moves the main looper 100 ms forward so that dialogs posted with a delay get
        // shown; without this, await would poll a frozen clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Only dialogs that are still added and have a view count, and lastOrNull takes the most
        // recently added fragment.
        activity.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.view != null && it.isAdded }
    }

    /** Presses button [id] of the newest dialog the screen shows. */
    protected fun click(activity: FragmentActivity, id: Int) {
        // The dialog is fetched before the click so that the wait below tracks this instance and
        // not one opened by the click.
        val d = dialog(activity)
        Thread.sleep(600)
        d.requireView().findViewById<View>(id).performClick()
        // Keeps moving the clock until the pressed dialog has detached, so the next dialog() call
        // cannot return it again.
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); d.takeIf { !it.isAdded } }
    }

    /**
     * Depth-first search in child order that checks the view itself first; it returns the first
     * RecyclerView found, or null when the tree has none.
     */
    protected fun findRecycler(v: View): RecyclerView? = v as? RecyclerView
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findRecycler(g.getChildAt(it)) } }
}

@RunWith(RobolectricTestRunner::class)
class ProfilesTest : ProfilesBase() {
    @Test
    fun childProfileEdited() {
        // logged in on the login screen, the app learns that this parent administers the watch
        val info = AsUser.open<ChildInfoActivity>(AsUser.settings(email), R.string.settings_child_info)
        // Waits until the app records this e-mail as the watch's bound user.
        await { DeviceBindUsers.getBindUser(serial)?.takeIf { it == email } }
        info.findViewById<View>(R.id.id_ivRight).performClick()
        val started = shadowOf(info).nextStartedActivityForResult
        // Built from the started intent so the editor receives the same extras the info screen
        // sent.
        val edit = Robolectric.buildActivity(EditChildInfoActivity::class.java, started.intent).setup().get()
        // The name field is enabled only once the editor has loaded, so typing before that point
        // would be lost.
        await { edit.findViewById<EditText>(R.id.et_name).takeIf { it.isEnabled } }
        edit.findViewById<EditText>(R.id.et_name).setText("Mia")
        edit.findViewById<EditText>(R.id.et_phone).setText("5551234")
        // a default head from the head picker
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        edit.findViewById<View>(R.id.iv_my_album).performClick()
        click(edit, R.id.btnRight)
        val heads = await { dialog(edit).view?.let { findRecycler(it) } }
        // measure(0, 0) gives an unspecified size, and layout then creates the rows so that a
        // holder exists at position 0.
        heads.measure(0, 0); heads.layout(0, 0, 1080, 1920)
        heads.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        click(edit, R.id.btnRight)
        // female checked in the gender dialog, then cancelled: no gender is kept
        edit.findViewById<View>(R.id.tv_sex).performClick()
        dialog(edit).requireView().findViewById<View>(2).performClick()
        click(edit, R.id.btnLeft)
        edit.findViewById<View>(R.id.btn_next).performClick()
        click(edit, R.id.btnLeft) // save without gender and birthday
        click(edit, R.id.btn_close)
        assertTrue(edit.isFinishing)
        // The editor's result code and intent are handed back to the info screen, whose rows are
        // then checked.
        shadowOf(info).receiveResult(started.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Mia", info.childItems[0].text)
        assertEquals("5551234", info.childItems[1].text)
        val bind = binding(serial)
        assertEquals("Mia", bind.Dev.DeviceName)
        // Reads the ZENVAFEN3 extension stored on the binding and parses its conntext JSON into
        // ChildInfo.
        val stored = Gson().fromJson(Device_extend.findDevice_extend(bind.Dev_extend, serial, "ZENVAFEN3")!!.conntext, ChildInfo::class.java)
        assertEquals("5551234", stored.mobile)
        // Gender is the empty string, because the cancelled choice was not saved.
        assertEquals("", stored.gender)
    }
}

/** A second parent pairs the watch of a child under 13: the server asks an adult's consent first, then the pairing goes on. */
@RunWith(RobolectricTestRunner::class)
class ProfilesChildConsentTest : ProfilesBase() {
    @Test
    fun pairingAsksAnAdultsConsent() {
        // A birth date six years back, in epoch seconds, makes the child under 13, which is what
        // makes the server ask for consent.
        val born = java.time.ZonedDateTime.now().minusYears(6).toEpochSecond()
        // The child's info is stored on the watch through the server before the second parent
        // signs in, so the pairing sees it.
        post<String>(ZenvafenApi.setDeviceCommandData, "Serialnumber" to serial, "key" to "ZENVAFEN3",
            "value" to ChildInfo("Mia", birthday = "$born").toString())
        signIn("second@profiles.test")
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val pairing = Robolectric.buildActivity(BindDeviceActivity::class.java).setup().get()
        pairing.findViewById<EditText>(R.id.et_imei).setText(serial)
        pairing.findViewById<View>(R.id.btn_pair).performClick()
        val consent = Robolectric.buildActivity(CollectChildInfoRequireParentAgreeActivity::class.java,
            await { shadowOf(pairing).nextStartedActivity }).setup().get()
        consent.findViewById<View>(R.id.btn_agree).performClick()
        // The consent dialog's input arrives prefilled with the signed-in parent's e-mail.
        assertEquals("second@profiles.test", dialog(consent).getInputView().text.toString())
        click(consent, R.id.btnRight)
        val started = await { shadowOf(consent).nextStartedActivity }
        assertEquals(ParentConsentActivity::class.java.name, started.component!!.className)
        // the adult types the mailed code: the pairing goes on, and waits for the watch's administrator
        val parent = Robolectric.buildActivity(ParentConsentActivity::class.java, started).setup().get()
        // The stub server keeps the mailed code under "consent:" followed by the e-mail.
        await { parent.findViewById<EditText>(R.id.et_code) }.setText(ApiServer.shared().lastVerificationCode("consent:second@profiles.test"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        parent.findViewById<View>(R.id.btn_next).performClick()
        // The pairing screen's dialog names the first parent, who administers the watch.
        assertTrue(dialog(pairing).message.toString().contains(email))
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfilesOwnTest : ProfilesBase() {
    @Test
    fun ownProfileEdited() {
        val profile = Robolectric.buildActivity(UserInfoActivity::class.java, settingsRow(1, R.string.settings_user_info)).setup().get()
        // The second row shows the e-mail once the profile has loaded; acting earlier would edit
        // an empty profile.
        await { profile.items[1].text.takeIf { it == email } }
        profile.findViewById<View>(R.id.id_ivRight).performClick()
        val started = shadowOf(profile).nextStartedActivityForResult
        assertEquals(100, started.requestCode)
        val edit = Robolectric.buildActivity(EditUserInfoActivity::class.java, started.intent).setup().get()
        edit.findViewById<EditText>(R.id.et_user_name).setText("Pat Parent")
        edit.findViewById<EditText>(R.id.et_user_phone).setText("5559876")
        edit.findViewById<View>(R.id.btn_user_save).performClick()
        // Saving is asynchronous, so the test waits for the editor to finish before it reads its
        // result.
        await { edit.takeIf { it.isFinishing } }
        shadowOf(profile).receiveResult(started.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        assertEquals("Pat Parent", profile.items[0].text)
        // Reads the profile back from the server so the check covers what was stored and not only
        // what the screen shows.
        val server = post<ZenvafenUser>(ZenvafenApi.getUserInfo, "LoginName" to email)!!
        assertEquals("Pat Parent", server.Username)
        assertEquals("5559876", server.Phone)
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfilesLanguageTest : ProfilesBase() {
    @Test
    fun languageSwitched() {
        val langs = Robolectric.buildActivity(LanguagesActivity::class.java, settingsRow(1, R.string.settings_languages)).setup().get()
        val list = langs.findViewById<ListView>(R.id.lv_menu_items)
        // Layout creates the row views, so that child 1 exists for performItemClick.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.performItemClick(list.getChildAt(1), 1, 1)
        // the list redrawn after the tap asks once, not twice
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Exactly one added dialog is expected after the second layout pass.
        assertEquals(1, langs.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().count { it.isAdded })
        // The stored setting, the app's locale and the application's configuration all switch
        // before the dialog is confirmed.
        assertEquals("es-ES", AppConfig.get(AppConfig.ConfigKey.languageSetting, String::class.java))
        assertEquals("es", AppConfig.getLocale().language)
        assertEquals("es", RuntimeEnvironment.getApplication().resources.configuration.locales[0].language)
        click(langs, R.id.btnRight)
        // Confirming the language leaves no logged-in user.
        assertFalse(AppConfig.getCurrentUser()?.isLogined == true)
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfilesAccountTest : ProfilesBase() {
    @Test
    fun accountDeleted() {
        // the login screen keeps the password this way
        AppConfig.put(AppConfig.ConfigKey.appUser, AppConfig.getCurrentUser().apply { password = Base64Cipher.encryptToString("pw-1", null) })
        // the watch's contacts kept on the phone (Room refuses the main thread)
        val contacts = AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).getImContactDao()
        // Each call makes a new single-thread executor and blocks on get, so a failure inside the
        // task comes back wrapped in an ExecutionException.
        fun <T> onWorker(task: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable { task() }).get()
        // One contact tied to this watch by its serial, which is expected to be removed with the
        // account.
        onWorker { contacts.insertAll(listOf(IMContact("D_$serial"))) }
        val screen = Robolectric.buildActivity(UnregisterAccountActivity::class.java, settingsRow(1, R.string.settings_unregister)).setup().get()
        // Selecting the user row and then pressing done opens the password prompt used below.
        screen.findViewById<View>(R.id.container_user).performClick()
        screen.findViewById<View>(R.id.btn_done).performClick()
        val prompt = dialog(screen)
        prompt.getInputView().setText("pw-1")
        click(screen, R.id.btnRight)
        click(screen, R.id.btn_close)
        // the account is gone: its e-mail and password no longer log in
        assertNull(post<LoginResult>(ZenvafenApi.loginUserV5, "LoginName" to email, "PassWord" to "pw-1", "Key" to Constant.SERVER_KEY)?.user)
        assertFalse(AppConfig.getCurrentUser()?.isLogined == true)
        // and its data is gone from the phone
        await { onWorker { contacts.getAll() }.takeIf { it.isEmpty() } }
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfilesAccountRefusedTest : ProfilesBase() {
    @Test
    fun refusedDeletionHidesTheProgress() {
        AppConfig.put(AppConfig.ConfigKey.appUser, AppConfig.getCurrentUser().apply { password = Base64Cipher.encryptToString("pw-1", null) })
        // the password was changed elsewhere, so the server refuses the removal
        post<String>(ZenvafenApi.updatePassword, "LoginName" to email, "old_pwd" to "pw-1", "new_pwd" to "pw-2")
        val screen = Robolectric.buildActivity(UnregisterAccountActivity::class.java, settingsRow(1, R.string.settings_unregister)).setup().get()
        screen.findViewById<View>(R.id.container_user).performClick()
        screen.findViewById<View>(R.id.btn_done).performClick()
        dialog(screen).getInputView().setText("pw-1")
        click(screen, R.id.btnRight)
        // the error shows, the progress is gone and Back works again
        dialog(screen)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.mProgressContainer).visibility)
        // No handling in progress, which is the state in which Back works again.
        assertFalse(screen.isHandlingInProgress())
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfilesAboutSupportTest : ProfilesBase() {
    @Test
    fun aboutOpensStoreAndSupportShowsSite() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java, settingsRow(1, R.string.settings_about)).setup().get()
        about.findViewById<View>(R.id.btn_update).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).nextStartedActivity.action)
        val support = Robolectric.buildActivity(SupportActivity::class.java, settingsRow(1, R.string.settings_support)).setup().get()
        assertFalse(support.isFinishing)
        assertTrue(support.findViewById<TextView>(R.id.tv_web_link).text.isNotBlank())
        // the hidden log switch: the tips held 8 s, then six taps, add the share-log row to the settings
        val tips = support.findViewById<View>(R.id.tv_tips)
        // The press starts at time 0, and the looper clock is then moved 8.1 s forward, so any
        // timer the press starts can fire before the cancel ends the gesture.
        tips.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(8100))
        tips.dispatchTouchEvent(MotionEvent.obtain(0, 8100, MotionEvent.ACTION_CANCEL, 5f, 5f, 0))
        // Six taps with 300 ms of real time between them.
        repeat(6) { Thread.sleep(300); tips.performClick() }
        // A fresh SettingsActivity is built, and every row of its second list is created and bound
        // by hand, so each row's title can be read without a layout pass.
        val rows = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().recyclerViews[1]!!.let { rv ->
            (0 until rv.adapter!!.itemCount).map { rv.adapter!!.createViewHolder(rv, rv.adapter!!.getItemViewType(it)).also { h -> rv.adapter!!.bindViewHolder(h, it) }.itemView.findViewById<TextView>(R.id.tv_function).text.toString() } }
        assertTrue(rows.contains(support.getString(R.string.settings_share_log)))
    }
}
