/*
 * Checks that cameras 0 and 1 rotate the view 90 and 270 degrees and camera 2 not at all, so only
 * rotated cameras swap display width and height, and that sanitizeWireSize keeps 960x1200 but
 * turns 1280x736 and 640x480 into 1072x1280.
 */
package com.dorvolin.usbrawpoc.video

import org.junit.Assert.assertEquals
import org.junit.Test

class RgbViewOrientationTest {
    @Test
    fun camerasRotateAndWireSizesNormalize() {
        assertEquals(listOf(90f, 270f, 0f), listOf(0, 1, 2).map(RgbViewOrientation::viewRotationDegrees))
        assertEquals(1280 to 1072, RgbViewOrientation.displayWidth(1072, 1280, 0) to RgbViewOrientation.displayHeight(1072, 1280, 0))
        assertEquals(1072 to 1280, RgbViewOrientation.displayWidth(1072, 1280, 2) to RgbViewOrientation.displayHeight(1072, 1280, 2))
        assertEquals(1072 to 1280, RgbViewOrientation.sanitizeWireSize(1280, 736))
        assertEquals(960 to 1200, RgbViewOrientation.sanitizeWireSize(960, 1200))
        assertEquals(1072 to 1280, RgbViewOrientation.sanitizeWireSize(640, 480))
    }
}
