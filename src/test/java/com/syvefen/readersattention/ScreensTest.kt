/*
 * Robolectric screen tests that drive the app through a test Device: they seed installed apps and
 * usage events, launch the activity, tap rows by their text and then check the visible lines, the
 * stored Prefs and any intent the app starts. usedPhone gives most tests the same day and a half
 * of use, and textLayout reads how a shown text was styled. A fresh Device is built before each
 * test, so no state carries over between tests. Most tests must seed data before launch(); a
 * change to prefs made while a screen is up is followed by settle() before the next tap.
 */
package com.syvefen.readersattention

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import com.syvefen.readersattention.data.FontChoice
import com.syvefen.readersattention.data.Kind
import com.syvefen.readersattention.data.PAUSE_LIGHT
import com.syvefen.readersattention.data.Prefs
import com.syvefen.readersattention.data.TextSize
import com.syvefen.readersattention.data.ThemeMode
import com.syvefen.readersattention.host.Device
import com.syvefen.readersattention.host.SnoozeRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

const val INSTA = "com.instagram.android"
const val NOTES = "org.notes"

/** Two apps and a day and a half of their use, as a phone logs it. */
fun Device.usedPhone() {
    install(INSTA, "Instagram", ApplicationInfo.CATEGORY_SOCIAL)
    install(NOTES, "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY)
    usage(true)
    event(0, 8, 0, Kind.UNLOCKED, "android")
    event(0, 8, 0, Kind.RESUMED, INSTA)
    event(0, 8, 30, Kind.PAUSED, INSTA)
    event(0, 9, 0, Kind.UNLOCKED, "android")
    event(0, 9, 0, Kind.RESUMED, NOTES)
    event(0, 9, 10, Kind.PAUSED, NOTES)
    event(1, 10, 0, Kind.RESUMED, INSTA)
    event(1, 10, 20, Kind.PAUSED, INSTA)
}

fun Device.shows(text: String) = text in screen()

/** How the topmost text that is [text] was laid out: its size, colour and font. */
fun Device.textLayout(text: String): TextLayoutResult {
    // The last matching node is taken, so when a text shows twice the one on top is chosen; a
    // node's text segments are joined with spaces before they are compared, and first() throws if
    // nothing matches.
    val node = nodes().last { it.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") == text }
    // The semantics action fills the list it is given, and the first layout in it is returned.
    return ArrayList<TextLayoutResult>().also { node.config[SemanticsActions.GetTextLayoutResult].action!!(it) }.first()
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SnoozeRecorder::class])
class ScreensTest {
    private lateinit var d: Device
    /**
     * This is read again on every use, so each assertion sees the settings as they are at that
     * moment.
     */
    private val prefs get() = d.app.prefs.settings.value

    @Before fun device() { d = Device() }

    @Test fun homeWithoutUsageAccessAsksForIt() {
        d.launch()
        assertTrue(d.shows("One step first"))
        assertFalse(d.shows("Reflex apps"))
        d.tap("Allow usage access")
        assertEquals(ACTION_USAGE_ACCESS_SETTINGS, d.startedElsewhere())
    }

    @Test fun homeShowsTheDayAndItsMenu() {
        d.usedPhone()
        d.launch()
        val res = d.app.resources
        for (line in listOf("1 opening · 30 min", "40 min on screen · 2 unlocks", "instagram", "1 app · 10 min",
            "A short pause before reflex apps helps. Set one in settings.")) assertTrue(line, d.shows(line))
        val firsts = listOf(R.plurals.first_after_unlock, R.plurals.first_after_unlock_2, R.plurals.first_after_unlock_3)
        // Any one of the three plural wordings is accepted, each filled with the count 1.
        assertTrue(firsts.any { d.shows(res.getQuantityString(it, 1, 1)) })
        assertFalse(d.shows("notes"))
        // The first view inside the first child of the content frame is the one whose haptic
        // feedback the shadow reads.
        val compose = (d.activity!!.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        d.app.prefs.setHaptics(false)
        d.settle()
        d.tap("Tools")
        assertTrue(d.shows("notes"))
        // The shadow gives -1 when no haptic feedback has been performed, which proves that
        // turning haptics off silenced the tap.
        assertEquals(-1, shadowOf(compose).lastHapticFeedbackPerformed())
        d.app.prefs.setHaptics(true)
        d.settle()
        d.tap("Tools")
        // A second tap on Tools hides the tools again, and now that haptics are on it ticks.
        assertFalse(d.shows("notes"))
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(compose).lastHapticFeedbackPerformed())

        d.app.prefs.setBatching(true)
        d.notificationAccess(true)
        // The batch line is expected only after the app has been left and resumed with batching on
        // and notification access granted.
        d.leaveAndReturn()
        assertTrue(d.shows("Next delivery at 13:00"))

        d.tap("⋯")
        d.tap("Light")
        assertEquals(ThemeMode.LIGHT, prefs.theme)
        d.tap("⋯")
        d.tap("Week")
        assertTrue(d.screen().any { it.startsWith("Per active day") })
        d.back()
        d.tap("⋯")
        d.tap("Settings")
        assertTrue(d.shows("Pause before reflex apps"))
        d.tap("←")
        // Tapping the hint on home opens settings as well, just as the ⋯ menu does.
        d.tap("Set one in settings")
        assertTrue(d.shows("Pause before reflex apps"))
    }

    @Test fun appMenuCountsAppsAndCyclesTheirPause() {
        d.usedPhone()
        d.launch()
        d.tap("instagram")
        d.tap("Count it as a tool")
        assertTrue(d.shows("No reflex app today."))
        assertTrue(INSTA in prefs.tools)
        d.tap("Tools")
        d.tap("instagram")
        d.tap("Count it as reflex")
        assertFalse(d.shows("No reflex app today."))
        // Each label is the one the menu shows at that step. Tapping it stores the next level, and
        // after Breath the entry is removed, so the next step reads "As all apps" again.
        for ((label, level) in listOf("As all apps" to 0, "Off" to 1, "Light" to 2, "Firm" to 3, "Breath" to null)) {
            d.tap("instagram")
            d.tap(label)
            assertEquals(level, prefs.pauseLevels[INSTA])
        }
        d.tap("instagram")
        assertTrue(d.shows("As all apps"))
        d.tap("See its day")
        assertTrue(d.shows("Today · 1 opening · 30 min"))
    }

    @Test fun appDayShowsEachSessionWithItsAnswer() {
        d.usedPhone()
        d.event(0, 11, 0, Kind.RESUMED, INSTA)
        d.event(0, 11, 5, Kind.PAUSED, INSTA)
        // Epoch milliseconds of 8:00 today. The answer is stored 10 s later, inside the 8:00–8:30
        // session, so only that session carries it.
        val eight = java.time.LocalDate.now().atTime(8, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond() * 1000
        d.app.prefs.recordAnswer(INSTA, eight + 10_000, 2)
        d.launch()
        d.tap("instagram")
        d.tap("See its day")
        // 35 min is the 30 min session plus the 11:00–11:05 one; the later session has no answer
        // stored, so it shows none.
        assertEquals(listOf("←", "instagram", "Today · 2 openings · 35 min", "8:00 · 30 min · Boredom", "11:00 · 5 min"), d.screen())
    }

    @Test fun weekAveragesTheDaysBeforeToday() {
        d.usedPhone()
        d.launch()
        d.tap("⋯")
        d.tap("Week")
        val rows = d.screen()
        // Only days before today are averaged: yesterday's single 20 min opening is the only day
        // counted.
        assertEquals("Per active day: 1 opening, 20 min · days counted: 1", rows[2])
        assertEquals(listOf("Today · 1 opening · 30 min", "Yesterday · 1 opening · 20 min"), rows.subList(3, 5))
        // The first three rows are headers, and each row after them is one day.
        assertEquals(App.DAYS, rows.size - 3)
    }

    @Test fun settingsChangeAtOnceAndPersist() {
        d.usage(true)
        d.launch()
        d.tap("⋯")
        d.tap("Settings")
        val before = style("Pause before reflex apps")
        for ((row, shown) in listOf("Pause before reflex apps" to "Light", "A word after" to "10 min",
            "Evening starts" to "23:00", "Colours" to "Light", "Text size" to "Large", "Font" to "Serif", "Haptics" to "Off")) {
            d.tap(row)
            assertTrue(shown, d.shows(shown))
        }
        d.tap("Batch notifications")
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", d.startedElsewhere())
        // A new Prefs reads from storage, so these values prove that the taps were persisted and
        // not only held in memory.
        val stored = Prefs(d.app).settings.value
        // 1380 is 23 × 60, the minute of day for 23:00. Batching is stored as on, even though
        // tapping it also opened the notification listener settings.
        assertEquals(listOf(PAUSE_LIGHT, 10, 1380, true, false), listOf(stored.pauseLevel, stored.wordMinutes,
            stored.eveningMinutes, stored.batching, stored.haptics))
        assertEquals(Triple(ThemeMode.LIGHT, TextSize.LARGE, FontChoice.SERIF), Triple(stored.theme, stored.textSize, stored.font))
        val after = style("Pause before reflex apps")
        assertTrue(after.fontSize > before.fontSize)
        assertTrue(after.color != before.color && after.fontFamily != before.fontFamily)
        d.tap("←")
        // The serif font chosen in settings is also used back on home.
        assertEquals(after.fontFamily, style("Reflex apps").fontFamily)
    }

    /**
     * The style the text was laid out with, which carries its size, colour and font.
     */
    private fun style(text: String) = d.textLayout(text).layoutInput.style

    @Test fun deliveryTimesChangeAddAndRemove() {
        d.launch()
        d.openSettings()
        d.tap("Delivery times")
        d.tap("9:00"); d.tap("Change"); d.type("8:30")
        d.tap("Add a time"); d.type("21h15")
        d.tap("Add a time"); d.type("25:00")
        // Slots are minutes of day: 8:30 → 510, 13:00 → 780, 18:00 → 1080, and "21h15" → 1275.
        // "25:00" is not a valid time, so nothing is added for it.
        assertEquals(listOf(510, 780, 1080, 1275), prefs.slots)
        d.tap("13:00"); d.tap("Remove")
        assertEquals(listOf(510, 1080, 1275), prefs.slots)
        assertTrue(d.shows("8:30") && !d.shows("13:00"))
        d.app.prefs.setSlots(listOf(540))
        d.settle()
        d.tap("9:00")
        // With a single slot left, its menu offers Change but not Remove.
        assertTrue(d.shows("Change") && !d.shows("Remove"))
    }

    @Test fun alwaysDeliveredMovesAppsBetweenGroups() {
        d.usedPhone()
        d.launch()
        d.openSettings()
        d.tap("Always delivered")
        // The last two rows are the app list, and tapping an app moves it between the groups and
        // reorders them.
        assertEquals(listOf("instagram", "notes"), d.screen().takeLast(2))
        d.tap("notes")
        assertEquals(setOf(NOTES), prefs.delivered)
        assertEquals(listOf("notes", "instagram"), d.screen().takeLast(2))
        d.tap("notes")
        assertEquals(emptySet<String>(), prefs.delivered)
    }

    @Test fun openSettingsExtraOpensSettingsOnce() {
        d.launch(Intent(d.app, MainActivity::class.java).putExtra("open_settings", true))
        assertTrue(d.shows("Pause before reflex apps"))
        d.openSettings()
        d.tap("←")
        // After the extra has opened settings once, going back lands on home and not on settings
        // again.
        assertTrue(d.shows("One step first"))
        d.openSettings()
        assertTrue(d.shows("Pause before reflex apps"))
        d.back()
        assertTrue(d.shows("One step first"))
    }
}
