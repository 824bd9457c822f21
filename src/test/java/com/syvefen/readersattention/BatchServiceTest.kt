/*
 * Checks when notifications are held until the next delivery time: first through BatchService as
 * Device posts them, then through Batch's pure rules in milliseconds since midnight. Device.post
 * returns the snooze that SnoozeRecorder caught for the notification's key, or 0 when none was
 * asked for, so each assertion reads the held time directly. The clock is set through the time
 * zone, so each post is judged at the time of day the test chose.
 */
package com.syvefen.readersattention

import com.syvefen.readersattention.data.Batch
import com.syvefen.readersattention.host.Device
import com.syvefen.readersattention.host.SnoozeRecorder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SnoozeRecorder::class])
class BatchServiceTest {
    /**
     * At 10:00 with batching off, nothing is held. With batching on, the hold runs to 13:00, which
     * is 180 minutes less the seconds that pass. At 8:59 the 9:00 slot's early window is open, so
     * the post goes through. Alarms, ongoing notifications and packages marked delivered also
     * pass, and a single 20:00 slot holds for 600 minutes.
     */
    @Test fun heldUntilTheNextDeliveryTimeOrLetThrough() {
        val d = Device()
        d.usedPhone()
        d.notificationAccess(true)
        d.clock(10, 0)
        assertEquals(0L, d.post(INSTA))
        d.app.prefs.setBatching(true)
        assertTrue(d.post(INSTA) in 179 * 60_000L..180 * 60_000L)
        d.clock(8, 59)
        assertEquals(0L, d.post(INSTA))
        d.clock(10, 0)
        assertEquals(0L, d.post(INSTA, category = "alarm"))
        assertEquals(0L, d.post(INSTA, ongoing = true))
        d.app.prefs.setDelivered(NOTES, true)
        assertEquals(0L, d.post(NOTES))
        d.app.prefs.setSlots(listOf(1200))
        assertTrue(d.post(INSTA) in 599 * 60_000L..600 * 60_000L)
    }
}

/** Batch's rules, in milliseconds since midnight. */
class BatchTest {
    private val m = 60_000L
    private val slots = Batch.parseSlots(null)

    /**
     * A window opens one minute before each slot and closes two minutes after it: from 539 up to
     * 542 minutes for 9:00. With no slots, nothing is held.
     */
    @Test fun windowsAroundASlot() {
        assertFalse(Batch.atSlot(539 * m - 1, slots))
        assertTrue(Batch.atSlot(539 * m, slots))
        assertTrue(Batch.atSlot(542 * m - 1, slots))
        assertFalse(Batch.atSlot(542 * m, slots))
        assertEquals(0L, Batch.snoozeMs(540 * m, slots))
        assertEquals(5 * m, Batch.snoozeMs(775 * m, slots))
        assertEquals(0L, Batch.snoozeMs(775 * m, emptyList()))
    }

    @Test fun nextSlotWrapsPastMidnight() {
        assertEquals(780 * m, Batch.nextSlotMs(600 * m, slots))
        // Once a slot's early window is open, the one after it is next.
        assertEquals(780 * m, Batch.nextSlotMs(539 * m + 1, slots))
        assertEquals(540 * m + 86_400_000L, Batch.nextSlotMs(1140 * m, slots))
        assertEquals(540, Batch.nextSlotMinutes(1439 * m, slots))
        assertEquals((1440 - 1140 + 540) * m, Batch.snoozeMs(1140 * m, slots))
        assertNull(Batch.nextSlotMs(0, emptyList()))
    }

    /**
     * parseTime takes :, h or . between the parts and needs two-digit minutes. parseSlots drops
     * words, values outside 0 to 1439 and duplicates, then sorts what remains.
     */
    @Test fun parsingTimesAndSlots() {
        assertEquals(listOf(570, 570, 545, 0), listOf("9:30", " 9h30 ", "09.05", "0:00").map { Batch.parseTime(it) })
        for (bad in listOf("24:00", "9:60", "9:5", "930", "9:30pm", "")) assertNull(bad, Batch.parseTime(bad))
        assertEquals(listOf(60, 540), Batch.parseSlots("540, x,60,1440,-5,540"))
        assertEquals("60,540", Batch.formatSlots(listOf(540, 60, 540)))
    }

    @Test fun exemptNotifications() {
        fun exempt(pkg: String, category: String? = null, ongoing: Boolean = false) =
            Batch.exempt(pkg, category, ongoing, "me", "dialer", setOf("kept"))
        assertFalse(exempt("app"))
        assertFalse(exempt("app", "msg"))
        for (yes in listOf(exempt("app", ongoing = true), exempt("me"), exempt("android"), exempt("dialer"),
            exempt("kept"), exempt("app", "call"), exempt("app", "alarm"))) assertTrue(yes)
        assertFalse(Batch.exempt("app", null, false, "me", null, emptySet()))
    }
}
