/*
 * Hosts AddFriendControlFragment with its black-list flag set, and hands it the selected device
 * and device list taken from the launching intent. The fragment is committed first, and its data
 * is pushed only once its view exists, through a lifecycle listener that calls updateDeviceData.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.view.View
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchData
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.ui.fragments.AddFriendControlFragment
import com.jalvifen.zenvafen3.utils.FragmentLifecycleDispatcher
import com.jalvifen.zenvafen3.utils.commitSafely
import com.kyleduo.switchbutton.SwitchButton
import com.zenvafen.timsdk.entity.Friend

class FriendBackListActivity : BaseActivity() {
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.friend_whitelist_layout)

        setupToolbar()
        getTitleView()?.setText(R.string.settings_friend_blacklist)

        // The fragment receives Key_IsBlackList as an argument, always true for this activity.
        mFragment = AddFriendControlFragment().apply {
            arguments = Bundle().apply {
                putBoolean("Key_IsBlackList", true)
            }
        }

        supportFragmentManager.let {
            it.beginTransaction()
                .replace(R.id.dc_friend_whitelist, mFragment)
                .commitSafely(it)
        }

        // If the list extra is missing, the fragment receives an empty list instead of null.
        val nSelBind = intent.getParcelableExtra("Key_Cur_Child") as Device_Bind?
        val bindList =
            intent.getParcelableArrayListExtra<Friend>("Key_Child_Friend_State_List")
                ?: arrayListOf()

        // The data is delivered in onFragmentViewCreated, because the commit above does not
        // guarantee the fragment's view exists yet.
        mFragment.lifecycleHelper.addListener(object : FragmentLifecycleDispatcher.FragmentLifecycleAdapter() {
            override fun onFragmentViewCreated(view: View, savedInstanceState: Bundle?) {
                super.onFragmentViewCreated(view, savedInstanceState)
                // Update fragment data when ready
                mFragment.updateDeviceData(nSelBind!!, bindList)
                // The switches show the watch's settings that Settings stored, as the friends
                // screen starts from them; without them they read off whatever the watch's state.
                AppConfig.get(AppConfig.ConfigKey.currentDeviceFunctionSwitchData, DeviceFunctionSwitchData::class.java)
                    ?.takeIf { it._id == nSelBind.Serialnumber }?.Items?.let { items ->
                        mFragment.setFriendsChecked(items.firstOrNull { it.Function_Name == "Key_AddFriends" }?.IsEnable ?: false)
                        // Set on the switch itself: the fragment's setter would also open the
                        // request list, which this screen leaves closed.
                        view.findViewById<SwitchButton>(R.id.sw_friends_parent_manage_add_friends).setCheckedImmediatelyNoEvent(
                            items.firstOrNull { it.Function_Name == "Key_ParentManageChildAddFriends" }?.IsEnable ?: false)
                    }
            }
        })
    }

    /**
     * Assigned in loadViewAndDataAfterOnCreate before the listener that reads it is registered.
     */
    private lateinit var mFragment: AddFriendControlFragment

    companion object
}
