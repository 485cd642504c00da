/*
 * Mirrors the phone's screen, and from Android 10 its playback audio, to one TV over a TCP socket
 * from a foreground media-projection service. onStartCommand turns the consent result into a
 * MediaProjection and hands the network work to a background thread. connect sends the TV id and
 * waits for "OK", and only then does startStreams run on the main thread. startStreams sets up a
 * half-size virtual display feeding an ImageReader and, when allowed, an audio capture loop. Both
 * streams share one DataOutputStream through send, while fail and onDestroy report the outcome to
 * CastState and release everything.
 */
package uz.sinftv.app.phone

import android.Manifest
import android.app.*
import android.content.*
import android.content.pm.*
import android.graphics.*
import android.hardware.display.*
import android.media.*
import android.media.projection.*
import android.os.*
import androidx.core.app.*
import androidx.core.content.IntentCompat
import uz.sinftv.app.R
import uz.sinftv.app.Util
import java.io.*
import java.net.*
import kotlin.concurrent.thread

/** Telefon ekranini (Android 10 dan ovozini ham) tanlangan TV'ga uzatadi; holatni CastState'ga yozadi. */
class CaptureService : Service() {
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var audio: AudioRecord? = null
    /**
     * One socket serves the whole service life. Closing it in onDestroy makes any blocked connect
     * or read on the background thread throw.
     */
    private val socket = Socket()
    /**
     * Stays null until the TV id has been written, so send drops chunks before the handshake. It
     * is volatile because the connect thread sets it and the frame and audio threads read it.
     */
    @Volatile private var out: DataOutputStream? = null
    /**
     * Image callbacks run on this dedicated thread, which keeps bitmap copying and JPEG encoding
     * off the main thread.
     */
    private val frames = HandlerThread("sinftv-frames").apply { start() }
    /**
     * Only onDestroy sets this flag. It stops the audio loop, skips a startStreams that was posted
     * late, and silences fail.
     */
    @Volatile private var ended = false
    /**
     * Marks that fail has already published its message, so onDestroy won't replace it with a bare
     * IDLE.
     */
    @Volatile private var failed = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java)
            .createNotificationChannel(NotificationChannel("cast", "Ekranni uzatish", NotificationManager.IMPORTANCE_LOW))
        val n = NotificationCompat.Builder(this, "cast").setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle("Ekran ${intent.getStringExtra("tv_name")} ga uzatilmoqda").setOngoing(true).build()
        // The foreground start with the media-projection type comes before getMediaProjection, an
        // order that recent Android versions require.
        ServiceCompat.startForeground(this, 1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)

        // A missing result_data extra and a null projection both end in the same permission
        // message.
        val mp = IntentCompat.getParcelableExtra(intent, "result_data", Intent::class.java)?.let {
            getSystemService(MediaProjectionManager::class.java).getMediaProjection(intent.getIntExtra("result_code", 0), it)
        }
        if (mp == null) return START_NOT_STICKY.also { fail("Ekranni uzatishga ruxsat olinmadi") }
        projection = mp
        // Tizim uzatishni to'xtatsa, servis ham tugaydi.
        mp.registerCallback(object : MediaProjection.Callback() {
            // When the system or the user ends the projection, the service stops, and onDestroy
            // then cleans up.
            override fun onStop() = stopSelf()
        }, Handler(mainLooper))
        // Socket connect and the blocking reply read can't run on the main thread, so connect gets
        // its own thread.
        thread { connect(intent, mp) }
        return START_NOT_STICKY
    }

    /** Fon oqimida: TV'ga ulanadi va aynan shu TV ekanini id bilan tekshiradi. */
    private fun connect(intent: Intent, mp: MediaProjection) {
        val answer = try {
            // The connect gives up after 5 s, and the following soTimeout bounds the reply read to
            // 5 s as well. The port falls back to 8765 when the extra is absent.
            socket.connect(InetSocketAddress(intent.getStringExtra("tv_host"), intent.getIntExtra("tv_port", 8765)), 5000)
            socket.soTimeout = 5000
            val o = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
            o.writeUTF(intent.getStringExtra("tv_id") ?: "")
            o.flush()
            out = o
            // Boshqa javob ham, javobsiz yopilish ham — bu boshqa TV.
            runCatching { DataInputStream(socket.getInputStream()).readUTF() }.getOrNull()
        } catch (_: IOException) {
            // Reached for a failed connect or a failed id write only; the reply read can't land
            // here because its errors are already caught.
            return fail("TV topilmadi. Telefon va TV bitta Wi-Fi'dami, TV'da SinfTV ochiqmi?")
        }
        if (answer != "OK") return fail("Bu QR kod boshqa TV'niki. TV ekranidagi kodni qayta skaner qiling.")
        // After the handshake nothing more is read, so the read timeout is lifted.
        socket.soTimeout = 0
        CastState.set(CastState.Status.CONNECTED)
        // View and projection setup runs on the main thread. The ended check skips it if the
        // service was destroyed while connecting.
        Handler(mainLooper).post { if (!ended) startStreams(mp) }
    }

    private fun startStreams(mp: MediaProjection) {
        val m = resources.displayMetrics
        // Frames are captured at half size in each dimension; a 1080×2400 screen, for example, is
        // sent as 540×1200.
        val (w, h) = m.widthPixels / 2 to m.heightPixels / 2
        // With room for two images and acquireLatestImage in the callback, older frames are
        // dropped. A slow network therefore skips frames instead of queuing them.
        val r = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2).also { reader = it }
        r.setOnImageAvailableListener({ rd ->
            rd.acquireLatestImage()?.use { send('V', jpeg(bitmapOf(it))) }
        }, Handler(frames.looper))
        // AUTO_MIRROR makes the virtual display show the default display's content on the reader's
        // surface.
        display = mp.createVirtualDisplay("SinfTV", w, h, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null)
        // Ruxsat berilmagan yoki ovoz ushlanmasa, ekran ovozsiz uzatiladi.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return
        // Any exception while building or starting the recorder leaves the cast video-only, and no
        // error is reported.
        val rec = try {
            val cfg = AudioPlaybackCaptureConfiguration.Builder(mp).addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME).addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build()
            AudioRecord.Builder().setAudioFormat(Util.pcm(AudioFormat.CHANNEL_IN_STEREO))
                .setAudioPlaybackCaptureConfig(cfg).build().apply { startRecording() }
        } catch (_: Exception) { return }
        audio = rec
        thread {
            // The buffer holds 50 ms of audio: 48000 Hz × 2 channels × 2 bytes × 0.05 s = 9600
            // bytes.
            val buf = ByteArray(9600)   // 50 ms
            while (!ended) {
                val n = rec.read(buf, 0, buf.size)
                // A negative count is an AudioRecord error code and ends the loop. A zero-byte
                // read sends nothing.
                if (n < 0) break
                // copyOf(n) trims the chunk to the bytes actually read, which matters for a short
                // final read.
                if (n > 0) send('A', buf.copyOf(n))
            }
            // The reading thread releases the recorder once ended is set; onDestroy only stops it.
            rec.release()
        }
    }

    /** Image -> Bitmap: qator oxiridagi ortiqcha piksellar kesib tashlanadi. */
    private fun bitmapOf(img: Image): Bitmap {
        val plane = img.planes[0]
        // rowStride can exceed width × pixelStride because of row padding. The full bitmap is
        // therefore made rowStride/pixelStride pixels wide so the raw buffer copies in line, then
        // cropped to the image width. For example, a width of 540 with rowStride 2240 and 4 bytes
        // per pixel gives 560-pixel rows cropped to 540.
        val full = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, img.height, Bitmap.Config.ARGB_8888)
        full.copyPixelsFromBuffer(plane.buffer)
        return Bitmap.createBitmap(full, 0, 0, img.width, img.height)
    }

    /**
     * JPEG quality 60 keeps frames small for Wi-Fi at some cost in sharpness.
     */
    private fun jpeg(bitmap: Bitmap): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 60, it) }.toByteArray()

    /**
     * Each chunk is framed as one type byte ('V' or 'A'), a 4-byte big-endian length, then the
     * bytes. TvActivity.serve reads exactly this layout.
     */
    private fun send(type: Char, bytes: ByteArray) {
        val o = out ?: return
        try {
            // The frame thread and the audio thread both write here. The lock keeps one chunk's
            // header and body from interleaving with another's.
            synchronized(o) {
                o.writeByte(type.code)
                o.writeInt(bytes.size)
                o.write(bytes)
                o.flush()
            }
        } catch (_: IOException) {
            // A write error after the TV closes ends the cast. Later calls hit fail's guard and do
            // nothing.
            fail("TV bilan aloqa uzildi")
        }
    }

    /** Xabar bilan to'xtaydi; foydalanuvchi o'zi to'xtatganda jim. */
    private fun fail(message: String) {
        // Runs at most once per service. Once onDestroy has set ended, nothing is reported, so a
        // stop by the user shows no error.
        if (ended || failed) return
        failed = true
        CastState.set(CastState.Status.IDLE, message)
        stopSelf()
    }

    override fun onDestroy() {
        ended = true
        // stop may throw when recording never started or has already ended. It is wrapped so the
        // rest of the teardown still runs.
        runCatching { audio?.stop() }
        display?.release()
        // The reader is closed on the frame thread, so it can't close under a running image
        // callback. quitSafely then lets that posted close run before the looper exits.
        reader?.let { r -> Handler(frames.looper).post { r.close() } }
        frames.quitSafely()
        projection?.stop()
        runCatching { socket.close() }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // After a failure the IDLE state with its message stays; otherwise a plain IDLE is
        // published.
        if (!failed) CastState.set(CastState.Status.IDLE)
        super.onDestroy()
    }

    companion object {
        /**
         * Goes through stopService, which triggers onDestroy and sets ended, so no failure message
         * appears.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, CaptureService::class.java))
        }
    }
}
