package com.jalvozo.studio

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper until [condition] holds: view models post to it while their IO work runs on real threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.nanoTime() + 30_000_000_000L
    while (!condition()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}
