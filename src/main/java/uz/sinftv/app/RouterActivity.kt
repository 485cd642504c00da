/*
 * Chooses the start screen from the device's UI mode. A television-type configuration opens
 * TvActivity and any other opens PhoneActivity; the router then finishes, so it never stays on the
 * back stack.
 */
package uz.sinftv.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import uz.sinftv.app.phone.PhoneActivity
import uz.sinftv.app.tv.TvActivity

/** Ishga tushirish: televizorda TV ekrani, boshqa qurilmada telefon ekrani ochiladi. */
class RouterActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The mask keeps only the device-type bits of uiMode, so night-mode bits can't spoil the
        // comparison.
        val tv = resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK ==
            Configuration.UI_MODE_TYPE_TELEVISION
        startActivity(Intent(this, if (tv) TvActivity::class.java else PhoneActivity::class.java))
        finish()
    }
}
