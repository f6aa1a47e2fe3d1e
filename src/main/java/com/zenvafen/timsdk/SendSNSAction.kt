/*
 * Publishes a new SNS post. It first uploads the attached media, then moves each attachment's
 * local file into the SNS cache folder for its type, named by file id and MIME extension. Last, it
 * sends the post as JSON over MQTT with the command SNS_Pub_New. If the upload fails, the callback
 * gets -4 and nothing is sent. A failed file move is only logged, and sending still goes ahead.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.SNSRequestEntity
import java.io.File

internal class SendSNSAction(
    private val snsData: SNSRequestEntity,
    private val callback: ResultCallback<Any?>
) : Function0<Unit> {
    override fun invoke() {
        //待上传的文件列表
        if (snsData.Media_List.isNotEmpty()) {
            // A failed upload ends the action at once with code -4 and a null result.
            if (!SNSManager.uploadSNSMediaList(snsData.Media_List)) {
                callback.onResult(ResponseCode.Result_Send_Fail, null)
                return
            }
        }
        for (aSNSContentEntity in snsData.Media_List) {
            if (aSNSContentEntity.content.isEmpty()) {
                aSNSContentEntity.fillMediaContent()
            }
            //先将发送SNS附件的本地文件，缓存到SNS缓存文件夹中
            aSNSContentEntity.parseMediaContent()
            val extName = aSNSContentEntity.getMediaContentParamValue("MineType")
            val fileSize = aSNSContentEntity.getMediaContentParamValue("FileSize").toLong()
            val fileMd5 = aSNSContentEntity.getMediaContentParamValue("FileMd5")
            val targetFile = File(TimSdk.getSnsFileCache().getDir(aSNSContentEntity.Type), "${aSNSContentEntity.fileId}.${extName}")
            // A cached file with the same size and MD5 is treated as already in place, and the
            // move is skipped.
            if (targetFile.length() == fileSize && fileMd5.equals(targetFile.fileMd5())) {
                //认为目标文件已经存在，不再重复移动文件
                continue
            }
            try {
                // The target is deleted first so the move writes a fresh file; a moved file gets
                // the synchronized system time as its modified time.
                targetFile.delete()
                val moved = File(aSNSContentEntity.localFilePath).moveFile(targetFile)
                if (moved) {
                    targetFile.setLastModified(SystemTimeAdjuster.synchronizedSystemTime)
                } else {
                    Logger2.error(msg = "sendSNS move srcFile: ${aSNSContentEntity.localFilePath} to targetFile: ${targetFile.absolutePath} failed!!!")
                }
            } catch (ex: Exception) {
                Logger2.error(msg = "sendSNS move srcFile: ${aSNSContentEntity.localFilePath} to targetFile: ${targetFile.absolutePath} failed!!!", throwable = ex)
            }
        }
        val contactJson = PushMessageHandler.gson.toJson(snsData)
        // The post's JSON is escaped before it is placed inside the escaped-quote wrapper under
        // the SNS_Entity key.
        val snsDataJson = contactJson.escapeJson()
        val messageObj = MqttCustomMessage()
        messageObj.cmd = "SNS_Pub_New"
        messageObj.setRawData("{\\\"SNS_Entity\\\":$snsDataJson}")
        TimSdk.sendMqttMessage(messageObj, callback)
    }
}
