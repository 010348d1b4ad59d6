/*
 * Acts as a single front for a pluggable connection provider. Configuration edits go to
 * ConnectConfig and raise a dirty flag, saved lines are read and written through ConnectKeeper,
 * and connect, disconnect, delay and lifecycle calls go to the provider given to init. Before
 * init, provider-backed calls return null or false or do nothing. Connecting first runs the
 * provider's updateConnectConfig and then checks VPN consent; when consent must be asked, the
 * outcome comes back through handleVpnPermissionResult.
 */
package com.ralvovio.connect

import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.SystemClock
import com.ralvovio.common.AppKeeper
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.Logs
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

object ConnectManagerProxy {

    internal val context: Context?
        get() = AppKeeper.getInstance().context

    private const val REQUEST_VPN_CONNECT = 10010
    private var connectProvider: IConnectProvider? = null

    /**
     * Set by the route, IPV6, UDP, proxyApp and proxyAppList setters and by setProxyAppList;
     * cleared only through getConfigDirty or setConfigDirty(false).
     */
    private var configDirty = false

    fun init(connectProvider: IConnectProvider) {
        this.connectProvider = connectProvider
    }

    var route: Route
        get() = ConnectConfig.route
        set(value) {
            ConnectConfig.route = value
            configDirty = true
        }
    var IPV6: Boolean
        get() = ConnectConfig.IPV6
        set(value) {
            ConnectConfig.IPV6 = value
            configDirty = true
        }
    var UDP: Boolean
        get() = ConnectConfig.UDP
        set(value) {
            ConnectConfig.UDP = value
            configDirty = true
        }
    var proxyApp: Boolean
        get() = ConnectConfig.proxyApp
        set(value) {
            ConnectConfig.proxyApp = value
            configDirty = true
        }
    var proxyAppList: String
        get() = ConnectConfig.proxyAppList
        set(value) {
            ConnectConfig.proxyAppList = value
            configDirty = true
        }
    var routingDirect: Array<String>?
        get() = ConnectConfig.routingDirect
        set(value) {
            ConnectConfig.routingDirect = value
        }

    var aclUrl: String? = null

    fun setConfigDirty(configDirty: Boolean) {
        this.configDirty = configDirty
    }

    /**
     * Read-and-reset: reports whether anything changed since the last call and clears the flag, so
     * a second call right after returns false.
     */
    fun getConfigDirty(): Boolean {
        val dirty = configDirty
        configDirty = false
        return dirty
    }

    /**
     * Joins package names with newlines and always appends this app's own package last. For
     * example, a.b and c.d give "a.b\nc.d\n" followed by the own package. A null argument yields
     * only the own package, and a non-null argument receives the extra entry itself. Equal text
     * leaves both the stored value and the flag untouched.
     */
    fun setProxyAppList(appList: MutableList<ProxyApp>?) {
        val appList = appList ?: mutableListOf()
        appList.add(ProxyApp(context?.packageManager, context?.applicationInfo, context?.packageName))
        val sb = StringBuilder()
        for (i in 0 until appList.size) {
            if (i > 0) {
                sb.append("\n")
            }
            sb.append(appList[i].packageName)
        }
        val new = sb.toString()
        if (new == this.proxyAppList) {
            return
        }
        this.proxyAppList = new
        configDirty = true
    }

    fun getAppList(): Observable<List<ProxyApp>> {
        // Each package from loadApps becomes a ProxyApp, and all of them are emitted together as
        // one list.
        return loadApps()
            .map { ProxyApp(context?.packageManager, it.applicationInfo, it.packageName) }
            .toList()
    }

    // Installed apps other than this one that request network access
    private fun loadApps(): Observable<PackageInfo> {
        // The just/filter pair makes the stream complete empty when there is no context, so the
        // package manager is never queried.
        return Observable
            .just(context != null)
            .filter { true == it }
            .flatMap {
                val packages = context?.packageManager?.getInstalledPackages(PackageManager.GET_PERMISSIONS)
                Observable.from(packages)
            }
            .filter {
                // The isEmpty check comes first, so the non-null assertion on requestedPermissions
                // is reached only after it passes.
                it.packageName != context?.packageName && !FieldUtils.isEmpty(it.requestedPermissions) &&
                        listOf(*it.requestedPermissions!!).contains("android.permission.INTERNET")
            }
    }

    fun resetKeeper() {
        ConnectKeeper.clear()
    }

    fun getLineId(): Long? {
        return ConnectKeeper.lineId
    }

    fun getLineName(): String? {
        return ConnectKeeper.lineName
    }

    fun getLine(): Line? {
        return ConnectKeeper.line
    }

    fun getLines(): List<Line>? {
        return ConnectKeeper.lines
    }

