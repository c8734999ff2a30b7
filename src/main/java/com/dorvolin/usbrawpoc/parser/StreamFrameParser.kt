package com.dorvolin.usbrawpoc.parser

/**
 * A parser that takes the bytes of one USB stream as they are read.
 */
interface StreamFrameParser {
    /** Only the first [length] bytes of [buffer] are read. */
    fun onBytes(buffer: ByteArray, length: Int)
}
