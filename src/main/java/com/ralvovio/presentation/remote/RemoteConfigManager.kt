/*
 * Keeps the app's remote settings in an encrypted key-value store and picks which hosts the app
 * talks to. Every stored key is hashed with MD5, and string values are encrypted by SecretManager
 * on write and decrypted on read. requestConfig downloads a Config, writes each field through the
 * private setters and then raises the dirty flag, which dirty() reads and clears. chooseHost and
 * reelectHost ping the stored host list in order, save the first host that answers and post
 * "host_changed" on RxBus; checkTimeout counts failures and starts a reelection when the count is
 * reached. The remote-config host is picked the same way, by ping, and cached through DiskCache.
 */
package com.ralvovio.presentation.remote

import com.ralvovio.common.AppKeeper
import com.ralvovio.common.cache.DiskCache
import com.ralvovio.common.data.MkvPreferenceDataStore
import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.common.utils.EnhancedNet
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.JsonParser
import com.ralvovio.common.utils.Logs
import com.ralvovio.presentation.BuildConfig
import com.ralvovio.presentation.bean.Config
import com.ralvovio.presentation.entity.HostEntity
import com.ralvovio.presentation.utils.SecretManager
import com.ralvovio.presentation.utils.SystemConfigManager
import com.ralvovio.utils.secret.MD5
import com.hwangjr.rxbus.RxBus
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.schedulers.Schedulers
import java.net.URL
import java.util.concurrent.TimeUnit

object RemoteConfigManager {

    /**
     * These are logical key names; the store holds their MD5 digests, not these strings.
     */
    private const val KEY_TIMEOUT = "_tot"
    private const val KEY_HOST = "_h"
    private const val KEY_HOST_LIST = "_hl"
    private const val KEY_DIRTY = "_d"
    private const val KEY_INIT = "_in"
    private const val KEY_REMOTE_HOST_LIST = "_rhl"
    private const val KEY_REMOTE_CACHE_HOST = "_rch"
    private const val REMOTE_TYPE_ALL = 1
    private const val REMOTE_TYPE_CLOUD = 2
    private const val REMOTE_TYPE_GIT = 3
    private const val REMOTE_TYPE_LOCAL = 4
    /**
     * JVM system property (e.g. -Dpanel.host=http://127.0.0.1:18080/) that replaces the built-in
     * main and remote-config hosts, to run against the panel stand-in in stubs/panel.
     */
    private const val PANEL_HOST = "panel.host"
    /**
     * Both values are decrypted once, when the object is first used; loadRemoteHostList downloads
     * a comma-separated host list from each.
     */
    private val host1 = SecretManager.decryptNew("2E232D9B83B2273B864B5EBCF5A2DC3D6A31D88988F7C255BA2F76E3E90FE3CF387412B823BF9CFD8DF5251128360C2BD35E185E38")
    private val host2 = SecretManager.decryptNew("2E231855EFB0618C025A5AAFAC94481140170AFF89F99E75AE440D36EAD093E872C65DBC52C152219F59AFE859E15A5327")


    /**
     * The store is created on first access and reused after that.
     */
    private var dataStore: MkvPreferenceDataStore? = null
    private fun dataStore(): MkvPreferenceDataStore {
        if (dataStore == null) {
            dataStore = MkvPreferenceDataStore("_remote_config")
        }
        return dataStore!!
    }

    /**
     * The value is looked up by the MD5 of the key, with null as the fallback, and then decrypted;
     * def is returned whenever decryptHex yields null.
     */
    private fun getString(key: String, def: String? = ""): String? {
        val value = dataStore().getString(MD5.encode(key), null)
        return SecretManager.decryptHex(value) ?: def
    }

    /**
     * The value is encrypted before it is stored, so reads must go through getString; a plain
     * dataStore read would see ciphertext.
     */
    private fun putString(key: String, value: String?) {
        dataStore().putString(MD5.encode(key), SecretManager.encryptNew(value))
    }

    /**
     * A null def falls back to 0; ints and booleans are stored unencrypted, and only their keys
     * are hashed.
     */
    private fun getInt(key: String, def: Int? = 0): Int? {
        return dataStore().getInt(MD5.encode(key), def ?: 0)
    }

    private fun putInt(key: String, value: Int?) {
        dataStore().putInt(MD5.encode(key), value)
    }


