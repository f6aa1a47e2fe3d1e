/*
 * Configures Glide for the app: it sets up OkHttp-backed loading for GlideUrl models, the log
 * level, a memory cache and a disk cache in a named directory. The disk cache instance is kept in
 * the companion object. That lets loadCachedFile query the same cache outside any Glide request,
 * keyed by a StableGlideUrl plus the empty signature in DataCacheKey. StableGlideUrl bases its
 * cache key on a possibly rewritten download URL. applyOptions must run, and find its directory,
 * before loadCachedFile can return anything but null.
 */
package com.jalvifen.zenvafen3.config

import android.content.Context
import android.util.Log
import androidx.annotation.NonNull
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.signature.EmptySignature
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.utils.StorageUtils
import okhttp3.OkHttpClient
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

@GlideModule
class ZenvaFenAppGlideModule : AppGlideModule() {

    companion object DiskCacheHelper {
        // 下载接口路径
        val downloadPath = "/Tools/Down.ashx?Code="
        /**
         * Assigned only in applyOptions when the named directory exists, and handed to Glide
         * through the factory lambda, so lookups here and Glide use one instance.
         */
        private lateinit var diskCache: DiskCache

        /**
         * 从磁盘缓存中获取 url 对应的缓存文件
         */
        fun loadCachedFile(url: String): File? {
            // If diskCache was never assigned, reading it throws
            // UninitializedPropertyAccessException, which lands in this catch, gets reported, and
            // the method returns null.
            try {
                val stableGlideUrl = StableGlideUrl(url)
                // The key digests the StableGlideUrl first and then the empty signature, so it
                // depends on the resolved URL from StableGlideUrl.getCacheKey().
                val cacheKey = DataCacheKey(stableGlideUrl, EmptySignature.obtain())
                return diskCache.get(cacheKey)
            } catch (e: Exception) {
                e.printStackTrace()
                CrashManager.reportException(RuntimeException("Glide没有正确初始化配置",e))
            }
            return null
        }

    }

    /**
     * 使用 OkHttp3 访问网络
     */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // A new client is built on every call and wrapped in OkHttpUrlLoader.Factory, registered
        // below for the GlideUrl and InputStream classes.
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(500L, TimeUnit.SECONDS)
            .readTimeout(500L, TimeUnit.SECONDS)
            .writeTimeout(500L, TimeUnit.SECONDS)
            .build()
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(okHttpClient))
        super.registerComponents(context, glide, registry)
    }

    /**
     * 配置日志级别、内存缓存与磁盘缓存
     */
    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // 配置日志级别
        val isEnableLogObserverService: Boolean = AppConfig.get(AppConfig.ConfigKey.isEnableLogObserverService, Boolean::class.java,false)
        // Because this string is fixed and matches neither "beta" nor "alpha" in any case, the
        // branch below depends only on the stored flag: true gives Log.VERBOSE, false gives
        // Log.DEBUG.
        val versionName = "4.3.2"
        if (isEnableLogObserverService || versionName.equals("beta", ignoreCase = true) || versionName.equals("alpha", ignoreCase = true)) {
            builder.setLogLevel(Log.VERBOSE)
        } else {
            builder.setLogLevel(Log.DEBUG)
        }

        // 内存缓存 25M
        builder.setMemoryCache(LruResourceCache((25 * 1024 * 1024).toLong()))

        // The memory cache above is 25 * 1024 * 1024 = 26,214,400 bytes. When getNamedDir returns
        // null, the builder's disk cache is left untouched and diskCache stays unassigned.
        val externalCacheDir = StorageUtils.getNamedDir(context, "GlideDisk")
        if (externalCacheDir != null) {
            // 确保目录存在
            if (!externalCacheDir.exists()) {
                externalCacheDir.mkdirs()
            }
            // 磁盘缓存 250M
            diskCache = DiskLruCacheWrapper.create(externalCacheDir, (250 * 1024 * 1024).toLong())
            // The lambda returns the stored instance, capped at 250 * 1024 * 1024 = 262,144,000
            // bytes, on every call instead of building a new cache.
            builder.setDiskCache { diskCache }
        }
    }

    override fun isManifestParsingEnabled(): Boolean {
        // 不解析 AndroidManifest 中声明的 GlideModule
        return false
    }

    // 自定义一个复合 key
    private class DataCacheKey(
        private val sourceKey: Key, private val signature: Key
    ) : Key {

        /**
         * Both parts feed one digest in a fixed order, so changing either the URL or the signature
         * changes the disk key.
         */
        override fun updateDiskCacheKey(@NonNull messageDigest: MessageDigest) {
            sourceKey.updateDiskCacheKey(messageDigest)
            signature.updateDiskCacheKey(messageDigest)
        }

        /**
         * Equality and the hash both use sourceKey and signature, so two keys built from equal
         * parts behave as the same map key.
         */
        override fun equals(o: Any?): Boolean {
            return o is DataCacheKey &&
                    sourceKey == o.sourceKey &&
                    signature == o.signature
        }

        override fun hashCode(): Int {
            return 31 * sourceKey.hashCode() + signature.hashCode()
        }

        override fun toString(): String { // 格式化输出
            return "DataCacheKey{ sourceKey=$sourceKey, signature=$signature}"
        }
    }

    // 自定义 Glide 缓存 key
    class StableGlideUrl : GlideUrl {
        /**
         * An empty string means the value is not yet resolved. After the first getCacheKey() call
         * the value is frozen, so later changes to the stored server index do not affect this
         * instance.
         */
        private var cachedUrl: String = ""

        constructor(url: String?) : this(url, Headers.DEFAULT)

        constructor(url: String?, headers: Headers) : super(url, headers)

        /**
         * Resolves once and caches the result. When the stored Key_CurServerIndex list begins 0, 0
         * and the URL contains downloadPath, everything up to the marker's end is replaced. For
         * example, "…/Tools/Down.ashx?Code=abc" becomes buildDownloadFileUrl() + "abc". Otherwise
         * the value from toStringUrl() is kept unchanged.
         */
        override fun getCacheKey(): String {
            if (cachedUrl.isEmpty()) {
                var url: String = toStringUrl()
                val curServerIndex: List<Int>? = AppConfig.getList(AppConfig.ConfigKey.curServerIndex, Int::class.java)
                if (!curServerIndex.isNullOrEmpty() && curServerIndex[0] == 0 && curServerIndex[1] == 0) {
                    // 尝试获取下载路径中的文件名参数
                    val index = url.indexOf(downloadPath)
                    if (index != -1) {
                        val fileUrl = url.substring(index + downloadPath.length) // 只保留文件名及其后的部分
                        url = Constant.buildDownloadFileUrl() + fileUrl // 构建新的 URL
                    }
                }
                cachedUrl = url
            }
            return cachedUrl
        }

        override fun equals(other: Any?): Boolean {
            // Compares only resolved URLs, so a plain GlideUrl with the same getCacheKey() result
            // counts as equal and headers are ignored.
            return if (other is GlideUrl)  this.getCacheKey() == other.getCacheKey() else false
        }

        override fun hashCode(): Int {
            return getCacheKey().hashCode()
        }

    }
}
