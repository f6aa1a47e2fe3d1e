/*
 * Lets the user pick one other bound watch and one of three sync types, then starts
 * SyncDataHandleActivity to sync it with the watch passed in as the excluded device. The candidate
 * list is first filled from the cached DeviceBindList and then replaced by a server response. Both
 * passes keep only binds whose permissions report hasAll, and both record the excluded bind in
 * bindDevice. The device list and SyncTypeAdapter share selectedSerial, syncType and bindDevice,
 * and updateDoneButton enables the done button only when all three are set. Pressing done checks
 * compatibility, looks up a backup snapshot for types 0 and 1, may ask whether to use it, and
 * launches the sync screen; type 0 shows an extra warning dialog first.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.transition.Transition
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UiValues.ColorValues
import com.jalvifen.zenvafen3.config.UiValues.DimenValues
import com.jalvifen.zenvafen3.config.loadUrl
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.entity.WatchBackupSnapshot
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setTipText
import com.jalvifen.zenvafen3.utils.getChildNickName
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton
import kotlinx.android.synthetic.main.sync_data_list.*
import java.io.File

/**
 * 描述:手表数据同步，选择同步的手表和同步类型
 */
class SyncDataActivity : BaseActivity()
{
	/**
	 * Cleared on every successful device list load so that SyncTypeObserver recomputes the
	 * highlighted device name after bindDevice has been refreshed; the observer sets it back to
	 * true.
	 */
	internal var dataLoaded = false

	/**
	 * The bind whose serial equals excludeDevSerial. It is kept out of the selectable list and
	 * passed to the sync screen as the other device. It stays null until either the cached or the
	 * fetched list contains that serial.
	 */
	internal var bindDevice: Device_Bind? = null

	/**
	 * Read from the launching intent under excludeDevKey, defaulting to an empty string.
	 */
	private var excludeDevSerial = ""
	/**
	 * Serial of the single selected list entry, or empty when nothing is selected; row binding
	 * colours the matching row and the done button requires it.
	 */
	private var selectedSerial = ""
	/**
	 * Index of the chosen row in the sync type list (0 to 2), or -1 for none; SyncTypeAdapter
	 * toggles it and the done handler branches on it.
	 */
	internal var syncType = -1

	//备份快照信息缓存,新增空数据的Key就是没有备份数据
	private val snapshotCache = mutableMapOf<String, WatchBackupSnapshot>()

	//适配器
	private val devAdapter = object : BaseQuickAdapter<Device_Bind, BaseViewHolder>(R.layout.adapter_dev_list_1)
	{
		override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
			return super.onCreateDefViewHolder(parent, viewType)
		}

