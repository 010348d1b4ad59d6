/*
 * Keeps the signed-in user's profile, session flag, token, cookies, subscription link, plan and
 * traffic in a key-value store named "_user", and offers typed getters and setters over it. One
 * shared instance is kept in the companion's uc field. The constructor registers itself there and
 * wipes the store when the recorded app version is below 103030. onSignIn sets the logged-in flag
 * before it stores cookies, because the update methods return early unless isLogin() is true.
 * logged and logout both post "sign_in_status_changed" on RxBus, and logout also clears the whole
 * store and the web cookies.
 */
package com.ralvovio.presentation.utils

import android.content.Context
import android.text.TextUtils
import android.webkit.CookieManager
import android.webkit.WebView

import com.alibaba.fastjson.JSON
import com.hwangjr.rxbus.RxBus
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.common.sharedpreference.SharePreferencePlus
import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.common.utils.JsonParser
import com.ralvovio.common.utils.Logs
import com.ralvovio.presentation.RxTag
import com.ralvovio.presentation.bean.SubLink
import com.ralvovio.presentation.bean.User

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import rx.Observable
import rx.android.schedulers.AndroidSchedulers

class UserControl private constructor() {
    private var isLoginOuting = false
    /**
     * Every persisted value lives here, so one clear() call, in logout or the version check,
     * removes all keys at once, the logged-in flag included.
     */
    private val dataStore = MkvPreferenceDataStore("_user")

    fun getString(key: String, defValue: String): String = dataStore.getString(key, defValue) ?: defValue

    private fun putString(key: String, value: String?) = dataStore.putString(key, value)

    private fun getBoolean(key: String, defValue: Boolean): Boolean = dataStore.getBoolean(key, defValue)

    private fun putBoolean(key: String, value: Boolean) = dataStore.putBoolean(key, value)

    private fun getLong(key: String, defValue: Long): Long = dataStore.getLong(key, defValue)

    private fun putLong(key: String, value: Long) = dataStore.putLong(key, value)

    private fun getInt(key: String, defValue: Int): Int = dataStore.getInt(key, defValue)

    private fun putInt(key: String, value: Int) = dataStore.putInt(key, value)

    init {
        // Registers this instance as the shared one, so getInstance returns it even when it was
        // built through newInstance.
        uc = this
        updateV103030()
    }

    // Clears stored user data when the previously installed version code is below 103030
    private fun updateV103030() {
        // getVersionCode also saves the current version, so only the first construction after an
        // upgrade sees the old number; later constructions compare against the new code and keep
        // the data.
        if (VersionPreference.getVersionCode() < 103030) {
            dataStore.clear()
        }
    }

    fun onSignIn(cookie: List<String>?) {
        // Order matters: onSignIn() stores the logged-in flag first, because updateCookie writes
        // nothing while isLogin() is false.
        onSignIn()
        updateCookie(cookie)
    }

    private fun onSignIn() {
        logged()
        isSession = true
    }

    fun updateUser(user: User) {
        // Profile fields are written only while the logged-in flag is set, so nothing is stored
        // again after logout has cleared the store.
        if (!isLogin()) return
        setUserId(user.id)
        setUsername(user.username)
        setEmail(user.email)
        setAvatar(user.avatar)
        setBalance(user.money)
        setVip(user.vipId)
        setVipExpireTime(user.vipExpireTime)
        // Each amount is divided by 1024 before storing, and upload and download are divided
        // separately, then added. Upload 1500 and download 600 give 1 + 0 = 1, not 2100 / 1024 =
        // 2. The third value, today, is always stored as 0 here.
        setTraffic(user.totalTraffic / 1024L, user.uploadTraffic / 1024L + user.downloadTraffic / 1024L, 0L)
    }

    fun updatePlan(plan: Any?) {
        if (!isLogin()) return
        plan?.let { setPlan(it) }
    }

