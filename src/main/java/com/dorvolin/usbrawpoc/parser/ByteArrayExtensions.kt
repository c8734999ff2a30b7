/*
 * Little-endian integer readers and a prefix test over byte arrays, which both stream parsers use
 * to match magic bytes and read header and metadata fields at fixed offsets.
 */
@file:JvmName("Ego3MuxParserKt")

package com.dorvolin.usbrawpoc.parser

/**
 * Returns false when the array is shorter than the prefix, so it never indexes past either array;
 * an empty prefix matches any array.
 */
internal fun ByteArray.startsWith(prefix: ByteArray): Boolean {
    if (size < prefix.size) return false
    for (index in prefix.indices) {
        if (this[index] != prefix[index]) return false
    }
    return true
}

/**
 * Masking each byte with 0xff stops sign extension: bytes 0x34, 0xF2 give 0xF234, not a negative
 * value. The caller must keep offset + 1 inside the array.
 */
internal fun ByteArray.readUInt16Le(offset: Int): Int {
    return (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)
}

/**
 * Narrows the unsigned value to a signed Short, so 0xFFFF becomes -1 and 0x8000 becomes -32768.
 */
internal fun ByteArray.readInt16Le(offset: Int): Short {
    return readUInt16Le(offset).toShort()
}

/**
 * Returned as a Long so values from 0x80000000 up stay positive, which lets them be compared
 * directly with CRC32.value.
 */
internal fun ByteArray.readUInt32Le(offset: Int): Long {
    return (this[offset].toLong() and 0xffL) or
        ((this[offset + 1].toLong() and 0xffL) shl 8) or
        ((this[offset + 2].toLong() and 0xffL) shl 16) or
        ((this[offset + 3].toLong() and 0xffL) shl 24)
}

internal fun ByteArray.readInt64Le(offset: Int): Long {
    return (this[offset].toLong() and 0xffL) or
        ((this[offset + 1].toLong() and 0xffL) shl 8) or
        ((this[offset + 2].toLong() and 0xffL) shl 16) or
        ((this[offset + 3].toLong() and 0xffL) shl 24) or
        ((this[offset + 4].toLong() and 0xffL) shl 32) or
        ((this[offset + 5].toLong() and 0xffL) shl 40) or
        ((this[offset + 6].toLong() and 0xffL) shl 48) or
        ((this[offset + 7].toLong() and 0xffL) shl 56)
}
