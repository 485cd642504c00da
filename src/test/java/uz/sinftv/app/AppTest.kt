/*
 * Drives the real activities and service under Robolectric in one JVM. The tests check the phone
 * screen's texts for each CastState, QR scanning and SavedTv storage, the TV's name and QR code,
 * and the handshake between CaptureService and TvActivity over 127.0.0.1. Each test begins from
 * IDLE, and closeAll destroys the service and stops the TV activity, releasing port 8765 before
 * the next test binds it. The view helpers from Start.kt read only shown views, and waitUntil runs
 * the main looper while socket threads post to it.
 */
package uz.sinftv.app

import android.Manifest
import android.app.*
import android.content.Intent
import android.graphics.Bitmap
import android.os.*
import android.widget.EditText
import com.google.zxing.*
import com.google.zxing.client.android.Intents
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.*
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import uz.sinftv.app.phone.*
import uz.sinftv.app.phone.CastState.Status
import uz.sinftv.app.tv.*
import java.io.*
import java.net.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    // The phone's button for choosing another TV; it appears only once a TV is saved.
    private val other = "Boshqa TV'ni tanlash (QR kod)"
    private lateinit var phone: Activity
    // Kept so closeAll can stop the TV screen, which closes its listening socket.
    private var tv: ActivityController<out Activity>? = null
    private var service: ServiceController<CaptureService>? = null

    @Before
    fun idleState() = CastState.set(Status.IDLE)

    @After
    fun closeAll() {
        endService()
        // pause then stop reaches TvActivity.onStop, which closes the server and any phone socket.
        tv?.pause()?.stop()?.destroy()
    }

    @Test
    fun launcherOpensPhoneScreenThatFollowsCastState() {
        phone = openFromLauncher().get()
        assertTrue(phone is PhoneActivity)
        // With no saved TV the idle screen lists three texts. Saving one adds the TV line and the
        // button for another TV.
        assertEquals(listOf("TV hali tanlanmagan", "TV'ga ulash",
            "Tugmani bosing va TV ekranidagi QR kodni skaner qiling"), shown(Status.IDLE))
        SavedTv.save(app, SavedTv("A", "H", 1, "5-A"))
        assertEquals(listOf("📺  5-A", "TV'ga ulash", "Tugmani bosing — ekraningiz TV'da chiqadi", other),
            shown(Status.IDLE))
        // The message passed with CONNECTING is shown among the status texts.
        assertEquals(listOf("📺  5-A", "Ulanmoqda...", "Xabar"), shown(Status.CONNECTING, "Xabar"))
        assertEquals(listOf("📺  5-A", "To'xtatish", "Ekran TV'da ko'rinmoqda ✓"), shown(Status.CONNECTED))
    }

    @Test
    fun scannedCodeIsSavedAndCastBeginsButForeignCodeOnlyShowsMessage() {
        phone = openFromLauncher().get()
        phone.click("TV'ga ulash")
        answer(Intent().putExtra(Intents.Scan.RESULT, "sinftv://c?id=XYZ789&h=127.0.0.1&p=9000&n=Fizika"))
        assertEquals(SavedTv("XYZ789", "127.0.0.1", 9000, "Fizika"), SavedTv.load(app))
        assertTrue("📺  Fizika" in phone.texts())
        // After a valid scan the phone has asked for a permission.
        assertNotNull(shadowOf(phone).lastRequestedPermission)

        phone.click(other)
        // A non-sinftv code leaves the saved TV unchanged and only shows a message.
        answer(Intent().putExtra(Intents.Scan.RESULT, "https://example.com/"))
        assertEquals("Fizika", SavedTv.load(app)?.name)
        assertTrue("Bu SinfTV QR kodi emas. TV ekranidagi kodni skaner qiling." in phone.texts())
    }

    @Test
    fun savedTvIsShownAfterRecreate() {
        val controller = openFromLauncher()
        SavedTv.save(app, SavedTv("A", "H", 1, "5-A"))
        // The recreated activity reads the TV that was saved while the first one was open.
        assertTrue("📺  5-A" in controller.recreate().get().texts())
    }

    @Test
    fun fromQrRules() {
        // null, blank text, a wrong scheme, a missing host and a missing id all yield null.
        for (bad in listOf(null, "  ", "https://c?id=A&h=H", "sinftv://c?h=H", "sinftv://c?id=A"))
            assertNull(SavedTv.fromQr(bad))
        // Surrounding spaces are trimmed. A non-numeric port falls back to 8765, and a missing
        // name falls back to "TV".
        assertEquals(SavedTv("A", "H", 8765, "TV"), SavedTv.fromQr(" sinftv://c?id=A&h=H&p=x "))
    }

    @Test
    @Config(qualifiers = "television")
    fun launcherOpensTvScreenWhoseNameAndQrCodeFollowANewName() {
        // Without this address the TV would show the no-network message instead of a QR.
        giveAddress("192.0.2.10")
        val screen = openFromLauncher().also { tv = it }.get()
        assertTrue(screen is TvActivity)
        assertTrue("Sinf TV" in screen.texts())
        // Decodes the drawn QR code and compares it with qrText for the same address.
        assertEquals(TvPrefs.qrText(app, "192.0.2.10"), shownQr())

        screen.click("Sinf TV")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Spaces around the name test that the stored name comes back trimmed.
        shownViews(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(" Kimyo xonasi ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue("Kimyo xonasi" in screen.texts())
        assertEquals(TvPrefs.qrText(app, "192.0.2.10"), shownQr())
    }

    @Test
    fun onlyPhoneWithItsIdIsShownUntilItCloses() {
        val screen = openTv()
        Socket("127.0.0.1", 8765).use {
            DataOutputStream(it.getOutputStream()).writeUTF("WRONG1")
            // A wrong id gets a reply other than "OK", or none if the socket closes.
            assertNotEquals("OK", runCatching { DataInputStream(it.getInputStream()).readUTF() }.getOrNull())
        }
        Socket("127.0.0.1", 8765).use {
            val out = DataOutputStream(it.getOutputStream())
            out.writeUTF(TvPrefs.id(app))
            assertEquals("OK", DataInputStream(it.getInputStream()).readUTF())
            val jpeg = ByteArrayOutputStream()
            // A 40×30 JPEG sent as a 'V' chunk must appear on the TV at that same size.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg)
            out.writeByte('V'.code)
            out.writeInt(jpeg.size())
            jpeg.writeTo(out)
            waitUntil { screen.shownBitmap()?.width == 40 }
            assertEquals(30, screen.shownBitmap()!!.height)
        }
        // After the phone's socket closes, the TV's name panel returns.
        waitUntil { "Sinf TV" in screen.texts() }
    }

    @Test
    fun tvPrefsRules() {
        // The id is the same across calls.
        assertEquals(TvPrefs.id(app), TvPrefs.id(app))
        TvPrefs.setName(app, "  " + "x".repeat(50))
        // setName trims and keeps at most 40 characters: two spaces plus 50 "x" become 40 "x", and
        // blank input becomes empty.
        assertEquals("x".repeat(40), TvPrefs.name(app))
        TvPrefs.setName(app, "   ")
        assertEquals("", TvPrefs.name(app))
    }

    @Test
    fun castReachesTvUntilStopButtonEndsIt() {
        // A null id means the TV's own id, so the handshake succeeds.
        cast(null, 8765)
        assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
        waitUntil { "Ekran TV'da ko'rinmoqda ✓" in phone.texts() && "Sinf TV" !in tv!!.get().texts() }

        phone.click("To'xtatish")
        // The stop button only asks for the service to stop; the test then destroys it through
        // endService.
        assertNotNull(shadowOf(app).nextStoppedService)
        endService()
        idle()
        assertEquals(Status.IDLE, CastState.status)
        assertTrue("Tugmani bosing — ekraningiz TV'da chiqadi" in phone.texts())
        // The TV shows its QR panel again once the phone socket closes.
        waitUntil { "Sinf TV" in tv!!.get().texts() }
    }

    @Test
    fun castToOtherTvOrNoListenerEndsIdleWithMessage() {
        // A wrong id gives the "other TV" message.
        cast("BOSHQA", 8765)
        expectFailure("Bu QR kod boshqa TV'niki. TV ekranidagi kodni qayta skaner qiling.")
        endService()
        // The port of a ServerSocket that is already closed has no listener, so connect fails with
        // "not found".
        cast(null, ServerSocket(0).use { it.localPort })
        expectFailure("TV topilmadi. Telefon va TV bitta Wi-Fi'dami, TV'da SinfTV ochiqmi?")
    }

    /** The phone screen's texts between its subtitle and hint after CastState is set. */
    private fun shown(status: Status, message: String? = null): List<String> {
        CastState.set(status, message)
        idle()
        // drop(2) removes the texts before the status lines and dropLast(1) removes the trailing
        // hint.
        return phone.texts().drop(2).dropLast(1)
    }

    /** Answers the scanner or the capture consent that PhoneActivity opened. */
    private fun answer(data: Intent) {
        // Replies RESULT_OK to the latest activity the phone started for a result.
        shadowOf(phone).receiveResult(shadowOf(phone).nextStartedActivityForResult.intent, Activity.RESULT_OK, data)
        idle()
    }

    private fun openTv(): Activity = Robolectric.buildActivity(TvActivity::class.java).setup().also { tv = it }.get()

    private fun shownQr(): String {
        val qr = tv!!.get().shownBitmap()!!
        val pixels = IntArray(qr.width * qr.height)
        qr.getPixels(pixels, 0, qr.width, 0, 0, qr.width, qr.height)
        // The bitmap's ARGB pixels go through ZXing's QR reader, which throws if no code is found.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
    }

    /** Casts as the app does to the TV screen on 127.0.0.1, by default with its own id; the phone turns during consent. */
    private fun cast(id: String?, port: Int) {
        // Reuses a TV screen the test already opened.
        if (tv == null) openTv()
        // With audio recording granted, startStreams also starts audio capture; notifications are
        // granted as well.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        SavedTv.save(app, SavedTv(id ?: TvPrefs.id(app), "127.0.0.1", port, "Sinf TV"))
        // Recreating the phone while consent is pending checks that the result still reaches the
        // new activity.
        openFromLauncher().apply { get().click("TV'ga ulash"); phone = recreate().get() }
        answer(Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", Binder())
        }))
        // Builds the service from the intent PhoneActivity started, then runs onCreate and
        // onStartCommand.
        service = Robolectric.buildService(CaptureService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
    }

    private fun endService() {
        service?.destroy()
        service = null
    }

    private fun expectFailure(message: String) {
        waitUntil { message in phone.texts() }
        assertEquals(Status.IDLE, CastState.status)
        // Confirms that fail called stopSelf.
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }
}
