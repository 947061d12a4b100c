package com.fenvotro.scoreapp

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchBindsTheService() {
        DartSide().use { dart ->
            assertEquals(true, dart.call("scoreMethod_isServiceConnected"))
            assertEquals("""{"type":"none","connect":false}""", dart.call("scoreMethod_getSocketType"))
        }
    }
}
