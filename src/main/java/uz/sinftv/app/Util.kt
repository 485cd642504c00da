/*
 * Holds small shared helpers: a dp-to-pixel conversion, a solid rounded background, and the PCM
 * format. The phone's recorder and the TV's player both build their audio format through pcm, so
 * the two ends agree on the stream layout.
 */
package uz.sinftv.app

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.media.AudioFormat

/** Kichik yordamchilar. */
object Util {
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density 1.5
     * gives 4.5 + 0.5 = 5.0, which becomes 5.
     */
    fun dp(context: Context, v: Int): Int =
        (v * context.resources.displayMetrics.density + 0.5f).toInt()

    /** Yumaloq burchakli bir rangli fon. */
    fun rounded(color: Int, radius: Float): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }

    /** Simdagi ovoz: 48 kHz, 16-bit PCM. */
    fun pcm(channelMask: Int): AudioFormat = AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(48000)
        .setChannelMask(channelMask)
        .build()
}
