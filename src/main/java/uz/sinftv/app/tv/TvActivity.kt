/*
 * Shows the TV's name and a QR code for pairing, then displays and plays what a paired phone
 * sends. While the activity is started, a ServerSocket on port 8765 accepts phones one at a time
 * on a background thread. serve compares the phone's id with TvPrefs.id and answers "OK" or "NO".
 * After "OK" it reads framed chunks until the stream ends, drawing JPEG frames into castView and
 * writing PCM to an AudioTrack. showCast swaps between the QR panel and the cast image, the QR
 * panel returns after every connection, and onStop closes both sockets to end the listener.
 */
package uz.sinftv.app.tv

import android.app.*
import android.graphics.*
import android.media.*
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.*
import android.widget.*
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import uz.sinftv.app.Util
import java.io.*
import java.net.*
import kotlin.concurrent.thread

/** TV ekrani: nomi va QR kodi; kodni skaner qilgan telefonning ekrani va ovozi. Bir vaqtda bitta telefon. */
class TvActivity : Activity() {

    private lateinit var nameView: TextView
    private lateinit var qrView: ImageView
    private lateinit var hintView: TextView
    private lateinit var qrPanel: View
    private lateinit var castView: ImageView

    /**
     * Both socket fields are volatile because the listener thread sets them and onStop closes them
     * from the main thread.
     */
    @Volatile private var server: ServerSocket? = null
    @Volatile private var phone: Socket? = null

    private fun dp(v: Int): Int = Util.dp(this, v)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    /** Ekran ko'rinib turganda QR koddagi 8765-portda telefonni kutadi. */
    override fun onStart() {
        super.onStart()
        refresh()
        val s = try {
            // reuseAddress lets the port be bound again right after an earlier stop. If bind still
            // fails, the QR shows but nothing listens.
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(8765)) }
        } catch (_: IOException) { return }
        server = s
        thread { listen(s) }
    }

    override fun onStop() {
        // Closing the server makes accept throw, so listen returns. Closing the phone socket makes
        // serve's pending read throw.
        runCatching { server?.close() }
        runCatching { phone?.close() }
        super.onStop()
    }

    private fun buildUi(): View = FrameLayout(this).apply {
        nameView = TextView(this@TvActivity).apply {
            textSize = 40f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            // Focus lets a TV remote select the name and press it to open the rename dialog.
            isFocusable = true
            setOnClickListener { rename() }
        }
        qrView = ImageView(this@TvActivity)
        hintView = TextView(this@TvActivity).apply {
            textSize = 20f
            setTextColor(Color.parseColor("#D1D5DB"))
            gravity = Gravity.CENTER
            setPadding(0, dp(16), 0, 0)
        }
        qrPanel = LinearLayout(this@TvActivity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(Color.parseColor("#111827"))
            addView(nameView)
            // The 512-pixel QR bitmap is scaled into this 280 dp square.
            addView(qrView, LinearLayout.LayoutParams(dp(280), dp(280)))
            addView(hintView)
        }
        castView = ImageView(this@TvActivity).apply {
            setBackgroundColor(Color.BLACK)
            visibility = View.GONE
        }
        addView(qrPanel)
        addView(castView)
    }

    /** Nom va QR kod; tarmoq manzili bo'lmasa kod o'rnida xabar. */
    private fun refresh() {
        nameView.text = TvPrefs.name(this)
        val ip = localIp()
        // Without an IPv4 address the QR is hidden, and the hint explains that Wi-Fi is needed.
        qrView.visibility = if (ip == null) View.GONE else View.VISIBLE
        if (ip != null) qrView.setImageBitmap(
            BarcodeEncoder().encodeBitmap(TvPrefs.qrText(this, ip), BarcodeFormat.QR_CODE, 512, 512))
        hintView.text = if (ip == null) "TV tarmoqqa ulanmagan. Wi-Fi'ni yoqing."
            else "Telefondagi SinfTV ilovasi bilan QR kodni skaner qiling"
    }

    /** TV'ning mahalliy tarmoqdagi IPv4 manzili. */
    private fun localIp(): String? {
        val cm = getSystemService(ConnectivityManager::class.java)
        // Takes the active network's first non-loopback IPv4 address and skips IPv6 ones. It
        // returns null when there is no active network or no link properties.
        return cm.getLinkProperties(cm.activeNetwork)?.linkAddresses?.map { it.address }
            ?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress
    }

    private fun rename() {
        val field = EditText(this).apply { setText(TvPrefs.name(this@TvActivity)); setSingleLine() }
        AlertDialog.Builder(this).setTitle("TV nomi").setView(field)
            .setPositiveButton("OK") { _, _ ->
                TvPrefs.setName(this, field.text.toString())
                // Re-reads the stored name rather than the typed text, so the label shows whatever
                // TvPrefs.setName kept.
                refresh()
            }
            .setNegativeButton("Bekor qilish", null)
            .show()
    }

    private fun showCast(on: Boolean) {
        castView.visibility = if (on) View.VISIBLE else View.GONE
        qrPanel.visibility = if (on) View.GONE else View.VISIBLE
        // Clearing the image drops the last frame, so the next cast doesn't briefly show a stale
        // picture.
        if (!on) castView.setImageDrawable(null)
    }

    private fun listen(s: ServerSocket) {
        while (true) {
            // accept throws once onStop closes the server, and that ends this thread.
            val c = try { s.accept() } catch (_: IOException) { return }
            // Kept so onStop can close a live phone connection.
            phone = c
            // Telefon uzilsa yoki noto'g'ri ma'lumot yuborsa, QR kod qaytadi.
            runCatching { c.use { serve(it) } }
            // Runs after every connection, rejected ones included, so the QR panel returns each
            // time.
            runOnUiThread { showCast(false) }
        }
    }

    /** Sim: telefon id'ni yuboradi, mos kelsa "OK", keyin 'V' (JPEG) va 'A' (PCM) bo'laklari. */
    private fun serve(c: Socket) {
        val input = DataInputStream(BufferedInputStream(c.getInputStream()))
        val output = DataOutputStream(c.getOutputStream())
        // A wrong id, such as "WRONG1", gets "NO" and ends serve. The caller then closes the
        // socket without showing the cast.
        if (input.readUTF() != TvPrefs.id(this)) return output.writeUTF("NO")
        output.writeUTF("OK")
        runOnUiThread { showCast(true) }
        var track: AudioTrack? = null
        try {
            while (true) {
                val type = input.readByte().toInt()
                // readFully blocks until the whole declared length has arrived. An EOF here or in
                // readByte throws and ends the loop.
                val data = ByteArray(input.readInt()).also { input.readFully(it) }
                // Frames that fail to decode are skipped. Chunk types other than 'V' and 'A' are
                // read and ignored.
                if (type == 'V'.code) BitmapFactory.decodeByteArray(data, 0, data.size)
                    ?.let { runOnUiThread { castView.setImageBitmap(it) } }
                // The track is created on the first audio chunk, so video-only casts never open
                // one.
                if (type == 'A'.code) (track ?: newTrack().also { track = it }).write(data, 0, data.size)
            }
        } finally {
            // Releasing in finally frees the audio output however the connection ends.
            track?.release()
        }
    }

    private fun newTrack(): AudioTrack {
        val min = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
        return AudioTrack.Builder().setAudioFormat(Util.pcm(AudioFormat.CHANNEL_OUT_STEREO))
            .setBufferSizeInBytes(min * 4).build().apply { play() }
    }
}