    fun setLine(line: Line?) {
        ConnectKeeper.line = line
    }

    /**
     * A duplicate has equal host, port, type and name. When checkExist is false, the line is
     * inserted without looking.
     */
    fun insertLine(line: Line, checkExist: Boolean = true) {
        var exists = false
        if (checkExist) {
            getLines()?.let { lines ->
                for (existing in lines) {
                    if (existing.host == line.host &&
                        existing.port == line.port &&
                        existing.type == line.type &&
                        existing.name == line.name
                    ) {
                        exists = true
                    }
                }
            }
        }
        if (!exists) {
            ConnectKeeper.insertLine(line)
        }
    }

    fun clearLine() {
        ConnectKeeper.clearLine()
    }


    /**
     * Returns null when no provider is set or the provider returns no request. Lines with a
     * non-empty name that contains neither excluded substring are inserted without a duplicate
     * check. The stream then emits a copy of every stored line, including ones stored earlier.
     */
    fun updateSub(sub: Array<Sub>): Observable<MutableList<Line>?>? {
        connectProvider ?: return null
        val onRequestUpdateSub = connectProvider!!.onRequestUpdateSub(sub.toList())
            ?: return null
        return onRequestUpdateSub.map { lines ->
            for (line in lines.filter { it.name.isNotEmpty() &&
                        !it.name.contains("剩余流量") &&
                        !it.name.contains("过期时间") }
            ) {
                insertLine(line, false)
            }
            getLines()?.toMutableList()
        }
    }

    fun connectedCount(): Int {
        return ConnectKeeper.connectedCount
    }

    fun connectedName(): String {
        return getLineName() ?: ""
    }

    fun connectedTime(): Long {
        val time = ConnectKeeper.connectedTime
        // A negative stamp counts as not connected and gives 0. Otherwise the result is the clock
        // minus the stamp, so a stamp of 5000 at a clock of 65000 gives 60000.
        return if (time < 0) 0 else SystemClock.elapsedRealtime() - time
    }

    /**
     * connect refuses with IllegalAccessException unless a line is selected.
     */
    fun isConnectReady() = getLine() != null

    private fun onVpnPermissionError() {

    }

    private fun onVpnPermissionSuccess() {
        // State becomes Connecting before the provider is asked to connect.
        ConnectKeeper.onStateChanged(context!!, State.Connecting, "")
        connectProvider?.connect()
    }

    fun isConnected() = connectProvider?.isConnected() ?: false

    internal fun isVpnServicePrepared(activity: Activity): Boolean {
        // VpnService.prepare returns null when consent is already granted. Otherwise the consent
        // activity is started, and its result must be passed to handleVpnPermissionResult with
        // REQUEST_VPN_CONNECT.
        val intent = VpnService.prepare(activity)
        return if (intent != null) {
            activity.startActivityForResult(intent, REQUEST_VPN_CONNECT)
            false
        } else {
            true
        }
    }

    //check connect permission
    fun connect(activity: Activity): Observable<Boolean> {
        if (!isConnectReady()) {
            return Observable.error(IllegalAccessException("Can not connect"))
        }
        // updateConnectConfig is subscribed on a new thread. If consent is already granted,
        // connect is called on the main thread and true is emitted. If the consent screen was
        // started, false is filtered out and the stream completes empty. Without a provider, false
        // is emitted.
        return connectProvider?.updateConnectConfig()
            ?.flatMap { Observable.just(isVpnServicePrepared(activity)) }
            ?.filter { true == it }
            ?.subscribeOn(Schedulers.newThread())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.doOnNext { connectProvider?.connect() }
            ?: Observable.just(false)
    }

    fun disconnect(): Unit? {
        return connectProvider?.disconnect()
    }


    fun handleVpnPermissionResult(context: Context, request: Int, result: Int) {
        Logs.d("VCM handleVpnPermissionResult")
        // Other request codes are ignored. A refusal resets the state to Idle.
        if (request == REQUEST_VPN_CONNECT) {
            if (result == Activity.RESULT_OK) {
                onVpnPermissionSuccess()
            } else {
                ConnectKeeper.onStateChanged(context, State.Idle, "")
                onVpnPermissionError()
            }
        }
    }

    fun measureDelay(line: Line): Observable<Long>? {
        return connectProvider?.measureDelay(line)
    }

    fun destroy() {
        // Only disconnects; the provider's onDestroy is reached separately through onDestroy.
        disconnect()
    }

    fun onCreate(context: Context, vararg values: Any) {
        // The values are handed on as the provider's own varargs.
        connectProvider?.onCreate(context, *values)
    }

    fun onDestroy() {
        connectProvider?.onDestroy()
    }
}
