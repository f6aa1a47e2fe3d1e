/*
 * Loads the bundled resource manifest JSON with Gson and builds in-memory tables that turn integer
 * ids into resource entries, frame-animation packages and per-device substitute ids. init reads
 * the asset and calls generateResourceMap, which first fills the shared repeat-frame table through
 * applyRepeatFrameConfig and then rewrites repeated frames inside each frame package. It also
 * registers every entry in ResourceMap under a hash of directory, file id and mime type, and
 * writes matching hashes into static fields of AppResourceId by reflection. Only after that does
 * init fill deviceResourceMap and publish the instance in cache, which every lookup method reads.
 * Resource files live under the app's private files directory, and findInvalidDirs compares their
 * lengths with the sizes recorded in the manifest.
 *
 * Provides a string comparator for versioned resource names that end in an underscore and a
 * number.
 */
package com.jalvifen.zenvafen3.obb

import android.content.Context
import android.util.SparseArray
import androidx.annotation.Keep
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.google.gson.Gson
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.utils.LogUtil
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStreamReader
import java.util.Comparator
import com.jalvifen.zenvafen3.obb.AppResourceManifest.NameSorting.VersionedNameComparator

@Keep
@Suppress("SameParameterValue")
class AppResourceManifest {
    /**
     * Package whose entries sit under Internal_Image. generateResourceMap registers each entry in
     * ResourceMap, but setAppResourceId writes no static field for this directory. Its entries are
     * therefore reached only by ids the caller computes with computeResourceId.
     */
    @Keep
    var internalImagePackage: AppResourcePackage? = null

    /**
     * Package of entries under GreetingCard. Its entries are registered in ResourceMap like the
     * others, and findInvalidDirs compares each file's length with its size here whenever a
     * requested dir name contains GreetingCard.
     */
    @Keep
    var greetingCardPackage: AppResourcePackage? = null

    /**
     * One package per frame animation, each expected to carry dir GifFrames so the repeat-frame
     * keys match. generateResourceMap replaces each package's resourceList with a substituted copy
     * in which repeated frames point at the entry they reuse. It then stores a second package,
     * built from that list, in GifFrameMap under the hash of dir plus the animation name.
     */
    @Keep
    var gifFramePackageList: List<AppGifFrameResourcePackage>? = null

    /**
     * Entries under Gifs. Each fileId must match a static field name in AppResourceId.Gif, because
     * setAppResourceId assigns that field the entry's computed id. A fileId without such a field
     * makes the assignment fail, and generateResourceMap rethrows that failure as a
     * RuntimeException, which aborts init.
     */
    @Keep
    var gifPackage: AppResourcePackage? = null

    //以下变量不是持久化配置字段 只是程序启动后通过计算生成的数据 因此在java的关键字加Transient表示不参与GSON对象转换
    @Transient
    val deviceResourceMap = SparseArray<SparseArray<Int>>()

    /**
     * Maps computeResourceId hashes to the entries of every package, gif frames included. It is
     * sized for 600 entries up front, so the SparseArray does not reallocate until it holds more.
     * Equal keys overwrite each other, so a repeated frame that carries its source's fileId and
     * mime type lands on the source's key with the same data.
     */
    @Transient
    private val ResourceMap = SparseArray<AppResource>(600)
    /**
     * Key is the String hash of "<dir>/<animation name>", which is the same value written into the
     * matching AppResourceId.GifFrame field. Those fields can therefore be passed straight to
     * getGifFramePackageById. The initial capacity is ten packages, and the array grows past that
     * as needed.
     */
    @Transient
    private val GifFrameMap = SparseArray<AppGifFrameResourcePackage>(10)

    /**
     * A directory name plus the resources stored in it. Every constructor parameter has a default,
     * so Kotlin also emits a no-argument constructor. Gson uses that constructor to create
     * instances that start with an empty dir and an empty list, and then fills both from the JSON.
     */
    open class AppResourcePackage(@Keep var dir:String = "", @Keep var resourceList: List<AppResource> = listOf())
    /**
     * Frame-animation package. frameDuration is read from the JSON and copied unchanged into the
     * rebuilt package that goes into GifFrameMap. resourceList is a var in the base class, which
     * lets generateResourceMap and applyRepeatFrameConfig swap or edit the frame list after
     * parsing.
     */
    class AppGifFrameResourcePackage(dir:String,resourceList: List<AppResource>,@Keep val frameDuration:Int):AppResourcePackage(dir,resourceList)

