package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.GreetingCardTemplate

/**
 * 登录成功后预拉取贺卡模板时使用的 RequestCallback 子类。
 */
internal class GreetingCardTemplateCallback : RequestCallback<List<GreetingCardTemplate>>()