    private fun getBoolean(key: String, def: Boolean? = false): Boolean? {
        return dataStore().getBoolean(MD5.encode(key), def ?: false)
    }

    private fun putBoolean(key: String, value: Boolean?) {
        dataStore().putBoolean(MD5.encode(key), value)
    }

    /**
     * This becomes true once loadRemoteHostList has emitted a non-empty host list; nothing in this
     * object sets it back to false.
     */
    fun initialized(): Boolean {
        return getBoolean(KEY_INIT, false)!!
    }

    /**Remote Config**/

    fun chooseRemoteHost(): Observable<HostEntity> {
        testRemoteHost(loadRemoteHostList())
        val hosts = "https://repo-one.example/config/raw/master/,https://repo-two.example/config/-/raw/master/"
        // One HostEntity is built per comma-separated entry; the string is split again for each
        // index, which gives the same pieces in the same order.
        val list = List(hosts.split(",").size) { index ->
            HostEntity(hosts.split(",")[index])
        }
        // compose hands this single-list Observable to testRemoteHost, which pings the entries in
        // order and falls back to defaultRemoteHostItem when none answers.
        return Observable.just(list).compose {
            testRemoteHost(it)
        }
    }

    /** Pings [host] with a blocking call; false when it fails or times out. */
    private fun ping(host: String): Boolean {
        try {
            // A fresh Retrofit client is built for each host, and the call waits for the first
            // ping response for up to EnhancedNet.RCM_TIMEOUT seconds; any exception, the timeout
            // included, is logged and gives false. The calling thread is blocked for that time.
            Retrofit.Builder().client(EnhancedNet.okHttpClient())
                .baseUrl(host).addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(RemoteApi::class.java)
                .ping().take(1).timeout(EnhancedNet.RCM_TIMEOUT, TimeUnit.SECONDS).toBlocking().first()
            return true
        } catch (e: Exception) {
            Logs.e(e)
        }
        return false
    }

    private fun testRemoteHost(hosts: Observable<List<HostEntity>>): Observable<HostEntity> {
        // This is read when the chain is built, not when it runs, so the comparison below uses the
        // host cached before this run even though the first doOnNext overwrites the cache.
        val previous = getRemoteHost()
        return hosts.map { hostList ->
            hostList.map {
                val host = it.host
                if (!host.endsWith("/")) {
                    return@map "$host/"
                }
                return@map host
            }
        }.flatMap {
            // Pings run one at a time in list order and stop at the first success, so later hosts
            // are not contacted.
            Observable.from(it).filter { host -> ping(host) }.take(1)//如果过个host都可以，取第一个
        }.toList().flatMap { hosts ->
            if (hosts.isEmpty()) {
                // When no host answered, the list is empty and the default remote host is used
                // without being pinged.
                Observable.just(defaultRemoteHostItem())
            } else {
                Observable.just(HostEntity(hosts[0]))
            }
        }.doOnNext {
            // The chosen host is stored so that getRemoteHost returns it on later calls.
            val diskCache = DiskCache(AppKeeper.getInstance().context)
            diskCache.putObject(KEY_REMOTE_CACHE_HOST, it)
        }.doOnNext {
            // Compares against the remote host chosen before. On a difference, listeners are told
            // and the system config cache is cleared.
            previous.let { h ->
                if (h != it.host) {
                    RxBus.get().post("host_changed", it.host)
                    SystemConfigManager.instance.cleanCache()
                }
            }
        }.doOnNext {
            // This is posted for every chosen host, whether or not it changed.
            RxBus.get().post("remote_config_changed", "")
        }
    }

    private fun defaultRemoteHostItem(): HostEntity {
        // When the panel.host system property is set, it wins over the built-in default.
        return HostEntity(System.getProperty(PANEL_HOST) ?: "https://remote-default.example/")
    }

    private fun getRemoteHostItem(): HostEntity {
        return run {
            val diskCache = DiskCache(AppKeeper.getInstance().context)
            val cacheHost = diskCache.getObject(KEY_REMOTE_CACHE_HOST, HostEntity::class.java)
            // A missing cache entry falls back to the default host; nothing is written back here.
            if (cacheHost == null) defaultRemoteHostItem() else cacheHost
        }
    }

    fun getRemoteHost(): String {
        return getRemoteHostItem().host
    }


