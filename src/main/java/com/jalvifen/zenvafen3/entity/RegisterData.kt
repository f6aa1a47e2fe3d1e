/*
 * Keeps a single shared registration record holding emails, codes, send timers and the current
 * step, loaded from AppConfig under the registerData key when the companion is first used. Callers
 * fetch it with getInstance, change fields, then call save to persist them. reset swaps the shared
 * record for a default one and stores that. isValidated reports whether any registration input has
 * been entered yet.
 */
package com.jalvifen.zenvafen3.entity

import com.jalvifen.zenvafen3.config.AppConfig

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a new
 * instance is empty text, zero times, accountTyp -1 and step 0.
 */
class RegisterData(
    var email: String = "",

    var tempEmail: String = "",

    /// <summary>
    /// 此邮件是否作为登录，注册过程中及登录过程中根据此邮箱保存登录到服务器v，其步骤应为忘记密码，重置密码即可，，相当于重新输入密码到服务器。本地密码会同步为新密码
    /// </summary>
    var isEmailExistAsLoginName: Boolean = false,

    /// <summary>
    /// 邮箱最后一次发送成功邮件的时间，服务器时间
    /// </summary>
    var emailActiveTime: Long = 0,


    /// <summary>
    /// 邮箱从未发送过邮件时的初始化发送时间，服务器时间
    /// </summary>
    var firstEmailActiveTime: Long = 0,

    /// <summary>
    /// 输入需要更改的邮箱时，会出现邮箱校验错误，记录错误次数，3次手机生效，或者等一个小时自动生效，或者用其他号码登录自动生效
    /// </summary>
    var emailErrorTimes: Int = 0,

    var nickName: String = "",

    /// <summary>
    /// 出生日期，以本地时区算起的日期即可，不需要转换为服务器时区
    /// </summary>
    var birthDate: Long = 0,

    /// <summary>
    /// 父母邮箱
    /// </summary>
    var parentEmail: String = "",

    ///尝试换家长邮箱
    var tempParentEmail: String = "",

    /// <summary>
    /// 邮箱最后一次发送成功邮件的时间，服务器时间
    /// </summary>
    var parentEmailActiveTime: Long = 0,

    /// <summary>
    /// 邮箱最后一次发送成功邮件的时间，本地时间
    /// </summary>
    var parentEmailLocalActiveTime: Long = 0,

    /// <summary>
    /// 邮箱从未发送过邮件时的初始化发送时间，服务器时间
    /// </summary>
    var firstParentEmailActiveTime: Long = 0,

    /// <summary>
    /// 邮箱从未发送过邮件时的初始化发送时间，本地时间
    /// </summary>
    var firstParentEmailLocalActiveTime: Long = 0,

    /// <summary>
    /// 发送调次次数，监护人邮箱
    /// </summary>
    var parentEmailSentCodeTimes: Int = 0,

    /// <summary>
    /// 发送到所有服务器时的时间，请求发送验证验证码后的最后个包行时间,这个并不是正确的倒记时时间，后期修改，监护人邮箱发送验证码
    /// </summary>
    var parentEmailSentCodeCountDownTimerRecordTime: Long = 0,

    ///验证码
    var parentEmailCode: String = "",


    var countryCode: String = "",

    var countryNameCode: String = "",

    var inputPhone: String = "",

    var password: String = "",

    var userImgPath: String = "",

    /// <summary>
    /// 已获取小于13碎用户的家长邮箱同意
    /// </summary>
    var isParentConsentCompleted: Boolean = false,


    /// <summary>
    /// 注册登录账号名称
    /// </summary>
    var loginName: String = "",


    /// <summary>
    /// 手机0，邮箱1
    /// </summary>
    var accountTyp: Int = -1,

    ///验证码
    var Code: String = "",


    /// <summary>
    /// 最后一次发送调次使用的时间，服务器时间
    /// </summary>
    var CodeSentTime: Long = 0,

    /// <summary>
    /// 最后一次发送调次使用的时间，本地时间
    /// </summary>
    var CodeSentLocalTime: Long = 0,

    ///发送到所有服务器时的时间，请求发送验证验证码后的最后个包行时间,这个并不是正确的倒记时时间
    var sentCodeCountDownTimerRecordTime: Long = 0,


    ///发送到所有服务器时的时间，请求发送验证验证码后的最后个包行时间,用来计记倒记时结束时间
    var sentCodeCountDownTimerRecordLocalTime: Long = 0,

    var dev: String = "",

    /// <summary>
    /// 是否有新号码注册或邮件注册后的辅助登入使用
    /// </summary>

    var isNew: Boolean = false,

    ///0,注册，1邮箱验证通过，2注册信息完成,3输入手机邮箱号码,4英虫讯服务条款,5验证码通过,6设备激活结束
    var step: Int = 0,


    /// <summary>
    /// /向服务器上传及下载的隐私文件根据服务器的时间唯一标识
    /// </summary>
    var privacyPolicyId: String = ""
)
{
    /**
     * Returns true when any listed text field is non-empty or birthDate is positive; a sent code
     * counts only if both CodeSentTime and sentCodeCountDownTimerRecordTime are positive. step,
     * accountTyp, isNew, isEmailExistAsLoginName and the other timers are not checked, so a
     * default record with only step set to 3 still returns false.
     */
    fun isValidated(): Boolean
    {
        return email!!.isNotEmpty() || tempEmail!!.isNotEmpty() || (CodeSentTime > 0 && sentCodeCountDownTimerRecordTime > 0)
                || nickName!!.isNotEmpty() || birthDate > 0 || parentEmail!!.isNotEmpty()
                || tempParentEmail!!.isNotEmpty() || parentEmailCode!!.isNotEmpty() || userImgPath!!.isNotEmpty()
                || countryCode!!.isNotEmpty() || countryNameCode!!.isNotEmpty() || loginName!!.isNotEmpty() || password!!.isNotEmpty()
                || Code!!.isNotEmpty() || inputPhone!!.isNotEmpty()
    }

    /**
     * Replaces the companion's shared Instance rather than clearing this object, so a caller still
     * holding the old reference keeps its old fields and should call getInstance again.
     */
    public fun reset()
    {
        Instance = RegisterData();
        AppConfig.put(AppConfig.ConfigKey.registerData, Instance)
    }

    /**
     * Has the same effect as reset.
     */
    public fun resetNew()
    {
        reset()
    }

    /**
     * Stores this object, not necessarily the shared Instance. Saving an old reference after reset
     * overwrites the stored defaults with the old fields.
     */
    public fun save()
    {
        AppConfig.put(AppConfig.ConfigKey.registerData, this)
    }

    companion object
    {
        // Read once and then held in memory. A new default record is passed as the fallback, and
        // the !! throws if the lookup still yields null.
        private var Instance: RegisterData = AppConfig.get(AppConfig.ConfigKey.registerData, RegisterData::class.java, RegisterData())!!


        // Returns the same object on every call until reset replaces it.
        fun getInstance(): RegisterData
        {
            return Instance
        }
    }
}
