/*
 * Home of a user whose access to the current watch is limited (no location): the watch's head
 * picture and a list of what such a user may do, call and chat with the watch, bound through
 * BasicPermissionUserFunctionAdapter.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.ui.BasicPermissionUserFunctionAdapter
import com.jalvifen.zenvafen3.ui.MainActivity
import com.jalvifen.zenvafen3.ui.SettingsActivity

class BasicPermissionUserMainFragment : BaseFragment(), MainActivity.DeviceChangeListener {

    private val adapter = BasicPermissionUserFunctionAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_basic_permission_user_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<RecyclerView>(R.id.rv_basic_permission_user_functions)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        adapter.setList(listOf(
            SettingsActivity.CommonFunData(R.string.basic_fun_call, onClick = { (activity as? MainActivity)?.startVoipCall() }),
            SettingsActivity.CommonFunData(R.string.basic_fun_chat, onClick = { (activity as? MainActivity)?.chat(false) })))
    }

    override fun onResume() {
        super.onResume()
        AppConfig.getCurrentDeviceBind()?.let { onDeviceChanged(it) }
    }

    /** Shows the head picture of the watch now selected. */
    override fun onDeviceChanged(deviceBind: Device_Bind, isRefreshed: Boolean, isSwitched: Boolean, isForced: Boolean) {
        val bind = deviceBind
        val info = bind.Dev_extend?.let { Device_extend.findDevice_extend(it, bind.Serialnumber, "ZENVAFEN3")?.Conntext }
        val imgUrl = try {
            Gson().fromJson(info, ChildInfo::class.java)?.imgUrl
        } catch (e: Exception) {
            null
        }
        loadDeviceIcon(imgUrl ?: "")
    }

    /** Shows the watch's head picture (path under DownloadFile_Base_URL), or the default head for "". */
    fun loadDeviceIcon(path: String) {
        val icon = view?.findViewById<ImageView>(R.id.iv_dev_icon) ?: return
        if (path.isEmpty()) {
            icon.setImageResource(R.drawable.head)
        } else {
            Glide.with(this).load(Constant.DownloadFile_Base_URL + path).placeholder(R.drawable.head).into(icon)
        }
    }
}