    private fun loadRemoteHostList(): Observable<List<HostEntity>> {
        // Both sources are merged and the first non-empty text wins; mergeDelayError holds back an
        // error from one source so the other can still deliver.
        val remote1 = load(host1)
        val remote2 = load(host2)
        return Observable.mergeDelayError(remote1, remote2)
            .filter {
                return@filter it.isNotEmpty()
            }.take(1)// 取第一个非空结果
            .map {
                it.split(",").map { h ->
                    if (!h.endsWith("/")) {
                        return@map "$h/"
                    }
                    return@map h
                }
            }.flatMap { list ->
                Observable.just(list.map { HostEntity(it) })
            }.doOnNext {
                putString(KEY_REMOTE_HOST_LIST, JsonParser.toJson(it))
            }.doOnNext {
                // Initialization is marked only after a non-empty list has come through.
                putBoolean(KEY_INIT, true)
            }
    }

    /**
     * The whole response body is read on the subscribing thread and emitted as a single string;
     * any failure goes to onError.
     */
    private fun load(url: String): Observable<String> {
        return Observable.create(Observable.OnSubscribe<String> { subscriber ->
            try {
                subscriber.onNext(URL(url).readText())
                subscriber.onCompleted()
            } catch (e: Exception) {
                subscriber.onError(e)
            }
        })
    }


    /**主站点**/

    fun getHost(): String {
        // def is the panel.host property, or BuildConfig.HTTPS_HOST when that is unset, and is
        // used when no stored host decrypts.
        val def = System.getProperty(PANEL_HOST) ?: BuildConfig.HTTPS_HOST
        return FieldUtils.noEmpty(getString(KEY_HOST, def)!!, def)
    }

    private fun setHost(h: String) {
        putString(KEY_HOST, h)
    }

    fun spliceHost(path: String): String {
        var host = getHost()
        if (host.endsWith("/"))
            host = host.substring(0, host.length - 1)
        if (!path.startsWith("/"))
            return "$host/$path"
        return host + path
    }

    fun getStoreUrl(): String {
        return spliceHost("/user/shop")
    }

    fun getReCaptchaUrl(): String {
        return spliceHost("/reCAPTCHA.html")
    }

    fun getGeetestUrl(): String {
        return spliceHost("/geetest/geetest.html")
    }

    fun getHostList(): List<String>? {
        // The stored value is a comma-joined string; an empty string splits into a list holding
        // one empty string, not an empty list.
        return getString(KEY_HOST_LIST, "")?.split(",")
    }

    private fun setHostList(hosts: List<String>?) {
        putString(KEY_HOST_LIST, hosts?.joinToString(","))
    }

    private fun setTarget(target: Int?) {
        // Plain keys such as "target" and "email" are hashed like the KEY_ constants, so both
        // naming styles share one store.
        putInt("target", target)
    }

    fun getTarget(): Int? {
        return getInt("target")
    }

    fun getEmail(): String {
        return getString("email", "") ?: ""
    }

    private fun setEmail(email: String?) {
        putString("email", email)
    }

    fun getTelegram(): String {
        return getString("tg", "") ?: ""
    }

    private fun setTelegram(telegram: String?) {
        putString("tg", telegram)
    }

    fun isCodeRegister(): Boolean {
        // The build flag is the default when nothing is stored; isCodeLogin uses the same flag as
        // its default.
        return getBoolean("code_r", BuildConfig.USER_REGISTE_REQUEST_CODE) ?: BuildConfig.USER_REGISTE_REQUEST_CODE
    }

    private fun setCodeRegister(status: Boolean?) {
        putBoolean("code_r", status)
    }


    fun isCodeLogin(): Boolean {
        return getBoolean("code_l", BuildConfig.USER_REGISTE_REQUEST_CODE) ?: BuildConfig.USER_REGISTE_REQUEST_CODE
    }

    private fun setCodeLogin(status: Boolean?) {
        putBoolean("code_l", status)
    }

    fun getCaptchaRegister(): Int {
        return getInt("captcha_r", 1) ?: 1
    }

    private fun setCaptchaRegister(status: Int?) {
        putInt("captcha_r", status)
    }

    fun getCaptchaLogin(): Int {
        return getInt("captcha_l", 1) ?: 1
    }

    private fun setCaptchaLogin(status: Int?) {
        putInt("captcha_l", status)
    }

