/*
 * Sends multipart/form-data POST uploads over HttpURLConnection for the Qutts HttpEngine
 * interface, streaming form fields and files while reporting progress. enqueue runs performRequest
 * on a shared thread pool and returns the QuttsTaskAdapter at once. executeSync runs it on the
 * calling thread and returns the parsed value stored as the DownloadConnection's tag.
 * performRequest builds the URL and headers, sums the body size up front, writes the fields, then
 * each file's part header and content, then the closing delimiter, and finally reads and parses a
 * 200 response. The DownloadConnection registered on the adapter holds the connection and streams,
 * and is cancelled when performRequest exits.
 */
package com.jalvifen.zenvafen3.utils

import android.text.TextUtils
import android.util.Log
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.ApiRequest
import com.lorrerel.qutts.CallbackExecutor
import com.lorrerel.qutts.DebugConfig
import com.lorrerel.qutts.HttpEngine
import http.HttpRequestCallback
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class UploadFileHttpEngine : HttpEngine {
    /**
     * Does the whole request on the current thread. Only onStart is posted to the main executor
     * and onResult to the api's executor; progress, header and error callbacks run on this thread.
     */
    private fun <R> performRequest(
        taskAdapter: QuttsTaskAdapter, api: ApiRequest, callback: HttpRequestCallback<R>
    ) {
        // 下载连接
        val downloadConnection = DownloadConnection()
        // The adapter is given the DownloadConnection before any I/O, so a cancel from outside can
        // reach the connection and streams as soon as they are set.
        taskAdapter.setTask(downloadConnection)
        // executeSync has already set the api, so only enqueue's adapter gets it here.
        if (taskAdapter.getRequest() == null) taskAdapter.setRequest(api)
        try {
            CallbackExecutor.main.execute {
                callback.onStart()
            }
            val baseUrl = api.getBaseUrl()
            val path = api.getPath()
            val query = api.getQuery()
            val url = StringBuilder(baseUrl)
            // 路径
            if (!TextUtils.isEmpty(path)) {
                // Joins with exactly one slash when the base lacks one: base "a/b" with path "up"
                // gives "a/b/up", and base "a/b/" gives the same.
                if (baseUrl.endsWith("/")) url.append(path)
                else url.append('/').append(path)
            }
            // query
            if (!TextUtils.isEmpty(query)) url.append('?').append(query)
            val urlConnection = URL(url.toString()).openConnection() as HttpURLConnection
            downloadConnection.connection = urlConnection
            // 方法
            val requestMethod = api.getMethod()
            urlConnection.requestMethod = requestMethod
            urlConnection.doInput = true
            urlConnection.doOutput = true

            // The method check comes after the connection is opened but before connect(), so a
            // non-POST api reports onError and returns without sending anything. The finally block
            // still cancels the DownloadConnection.
            if (!"POST".equals(requestMethod, true)) {
                callback.onError(taskAdapter, RuntimeException("UploadFileHttpEngine只支持Post请求!"))
                return
            }
            //不允许使用缓存
            urlConnection.useCaches = false
            urlConnection.readTimeout = 5 * 1000
            urlConnection.connectTimeout = 5 * 1000
            urlConnection.setRequestProperty("Connection", "keep-alive")
            urlConnection.setRequestProperty("Accept-Charset", "UTF-8")
            urlConnection.setRequestProperty("Accept", "application/json")

            val userAgent = String.format(
                "%s/%s (Linux; Android %s; %s Build/%s; %s,%s)", "Qutts",
                "v1.0.2-beta9",
                android.os.Build.VERSION.RELEASE,
                android.os.Build.MANUFACTURER,
                android.os.Build.ID,
                "ZenvaFen3",
                "4.3.2"
            )

            urlConnection.addRequestProperty("User-Agent", userAgent)
            // A cancel requested by the callback at this point returns before any body is written.
            // No further callback is made.
            if (callback.shouldCancel(taskAdapter)) return
            // 添加header
            val headers = api.getHeaders()
            if (headers != null) for (key in headers.keys) {
                // Header keys and values are cast to String, so any other type throws and ends in
                // onError.
                urlConnection.setRequestProperty(key as String, headers[key] as String)
            }

            // 额外处理文件相关内容
            val upload = api.getUpload()
            // The boundary here must match the one used in every part delimiter and in lastByte,
            // or the server cannot split the parts.
            urlConnection.addRequestProperty("Content-Type", "multipart/form-data;boundary=$boundary")
            // The first counter is the expected body size, used as the total in every
            // onUploadProgress call. The second counter is the number of bytes written so far.
            var allProgressByteArraySize = 0L
            var allProgressByteArraySizeWrite = 0L
            //开始合成最终请求内容
            val fixSb = StringBuffer()
            // 添加表单数据
            val fields = upload.getFields()
            if (fields != null && fields.isNotEmpty()) for (entry in fields) {
                fixSb.append(hyphens + boundary + lineEnd)
                    .append("Content-Disposition: form-data; name=\"" + entry.key + "\"" + lineEnd + lineEnd)
                    .append(entry.value + lineEnd)
            }
            // 添加文件数据
            val fileCount = upload.getFileCount()

            // Holds two entries per file: the opening delimiter line, then that file's part
            // header. Entry i and entry i+1 belong to the file at realFileIndexList[i / 2].
            val limit1CountList = ArrayList<ByteArray>()
            val realFileIndexList = ArrayList<Int>()
            // Closing delimiter written after all parts; its size is counted into the total in
            // both branches.
            val lastByte = (lineEnd + hyphens + boundary + hyphens + lineEnd).toByteArray()
            urlConnection.setChunkedStreamingMode(0)
            urlConnection.connect()
            val os = urlConnection.outputStream
            downloadConnection.outputStream = os
            if (fileCount > 0) {
                // 初始化数据
                downloadConnection.listeners = ArrayList()
                val lineByte = (hyphens + boundary + lineEnd).toByteArray()
                for (i in 0 until fileCount) {
                    // Null file slots are skipped, so realFileIndexList keeps the original
                    // indices. The fallback name "file$i" uses the original index as well.
                    val fileItem = upload.getFile(i) ?: continue
                    realFileIndexList.add(i)
                    downloadConnection.listeners!!.add(fileItem)
                    val delimiterByte = if (limit1CountList.isEmpty()) lineByte else (lineEnd + hyphens + boundary + lineEnd).toByteArray()
                    limit1CountList.add(delimiterByte)
                    val type = fileItem.getContentType()
                    val realType = if (type.isNullOrEmpty()) "application/octet-stream" else type
                    val fileContentKey = fileItem.getContentKey() ?: "file"
                    val fileName = fileItem.getFile()?.name ?: "file$i"
                    val fileHeaderByte = ("Content-Disposition:form-data;name=\"" + fileContentKey
                            + "\";filename=\"" + fileName + "\"" + lineEnd + "Content-Type:" + realType
                            + lineEnd
                            + lineEnd).toByteArray()
                    // The total is built before anything is written. For example, a 100-byte field
                    // block, one 3000-byte file whose delimiter line and header come to 90 bytes,
                    // and a 50-byte closing line give 3240.
                    allProgressByteArraySize += (delimiterByte.size + fileHeaderByte.size) + fileItem.length()
                    limit1CountList.add(fileHeaderByte)
                }
                allProgressByteArraySize += lastByte.size

                // When files exist, the field block is sent before any file part. Its size is
                // added to both counters only here, so the first progress call already has the
                // full total.
                if (fixSb.isNotEmpty()) {
                    val toByteArray = fixSb.toString().toByteArray()
                    allProgressByteArraySize += toByteArray.size
                    allProgressByteArraySizeWrite += toByteArray.size
                    os.write(toByteArray)
                    callback.onUploadProgress(allProgressByteArraySizeWrite, allProgressByteArraySize)
                }

                // Steps two entries at a time, so i / 2 is the position of the file in
                // realFileIndexList.
                for (i in limit1CountList.indices step 2) {
                    //写入头数据
                    val frontContentByte = limit1CountList[i]
                    allProgressByteArraySizeWrite += frontContentByte.size
                    os.write(frontContentByte)

                    val headerByte = limit1CountList[i + 1]
                    allProgressByteArraySizeWrite += headerByte.size
                    os.write(headerByte)

                    callback.onUploadProgress(allProgressByteArraySizeWrite, allProgressByteArraySize)

                    val buff = ByteArray(1024)
                    var bufferSize = 0
                    var len: Int
                    val dec = upload.getFile(realFileIndexList[i / 2])
                    var pos = 0L
                    var progressStep = 0
                    // Reads the file item by position in 1024-byte chunks until it returns -1.
                    // Each chunk is counted into the write counter.
                    while (dec.read(pos, buff).also { len = it } != -1) {
                        os.write(buff, 0, len)
                        bufferSize += len
                        pos += len
                        allProgressByteArraySizeWrite += len
                        progressStep++
                        if (bufferSize + 1024 >= maxBufferSize) {
                            os.flush();
                            bufferSize = 0
                        }
                        // Progress is reported every third chunk, about every 3 KB, rather than
                        // after each read.
                        if (progressStep == 3) {
                            callback.onUploadProgress(allProgressByteArraySizeWrite, allProgressByteArraySize)
                            progressStep = 0
                        }
                    }
                }
            } else {
                // With no files, the body is only the field block plus the closing delimiter.
                allProgressByteArraySize += lastByte.size
                if (fixSb.isNotEmpty()) {
                    val toByteArray = fixSb.toString().toByteArray()
                    allProgressByteArraySize += toByteArray.size
                    allProgressByteArraySizeWrite += toByteArray.size
                    os.write(toByteArray)
                    callback.onUploadProgress(allProgressByteArraySizeWrite, allProgressByteArraySize)
                }
            }
            os.write(lastByte)
            allProgressByteArraySizeWrite += lastByte.size
            os.flush()
            // After the final flush, the write counter equals the precomputed total, so this call
            // reports full upload progress.
            callback.onUploadProgress(allProgressByteArraySizeWrite, allProgressByteArraySize)
            // Reading the response code waits for the server's reply to the written body.
            val httpStateCode = urlConnection.responseCode
            if (httpStateCode != HttpURLConnection.HTTP_OK) {
                if (DebugConfig.isDebug) {
                    Log.e(
                        "Qutts",
                        "handleRequest() Error at called by interface " + url + ": jsonParams=" + null
                                + ",httpStateCode=" + httpStateCode + ",result= " + urlConnection.responseMessage
                    )
                }
                //请求错误
                val errorMsg = java.lang.String.format("httpStateCode:%d, message:%s", httpStateCode, urlConnection.responseMessage)
                // A non-200 status is reported through onError, but execution goes on to deliver
                // headers; only a 200 opens the input stream.
                callback.onError(taskAdapter, RuntimeException(errorMsg))
            }
            // 返回当前的header信息
            callback.onHeaders(taskAdapter, urlConnection.headerFields)
            if (httpStateCode == HttpURLConnection.HTTP_OK) {
                val inputStream = BufferedInputStream(urlConnection.inputStream)
                downloadConnection.inputStream = inputStream
                // The write counter is reused as the download total. HttpURLConnection gives -1
                // here when the server sends no length.
                allProgressByteArraySizeWrite = urlConnection.contentLength.toLong()
                var len: Int
                var processCount = 0L
                val bytes = ByteArray(2048)
                val es = ByteArrayOutputStream()
                while (inputStream.read(bytes).also { len = it } != -1) {
                    processCount += len
                    es.write(bytes, 0, len)
                    // Progress is reported after every read of up to 2048 bytes, with the running
                    // byte count.
                    callback.onDownloadProgress(processCount, allProgressByteArraySizeWrite)
                }
                val byteArray = es.toByteArray()
                val data = callback.parseResponse(taskAdapter, byteArray)
                // The parsed value is stored as the tag, which is what executeSync returns.
                downloadConnection.tag = data
                if (DebugConfig.isDebug) {
                    Log.w(
                        "Qutts", "handleRequest() api: " + url + ",jsonParams: " + null + ", result: " + String(byteArray)
                    )
                }
                // The result is delivered only if the adapter was not cancelled, and it runs on
                // the api's callback executor.
                if (!taskAdapter.isCanceled()) api.getCallbackExecutor().execute { callback.onResult(taskAdapter, data) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception from URL building, writing, reading or parsing ends here and is passed
            // to onError on this thread.
            callback.onError(taskAdapter, e)
        } finally {
            // 断开连接
            downloadConnection.cancel()
        }
    }

    override fun <R> enqueue(api: ApiRequest?, callback: HttpRequestCallback<R>): ApiCall {
        val taskAdapter = QuttsTaskAdapter()
        // A null api makes no request and no callback. The caller still gets an adapter.
        if (api != null) command.execute { performRequest(taskAdapter, api, callback) }
        return taskAdapter
    }

    override fun newEngine(): HttpEngine = UploadFileHttpEngine()

    override fun <R> executeSync(api: ApiRequest?, callback: HttpRequestCallback<R>?): R {
        val taskAdapter = QuttsTaskAdapter()
        taskAdapter.setRequest(api)
        // ifAllNotNull guards the call, so performRequest runs only when both api and callback are
        // non-null.
        ifAllNotNull(arrayOf<Any?>(api, callback)) { performRequest(taskAdapter, api!!, callback!!) }
        // The value comes from the DownloadConnection that performRequest stored on the adapter.
        // Its tag is set only after a 200 response has been parsed; with no request it is null.
        @Suppress("UNCHECKED_CAST") val tag = (taskAdapter.getTask() as? DownloadConnection)?.tag as R
        return tag
    }

    companion object {
        private const val boundary = "-----zagf--ujghpl59zdOW#78sg16510d1hq$"       // 数据分隔线
        private const val lineEnd = "\r\n"
        private const val hyphens = "--"
        /**
         * The flush threshold used while writing file content: 2 * 1024 * 1024 bytes.
         */
        private const val maxBufferSize = 2 * 1024 * 1024

        // 固定核心线程数
        private val command: ExecutorService = ThreadPoolExecutor(
            4, 64,
            60L, TimeUnit.SECONDS,
            SynchronousQueue(),  // 使用SynchronousQueue作为队列（无缓冲）
            { r -> Thread(r, "UploadFileHttpEngine").also { it.isDaemon = true; it.priority = Thread.MAX_PRIORITY } }
        )
    }
}
