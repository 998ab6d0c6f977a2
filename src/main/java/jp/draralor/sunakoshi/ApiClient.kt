/*
 * Fetches the status JSON that the alert check and the widgets read from the water-level site. The
 * WebView's cookies for the site go with the request, so the site can tell whether the user is
 * logged in and say so in siteLoggedIn.
 */
package jp.draralor.sunakoshi

import android.webkit.CookieManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ApiClient {
    private const val SITE_URL = "https://water-level.example/"
    private const val STATUS_URL = "https://water-level.example/api/status"

    /** 状態 JSON を取得する。200 以外の応答や通信エラーは例外になる。 */
    fun fetchStatusJson(timeoutMs: Int): String {
        val conn = URL(STATUS_URL).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            CookieManager.getInstance().getCookie(SITE_URL)?.let { conn.setRequestProperty("Cookie", it) }
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }
}
