/*
 * Lets the user choose a chat background for one conversation, either a built-in drawable from a
 * two-column grid or a photo from the device. Each choice is saved on the IO executor into the
 * background row for the current login name and the conversation id from the intent. A success or
 * error dialog then appears on the main thread. Built-in choices are stored as "Local@" plus the
 * map key, and photos as the absolute path of a compressed copy. When a chat screen launched this
 * one, closing a success dialog brings IMChatActivity back to the top and finishes this screen.
 */
package com.jalvifen.zenvafen3.ui

import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppColors.ColorValues
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.GlideImageLoader
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.IMConversationBg
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.StorageUtils
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import imagecompressor.FileResolver
import imagecompressor.ImageCompressor
import kotlinx.android.synthetic.main.activity_im_chat_background_settings.*
import java.util.EnumSet

@Suppress("MemberVisibilityCanBePrivate")
class IMChatBackgroundSettingsActivity : BaseActivity() {

	/**
	 * Set from AppConfig on create, and the screen finishes if it is null, so the later `user!!`
	 * reads in click and result handlers run only with a user present.
	 */
	private var user: ZenvafenUser? = null

	// Shared height of every background preview, computed once from the screen width
	private var itemHeight = 0

	/**
	 * Read from the "NeedReturnIMChatBackgroundSetResult" extra and false when it is absent, so
	 * only launches through startSetChatBackground from a chat screen return to the chat after
	 * saving.
	 */
	private var needReturnResult: Boolean = false

	companion object {
		/**
		 * Keys are both the grid items and the value saved after "Local@". Key 0 shows
		 * background_9 and key 9 shows background_0, and key 0 alone gets a border in the grid.
		 * The getter hands out this same mutable map.
		 */
		private val backgroundIcons = mutableMapOf(
			0 to R.drawable.ic_im_conversation_background_9,
			1 to R.drawable.ic_im_conversation_background_1,
			2 to R.drawable.ic_im_conversation_background_2,
			3 to R.drawable.ic_im_conversation_background_3,
			4 to R.drawable.ic_im_conversation_background_4,
			5 to R.drawable.ic_im_conversation_background_5,
			6 to R.drawable.ic_im_conversation_background_6,
			7 to R.drawable.ic_im_conversation_background_7,
			8 to R.drawable.ic_im_conversation_background_8,
			9 to R.drawable.ic_im_conversation_background_0
		)
		fun getBackgroundIcons() = backgroundIcons

		private const val pickImageRequestCode = 101
		/**
		 * Put as true on the IMChatActivity intent after a successful save, so the chat screen can
		 * tell that it was reopened from here.
		 */
		private val extraIsBackgroundSetting = "IsIMChatBackgroundSetting"
		fun getExtraIsBackgroundSetting() = extraIsBackgroundSetting

		fun getNeedReturnResult(activity: IMChatBackgroundSettingsActivity) = activity.needReturnResult

		private fun onChoosePhotosClick(activity: IMChatBackgroundSettingsActivity, view: View) {
			activity.requestStoragePermission()
		}

		/**
		 * Builds the stored path from the tapped key, so tapping key 3 saves "Local@3". The login
		 * name and conversation id are read on the main thread before the database write moves to
		 * the IO executor.
		 */
		private fun onBackgroundItemClick(activity: IMChatBackgroundSettingsActivity, quickAdapter: BaseQuickAdapter<*, *>, view: View, i: Int) {
			if (view.releaseLock(1000)) return
			// Built-in backgrounds are stored by their key, prefixed with "Local@"
			val path = "Local@${quickAdapter.getItemOrNull(i)}"
			val loginName = activity.user!!.LoginName
			val sessionCloudId = activity.intent.getStringExtra("Key_ConversationId") ?: ""
			activity.showDefaultProgressBar()
			Schedulers.ioExecutor.execute {
				saveBackgroundPath(activity, loginName, sessionCloudId, path)
			}
		}

		/**
		 * An existing row for this account and target is reused with only bgPath changed,
		 * otherwise a new IMConversationBg is built, and either one goes to insert. Any exception
		 * leaves result false, so the user still gets an error dialog, and the dialog is posted to
		 * the main executor because it touches views.
		 */
		private fun saveBackgroundPath(activity: IMChatBackgroundSettingsActivity, account: String, targetId: String, path: String) {
			var result = false
			try {
				val dao = AppDatabase.getInstance(activity.applicationContext).getConversationBgDao()
				val model = dao.find(account, targetId)?.apply {
					bgPath = path
				} ?: IMConversationBg(account, targetId, path)
				dao.insert(model)
				result = true
			} catch (e: Exception) {
				e.printStackTrace()
			}
			Schedulers.mainExecutor.execute {
				showSaveResultDialog(activity, result)
			}
		}

		/**
		 * Dismisses the progress bar shown before the IO work. The return to the chat happens only
		 * on close, and only when both needReturnResult and the save succeeded.
		 */
		private fun showSaveResultDialog(activity: IMChatBackgroundSettingsActivity, result: Boolean) {
			activity.dismissLoading()
			activity.showSimpleDialogTips(
				-1,
				if (result) R.string.text_success else R.string.text_error,
				0,
				object : ZenvafenStyleDialog.DialogCallback() {
					override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
						super.onCloseClick(dialog)
						if (!getNeedReturnResult(activity) || !result) return
						// CLEAR_TOP with SINGLE_TOP brings the chat activity already in the back
						// stack forward instead of stacking a new copy, and finish removes this
						// screen.
						activity.startActivityWith(IMChatActivity::class.java) {
							flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
							putExtra(getExtraIsBackgroundSetting(), true)
						}
						activity.finish()
					}
				}
			)
		}

