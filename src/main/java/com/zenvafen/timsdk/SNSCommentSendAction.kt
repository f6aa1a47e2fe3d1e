/*
 * Sends a new comment on an SNS post as a runnable action. It checks the attached media first,
 * then puts each attachment into the SDK media directory under its fileId name. Last, it
 * serializes the comment to JSON and sends it in an "SNS_New_Comment" MQTT message. The callback
 * gets -4 when the media check fails; otherwise it is handed to TimSdk.sendMqttMessage.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.SNSCommentRequestEntity
import java.io.File

internal class SNSCommentSendAction(
    private val snsComment: SNSCommentRequestEntity,
    private val callback: ResultCallback<Any?>,
    private val userId: String,
    private val snsId: String
) : () -> Unit {
    override fun invoke() {

        // The media check runs only for a non-empty list. A failed check reports code -4 with a
        // null payload, and nothing is sent.
        if((!snsComment.Media_List.isNullOrEmpty()) && !SNSManager.uploadSNSMediaList(snsComment.Media_List))
        {
            callback.onResult(ResponseCode.Result_Send_Fail,null)
            return
        }

        for (mediaEntity in snsComment.Media_List) {
            if (mediaEntity.content.isEmpty()) {
                // Content is filled before parsing, so the MineType, FileSize and FileMd5 params
                // can be read below.
                mediaEntity.fillMediaContent()
            }
            mediaEntity.parseMediaContent()
            val curFileExtension =
                mediaEntity.getMediaContentParamValue("MineType")
            val curFileSize =
                mediaEntity.getMediaContentParamValue("FileSize")
                    .toLong()
            val curFileMd5 =
                mediaEntity.getMediaContentParamValue("FileMd5")
            val targetFile =
                File(
                    TimSdk.fileStoreHandlerField.getMediaDirPath(mediaEntity.Type),
                    "${mediaEntity.fileId}.${curFileExtension}"
                )

            // The target is replaced when its size or its MD5 differs from the content params. A
            // file already in place that matches both is left untouched.
            val needChangeFile =
                targetFile.length() != curFileSize || (curFileMd5 != targetFile.fileMd5())
            if (needChangeFile) {
                try {
                    //先删除
                    targetFile.delete()
                    val srcFile = File(mediaEntity.localFilePath)
                    val result = srcFile.moveFile(targetFile)
                    if (result) {
                        // The file is stamped with synchronized time because the auto-clear
                        // service compares lastModified against that same clock.
                        targetFile.setLastModified(SystemTimeAdjuster.computeSynchronizedTime())
                    } else {
                        Logger.error(msg = "sendSNSComment move srcFile: ${mediaEntity.localFilePath} to targetFile: ${targetFile.absolutePath} failed!!!")
                    }
                } catch (e: Exception) {
                    Logger.error(
                        msg = "sendSNSComment move srcFile: ${mediaEntity.localFilePath} to targetFile: ${targetFile.absolutePath} failed!!!",
                        throwable = e
                    )
                }
            }
        }
        val jsonStr = PushMessageHandler.gson.toJson(snsComment)
        // The raw string keeps its backslashes literally, so rawData holds escaped quotes. The
        // comment JSON is escaped the same way so that it nests consistently.
        val snsCommStr = jsonStr.escapeJson()
        val msg = MqttCustomMessage().apply {
            cmd = "SNS_New_Comment"
            setRawData("""{\"CurUserId\":\"$userId\",\"SNS_id\":\"$snsId\",\"comm\":$snsCommStr}""")
        }
        TimSdk.sendMqttMessage(msg,callback)
    }

}
