/*
 * Growable byte accumulator: data is appended at the tail, searched with indexOf, copied out with
 * copyOfRange, and the consumed prefix is dropped with discard, which shifts the rest to index
 * zero so positions always count from the start.
 */
package com.dorvolin.usbrawpoc.parser

internal class ByteArrayBuilder {
    private var buffer = ByteArray(128 * 1024)

    var size = 0
        private set

    fun append(bytes: ByteArray, length: Int, offset: Int = 0) {
        ensureCapacity(size + length)
        // Only the length bytes from offset are appended, so offset + length must not exceed
        // bytes.size.
        bytes.copyInto(buffer, destinationOffset = size, startIndex = offset, endIndex = offset + length)
        size += length
    }

    fun discard(length: Int) {
        // Asking to discard more than size empties the builder.
        val actual = length.coerceAtMost(size)
        val remaining = size - actual
        if (remaining > 0) {
            buffer.copyInto(buffer, 0, actual, size)
        }
        size = remaining
    }

    fun indexOf(needle: ByteArray): Int {
        // Naive scan returning the first match; a needle longer than the data makes limit
        // negative, so the result is -1.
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

    /**
     * Only indices below size hold appended bytes.
     */
    fun copyOfRange(start: Int, end: Int): ByteArray = buffer.copyOfRange(start, end)

    private fun ensureCapacity(required: Int) {
        if (required <= buffer.size) return
        var nextSize = buffer.size
        // Doubles until large enough, e.g. a 128 KiB buffer needing 300 KiB grows to 256 then 512
        // KiB.
        while (nextSize < required) {
            nextSize *= 2
        }
        buffer = buffer.copyOf(nextSize)
    }
}
