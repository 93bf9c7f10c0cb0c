/*
 * Encodes an 8-bit RGBA PNG row by row, so the encoded image never has to sit in memory whole. The
 * constructor writes the signature and IHDR at once. Each writeRow call filters one row and feeds
 * it into a deflate stream, and the inner buffer cuts that stream's output into IDAT chunks of up
 * to 64 KiB. Callers must supply exactly height rows, directly or in writeBitmap strips, and then
 * call close. The given stream is flushed but not closed.
 */
package com.jalvozo.studio.watermark.photo

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataOutputStream
import java.io.OutputStream
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream

class StreamingPngWriter(
    output: OutputStream,
    val width: Int,
    val height: Int
) : Closeable {
    private val out = DataOutputStream(output)
    private val pixels = IntArray(width)
    /**
     * Holds one row: a filter-type byte followed by four bytes per pixel.
     */
    private val bytes = ByteArray(width * 4 + 1)
    private val deflater = Deflater(Deflater.BEST_SPEED)
    private val chunks: OutputStream
    private val compressed: DeflaterOutputStream
    private var rows = 0

    init {
        require(width > 0 && height > 0)
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        val header = ByteArrayOutputStream()
        DataOutputStream(header).use { item ->
            item.writeInt(width)
            item.writeInt(height)
            // Bit depth 8, colour type 6 (RGBA), deflate, adaptive filtering, no interlace.
            item.write(byteArrayOf(8, 6, 0, 0, 0))
        }
        chunk("IHDR", header.toByteArray())
        // Collects compressed data and emits it as IDAT chunks of up to 64 KiB.
        chunks = object : OutputStream() {
            val buffer = ByteArray(64 * 1024)
            var count = 0

            override fun write(b: Int) {
                buffer[count++] = b.toByte()
                if (count == buffer.size) flush()
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                var offset = off
                var remaining = len
                while (remaining > 0) {
                    val take = minOf(remaining, buffer.size - count)
                    b.copyInto(buffer, count, offset, offset + take)
                    count += take
                    offset += take
                    remaining -= take
                    if (count == buffer.size) flush()
                }
            }

            override fun flush() {
                if (count > 0) {
                    chunk("IDAT", buffer, count)
                    count = 0
                }
            }
        }
        compressed = DeflaterOutputStream(chunks, deflater, 64 * 1024)
    }

    fun writeRow(row: IntArray) {
        // Rows beyond height are rejected, and a row longer than width is allowed, with the extra
        // entries ignored.
        require(rows < height && row.size >= width)
        // Filter type 1 (Sub): each byte holds the difference to the pixel on its left.
        bytes[0] = 1
        var leftRed = 0
        var leftGreen = 0
        var leftBlue = 0
        var leftAlpha = 0
        for (x in 0 until width) {
            val value = row[x]
            val red = value shr 16 and 255
            val green = value shr 8 and 255
            val blue = value and 255
            // Alpha sits in the top byte, so ushr keeps it in 0..255 instead of sign-extending it.
            val alpha = value ushr 24
            val index = 1 + x * 4
            // Differences wrap modulo 256 when cut to a byte: red 200 followed by red 10 gives 10
            // - 200 = -190, which is stored as 66.
            bytes[index] = (red - leftRed).toByte()
            bytes[index + 1] = (green - leftGreen).toByte()
            bytes[index + 2] = (blue - leftBlue).toByte()
            bytes[index + 3] = (alpha - leftAlpha).toByte()
            leftRed = red
            leftGreen = green
            leftBlue = blue
            leftAlpha = alpha
        }
        compressed.write(bytes)
        rows += 1
    }

    fun writeBitmap(bitmap: Bitmap) {
        require(bitmap.width == width)
        // A bitmap of any height is accepted, so an image can arrive in several strips, and
        // writeRow throws once the total passes height.
        repeat(bitmap.height) { y ->
            bitmap.getPixels(pixels, 0, width, 0, y, width, 1)
            writeRow(pixels)
        }
    }

    override fun close() {
        try {
            // This is checked before finishing, so an incomplete image is never sealed with IEND,
            // and the deflater is released either way.
            require(rows == height) { "PNG 输出不完整。" }
            compressed.finish()
            chunks.flush()
            chunk("IEND", byteArrayOf())
            out.flush()
        } finally {
            deflater.end()
        }
    }

    /**
     * Writes the length, the type, the first length bytes of payload, and then a CRC-32 over type
     * and payload, as PNG requires.
     */
    private fun chunk(type: String, payload: ByteArray, length: Int = payload.size) {
        val name = type.toByteArray(Charsets.US_ASCII)
        val crc = CRC32()
        crc.update(name)
        crc.update(payload, 0, length)
        out.writeInt(length)
        out.write(name)
        out.write(payload, 0, length)
        out.writeInt(crc.value.toInt())
    }
}
