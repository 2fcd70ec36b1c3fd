package com.rensavan.stub

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.imageio.ImageIO

/** Stand-in for the app's backend: covers (/covers/<id>.png, solid colour per id) and media files (/media/<name>.mp4, a PCM WAV with samples derived from the name). */
fun BackendStub.installMedia() {
    prefix("/covers/") { r ->
        val name = r.path.removePrefix("/covers/")
        if (!name.endsWith(".png") || name.length <= 4) return@prefix notFound()
        BackendStub.Response(200, "image/png", coverPng(name.removeSuffix(".png")))
    }
    prefix("/media/") { r ->
        val name = r.path.removePrefix("/media/")
        if (name.isEmpty() || name.contains('/')) return@prefix notFound()
        val size = mediaSize
        val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(r.header("Range")?.trim().orEmpty())
        if (range == null) {
            BackendStub.Response(200, "video/mp4", mediaBytes(name, 0, size, size), mapOf("Accept-Ranges" to "bytes"))
        } else {
            val from = range.groupValues[1].toLong()
            if (from >= size) {
                return@prefix BackendStub.Response(416, "video/mp4", ByteArray(0), mapOf("Content-Range" to "bytes */$size"))
            }
            val to = (range.groupValues[2].toLongOrNull() ?: (size - 1L)).coerceAtMost(size - 1L)
            BackendStub.Response(
                206, "video/mp4", mediaBytes(name, from.toInt(), to.toInt() + 1, size),
                mapOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $from-$to/$size")
            )
        }
    }
}

/**
 * Bytes [from, to) of the media file [name], [size] bytes in all: a 44-byte WAV header (PCM, 8 kHz,
 * mono, 16-bit), then samples derived from the name; the same name always gives the same bytes.
 */
fun mediaBytes(name: String, from: Int, to: Int, size: Int): ByteArray {
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(size - 8)
        .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2)
        .putShort(16).put("data".toByteArray()).putInt(size - 44).array()
    val seed = name.hashCode()
    return ByteArray(to - from) { k ->
        val i = from + k
        if (i < 44) return@ByteArray header[i]
        var x = seed xor (i * -0x61c88647)
        x = x xor (x ushr 15)
        x *= 0x2c1b3c6d
        (x xor (x ushr 12)).toByte()
    }
}

/** A small PNG of one colour chosen from [id]. */
fun coverPng(id: String): ByteArray {
    val h = id.hashCode()
    val c = Color.getHSBColor((h and 0xffff) / 65536f, 0.55f, 0.65f)
    val img = BufferedImage(48, 72, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = c
    g.fillRect(0, 0, img.width, img.height)
    g.dispose()
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}
