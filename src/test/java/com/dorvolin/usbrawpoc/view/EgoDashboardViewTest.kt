/*
 * Renders EgoDashboardView into a 400x400 bitmap and reads pixels in column 200 to check its four
 * stacked lanes. Audio streams 33 and 34 fill the first two lanes, accelerometer and gyro traces
 * the last two, in light and night themes. Rows are found by colour with a tolerance, and their
 * position relative to the lane's middle row 48 shows the sign of the drawn value. Further tests
 * cover splitting unknown stream ids as interleaved stereo, the audio peak level, and the gain
 * reset after clearWaveforms.
 */
package com.dorvolin.usbrawpoc.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import com.dorvolin.usbrawpoc.ui.ThemePalette
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EgoDashboardViewTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Fixed trace colours that the same checks expect in both themes.
     */
    private val micR = 0xFFE07A3D.toInt()
    private val accX = 0xFF3D9BE0.toInt()
    private val gyroY = 0xFF5DBE6A.toInt()

    private fun newView() = EgoDashboardView(context).apply {
        measure(400, 400)
        layout(0, 0, 400, 400)
    }

    private fun EgoDashboardView.render(): Bitmap =
        Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    /**
     * Each RGB channel must be within 39, alpha ignored, so antialiased edge pixels still match.
     */
    private fun near(a: Int, b: Int) = listOf(Color::red, Color::green, Color::blue).all { abs(it(a) - it(b)) < 40 }

    /** Rows of lane [lane] (0 to 3, 97 px each with 4 px gaps) at x = 200 where [color] is drawn. */
    private fun Bitmap.traceRows(lane: Int, color: Int): List<Int> {
        // The lane top is lane * 101 (97 px plus a 4 px gap); rows 1 to 95 are scanned, and
        // indexes are returned relative to the top.
        val top = lane * 101
        return (top + 1 until top + 96).filter { near(getPixel(200, it), color) }.map { it - top }
    }

    /**
     * An empty list counts as false, so a missing trace fails the check.
     */
    private fun List<Int>.allAbove(row: Int) = isNotEmpty() && all { it < row }

    private fun List<Int>.allBelow(row: Int) = isNotEmpty() && all { it > row }

    private fun drawsAllLanes() {
        val palette = ThemePalette.resolve(context)
        val view = newView()
        // A positive 0.5 on stream 33 draws above row 48 in lane 0; the negative 0.5 on stream 34
        // draws below it in lane 1.
        view.addAudio(33, FloatArray(48) { 0.5f })
        view.addAudio(34, FloatArray(48) { -0.5f })
        view.addImu(FloatArray(12) { if (it % 6 == 0) 1f else 0f })
        // The 40 in the fifth value is expected to show in gyroY's colour in lane 3.
        view.addImuSample(0f, 0f, 0f, 0f, 40f, 0f)
        view.addImuSamples(listOf(EgoDashboardView.SixAxis(0f, 0f, 0f, 0f, 40f, 0f)))
        val bitmap = view.render()

        // Row 99 lies in the gap after lane 0 (rows 97 to 100), where the wave background shows.
        assertEquals(palette.waveBg, bitmap.getPixel(200, 99))
        assertEquals(palette.waveFill, bitmap.getPixel(380, 80))
        assertTrue(bitmap.traceRows(0, palette.accent).allAbove(48))
        assertTrue(bitmap.traceRows(1, micR).allBelow(48))
        assertTrue(bitmap.traceRows(2, accX).isNotEmpty())
        assertTrue(bitmap.traceRows(3, gyroY).isNotEmpty())
        // The two palette colours must differ, or the background check could not tell them apart.
        assertNotEquals(palette.waveBg, palette.muted)
    }

    @Test
    fun drawsFourLanesInLightMode() {
        assertEquals(false, ThemePalette.resolve(context).isDark)
        drawsAllLanes()
    }

    @Test
    @Config(qualifiers = "night")
    fun drawsFourLanesInNightMode() {
        assertEquals(true, ThemePalette.resolve(context).isDark)
        drawsAllLanes()
    }

    @Test
    fun unknownStreamIdsSplitInterleavedStereo() {
        val view = newView()
        // Stream 7 is split as interleaved stereo: 0.5 goes to lane 0 above the middle and -0.5 to
        // lane 1 below it.
        view.addAudio(7, floatArrayOf(0.5f, -0.5f, 0.5f, -0.5f))
        val bitmap = view.render()
        assertTrue(bitmap.traceRows(0, ThemePalette.resolve(context).accent).allAbove(48))
        assertTrue(bitmap.traceRows(1, micR).allBelow(48))
        view.addAudio(1, floatArrayOf(0.9f, 0.2f))
        // The peak is the largest value added, here 0.9.
        assertEquals(0.9f, view.audioPeakLevel())
    }

    @Test
    fun clearWaveformsResetsPeakAndGain() {
        val view = newView()
        view.addAudio(33, floatArrayOf(1f))
        view.clearWaveforms()
        assertEquals(0f, view.audioPeakLevel())
        view.addAudio(33, FloatArray(24) { 0.1f })
        // Gain 7 after the reset puts 0.1 at 0.7 of the half lane, not at 0.1.
        val rows = view.render().traceRows(0, ThemePalette.resolve(context).accent)
        // With the middle at row 48, 0.1 at gain 1 would sit near row 43, while 0.7 of 48 px puts
        // the trace near row 14, above 25.
        assertTrue(rows.toString(), rows.allAbove(25))
    }
}
