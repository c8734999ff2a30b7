/*
 * Immutable completed camera frame payload with its dimensions, sequence number, timestamp and
 * key-frame flag.
 */
package com.dorvolin.usbrawpoc.parser

internal data class CameraAccessUnit(
    val payload: ByteArray,
    val width: Int,
    val height: Int,
    val frameSequence: Long,
    val timestampUs: Long,
    val isKeyFrame: Boolean,
)
