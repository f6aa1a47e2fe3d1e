/*
 * Holds one media attachment whose content string packs comma-separated fields, and moves it
 * between processes as a Parcelable. parseMediaContent splits content into a per-key map according
 * to Type, and fillMediaContent goes the other way, rebuilding content from localFilePath and
 * fileId through MediaUtils. Only _id, content, Type and Time cross the parcel. On arrival the
 * parcel constructor reparses content, so the map and fileId come back but localFilePath does not.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.utils.MediaUtils
import java.util.Date

class SNSMediaEntity(): Parcelable {

    /**
     * Marked transient so field-based serializers that honour that flag skip it, yet writeToParcel
     * still writes it explicitly.
     */
    @Transient
    var _id: String = ""
    var content: String = ""
    var Type: TMessageType = TMessageType.Text
    var Time: Date? = null

    @Transient
    var fileId: String = ""

    @Transient
    var localFilePath: String = ""

    //内容参数化  content的值根据Type类型决定参数. 目前类型有图片、视频、音频
    @Transient
    private val mediaContentParams: HashMap<String, String> = HashMap<String, String>(8)

    /**
     *
     * Add value %value% by param name %paramName%
     */
    fun addMediaContentParamValue(paramName: String, value: String) {
        // A later call with the same name overwrites the earlier value.
        mediaContentParams[paramName] = value
    }

    /**
     *
     * Fill content from localFilePath and fileId by the rule of Type.
     */
    fun fillMediaContent() {
        // Overwrites content but leaves the param map as it was, and parseMediaContent will not
        // refresh the map while it holds entries.
        content = MediaUtils.buildFileInfo(localFilePath, fileId, Type)
    }

    fun  getIndexInList(): Int {

        // The text after the first underscore must be a whole Int: "SC_12" gives 12, "SC_" gives
        // -1, and "SC_1_2" tries "1_2" and gives -1 after printing the stack trace.
        val index = _id.indexOf('_')
        if(index == -1)
            return -1
        else{
            // the number follows the '_' separator
            val number = _id.substring(index + 1)
            if(number.isEmpty())
                return -1
            else{
                try {
                    return number.toInt()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    return -1
                }
            }
        }

    }


    /**
     *
     * Get media content param value by param name %paramName%
     * Return "" if not found
     */
    fun getMediaContentParamValue(paramName: String): String {
        return mediaContentParams[paramName] ?: ""
    }

    fun isFromSNSComment():Boolean{
        return _id.startsWith("SC_")
    }

    /**
     * Split content into mediaContentParams by the rule of Type.
     */
    fun parseMediaContent() {
        try{
            // Runs only once per instance: a non-empty map means content was already parsed, so
            // later changes to content are ignored here.
            if (mediaContentParams.isEmpty()) {
                if (content.isNotEmpty()) {
                    when (Type) {
                        TMessageType.Video, TMessageType.Internal_Image, TMessageType.Picture -> {
                            // Fields are positional: id, size, md5, mime type, width, height,
                            // rotation, and for Video an eighth field, duration. For example,
                            // "f1,2048,ab,image/png,640,480,0" fills seven keys and sets fileId to
                            // "f1".
                            val imgParams = content.split(",")
                            fileId = imgParams[0]
                            addMediaContentParamValue(FileUUID, imgParams[0])
                            addMediaContentParamValue(FileSize, imgParams[1])
                            addMediaContentParamValue(FileMd5, imgParams[2])
                            addMediaContentParamValue(MineType, imgParams[3])
                            addMediaContentParamValue(
                                Width,
                                imgParams[4]
                            )
                            addMediaContentParamValue(
                                Height,
                                imgParams[5]
                            )
                            addMediaContentParamValue(
                                RotateOrientation,
                                imgParams[6]
                            )
                            if (Type == TMessageType.Video) {
                                addMediaContentParamValue(
                                    MediaDuration,
                                    imgParams[7]
                                )
                            }

                        }
                        TMessageType.Voice -> {
                            // Voice uses five positional fields, with duration at index 4 instead
                            // of dimensions.
                            val voiceParams = content.split(",")
                            fileId = voiceParams[0]
                            addMediaContentParamValue(FileUUID, voiceParams[0])
                            addMediaContentParamValue(FileSize, voiceParams[1])
                            addMediaContentParamValue(FileMd5, voiceParams[2])
                            addMediaContentParamValue(MineType, voiceParams[3])
                            addMediaContentParamValue(
                                MediaDuration,
                                voiceParams[4]
                            )
                        }
                        else -> {

                        }
                    }
                }
            }
        }
        catch(ex:Exception){
            // Too few fields raise IndexOutOfBoundsException, which is caught here and logged, so
            // keys stored before the failing index stay in the map.
            TimSdkLog.error(msg = "parseMediaContent(): Can not parse content!!!", exception = ex)
        }


    }


    constructor(_id:String? = "",
                content:String? = "",
                type:TMessageType = TMessageType.Text,
                Time:Date? = null
    ) : this() {
        this._id = _id ?: ""
        this.content = content ?: ""
        this.Type = type
        this.Time = Time
    }

    /**
     * Reads must follow writeToParcel's order exactly. Type comes back by ordinal, so reordering
     * TMessageType changes what existing parcels decode to.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        TMessageType.values()[parcel.readInt()],
        Date(parcel.readLong())
    ) {
        // Rebuilds the transient map and fileId, which the parcel does not carry.
        parseMediaContent()
    }


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(content)
        parcel.writeInt(Type.ordinal)
        // A null Time is written as 0 and read back as Date(0), not null.
        parcel.writeLong(Time?.time ?: 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Besides the Parcelable creator, holds the map keys used by parseMediaContent and
     * getMediaContentParamValue.
     */
    companion object CREATOR : Parcelable.Creator<SNSMediaEntity> {

        const val FileUUID = "FileUUID"
        const val FileSize = "FileSize"
        const val FileMd5 = "FileMd5"
        const val MineType = "MineType"
        const val Width = "Width"
        const val Height = "Height"
        const val MediaDuration = "MediaDuration"
        const val RotateOrientation = "RotateOrientation"

        override fun createFromParcel(parcel: Parcel): SNSMediaEntity {
            return SNSMediaEntity(parcel)
        }

        override fun newArray(size: Int): Array<SNSMediaEntity?> {
            return arrayOfNulls(size)
        }
    }
}
