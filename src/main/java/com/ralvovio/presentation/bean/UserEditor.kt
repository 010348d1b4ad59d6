/*
 * Form fields for account calls. Email and password default to empty, the rest to null, and
 * captcha(token) sets the token and returns this for chaining.
 */
package com.ralvovio.presentation.bean

class UserEditor {
    var email: String = ""
    var password: String = ""
    var oldPassword: String? = null
    var code: String? = null
    var name: String? = null
    var imtype: String? = null
    var wechat: String? = null
    var emailCode: String? = null
    var captcha: String? = null
    // auto sign-in with the stored credentials
    var auto: Boolean = false

    fun captcha(token: String): UserEditor {
        captcha = token
        return this
    }
}
