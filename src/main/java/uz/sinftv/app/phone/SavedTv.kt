/*
 * Parses scanned codes into a TV record and keeps one record in a private preferences file, with
 * each save overwriting the previous TV.
 */
package uz.sinftv.app.phone

import android.content.Context
import android.net.Uri

/**
 * Telefon tanlagan TV. QR kod matni: sinftv://...?id=..&h=HOST&p=PORT&n=NAME
 * Oxirgi tanlangan TV eslab qolinadi (keyingi ochishda tugma).
 */
data class SavedTv(val id: String, val host: String, val port: Int, val name: String) {
    companion object {
        private const val FILE = "sinftv_phone"

        fun load(context: Context): SavedTv? {
            val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            // Without an id or host nothing counts as saved; a missing port falls back to 8765 and
            // a missing name to TV, matching fromQr's defaults.
            val id = p.getString("id", null) ?: return null
            val host = p.getString("host", null) ?: return null
            return SavedTv(id, host, p.getInt("port", 8765), p.getString("name", null) ?: "TV")
        }

        fun save(context: Context, tv: SavedTv) {
            // apply writes to disk asynchronously, but the in-memory preferences update at once,
            // so an immediate load returns the new TV.
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
                .putString("id", tv.id)
                .putString("host", tv.host)
                .putInt("port", tv.port)
                .putString("name", tv.name)
                .apply()
        }

        /** QR matnidan SavedTv. sinftv:// sxemasi bo'lmasa — null. */
        fun fromQr(text: String?): SavedTv? {
            if (text.isNullOrBlank()) return null
            return try {
                val u = Uri.parse(text.trim())
                if (u.scheme != "sinftv") return null
                val id = u.getQueryParameter("id") ?: return null
                val host = u.getQueryParameter("h") ?: return null
                // A missing or non-numeric p, e.g. p=abc, yields port 8765 rather than rejecting
                // the code.
                val port = u.getQueryParameter("p")?.toIntOrNull() ?: 8765
                val name = u.getQueryParameter("n") ?: "TV"
                SavedTv(id, host, port, name)
            } catch (_: Exception) { null }
        }
    }
}
