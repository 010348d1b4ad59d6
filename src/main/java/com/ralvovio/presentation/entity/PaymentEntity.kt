package com.ralvovio.presentation.entity

/**
 * The pay URL may come in result.url, url, qrcode or code.
 */
class PaymentEntity {
    var result: Result? = null
    var url: String? = null
    var qrcode: String? = null
    var code: String? = null
    var pid: String? = null

    class Result {
        var url: String? = null
    }
}
