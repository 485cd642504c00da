/*
 * Renders the launcher screen as a phone and as a 960×540 dp television, prints the visible texts
 * and saves each screen as a PNG under target/. The top-level helpers below are shared with
 * AppTest. openFromLauncher follows RouterActivity's choice of screen, and the view helpers look
 * only at shown views. idle and waitUntil run the main looper so that work posted from socket
 * threads takes effect.
 */
package uz.sinftv.app

import android.app.Activity
import android.graphics.*
import android.graphics.drawable.BitmapDrawable
import android.net.*
import android.os.Looper
import android.view.*
import android.widget.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.*
import java.io.FileOutputStream
import java.net.InetAddress

/** `mvn -B test -Dtest=Start`: the app on a phone and on a TV, its texts printed, screenshots in target/. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun phone() = show("phone")

    @Test
    @Config(qualifiers = "w960dp-h540dp-television")
    fun television() {
        // Without an address the TV screen would show its no-network message instead of a QR.
        giveAddress("192.0.2.10")
        show("television")
    }

    private fun show(name: String) {
        val screen = openFromLauncher().get()
        println("== $name: ${screen.javaClass.simpleName} ${screen.texts()}")
        val root = screen.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The class-level NATIVE graphics mode makes this draw produce real pixels.
        root.draw(Canvas(shot))
        FileOutputStream("target/$name.png").use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

// Shared with the tests.

fun openFromLauncher(): ActivityController<Activity> {
    // Runs the router and takes the intent it started, so the caller gets whichever screen the
    // configured UI mode selects.
    val next = shadowOf(Robolectric.buildActivity(RouterActivity::class.java).setup().get()).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup()
}

fun shownViews(v: View): List<View> = when {
    // A hidden view is skipped with all its children. Groups are listed before their children, in
    // child order.
    !v.isShown -> emptyList()
    v is ViewGroup -> listOf(v) + (0 until v.childCount).flatMap { shownViews(v.getChildAt(it)) }
    else -> listOf(v)
}

fun Activity.texts() = shownViews(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

fun Activity.click(text: String) {
    // Clicks the first shown TextView with exactly this text, which covers buttons too; it throws
    // when none matches.
    shownViews(window.decorView).filterIsInstance<TextView>().first { it.text == text }.performClick()
    idle()
}

fun Activity.shownBitmap() =
    (shownViews(window.decorView).filterIsInstance<ImageView>().singleOrNull()?.drawable as? BitmapDrawable)?.bitmap

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs what other threads post to the main thread until [done] holds (10 s at most). */
fun waitUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        // Fails with "timed out" after 10 s. The condition is checked before each 20 ms sleep.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
        idle()
    }
}

fun giveAddress(ip: String) {
    val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // Gives the active network a /24 IPv4 address, which TvActivity.localIp then reports.
    shadowOf(cm).setLinkProperties(cm.activeNetwork,
        LinkProperties().apply { addLinkAddress(LinkAddress(InetAddress.getByName(ip), 24)) })
}
