/*
 * Extension functions that pick an image source: a local resource file found through
 * AppResourceManifest or bundled assets, or otherwise a download URL. Every URL load goes through
 * StableGlideUrl, which carries the stored cookie as a header when one exists, so disk cache keys
 * follow its resolved URL. The cookie is read when each function runs, so requests built earlier
 * keep their old header.
 */
package com.jalvifen.zenvafen3.config

import android.graphics.drawable.Drawable
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder as ImageRequestBuilder
import com.bumptech.glide.RequestManager as ImageRequestManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.model.LazyHeaders
import com.bumptech.glide.request.RequestOptions
import com.zenvafen.timsdk.isNonEmptyFile
import com.zenvafen.timsdk.utils.TimAssetsResourceHelper
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import java.io.File

fun <T> ImageRequestBuilder<T>.loadAssetOrUrl(
    fileId: String,
    assetsDir: String = "Internal_Image",
    fileExtension: String = ""
): ImageRequestBuilder<T> {
    // The download URL always uses the bare fileId, without the extension added for asset lookup.
    val downloadFile: String = Constant.DownloadFile_Base_URL+fileId

    // GreetingCard 与 Internal_Image 目录下的文件名带扩展名，默认为 webp
    val encodedFileId = when {
        // With fileId "x", "GreetingCard" or "Internal_Image" with no extension gives "x.webp" and
        // with "gif" gives "x.gif". Any other directory keeps "x".
        assetsDir == "GreetingCard" || assetsDir == "Internal_Image" ->
            if (fileExtension.isEmpty()) "$fileId.webp" else "$fileId.$fileExtension"
        else -> fileId
    }

    // "gif" maps to 4, "mp4" to 5, and everything else, the empty default included, to 2. The
    // value is passed to computeResourceId along with the raw fileId.
    val type = when (fileExtension) {
        "gif" -> 4
        "mp4" -> 5
        else -> 2
    }
    val resourceId = AppResourceManifest.computeResourceId(assetsDir, fileId, type)
    val manifestItem = AppResourceManifest.getResourceById(resourceId)
    // A manifest entry takes precedence over bundled assets. The !! throws NullPointerException if
    // getResourceFile returns null for a found entry.
    val absolutePath: String? = if (manifestItem != null) {
        AppResourceManifest.getResourceFile(AppConfig.getAppContext(), assetsDir, manifestItem)!!.absolutePath
    } else {
        TimAssetsResourceHelper.getFilePathFromAssets(assetsDir, encodedFileId, true, true)
    }
    return when {
        absolutePath.isNullOrEmpty() -> {
            // 本地没有文件，使用 Glide 加载 URL
            loadUrlWithCookies(downloadFile)
        }
        // A path that exists but fails isNonEmptyFile falls to the last branch and is downloaded
        // instead.
        isNonEmptyFile(absolutePath) -> {
            // 本地有文件加载文件
            load(File(absolutePath))
        }
        else -> {
            // 本地文件不可用，跳过内存缓存后加载 URL
            val disableMemoryCache = apply(
                RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE)
                    .priority(Priority.LOW) // 降低优先级
                    .skipMemoryCache(true) // 跳过内存缓存
            )
            // apply returns the builder with the options set, so the URL load below runs with low
            // priority, no memory cache, and DiskCacheStrategy.NONE.
            disableMemoryCache.loadUrlWithCookies(downloadFile)
        }
    }
}

/**
 * 通用Glide请求构建器扩展函数
 * 为任何 ImageRequestBuilder 添加统一的Cookie处理逻辑
 */
fun <T> ImageRequestBuilder<T>.loadUrlWithCookies(url: String): ImageRequestBuilder<T> {
    // A null or empty stored cookie leaves the headers empty; otherwise the value is added under
    // the name "Cookie".
    val headersBuilder = LazyHeaders.Builder()
    val storedCookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
    if (!storedCookie.isNullOrEmpty()) {
        headersBuilder.addHeader("Cookie", storedCookie)
    }
    val glideUrl = ZenvaFenAppGlideModule.StableGlideUrl(url, headersBuilder.build())
    return load(glideUrl)
}

/**
 * 以 Drawable 形式加载带 Cookie 的 URL
 */
fun ImageRequestManager.loadDrawableWithCookies(url: String): ImageRequestBuilder<Drawable> {
    // Shares the same cookie logic as loadUrlWithCookies but starts from the request manager,
    // returning a Drawable builder.
    val headersBuilder = LazyHeaders.Builder()
    val storedCookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
    if (!storedCookie.isNullOrEmpty()) {
        headersBuilder.addHeader("Cookie", storedCookie)
    }
    val glideUrl = ZenvaFenAppGlideModule.StableGlideUrl(url, headersBuilder.build())
    return load(glideUrl)
}

// The same loads in call form, with the builder or manager as first argument, and loadUrl as the
// callers' short name for loadUrlWithCookies.
@JvmName("loadUrlWithCookiesOf")
fun <T> loadUrlWithCookies(builder: ImageRequestBuilder<T>, url: String): ImageRequestBuilder<T> = builder.loadUrlWithCookies(url)

fun <T> ImageRequestBuilder<T>.loadUrl(url: String): ImageRequestBuilder<T> = loadUrlWithCookies(url)

@JvmName("loadDrawableWithCookiesOf")
fun loadDrawableWithCookies(manager: ImageRequestManager, url: String): ImageRequestBuilder<Drawable> = manager.loadDrawableWithCookies(url)
