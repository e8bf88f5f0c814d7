/*
 * Performs HTTP calls against a configurable server: JSON requests, file downloads, JSON posts
 * whose reply is saved as a file, and bitmap fetches with an in-memory cache. Each public method
 * reads the base URL and token from ServerPrefs on the calling thread, then hands the blocking
 * network work to a shared thread pool. Results are posted back through a main-looper Handler.
 * Empty-path rejections, existing files and cache hits instead call back at once on the caller's
 * thread. Relative paths are appended to the base URL, and shutdown must come last because the
 * stopped pool rejects any later task.
 */
package com.lanrarex.child

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

class ApiClient(
    private val context: Context
) {
    companion object {
        /**
         * Sends the JSON payload and, on a 2xx reply, streams the body into a sibling ".tmp" file
         * that is renamed onto destFile, so destFile appears only once it is complete. Failure
         * text comes from the server's JSON "error" field, else "HTTP <code>", else the exception
         * message. The callback is posted exactly once, after the connection is closed.
         */
        @JvmStatic
        fun postJsonForBinary(
            fullUrl: String,
            destFile: File,
            client: ApiClient,
            token: String,
            baseUrl: String,
            payload: String,
            callback: (Boolean, String?) -> Unit
        ) {
            var ok = false
            var errMsg: String? = null
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    doOutput = true
                    connectTimeout = 8000
                    readTimeout = 35000
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // The bearer token goes only to URLs that begin with the base URL, so absolute
                    // URLs on other hosts never receive it.
                    if (token.isNotEmpty() && fullUrl.startsWith(baseUrl)) setRequestProperty("Authorization", "Bearer $token")
                }
                conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                if (code in 200..299) {
                    destFile.parentFile?.mkdirs()
                    val tmp = File(destFile.parentFile, destFile.name + ".tmp")
                    conn.inputStream.use { input -> tmp.outputStream().use { o -> input.copyTo(o, 8192) } }
                    // The && short-circuits, so a zero-length temp file is never renamed and the
                    // call reports failure.
                    ok = tmp.length() > 0 && tmp.renameTo(destFile)
                    if (!ok) errMsg = "云端语音返回空音频"
                } else {
                    // A missing error stream yields an empty string, which JSONObject rejects;
                    // that exception is swallowed just below.
                    val raw = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                    var serverErr: String? = null
                    try {
                        serverErr = JSONObject(raw).optString("error")
                    } catch (_: Exception) {
                    }
                    // optString returns an empty string when the key is absent. For example, a 502
                    // reply with an HTML body gives "HTTP 502".
                    errMsg = if (!serverErr.isNullOrBlank()) serverErr else "HTTP $code"
                }
            } catch (e: Exception) {
                errMsg = e.message ?: "网络请求失败"
            } finally {
                conn?.disconnect()
            }
            client.mainHandler.post(AppUpdateTask(callback, Ref.BooleanRef().also { it.element = ok }, Ref.ObjectRef<String?>().also { it.element = errMsg }, 0))
        }

        /**
         * Uses the same temp-file-then-rename download as postJsonForBinary, but it has no size
         * check, so an empty 2xx body still creates destFile. Non-2xx codes and all exceptions
         * simply report false.
         */
        @JvmStatic
        fun downloadToFile(
            fullUrl: String,
            destFile: File,
            client: ApiClient,
            token: String,
            baseUrl: String,
            callback: (Boolean) -> Unit
        ) {
            var ok = false
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 15000
                    if (token.isNotEmpty() && fullUrl.startsWith(baseUrl)) setRequestProperty("Authorization", "Bearer $token")
                }
                val code = conn.responseCode
                if (code in 200..299) {
                    destFile.parentFile?.mkdirs()
                    val tmp = File(destFile.parentFile, destFile.name + ".tmp")
                    conn.inputStream.use { input -> tmp.outputStream().use { output -> input.copyTo(output, 8192) } }
                    ok = tmp.renameTo(destFile)
                }
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
            client.mainHandler.post { callback(ok) }
        }
    }

    /**
     * status is 0 when an exception prevented any HTTP reply, and json is null whenever the body
     * was not a parsable JSON object.
     */
    data class ApiResult(
        val ok: Boolean,
        val status: Int,
        val json: JSONObject?,
        val error: String?
    )

    /**
     * A cached pool creates threads on demand, so concurrent calls run in parallel and are not
     * serialized.
     */
    private val executor = Executors.newCachedThreadPool()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * With the default sizeOf, each entry counts as 1, so the cache holds at most 32 bitmaps keyed
     * by full URL and evicts the least recently used.
     */
    private val bitmapCache = object : LruCache<String, Bitmap>(32) {}

    /** 返回 true 表示本地已存在或下载成功 */
    fun fetchBinaryToFile(pathOrUrl: String, destFile: File, callback: (Boolean) -> Unit) {
        if (pathOrUrl.isEmpty()) {
            callback(false)
            return
        }
        // A non-empty destFile counts as already downloaded: no request is made and the callback
        // runs synchronously. An empty leftover file is fetched again.
        if (destFile.exists() && destFile.length() > 0) {
            callback(true)
            return
        }
        val baseUrl = ServerPrefs.getServerUrl(context)
        // Absolute http(s) URLs are used as given, and anything else is treated as a path and
        // concatenated onto the base URL without adding a separator.
        val fullUrl = if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) pathOrUrl else baseUrl + pathOrUrl
        val token = ServerPrefs.getChildToken(context)
        executor.execute(BackgroundTask(fullUrl, destFile, this, token, baseUrl, callback))
    }

    /** POST JSON；成功时把响应体直接流式写到 destFile。 */
    fun postJsonForBinaryFile(
        path: String,
        body: JSONObject,
        destFile: File,
        callback: (Boolean, String?) -> Unit
    ) {
        val baseUrl = ServerPrefs.getServerUrl(context)
        val fullUrl = if (path.startsWith("http://") || path.startsWith("https://")) path else baseUrl + path
        val token = ServerPrefs.getChildToken(context)
        // The body is serialized here on the caller's thread, so changing the JSONObject after
        // this call does not alter what is sent.
        val payload = body.toString()
        executor.execute(ImageAnalysisTask(fullUrl, destFile, this, token, baseUrl, payload, callback))
    }

    fun fetchBitmap(pathOrUrl: String, callback: (Bitmap?) -> Unit) {
        if (pathOrUrl.isEmpty()) {
            callback(null)
            return
        }
        val baseUrl = ServerPrefs.getServerUrl(context)
        val fullUrl = if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) pathOrUrl else baseUrl + pathOrUrl
        // The cache lookup uses the resolved URL, so a relative path and its absolute form share
        // one entry.
        bitmapCache.get(fullUrl)?.let { cached ->
            callback(cached)
            return
        }
        val token = ServerPrefs.getChildToken(context)
        executor.execute {
            var bitmap: Bitmap? = null
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 8000
                    readTimeout = 12000
                    if (token.isNotEmpty() && fullUrl.startsWith(baseUrl)) {
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                }
                val code = conn.responseCode
                if (code in 200..299) {
                    // decodeStream returns null for data it cannot decode, so such a reply is
                    // neither cached nor distinguished from a network failure.
                    conn.inputStream.use { input -> bitmap = BitmapFactory.decodeStream(input) }
                }
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
            bitmap?.let { bitmapCache.put(fullUrl, it) }
            mainHandler.post(DispatchRunnable(callback, 2, bitmap))
        }
    }

    fun request(
        method: String,
        path: String,
        json: JSONObject? = null,
        withAuth: Boolean = true,
        callback: (ApiResult) -> Unit
    ) {
        val baseUrl = ServerPrefs.getServerUrl(context)
        // With withAuth false the token is empty, so the Authorization header is skipped below.
        val token = if (withAuth) ServerPrefs.getChildToken(context) else ""
        executor.execute(ImageAnalysisTask(baseUrl, path, this, method, token, json, callback))
    }

    fun shutdown() {
        executor.shutdownNow()
    }

    fun sendRequest(
        baseUrl: String,
        path: String,
        client: ApiClient,
        method: String,
        token: String,
        json: JSONObject?,
        callback: (ApiResult) -> Unit
    ) {
        var conn: HttpURLConnection? = null
        try {
            // The path is always appended to the base URL, so unlike the other methods an absolute
            // URL is not recognised here.
            val url = URL(baseUrl + path)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 8000
                readTimeout = 15000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("X-App-Platform", "android")
                setRequestProperty("X-App-VersionCode", "612141649")
                if (token.isNotEmpty()) {
                    setRequestProperty("Authorization", "Bearer $token")
                }
                // The body is written only for POST, PATCH and PUT. A JSON object passed with GET
                // or DELETE is silently dropped.
                if (json != null && (method == "POST" || method == "PATCH" || method == "PUT")) {
                    doOutput = true
                    OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
                        writer.write(json.toString())
                    }
                }
            }

            val code = conn.responseCode
            // Non-2xx replies are read from the error stream, so server error bodies can still be
            // parsed for their "error" field.
            val reader = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = reader?.let {
                BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { br -> br.readText() }
            }.orEmpty()
            val parsed = runCatching { JSONObject(text) }.getOrNull()

            val ok = code in 200..299
            val errorMessage = if (ok) {
                null
            } else {
                // An "error" field that is missing or empty falls back to a message containing the
                // code. For example, 404 with {"error":""} yields the HTTP 404 text.
                parsed?.optString("error", "")?.takeIf { it.isNotEmpty() } ?: "请求失败（HTTP $code）"
            }

            client.mainHandler.post(SpeechTask(callback, ok, code, parsed, errorMessage))
        } catch (e: Exception) {
            // The exception message is matched case-insensitively: DNS failures and refused
            // connections get fixed user-facing text, and other exceptions embed their localized
            // message.
            val message = e.message.let { msg ->
                when {
                    msg?.contains("Unable to resolve host", true) == true ->
                        "无法连接网络，请检查设备网络设置后重试"

                    msg?.contains("failed to connect", true) == true ->
                        "连接服务器失败，请检查网络连接后重试"

                    else -> "网络请求出错：${e.localizedMessage ?: "请稍后重试"}"
                }
            }
            // Status 0 tells callers that the request never got an HTTP response.
            client.mainHandler.post(DispatchRunnable(callback, 1, message))
        } finally {
            conn?.disconnect()
        }
    }

}
