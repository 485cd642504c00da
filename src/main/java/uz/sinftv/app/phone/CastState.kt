/*
 * Holds the cast status and message process-wide; set may be called from any thread and always
 * runs the registered listeners later on the main thread.
 */
package uz.sinftv.app.phone

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Cast holatini PhoneActivity va CaptureService o'rtasida bo'lishadi.
 * Servis shu yerga yozadi, faoliyat tinglaydi — minimal qo'shilma (singleton).
 */
object CastState {
    enum class Status { IDLE, CONNECTING, CONNECTED }

    @Volatile var status: Status = Status.IDLE
        private set
    @Volatile var message: String? = null
        private set

    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun set(newStatus: Status, newMessage: String? = null) {
        status = newStatus
        message = newMessage
        // Listeners get no arguments and read the fields when they run, so after two quick set
        // calls both callbacks see only the last values.
        main.post { listeners.forEach { it() } }
    }

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
}
