/*
 * Update details: version name and code, download url with its md5, notes and flags.
 */
package com.ralvovio.presentation.bean

class Version {
    var name: String? = null
    var code: Int = 0
    var url: String? = null
    var md5: String? = null
    var content: String? = null
    var isForceUpload: Boolean = false
    var qrCodeUrl: String? = null
}
