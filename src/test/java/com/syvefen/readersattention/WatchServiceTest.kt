/*
 * Tests for the pauses and the timed word that come up when a reflex app comes to the front,
 * driven through the accessibility side of the test Device. Each test instance builds its own
 * Device with usedPhone's data and accessibility turned on, sets a pause level or word time in
 * prefs, brings apps to the front and then answers on screen. Answers are then read back from the
 * app's day screen.
 */
package com.syvefen.readersattention

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME
import com.syvefen.readersattention.data.PAUSE_BREATH
import com.syvefen.readersattention.data.PAUSE_FIRM
import com.syvefen.readersattention.data.PAUSE_LIGHT
import com.syvefen.readersattention.data.PAUSE_OFF
import com.syvefen.readersattention.host.Device
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatchServiceTest {
    private val d = Device().apply { usedPhone(); accessibility(true) }

    /** The answer shown beside the reflex app's latest session on its day. */
    private fun answerOnAppDay(): String {
        d.launch()
        d.tap("instagram")
        d.tap("See its day")
        return d.screen().last().split(" · ").last()
    }

    /**
     * A pause counts as showing when reading the screen succeeds, and as gone when reading it
     * throws.
     */
    private fun paused() = runCatching { d.screen() }.isSuccess

    @Test fun lightPauseAsksWhatFor() {
        d.app.prefs.setPauseLevel(PAUSE_LIGHT)
        d.front(INSTA)
        assertTrue(d.shows("Or type the reason"))
        d.tap("Boredom")
        assertFalse(paused())
        assertEquals("Boredom", answerOnAppDay())
    }

    @Test fun firmPauseTakesATypedReasonFirst() {
        d.app.prefs.setPauseLevel(PAUSE_FIRM)
        d.front(INSTA)
        assertTrue(d.shows("Type the reason first"))
        assertFalse(d.shows("Boredom") || d.shows("Go on"))
        d.type("to answer Sam")
        d.tap("OK")
        assertEquals("to answer Sam", answerOnAppDay())
    }

    @Test fun breathPauseBreathesBeforeTheQuestionAndNotNowGoesHome() {
        d.app.prefs.setPauseFor(INSTA, PAUSE_BREATH)
        d.front(INSTA)
        // The breath comes before any answer choice, and it moves from "Breathe in" to "Hold" as
        // time passes.
        assertTrue(d.shows("Breath 1 of 3") && d.shows("Breathe in"))
        assertFalse(d.shows("Habit"))
        d.wait(0.1)
        assertTrue(d.shows("Hold"))
        d.wait(0.6)
        d.tap("Habit")
        assertEquals("Habit", answerOnAppDay())
        d.front(NOTES)
        d.front(INSTA)
        d.tap("Not now")
        // "Not now" sends the single global action for the home screen.
        assertEquals(listOf(GLOBAL_ACTION_HOME), d.globalActions())
    }

    @Test fun wordAfterMinutesInOneReflexApp() {
        d.app.prefs.setWordMinutes(10)
        d.front(INSTA)
        assertFalse(paused())
        // The word comes only once the ten set minutes in INSTA are reached, and not after nine.
        d.wait(9.0)
        assertFalse(paused())
        d.wait(1.0)
        assertTrue(d.shows("10 minutes in already."))
        d.tap("Go on")
        assertFalse(paused())
        // Another app in front stops the count.
        d.front(NOTES)
        d.front(INSTA)
        d.wait(5.0)
        d.front("com.android.settings")
        // 5 + 6 spans 11 minutes, but the count restarts when another app comes to the front, so
        // no word comes.
        d.wait(6.0)
        assertFalse(paused())
    }

    @Test fun noPauseForToolsExcludedAppsOrOff() {
        d.app.prefs.setPauseLevel(PAUSE_LIGHT)
        d.front(NOTES)
        d.front("com.android.settings")
        d.app.prefs.setPauseFor(INSTA, PAUSE_OFF)
        // A per-app PAUSE_OFF wins over the global Light level, and neither NOTES nor the settings
        // app gets a pause.
        d.front(INSTA)
        assertFalse(paused())
    }
}
