/*
 * Checks what Prefs stores and how it reads stored values back. A fresh Prefs over the same
 * SharedPreferences file shows what was actually written.
 */
package com.syvefen.readersattention

import com.syvefen.readersattention.data.Answer
import com.syvefen.readersattention.data.Prefs
import com.syvefen.readersattention.data.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(app)
    private val s get() = prefs.settings.value

    /**
     * Turning reflex off for a package puts it among the tools, and the last call wins. An
     * explicit pause of 0 stays, while null removes b's own level, so b falls back to the general
     * level of 2.
     */
    @Test fun choicesAndLevels() {
        prefs.setReflex("a", true)
        prefs.setReflex("b", false)
        prefs.setReflex("a", false)
        assertEquals(emptySet<String>() to setOf("a", "b"), s.reflex to s.tools)
        prefs.setPauseLevel(2)
        prefs.setPauseFor("a", 0)
        prefs.setPauseFor("b", 3)
        prefs.setPauseFor("b", null)
        assertEquals(listOf(0, 2), listOf(s.pauseFor("a"), s.pauseFor("b")))
        // These raw values bypass Prefs: entries with a bad number or no package are dropped, and
        // an unknown theme name reads as DARK.
        app.getSharedPreferences("settings", 0).edit().putString("pause_levels", "a=1;b=x;=2").putString("theme", "PINK").commit()
        assertEquals(mapOf("a" to 1), Prefs(app).settings.value.pauseLevels)
        assertEquals(ThemeMode.DARK, Prefs(app).settings.value.theme)
    }

    @Test fun answersAreKeptNineDays() {
        val day = 86_400_000L
        prefs.recordAnswer("a", 1_000, 2)
        prefs.recordAnswer("b", 2_000, 0, "typed")
        assertEquals(listOf(Answer("a", 1_000, 2, null), Answer("b", 2_000, -1, "typed")), prefs.answers(0, 3_000))
        assertEquals(listOf(Answer("b", 2_000, -1, "typed")), prefs.answers(1_001, 3_000))
        // Recording at nine days plus 1.5 s drops a, recorded at 1 s and more than nine days
        // older, and keeps b at 2 s.
        prefs.recordAnswer("c", 9 * day + 1_500, 1)
        assertEquals(listOf("b", "c"), prefs.answers(0, 10 * day).map { it.pkg })
    }
}
