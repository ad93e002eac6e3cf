// Replacement for the FastBle library (com.clj.fastble), which no registry here serves: only the
// members this app calls, written from its callers, on android.bluetooth.
package com.clj.fastble.utils

object HexUtil {
    /**
     * The bytes as upper-case hex: 0x0A 0x1B gives "0A1B", or "0A 1B" with addSpace.
     */
    @JvmStatic
    @JvmOverloads
    fun formatHexString(data: ByteArray?, addSpace: Boolean = false): String =
        (data ?: ByteArray(0)).joinToString(if (addSpace) " " else "") { "%02X".format(it) }

    /**
     * Hex text to bytes, two digits a byte, white space ignored: "0a1b" gives 0x0A 0x1B.
     */
    @JvmStatic
    fun hexStringToBytes(hexString: String?): ByteArray =
        (hexString ?: "").filterNot { it.isWhitespace() }.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