    /**
     * All derived state lives here, so it is static. cache holds the single manifest parsed by
     * init. The repeat-frame table is shared by every manifest instance, so each init reuses and
     * overwrites the same keys instead of starting from an empty table.
     */
    companion object {
        // Switches the per-assignment log in setAppResourceId. While it is false, the log call and
        // the string building for its message are skipped entirely.
        private val printResourceMap =  false//是否输出setAppResourceId的赋值日志
        // Appended to the exception messages of getResourceById and getGifFramePackageById, so a
        // reported failure carries this value alongside the id and the loader state.
        const val VERSION = "AppResourceManifest_V20230320_0"
        const val RootDir = "AppResource"
        // The directory names below play three roles: they are the dir values that packages in the
        // JSON are expected to carry, prefixes inside computeResourceId hashes, and prefixes of
        // the repeat-frame keys. Renaming one therefore changes every id derived from it.
        const val InternalImageDir = "Internal_Image"
        const val GreetingCardDir = "GreetingCard"
        // Must equal the "GifFrames" literal used for the keys in applyRepeatFrameConfig.
        // generateResourceMap looks repeat keys up with the package's dir, and the manifest branch
        // groups keys by comparing their dir with this constant.
        const val GifFramesDir = "GifFrames"
        const val GifsDir = "Gifs"
        //重复帧配置 key为 目录/fileId value为该帧重复使用的帧索引
        private val AppGifFrameResourceRepeatFrameConfig = LinkedHashMap<String,Int>()

        // Builds the derived tables on a freshly parsed manifest, before init publishes it. It
        // first loads the repeat-frame table. It then walks the frame packages, substituting
        // repeated frames, registering the animation id and filling GifFrameMap. Next it registers
        // every entry of every package in ResourceMap, assigning AppResourceId.Gif fields along
        // the way. Any missing static field or out-of-range repeat index aborts the whole build
        // with a RuntimeException naming the directory and file id.
        private inline fun AppResourceManifest.generateResourceMap(){
            // Collects every package for the second pass. Frame packages are added as they are
            // processed, so the substituted lists get registered rather than the parsed ones.
            val packageList = mutableListOf<AppResourcePackage>()

            // Must run before the frame loop, because getRepeatFrameIndex reads the shared table
            // this call fills. Called without a manifest, it only registers keys and leaves
            // package lists untouched.
            applyRepeatFrameConfig()
            // A null list means the manifest has no frame animations. The loop is then skipped and
            // GifFrameMap stays empty, so getGifFramePackageById with checkException true throws
            // for every id.
            gifFramePackageList?.forEach {
                val resourceDir = it.dir
                // Works on an array copy so entries can be replaced by position. The package's
                // list is swapped for the result once the loop ends.
                val resList = it.resourceList.toTypedArray()
                for (index in resList.indices) {
                    // Each entry is read before any replacement at its own index, and the loop
                    // runs forward. A target position that was replaced earlier in the loop
                    // therefore hands on its already substituted data. Example:
                    // guide_gif_2_tt4_00012 is configured with 10, so wherever that frame sits in
                    // the array, it receives a copy of whatever entry occupies position 10 at that
                    // moment.
                    val device = resList[index]
                    //重复帧替换为所重复的帧
                    val repeatFrameIndex = getRepeatFrameIndex(resourceDir,device.fileId)
                    // -1 means the fileId has no key in the table, so the frame keeps its own
                    // entry unchanged.
                    if (repeatFrameIndex != -1) {
                        try {
                            // The configured value is a 0-based position in this package's array,
                            // not the number inside a file name. A position at or past the array
                            // length throws ArrayIndexOutOfBoundsException, which the catch below
                            // turns into a RuntimeException.
                            val get = resList[repeatFrameIndex]!!
                            // The copy takes the source's fileId as well as its size and mime
                            // type. The repeated slot therefore resolves to the source's file on
                            // disk, and its ResourceMap key equals the source's key. The manifest
                            // branch of applyRepeatFrameConfig differs here: it keeps the slot's
                            // own fileId.
                            resList[index] = AppResource(get.fileId, get.size, get.mimeType)
                        } catch (e: Exception) {
                            // Wraps the failure with the directory and the fileId being replaced,
                            // and keeps the original exception as its cause.
                            throw RuntimeException("AppResource not found:$resourceDir/${device.fileId}", e)
                        }
                    }
                }
                // From here on, the package exposes the substituted frames to every later reader
                // of resourceList, including the second pass below and findInvalidDirs.
                it.resourceList = listOf(*resList)
                packageList += it

                // An empty frame list produces no animation id and no GifFrameMap entry, although
                // the package stays in packageList for the second pass.
                if (it.resourceList.isNotEmpty()) {
                    val firstFileId = it.resourceList[0].fileId
                    // The animation name is the first frame's fileId cut before its last
                    // underscore: guide_gif_2_tt4_00001 gives guide_gif_2_tt4. If the first fileId
                    // has no underscore, lastIndexOf returns -1 and substring throws
                    // StringIndexOutOfBoundsException. That exception is raised before the try
                    // block below.
                    val nameId = "${firstFileId.substring(0, firstFileId.lastIndexOf('_'))}"
                    // The same String hash becomes both the AppResourceId.GifFrame field value and
                    // the GifFrameMap key. For example, both use the hash of
                    // "GifFrames/guide_gif_2_tt4", so the two always agree for a given package.
                    val hashCode = "$resourceDir/$nameId".hashCode()
                    try {
                        // A frame package whose name has no matching static field in
                        // AppResourceId.GifFrame stops the whole build here, and init leaves cache
                        // as it was.
                        setAppResourceId(resourceDir, nameId, hashCode)
                    } catch (e: Exception) {
                        throw RuntimeException("AppResource not found:$resourceDir/$nameId", e)
                    }
                    // Stores a new package built from the substituted list and the parsed
                    // frameDuration, rather than the parsed object itself. Both objects hold the
                    // same list reference, so later in-place edits to that list show up in both.
                    GifFrameMap.put(hashCode, AppGifFrameResourcePackage(
                        resourceDir,
                        it.resourceList,
                        it.frameDuration
                    ))
                }
            }

            // Appends each single package only if it is present. Because packages are registered
            // in order, this order decides which entry wins when two packages produce the same
            // ResourceMap key: later puts overwrite earlier ones.
            greetingCardPackage?.run(packageList::add)
            internalImagePackage?.run(packageList::add)
            gifPackage?.run(packageList::add)

            // Second pass over all packages, frame packages first, registering each entry in
            // ResourceMap and, for Gifs, in its static field.
            packageList.forEach {
                val resourceDir = it.dir
                it.resourceList.forEach {
                    val device = it
                    // Id example: dir Gifs, fileId gif_reminder_tt4 and mime type value 1 hash the
                    // string "Gifs/gif_reminder_tt4/1". The directory prefix keeps equal file
                    // names in different directories apart, and the mime type separates entries
                    // that share a dir and fileId.
                    val resId = computeResourceId(resourceDir, device.fileId, device.mimeType)
                    // Individual frames have no static fields; their animation-level field was
                    // already set in the first pass. For Gifs, the field named after the fileId
                    // receives resId. Greeting card and internal image entries reach the else
                    // branch of setAppResourceId and set nothing.
                    if (resourceDir != GifFramesDir) {
                        try {
                            setAppResourceId(resourceDir, device.fileId, resId)
                        } catch (e: Exception) {
                            throw RuntimeException("AppResource not found:$resourceDir/${device.fileId}", e)
                        }
                    }
                    // Frames are registered here too, so a single frame can be fetched with
                    // getResourceById using computeResourceId("GifFrames", fileId, mimeType).
                    // Repeated frames copy the source's fileId and mime type, so their put
                    // overwrites the source's key with identical data.
                    ResourceMap.put(resId, device)
                }
            }
        }

        // Reads the shared table with the key "<dir>/<fileId>". For example, ("GifFrames",
        // "guide_gif_1_tt4_00021") gives 20, and an unlisted pair gives -1. Every lookup returns
        // -1 until applyRepeatFrameConfig has run at least once.
        fun getRepeatFrameIndex(parentDir: String, fileId:String): Int {
            return AppGifFrameResourceRepeatFrameConfig[parentDir +"/"+ fileId] ?: -1
        }

        // The published manifest. It stays null until init succeeds, which isManifestSynced
        // reports and every lookup below depends on. init assigns it only after the derived tables
        // of the new instance have been built.
        private var cache: AppResourceManifest? = null
        // Writes hashCode into a static field named nameId: on AppResourceId.GifFrame for
        // GifFrames, and on AppResourceId.Gif for Gifs. Passing null as the target to Field.set
        // requires the field to be static. Any other directory changes nothing and only affects
        // the log line.
        private fun setAppResourceId(resourceDir:String,nameId:String,hashCode:Int){
            val set = when(resourceDir){
                GifFramesDir -> {
                    // A null result from the lookup throws at !!. The exception propagates to
                    // generateResourceMap, which wraps it with the directory and name.
                    val field = JavaReflectUtils.getFieldWithoutCache(AppResourceId.GifFrame::class.java, nameId)
                    field!!.set(null,hashCode)
                    true
                }
                // Same as the GifFrames branch, except that nameId here is a full fileId and the
                // value is that file's computeResourceId hash.
                GifsDir -> {
                    val field = JavaReflectUtils.getFieldWithoutCache(AppResourceId.Gif::class.java, nameId)
                    field!!.set(null,hashCode)
                    true
                }
                else ->{
                    false
                }
            }

            // The log marks assigned fields with == and skipped directories with !=, followed by
            // the hash value.
            if (printResourceMap) {
                val equal = if (set) "==" else "!="
                LogUtil.i("AppResourceManifest","setAppResourceId $resourceDir/$nameId  $equal $hashCode")
            }
        }
        // True once init has published a manifest. It is false before init and after a parse that
        // yields null.
        fun isManifestSynced() :Boolean= cache != null
        // Returns the entry registered under id, or null when the manifest is loaded but has no
        // such id. It throws only when no manifest is loaded, since a null cache is the one case
        // where both checks hold. The message includes the loader's busy state and VERSION.
        fun getResourceById(id:Int):AppResource?{
            val get = cache?.ResourceMap?.get(id)
            if(get == null&&cache==null){
                throw RuntimeException("AppResourceManifest isSyncedAppResourceManifest() = ${cache != null}" +
                        "  id $id" +
                        "  AppResourceLoadService is loading? ${AppResourceLoadService.isBusy()}" +
                        "  version ${VERSION}")
            }
            return get
        }
        // With checkException true, any miss throws, whether the manifest is absent or the id is
        // unknown. The message reports whether cache is null, the size of GifFrameMap (-1 without
        // a manifest) and the loader state. With checkException false, a miss returns null.
        fun getGifFramePackageById(id:Int,checkException:Boolean = true):AppGifFrameResourcePackage?{
            val get = cache?.GifFrameMap?.get(id)
            if(get == null&&checkException){
                throw RuntimeException("getAppGifFrameResourcePackage not found resource: cache ${if(cache == null) "null" else "not null"} GifFrameMapSize ${cache?.GifFrameMap?.size() ?: -1} animId $id  AppResourceLoadService is loading? ${AppResourceLoadService.isBusy()}  version $VERSION")
            }

            return get
        }

        // Swaps a generic id for a device-specific one. It looks up the inner SparseArray for
        // deviceType and then id inside it, falling back to id itself when either level is
        // missing. Example: for ZenvaFen_4G_Watch_4, AppResourceId.Gif.gif_reminder_tt3 maps to
        // gif_reminder_tt4, while other device types return their input unchanged. Calling this
        // before init throws NullPointerException at cache!!.
        fun getDeviceResourceId(id:Int,deviceType:Int):Int{
           val deviceResourceMap = cache!!.deviceResourceMap

            return deviceResourceMap.get(deviceType)?.get(id)
                ?:id
        }
        // Builds the path filesDir/AppResource/<parentDir>/<fileNameWithExtension>. A null
        // resource throws NullPointerException at !!.
        fun getResourceFile(context: Context,parentDir: String,resource: AppResource?): File{
            val file = File("${context.filesDir.absolutePath}/$RootDir/$parentDir/${resource!!.getFileNameWithExtension()}")
            // The existence check runs only while AppResourceLoadService.starter is not busy.
            // During loading, the path is returned even if the file is still absent, and callers
            // reading its length then get 0.
            if (!AppResourceLoadService.isBusy() && !file.exists()) {
                throw FileNotFoundException("Not found file: ${file.absolutePath}")
            }
            return file
        }
        //加入目录前缀 避免多个目录下相同文件名导致id碰撞
        fun computeResourceId(parentDir:String,fileId:String,mimeType:Int):Int{
            // For example, ("Gifs", "a", 1) and ("GreetingCard", "a", 1) hash different strings,
            // and the same dir and fileId with another mime type give another id. String.hashCode
            // can still collide; a collision makes the later ResourceMap put replace the earlier
            // entry.
            return "$parentDir/$fileId/$mimeType".hashCode()
        }
        //登记GifFrames目录下重复帧所重复的帧索引 传入manifest时按配置重排其帧列表
        fun applyRepeatFrameConfig(manifest: AppResourceManifest? = null){
            // Literal copy of GifFramesDir. Every key below becomes "GifFrames/<fileId>", which
            // matches the dir-based lookup in generateResourceMap and the GifFramesDir check in
            // the manifest branch.
            val PARENT_DIR = "GifFrames"
            // Each call maps a frame's fileId to the list position whose entry it reuses.
            // notification_setting_samsung_00036 reuses position 35, while 00038 through 00042 all
            // point at 37, so a single source entry serves the whole run. Frames missing from the
            // table keep their own file.
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00036",35)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00038",37)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00039",37)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00040",37)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00041",37)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00042",37)
            // 00044 to 00052 all reuse position 43, a run of nine frames served by one entry.
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00044",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00045",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00046",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00047",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00048",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00049",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00050",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00051",43)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00052",43)
            // The targets switch here: 00169 to 00173 reuse position 168.
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00169",168)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00170",168)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00171",168)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00172",168)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00173",168)
            // From 00174 to 00192, nineteen frames reuse position 167, one place before the
            // previous target.
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00174",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00175",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00176",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00177",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00178",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00179",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00180",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00181",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00182",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00183",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00184",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00185",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00186",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00187",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00188",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00189",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00190",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00191",167)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00192",167)
            // 00219 to 00223 reuse position 218. Frame 00224 is not listed, so it keeps its own
            // file.
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00219",218)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00220",218)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00221",218)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00222",218)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00223",218)
            // 00225 to 00260 reuse position 224, a run of 36 frames resolved to one entry.
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00225",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00226",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00227",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00228",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00229",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00230",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00231",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00232",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00233",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00234",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00235",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00236",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00237",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00238",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00239",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00240",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00241",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00242",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00243",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00244",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00245",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00246",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00247",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00248",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00249",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00250",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00251",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00252",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00253",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00254",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00255",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00256",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00257",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00258",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00259",224)
            addRepeatFrameConfig(PARENT_DIR, "notification_setting_samsung_00260",224)

            // Next animation, with short runs: frames 3 and 4 reuse position 1.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_3",1)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_4",1)
            // 28, 29 and 30 map to 23, 24 and 25. Here a sequence of three entries is replayed at
            // a fixed offset of 5 rather than one frame being held.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_28",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_29",24)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_30",25)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_35",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_37",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_38",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_39",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_40",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_41",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_42",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_43",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_44",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_45",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_46",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_47",35)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_80",78)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_81",78)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_93",91)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_94",91)
            // 102 to 105 map to 97 to 100, and 106 to 109 map to 97 to 100 again. This repeats a
            // four-entry cycle, and 110 and 111 begin a third pass at 97 and 98.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_102",97)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_103",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_104",99)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_105",100)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_106",97)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_107",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_108",99)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_109",100)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_110",97)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_111",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_114",112)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_115",112)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_116",112)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_117",112)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_118",112)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_119",112)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_120",112)
            // 123 and 124 reuse 121, yet 123 is also the target of 125 to 150. generateResourceMap
            // replaces entries in a forward pass, so the copy for 125 comes from position 123
            // after any replacement already made there.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_123",121)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_124",121)
            // 125 to 150 all reuse position 123, 26 frames in one run.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_125",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_126",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_127",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_128",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_129",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_130",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_131",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_132",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_133",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_134",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_135",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_136",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_137",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_138",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_139",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_140",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_141",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_142",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_143",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_144",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_145",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_146",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_147",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_148",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_149",123)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_os_upgrade_tt4_150",123)
            // 00012 to 00023 map to 0 through 11, and 00024 to 00035 map to 0 through 11 again.
            // Positions in this animation therefore replay the first twelve entries twice, at
            // offsets of 12 and 24.
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00012",0)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00013",1)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00014",2)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00015",3)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00016",4)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00017",5)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00018",6)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00019",7)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00020",8)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00021",9)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00022",10)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00023",11)
            // Second replay of the first twelve entries, one position per frame starting again at
            // 0.
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00024",0)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00025",1)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00026",2)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00027",3)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00028",4)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00029",5)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00030",6)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00031",7)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00032",8)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00033",9)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00034",10)
            addRepeatFrameConfig(PARENT_DIR, "anim_sns_voice_00035",11)

            // The boot animation opens with frames mapped to position 0.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00001",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00002",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00003",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00004",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00005",0)
            // 00012 to 00014 reuse 11 and 00016 reuses 15. Then 00024 to 00039 all reuse 23.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00012",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00013",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00014",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00016",15)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00024",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00025",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00026",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00027",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00028",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00029",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00030",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00031",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00032",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00033",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00034",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00035",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00036",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00037",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00038",23)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00039",23)
            // 00046 to 00049 reuse 45, 00059 to 00067 reuse 58, and 00075 to 00085 reuse 74.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00046",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00047",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00048",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00049",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00059",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00060",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00061",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00062",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00063",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00064",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00065",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00066",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00067",58)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00075",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00076",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00077",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00078",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00079",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00080",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00081",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00082",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00083",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00084",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00085",74)
            // 00095 and 00096 reuse 94, and 00099 to 00106 reuse 98.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00095",94)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00096",94)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00099",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00100",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00101",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00102",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00103",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00104",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00105",98)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00106",98)
            // 00109 points far back to position 42 rather than to a nearby frame. The same target
            // returns for 00204 to 00209 below.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00109",42)
            // 00112 to 00125 reuse 111, 00129 to 00142 reuse 128, 00146 reuses 145 and 00148
            // reuses 147.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00112",111)

            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00113",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00114",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00115",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00116",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00117",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00118",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00119",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00120",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00121",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00122",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00123",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00124",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00125",111)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00129",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00130",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00131",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00132",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00133",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00134",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00135",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00136",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00137",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00138",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00139",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00140",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00141",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00142",128)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00146",145)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00148",147)
            // 00190 to 00203 reuse 189.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00190",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00191",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00192",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00193",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00194",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00195",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00196",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00197",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00198",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00199",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00200",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00201",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00202",189)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00203",189)
            // 00204 to 00209 reuse position 42, the same source as 00109.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00204",42)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00205",42)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00206",42)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00207",42)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00208",42)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_boot_tt4_00209",42)

            // The es, plain and zh variants of guide_gif_0 share one layout. In it, 2 and 3 map to
            // 0, 7 to 33 map to 5, 34 to 4, 35 to 3, 36 to 40 to 0, 44 onward to 42, and 74 and 75
            // to 0. Only the zh set ends its run at 70 instead of 71.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_3",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_7",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_8",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_9",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_10",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_11",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_12",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_13",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_14",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_15",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_16",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_17",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_18",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_19",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_20",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_21",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_22",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_23",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_24",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_25",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_26",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_27",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_28",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_29",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_30",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_31",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_32",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_33",5)
            // 34 maps to 4 and 35 to 3, stepping back one position per frame before the run from
            // 36 returns to 0.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_34",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_35",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_36",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_37",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_38",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_39",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_40",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_44",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_45",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_46",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_47",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_48",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_49",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_50",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_51",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_52",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_53",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_54",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_55",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_56",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_57",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_58",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_59",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_60",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_61",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_62",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_63",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_64",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_65",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_66",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_67",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_68",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_69",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_70",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_71",42)
            // 74 and 75 reuse position 0 again, closing the es set.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_74",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_es_tt3_75",0)
            // Plain set: the same mapping as the es set, frame for frame.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_3",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_7",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_8",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_9",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_10",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_11",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_12",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_13",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_14",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_15",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_16",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_17",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_18",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_19",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_20",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_21",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_22",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_23",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_24",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_25",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_26",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_27",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_28",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_29",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_30",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_31",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_32",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_33",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_34",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_35",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_36",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_37",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_38",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_39",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_40",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_44",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_45",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_46",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_47",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_48",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_49",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_50",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_51",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_52",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_53",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_54",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_55",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_56",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_57",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_58",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_59",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_60",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_61",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_62",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_63",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_64",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_65",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_66",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_67",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_68",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_69",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_70",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_71",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_74",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_tt3_75",0)
            // zh set: the same mapping up to frame 40, then 44 to 70 reuse 42.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_3",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_7",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_8",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_9",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_10",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_11",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_12",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_13",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_14",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_15",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_16",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_17",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_18",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_19",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_20",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_21",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_22",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_23",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_24",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_25",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_26",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_27",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_28",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_29",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_30",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_31",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_32",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_33",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_34",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_35",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_36",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_37",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_38",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_39",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_40",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_44",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_45",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_46",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_47",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_48",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_49",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_50",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_51",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_52",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_53",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_54",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_55",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_56",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_57",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_58",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_59",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_60",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_61",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_62",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_63",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_64",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_65",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_66",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_67",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_68",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_69",42)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_70",42)
            // 74 and 75 reuse position 0, as in the other two sets.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_74",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tips_zh_tt3_75",0)

            // guide_gif_1 es set: 2 to 4 reuse 0, 9 to 41 reuse 7, 43 to 45 reuse 0, and 49 to 84
            // reuse 47.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_3",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_4",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_9",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_10",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_11",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_12",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_13",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_14",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_15",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_16",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_17",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_18",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_19",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_20",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_21",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_22",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_23",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_24",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_25",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_26",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_27",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_28",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_29",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_30",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_31",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_32",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_33",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_34",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_35",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_36",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_37",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_38",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_39",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_40",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_41",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_43",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_44",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_45",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_49",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_50",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_51",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_52",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_53",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_54",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_55",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_56",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_57",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_58",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_59",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_60",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_61",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_62",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_63",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_64",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_65",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_66",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_67",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_68",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_69",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_70",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_71",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_72",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_73",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_74",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_75",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_76",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_77",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_78",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_79",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_80",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_81",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_82",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_83",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_es_tt3_84",47)
            // The plain set starts differently: 2 reuses 0 and 5 to 40 reuse 3. It then follows
            // with 43 to 45 reusing 0 and 49 to 85 reusing 47.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_5",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_6",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_7",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_8",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_9",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_10",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_11",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_12",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_13",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_14",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_15",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_16",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_17",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_18",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_19",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_20",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_21",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_22",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_23",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_24",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_25",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_26",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_27",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_28",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_29",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_30",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_31",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_32",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_33",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_34",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_35",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_36",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_37",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_38",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_39",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_40",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_43",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_44",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_45",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_49",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_50",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_51",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_52",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_53",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_54",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_55",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_56",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_57",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_58",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_59",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_60",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_61",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_62",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_63",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_64",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_65",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_66",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_67",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_68",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_69",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_70",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_71",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_72",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_73",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_74",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_75",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_76",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_77",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_78",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_79",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_80",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_81",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_82",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_83",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_84",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_tt3_85",47)
            // zh set: 2 reuses 0 and 6 to 40 reuse 4.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_6",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_7",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_8",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_9",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_10",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_11",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_12",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_13",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_14",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_15",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_16",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_17",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_18",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_19",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_20",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_21",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_22",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_23",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_24",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_25",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_26",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_27",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_28",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_29",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_30",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_31",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_32",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_33",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_34",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_35",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_36",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_37",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_38",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_39",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_40",4)
            // 41 maps to 3 and 42 to 2, stepping back before 43 to 45 reuse 0. Then 49 to 83 reuse
            // 47, and 85 reuses 0.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_41",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_42",2)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_43",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_44",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_45",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_49",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_50",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_51",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_52",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_53",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_54",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_55",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_56",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_57",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_58",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_59",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_60",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_61",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_62",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_63",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_64",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_65",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_66",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_67",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_68",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_69",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_70",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_71",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_72",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_73",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_74",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_75",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_76",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_77",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_78",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_79",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_80",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_81",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_82",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_83",47)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tips_zh_tt3_85",0)

            // The tt4 variant uses five-digit frame names. It opens with runs of ten: 00001 to
            // 00010 reuse 0, 00021 to 00030 reuse 20, 00041 to 00050 reuse 40, and 00076 to 00085
            // reuse 75.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00001",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00002",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00003",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00004",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00005",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00006",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00007",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00008",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00009",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00010",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00021",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00022",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00023",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00024",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00025",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00026",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00027",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00028",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00029",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00030",20)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00041",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00042",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00043",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00044",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00045",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00046",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00047",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00048",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00049",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00050",40)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00076",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00077",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00078",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00079",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00080",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00081",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00082",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00083",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00084",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00085",75)
            // 00101 to 00115 reuse 100, and 00131 to 00143 reuse 130.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00101",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00102",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00103",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00104",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00105",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00106",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00107",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00108",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00109",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00110",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00111",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00112",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00113",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00114",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00115",100)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00131",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00132",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00133",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00134",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00135",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00136",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00137",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00138",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00139",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00140",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00141",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00142",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00143",130)
            // 00151 to 00174 reuse 150, twenty-four frames in one run.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00151",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00152",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00153",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00154",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00155",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00156",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00157",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00158",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00159",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00160",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00161",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00162",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00163",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00164",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00165",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00166",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00167",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00168",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00169",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00170",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00171",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00172",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00173",150)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00174",150)
            // 00192 to 00200 reuse 191, and 00210 to 00249 reuse 209, a run of forty frames.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00192",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00193",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00194",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00195",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00196",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00197",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00198",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00199",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00200",191)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00210",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00211",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00212",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00213",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00214",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00215",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00216",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00217",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00218",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00219",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00220",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00221",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00222",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00223",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00224",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00225",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00226",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00227",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00228",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00229",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00230",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00231",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00232",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00233",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00234",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00235",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00236",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00237",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00238",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00239",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00240",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00241",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00242",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00243",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00244",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00245",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00246",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00247",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00248",209)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_1_tt4_00249",209)

            // guide_gif_2 es set: 2 and 3 reuse 0, 7 to 61 reuse 5, 64 to 71 reuse 0, and 78 to
            // 109 reuse 76.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_3",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_7",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_8",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_9",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_10",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_11",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_12",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_13",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_14",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_15",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_16",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_17",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_18",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_19",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_20",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_21",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_22",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_23",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_24",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_25",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_26",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_27",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_28",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_29",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_30",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_31",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_32",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_33",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_34",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_35",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_36",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_37",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_38",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_39",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_40",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_41",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_42",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_43",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_44",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_45",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_46",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_47",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_48",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_49",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_50",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_51",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_52",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_53",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_54",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_55",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_56",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_57",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_58",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_59",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_60",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_61",5)
            // 64 to 71 reuse position 0, after the long run held on 5.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_64",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_65",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_66",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_67",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_68",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_69",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_70",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_71",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_78",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_79",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_80",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_81",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_82",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_83",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_84",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_85",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_86",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_87",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_88",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_89",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_90",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_91",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_92",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_93",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_94",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_95",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_96",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_97",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_98",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_99",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_100",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_101",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_102",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_103",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_104",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_105",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_106",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_107",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_108",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_es_tt3_109",76)
            // Plain set: the same mapping as the es set.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_3",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_7",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_8",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_9",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_10",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_11",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_12",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_13",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_14",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_15",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_16",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_17",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_18",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_19",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_20",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_21",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_22",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_23",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_24",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_25",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_26",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_27",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_28",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_29",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_30",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_31",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_32",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_33",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_34",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_35",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_36",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_37",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_38",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_39",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_40",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_41",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_42",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_43",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_44",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_45",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_46",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_47",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_48",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_49",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_50",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_51",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_52",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_53",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_54",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_55",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_56",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_57",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_58",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_59",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_60",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_61",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_64",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_65",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_66",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_67",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_68",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_69",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_70",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_71",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_78",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_79",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_80",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_81",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_82",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_83",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_84",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_85",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_86",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_87",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_88",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_89",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_90",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_91",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_92",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_93",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_94",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_95",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_96",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_97",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_98",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_99",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_100",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_101",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_102",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_103",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_104",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_105",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_106",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_107",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_108",76)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_tt3_109",76)
            // zh set: 2 and 3 reuse 0 and 7 to 62 reuse 5.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_2",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_3",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_7",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_8",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_9",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_10",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_11",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_12",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_13",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_14",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_15",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_16",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_17",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_18",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_19",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_20",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_21",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_22",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_23",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_24",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_25",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_26",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_27",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_28",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_29",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_30",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_31",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_32",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_33",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_34",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_35",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_36",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_37",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_38",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_39",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_40",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_41",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_42",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_43",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_44",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_45",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_46",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_47",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_48",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_49",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_50",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_51",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_52",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_53",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_54",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_55",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_56",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_57",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_58",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_59",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_60",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_61",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_62",5)
            // 63 maps to 4 and 64 to 3, then 65 to 71 reuse 0. The tail, 77 to 109, reuses 75, one
            // position earlier than in the es and plain sets.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_63",4)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_64",3)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_65",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_66",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_67",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_68",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_69",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_70",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_71",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_77",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_78",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_79",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_80",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_81",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_82",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_83",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_84",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_85",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_86",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_87",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_88",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_89",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_90",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_91",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_92",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_93",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_94",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_95",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_96",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_97",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_98",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_99",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_100",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_101",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_102",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_103",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_104",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_105",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_106",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_107",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_108",75)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tips_zh_tt3_109",75)
            // Sparse set: single frames copy the entry two positions back (7 to 5, 9 to 7, 19 to
            // 17, 24 to 22, 37 to 35) or position 0 (12, 20, 38).
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_7",5)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_9",7)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_12",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_19",17)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_20",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_24",22)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_37",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt3_38",0)
            // guide_gif_2 tt4: 00001 to 00005 reuse 0, 00011 to 00025 reuse 10, 00036 to 00045
            // reuse 35, and 00053 to 00087 reuse 52.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00001",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00002",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00003",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00004",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00005",0)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00011",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00012",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00013",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00014",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00015",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00016",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00017",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00018",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00019",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00020",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00021",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00022",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00023",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00024",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00025",10)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00036",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00037",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00038",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00039",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00040",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00041",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00042",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00043",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00044",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00045",35)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00053",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00054",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00055",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00056",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00057",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00058",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00059",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00060",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00061",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00062",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00063",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00064",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00065",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00066",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00067",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00068",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00069",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00070",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00071",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00072",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00073",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00074",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00075",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00076",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00077",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00078",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00079",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00080",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00081",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00082",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00083",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00084",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00085",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00086",52)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00087",52)
            // Short runs: 106 to 108 reuse 105, 118 to 124 reuse 117, 126 to 129 reuse 125, 131 to
            // 133 reuse 130, 135 to 137 reuse 134, and 139 to 154 reuse 138.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00106",105)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00107",105)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00108",105)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00118",117)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00119",117)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00120",117)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00121",117)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00122",117)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00123",117)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00124",117)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00126",125)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00127",125)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00128",125)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00129",125)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00131",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00132",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00133",130)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00135",134)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00136",134)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00137",134)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00139",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00140",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00141",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00142",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00143",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00144",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00145",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00146",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00147",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00148",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00149",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00150",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00151",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00152",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00153",138)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00154",138)
            // 163, 164, 165 and 166 map to 162, 161, 160 and 159. Each frame reaches one position
            // further back, so those four entries play in reverse.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00163",162)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00164",161)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00165",160)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00166",159)
            // 168 to 174 reuse 167.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00168",167)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00169",167)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00170",167)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00171",167)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00172",167)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00173",167)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00174",167)
            // 184 to 249 reuse 183, the longest run in the table at 66 frames.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00184",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00185",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00186",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00187",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00188",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00189",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00190",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00191",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00192",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00193",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00194",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00195",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00196",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00197",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00198",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00199",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00200",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00201",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00202",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00203",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00204",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00205",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00206",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00207",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00208",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00209",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00210",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00211",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00212",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00213",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00214",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00215",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00216",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00217",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00218",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00219",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00220",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00221",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00222",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00223",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00224",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00225",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00226",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00227",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00228",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00229",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00230",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00231",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00232",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00233",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00234",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00235",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00236",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00237",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00238",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00239",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00240",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00241",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00242",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00243",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00244",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00245",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00246",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00247",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00248",183)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_2_tt4_00249",183)
            // Connect-network animation: 00001 to 00006 reuse 0, 00012 to 00029 reuse 11, 00034 to
            // 00041 reuse 33, 00046 to 00050 reuse 45, and 00055 to 00058 reuse 54.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00001",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00002",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00003",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00004",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00005",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00006",0)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00012",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00013",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00014",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00015",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00016",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00017",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00018",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00019",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00020",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00021",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00022",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00023",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00024",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00025",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00026",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00027",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00028",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00029",11)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00034",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00035",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00036",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00037",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00038",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00039",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00040",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00041",33)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00046",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00047",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00048",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00049",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00050",45)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00055",54)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00056",54)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00057",54)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00058",54)

            // 00063 maps to 59, and the next two lines map 00065 to 61 and 00066 to 62. Each
            // copies the entry four positions back.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00063",59)

            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00065",61)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00066",62)
            // 00068 reuses position 54 again, the same source as the 00055 to 00058 run.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00068",54)

            // 00070 reuses 69 and 00073 reuses 72, each copying the position just before it.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00070",69)

            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00073",72)

            // 00075 to 00080 reuse 74, and 00084 reuses 74 as well. Frames 00081 to 00083 are not
            // listed, so they keep their own files.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00075",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00076",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00077",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00078",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00079",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00080",74)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00084",74)

            // 00089 to 00108 reuse 88.
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00089",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00090",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00091",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00092",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00093",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00094",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00095",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00096",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00097",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00098",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00099",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00100",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00101",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00102",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00103",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00104",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00105",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00106",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00107",88)
            addRepeatFrameConfig(PARENT_DIR, "gif_frame_watch_connect_network_tt4_00108",88)

            // guide_gif_0 tt3: 48 reuses 46, 52 reuses 50, 61 to 63 reuse 59, 71 reuses 69, 78
            // reuses 76, and 86 reuses 84.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_48",46)

            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_52",50)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_61",59)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_62",59)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_63",59)

            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_71",69)

            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_78",76)

            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_86",84)

            // 98 to 113 reuse 96. This is the last block of keys before the manifest branch.
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_98",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_99",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_100",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_101",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_102",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_103",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_104",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_105",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_106",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_107",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_108",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_109",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_110",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_111",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_112",96)
            addRepeatFrameConfig(PARENT_DIR, "guide_gif_0_tt3_113",96)

            // With a manifest passed in, rebuilds each frame package's list in place. Afterwards,
            // every configured fileId is present once, at its sorted position, and carries the
            // size and mime type of the entry it reuses while keeping its own fileId. This differs
            // from generateResourceMap, which also copies the source's fileId.
            if (manifest != null){
                //按baseFileId对GifFrames目录下的重复帧配置分组
                val setMap = mutableMapOf<String, LinkedHashMap<String, Int>>()
                val versionNameComparator = VersionedNameComparator()
                // Groups the whole table into one fileId-to-index map per animation, keyed by the
                // baseFileId that AppResource derives from each fileId. LinkedHashMap keeps the
                // order of the calls above within each group.
                AppGifFrameResourceRepeatFrameConfig.forEach { config ->
                    val key = config.key.split("/")
                    // Any key that does not split on slashes into exactly two parts, or whose dir
                    // is not GifFramesDir, is skipped.
                    if (key.size == 2) {
                        val (dir,fileId ) = key
                        if (dir == GifFramesDir) {
                            // Builds a temporary AppResource only to read the baseFileId it
                            // derives from this fileId.
                            val baseFileId = AppResource(fileId).getBaseFileId()
                            var list = setMap[baseFileId]
                            if (list ==null){
                                list = LinkedHashMap()
                                setMap[baseFileId] = list
                            }
                            // A repeated put for the same fileId keeps the latest index.
                            list[fileId] = config.value
                        }
                    }
                }
                // A null frame list leaves nothing to rebuild, so the branch ends without changes.
                manifest.gifFramePackageList?.apply {
                    forEach { pack ->
                        val baseFileId = pack.resourceList[0].getBaseFileId()
                        // Packages are matched to groups through the baseFileId of their first
                        // entry. A package with no configured frames is left as it is.
                        val map = setMap[baseFileId]
                        if (map != null){
                            // Edits the package's list object in place. That object must support
                            // removal and addition, as the ArrayList that Gson creates for a List
                            // field does.
                            val list1 = pack.resourceList as MutableList<AppResource>
                            val iterator = list1.listIterator()
                            val set = map.keys
                            while (iterator.hasNext()){
                                val res = iterator.next()
                                // Step one removes every entry whose fileId is configured, so any
                                // existing or duplicate entries for those frames are dropped
                                // before they are re-added.
                                if (set.contains(res.fileId)) {
                                    iterator.remove()
                                }
                            }
                            // Step two appends one temporary entry, with size 0 and mime type 0,
                            // per configured fileId. Step four overwrites those values.
                            set.forEach {
                                list1 += AppResource(it, 0, 0)
                            }

                            // Step three sorts by AppResource's natural ordering, so the temporary
                            // entries move into place among the real frames. The configured
                            // indexes refer to positions in this sorted list.
                            list1.sort()

                            // Step four replaces each configured entry with one that keeps its own
                            // fileId but takes the target's size and mime type. Example:
                            // guide_gif_1_tt4_00021 takes its size and mime type from position 20
                            // after sorting. The loop runs forward, so a target that was replaced
                            // earlier passes on its copied values.
                            list1.forEachIndexed {index, res ->
                                val repeatFrameIndex = map[res.fileId] ?: -1
                                if (repeatFrameIndex != -1) {
                                    try {
                                        val get = list1[repeatFrameIndex]!!
                                        // Keeping res.fileId means the repeated frame still names
                                        // its own file, while the size comes from the frame it
                                        // reuses.
                                        list1[index] = AppResource(res.fileId, get.size, get.mimeType)
                                        // Reports each substitution to the loader's logGeneration,
                                        // with the animation, index, old entry, target index and
                                        // source entry.
                                        AppResourceLoadService.updateFrame("Generate2", baseFileId, index, res, "", repeatFrameIndex, get)
                                    } catch (e: Exception) {
                                        // An index past the list end is rethrown with the
                                        // directory and fileId, and the original exception kept as
                                        // its cause.
                                        throw RuntimeException("AppResource not found:$GifFramesDir/${res.fileId}", e)
                                    }
                                }
                            }

                        }
                    }
                }

            }

        }
        // Registers or overwrites the key "<parentDir>/<fileId>". A repeated call with the same
        // pair keeps the key's first insertion position and stores the newest index, so rerunning
        // applyRepeatFrameConfig leaves the table as it was.
        fun addRepeatFrameConfig(parentDir: String, fileId:String, i:Int){
            AppGifFrameResourceRepeatFrameConfig[ parentDir +"/"+ fileId ] = i
        }

        // Compares on-disk file lengths with the sizes in the loaded manifest and returns the
        // names of directories whose files differ. A directory is checked only when one of dirs
        // contains its name as a substring; for example, passing "AppResource/Gifs" checks
        // gifPackage. Without a loaded manifest it returns an empty list.
        fun findInvalidDirs(context: Context,vararg dirs: String):List<String>{
            val invalidFile = mutableListOf<String>()
            //校准文件长度与配置中是否一致
            val config = cache
            if (config != null){
                // Each single-package block runs only when that package exists. One mismatching
                // entry marks the whole directory, and any stops at the first mismatch it finds.
                config.greetingCardPackage?.apply {
                    val it = this
                    var validShell = ""
                    // validShell ends up holding the last matching dir, but it is used only as a
                    // non-empty flag.
                    for (dir in dirs) {
                        if (dir.contains(GreetingCardDir)) {
                            validShell = dir
                        }
                    }
                    // Missing files throw FileNotFoundException from getResourceFile while the
                    // loader is idle. While the loader is busy, a missing file reads as length 0
                    // and so differs from any non-zero size.
                    if (validShell.isNotEmpty() && it.resourceList.any {
                            val length = getResourceFile(context, GreetingCardDir, it).length().toInt()
                            length != it.size
                        }) {
                        invalidFile.add(GreetingCardDir)
                    }
                    // Leaves only this apply block, so the following packages are still checked.
                    return@apply
                }
               // Same check for Internal_Image; its result is appended after any GreetingCard
               // result.
               config.internalImagePackage?.apply {
                    val it = this
                    var validShell = ""
                    for (dir in dirs) {
                        if (dir.contains(InternalImageDir)) {
                            validShell = dir
                        }
                    }
                    if (validShell.isNotEmpty() && it.resourceList.any {
                            val length = getResourceFile(context, InternalImageDir, it).length().toInt()
                            length != it.size
                        }) {
                        invalidFile.add(InternalImageDir)
                    }
                    return@apply
                }

                // Same check for Gifs. "GifFrames" does not contain "Gifs", so a frames directory
                // never triggers this block.
                config.gifPackage?.apply {
                    val it = this
                    var validShell = ""
                    for (dir in dirs) {
                        if (dir.contains(GifsDir)) {
                            validShell = dir
                        }
                    }
                    if (validShell.isNotEmpty() && it.resourceList.any {
                            val length = getResourceFile(context, GifsDir, it).length().toInt()
                            length != it.size
                        }) {
                        invalidFile.add(GifsDir)
                    }
                    return@apply
                }

                // For GifFrames, one matching dir is enough, so a flag and break replace the
                // string variable used above.
                var validShell = false
                for (dir in dirs) {
                    if (dir.contains(GifFramesDir)) {
                        validShell = true
                        break
                    }
                }
                // Frame packages are checked last, after the three single-package blocks.
                if (validShell) {
                    config.gifFramePackageList?.apply {
                        forEach {outer->
                            outer.resourceList.forEach {
                                // Frames replaced in generateResourceMap carry the source's fileId
                                // and size, so their check reads the source file again and
                                // compares it with the same size.
                                val length = getResourceFile(context, GifFramesDir, it).length().toInt()
                                if(length != it.size) {
                                    invalidFile.add(GifFramesDir)
                                    // Returns from findInvalidDirs itself at the first mismatch,
                                    // with GifFrames added after whatever the earlier blocks
                                    // found. No further frames are read.
                                    return invalidFile
                                }
                            }
                        }
                    }

                }
            }

            // The list is empty when every checked file matches or when no requested dir named a
            // known directory.
            return invalidFile
        }

        // Reads AppResourceManifest.json from assets as UTF-8, parses it, builds the derived
        // tables and device mappings on the new instance, then assigns cache. Any exception, from
        // a missing asset to a missing AppResourceId field, propagates to the caller and leaves
        // the earlier cache value in place. Calling init again parses the file anew and replaces
        // cache.
        fun init(context: Context) {
            // use closes the asset stream even when reading fails.
            val json = context.assets.open("AppResourceManifest.json").use {
                InputStreamReader(it, Charsets.UTF_8).readText()
            }
            // apply runs on the new instance before the assignment, so cache still holds its
            // previous value while generateResourceMap runs. A null parse result skips apply and
            // sets cache to null.
            cache = Gson().fromJson(json, AppResourceManifest::class.java)?.apply {
                // Must run before the device mapping below, because the AppResourceId fields read
                // there are the ones generateResourceMap assigns by reflection.
                generateResourceMap()

                //不同设备类型的资源id映射
                for (type in AppConfig.SupportDeviceType.values()) {
                    // Every supported device type gets an inner map, possibly empty.
                    // getDeviceResourceId therefore always finds one for a known type and falls
                    // back to the given id.
                    if (deviceResourceMap.get(type.type) == null) {
                        deviceResourceMap.put(type.type, SparseArray(8))
                    }
                    val deviceMap = deviceResourceMap.get(type.type)!!
                    // Each put maps an AppResourceId value to another, both read at this moment,
                    // so the map holds the hashes computed for this manifest.
                    when (type) {
                        // Only this device type gets substitutions; every other type keeps an
                        // empty map.
                        AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4 -> {
                            deviceMap.put(AppResourceId.Gif.gif_watch_reboot_tt3, AppResourceId.Gif.gif_watch_reboot_tt4)
                            // This entry maps a Gif id to an AppResourceId.GifFrame value, which
                            // is a GifFrameMap key rather than a ResourceMap key. Its result must
                            // be resolved with getGifFramePackageById.
                            deviceMap.put(AppResourceId.Gif.gif_connect_network_tt3, AppResourceId.GifFrame.gif_frame_watch_connect_network_tt4)
                            deviceMap.put(AppResourceId.Gif.gif_reminder_tt3, AppResourceId.Gif.gif_reminder_tt4)
                            deviceMap.put(AppResourceId.Gif.gif_disconnection_tt3, AppResourceId.Gif.gif_disconnection_tt4)
                            deviceMap.put(AppResourceId.Gif.gif_do_not_disturb_tt3, AppResourceId.Gif.gif_do_not_disturb_tt4)
                            deviceMap.put(AppResourceId.Gif.gif_find_qr_code_tt3, AppResourceId.Gif.gif_find_qr_code_tt4)
                            deviceMap.put(AppResourceId.Gif.gif_greeting_card_tt3, AppResourceId.Gif.gif_greeting_card_tt4)
                            deviceMap.put(AppResourceId.Gif.gif_find_ttid_tt3, AppResourceId.Gif.gif_find_ttid_tt4)
                        }
                        else -> {}
                    }
                }
            }
        }
    }

    class NameSorting
    {
        class VersionedNameComparator : Comparator<String>
        {
            override fun compare(o1: String, o2: String): Int
            {
                // Names of equal length compare as text; otherwise "a_9" against "a_10" gives 9 −
                // 10 = −1, so the shorter one sorts first.
                return if (o1.length != o2.length)
                {
                    val v1 = o1.lastIndexOf('_') + 1
                    val v2 = o2.lastIndexOf('_') + 1
                    Integer.valueOf(o1.substring(v1)) - Integer.valueOf(o2.substring(v2))
                } else
                {
                    o1.compareTo(o2)
                }
            }
        }
    }
}