    fun getCaptchaCheckIn(): Int {
        return getInt("captcha_c", 1) ?: 1
    }

    private fun setCaptchaCheckin(status: Int?) {
        putInt("captcha_c", status)
    }

    fun getNotice(): Int {
        return getInt("notice", 1) ?: 1
    }

    private fun setNotice(value: Int?) {
        putInt("notice", value)
    }

    fun getCheckin(): Boolean {
        // The value is stored as an int; only 1 counts as enabled, and a missing entry defaults to
        // 1.
        return (getInt("checkin", 1) ?: 1) == 1
    }

    private fun setCheckin(value: Int?) {
        putInt("checkin", value)
    }

    fun getPaymentConfig(): Config.PaymentConfig {
        // When parseObject returns null, a default PaymentConfig is returned.
        return JsonParser.parseObject<Config.PaymentConfig>(getString("pay_config"), Config.PaymentConfig::class.java) ?: Config.PaymentConfig()
    }

    private fun setPaymentConfig(value: Config.PaymentConfig?) {
        putString("pay_config", JsonParser.toJson(value))
    }

    fun lineLocationRegex(): String {
        // The build's regex is used both when getString returns null and when noEmpty rejects the
        // stored text.
        return getString("line_loc_regex", "")?.let { re ->
            return@let FieldUtils.noEmpty(re, BuildConfig.LINE_LOCATION_REGEX)
        } ?: BuildConfig.LINE_LOCATION_REGEX
    }

    private fun setLineLocationRegex(regex: String?) {
        putString("line_loc_regex", regex)
    }

    fun lineNameExcludeLocation(): Boolean {
        return getBoolean("line_exclude_loc", true) ?: true
    }

    private fun setLineNameExcludeLocation(show: Boolean) {
        putBoolean("line_exclude_loc", show)
    }

    fun loginless(): Boolean {
        // This is enabled only when the stored loginless value is above 0 and the link list is
        // neither null nor empty.
        return ((getInt("loginless", 0) ?: 0) > 0 && !loginlessLink().isNullOrEmpty())
    }

    private fun setLoginless(value: Int?) {
        putInt("loginless", value)
    }

    private fun setLoginlessLink(value: String?) {
        putString("loginlessLink", value)
    }

    fun loginlessLink(): List<String>? {
        return getString("loginlessLink", "")?.split(",")
    }


    fun adsEnable(): Boolean {
        return true
    }

    fun malioPlans(): Boolean {
        // A missing entry defaults to 1, so plans are shown unless the server sent another value.
        return getInt("malio_plans", 1) == 1
    }

    private fun setMalioPlans(value: Int?) {
        putInt("malio_plans", value)
    }

    fun crispEnable(): Boolean {
        // This is enabled exactly when a non-empty crisp key is stored.
        return crispKey().isNotEmpty()
    }

    fun crispKey(): String {
        return getString("crispKey", "") ?: ""
    }

    private fun setCrispKey(key: String?) {
        putString("crispKey", key)
    }

    /**config配置**/

    private fun requestConfigSource(): Observable<Config> {
        // retry(2) resubscribes up to twice, so a failing source is tried three times before the
        // error reaches the caller.
        return RemoteRetrofitNetImpl.config().retry(2)
    }

