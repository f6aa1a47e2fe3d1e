/*
 * Shows one received greeting card in a dialog. The card's GreetingCardContainer is built when the
 * dialog is created, so callers can reach it through cardContainer right after show. Once the
 * container reports the card's files ready, the video and audio are handed to its player through
 * requestStoragePermissions (GreetingCardPermissions.kt), which asks for storage access first.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.GreetingCardContainer
import com.jalvifen.zenvafen3.widgets.ZenvaFenVideoView
import com.zenvafen.timsdk.entity.GreetingCard

class GreetingCardDialog : BaseDialogFragment() {

    var cardContainer: GreetingCardContainer? = null
        private set

    companion object {
        private const val TAG = "GreetingCardDialog"

        /** The companion itself, for callers that write GreetingCardDialog.factory.create(...). */
        @JvmField
        val factory = this

        /** Builds the dialog for the card and shows it at once, playing its theme. */
        fun create(activity: FragmentActivity, greetingCard: GreetingCard): GreetingCardDialog =
            show(activity, greetingCard, true)

        fun show(activity: FragmentActivity, greetingCard: GreetingCard, autoPlay: Boolean): GreetingCardDialog {
            val dialog = GreetingCardDialog()
            val container = GreetingCardContainer(activity)
            container.setGreetingCard(greetingCard)
            container.setGreetingCardThemeInfo(greetingCard.ThemeId, greetingCard.VoiceId, autoPlay)
            container.setOnCardResourceLoadListener1(object : GreetingCardContainer.CardResourceFinishListener {
                override fun onCardResourceLoaded() {
                }

                override fun onCardResourceReady() {
                    if (dialog.isAdded) {
                        dialog.requestStoragePermissions(container.getVideoUri(), container.getAudioUri() ?: Uri.EMPTY)
                    }
                }
            })
            dialog.cardContainer = container
            dialog.show(activity.supportFragmentManager, TAG)
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // After the process was recreated there is no card to show, so the dialog closes.
        val card = cardContainer ?: run {
            dismissAllowingStateLoss()
            return null
        }
        (card.parent as? ViewGroup)?.removeView(card)
        // The card's views fill whatever it is given, so it is sized here: a square as wide as the screen allows.
        val side = resources.displayMetrics.run { minOf(widthPixels, heightPixels) }
        card.layoutParams = FrameLayout.LayoutParams(side, side, Gravity.CENTER)
        return card
    }

    /** Hands the card's video and its separate voice (none when empty) to the player. */
    fun prepareVideo(videoUri: Uri, audioUri: Uri) {
        val videoView = cardContainer?.findCachedView(R.id.mVideoView) as? ZenvaFenVideoView ?: return
        videoView.setMediaUri(videoUri, if (audioUri == Uri.EMPTY) null else audioUri)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroyView() {
        cardContainer?.release()
        super.onDestroyView()
    }
}
