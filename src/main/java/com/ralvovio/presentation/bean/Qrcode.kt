/*
 * Holds QR content text and the generable flag, which defaults to false.
 */
package com.ralvovio.presentation.bean

class Qrcode {

    var generable = false

    var content = ""
}
