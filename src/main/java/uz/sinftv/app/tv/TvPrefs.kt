/*
 * Keeps the TV's id and display name in one private preferences file and builds QR link text from
 * them and a given IP. The id is created on the first call, then read back on later calls.
 */
package uz.sinftv.app.tv

import android.content.Context
import android.net.Uri

/**
 * Televizor identifikatori va nomi — id bir marta yaratiladi, keyin doim aynan
 * shu id qaytadi.
 */
object TvPrefs {
    private const val FILE = "sinftv_tv"
    private const val KEY_ID = "id"
    private const val KEY_NAME = "name"

    fun id(context: Context): String {
        val p = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // A saved id is returned unchanged, so generation runs only once.
        p.getString(KEY_ID, null)?.let { return it }
        // Adashtirmaslik uchun o‘xshash belgilar (0/O, 1/I) olib tashlangan
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        // Six picks from 32 symbols allow 32^6, about 1.07 billion ids.
        val id = (1..6).map { alphabet.random() }.joinToString("")
        p.edit().putString(KEY_ID, id).apply()
        return id
    }

    /**
     * Falls back to "Sinf TV" until setName stores a name.
     */
    fun name(context: Context): String =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_NAME, null) ?: "Sinf TV"

    /**
     * Trimming happens before the 40-character cut.
     */
    fun setName(context: Context, name: String) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_NAME, name.trim().take(40)).apply()
    }

    /** QR kodga yoziladigan ma‘lumot. */
    fun qrText(context: Context, ip: String): String =
        Uri.Builder()
            .scheme("sinftv").authority("c")
            .appendQueryParameter("id", id(context))
            .appendQueryParameter("h", ip)
            .appendQueryParameter("p", "8765")
            .appendQueryParameter("n", name(context))
            .build().toString()
}