		// Binds one watch row. A click on the lost-watch tip opens MissingWatchActivity. The name
		// comes from the child nickname or serial unless the bind's Device_extend entry holds
		// ChildInfo JSON, and the avatar is downloaded only when that JSON supplies an image path.
		override fun convert(helper: BaseViewHolder, item: Device_Bind)
		{
			val activity = this@SyncDataActivity
			helper.getView<TextView>(R.id.txt_lost_watch_tips).setOnClickListener {
				// Ignores repeated taps within 1000 ms.
				if (it.releaseLock(1000)) return@setOnClickListener
				handleMissingWatch(item)
			}
			//设备图片
			val ivDevImg = helper.getView<SuperTextView>(R.id.IMG_DevImg)
			var imgUrl = ""
			var deviceName: String? = item.Dev?.getChildNickName() ?: item.Serialnumber
			item.Dev_extend?.apply {
				Device_extend.findDevice_extend(this, item.Serialnumber, Constant.DeviceExtendKey)?.apply {
                    try
                    {
                        // A JSON parse failure is only logged and leaves the earlier name and an
                        // empty image path; a successful parse replaces the name even when
                        // ChildInfo's name is null.
                        val childInfo = Gson().fromJson(Conntext, ChildInfo::class.java)
						imgUrl = childInfo?.imgUrl ?: ""
						deviceName = childInfo?.name
                    }
					catch (ex: Exception)
					{
						ex.printStackTrace()
					}
				}
			}
            // Rows matching selectedSerial use the selected colour for both name and IMEI, so a
            // selection change only needs notifyItemChanged on the affected rows.
            val toolbarLeftButtonColor = if(activity.selectedSerial == item.Serialnumber) ColorValues.selected else ColorValues.normal
            val tvDeviceName = helper.getView<TextView>(R.id.txt_deviceName)
            tvDeviceName.text = deviceName
            val tvImei = helper.getView<TextView>(R.id.textIMEI)
            tvImei.text = "IMEI: " + item.IMEI
            tvDeviceName.setTextColor(toolbarLeftButtonColor)
            tvImei.setTextColor(toolbarLeftButtonColor)
			// Layout width of the avatar view, used below as both the decode width and height.
			var width = ivDevImg.layoutParams.width
			val mIcon_progress = helper.getView<View>(R.id.loadAnimView)
			if (imgUrl.isNotEmpty())
			{
				val url = Constant.DownloadFile_Base_URL + imgUrl
				// Stops before starting any animation or download once the activity is gone.
				if (InnerClassHelper.isActivityDestroyed(activity)) return
				//防止重复加载
				if (ivDevImg.getTag(R.id.savetag) == imgUrl) return
				val savedAnim = mIcon_progress.getTag()
				// The spinner animation is created once per view and stored in its tag, so
				// rebinding reuses it: a full 0 to 359 degree turn about its centre every 2000 ms,
				// repeating forever at constant speed.
				val rotateLoadingAnim: RotateAnimation = savedAnim as? RotateAnimation ?: RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
					this@apply.duration = 2000
					this@apply.repeatCount = Animation.INFINITE
					this@apply.repeatMode = Animation.RESTART
					this@apply.interpolator = LinearInterpolator()
                    mIcon_progress.setTag(this@apply)
				}
                mIcon_progress.visibility = View.VISIBLE
                mIcon_progress.startAnimation(rotateLoadingAnim)
				// Glide only downloads the file without decoding it, and CachedFileTarget receives
				// the resulting File for the full URL.
				val glideBuilder = GlideProvider.with(context).downloadOnly().placeholder(R.drawable.head_child_default)
				glideBuilder.loadUrl(url).into(object : CachedFileTarget(url)
				{
                    override fun onLoadFailed(errorDrawable: Drawable?)
                    {
                        super.onLoadFailed(errorDrawable)
                        // On failure only the spinner is stopped and hidden; the avatar view is
                        // not changed here.
                        if (InnerClassHelper.isActivityDestroyed(activity)) return
                        mIcon_progress?.post()
                        {
                            mIcon_progress.clearAnimation()
                            mIcon_progress.visibility = View.GONE
                        }
                    }

					override fun onResourceReady(resource: File, transition: Transition<in File>?)
					{
						if (InnerClassHelper.isActivityDestroyed(activity)) return
						if (getItemOrNull(helper.adapterPosition)?.Serialnumber != item.Serialnumber) return
						mIcon_progress.visibility = View.GONE
						mIcon_progress.clearAnimation()
						// The URL is recorded before the checks below, so an empty or non-image
						// file still counts as loaded and is not fetched again on rebind.
						ivDevImg.setTag(R.id.savetag, imgUrl)
						if (resource.length() > 0)
						{
							//下载的文件不是图片时不设置
							if (BitmapUtils.getImageType(resource.absolutePath) != "Unknown")
							{
								// Requests a width-by-width RGB_565 bitmap, so a 120 px wide view
								// asks for 120 x 120.
								ivDevImg.setDrawable(BitmapDrawable(activity.resources, BitmapUtils.decodeBitmap(resource.absolutePath, width, width, Bitmap.Config.RGB_565)))
							}
						}
					}
				})
			}
			else
			{
				// No image path: show the default head and stop any spinner left over from a
				// recycled row.
				ivDevImg.setDrawable(ContextCompat.getDrawable(context, R.drawable.head_child_default))
				ivDevImg.setTag(R.id.savetag, null)
				mIcon_progress.clearAnimation()
				mIcon_progress.visibility = View.GONE
			}
		}
	}

	override fun setupToolbar() {
		super.setupToolbar()
		titleView?.setText(R.string.syncdata_Title)
	}

	//进行页面的加载和数据加载
	override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?)
	{
		// Both extras are optional. No excluded serial gives an empty string, and no sync type
		// gives -1, which keeps the done button disabled until a type is tapped.
		excludeDevSerial = (if (intent.extras != null) intent.extras!!.getString(excludeDevKey, "") else "") as String
		syncType = intent.getIntExtra(syncTypeKey, -1)
		// 加载布局
		setContentView(R.layout.sync_data_list)
		//工具栏
		setupToolbar()
		rv_dev_list.layoutManager = LinearLayoutManager(this)
		// Item animations are off, so notifyItemChanged swaps row colours without a crossfade.
		rv_dev_list.itemAnimator = null
		// Vertical divider drawn in the normal colour at the configured divider height.
		rv_dev_list.addItemDecoration(DividerItemDecoration(this, 1).apply {
			setDrawable(GradientDrawable().apply {
				setColor(ColorValues.normal)
				setSize(-1, DimenValues.dividerHeight)
			})
		})
		//设置适配
		rv_dev_list.adapter = devAdapter
		// Keeps line_divider visible only while the device list is empty, re-evaluated on every
		// change, insert, move or range update.
		devAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver()
		{
			override fun onChanged()
			{
				line_divider.visibility = if(devAdapter.itemCount == 0) View.VISIBLE else View.GONE
			}
			override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?)
			{
				onChanged()
			}
			override fun onItemRangeInserted(positionStart: Int, itemCount: Int)
			{
				onChanged()
			}
			override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int)
			{
				onChanged()
			}
			override fun onItemRangeChanged(positionStart: Int, itemCount: Int)
			{
				onChanged()
			}
		})
		//获取手表集合
		AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.let { bindDevices ->
			devAdapter.setList(bindDevices.filter { devBind ->
				if(devBind.Serialnumber == excludeDevSerial)
				{
					bindDevice = devBind
				}
				// Only binds whose permissions report hasAll are offered; a null permissions
				// object counts as not allowed.
				val isSync2AccountAuth = devBind.permissions?.run{ hasAll }
				isSync2AccountAuth == true && devBind.Serialnumber != excludeDevSerial
			})
		}
		//点击监听事件
        devAdapter.setOnItemClickListener { adapter, view, position ->
			val tmpSerial: String? = devAdapter.getItemOrNull(position)?.Serialnumber
			//取消选择之前选择的View
			val lastSelectedPosition = if (selectedSerial.isNotEmpty()) devAdapter.data.indexOfFirst { it.Serialnumber == selectedSerial } else -1
			//单选，再次点击取消选择
			selectedSerial = if (selectedSerial == tmpSerial) "" else tmpSerial ?: ""
			//取消选择之前选择的View
			if (lastSelectedPosition != -1)
			{
				devAdapter.notifyItemChanged(lastSelectedPosition)
			}
			devAdapter.notifyItemChanged(position)
			updateDoneButton()
		}
		//设置同步类型列表
		var typeItems = arrayListOf(
			arrayOf(getString(R.string.syncdata_selectSyncType_1), getString(R.string.syncdata_selectSyncType_1_Tips)) ,
			arrayOf(getString(R.string.syncdata_selectSyncType_2), getString(R.string.syncdata_selectSyncType_2_Tips)) ,
			arrayOf(getString(R.string.syncdata_selectSyncType_3), getString(R.string.syncdata_selectSyncType_3_Tips))
		)
		// Row titles and tips follow the same order as syncType values 0, 1 and 2, and the % in
		// each tip is replaced by the device name.
		rv_sync_type_list.layoutManager = LinearLayoutManager(this)
		rv_sync_type_list.adapter = SyncTypeAdapter(typeItems, this)
		//加载设备列表数据
		loadDeviceList()
		//点击事件
		btn_done.setOnClickListener { view ->
			if(view.releaseLock(1000)) return@setOnClickListener
			//获取到要同步的设备
			val backupDevice = devAdapter.data.firstOrNull{ it.Serialnumber == selectedSerial }?.run {
				// Dev of the selected bind, or null when selectedSerial matches no entry after a
				// reload.
				this.Dev
			} ?: return@setOnClickListener
			//检查同步兼容性问题
			if(!checkSyncCompatibility(this@SyncDataActivity, backupDevice, bindDevice?.Dev))
			{
				return@setOnClickListener
			}

			//弹框任务
			val task: (snapshot: WatchBackupSnapshot?) -> Unit = { snapshot ->
				if(snapshot != null)
				{
					//有数据提示
					showSimpleTwoButtonsDialog(R.string.syncdata_warning_5, R.string.syncdata_warning_5_Tips, R.string.no, R.string.yes, object : ZenvafenStyleDialog.DialogCallback()
					{
						// Declining the existing backup goes on without a snapshot; type 0 still
						// goes through the warning in showSyncDialog, and other types launch
						// directly.
						override fun onLeftClick(dialog1: ZenvafenStyleDialog?)
						{
							super.onLeftClick(dialog1)
							if(syncType == 0)
							{
								showSyncDialog(backupDevice, null)
							}else{
								launchSyncHandle(backupDevice, null)
							}
						}
						// Accepting passes the snapshot on to the sync screen.
						override fun onRightClick(dialog1: ZenvafenStyleDialog?)
						{
							super.onRightClick(dialog1)
							if(syncType == 0)
							{
								showSyncDialog(backupDevice, snapshot)
							}else{
								launchSyncHandle(backupDevice, snapshot)
							}
						}
					})
				}else{
					// Without a snapshot, type 0 still shows its warning dialog; other types
					// launch with both flags false and no backup.
					if(syncType == 0)
					{
						showSyncDialog(backupDevice, null)
					}else{
						SyncDataHandleActivity.Launcher.launch(this@SyncDataActivity, backupDevice, bindDevice?.Dev, syncType, false, false, null)
					}
				}
			}
			//这些不需要网络查询快照
			if(syncType >= 2)
			{
				// Type 2 skips the snapshot lookup entirely, so it never asks about existing
				// backups.
				task.invoke(null)
			}else{
				// A cached entry, including the empty placeholder stored when the server had no
				// backups, avoids a second request for the same serial.
				val cachedSnapshot = snapshotCache[selectedSerial]
				if (cachedSnapshot == null)
				{
					//获取快照
					fetchBackupSnapshots(selectedSerial) { isSuccess ->
						if (isSuccess)
						{
							// fetchBackupSnapshots has just filled the cache for this serial; a
							// snapshot without a serialnumber is treated as no backup.
							val fetchedSnapshot = snapshotCache[selectedSerial]
							//判断是否是空快照
							task.invoke(if (!fetchedSnapshot?.Serialnumber.isNullOrEmpty()) fetchedSnapshot else null)
						}else{
							// A failed lookup is treated like no backup, so the sync can still
							// proceed.
							task.invoke(null)
						}
					}
				}else{
					//判断是否是空快照
					task.invoke(if (!cachedSnapshot.Serialnumber.isNullOrEmpty()) cachedSnapshot else null)
				}
			}
		}
	}

	/**
	 * Requests the bind list for the logged-in user, limited to the supported device type ids; the
	 * JSON body is built by string concatenation from LoginName and the type id string.
	 */
	private fun loadDeviceList()
	{
		showProgressBar()
		RequestSender.send(ZenvafenApi.getBindDevicesByLoginName.api.request("{\"LoginName\":\"" + AppConfig.getCurrentUser().LoginName + "\",\"deviceTypeids\":[" + AppConfig.SupportDeviceType.getAllSupportDeviceTypeStr() + "]}") ,
		createActivityProxy(object : ZenvafenApi.ResultCallback<List<Device_Bind>>()
			{
				override fun onResult(call: ApiCall, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?)
				{
					dismissLoading()
					// An invalid response stops here after the loading indicator is dismissed,
					// leaving the cached list on screen.
					if (!isValidResponse(response)) return
					// Reset before setList so that the notifyDataSetChanged below makes
					// SyncTypeObserver read the bindDevice found in this response.
					dataLoaded = false
					// The fresh list replaces the cached copy that the next launch shows first.
					AppConfig.put(AppConfig.ConfigKey.deviceBinds, response?.data)
					val findDevice = AppConfig.getCurrentDeviceBind()
					//记录当前选中设备在新列表中的数据
					var SyncAuthority_Device: Device_Bind? = null
					// Same filter as for the cached list. While walking every entry it also
					// refreshes each device's update time, finds the entry matching the current
					// device bind and records bindDevice.
					devAdapter.setList(response?.data?.filter { devBind ->
						//刷新设备数据
						devBind.Dev?.refreshUpdateTime()
						if (devBind.Serialnumber == findDevice?.Serialnumber)
						{
							SyncAuthority_Device = devBind
						}

						if(devBind.Serialnumber == excludeDevSerial)
						{
							bindDevice = devBind
						}

						val isSync2AccountAuth = devBind.permissions?.run{ hasAll }
						isSync2AccountAuth == true && devBind.Serialnumber != excludeDevSerial
					})

					// Rebinding the sync type rows triggers SyncTypeObserver, which sets the
					// highlighted device name from bindDevice.
					rv_sync_type_list?.adapter?.notifyDataSetChanged()
					//保存当前设备
					SyncAuthority_Device?.run {
						// Stores the fresh copy of the current device bind.
						AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, this)
						DeviceBindUsers.findByImei(Serialnumber)?.bindUsers?.run {
							// The cached bind users for this serial are invalidated when this bind
							// is neither main nor enabled, or when the non-empty user list lacks
							// LoginName.
							val needUpdate =
								if (!IsMain && !IsEnable) true
								else isNotEmpty() && !contains(LoginName)
							if (needUpdate)
							{
								DeviceBindUsers.removeByImei(Serialnumber)
							}
						}

					}
				}
				override fun onFailure(call: ApiCall, t: Throwable?)
				{
					super.onFailure(call, t)
					Schedulers.main.execute{
						dismissLoading()
						// The retry prompt appears only when nothing usable is on screen, meaning
						// an empty list or no bindDevice. Cancel closes the activity and retry
						// calls loadDeviceList again.
						if (devAdapter.itemCount == 0 || bindDevice == null)
						{
							showSimpleTwoButtonsDialog(R.string.syncdata_reqDevErrorTitle, R.string.syncdata_reqDevErrorTips, R.string.cancel, R.string.retry, object : ZenvafenStyleDialog.DialogCallback()
							{
								override fun onLeftClick(dialog: ZenvafenStyleDialog?)
								{
									super.onLeftClick(dialog)
									finish()
								}

								override fun onRightClick(dialog: ZenvafenStyleDialog?)
								{
									super.onRightClick(dialog)
									//重新加载数据
									loadDeviceList()
								}
							})
						}
					}
				}
			})
		)
	}

	/**
	 * Fetches the backups for one serial, stores one snapshot in snapshotCache and reports success
	 * through callback; an invalid response is routed to onError, so the caller receives false.
	 */
	private fun fetchBackupSnapshots(serial: String, callback: ((Boolean) -> Unit)?)
	{
		showProgressBar()
		//请求到数据
		RequestSender.send(ZenvafenApi.getAndroidDeviceSnapshotReq.api.request("{\"SerialNumber\":\"" + serial + "\"}") ,
			createActivityProxy(object : ZenvafenApi.ResultCallback<List<WatchBackupSnapshot>>()
			{
				override fun onResult(call: ApiCall, response: ZenvafenApi.ApiResponse<List<WatchBackupSnapshot>>?)
				{
					if(!isValidResponse(response))
					{
						return onError(call, null)
					}
					val backups = response!!.data
					if(backups.isNotEmpty())
					{
						// With one backup it is used as is. With several, the first wins if it is
						// newer than the second; otherwise the last is taken. For example, times
						// [5, 9, 7] give backups[2], and [9, 5, 7] give backups[0].
						snapshotCache[serial] = if(backups.size == 1) backups[0] else
						{
							//比较创建时间
							if (backups[0].CreateTime!!.time > backups[1].CreateTime!!.time) backups[0] else backups[backups.size - 1]
						}
					}else{
						// An empty WatchBackupSnapshot marks the serial as having no backup, so
						// later presses skip the request.
						snapshotCache[serial] = WatchBackupSnapshot()
					}
					dismissLoading()
					callback?.invoke(true)
				}
				override fun onError(call: ApiCall, t: Throwable?)
				{
					super.onError(call, t)
					// Dismissing the indicator and the false callback both run through
					// Schedulers.main.
					Schedulers.main.execute{
						dismissLoading()
						callback?.invoke(false)
					}
				}
			})
		)
	}

	/**
	 * Enabling requires a selected watch, a chosen sync type and a known bindDevice. The button is
	 * touched only when its state flips, so the transition background is applied once per enable
	 * rather than on every call.
	 */
	internal fun updateDoneButton()
	{
		val doneButton: Button? = btn_done
		if(selectedSerial.isNotEmpty() && syncType != -1 && bindDevice != null)
		{
			if(doneButton?.isEnabled == false)
			{
				doneButton.isEnabled = true
				doneButton.createStateDrawableFromRes(R.drawable.transition_ok_1, R.drawable.transition_ok_2)
			}
		}else{
			if(doneButton?.isEnabled == true)
			{
				doneButton.isEnabled = false
				doneButton.setBackgroundResource(R.drawable.bg_button_disable)
			}
		}
	}

	/**
	 * Type 0 warning dialog with cancel, quit and confirm buttons. Confirm starts the sync. Quit
	 * asks again: no reopens this dialog, and yes starts the sync with shouldCheckFeatureSupport
	 * set to true.
	 */
	private fun showSyncDialog(device: Device, snapshot: WatchBackupSnapshot?)
	{
		ZenvafenStyleDialog.Helper.createDialogWithText(this, getString(R.string.syncdata_warning_2), getString(R.string.syncdata_warning_2_Tips)).apply {
			this.setButtonTexts(R.string.cancel, R.string.quit, R.string.sure)
			this.setButtonLayout(-1)
			//退出按钮变化状态
			this.getButtons()[1].let {
				if(it is StatedButton)
				{
					it.setMode(2)
					it.setLayerDownDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.bg_warning_quitbutton))
					it.setLayerUpDrawable(ContextCompat.getDrawable(thisActivity, R.drawable.bg_warning_quitbutton_warning))
					it.refreshState()
				}
			}
			this.setButtonsTopMargin(ZenvafenStyleDialog.Helper.buttonsTopMargin())
			//设置监听
			this.setListener(object : ZenvafenStyleDialog.DialogCallback()
			{
				override fun onCenterClick(dialog: ZenvafenStyleDialog?)
				{
					super.onCenterClick(dialog)
					showSimpleTwoButtonsDialog(R.string.quit, R.string.syncdata_warning_1_QuitTips, R.string.no, R.string.yes, object : ZenvafenStyleDialog.DialogCallback()
					{
						override fun onLeftClick(dialog1: ZenvafenStyleDialog?)
						{
							super.onLeftClick(dialog1)
							showSyncDialog(device, snapshot)
						}
						override fun onRightClick(dialog1: ZenvafenStyleDialog?)
						{
							super.onRightClick(dialog1)
							launchSyncHandle(device, snapshot, true)
						}
					})
				}
				override fun onRightClick(dialog: ZenvafenStyleDialog?)
				{
					super.onRightClick(dialog)
					launchSyncHandle(device, snapshot)
				}
			})
		}.showWithTag()
	}

	//跳转同步界面
	private fun launchSyncHandle(primary: Device, backup: WatchBackupSnapshot?, shouldCheckFeatureSupport: Boolean = false) {
		// The selected watch is the primary device and bindDevice's Dev the other; the sixth
		// argument is false in every launch from this screen.
		SyncDataHandleActivity.Launcher.launch(this@SyncDataActivity, primary, bindDevice?.Dev, syncType, shouldCheckFeatureSupport, false, backup)
	}

	/**
	 * Forwards the pairing flag and excluded serial only when this screen was opened from pairing,
	 * and passes the bind as a Parcelable.
	 */
	private fun handleMissingWatch(missingWatch: Device_Bind)
	{
        startActivityWith(MissingWatchActivity::class.java){ val intent = this
			if((this@SyncDataActivity.intent).getBooleanExtra(fromPairDevKey, false))
			{
				intent.putExtra(fromPairDevKey, true)
				intent.putExtra(excludeDevKey, excludeDevSerial)
			}
			//保存丢失的手表
			intent.putExtra("Key_MissingWatch", missingWatch as Parcelable)
		}
	}

	/**
	 * A caller that came from pairing gets RESULT_OK whether or not a sync was started.
	 */
	override fun onBackPressed()
	{
		//来自配对时返回结果
		if(this@SyncDataActivity.intent.getBooleanExtra(fromPairDevKey, false))
		{
			setResult(RESULT_OK)
		}
		super.onBackPressed()
	}

	/**
	 * The toolbar back button shares the back-key path, including the pairing result.
	 */
	override fun onToolbarLeftButtonClick(v: View)
	{
		onBackPressed()
	}

	companion object {
		const val excludeDevKey = "Key_ExcludeDev"
		val syncTypeKey = "Key_SelectedSyncType"
		//是否来自配对,是的话返回时需要 setResult(RESULT_OK)
		val fromPairDevKey = "Key_IsFromPairDev"

		//检测设备同步兼容性
		fun checkSyncCompatibility(activity: BaseActivity, backupDevice: Device, mainDevice: Device?): Boolean
		{
			// Returns true when no check produced a message. Checks run in order and a later
			// message overwrites an earlier one. The version checks run only if the type check
			// passed, and a missing tosVersion parses as 0, which always fails.
			var errorMessage = ""
			//检查设备类型是否支持互相同步
			mainDevice?.run {
				if (!AppConfig.SupportDeviceType.isSupportSyncBetween(backupDevice.DeviceTypeID, mainDevice.DeviceTypeID))
				{
					errorMessage = activity.getString(R.string.syncdata_UnsupportedFormat, mainDevice.getChildNickName(), backupDevice.getChildNickName())
				}
			}
			if (errorMessage.isEmpty())
			{
				backupDevice.SHX520Device_Config.apply {
					// Groups are compared in order, so a backup watch on 4.1.9 is rejected.
					if (isVersionBelow(this?.TosVersion ?: "", "4.2.0"))
					{
						errorMessage = activity.getString(R.string.syncdata_notSupSyncData, backupDevice.getChildNickName())
					}
				}
				mainDevice?.run { 
					SHX520Device_Config.apply {
						// Requires 4.1.2 or later; this check reads tosVersion from
						// SHX520Device_Config as referenced here.
						if (isVersionBelow(this?.TosVersion ?: "", "4.1.2"))
						{
							errorMessage = activity.getString(R.string.syncdata_notSupSyncData, mainDevice.getChildNickName())
						}
					}
				}
			}
			if(errorMessage.isNotEmpty())
			{
				// Shows the single resulting message in a tips dialog.
				activity.showTipsDialog(-1, -1).getMessageView().setTipText(errorMessage)
			}
			return errorMessage.isEmpty()
		}

		//逐组比较版本号,各组按数值比较
		fun isVersionBelow(version: String, required: String): Boolean
		{
			val have = Regex("[0-9]+").findAll(version).map { it.value.toInt() }.toList()
			val need = Regex("[0-9]+").findAll(required).map { it.value.toInt() }.toList()
			for (i in 0 until maxOf(have.size, need.size))
			{
				val a = have.getOrElse(i) { 0 }
				val b = need.getOrElse(i) { 0 }
				if (a != b) return a < b
			}
			return false
		}

		//解析版本号,把版本号转为整数
		fun parseVersionCode(tosVersion: String): Int {
			// Digit groups are weighted 1000000, 100000, 10000 and so on, so '4.2.0' gives
			// 4×1000000 + 2×100000 + 0×10000 = 4,200,000. A group is added when a non-digit ends
			// it or at the last character. A group above 9 spills into the previous place, so
			// '4.10.0' gives 5,000,000. An empty string gives 0.
			var number = 0
			var divisor = 1
			var versionCodeStr = ""
			var lastNumberIndex = -1
			val maxCount = tosVersion.length - 1
			//遍历tosVersion
			tosVersion.forEachIndexed { index, c ->
				if (c in '0'..'9') {
					if(index <= lastNumberIndex || index > maxCount) return@forEachIndexed
					lastNumberIndex = index
					versionCodeStr += c
					//最后一组,开始计算
					if(index == maxCount){
						number += (1000000 / divisor) * Integer.parseInt(versionCodeStr)
						divisor *= 10
					}
				}else {
					if (versionCodeStr.isNotEmpty()) {
						//将字符串versionCodeStr转换为int
						number += (1000000 / divisor) * Integer.parseInt(versionCodeStr)
						divisor *= 10
					}
					versionCodeStr = ""
					lastNumberIndex = -1
				}
			}
			return number
		}
	}
}
