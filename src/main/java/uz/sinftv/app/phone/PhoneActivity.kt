/*
 * Drives the phone's cast screen. A QR scan or the saved TV leads to a permission request, then
 * the screen-capture consent dialog, then a foreground service start that carries the consent
 * result and the TV address. Each result arrives through an activity-result launcher registered at
 * construction, and pendingTv carries the chosen TV across these asynchronous steps. The UI is
 * built in code once, and render redraws it from the saved TV and CastState on onStart and
 * whenever CastState notifies while the screen is started.
 */
package uz.sinftv.app.phone

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import uz.sinftv.app.Util

/**
 * Telefon ilovasining asosiy ekrani: foydalanuvchi QR kod orqali sinfdagi TV
 * ni tanlaydi va tugma bilan ekranni TV'ga chiqaradi.
 */
class PhoneActivity : ComponentActivity() {

    /**
     * Assigned in buildUi during onCreate, so render must not run before that.
     */
    private lateinit var tvNameView: TextView
    private lateinit var mainButton: TextView
    private lateinit var statusView: TextView
    private lateinit var otherTvButton: TextView

    /**
     * Holds the TV from beginCast until the projection result arrives; if it is null then (the
     * screen was recreated), the saved TV that beginCast was given is used.
     */
    private var pendingTv: SavedTv? = null

    private fun dp(v: Int): Int = Util.dp(this, v)

    // --- Qabul qiluvchilar ---
    private val scanLauncher = registerForActivityResult(ScanContract()) { result ->
        val text = result.contents ?: return@registerForActivityResult
        val tv = SavedTv.fromQr(text)
        // The error goes through CastState, so the listener's render shows it instead of a direct
        // write to the view.
        if (tv == null) {
            CastState.set(CastState.Status.IDLE, "Bu SinfTV QR kodi emas. TV ekranidagi kodni skaner qiling.")
            return@registerForActivityResult
        }
        // Saved before render so the name row shows the new TV, and before beginCast so the
        // projection callback can fall back to it.
        SavedTv.save(this, tv)
        render()
        beginCast(tv)
    }

    /**
     * The grant outcome is ignored: projection is requested even if audio or notification
     * permission was denied.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { requestProjection() }

    private val projectionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val tv = pendingTv ?: SavedTv.load(this) ?: return@registerForActivityResult
        val data = res.data
        // Cancelling the consent dialog gives a non-OK code or null data, and both end in IDLE
        // with a retry hint.
        if (res.resultCode == Activity.RESULT_OK && data != null) {
            startCapture(tv, res.resultCode, data)
        } else {
            CastState.set(CastState.Status.IDLE, "Ruxsat berilmadi. Qayta bosing va \"Boshlash\"ni tanlang.")
        }
    }

    // --- Holatga bog'lanish ---
    private val stateListener: () -> Unit = { render() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
    }

    override fun onStart() {
        super.onStart()
        // Listening only between onStart and onStop keeps render off a stopped screen; the
        // immediate render picks up changes made while it was stopped.
        CastState.addListener(stateListener)
        render()
    }

    override fun onStop() {
        // Removes the same stateListener instance added in onStart, so the singleton keeps no
        // reference to this activity after it stops.
        CastState.removeListener(stateListener)
        super.onStop()
    }

    // --- UI ---
    private fun buildUi(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Color.WHITE)
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dp(24), dp(40), dp(24), dp(24))

        val title = TextView(this@PhoneActivity).apply {
            text = "SinfTV"
            textSize = 30f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#1E6FE8"))
            gravity = Gravity.CENTER
        }
        val subtitle = TextView(this@PhoneActivity).apply {
            text = "Telefon ekranini sinfdagi TV'ga chiqarish"
            textSize = 16f
            setTextColor(Color.parseColor("#6B7280"))
            gravity = Gravity.CENTER
            setPadding(0, dp(6), 0, 0)
        }
        tvNameView = TextView(this@PhoneActivity).apply {
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#111827"))
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(20))
        }
        mainButton = TextView(this@PhoneActivity).apply {
            textSize = 28f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            isClickable = true
            isFocusable = true
            setOnClickListener { onMainClick() }
        }
        statusView = TextView(this@PhoneActivity).apply {
            textSize = 17f
            setTextColor(Color.parseColor("#374151"))
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(20), dp(8), 0)
        }
        otherTvButton = TextView(this@PhoneActivity).apply {
            text = "Boshqa TV'ni tanlash (QR kod)"
            textSize = 17f
            setTextColor(Color.parseColor("#1E6FE8"))
            gravity = Gravity.CENTER
            setPadding(dp(16), dp(14), dp(16), dp(14))
            isClickable = true
            setOnClickListener { startScan() }
        }
        val hint = TextView(this@PhoneActivity).apply {
            text = "Telefon va TV bitta Wi-Fi'ga ulangan bo'lishi kerak"
            textSize = 14f
            setTextColor(Color.parseColor("#9CA3AF"))
            gravity = Gravity.CENTER
        }

        fun lp() = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        addView(title, lp())
        addView(subtitle, lp())
        // Two zero-height spacers with weight 1 split the leftover height equally, centering the
        // name, button and status between header and footer.
        addView(View(this@PhoneActivity), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(tvNameView, lp())
        addView(mainButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(140)))
        addView(statusView, lp())
        addView(View(this@PhoneActivity), LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        addView(otherTvButton, lp())
        addView(hint, lp())
    }

    /**
     * Reads the saved TV from preferences on every call, so a save made just before render shows
     * at once.
     */
    private fun render() {
        val saved = SavedTv.load(this)
        tvNameView.text = if (saved != null) "📺  ${saved.name}" else "TV hali tanlanmagan"

        // Label and color follow status alone; IDLE offers connect, while CONNECTING and CONNECTED
        // both act as stop in onMainClick.
        when (CastState.status) {
            CastState.Status.IDLE -> {
                mainButton.text = "TV'ga ulash"
                mainButton.background = Util.rounded(Color.parseColor("#1E6FE8"), dp(28).toFloat())
            }
            CastState.Status.CONNECTING -> {
                mainButton.text = "Ulanmoqda..."
                mainButton.background = Util.rounded(Color.parseColor("#F59E0B"), dp(28).toFloat())
            }
            CastState.Status.CONNECTED -> {
                mainButton.text = "To'xtatish"
                mainButton.background = Util.rounded(Color.parseColor("#E53935"), dp(28).toFloat())
            }
        }
        // A message set with the status wins; otherwise a default is chosen, e.g. IDLE with no
        // saved TV asks the user to scan the QR code.
        statusView.text = CastState.message ?: when (CastState.status) {
            CastState.Status.CONNECTED -> "Ekran TV'da ko'rinmoqda \u2713"
            else -> if (saved == null) "Tugmani bosing va TV ekranidagi QR kodni skaner qiling"
                    else "Tugmani bosing \u2014 ekraningiz TV'da chiqadi"
        }
        // INVISIBLE rather than GONE keeps the footer's space so the layout does not shift; the
        // link shows only when idle with a TV saved.
        otherTvButton.visibility =
            if (CastState.status == CastState.Status.IDLE && saved != null) View.VISIBLE else View.INVISIBLE
    }