    fun requestConfig(): Observable<Config> {
        // Every field is written as a side effect of map on the io scheduler, before the Config
        // reaches the subscriber on the main thread. email, tg and target keep their old values
        // when the server omits them; the other fields are written whatever their value.
        return requestConfigSource().map {
            it.email?.let { email -> setEmail(email) }
            it.tg?.let { tg -> setTelegram(tg) }
            it.target?.let { target -> setTarget(target) }
            // Flags arrive as ints; only 1 stores true, and any other value, or null, stores
            // false.
            setCodeRegister(it.codeRegister == 1)
            setCodeLogin(it.codeLogin == 1)
            setCaptchaRegister(it.captchaRegister)
            setCaptchaLogin(it.captchaLogin)
            setCaptchaCheckin(it.captchaCheckin)
            setNotice(it.notice)
            setCheckin(it.checkin)
            setPaymentConfig(it.paymentConfig)
            setLineLocationRegex(it.lineLocationRegex)
            setCrispKey(it.crisp)
            setLoginless(it.loginless)
            setLoginlessLink(it.loginlessLink)
            setLineNameExcludeLocation(it.lineExcludeLoc == 1)
            setMalioPlans(it.malioPlans)
            setHostList(it.hosts)
            // The flag is raised last, after all fields are stored, so dirty() reports only a
            // refresh that finished.
            putBoolean(KEY_DIRTY, true)
            return@map it
        }.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    fun chooseHost(): Observable<String> {
        // A single-entry list is saved without a ping; otherwise testHost pings each entry.
        if ((getHostList()?.size ?: 0) == 1) {
            return Observable.just(getHostList()!![0]).doOnNext { host ->
                Logs._d("rcm h success")
                setHost(host)
                RxBus.get().post("host_changed", host)
            }
        }
        return testHost(getHostList())
    }

    /**
     * save runs for whichever host the chain emits, the build fallback included. An empty list
     * completes with no emission and nothing is saved, while an error anywhere is replaced by the
     * build's host, which is then saved.
     */
    private fun testHost(hosts: List<String>?): Observable<String> {
        val save: (host: String) -> Unit = { host ->
            Logs._d("rcm h success")
            setHost(host)
            RxBus.get().post("host_changed", host)
        }
        // Hosts are tried in list order; when none answers, the build's host is saved.
        return Observable.from(hosts)
            .flatMap { entry ->
                Observable.just(entry).map { host ->
                    if (!host.endsWith("/")) {
                        "$host/"
                    } else host
                }
            }.filter { host ->
                // A failed or timed-out ping only drops that host; the next one is tried.
                ping(host)
            }.take(1)//如果过个host都可以，取第一个
            .switchIfEmpty(if (hosts.isNullOrEmpty()) Observable.empty() else Observable.just(BuildConfig.HTTPS_HOST))
            .onErrorResumeNext(Observable.just(BuildConfig.HTTPS_HOST)).doOnNext { save(it) }
    }

    /**
     * Timeouts are counted only while the network is up. With hostRetry() at 3, the third counted
     * call resets the count to 0, starts a reelection and returns true, and the fourth call starts
     * again from 1.
     */
    fun checkTimeout(action: Action0? = null): Boolean {
        if (DeviceHelper.isNetworkAvailable()) {
            putInt(KEY_TIMEOUT, getInt(KEY_TIMEOUT, 0)?.plus(1) ?: 1)
            if ((getInt(KEY_TIMEOUT, 0) ?: 0) >= SystemConfigManager.instance.hostRetry()) {
                putInt(KEY_TIMEOUT, 0)
                // reelectHost subscribes by itself, so this returns before the new host is chosen;
                // action runs once a host is saved.
                reelectHost(action = action)
                return true
            }
        }
        return false
    }

    fun reelectHost(includeCurrent: Boolean = false, action: Action0? = null) {
        // The current host is skipped unless includeCurrent is true, and getHost() is read for
        // each entry. If no hosts are left, testHost completes without a host and action is not
        // called.
        Observable.from(getHostList())
            .filter {
                if (!includeCurrent) {
                    it != getHost()
                } else true
            }
            .toList()
            .flatMap { testHost(it) }.subscribe({
                Logs._d("Host(reelect)：$it")
                // This runs after testHost has saved the host and posted host_changed, because
                // doOnNext comes before the subscriber.
                action?.call()
            }, {
                Logs._d("Host(reelect) error：${it.message}")
            })
    }


    fun connectedProxyList(): Observable<List<String>> {
        // Each mirror is read through ProxyListOnSubscribe; mergeDelayError passes on every list
        // that loads, so subscribers can receive up to two lists, and an error is reported only
        // after the other source finishes.
        fun load(link: String): Observable<List<String>> {
            return Observable.create(ProxyListOnSubscribe(link))
        }

        // Work is subscribed on the io scheduler and results are delivered on the main thread, the
        // same split requestConfig uses.
        return Observable.mergeDelayError(
            load("https://proxylist-mirror.example/androidpackagenamelist/raw/master/proxy.txt"),
            load("https://raw.githubusercontent.com/2dust/androidpackagenamelist/master/proxy.txt")
        ).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
    }


    /**
     * This is read-and-clear: it returns true once after each requestConfig refresh, then false
     * until the next one.
     */
    fun dirty(): Boolean {
        val dirty = getBoolean(KEY_DIRTY, false)
        putBoolean(KEY_DIRTY, false)
        return dirty ?: false
    }
}
