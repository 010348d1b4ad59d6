// Stand-in for the v2ray engine library's Utils: base64, the engine's paths, stopping the service and QR codes.
package com.belvetec.ang.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.util.Base64
import com.belvetec.ang.AppConfig
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File

object Utils {

    /** Base64, plain or URL-safe, padded or not; line breaks are skipped. */
    fun decode(text: String): String =
        String(Base64.decode(text.trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT), Charsets.UTF_8)

    /** Where the engine keeps its files (geo data). */
    fun filePath(context: Context): String = File(context.filesDir, "v2ray").absolutePath

    fun packagePath(context: Context): String = context.applicationInfo.dataDir

    fun stopVService(context: Context) {
        MessageUtil.sendMsg2Service(context, AppConfig.MSG_STATE_STOP, "")
    }

    /** A square QR code of text, size pixels wide, or null when it cannot be encoded. */
    fun createQRCode(text: String, size: Int): Bitmap? = try {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
        val pixels = IntArray(matrix.width * matrix.height) { if (matrix[it % matrix.width, it / matrix.width]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    } catch (e: Exception) {
        null
    }
}