		/**
		 * Compresses the picked image into the "IM_Images" directory with the "Compressed_"
		 * filename and stores the absolute path of the resulting file. The upsert and the dialog
		 * follow the same path as saveBackgroundPath.
		 */
		private fun saveCompressedImage(activity: IMChatBackgroundSettingsActivity, context: Context, uri: Uri, account: String, targetId: String) {
			var result = false
			try {
				val targetDir = StorageUtils.getNamedDir(activity, "IM_Images") ?: throw IllegalStateException("IM_Images directory unavailable")
				if (!targetDir.exists()) targetDir.mkdirs()
				val outputStream = ImageCompressor.Builder(context).setTargetDir(targetDir.absolutePath).setFilename("Compressed_").enableCompress(true).build()
				val imageFile = outputStream.compress(uri)
				val dao = AppDatabase.getInstance(activity.applicationContext).getConversationBgDao()
				val model = dao.find(account, targetId)?.apply {
					bgPath = imageFile.absolutePath
				} ?: IMConversationBg(account, targetId, imageFile.absolutePath)
				dao.insert(model)
				result = true
			} catch (e: Exception) {
				e.printStackTrace()
			}
			Schedulers.mainExecutor.execute {
				showCompressedResultDialog(activity, result)
			}
		}

		private fun showCompressedResultDialog(activity: IMChatBackgroundSettingsActivity, result: Boolean) {
			activity.dismissLoading()
			activity.showSimpleDialogTips(
				-1,
				if (result) R.string.text_success else R.string.text_error,
				0,
				object : ZenvafenStyleDialog.DialogCallback() {
					override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
						super.onCloseClick(dialog)
						if (!getNeedReturnResult(activity) || !result) return
						activity.startActivityWith(IMChatActivity::class.java) {
							putExtra(getExtraIsBackgroundSetting(), true)
							flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
						}
						activity.finish()
					}
				}
			)
		}

		/**
		 * Both extras are read back in this activity: the conversation id at save time and the
		 * flag in loadViewAndDataAfterOnCreate.
		 */
		fun startSetChatBackground(activity: Activity, sessionCloudId: String) {
			// Only callers from the chat screens expect to be returned to the chat afterwards
			val result = activity is IMChatActivity || activity is IMChatSettingsActivity
			activity.startActivityWith(IMChatBackgroundSettingsActivity::class.java) {
				putExtra("Key_ConversationId", sessionCloudId)
				putExtra("NeedReturnIMChatBackgroundSetResult", result)
			}
		}
	}

	override fun setupToolbar() {
		super.setupToolbar()
		titleView?.setText(R.string.title_activity_chat_background)
	}

	override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
		user = AppConfig.getCurrentUser()
		if (user == null) {
			finish()
			return
		}

		needReturnResult = intent.getBooleanExtra("NeedReturnIMChatBackgroundSetResult", false)

		setContentView(R.layout.activity_im_chat_background_settings)
		setupToolbar()
		mRecyclerView.layoutManager = GridLayoutManager(this, 2)

		val activity = this
		// Each item is a key of backgroundIcons, and its drawable is looked up by that key in
		// convertItem.
		val adapter = object : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.layout_im_conversation_background_item) {
			override fun convert(holder: BaseViewHolder, item: Int) {
				convertItem(holder, item)
			}

			protected fun convertItem(helper: BaseViewHolder, item: Int) {
				ifAllNotNull(arrayOf(helper, item)) {
					// Split the horizontal gap between the two grid columns
					val paddingTop = helper.itemView.paddingTop
					// The top padding also serves as the gap between the two columns. With
					// paddingTop 16, position 0 gets a right padding of 8 and position 1 gets a
					// left padding of 8, so the columns end up 16 apart.
					helper.itemView.setPaddingCompat(
						if (helper.adapterPosition % 2 == 1) paddingTop / 2 else 0,
						paddingTop,
						if (helper.adapterPosition % 2 == 0) paddingTop / 2 else 0,
						0
					)
					val view = helper.getView<SuperTextView>(R.id.mIcon)
					view.strokeWidth = if (backgroundIcons[item] == R.drawable.ic_im_conversation_background_9) 2F else 0F
					view.strokeColor = if (backgroundIcons[item] == R.drawable.ic_im_conversation_background_9) 0xFFCBD0D1.toInt() else ColorValues.transparent
					GlideProvider.withView(view)
						.load(backgroundIcons[item]!!)
						.into(object : CustomViewTarget<SuperTextView, Drawable>(view) {
							override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
								view.setDrawable(resource)
							}

							override fun onLoadFailed(errorDrawable: Drawable?) {}
							override fun onResourceCleared(placeholder: Drawable?) {}
						})
				}
			}

			override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder =
				super.onCreateDefViewHolder(parent, viewType).also {
					// Computed only for the first holder and then reused, since every cell shares
					// the same width.
					if (activity.itemHeight == 0) {
						val width = activity.resources.displayMetrics.widthPixels
						val margin = (activity.mRecyclerView.layoutParams as ViewGroup.MarginLayoutParams).run {
							leftMargin + rightMargin
						}
						// Half the usable width, scaled to the 1371:2437 preview aspect ratio
						activity.itemHeight = (width - margin - it.itemView.paddingTop) / 2 * 2437 / 1371
					}
					it.getView<SuperTextView>(R.id.mIcon).layoutParams.apply {
						height = activity.itemHeight
					}
				}
		}
		mRecyclerView.adapter = adapter
		// The grid shows the keys in the map's insertion order, 0 to 9.
		adapter.setList(backgroundIcons.keys.toList())

		adapter.setOnItemClickListener { quickAdapter, view, position -> onBackgroundItemClick(activity, quickAdapter, view, position) }

		fun_choose_from_photos.setOnClickListener { onChoosePhotosClick(activity, it) }
	}

	@SuppressLint("MissingSuperCall")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// A cancelled picker returns no data, so nothing is saved and no progress bar is shown.
		if (data == null) return
		if (requestCode == pickImageRequestCode) {
			// Only the first selected item is used. From Android Q on, the first entry of the
			// second list becomes the URI, and below Q the resolved file is wrapped with
			// Uri.fromFile.
			val list = Matisse.obtainPathResult(data)
			val path = FileResolver.toFile(list[0])
			val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				Matisse.obtainResult(data)[0]
			} else {
				Uri.fromFile(path)
			}
			val context = applicationContext
			// The context, login name and conversation id are captured here on the main thread,
			// and only the compression and database work runs on the IO executor.
			val loginName = user!!.LoginName
			val sessionCloudId = intent.getStringExtra("Key_ConversationId") ?: ""
			showDefaultProgressBar()
			val activity = this
			Schedulers.ioExecutor.execute {
				saveCompressedImage(activity, context, uri, loginName, sessionCloudId)
			}
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		handlePermissionResult(requestCode, grantResults)
	}

	/**
	 * Limits picking to JPEG, PNG, BMP and WEBP and starts it with pickImageRequestCode, which is
	 * the code onActivityResult checks before saving.
	 */
	fun openImagePicker() {
		Matisse.from(this)
			.choose(EnumSet.of(
				MimeType.JPEG,
				MimeType.PNG,
				MimeType.BMP,
				MimeType.WEBP
			))
			.countable(false)
			.spanCount(3)
			.theme(R.style.Matisse_BasicTheme)
			.maxSelectable(1)
			.thumbnailScale(.85f)
			.crop(false)
			.showSingleMediaType(true)
			.showPreview(true)
			.autoHideToolbarOnSingleTap(true)
			.imageEngine(GlideImageLoader())
			.forResult(pickImageRequestCode, getString(R.string.matisse_theme_accent_color))
	}
}
