/*
 * Uploads a local file as a request body, with a MIME type derived from its path, and returns the
 * uuid the server assigns. The anonymous callback parses the raw response bytes as JSON and
 * accepts only responses whose State field is ok. It records the uuid from a valid response and
 * turns byte counts into a 0-to-1 progress fraction.
 */
package com.jalvifen.zenvafen3

import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.lorrerel.qutts.UploadRequest
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.BitmapUtils
import org.json.JSONObject
import upload.FileBody
import java.io.File

class FileUploader : com.zenvafen.timsdk.FileUploader {

    override fun uploadFile(filePath: String, params: Map<String, *>, progress: ((Float) -> Unit)?): String {
        // Written by onSuccess. execute waits for the answer, so this holds the uuid of a valid
        // response when it returns, and stays empty otherwise.
        var uuid: String? = null
        val uploadRequest = UploadRequest.create(
            FileBody(
                File(filePath),
                BitmapUtils.getFileMimeType(filePath)
            )
        )
        RequestSender.execute(
            ZenvafenApi.uploadFile.getApi().withUpload(uploadRequest), object : ZenvafenApi.ResultCallback<JSONObject>() {

                override fun parseResult(call: ApiCall?, body: Any?): ZenvafenApi.ApiResponse<JSONObject> {
                    val response = ZenvafenApi.ApiResponse<JSONObject>()
                    response.rawData = String(body as ByteArray)
                    response.data = JSONObject(response.rawData)
                    return response
                }


                override fun isValidResponse(response: ZenvafenApi.ApiResponse<JSONObject>?): Boolean {
                    // org.json's getString throws a JSONException when State is absent, and
                    // likewise for uuid below.
                    return super.isValidResponse(response) && response!!.data.getString("State") == "ok"
                }

                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<JSONObject>?) {
                    if (isValidResponse(response)) {
                        uuid = (response!!.data.getString("uuid"))
                    }
                }

                override fun onSendProgress(`in`: Long, total: Long) {
                    super.onSendProgress(`in`, total)
                    // Only strictly partial progress is reported: 512 of 2048 bytes gives 0.25,
                    // while in == total or total 0 reports nothing.
                    if (total > `in` && `in` >= 0L) {
                        progress?.invoke(1.0f * `in` / total)
                    }
                }
            })
        return uuid ?: ""
    }

}
