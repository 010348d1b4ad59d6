/*
 * Stateless helpers that turn numbers and strings into display text: data sizes, prices,
 * timestamps, durations and latencies. It also renders HTML and copies text to the clipboard.
 * Amounts are rounded with BigDecimal to two decimals, half-up.
 */
package com.ralvovio.demo.widget

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Objects

object UiStyleFormat {

	/**
	 * The input is read as kilobytes, because dividing by 1024 once is labelled MB. For example,
	 * 1,572,864 gives per = 1536, which is not below 1024, so the result is 1536 / 1024 =
	 * "1.50GB".
	 */
	fun formatTraffic(traffic: Long): String {
		val per = traffic.toDouble() / 1024
		return if (per < 1024) {
			BigDecimal(per).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "MB"
		} else if (per < 1024 * 1024) {
			BigDecimal(per / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "GB"
		} else {
			BigDecimal(per / 1024 / 1024).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "TB"
		}
	}

	fun formatPrice(price: String): String {
		return formatPrice(
			price
				.replace("$", "")
				.replace("￥", "")
				.toDouble()
		)
	}

	fun formatPrice(price: Double): String {
		return "￥" + BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
	}

	/**
	 * A null currency is concatenated as the text "null", for example "null12.00".
	 */
	fun formatPrice(price: Double, currency: String?): String {
		return currency + BigDecimal(price).setScale(2, BigDecimal.ROUND_HALF_UP).toString()
	}

	/**
	 * The integer counts hundredths: 1999 becomes 19.99, giving "￥19.99".
	 */
	fun formatPrice(price: Int): String {
		return formatPrice(price.toDouble() / 100)
	}

	fun formatDate(time: Long?): String {
		val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
		// The input is in milliseconds (Date.time), null means epoch 0, and the result uses the
		// device's default time zone.
		return sdf.format(Date(time ?: 0))
	}

	/**
	 * For example, 3725 seconds gives hour 1, minute 2, second 5, so "01:02:05". Hours of 100 or
	 * more simply print with more digits.
	 */
	fun formatTime(seconds: Long): String {
		val hour = (seconds / 3600).toInt()
		val minute = ((seconds % 3600) / 60).toInt()
		val second = (seconds % 60).toInt()
		val hourStr = if (hour < 10) "0" + hour else "" + hour
		val minuteStr = if (minute < 10) "0" + minute else "" + minute
		val secondStr = if (second < 10) "0" + second else "" + second

		return "$hourStr:$minuteStr:$secondStr"
	}

	/**
	 * Values under 1000 print as ms. Values from 1000 to 9999 get one decimal rounded half-down,
	 * so 2350 gives 2.35 and then "2.3Kms". Larger values use integer division, so 12345 gives
	 * "12Kms".
	 */
	fun formatDelay(delay: Long): String {
		if (delay < 1000) {
			return "${delay}ms"
		} else if (delay < 10000) {
			val seconds = BigDecimal.valueOf(delay.toFloat().toDouble() / 1000).setScale(1, RoundingMode.HALF_DOWN)
			return "${seconds}Kms"
		}
		return "${delay / 1000}Kms"
	}

	/**
	 * Below API 24 the one-argument form is used; newer devices use compact mode.
	 */
	fun fromHtml(content: String?): Spanned {
		return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			Html.fromHtml(content)
		} else {
			Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT)
		}
	}

	/**
	 * requireNonNull throws NullPointerException when context is null or has no clipboard service.
	 */
	fun copyValue(context: Context?, message: String) {
		(Objects.requireNonNull(
				context?.getSystemService(Context.CLIPBOARD_SERVICE)
		) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("text", message))
	}
}
