package com.talvira.webborwer.plugins.printer

import android.graphics.Bitmap
import android.graphics.Color
import java.io.OutputStream
import java.nio.charset.Charset

/**
 * ESC/POS commands for a 58 mm receipt printer, 32 single-width characters a line; text goes out
 * in the given charset, where a double-byte character takes two columns.
 */
class PrintUtil(private val outputStream: OutputStream, charsetName: String) {
    private val charset = Charset.forName(charsetName)

    private fun write(vararg bytes: Int) = outputStream.write(ByteArray(bytes.size) { bytes[it].toByte() })

    private fun width(text: String) = text.toByteArray(charset).size

    private fun spaces(count: Int) = " ".repeat(maxOf(count, 1))

    /** 0 left, 1 centre, 2 right. */
    fun printAlignment(alignment: Int) = write(ESC, 'a'.code, alignment)

    fun printText(text: String) = outputStream.write(text.toByteArray(charset))

    /** Double width and height, then back to normal. */
    fun printLargeText(text: String) {
        write(GS, '!'.code, 0x11)
        printText(text)
        write(GS, '!'.code, 0x00)
    }

    fun printLine() = printLine(1)

    fun printLine(lineNum: Int) = repeat(lineNum) { write(LF) }

    /** Left text at the left edge, right text at the right edge. */
    fun printTwoColumn(left: String, right: String) =
        printText(left + spaces(LINE_WIDTH - width(left) - width(right)) + right)

    /** Left text at the left edge, middle text centred, right text at the right edge. */
    fun printThreeColumn(left: String, middle: String, right: String) {
        val before = spaces((LINE_WIDTH - width(middle)) / 2 - width(left))
        val after = spaces(LINE_WIDTH - width(left) - width(before) - width(middle) - width(right))
        printText(left + before + middle + after + right)
    }

    fun printDashLine() = printText("-".repeat(LINE_WIDTH))

    /** The bitmap as a monochrome raster image (GS v 0): a dot is black where the pixel is dark. */
    fun printBitmap(bitmap: Bitmap) {
        val widthBytes = (bitmap.width + 7) / 8
        write(GS, 'v'.code, '0'.code, 0, widthBytes % 256, widthBytes / 256, bitmap.height % 256, bitmap.height / 256)
        val data = ByteArray(widthBytes * bitmap.height)
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                val dark = Color.alpha(pixel) > 127 &&
                    Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114 < 128000
                if (dark) data[y * widthBytes + x / 8] = (data[y * widthBytes + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
        outputStream.write(data)
    }

    companion object {
        const val LINE_WIDTH = 32
        private const val ESC = 0x1B
        private const val GS = 0x1D
        private const val LF = 0x0A
    }
}