    fun updatePlanResetDays(days: String?) {
        if (!isLogin()) return
        setPlanResetDays(days)
    }

    fun updateSubLink(subLink: SubLink?) {
        if (!isLogin()) return
        setSubLink(subLink)
    }

    fun updateToken(token: String) {
        if (!isLogin()) return
        setToken(token)
    }

    private fun updateCookie(cookie: List<String>?) {
        if (!isLogin()) return
        setCookie(cookie)
    }

    fun clearCookie() {
        // Writes the JSON of an empty list instead of removing the key, and does not require the
        // user to be logged in.
        setCookie(emptyList())
    }

    fun getDeviceId(): String {
        return DeviceKeeper.getInstance().deviceId
    }

    fun getToken(): String {
        return getString(ITEM_USER_TOKEN, "")
    }

    fun setToken(token: String?) {
        putString(ITEM_USER_TOKEN, token)
    }

    fun getCookie(): List<String>? {
        // Reads the JSON array string written by setCookie back into a list of strings.
        return JSON.parseArray(getString(ITEM_USER_COOKIE, ""), String::class.java)
    }

    fun setCookie(cookie: List<String>?) {
        putString(ITEM_USER_COOKIE, JSON.toJSONString(cookie))
    }

    /**
     * Joins the cookies, each followed by a semicolon: ["a=1","b=2"] becomes "a=1;b=2;". A null
     * list gives "".
     */
    fun getCookieValue(): String {
        val sb = StringBuilder()
        getCookie()?.forEach {
            sb.append(it).append(";")
        }
        return sb.toString()
    }

    fun getSubLink(): SubLink? {
        return try {
            // When nothing is stored, the default "{}" parses into an empty SubLink rather than
            // null; null is returned only when parsing throws.
            JSON.parseObject(getString(ITEM_SUB_LINK, "{}"), SubLink::class.java)
        } catch (_: Exception) {
            null
        }
    }

    fun setSubLink(link: SubLink?) {
        putString(ITEM_SUB_LINK, JSON.toJSONString(link))
    }

    fun getUserId(): String {
        return getString(ITEM_USER_ID, "")
    }

    private fun setUserId(userId: String?) {
        putString(ITEM_USER_ID, userId)
    }

    fun getUsername(): String {
        return getString(ITEM_USER_NAME, "")
    }

    private fun setUsername(username: String?) {
        putString(ITEM_USER_NAME, username)
    }

    fun getPassword(): String {
        return getString(ITEM_PASSWORD, "")
    }

    fun setPassword(password: String?) {
        putString(ITEM_PASSWORD, password)
    }

    fun getEmail(): String {
        return getString(ITEM_EMAIL, "")
    }

    fun setEmail(email: String?) {
        putString(ITEM_EMAIL, email)
    }

    fun getAvatar(): String {
        return getString(ITEM_USER_AVATAR, "")
    }

    private fun setAvatar(avatar: String?) {
        putString(ITEM_USER_AVATAR, avatar)
    }

    fun getGrAvatar(): String {
        return getString(ITEM_USER_GR_AVATAR, "")
    }

    fun setGrAvatar(avatar: String) {
        putString(ITEM_USER_GR_AVATAR, avatar)
    }

    fun getNickname(): String {
        return getString(ITEM_USER_NICK_NAME, "")
    }

    private fun setNickname(nickname: String?) {
        putString(ITEM_USER_NICK_NAME, nickname)
    }

    fun getVip(): Int {
        return getInt(ITEM_USER_VIP, 0)
    }

    fun setVip(vip: Int) {
        putInt(ITEM_USER_VIP, vip)
    }

    fun getBalance(): String {
        return (BigDecimal(getString(ITEM_USER_MONEY, "0.00").toDouble()).setScale(2, BigDecimal.ROUND_HALF_UP).toString())
    }

    fun setBalance(money: String?) {
        putString(ITEM_USER_MONEY, money)
    }

