/*
 * Shows and edits two friend-related function switches for one bound device, chosen by serial
 * number, and lists that device's friends. Setup finds the device, builds switch state from the
 * cached config or from defaults, draws the fragment, then refreshes the state from the server and
 * loads the friend list. A toggle first runs a permission check and can show a confirmation
 * dialog; it then posts the whole switch set and rolls the item back if the post fails. One shared
 * switchData object is changed in place by every step, and the changed flag tells onDestroy
 * whether to hand it to SettingsActivity.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.sendPostSync
import com.google.gson.JsonObject
import com.kyleduo.switchbutton.SwitchButton
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.Friend
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchData
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchItem
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.ui.fragments.AddFriendControlFragment
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class AddFriendControlActivity : BaseActivity() {


    /**
     * Filled from the "CurDev" extra, and the activity closes at once when it is empty. Friend
     * user ids are built from it as "D_" plus this value, so "123" becomes "D_123".
     */
    private var serialNumber = ""


    /**
     * Set only after a bound device with a matching serial and isMain is found. Because it is
     * lateinit, reading it after one of the early finish() returns would throw.
     */
    private lateinit var curDevice: Device_Bind
    private lateinit var fragment: AddFriendControlFragment

    /**
     * Becomes true after a successful server refresh or save. onDestroy pushes switchData to
     * SettingsActivity only when this is set and the serial still matches the current device.
     */
    private var changed = false
    /**
     * Non-null once setup has passed the device checks. mergeDefaultItems and onFunctionToggled
     * assert it with !!.
     */
    private var switchData: DeviceFunctionSwitchData? = null


    companion object
    {

        fun start(activity:Activity,curDev:String)
        {
            // The serial travels under the "CurDev" key that loadViewAndDataAfterOnCreate reads
            // back.
            activity.startActivityWith(AddFriendControlActivity::class.java){
                putExtra("CurDev",curDev)
            }
        }

    }


    override fun setupToolbar() {
        super.setupToolbar()

        getTitleView()?.setText(R.string.friend_control)

    }








    /**
     * Must set content and the fragment before the switch setters and the network calls run,
     * because the fragment field is lateinit.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {

        serialNumber = intent?.extras?.getString("CurDev","")?:""
        if(serialNumber.isEmpty())
        {
            finish()
            return
        }

        //get current device info
        val device = AppConfig.getCurrentDeviceBind()?.takeIf {
            // The current bind is tried first. If its serial differs, the first stored deviceBinds
            // entry with this serial is used instead.
            it.Serialnumber==serialNumber
        }?:AppConfig.getList(AppConfig.ConfigKey.deviceBinds,Device_Bind::class.java)?.firstOrNull {
            it.Serialnumber==serialNumber
        }

        // Unknown devices and binds that are not main both close the screen before any layout is
        // set.
        if(device==null||!device.isMain)
        {
            finish()
            return
        }
        curDevice = device


        setContentView(R.layout.activity_add_friend_control)

        setupToolbar()

        val fm = supportFragmentManager
        fragment  = AddFriendControlFragment()
        // The fragment is created here so the setFriendsChecked and setAddFriendsChecked calls
        // below have a target.
        fm.beginTransaction().replace(R.id.fragmentContainer,fragment).commitSafely(fm)


        //get current switch state
        val switchDataTemp = AppConfig.get(AppConfig.ConfigKey.currentDeviceFunctionSwitchData,
            DeviceFunctionSwitchData::class.java)
        // The cached entry holds the data of one device only, so it is reused only when its _id
        // equals this device's serial.
        if(switchDataTemp!=null&& switchDataTemp._id==device.Serialnumber)
        {
            switchData = switchDataTemp
        }
        // When no cache matches, defaults are built for this serial. When cached data exists,
        // merging guarantees every default key is present, which onFunctionToggled relies on when
        // it asserts the item with !!.
        if(switchData==null)
        {
            switchData = DeviceFunctionSwitchData.CREATOR.createDefault(curDevice.Serialnumber)
        }else
        {
            //add the default items that are missing from the local data
            mergeDefaultItems()
        }

        //init switch button state
        val addFriendsState =  switchData?.Items?.firstOrNull {
            it.Function_Name == "Key_AddFriends"
        }?.IsEnable?:false
        // A missing key or a null isEnable counts as off.
        fragment.setFriendsChecked(addFriendsState)


        val parentManageChildAddFriendsState = switchData?.Items?.firstOrNull {
            it.Function_Name ==
                    "Key_ParentManageChildAddFriends"}?.IsEnable?:false
        fragment.setAddFriendsChecked(parentManageChildAddFriendsState)


        // The body is a JSON object whose only field, _id, is the serial. The callback below
        // overwrites the locally built state.
        ZenvafenApi.getDeviceFunctionSwitch.api.request("{\"_id\":\"${curDevice.Serialnumber}\"}")
            .sendPostSync(object:ZenvafenApi.ResultCallback<DeviceFunctionSwitchData>(){
            override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<DeviceFunctionSwitchData>?) {
                if(isValidResponse(response))
                {
                    try
                    {
                        val responseData = response!!.data
                        // Null data falls back to defaults for this device. Non-null data first
                        // takes extra fields from the raw JSON element, then gets the missing
                        // default keys.
                        if(responseData!=null)
                        {
                            (response.element as? JsonObject)?.let {
                                responseData.fillExtraData(it)
                            }
                            switchData = responseData
                            mergeDefaultItems()
                        }else
                        {
                            switchData = DeviceFunctionSwitchData.CREATOR.createDefault(device.Serialnumber)
                        }

                        //check if want to operate current device
                        val currentDevice = AppConfig.getCurrentDeviceBind()
                        // The cache is written only for the current device, matching the _id check
                        // made when it is read.
                        if(serialNumber == currentDevice?.Serialnumber)
                        {
                            AppConfig.put(AppConfig.ConfigKey.currentDeviceFunctionSwitchData,switchData)
                        }
                        // Set even when defaults replaced the server data, so onDestroy still
                        // refreshes SettingsActivity.
                        changed = true

                        //init switch button state
                        val addFriendsState =  switchData?.Items?.firstOrNull {
                            it.Function_Name == "Key_AddFriends"
                        }?.IsEnable?:false
                        fragment.setFriendsChecked(addFriendsState)


                        val parentManageChildAddFriendsState = switchData?.Items?.firstOrNull {
                            it.Function_Name ==
                                    "Key_ParentManageChildAddFriends"}?.IsEnable?:false
                        fragment.setAddFriendsChecked(parentManageChildAddFriendsState)


                    }catch (e:Exception)
                    {
                        // On an exception, switchData and the switches keep whatever state they
                        // had reached.
                        e.printStackTrace()
                    }
               }
            }
        })




        // Called with its defaults, so the progress bar shows and no child id filter applies.
        loadFriendList()

        val curFriendUserId = "D_$serialNumber"
        //watch friend state
        TimSdk.removeFriendStateListener { (it.childUserId == curFriendUserId || it.friendUserId==curFriendUserId).also { mine ->
            if (mine) ThreadPools.getMainExecutor().execute { loadFriendList(curFriendUserId, false) } } }

    }

    override fun onDestroy() {
        TimSdk.removeFriendStateListener(null)
        // SettingsActivity gets the new data only for the device it currently shows.
        if(changed && serialNumber == AppConfig.getCurrentDeviceBind()?.Serialnumber)
        {
            SettingsActivity.get()?.let {
                it.setFunctionSwitchData(switchData!!)
                it.refreshFunctionAdapters(true, R.string.add_friends)
            }
        }
        SettingsActivity.get()?.updateUnHandleAddFriendsState()
        super.onDestroy()
    }

    /**
     * Appends each default item whose function_Name is absent from switchData. For example, if the
     * local items hold only Key_AddFriends, the Key_ParentManageChildAddFriends default is added,
     * while existing items keep their own isEnable.
     */
    private fun mergeDefaultItems(){
        val diff = arrayListOf<DeviceFunctionSwitchItem>()
        // Only the item list of this default object is used, so the id passed here does not
        // matter.
        val defaultData = DeviceFunctionSwitchData.CREATOR.createDefault("")
        defaultData.Items!!.forEach {
            val existsLocally = switchData!!.Items?.any { localItem ->
                localItem.Function_Name ==  it.Function_Name
            }?:false
            if(!existsLocally)
            {
                diff.add(it)
            }
        }

        if(diff.isNotEmpty())
        {
            // A null list is replaced by the diff list itself; otherwise the diff is appended in
            // place.
            switchData!!.Items.let {
                if(it==null)
                {
                    switchData!!.Items =diff
                }else
                {
                    it.addAll(diff)
                }
            }
        }
    }


    /**
     * checkChildUserId, when non-empty, limits the reload to this device: any id other than "D_"
     * plus the serial returns without a request.
     */
    fun loadFriendList(checkChildUserId:String = "",shouldDisplayLoading:Boolean = true)
    {
        if(shouldDisplayLoading)
        {
            showProgressBar()
        }
        val curFriendUserId = "D_$serialNumber"
        if(checkChildUserId.isNotEmpty() && checkChildUserId != curFriendUserId)
        {
            return
        }
        TimSdk.getChildFriends(
            curFriendUserId, createActivityProxy(this, object : RequestCallback<List<Friend>>() {


                // Only code 10000 is stored. The childFriendsState map is keyed by serial, and a
                // null or empty result removes this device's entry instead of storing an empty
                // list.
                override fun onResult(code: Int, result: List<Friend>?) {
                    super.onResult(code, result)
                    if (code == ResponseCode.Result_OK) {
                        AppConfig.ConfigKey.childFriendsState.let {
                            val map =
                                AppConfig.get(it, LinkedHashMap::class.java, LinkedHashMap<String, List<Friend>>()) as LinkedHashMap<String, List<Friend>>
                            if (result.isNullOrEmpty()) {
                                map.remove(serialNumber)
                            } else {
                                map[serialNumber] = result
                            }
                            AppConfig.put(it, map)
                        }
                    }
                }

                // The fragment always receives an ArrayList: the result itself if it already is
                // one, a new empty list for null or empty, otherwise a copy.
                override fun onResultOnUiThread(code: Int, result: List<Friend>?) {
                    dismissLoading()
                    if (code == ResponseCode.Result_OK) {
                        fragment.updateDeviceData(curDevice, when {
                            result is ArrayList -> result
                            result.isNullOrEmpty() -> arrayListOf<Friend>()
                            else -> arrayListOf<Friend>().apply {
                                addAll(result)
                            }
                        })
                    }
                }

            }))
    }



    /**
     * key picks the switch item. msgOn and msgOff are confirmation texts, where -1 skips the
     * dialog. A non-null extraMap replaces the item's extra data, and the old value is kept so a
     * failed save can restore it.
     */
    fun onFunctionToggled(list_item: CompoundButton?, key:String, isEnable:Boolean, msgOn:Int, msgOff:Int, extraMap:Map<String,Any?>? = null) {

        if(list_item!=null){
            // When tryLock returns true, the toggle is dropped with no other effect.
            if(list_item.tryLock()){
                return
            }
        }

        val switchView = list_item as? SwitchButton?
        val curItem = switchData!!.Items!!.firstOrNull {
            it.Function_Name == key
        }!!
        // Captured before extraMap overwrites it, for the rollback paths below.
        val lastExtraData = curItem._extraData
        val needRestore = extraMap!=null
        if(needRestore)
        {
            curItem._extraData = null
            extraMap!!.forEach {
                val value = it.value
                // Only null, Boolean, String and Number values are stored; values of any other
                // type are silently dropped.
                when(value){
                    null -> {
                        curItem.addExtraData(it.key,null as? String)
                    }
                    is Boolean -> {
                        curItem.addExtraData(it.key,value)
                    }
                    is String -> {
                        curItem.addExtraData(it.key,value)
                    }
                    is Number -> {
                        curItem.addExtraData(it.key,value)
                    }
                    else -> {}
                }
            }
        }
        // Deferred so that it runs only after the permission check and any confirmation. It sets
        // the item first, then sends the whole switch set, not just this key, with change naming
        // the toggled key.
        val run = Runnable {

            showProgressBar()
            curItem.IsEnable = isEnable
            switchData?.Change = key
            val data = switchData!!.toJsonParams()
            ZenvafenApi.setDeviceFunctionSwitch.api.request("{\"DFS\":$data}").sendPostSync(createActivityProxy(this@AddFriendControlActivity, object :
                ZenvafenApi.ResultCallback<String>() {
                override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                    // A response counts as valid only when the base check passes and its code is
                    // 200.
                    return super.isValidResponse(response) && response!!.code == 200
                }

                override fun onSuccess(call: ApiCall?, response: ZenvafenApi
                .ApiResponse<String>?) {

                    if(list_item!=null){
                        list_item.postponeRunnable(1000)
                    }
                    dismissLoading()

                    if(isValidResponse(response))
                    {
                        // Only the parent-manage switch is redrawn here; the add-friends switch
                        // keeps the state the user set.
                        curItem.IsEnable = isEnable
                        //check if want to operate current device
                        if(serialNumber == AppConfig.getCurrentDeviceBind()?.Serialnumber)
                        {
                            AppConfig.put(AppConfig.ConfigKey.currentDeviceFunctionSwitchData,switchData)
                        }
                        changed = true
                        if(key == "Key_ParentManageChildAddFriends")
                        {
                            fragment.setAddFriendsChecked(curItem.IsEnable)
                        }

                        showSimpleDialogTips(R.string.device_add_friends_tips,R.string.GluRemind_69,R.string.Settings_107)
                    }else
                    {
                        // Rollback inverts the requested value and restores the saved extra data
                        // only when extraMap replaced it.
                        curItem.IsEnable = !isEnable
                        if(needRestore)
                        {
                            curItem._extraData = lastExtraData
                        }
                        switchView?.toggleNoEvent()
                        if(key == "Key_ParentManageChildAddFriends")
                        {
                            fragment.setAddFriendsChecked(curItem.IsEnable)
                        }else{
                            fragment.setFriendsChecked(curItem.IsEnable)
                        }
                        showSimpleDialogTips(R.string.Settings_104,R.string.GluRemind_54,R.string.Settings_107)

                    }

                }


                override fun onError(call: ApiCall?, throwable: Throwable?) {
                    super.onError(call, throwable)

                    if(list_item
                            !=null){
                        list_item.postponeRunnable(1000)
                    }

                    // The network-error path does the same rollback as a rejected response, but
                    // through ThreadPools wrapped in the activity proxy.
                    ThreadPools.execute(createActivityProxy(this@AddFriendControlActivity,Runnable {
                        switchView?.toggleNoEvent()
                        curItem.IsEnable = !isEnable

                        if(key == "Key_ParentManageChildAddFriends")
                        {
                            fragment.setAddFriendsChecked(curItem.IsEnable)
                        }else{
                            fragment.setFriendsChecked(curItem.IsEnable)
                        }
                        dismissLoading()
                        if(needRestore)
                        {
                            curItem._extraData = lastExtraData
                        }


                        showSimpleDialogTips(R.string.Settings_104,R.string.GluRemind_54,R.string.Settings_107)
                    })
                    )
                }
            }))
        }

        //send request

        accessDeviceWithUserPermissionCheck(animate = null,callback = object : ZenvafenApi.ResultCallback<Any?>() {
                    // A failed permission check releases the view's lock so later taps are
                    // handled.
                    override fun onFailure(call: ApiCall?, throwable: Throwable?) {
                        super.onFailure(call, throwable)
                        if (list_item != null) {
                            list_item.clearRequestLock()
                        }
                        ThreadPools.execute(createActivityProxy(this@AddFriendControlActivity, Runnable {
                            switchView?.toggleNoEvent()
                        }))
                    }

                    override fun onSuccess(call: ApiCall?, response: ZenvafenApi
                    .ApiResponse<Any?>?) {
                        // Example: turning on with msgOn not -1 shows a cancel/ok dialog, where ok
                        // runs run. Turning on with msgOn equal to -1 sends at once. Turning off
                        // follows the same pattern with msgOff.
                        if (isEnable) {
                            if (msgOn != -1) {
                                showSimpleTwoButtonsDialog(
                                        R.string.device_add_friends_tips,
                                        msgOn,
                                        R.string.cancel,
                                        R.string.ok,
                                        callback = object : ZenvafenStyleDialog.DialogCallback() {
                                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                        super.onLeftClick(dialog)
                                        // Cancel resets the switch without firing its change
                                        // listener, and nothing is sent.
                                        switchView?.setCheckedNoEvent(false)
                                        if (list_item != null) {
                                            list_item.postponeRunnable(200)
                                        }
                                    }

                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                        super.onRightClick(dialog)
                                        run.run()
                                    }
                                })
                            } else {
                                run.run()
                            }
                        } else {
                            if (msgOff != -1) {
                                showSimpleTwoButtonsDialog(
                                        R.string.device_add_friends_tips,
                                        msgOff,
                                        R.string.cancel,
                                        R.string.ok,
                                        callback = object : ZenvafenStyleDialog.DialogCallback() {
                                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                        super.onLeftClick(dialog)
                                        // Cancelling the off dialog also sets the switch to
                                        // checked without firing its listener.
                                        switchView?.setCheckedNoEvent(true)
                                        if (list_item != null) {
                                            list_item.postponeRunnable(200)
                                        }
                                    }

                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                        super.onRightClick(dialog)
                                        run.run()
                                    }
                                })
                            } else {
                                run.run()
                            }
                        }
                    }

                })


    }




    /**
     * Only non-null lookups are stored, so an id that is not found is searched again on every
     * call.
     */
    override fun findViewCached(id: Int): View? {
        var view = viewCache[id]
        if(view==null)
        {
            view = findViewById(id)
            if(view!=null)
            {
                viewCache[id] = view
            }
        }
        return view
    }

}
