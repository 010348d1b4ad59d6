/*
 * Describes a payment option and builds the Alipay, WeChat and custom variants. alipay and wechat
 * read the provider system from the remote payment config, then may override method according to
 * the target and that system. create fills every field, and value defaults to whatever payValue
 * gives for the system. Equality and hash use only type, so two options of the same kind compare
 * equal whatever their name or system.
 */
package com.ralvovio.presentation.bean

import com.ralvovio.common.AppKeeper
import com.ralvovio.presentation.R
import com.ralvovio.presentation.remote.RemoteConfigManager

class PayType {
    var name: String? = null
    /**
     * type defaults to custom (0) and is the only field that decides equality.
     */
    var type = PAY_TYPE_CUSTOM
    var method: String? = null
    var system: Int? = PAY_SYSTEM_AUTO
    var icon: String? = null
    var id: String? = null
    var value: String = ""

    /**
     * Only type is compared, matching hashCode, so a hash set keeps one entry per type even if the
     * systems differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val payType = other as PayType
        return type == payType.type
    }

    override fun hashCode(): Int {
        return type
    }

    companion object {
        const val PAY_TYPE_CUSTOM = 0
        const val PAY_TYPE_ALIPAY = 1
        const val PAY_TYPE_WECHAT = 2
        const val PAY_SYSTEM_DISABLE = 0
        const val PAY_SYSTEM_AUTO = 1
        const val PAY_SYSTEM_PAYTARO = 2
        const val PAY_SYSTEM_LEYUPAY = 3
        const val PAY_SYSTEM_F2F = 4
        const val PAY_SYSTEM_VALUE_LEYUPAY = "leyupay"
        const val PAY_SYSTEM_VALUE_PAYTARO = "paytaro"
        const val PAY_SYSTEM_VALUE_WOLFPAY = "wolfpay"
        const val PAY_SYSTEM_WOLFPAY = 5
        const val PAY_SYSTEM_SMPAY = 6
        const val PAY_SYSTEM_MUGGLE = 7
        const val PAY_SYSTEM_VALUE_MUGGLE = "muggle"
        const val PAY_SYSTEM_SYM= 8
        const val PAY_SYSTEM_EASY_PAY= 10

        fun alipay(): PayType {
            val name = AppKeeper.getInstance().getString(R.string.pay_type_alipay)
            // method starts as ALIPAY_WAP and system comes from remote config; the when below may
            // overwrite method.
            val payType = create(name, PAY_TYPE_ALIPAY, "ALIPAY_WAP", RemoteConfigManager.getPaymentConfig().alipay)
            val system = RemoteConfigManager.getPaymentConfig().alipay
            // The staff target always uses "alipay". Otherwise AUTO and unlisted systems keep
            // ALIPAY_WAP; for example, system 2 has no branch and stays ALIPAY_WAP, while system 7
            // gives "ALIPAY".
            when(target()) {
                Config.TARGET_STAFF -> payType.method = "alipay"
                else -> {
                    when (system) {
                        PAY_SYSTEM_AUTO -> {}
                        PAY_SYSTEM_MUGGLE -> payType.method = "ALIPAY"
                        PAY_SYSTEM_F2F, PAY_SYSTEM_SYM,
                        PAY_SYSTEM_SMPAY, PAY_SYSTEM_EASY_PAY, PAY_SYSTEM_LEYUPAY -> payType.method = "alipay"
                    }
                }
            }
            return payType
        }

        fun wechat(): PayType {
            val name = AppKeeper.getInstance().getString(R.string.pay_type_wechat)
            val payType = create(name, PAY_TYPE_WECHAT, "WXPAY", RemoteConfigManager.getPaymentConfig().wechat)
            val system = RemoteConfigManager.getPaymentConfig().wechat
            when(target()) {
                Config.TARGET_STAFF -> payType.method = "wxpay"
                else -> {
                    // Without a match, such as AUTO or 2, method stays WXPAY. LEYUPAY (3) and
                    // EASY_PAY (10) use "wechat", while F2F, SMPAY and SYM use "wxpay".
                    when (system) {
                        PAY_SYSTEM_AUTO -> {}
                        PAY_SYSTEM_MUGGLE -> payType.method = "WECHAT"
                        PAY_SYSTEM_F2F, PAY_SYSTEM_SMPAY -> payType.method = "wxpay"
                        PAY_SYSTEM_LEYUPAY -> payType.method = "wechat"
                        PAY_SYSTEM_SYM -> payType.method = "wxpay"
                        PAY_SYSTEM_EASY_PAY -> payType.method = "wechat"
                    }
                }
            }
            return payType
        }

        /**
         * Custom options default to AUTO, whose value is empty.
         */
        fun custom(name: String, system: Int = PAY_SYSTEM_AUTO, value: String = payValue(system)): PayType {
            return create(name, PAY_TYPE_CUSTOM, "Custom", system, value)
        }

        /**
         * The default for value is computed from the system argument, so passing only system still
         * sets a matching value; for example, system 3 gives "leyupay".
         */
        fun create(name: String, type: Int, method: String, system: Int = PAY_SYSTEM_AUTO, value: String = payValue(system)): PayType {
            val payType = PayType()
            payType.name = name
            payType.type = type
            payType.method = method
            payType.system = system
            payType.value = value
            return payType
        }

        @Suppress("SpellCheckingInspection")
        private fun payValue(system: Int): String {
            // Only PAYTARO, LEYUPAY and WOLFPAY map to a non-empty value; every other system,
            // including unknown ones, yields an empty string.
            return when (system) {
                PAY_SYSTEM_DISABLE, PAY_SYSTEM_AUTO -> ""
                PAY_SYSTEM_PAYTARO -> PAY_SYSTEM_VALUE_PAYTARO
                PAY_SYSTEM_LEYUPAY -> PAY_SYSTEM_VALUE_LEYUPAY
                PAY_SYSTEM_WOLFPAY -> PAY_SYSTEM_VALUE_WOLFPAY
                PAY_SYSTEM_MUGGLE -> ""
                PAY_SYSTEM_F2F -> ""
                PAY_SYSTEM_SYM -> ""
                PAY_SYSTEM_EASY_PAY -> ""
                else -> ""
            }
        }

        private fun target() = RemoteConfigManager.getTarget()
    }

}