    private fun setPlan(plan: Any) {
        putString(ITEM_USER_PLAN, JsonParser.toJson(plan))
    }

    inline fun <reified T> getPlan(): T? {
        // reified lets the caller choose the result type at the call site. The value is read
        // through getInstance() rather than this, and an absent plan sends an empty string to the
        // parser.
        return JsonParser.parseObject(UserControl.getInstance().getString(ITEM_USER_PLAN, ""), T::class.java)
    }

    fun getPlanResetDays(): String? {
        return getString(ITEM_USER_PLAN_RESET_DAYS, "0")
    }

    fun setPlanResetDays(value: String?) {
        putString(ITEM_USER_PLAN_RESET_DAYS, value)
    }

    fun getVipExpireTime(): Date? {
        return Date(getLong(ITEM_USER_VIP_OVER_TIME, 0))
    }

    fun setVipExpireTime(time: Date?) {
        // A null time is stored as -1 ms, a moment before the epoch, so vipAvailable treats it as
        // expired.
        putLong(ITEM_USER_VIP_OVER_TIME, time?.time ?: -1)
    }

    fun getVipExpireDate(): String {
        return getVipExpireTime()?.let {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(it)
        } ?: ""
    }

    fun vipAvailable(): Boolean {
        // Both conditions must hold: a positive vip level and an expiry later than now. Vip 2 with
        // an expiry of yesterday gives false.
        return getVip() > 0 && getVipExpireTime()?.after(Date()) ?: false
    }

    /**
     * 0 --> total
     * 1 --> used
     * 2 --> today
     */
    fun getTraffic(): LongArray {
        // setTraffic writes "total,used,today". Empty text, or text that does not split into
        // exactly three parts, yields three zeros; a part that is not a number makes toLong throw.
        val trafficSource = getString(ITEM_USER_TRAFFIC, "")
        if (TextUtils.isEmpty(trafficSource)) return longArrayOf(0L, 0L, 0L)
        val trafficArray = trafficSource.split(",".toRegex())
        if (trafficArray.size != 3) return longArrayOf(0L, 0L, 0L)
        return longArrayOf(trafficArray[0].toLong(), trafficArray[1].toLong(), trafficArray[2].toLong())
    }

    private fun setTraffic(total: Long? = 0, used: Long? = 0, today: Long? = 0) {
        // The values are joined in the order getTraffic reads them back, so 100, 40 and 0 become
        // "100,40,0".
        putString(ITEM_USER_TRAFFIC, "$total,$used,$today")
    }

    fun getInviteCode(): String {
        return getString(ITEM_USER_INVITE_CODE, "")
    }

    fun isEnabled(): Boolean {
        return getBoolean(ITEM_USER_ENABLE, true)
    }

    fun setEnabled(enabled: Boolean) {
        putBoolean(ITEM_USER_ENABLE, enabled)
    }

    fun isVip(): Boolean {
        return getVip() > 0
    }

    fun setSession() {
        isSession = true
    }

    //启动页广告绘制配置
    fun adsSplashDisplayEnabled(): Boolean {
        val now = System.currentTimeMillis()
        val last = getLong(ITEM_ADS_SPLASH_LAST_TIME, 0L)
        // The elapsed time is cut to whole seconds before it is compared. With a duration of 60,
        // 59.9 s since the last display returns false. When no time is recorded, last is 0, so the
        // elapsed time is the whole time since the epoch and the result is true.
        if (((now - last) / 1000) >= SystemConfigManager.instance.adsSplashDuration()) {
            return true
        }
        return false
    }

    //标记启动页广告已展示
    fun adsSplashDisplayed() {
        putLong(ITEM_ADS_SPLASH_LAST_TIME, System.currentTimeMillis())
    }

    fun isLogin(): Boolean {
        return getBoolean(ITEM_USER_LOGINED, false)
    }

