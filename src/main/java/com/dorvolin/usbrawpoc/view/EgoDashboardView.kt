/*
 * Renders a four-lane live dashboard: left and right microphone lanes, then an IMU accelerometer
 * lane and a gyro lane. The add methods turn incoming blocks into values in fixed 140-slot
 * FloatRing buffers. They also raise running peaks, and those peaks set each lane's display gain.
 * Every add ends in scheduleRedraw, which keeps at most one animation-frame invalidate pending.
 * onDraw snapshots each ring oldest-first and draws it as a scaled polyline. Peaks only grow until
 * clearWaveforms resets the peaks, the gains, the IMU rate and all rings.
 */
package com.dorvolin.usbrawpoc.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import com.dorvolin.usbrawpoc.ui.ThemePalette
import kotlin.math.max
import kotlin.math.min

/** Two mic lanes plus IMU accel and gyro lanes, drawn from ring buffers. */
internal class EgoDashboardView(context: Context) : View(context) {
    /**
     * The first three fields are acceleration and the last three are angular rate, in the same
     * order pushImuSample takes them.
     */
    data class SixAxis(val ax: Float, val ay: Float, val az: Float, val gx: Float, val gy: Float, val gz: Float)
    private val palette = ThemePalette.resolve(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.muted; textSize = 18f }
    private val micLPaint = stroke(palette.accent)
    private val micRPaint = stroke(0xFFE07A3D.toInt())
    private val axisPaints = listOf(stroke(0xFF3D9BE0.toInt()), stroke(0xFF5DBE6A.toInt()), stroke(0xFFC45BD4.toInt()))
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = if (palette.isDark) 0x33FFFFFF else 0x338B95A5; strokeWidth = 1f }

    /**
     * Each ring keeps only its last 140 values. The mic rings get 24 envelope points per block of
     * 24 or more samples, not raw samples, so they span roughly the last six such blocks.
     */
    private val micL = FloatRing(140)
    private val micR = FloatRing(140)
    private val accX = FloatRing(140)
    private val accY = FloatRing(140)
    private val accZ = FloatRing(140)
    private val gyroX = FloatRing(140)
    private val gyroY = FloatRing(140)
    private val gyroZ = FloatRing(140)

    /**
     * This is the largest absolute mic sample since the last clear, shared by both mic lanes.
     * Because it never falls, audioGain can only shrink.
     */
    private var audioPeak: Float = 0f
    private var imuRateHz: Double = 0.0
    private var redrawPosted = false
    private var audioGain = 1f
    /**
     * The accel peak starts at 1, so the gain stays at 0.9 until a reading above 1 arrives.
     */
    private var accPeak = 1f
    private var accGain = 1f
    /**
     * The gyro peak starts at 50, so the first IMU sample replaces gyroGain 0.02 with 0.85 / 50 =
     * 0.017 unless a larger rate comes in.
     */
    private var gyroPeak = 50f
    private var gyroGain = 0.02f

    fun setImuRateHz(rate: Double) {
        imuRateHz = rate
    }

    fun clearWaveforms() {
        listOf(micL, micR, accX, accY, accZ, gyroX, gyroY, gyroZ).forEach { it.clear() }
        audioPeak = 0f
        audioGain = 1f
        accPeak = 1f
        accGain = 1f
        gyroPeak = 50f
        gyroGain = 0.02f
        imuRateHz = 0.0
        postInvalidate()
    }

    /**
     * Stream ids 0 and 33 feed the left lane and 1 and 34 feed the right lane. Any other id is
     * treated as a stereo block.
     */
    fun addAudio(streamId: Int, samples: FloatArray) {
        if (samples.isEmpty()) return
        when (streamId) {
            LATTICE_MIC0 -> pushMic(micL, samples)
            LATTICE_MIC1 -> pushMic(micR, samples)
            STREAM_AUDIO_MIC0 -> pushMic(micL, samples)
            STREAM_AUDIO_MIC1 -> pushMic(micR, samples)
            else -> {
                // Interleaved stereo: even samples left, odd samples right.
                if (samples.size >= 4 && samples.size % 2 == 0) {
                    // For example, 8 interleaved values become 4 left and 4 right samples.
                    val halfStereoSamples = samples.size / 2
                    val l = FloatArray(halfStereoSamples)
                    val r = FloatArray(halfStereoSamples)
                    for (i in 0 until halfStereoSamples) {
                        val w = i * 2
                        l[i] = samples[w]
                        r[i] = samples[w + 1]
                    }
                    pushMic(micL, l)
                    pushMic(micR, r)
                } else {
                    // An odd-length block, or one shorter than 4, goes whole to the left lane.
                    pushMic(micL, samples)
                }
            }
        }
        scheduleRedraw()
    }

    /**
     * The layout is guessed from the array length. Multiples of 6 are read as six-axis frames; 12
     * values give two frames, not four accel-only ones. Other multiples of 3 are read as
     * accel-only triples, and anything else pushes each value as x acceleration. An empty array
     * pushes nothing but still schedules a redraw.
     */
    fun addImu(values: FloatArray) {
        var i = 0
        when {
            values.size >= 6 && values.size % 6 == 0 ->
                while (i + 5 < values.size) {
                    pushImuSample(values[i], values[i + 1], values[i + 2], values[i + 3], values[i + 4], values[i + 5])
                    i += 6
                }

            values.size >= 3 && values.size % 3 == 0 ->
                while (i + 2 < values.size) {
                    pushImuSample(values[i], values[i + 1], values[i + 2], 0f, 0f, 0f)
                    i += 3
                }

            else ->
                while (i < values.size) {
                    pushImuSample(values[i], 0f, 0f, 0f, 0f, 0f)
                    i++
                }
        }
        scheduleRedraw()
    }

    /** 6状态 IMU: accel in g, gyro in deg/s */
    fun addImuSample(axG: Float, ayG: Float, azG: Float, gxDps: Float, gyDps: Float, gzDps: Float) {
        pushImuSample(axG, ayG, azG, gxDps, gyDps, gzDps)
        scheduleRedraw()
    }

    fun addImuSamples(samples: List<SixAxis>) {
        if (samples.isEmpty()) return
        for (s in samples) {
            pushImuSample(s.ax, s.ay, s.az, s.gx, s.gy, s.gz)
        }
        scheduleRedraw()
    }

    private fun pushImuSample(ax: Float, ay: Float, az: Float, gx: Float, gy: Float, gz: Float) {
        accX.add(ax)
        accY.add(ay)
        accZ.add(az)
        gyroX.add(gx)
        gyroY.add(gy)
        gyroZ.add(gz)

        val aPeak = maxOf(kotlin.math.abs(ax), kotlin.math.abs(ay), kotlin.math.abs(az))
        if (aPeak > accPeak) accPeak = aPeak
        // The gain is clamped to 0.5..4. A 3 g peak gives 0.3, which becomes 0.5, so values above
        // 2 g are clipped at the lane edge by valueToY.
        if (accPeak > 0.001f) accGain = (0.9f / accPeak).coerceIn(0.5f, 4f)

        val gPeak = maxOf(kotlin.math.abs(gx), kotlin.math.abs(gy), kotlin.math.abs(gz))
        if (gPeak > gyroPeak) gyroPeak = gPeak
        // A 170 deg/s peak gives 0.85 / 170 = 0.005 after clamping to 0.002..0.05.
        if (gyroPeak > 0.01f) gyroGain = (0.85f / gyroPeak).coerceIn(0.002f, 0.05f)
    }

    private fun pushMic(ring: FloatRing, samples: FloatArray) {
        var peak = 0f
        for (s in samples) {
            val v = kotlin.math.abs(s)
            if (v > peak) peak = v
        }
        if (peak > audioPeak) audioPeak = peak
        // The audio gain follows the loudest peak so far and is capped at 48. A peak of 0.1 gives a
        // gain of 7; a peak of 0.01 hits the cap.
        if (audioPeak > 0.00001f) audioGain = min(48f, 0.7f / audioPeak)
        // The gain is set from the raw samples, but the ring stores only the peak envelope.
        ring.add(downsampleEnvelope(samples, 24))
    }

    /**
     * The flag is cleared inside the callback before invalidate. Samples that arrive after the
     * frame callback has started therefore post a fresh frame.
     */
    private fun scheduleRedraw() {
        if (redrawPosted) return
        redrawPosted = true
        postOnAnimation {
            redrawPosted = false
            invalidate()
        }
    }

    /**
     * This returns the running maximum since the last clear, not the level of the latest block.
     */
    fun audioPeakLevel(): Float = audioPeak

    fun setStatus(text: String) {}

    fun setVideo(streamId: Int, frameId: Long) {}

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(palette.waveBg)
        // 2 audio + IMU 拆分 Acc / Gyro 两行，标签语义一目了然
        val laneCount = 4
        val pad = 6
        val gap = 4
        val top = paddingTop
        // Height is split evenly across four lanes with a floor of 72 px. For a 400 px view with
        // no padding, workH is 388 and laneH is 97. Lanes then start at 0, 101, 202 and 303,
        // because each lane is followed by a 4 px gap.
        val workH = (height - top - paddingBottom - pad * 2).coerceAtLeast(laneCount * 18)
        val laneH = workH / laneCount
        val left = paddingLeft
        val right = width - paddingRight
        // The rate is rounded to whole hertz and left out while it is zero.
        val imuHz = if (imuRateHz > 0.0) String.format(" · %.0fHz", imuRateHz) else ""

        drawWave(canvas, Rect(left, top, right, top + laneH), listOf(micL.snapshot()), listOf(micLPaint), "MIC L", audioGain)
        val y1 = top + laneH + gap
        drawWave(canvas, Rect(left, y1, right, y1 + laneH), listOf(micR.snapshot()), listOf(micRPaint), "MIC R", audioGain)
        val y2 = y1 + laneH + gap
        drawWave(canvas, Rect(left, y2, right, y2 + laneH), listOf(accX.snapshot(), accY.snapshot(), accZ.snapshot()), axisPaints, "IMU Acc$imuHz", accGain)
        val y3 = y2 + laneH + gap
        drawWave(canvas, Rect(left, y3, right, y3 + laneH), listOf(gyroX.snapshot(), gyroY.snapshot(), gyroZ.snapshot()), axisPaints, "IMU Gyro", gyroGain)
    }

    /**
     * Each series is stretched across the full lane width whatever its length. Series with fewer
     * than 2 points are skipped, so a fresh ring, whose snapshot holds a single zero, draws
     * nothing.
     */
    private fun drawWave(
        canvas: Canvas,
        rect: Rect,
        series: List<FloatArray>,
        paints: List<Paint>,
        label: String,
        gain: Float,
    ) {
        paint.style = Paint.Style.FILL
        paint.color = palette.waveFill
        canvas.drawRect(rect, paint)
        paint.style = Paint.Style.STROKE
        paint.color = palette.border
        canvas.drawRect(rect, paint)

        val midY = rect.centerY().toFloat()
        canvas.drawLine(rect.left.toFloat(), midY, rect.right.toFloat(), midY, gridPaint)

        canvas.drawText(label, rect.left + 6f, rect.top + 14f, textPaint)

        series.forEachIndexed { index, values ->
            if (values.size < 2) return@forEachIndexed
            // Paints are picked by series index, so the x, y and z axes always get the same three
            // colors.
            val p = paints[index % paints.size]
            val stepX = rect.width().toFloat() / (values.size - 1)
            var prevX = rect.left.toFloat()
            var prevY = valueToY(values[0] * gain, rect)
            for (i in 1 until values.size) {
                val x = rect.left + i * stepX
                val y = valueToY(values[i] * gain, rect)
                canvas.drawLine(prevX, prevY, x, y, p)
                prevX = x
                prevY = y
            }
        }
    }

    /**
     * Full scale of ±1 reaches 42% of the lane height above or below the center line. In a 100 px
     * lane, a scaled value of 0.5 lands 21 px above center.
     */
    private fun valueToY(value: Float, rect: Rect): Float {
        val v = min(1f, maxOf(-1f, value))
        val mid = rect.centerY().toFloat()
        val ampH = rect.height() * 0.42f
        return mid - v * ampH
    }

    private fun downsampleEnvelope(samples: FloatArray, points: Int): FloatArray {
        if (samples.isEmpty()) return floatArrayOf(0f)
        // The block is reduced to min(points, size) chunks of floor(size / n) samples. With 100
        // samples and 24 points the chunk is 4, so only the first 96 samples are looked at.
        val n = points.coerceAtMost(samples.size).coerceAtLeast(1)
        val out = FloatArray(n)
        val chunk = max(1, samples.size / n)
        for (p in 0 until n) {
            val a = p * chunk
            val b = min(samples.size, a + chunk)
            var peak = 0f
            for (i in a until b) {
                val v = kotlin.math.abs(samples[i])
                if (v > peak) peak = v
            }
            // The peak takes the sign of the chunk's first sample, not the sign of the peak
            // sample, so the polyline swings above and below center.
            val sign = if (a < samples.size && samples[a] < 0f) -1f else 1f
            out[p] = peak * sign
        }
        return out
    }

    private fun stroke(color: Int): Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        strokeWidth = 2f
        style = Paint.Style.STROKE
    }

    /**
     * This is an overwrite-oldest buffer. cursor is the next write slot, and filled records that
     * it has wrapped at least once.
     */
    private class FloatRing(private val capacity: Int) {
        private val values = FloatArray(capacity)
        private var cursor = 0
        private var filled = false

        fun add(samples: FloatArray) {
            for (v in samples) add(v)
        }

        fun add(value: Float) {
            values[cursor] = value
            cursor = (cursor + 1) % capacity
            if (cursor == 0) filled = true
        }

        fun snapshot(): FloatArray {
            // Before the first wrap, the snapshot holds the values written so far. It always has
            // at least one element, so an empty ring yields a single zero.
            if (!filled) return values.copyOf(cursor.coerceAtLeast(1))
            val out = FloatArray(capacity)
            // After wrapping, the read starts at cursor, which holds the oldest value, so the
            // output runs oldest to newest.
            for (i in 0 until capacity) out[i] = values[(cursor + i) % capacity]
            return out
        }

        fun clear() {
            cursor = 0
            filled = false
            values.fill(0f)
        }
    }

    companion object {
        private const val LATTICE_MIC0 = 0
        private const val LATTICE_MIC1 = 1
        private const val STREAM_AUDIO_MIC0 = 33
        private const val STREAM_AUDIO_MIC1 = 34
    }
}
