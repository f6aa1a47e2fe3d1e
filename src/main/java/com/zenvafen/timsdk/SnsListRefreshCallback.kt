/*
 * Turns a 10000 response's SNS_List array into JSON text inside an MqttCustomMessage and passes it
 * to the wrapped callback's handleResult. Any other code goes to its onResult with null.
 */
package com.zenvafen.timsdk

import com.google.gson.JsonObject
import com.zenvafen.timsdk.entity.SNSEntity

class SnsListRefreshCallback(private val callback: RequestCallback<List<SNSEntity>>) :
    RequestCallback<JsonObject>() {

    override fun onResult(resultCode: Int, result: JsonObject?) {
        if (resultCode == ResponseCode.Result_OK) {
            val message = MqttCustomMessage()
            // A null result or a missing SNS_List key yields an empty string.
            message.setRawDataWrapInResultData(
                result?.get("SNS_List")?.asJsonArray?.toString() ?: ""
            )
            callback.handleResult(resultCode, message)
        } else {
            callback.onResult(resultCode, null)
        }
    }
}