    /**
     * 清除 WebCookie
     */
    fun clearWebCookie() {
        // just(1) with observeOn moves the cookie work onto the main thread. A WebView built from
        // the app context is used to enable third-party cookies before session and persistent
        // cookies are removed; the callbacks only log the result.
        Observable.just(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val cookieManager = CookieManager.getInstance()
                CookieManager.setAcceptFileSchemeCookies(true)
                cookieManager.setAcceptCookie(true)
                cookieManager.setAcceptThirdPartyCookies(WebView(AppKeeper.getInstance().context), true)
                cookieManager.removeSessionCookies { value -> Logs._d("clear sc ---> $value") }
                cookieManager.removeAllCookies { value -> Logs._d("clear ac ---> $value") }
            }
    }

    private fun logged() {
        isSession = true
        putBoolean(ITEM_USER_LOGINED, true)
        // The event is posted after the flag is stored, so subscribers that call isLogin() already
        // see true.
        RxBus.get().post("sign_in_status_changed", RxTag.SignInStatus.User)
    }

    private fun logout(type: Int) {
        Logs._d("logout")
        // Removes every key, including the token, the password, the logged-in flag and the last
        // splash-ad time, so isLogin() returns false afterwards.
        dataStore.clear()
        clearWebCookie()
        isSession = false
        // type -1, which comes from logoutError, posts Error; any other value posts None.
        RxBus.get().post("sign_in_status_changed", if (type == -1) RxTag.SignInStatus.Error else RxTag.SignInStatus.None)
    }

    fun logout() {
        logout(0)
    }

    fun logoutError() {
        logout(-1)
    }

    //配置
    private object VersionPreference : SharePreferencePlus("_uc") {
        fun getVersionCode(): Int {
            // Returns the previously recorded version, or 0 if none was recorded, and overwrites
            // it with the current one right away.
            val previous = getIntValue("___version", 0)
            editIntValue("___version", DeviceHelper.getVersionCode())
            return previous
        }
    }

    companion object {

        const val ITEM_USER_PLAN = "tup"
        private const val ITEM_USER_ID = "id"
        private const val ITEM_USER_PLATFORM_ACCOUNT = "p_f_m"
        private const val ITEM_USER_NICK_NAME = "nn"
        private const val ITEM_USER_TYPE = "ut"
        private const val ITEM_USER_VIP = "vip"
        private const val ITEM_USER_VIP_OVER_TIME = "vot"
        private const val ITEM_USER_MONEY = "money"
        private const val ITEM_USER_AVATAR = "ava"
        private const val ITEM_USER_GR_AVATAR = "gva"
        private const val ITEM_USER_INVITE_CODE = "ic"
        private const val ITEM_USER_PLAN_RESET_DAYS = "plan_reset_days"
        private const val ITEM_USER_LOGINED = "lg"
        private const val ITEM_USER_TOKEN = "tk"
        private const val ITEM_USER_COOKIE = "cie"
        private const val ITEM_USER_NAME = "name"
        private const val ITEM_PASSWORD = "pwd"
        private const val ITEM_EMAIL = "eml"
        private const val ITEM_SUB_LINK = "_sl"
        private const val ITEM_USER_TRAFFIC = "tds"
        private const val ITEM_USER_ENABLE = "ue"

        private const val ITEM_ADS_SPLASH_LAST_TIME = "_asl"

        private var uc: UserControl? = null
        /**
         * Kept only in memory: it is reset when the process restarts, while the logged-in flag in
         * dataStore is kept.
         */
        var isSession = false

        fun newInstance(context: Context): UserControl {
            // SecretManager is initialised with the context before the instance is built.
            SecretManager.init(context)
            return UserControl()
        }

        @JvmStatic
        fun getInstance(): UserControl {
            // Returns the registered instance, or builds one when there is none; the constructor
            // already sets uc, so the also block repeats that assignment.
            return uc ?: UserControl().also { uc = it }
        }
    }
}
