/*
 * Polls a condition, idling the main looper and yielding between checks so posted work and other
 * threads can advance, and throws AssertionError once 20 s pass without the condition holding.
 */
package com.netease.onmyoji;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Test helper: runs the main looper until a screen reaches a state (background work posts to it). */
final class Screens {
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.yield();
        }
    }
}
