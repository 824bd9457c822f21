package com.syvefen.readersattention

import com.syvefen.readersattention.host.Device
import com.syvefen.readersattention.host.SnoozeRecorder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SnoozeRecorder::class])
class SmokeTest {
    @Test fun home() {
        val d = Device()
        d.launch()
        println(d.screen())
        d.usage(true)
        d.leaveAndReturn()
        println(d.screen())
    }
}
