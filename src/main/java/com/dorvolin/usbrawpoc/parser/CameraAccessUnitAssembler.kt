/*
 * Reassembles camera packets into whole frames. push either starts a frame from a fragment-0 or
 * unfragmented packet, or appends the next in-order fragment. It returns a CameraAccessUnit once
 * all fragments arrive and the byte count matches frameSize. A gap, a count change or a sequence
 * switch discards the partial frame and increments droppedAccessUnits, and both finish and
 * dropActive reset the shared state.
 */
package com.dorvolin.usbrawpoc.parser

import java.io.ByteArrayOutputStream

internal class CameraAccessUnitAssembler {
    private var output = ByteArrayOutputStream()
    private var active = false
    private var frameSequence = 0L
    private var expectedFragment = 0
    private var fragmentCount = 1
    private var expectedFrameSize = 0L
    private var width = 0
    private var height = 0
    private var timestampUs = 0L
    private var keyFrame = false
    /**
     * Frame sequence last emitted; later packets carrying it are ignored as repeats.
     */
    private var lastCompletedSequence: Long? = null

    var droppedAccessUnits = 0L
        private set

    fun push(packet: OstPacket): CameraAccessUnit? {
        val camera = packet.camera ?: return null
        if (lastCompletedSequence == camera.frameSequence) return null
        // Continuation fragment of the frame being assembled (or a stray one when idle)
        if (packet.fragmented && packet.fragmentIndex != 0 && (!active || camera.frameSequence == frameSequence)) {
            // Fragments must arrive strictly in order with an unchanged count; e.g. a count of 3
            // completes after indexes 0, 1, 2.
            if (active && packet.fragmentCount == fragmentCount && packet.fragmentIndex == expectedFragment) {
                output.write(packet.payload)
                keyFrame = keyFrame || packet.keyFrame || camera.hasSpsPps
                expectedFragment++
                return if (expectedFragment >= fragmentCount) finish() else null
            }
            // Out-of-order fragment, or a stray one while idle; dropActive counts it only when a
            // frame was active.
            dropActive()
            return null
        }

        if (active) dropActive()
        // Here a frame of another sequence was active and has been dropped; this orphan
        // continuation is counted separately.
        if (packet.fragmented && packet.fragmentIndex != 0) {
            droppedAccessUnits++
            return null
        }
        active = true
        expectedFragment = 1
        fragmentCount = if (packet.fragmented) packet.fragmentCount else 1
        frameSequence = camera.frameSequence
        expectedFrameSize = camera.frameSize
        width = camera.width
        height = camera.height
        timestampUs = packet.timestampUs
        keyFrame = packet.keyFrame || camera.hasSpsPps
        output = ByteArrayOutputStream(maxOf(1024, packet.payload.size))
        output.write(packet.payload)
        // A fragmented packet whose count is 1 finishes at once, like an unfragmented one.
        if (packet.fragmented && fragmentCount > 1) return null
        return finish()
    }

    private fun finish(): CameraAccessUnit? {
        val payload = output.toByteArray()
        // A frameSize of zero skips the length check.
        if (expectedFrameSize > 0 && payload.size.toLong() != expectedFrameSize) {
            dropActive()
            return null
        }
        return CameraAccessUnit(
            payload = payload,
            width = width,
            height = height,
            frameSequence = frameSequence,
            timestampUs = timestampUs,
            isKeyFrame = keyFrame,
        ).also {
            lastCompletedSequence = frameSequence
            reset()
        }
    }

    private fun dropActive() {
        if (active) droppedAccessUnits++
        reset()
    }

    private fun reset() {
        output = ByteArrayOutputStream()
        active = false
        expectedFragment = 0
        fragmentCount = 1
        expectedFrameSize = 0L
        keyFrame = false
    }
}