    // --- Harakatlar ---
    private fun onMainClick() {
        // With no saved TV the first tap opens the scanner, whose result then saves the TV and
        // starts casting in one go.
        when (CastState.status) {
            CastState.Status.IDLE -> {
                val saved = SavedTv.load(this)
                if (saved == null) startScan() else beginCast(saved)
            }
            else -> CaptureService.stop(this)   // ulanish/ulangan — to'xtatamiz
        }
    }

    private fun startScan() {
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("TV ekranidagi QR kodni skaner qiling")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        scanLauncher.launch(options)
    }

    /** Tanlangan TV uchun: ruxsatlarni olib, ekran uzatishni boshlaydi. */
    private fun beginCast(tv: SavedTv) {
        // Set first so projectionLauncher knows the target after the permission and consent round
        // trips.
        pendingTv = tv
        // The permissions asked for depend on API level, audio from Q and notifications from
        // Tiramisu, and any already granted are filtered out.
        val perms = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // When nothing is missing, the permission dialog is skipped and consent is requested
        // directly.
        if (perms.isNotEmpty()) permissionLauncher.launch(perms.toTypedArray())
        else requestProjection()
    }

    private fun requestProjection() {
        val mpm = getSystemService(MediaProjectionManager::class.java)
        // From API 34 the consent intent is built with a config for the default display; older
        // versions use the plain intent.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            mpm.createScreenCaptureIntent(
                MediaProjectionConfig.createConfigForDefaultDisplay()
            )
        } else mpm.createScreenCaptureIntent()
        // A launch failure, such as no activity able to handle the intent, becomes an IDLE message
        // instead of a crash.
        try {
            projectionLauncher.launch(intent)
        } catch (_: Exception) {
            CastState.set(CastState.Status.IDLE, "Bu telefonda ekranni uzatib bo'lmaydi")
        }
    }

    private fun startCapture(tv: SavedTv, resultCode: Int, data: Intent) {
        // CONNECTING is set before the service starts, so the button switches to its stop look at
        // once.
        CastState.set(CastState.Status.CONNECTING, "${tv.name} ga ulanmoqda...")
        // Passes the consent result code and intent, plus each TV field, under fixed string keys.
        val svc = Intent(this, CaptureService::class.java).apply {
            putExtra("result_code", resultCode)
            putExtra("result_data", data)
            putExtra("tv_id", tv.id)
            putExtra("tv_host", tv.host)
            putExtra("tv_port", tv.port)
            putExtra("tv_name", tv.name)
        }
        // Started as a foreground service, which Android requires to call startForeground soon
        // after it starts.
        ContextCompat.startForegroundService(this, svc)
    }
}
