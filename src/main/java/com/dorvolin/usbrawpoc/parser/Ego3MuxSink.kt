/*
 * Callbacks through which Ego3MuxParser delivers each decoded packet kind, its counters once per
 * second, and CRC mismatch messages, all on the thread that feeds it bytes.
 */
package com.dorvolin.usbrawpoc.parser

import android.graphics.Bitmap

interface Ego3MuxSink {
    fun onRgbPreview(streamId: Int, bitmap: Bitmap, width: Int, height: Int, frameId: Long)
    fun onH264Frame(
        streamId: Int,
        payload: ByteArray,
        width: Int,
        height: Int,
        frameId: Long,
        timestampNs: Long
    )
    fun onAudioSamples(streamId: Int, samples: FloatArray, sampleRate: Int)
    fun onImuSamples(samples: FloatArray)
    fun onEgo3Status(bytesReceived: Long, packetsDecoded: Long, bufferedBytes: Int, discardedBytes: Long)
    fun onEgo3Error(message: String)
}
