package com.tordara.tv

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.tordara.tv.stubs.StandIn
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.BeforeClass

/**
 * Base of the tests that run the app: the stand-in backend starts before the first app does, so every endpoint
 * points at it, and its overrides and log are dropped after each test.
 */
abstract class StandInTest {
    companion object {
        @JvmStatic @BeforeClass fun standIn() { StandIn.start() }
    }

    /** Each test's app start sends one install payload: it is awaited, so it can't land in the next test's log. */
    @After fun resetStandIn() {
        val until = System.currentTimeMillis() + 5_000
        while (StandIn.requests().none { it.path == "/api/app/track-install" } && System.currentTimeMillis() < until) Thread.sleep(50)
        StandIn.reset()
    }
}

/** A screen tall enough for every home row to be composed. */
const val TALL = "w400dp-h3000dp"

/** MainActivity as the app starts it; effects resume on the test's main-thread dispatcher. */
@OptIn(ExperimentalTestApi::class, ExperimentalCoroutinesApi::class)
fun mainActivityRule() = createAndroidComposeRule(MainActivity::class.java, StandardTestDispatcher())
