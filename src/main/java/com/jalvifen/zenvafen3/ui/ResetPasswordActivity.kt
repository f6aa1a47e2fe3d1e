/*
 * Hosts the password reset flow as a stack of step fragments, starting with step one in
 * fl_step_fragment. The back stack decides whether back returns to an earlier step or closes the
 * screen.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.fragments.ResetPasswordStep1Fragment
import com.jalvifen.zenvafen3.utils.commitSafely

class ResetPasswordActivity : BaseActivity() {
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        disableAppLockCheck()

        setContentView(R.layout.activity_reset_password)
        setupToolbar()

        // Step one is added to the back stack, so the stack holds at least one entry while the
        // flow is shown.
        if (savedInstanceState == null) supportFragmentManager?.run {
            val transaction = beginTransaction()
                .replace(R.id.fl_step_fragment, ResetPasswordStep1Fragment())
                .setReorderingAllowed(true)
                .addToBackStack(ResetPasswordStep1Fragment::class.java.name)
            transaction.commitSafely(this)
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.setText(R.string.reset_password)
        getImmersionBar()?.keyboardEnable(true, 48)
    }

    override fun onToolbarLeftButtonClick(v: View) {
        onBackPressed()
    }

    override fun onBackPressed() {
        // With one entry or none left, popping would leave an empty container, so the activity
        // finishes instead; for example, on step two with two entries, back returns to step one.
        if ((supportFragmentManager?.backStackEntryCount ?: 0) <= 1) finish()
        else super.onBackPressed()
    }

    /**
     * Fades the description image to 10% opacity or back to full; each call starts a new animation
     * on the same view.
     */
    fun setDescriptionDimmed(dimmed: Boolean) {
        if (dimmed) findViewById<ImageView>(R.id.iv_desc).animate().alpha(0.1f).start()
        else findViewById<ImageView>(R.id.iv_desc).animate().alpha(1f).start()
    }
}
