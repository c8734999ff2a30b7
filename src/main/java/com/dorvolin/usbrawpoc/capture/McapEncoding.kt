package com.dorvolin.usbrawpoc.capture

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.Base64

/**
 * Passes every byte on to [out] and counts it, so record offsets can be taken from [count].
 */
internal class CountingOutputStream(private val out: OutputStream) : OutputStream() {
    var count = 0L
        private set

    override fun write(b: Int) {
        out.write(b)
        count++
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        out.write(b, off, len)
        count += len
    }

    override fun flush() = out.flush()

    override fun close() = out.close()

    fun writeU64(value: Long) = writeLittleEndian(value, 8)
}

/**
 * Builds an MCAP record body: little-endian integers, strings and byte arrays prefixed with their
 * u32 byte length, and [raw] bytes with no prefix.
 */
internal class RecordBody {
    private val out = ByteArrayOutputStream()

    fun u8(value: Int) = out.write(value)

    fun u16(value: Int) = out.writeLittleEndian(value.toLong(), 2)

    fun u32(value: Long) = out.writeLittleEndian(value, 4)

    fun u64(value: Long) = out.writeLittleEndian(value, 8)

    fun string(value: String) = bytes(value.toByteArray(Charsets.UTF_8))

    fun bytes(value: ByteArray) {
        u32(value.size.toLong())
        raw(value)
    }

    fun raw(value: ByteArray) = out.write(value, 0, value.size)

    fun build(): ByteArray = out.toByteArray()
}

/**
 * Writes one protobuf message in the wire format: varints (a negative int32 or int64 as ten
 * bytes), fixed64 doubles and length-delimited strings, bytes and nested messages.
 */
internal class ProtoEncoder {
    private val out = ByteArrayOutputStream()

    fun int32(field: Int, value: Int) = int64(field, value.toLong())

    fun int64(field: Int, value: Long) {
        tag(field, WIRE_VARINT)
        varint(value)
    }

    fun uint64(field: Int, value: Long) = int64(field, value)

    fun bool(field: Int, value: Boolean) = int64(field, if (value) 1L else 0L)

    fun double(field: Int, value: Double) {
        tag(field, WIRE_FIXED64)
        out.writeLittleEndian(java.lang.Double.doubleToRawLongBits(value), 8)
    }

    fun string(field: Int, value: String) = bytes(field, value.toByteArray(Charsets.UTF_8))

    fun bytes(field: Int, value: ByteArray) {
        tag(field, WIRE_LENGTH_DELIMITED)
        varint(value.size.toLong())
        out.write(value, 0, value.size)
    }

    fun message(field: Int, value: ByteArray) = bytes(field, value)

    fun bytes(): ByteArray = out.toByteArray()

    private fun tag(field: Int, wireType: Int) = varint(((field shl 3) or wireType).toLong())

    private fun varint(value: Long) {
        var rest = value
        while (rest and 0x7FL.inv() != 0L) {
            out.write(((rest and 0x7F) or 0x80).toInt())
            rest = rest ushr 7
        }
        out.write(rest.toInt())
    }

    private companion object {
        private const val WIRE_VARINT = 0
        private const val WIRE_FIXED64 = 1
        private const val WIRE_LENGTH_DELIMITED = 2
    }
}

/** Writes the low [byteCount] bytes of [value], least significant first. */
private fun OutputStream.writeLittleEndian(value: Long, byteCount: Int) {
    for (i in 0 until byteCount) write((value ushr (i * 8)).toInt())
}

internal data class SchemaDefinition(val id: Int, val name: String)

internal data class ChannelDefinition(val id: Int, val schemaId: Int, val topic: String)

/** Base64 that may hold line breaks. */
internal fun decodeBase64(text: String): ByteArray = Base64.getMimeDecoder().decode(text)
