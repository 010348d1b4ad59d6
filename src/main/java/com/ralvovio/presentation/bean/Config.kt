/*
 * Holds client settings that fastjson fills from JSON. Each JSONField name binds a snake_case or
 * capitalized key to a camelCase property, and properties without the annotation use their own
 * names. Any key missing from the payload leaves the initializer value in place, so most flags
 * default to 1 or 0. PaymentConfig is a nested object parsed the same way.
 */
package com.ralvovio.presentation.bean

import com.alibaba.fastjson.annotation.JSONField

class Config {

    var notice: Int = 1
    var checkin: Int = 1

    @JSONField(name = "expire_time")
    var expireTime: Long = 0
    /**
     * Nullable, so an explicit JSON null stays null here instead of falling back to the 0 default.
     */
    var target: Int? = 0
    var email: String? = null

    @JSONField(name = "code_register")
    var codeRegister: Int = 0

    @JSONField(name = "code_login")
    var codeLogin: Int = 0

    @JSONField(name = "captcha_register")
    var captchaRegister: Int = 1

    @JSONField(name = "captcha_login")
    var captchaLogin: Int = 1

    @JSONField(name = "captcha_checkin")
    var captchaCheckin: Int = 1

    var tg: String?= null

    var crisp: String? = null

    @JSONField(name = "payment_config")
    var paymentConfig : PaymentConfig? = null

    /**
     * Defaults to an empty string rather than null, so readers get a non-null value when
     * line_flag_regex is absent.
     */
    @JSONField(name = "line_flag_regex")
    var lineLocationRegex = ""

    @JSONField(name = "line_exclude_loc")
    var lineExcludeLoc = 1

    @JSONField(name = "malio_plans")
    var malioPlans = 1

    //免登订阅
    @JSONField(name = "aclUrl")
    var aclUrl: String? = null
    @JSONField(name = "loginless_link")
    var loginlessLink: String? = null
    var loginless: Int = 0
    var hosts: List<String>? = null

    /**
     * Maps the capitalized Alipay and Wechat keys; each flag stays 1 when its key is missing.
     */
    class PaymentConfig{
        @JSONField(name = "Alipay")
        var alipay: Int = 1

        @JSONField(name = "Wechat")
        var wechat: Int = 1

    }

    /**
     * Plain integer codes numbered 1 through 7.
     */
    companion object {

        const val TARGET_V2BOARD = 1
        const val TARGET_MALIO = 2
        const val TARGET_UIM_DEV = 3
        const val TARGET_UIM = 4
        const val TARGET_STAFF = 5
        const val TARGET_COOL = 6
        const val TARGET_SHUSHEN = 7
    }

}
