/*
 * Shared base for the data-sync step screens. Chained setters record the title, subtitle, tips,
 * GIF, button text and text gravity as resource ids in the fragment arguments, and update the
 * title, tips and bottom button views when those views already exist. onViewCreated binds the
 * views and, when the host activity is a SyncDataHandleActivity, copies its backup type into
 * syncMode, which otherwise stays -1. fetchDeviceBySerial requests a device's details and reports
 * the result through DeviceCallback, wrapped by createFragmentProxy with this fragment.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.ui.SyncDataHandleActivity
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes

open class BaseSyncFragment : BaseTipsFragment() {

    private var titleView: TextView? = null;
    internal var tipsView: TextView? = null;

    internal var syncMode:Int = -1;

    /**
     * Nothing is stored when arguments is null, and the button text changes only if
     * getBottomButton returns a TextView.
     */
    fun setButtonText(buttonText: Int):BaseSyncFragment {
        arguments?.putInt("ButtonText", buttonText);

        when (val bt = bottomButton) {
            is TextView -> {
                bt.setText(buttonText);
            }
        }

        return this;
    }

    fun setTextGravity(textGravity: Int):BaseSyncFragment {
        arguments?.putInt("TextGravity", textGravity);

        return this;
    }

    fun setTitle(title: Int): BaseSyncFragment {
        arguments?.putInt("Title", title);
        titleView?.setText(title);

        return this;
    }

    fun setGif(gif: Int): BaseSyncFragment {
        arguments?.putInt("Gif", gif);

        return this;
    }

    fun setSubTitle(subTitle: Int): BaseSyncFragment {
        arguments?.putInt("SubTitle", subTitle);

        return this;
    }

    /**
     * Unlike the single setters this is not chained, and setSubTitle and setGif only record their
     * ids without touching any view.
     */
    fun setTextsWithConst(title: Int, subTitle: Int, tips: Int, gif: Int) {
        setTitle(title);
        setSubTitle(subTitle);
        setTips(tips);
        setGif(gif);
    }

    fun setTips(tips: Int): BaseSyncFragment {
        arguments?.putInt("Tips", tips);
        tipsView?.setText(tips);

        return this;
    }

    /**
     * The chained form of setTextsWithConst that the sync screen calls.
     */
    fun setTips(title: Int, subTitle: Int, tips: Int, gif: Int): BaseSyncFragment {
        setTextsWithConst(title, subTitle, tips, gif)
        return this
    }

    fun setContentGravity(textGravity: Int): BaseSyncFragment = setTextGravity(textGravity)

    protected fun getTitleView(): TextView?  = titleView;

    protected fun getTipsView(): TextView?  = tipsView;

    protected fun setTipsView(tipsView: TextView?) {
        this.tipsView = tipsView;
    }

    open fun enableButton() {

        val v = bottomButton;

        // Acts only when the state changes, so repeated calls do not reapply the background.
        if (v != null && !v.isEnabled()) {
            v.setEnabled(true);
            v.createStateDrawableFromRes(R.drawable.full_radius_blue_bg, R.drawable.wear_just_create_bt);
        }

    }

    open fun disableButton() {

        val v = bottomButton;

        if (v != null && v.isEnabled()) {
            v.setEnabled(false);
            v.setBackgroundResource(R.drawable.disabled_button_bg);
        }
    }


    protected fun getSyncMode():Int = syncMode;


    fun fetchDeviceBySerial(dev:String, callBack:(device:Device?, success:Boolean) -> Unit) {

        var serialNo:String = dev;

        // A leading "D_" is removed, so "D_12345" is sent as "12345" in the SerialNumber field of
        // the JSON body.
        if (serialNo.startsWith("D_")) {
            serialNo = serialNo.substring(2);
        }

        val deviceCallback = DeviceCallback(callBack);
        RequestSender.enqueue(
                ZenvafenApi.getApiService().getDeviceDetail("{\"SerialNumber\":\"${serialNo}\"}"),
                createFragmentProxy(this, deviceCallback)
        );
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState);

        titleView = view.findViewById<TextView>(R.id.view_toolbar_title);
        view.findViewById<TextView>(R.id.tv_tips)?.let { bindTipsView(it) }

        (InnerClassHelper.getActivityFromContext(requireContext()) as? SyncDataHandleActivity)?.let {
            syncMode = it.backupType;
        }

    }

    open fun bindTipsView(tvTips: TextView) {
        tipsView = tvTips
    }

    open fun onSyncReady() {

    }

    private class DeviceCallback(val callBack: (device:Device?, success:Boolean) -> Unit) : ZenvafenApi.ResultCallback<Device>() {

        override fun onFailure(call: ApiCall?, e: Throwable?) {
            super.onFailure(call, e);

            // Failures are posted to the main executor, whereas onSuccess calls back on whatever
            // thread delivers it.
            Schedulers.mainExecutor.execute { invokeCallbackFailure(callBack) };

        }

        override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Device>?) {
            callBack.invoke(response?.data, isValidResponse(response));
        }

        override fun isValidResponse(response: ZenvafenApi.ApiResponse<Device>?): Boolean {
            // success is true only when the base check passes and the last location reports
            // online; a null lastLocation counts as offline, though the device data is still
            // passed to the callback.
            return super.isValidResponse(response) && response!!.data.lastLocation?.isOnline ?: false;
        }

        private fun invokeCallbackFailure(callBack: (device:Device?, success:Boolean) -> Unit) {
            callBack.invoke(null, false);
        }
    }

}
