/*
 * Robolectric tests for the home-screen widget. They place it with the test Device and check its
 * two text lines, the row the StateProvider serves, the theme colours and the click that opens
 * MainActivity. Usage data and theme are set before placing, so the widget reads them on its first
 * draw. The widget's text is checked again after the app is left, once batching is enabled.
 */
package com.syvefen.readersattention

import android.appwidget.AppWidgetManager
import android.database.ContentObserver
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import com.syvefen.readersattention.data.Palettes
import com.syvefen.readersattention.data.ThemeMode
import com.syvefen.readersattention.host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val d = Device()

    @Test fun withoutUsageAccessTheWidgetAsksForIt() {
        // With no usage access, the pair is the title line and the request line.
        assertEquals("Reader's attention" to "Allow usage access", d.placeWidget())
    }

    @Test fun widgetReadsTodayInTheThemeAndOpensTheApp() {
        d.usedPhone()
        d.app.prefs.setTheme(ThemeMode.COQUETTE)
        var heard = 0
        d.app.contentResolver.registerContentObserver(StateProvider.URI, false,
            object : ContentObserver(Handler(Looper.getMainLooper())) { override fun onChange(self: Boolean) { heard++ } })
        assertEquals("Reflex: 1 · 30 min" to "Tools: 10 min", d.placeWidget())
        assertTrue(heard > 0)
        val state = d.app.contentResolver.query(StateProvider.URI, null, null, null, null)!!
        assertTrue(state.moveToFirst())
        // Columns 0–2 hold reflex openings, reflex time in ms (30 min = 1 800 000) and tool time
        // in ms (10 min = 600 000).
        assertEquals(listOf(1L, 30 * 60_000L, 10 * 60_000L), (0..2).map { state.getLong(it) })

        // 1 is taken as the id of the widget placed above.
        val view = shadowOf(AppWidgetManager.getInstance(d.app)).getViewFor(1)
        // The second argument is false, and the widget's colours are expected to match this
        // palette.
        val palette = Palettes.of(ThemeMode.COQUETTE, false)
        assertEquals(palette.bg.toInt(), (view.findViewById<android.view.View>(R.id.widget_root)!!.background as ColorDrawable).color)
        assertEquals(palette.fg.toInt(), view.findViewById<TextView>(R.id.widget_title)!!.currentTextColor)
        view.findViewById<android.view.View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(d.app).nextStartedActivity.component!!.className)

        // Leaving the app repaints the widget with the batch line.
        d.app.prefs.setBatching(true)
        d.notificationAccess(true)
        d.launch()
        d.leaveAndReturn()
        // The tools line gains the next delivery time, which matches what home shows once batching
        // and notification access are on.
        assertEquals("Reflex: 1 · 30 min" to "Tools: 10 min · Next delivery at 13:00", d.widget())
    }
}
