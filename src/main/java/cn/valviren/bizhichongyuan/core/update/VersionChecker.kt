/*
 * Fetches a remote version manifest and decides whether an update is offered. fetch and
 * fetchUpdate both send a GET on the IO dispatcher with 3-second connect and read timeouts and
 * pass the body to parse. Any exception, non-2xx status or parse failure becomes null. parse reads
 * each field with a regular expression, not a JSON parser. fetchUpdate also filters the result
 * through needUpdate and completes a relative downloadUrl with absoluteUrl, logging each outcome
 * under TAG.
 */
package cn.valviren.bizhichongyuan.core.update

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** version.json → VersionInfo */
object VersionChecker {
    private const val TAG = "BzcyUpdate"

    /**
     * Each field keeps its default when the manifest lacks it or has a value of the wrong kind.
     */
    data class VersionInfo(
        val update: Boolean = false,
        val force: Boolean = false,
        val versionCode: Int = 0,
        val versionName: String = "",
        val updateDesc: String = "",
        val downloadUrl: String = "",
        val md5: String = "",
        val publishTime: Long = 0L,
        /** 来自服务端 "level"，空白表示未指定 */
        val levelWire: String = "",
        val fileSize: Long = 0L
    ) {
        /**
         * A blank levelWire is passed as null, so UpdateRules decides with only force and the two
         * version names.
         */
        fun levelFor(localVersionName: String): UpdateLevel =
            UpdateRules.determineLevel(
                force,
                localVersionName,
                versionName,
                levelWire.ifBlank { null }
            )
    }

    /** @return null = 请求失败 / 非 2xx / 解析失败 */
    suspend fun fetch(url: String = "${base()}/upload/update/version.json"): VersionInfo? =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 3_000
                    readTimeout = 3_000
                    requestMethod = "GET"
                }
                try {
                    // Returning from runCatching still runs the finally block, so the connection
                    // is closed on this path too.
                    if (conn.responseCode !in 200..299) return@runCatching null
                    val json = conn.inputStream.bufferedReader().use { it.readText() }
                    parse(json)
                } finally {
                    // This runs on every path: success, early return and thrown exception.
                    conn.disconnect()
                }
            }.getOrNull()
        }

    fun parse(json: String): VersionInfo? {
        // The manifest is accepted only when code is present and parses to 0. A missing or
        // non-numeric code gives null here, which is not 0, so "code":1 and a missing code both
        // give null.
        if (intField(json, "code") != 0) return null
        return VersionInfo(
            update = boolField(json, "update") ?: false,
            force = boolField(json, "force") ?: false,
            versionCode = intField(json, "versionCode") ?: 0,
            versionName = strField(json, "versionName").orEmpty(),
            updateDesc = strField(json, "updateDesc").orEmpty(),
            downloadUrl = strField(json, "downloadUrl").orEmpty(),
            md5 = strField(json, "md5").orEmpty(),
            publishTime = longField(json, "publishTime") ?: 0L,
            levelWire = strField(json, "level").orEmpty(),
            fileSize = longField(json, "fileSize") ?: 0L
        )
    }

    fun needUpdate(currentVersionCode: Int, info: VersionInfo): Boolean =
        UpdateRules.needUpdate(currentVersionCode, info.update, info.versionCode)

    /**
     * Only the first match anywhere in the text is used, even inside a nested object. Group 1
     * keeps the quotes of a string, so "md5":"ab" yields the quoted text. A number stops at a
     * non-digit, so 1.5 yields 1, and a null value gives no match.
     */
    private fun rawField(json: String, name: String): String? {
        val re = Regex(
            "\"${Regex.escape(name)}\"\\s*:\\s*(\"([^\"]*)\"|true|false|-?\\d+)"
        )
        return re.find(json)?.groupValues?.getOrNull(1)
    }

    /**
     * Quotes are stripped only when both are there, so an unquoted "versionName":12 still comes
     * through as the text 12.
     */
    private fun strField(json: String, name: String): String? =
        rawField(json, name)?.removeSurrounding("\"")

    /**
     * A number outside Int range gives null, so versionCode falls back to 0.
     */
    private fun intField(json: String, name: String): Int? =
        rawField(json, name)?.toIntOrNull()

    private fun longField(json: String, name: String): Long? =
        rawField(json, name)?.toLongOrNull()

    /**
     * A quoted "true" arrives with its quotes, does not match either branch, and gives null.
     */
    private fun boolField(json: String, name: String): Boolean? =
        when (rawField(json, name)) {
            "true" -> true
            "false" -> false
            else -> null
        }

    /** The update server: system property bizhichongyuan.update.base, else https://update.example. */
    private fun base(): String =
        System.getProperty("bizhichongyuan.update.base", "https://update.example")

    /** 服务端给出的 downloadUrl 为相对路径时，拼到域名上 */
    fun absoluteUrl(raw: String): String {
        // A blank path gives an empty string, not the bare base address.
        if (raw.isBlank()) return ""
        return when {
            raw.startsWith("http://") || raw.startsWith("https://") -> raw
            // Both "/a.apk" and "a.apk" become base() followed by "/a.apk".
            raw.startsWith("/") -> base() + raw
            else -> "${base()}/$raw"
        }
    }

    /** 本地 versionCode → 有更新时返回解析好的 VersionInfo（downloadUrl 已补全），否则 null */
    suspend fun fetchUpdate(
        localVersionCode: Int,
        localVersionName: String,
        url: String = "${base()}/upload/update/version.json"
    ): VersionInfo? = withContext(Dispatchers.IO) {
        // Exceptions such as a malformed URL, a timeout or an I/O error are logged by onFailure.
        // Deliberate null returns are not logged as failures.
        runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 3_000
                readTimeout = 3_000
                requestMethod = "GET"
                // Only this request sends no-cache; fetch does not.
                setRequestProperty("Cache-Control", "no-cache")
            }
            try {
                if (conn.responseCode !in 200..299) {
                    Log.w(TAG, "check http ${conn.responseCode} $url")
                    return@runCatching null
                }
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val info = parse(json) ?: run {
                    Log.w(TAG, "parse failed: $json")
                    return@runCatching null
                }
                if (!needUpdate(localVersionCode, info)) {
                    Log.i(TAG, "no update local=$localVersionCode remote=${info.versionCode}")
                    return@runCatching null
                }
                Log.i(TAG, "update found local=$localVersionCode remote=${info.versionCode}")
                // copy replaces only downloadUrl and leaves every other parsed field as it is.
                info.copy(downloadUrl = absoluteUrl(info.downloadUrl))
            } finally {
                conn.disconnect()
            }
        }.onFailure { Log.w(TAG, "check failed", it) }.getOrNull()
    }
}
