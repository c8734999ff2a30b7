/*
 * Immutable value grouping audio mask, format, channel, bit-depth, rate and sample-count fields.
 */
package com.dorvolin.usbrawpoc.parser

internal data class AudioExtension(
    val micMask: Int,
    val format: Int,
    val channels: Int,
    val bits: Int,
    val sampleRate: Int,
    val sampleCount: Int,
)
