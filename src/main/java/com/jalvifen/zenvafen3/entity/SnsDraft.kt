/*
 * Represents an unsent social post kept as a draft, with text, an optional voice recording and a
 * list of images, and converts it into the objects the UI works with. toSNSNotification picks a
 * preview image for a notification entry. toUnSentSNSDashBoard builds a board item holding an
 * SNSEntity, with one media entity per image plus one for the voice. Media.check derives a local
 * path and md5 from a media content string, and the voice branch relies on that md5 when it looks
 * up a cached file.
 */
package com.jalvifen.zenvafen3.entity

import androidx.annotation.Keep
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSNotification
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.fileMd5
import com.zenvafen.timsdk.isNonEmptyFile
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import java.io.File
import java.util.Date

class SnsDraft(
    val id: String = "",
    val userId: String,
    val content: String = "",
    val time: Long = 0L,
    val allowedUserList: List<String>,
    val recordMedia: Media? = null,
    val imgMediaList: List<Media> = mutableListOf(),
) {
    fun toSNSNotification(): SNSNotification {
        // The preview is the first comma-separated part of the first image whose content is
        // non-empty. If that gives nothing, it is the path of the first image with a non-empty
        // local file; otherwise it is "". For example, content "x,y" gives the preview "x".
        var postImageMediaUrl = if (imgMediaList.isNullOrEmpty()) "" else {
            var postImageMediaUrl = ""
            imgMediaList.find { it.content.isNotEmpty() }?.let {
                postImageMediaUrl = it.content.split(",")[0]
            }
            if (postImageMediaUrl.isNullOrEmpty()) {
                imgMediaList.find { it.filePath.isNonEmptyFile() }?.let {
                    postImageMediaUrl = it.filePath
                }
            }
            postImageMediaUrl
        }


        return SNSNotification(
            0L,
            userId,
            id,
            userId,
            0,
            "",
            userId,
            postImageMediaUrl,
            -1,
            time,
            false
        )
    }

    fun toUnSentSNSDashBoard(): SNSBoardAdapter.UnSentSNSDashBoard {
        val dash = SNSBoardAdapter.UnSentSNSDashBoard(id, userId, userId, id, Date(time))
        dash.draft = this
        val entity = SNSEntity(
            id,
            userId,
            mutableListOf(),
            allowedUserList as MutableList<String>,
            content,
            Pub_Time = dash.Pub_Time
        )

        // Each image becomes a Picture entity that shares the board item's publish time. Its local
        // path is kept alongside the remote content, which may be empty.
        for (media in imgMediaList) {
            val dm = SNSMediaEntity(
                "",
                media.content,
                TMessageType.Picture,
                dash.Pub_Time
            )
            dm.localFilePath = media.filePath
            (entity.Media_List as MutableList).add(dm)
        }
        recordMedia?.let {
            val dm = SNSMediaEntity(
                "",
                it.content,
                TMessageType.Voice,
                dash.Pub_Time
            )
            dm.localFilePath = it.filePath
            //没有内容时先用本地文件生成媒体内容来解析时长，解析后再清空内容
            val isContentEmpty = dm.content.isEmpty()
            if (isContentEmpty) {
                // When the recording is missing locally but an md5 is known, the voice is read
                // instead from SNSDraftManager's cache file for this draft id and md5.
                if (it.md5.isNotEmpty() && !it.filePath.isNonEmptyFile()) {
                    dm.localFilePath = SNSDraftManager.getMediaFile(id, it.md5).absolutePath
                }
                dm.fillMediaContent()
            }
            dm.parseMediaContent()
            // Restoring the empty content and the original path keeps the entity matching the
            // draft, so only the parsed duration carries over to the board item.
            if (isContentEmpty) {
                dm.content = ""
                dm.localFilePath = it.filePath
            }
            dash.duration = dm.getMediaContentParamValue("MediaDuration")
            (entity.Media_List as MutableList).add(dm)
        }

        dash.snsEntity = entity
        return dash
    }


    @Keep
    class Media(var filePath: String, val content: String) {
        var md5: String = ""

        /**
         * Derives a local file path from the content string when filePath is not a non-empty file.
         * With at least five comma-separated parts, part 0 is the file name, part 2 the md5 and
         * part 3 the extension. Exactly five parts means a voice file, and more means a picture.
         * For example, "a,b,c,d,e" gives md5 "c" and the path a.d in the voice media folder. Parse
         * errors are printed and ignored. If no md5 came from the content, it is computed from the
         * file at filePath. Returns this for chaining.
         */
        fun check(): Media {
            var ll = content.length
            if(ll > 0 && !filePath.isNonEmptyFile()){
                try {
                    val li = content.split(",")
                    if(li.size >= 5){
                        val fullname = li[0]
                        val fileType = li[3]
                        md5 = li[2]
                        val mtType = if(li.size == 5){
                            TMessageType.Voice
                        }  else {
                            TMessageType.Picture
                        }
                        val folder = File(TimSdk.instance.getMediaPathProvider().getMediaDir(mtType))
                        val targetFile = File(folder, "$fullname.$fileType")
                        filePath = targetFile.absolutePath
                    }
                } catch (ex: Exception){
                    ex.printStackTrace()
                }
            }

            if(md5.isEmpty()){
                md5 = File(filePath).fileMd5()
            }
            return this
        }
    }
}
