package cn.brirarex.prismera.ui.common

import org.junit.Assert.assertEquals
import org.junit.Test

class AppBackPolicyTest {
    @Test
    fun eachFlagWinsOverTheLaterOnesAndNothingOpenIsNone() {
        // Parameter order = action order; with flags i..6 all set, flag i must win.
        val order = AppBackAction.entries - AppBackAction.NONE
        for (i in 0..order.size) {
            val f = BooleanArray(order.size) { it >= i }
            assertEquals(
                "flags from $i on",
                order.getOrElse(i) { AppBackAction.NONE },
                AppBackPolicy.decide(f[0], f[1], f[2], f[3], f[4], f[5], f[6]),
            )
        }
    }
}
