package com.ralvovio.presentation.bean

import java.util.Date

class User {
    var id: String? = null
    var username: String? = null
    var email: String? = null
    var avatar: String? = null
    var money: String? = null
    var vipId: Int = 0
    var vipExpireTime: Date? = null
    // bytes
    var totalTraffic: Long = 0
    var uploadTraffic: Long = 0
    var downloadTraffic: Long = 0
    /**
     * Set-Cookie values that HttpInterceptor copies into sign-in and sign-up replies.
     */
    var cookie: List<String>? = null
}
