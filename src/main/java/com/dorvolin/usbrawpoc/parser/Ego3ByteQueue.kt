/*
 * Growable byte queue with the same append, indexOf, copyOfRange and discard cycle as
 * ByteArrayBuilder, starting at 256 KiB.
 */
package com.dorvolin.usbrawpoc.parser

/**
 * Buffer resizeável para os fluxos EGO3.
 */
internal class Ego3ByteQueue {
    private var buffer = ByteArray(256 * 1024)

    var size = 0
        private set

    fun append(bytes: ByteArray, length: Int) {
        ensureCapacity(size + length)
        // Copies from index zero of bytes; there is no source offset.
        bytes.copyInto(buffer, destinationOffset = size, endIndex = length)
        size += length
    }

    fun discard(length: Int) {
        val actual = length.coerceAtMost(size)
        val remaining = size - actual
        // Remaining bytes shift to the front so indices restart at zero; over-long discards empty
        // the queue.
        if (remaining > 0) buffer.copyInto(buffer, 0, actual, size)
        size = remaining
    }

    fun indexOf(needle: ByteArray): Int {
        // An empty needle matches at 0; a needle longer than size returns -1.
        val limit = size - needle.size
        var start = 0
        while (start <= limit) {
            var match = true
            for (offset in needle.indices) {
                if (buffer[start + offset] != needle[offset]) {
                    match = false
                    break
                }
            }
            if (match) return start
            start++
        }
        return -1
    }

    fun copyOfRange(start: Int, end: Int): ByteArray = buffer.copyOfRange(start, end)

    private fun ensureCapacity(required: Int) {
        if (required <= buffer.size) return
        var nextSize = buffer.size
        // Doubling, e.g. a 256 KiB buffer needing 600 KiB becomes 512 then 1024 KiB.
        while (nextSize < required) nextSize *= 2
        buffer = buffer.copyOf(nextSize)
    }
}
