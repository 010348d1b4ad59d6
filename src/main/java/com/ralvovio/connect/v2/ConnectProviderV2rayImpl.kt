/*
 * Connects a V2Ray-style proxy core to the app's ConnectProviderBase. Subscription URLs are
 * downloaded and imported into MMKV storage through AngConfigManager, and each stored server
 * becomes a Line whose extra field holds the whole ServerConfig as JSON. That JSON is what
 * measureDelay and updateConnectConfig later rebuild the config from. Connection state arrives as
 * broadcasts and is forwarded through onStateChanged, while notification and traffic callbacks are
 * routed to a wrapper built from the supplied resource provider. onCreate must run before any
 * broadcast can be received, and onDestroy unregisters the same receiver.
 */
package com.ralvovio.connect.v2

import android.app.Application
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import com.ralvovio.common.encode.MD5
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.Logs
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.ConnectProviderBase
import com.ralvovio.connect.IServiceNotificationResourceProvider
import com.ralvovio.connect.Line
import com.ralvovio.connect.State
import com.ralvovio.connect.Sub
import com.ralvovio.connect.TrafficStats
import com.ralvovio.utils.Extension
import com.ralvovio.utils.ServiceNotificationProvider
import com.ralvovio.utils.ip6Enable
import com.ralvovio.utils.proxyApp
import com.ralvovio.utils.proxyAppSet
import com.ralvovio.utils.routeMode
import com.ralvovio.utils.routingDirects
import com.belvetec.ang.AppConfig
import com.belvetec.ang.dto.EConfigType
import com.belvetec.ang.dto.ServerConfig
import com.belvetec.ang.service.V2RayServiceManager
import com.belvetec.ang.util.AngConfigManager
import com.belvetec.ang.util.MessageUtil
import com.belvetec.ang.util.MmkvManager
import com.belvetec.ang.util.SpeedtestUtil
import com.belvetec.ang.util.Utils
import com.belvetec.ang.util.V2rayConfigUtil
import java.io.File
import java.net.URL
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func2
import rx.schedulers.Schedulers

/**
 * 梯子录入的主要流程是
 *
 * 1.订阅链接入库,入库后开梯子时从这里取出配置
 *
 * 2.更新列表事件,用于从订阅地址更新数据
 *
 * 3.连接
 * 这里不直接使用远程分享链接进行连接测速等,而是使用线路里保存的配置来连接,测速
 */
open class ConnectProviderV2rayImpl : ConnectProviderBase() {

    /**
     * Context the receiver was registered on, kept so onDestroy can unregister with the same one;
     * while it is null, onDestroy does nothing.
     */
    private var receiverContext: Context? = null

    /**
     * Registers the state receiver, then sends MSG_REGISTER_CLIENT to the service; any failure is
     * printed and swallowed, leaving the provider without state updates.
     */
    override fun onCreate(context: Context, vararg obj: Any?) {
        receiverContext = context
        try {
            context.registerReceiver(receiver, IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY))
            MessageUtil.sendMsg2Service(context, AppConfig.MSG_REGISTER_CLIENT, "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unregistering a receiver that was never registered throws, and the catch absorbs it.
     */
    override fun onDestroy() {
        try {
            receiverContext?.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * deleteOnExit only marks both paths for removal when the VM exits normally; nothing is
     * deleted at the time of the call.
     */
    fun initService(app: Application) {
        File(Utils.filePath(context)).deleteOnExit()
        File(Utils.packagePath(context)).deleteOnExit()
    }

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {

        // 服务发来的状态码
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as 0; codes not matched below leave the state unchanged, and
            // both RUNNING and START_SUCCESS map to Connected.
            when (intent?.getIntExtra("key", 0)) {
                AppConfig.MSG_STATE_RUNNING -> {
                    onStateChanged(State.Connected, "")
                }

                AppConfig.MSG_STATE_START_SUCCESS -> {
                    onStateChanged(State.Connected, "")
                }

                // A failed start and a finished stop both map to Stopped, while NOT_RUNNING maps
                // to Idle, so the two outcomes stay distinguishable.
                AppConfig.MSG_STATE_START_FAILURE,
                AppConfig.MSG_STATE_STOP_SUCCESS,
                -> {
                    onStateChanged(State.Stopped, "")
                }

                AppConfig.MSG_STATE_NOT_RUNNING,
                -> {
                    onStateChanged(State.Idle, "")
                }
            }
        }
    }
    /**
     * Replaces the global Extension.serviceNotification with an adapter that forwards each
     * callback to a wrapper built from the given provider, converting the service's boolean state
     * and raw byte counts into State and TrafficStats.
     */
    override fun setServiceNotificationResourceProvider(provider: IServiceNotificationResourceProvider) {
        val wrapper = generateServiceNotificationProvider(context, provider)
        Extension.serviceNotification = object : ServiceNotificationProvider() {

            override fun onCreate(service: Service?, profileName: String?) {
                super.onCreate(service, profileName)
                wrapper.onCreate(service, FieldUtils.noEmpty(profileName, profileName))
            }

            override fun onDestroy() {
                super.onDestroy()
                wrapper.onDestroy()
            }

            // Only connected or not survives the conversion: false becomes Stopped, never Idle,
            // and the service's message is replaced by an empty string.
            override fun onStateChanged(connected: Boolean, profileName: String?, msg: String?) {
                wrapper.onStateChanged(
                    if (connected) State.Connected else State.Stopped,
                    profileName,
                    ""
                )
            }

            // Totals live on this adapter instance, so they start at zero each time a provider is
            // set, and nothing in this class resets them afterwards.
            var txTotal = 0L
            var rxTotal = 0L
            // up and down are per-update amounts, used directly as rates and added to the totals;
            // updates of up 100 and then 50 give txRate 50 and txTotal 150 on the second call.
            override fun onTrafficUpdated(profileId: Long?, up: Long, down: Long) {
                val trafficStats = TrafficStats()
                txTotal += up
                rxTotal += down
                trafficStats.txRate = up
                trafficStats.rxRate = down
                trafficStats.txTotal = txTotal
                trafficStats.rxTotal = rxTotal
                wrapper.onTrafficUpdated(profileId, trafficStats)
            }

            override fun getBuilder(): NotificationCompat.Builder {
                return wrapper.builder
            }

            override fun requestDisplay(service: Service?) {
                wrapper.requestDisplay(service)
            }
        }
    }

    /**
     * Builds a ServerConfig for one protocol from flat fields. pass carries extra parts joined by
     * "::": "id::alterId" for VMess, where the second part must parse as an integer, and
     * "id::flow" for VLESS. A type outside the four handled pairs leaves config null, and null is
     * returned.
     */
    private fun genConfig(
        type: Int,
        remark: String = "",
        host: String? = "",
        port: Int? = 1080,
        encrypt: String = "",
        pass: String,
        network: String = "",
        header: String = "",
        requestHost: String = "",
        path: String = "",
        streamSecurity: String = ""
    ): ServerConfig? {
        var config: ServerConfig? = null
        when (type) {
            Line.TYPE_SS, Line.TYPE_LOGINLESS_SS -> {
                config = ServerConfig.create(EConfigType.SHADOWSOCKS)
                // Both the vnext user and the servers entry are written; the ?. chains skip
                // whichever of the two is absent.
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.id = pass
                config.outboundBean?.settings?.servers?.get(0)?.password = pass
                config.outboundBean?.settings?.servers?.get(0)?.method = encrypt
            }

            Line.TYPE_V2RAY, Line.TYPE_LOGINLESS_V2RAY -> {
                config = ServerConfig.create(EConfigType.VMESS)
                // For example, pass "abc::0" gives id "abc" and alterId 0.
                val idAndAlter = pass.split("::")
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.id = idAndAlter[0]
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.alterId =
                    idAndAlter[1].toInt()
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.security = encrypt
            }

            Line.TYPE_VLESS, Line.TYPE_LOGINLESS_VLESS -> {
                config = ServerConfig.create(EConfigType.VLESS)
                val idAndFlow = pass.split("::")
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.id = idAndFlow[0]
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.flow = idAndFlow[1]
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.encryption = "none"
            }

            Line.TYPE_TROJAN, Line.TYPE_LOGINLESS_TROJAN -> {
                config = ServerConfig.create(EConfigType.TROJAN)
                config.outboundBean?.settings?.vnext?.get(0)?.users?.get(0)?.id = pass
                config.outboundBean?.settings?.servers?.get(0)?.password = pass
            }
        }
        config?.remarks = remark

        // Host and port go into whichever of vnext or servers exists, so the same two fields serve
        // every protocol.
        config?.outboundBean?.settings?.vnext?.get(0)?.let { vnext ->
            vnext.address = host!!
            vnext.port = port!!
        }
        config?.outboundBean?.settings?.servers?.get(0)?.let { server ->
            server.address = host!!
            server.port = port!!
        }
        // Trojan always gets "tls" regardless of streamSecurity; path and requestHost are each
        // passed in several argument positions of the transport call.
        if (config?.outboundBean?.streamSettings != null) {
            val streamSettings = config.outboundBean?.streamSettings
            //Transport
            streamSettings!!.populateTlsSettings(
                if (type == Line.TYPE_TROJAN || type == Line.TYPE_LOGINLESS_TROJAN) "tls" else streamSecurity,
                true,
                streamSettings.populateTransportSettings(
                    network,
                    header,
                    requestHost,
                    path,
                    path,
                    requestHost,
                    path
                )
            )
        }
        return config
    }

    /**
     * Turns the line into a full client config string, runs two real pings against it and zips
     * them into one delay; work is subscribed on the io scheduler and results arrive on the main
     * thread.
     */
    override fun measureDelay(line: Line?): Observable<Long> {
        return Observable.unsafeCreate<String> { subscriber ->
            if (line == null) {
                subscriber.onCompleted()
                return@unsafeCreate
            }
            // The test config comes from the JSON kept in line.extra, not from a share link. A
            // null line completes without emitting.
            val v2rayConfig = V2rayConfigUtil.getV2rayConfig(context, lineToServerConfig(line))
            subscriber.onNext(v2rayConfig.content)
            subscriber.onCompleted()
        }.flatMap { config ->
            val ping = {
                Observable.create<Long> { subscriber ->
                    Thread {
                        // Each ping runs on its own new thread, so the two measurements overlap
                        // instead of running one after the other.
                        subscriber.onNext(SpeedtestUtil._realPing(context, config))
                        subscriber.onCompleted()
                    }.start()
                }
            }
            // 测量两次,都成功取较小值,只有一次成功取成功的那次
            Observable.zip(ping(), ping(), Func2<Long, Long, Long> { t1, t2 ->
                if (t1 == t2 && t1 <= -1) {
                    return@Func2 -1L
                }
                if (t1 > -1 && t2 > -1) {
                    return@Func2 min(t1, t2)
                }
                max(t1, t2)
            })
        }.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
    }

    /**
     * Pushes the routing, IPv6 and per-app proxy settings into the core's preferences, then stores
     * the selected line's config and marks it as chosen; any exception becomes Observable.error
     * instead of being thrown.
     */
    override fun updateConnectConfig(): Observable<Boolean> = try {
        routeMode(context, route().ordinal)
        routingDirects(context, routingDirect())
        ip6Enable(context, isIPV6())
        proxyApp(context, isProxyApp())
        // proxyAppList holds one entry per line, and converting it to a set drops duplicates.
        proxyAppSet(context, proxyAppList().split("\n").toSet())

        val selected = line()
        if (selected != null) {
            // The config is re-encoded from the line's extra JSON, and the key returned by
            // encodeServerConfig is the one passed to choose().
            val guid = MmkvManager.encodeServerConfig("", lineToServerConfig(selected))
            MmkvManager.choose(guid)
        }
        Observable.just(true)
    } catch (e: Exception) {
        Observable.error(e)
    }

    /**
     * Imports each subscription in input order and emits one flattened list of the resulting
     * Lines. A null list completes without emitting, and a sub whose download or import throws
     * contributes an empty list instead of failing the chain.
     */
    override fun onRequestUpdateSub(subList: List<Sub>?): Observable<List<Line>> {
        if (subList == null) {
            return Observable.empty()
        }
        return Observable.from(subList).concatMap { sub ->
            MmkvManager.clearServers()
            val subType = sub.type
            // Unsupported subscription types map to an empty observable and add nothing to the
            // result.
            if (subType !in arrayOf(Line.TYPE_V2RAY, Line.TYPE_LOGINLESS_V2RAY, Line.TYPE_SS, Line.TYPE_LOGINLESS_SS, Line.TYPE_TROJAN, Line.TYPE_LOGINLESS_TROJAN, Line.TYPE_VLESS, Line.TYPE_LOGINLESS_VLESS)) {
                Observable.empty<List<Line>>()
            } else {
                Observable.create<List<Line>> { subscriber ->
                    doAsync {
                        try {
                            // The body is read as UTF-8, passed through Utils.decode and imported
                            // with the MD5 of the URL as its key, so the same URL always yields
                            // the same key.
                            val configText =
                                URL(sub.url).readBytes().toString(Charsets.UTF_8)
                            AngConfigManager.importBatchConfig(Utils.decode(configText), MD5.encode(sub.url))

                            // Every server currently in storage is converted, not only those added
                            // by this import.
                            val serverList = MmkvManager.decodeServerList()
                                val lines = Array(serverList.size) {
                                    val line = serverConfigToLine(serverList[it])
                                    // For subscriptions whose type is above _TYPE_LOGINLESS, that
                                    // offset is added to the type serverConfigToLine assigned to
                                    // each line.
                                    if (subType > Line._TYPE_LOGINLESS) {
                                        line.type += Line._TYPE_LOGINLESS
                                    }
                                    line
                                }
                            // The result is emitted on the UI thread once the background download
                            // and import finish.
                            uiThread {
                                subscriber.onNext(lines.toList())
                                subscriber.onCompleted()
                            }
                        } catch (e: Exception) {
                            subscriber.onNext(emptyList<Line>())
                            subscriber.onCompleted()
                        }
                    }

                }
            }
        }.toList().map { list ->
            val result = mutableListOf<Line>()
            // toList yields one list per subscription, and these are concatenated into a single
            // list.
            for (lines in list) {
                result.addAll(lines)
            }
            result
        }
    }

    /**
     * Reads a stored ServerConfig by key and copies its endpoint and credentials into a fresh
     * Line; a key with no stored config returns an empty Line. The full JSON put in extra is what
     * lineToServerConfig later restores.
     */
    private fun serverConfigToLine(uuid: String): Line {
        val line = Line()
        val config = MmkvManager.decodeServerConfig(uuid)
        if (config != null) {
            // Config types other than the four handled become -1.
            line.type = when (config.configType) {
                EConfigType.SHADOWSOCKS -> Line.TYPE_SS
                EConfigType.VMESS -> Line.TYPE_V2RAY
                EConfigType.VLESS -> Line.TYPE_VLESS
                EConfigType.TROJAN -> Line.TYPE_TROJAN
                else -> -1
            }
            // VMess and VLESS take the first vnext user's id as the password and leave encrypt
            // unset, while Shadowsocks and Trojan take password and method from the first servers
            // entry.
            when (config.configType) {
                EConfigType.VMESS -> {
                    config.outboundBean?.settings?.vnext?.get(0)?.let { vnext ->
                        line.host = vnext.address
                        line.port = vnext.port
                        line.password = vnext.users[0].id
                    }
                }

                EConfigType.SHADOWSOCKS -> {
                    config.outboundBean?.settings?.servers?.get(0)?.let { server ->
                        line.host = server.address
                        line.port = server.port
                        line.password = server.password
                        line.encrypt = server.method
                    }
                }

                EConfigType.VLESS -> {
                    config.outboundBean?.settings?.vnext?.get(0)?.let { vnext ->
                        line.host = vnext.address
                        line.port = vnext.port
                        line.password = vnext.users[0].id
                    }
                }

                EConfigType.TROJAN -> {
                    config.outboundBean?.settings?.servers?.get(0)?.let { server ->
                        line.host = server.address
                        line.port = server.port
                        line.password = server.password
                        line.encrypt = server.method
                    }
                }

                else ->
                    Logs._d("")
            }
            line.name = config.remarks
            line.extra = Gson().toJson(config)
        }
        return line
    }

    /**
     * Inverse of serverConfigToLine: the whole config comes from the JSON in extra, so changes
     * made only to a Line's other fields are not carried over.
     */
    private fun lineToServerConfig(line: Line): ServerConfig {
        return Gson().fromJson(line.extra, ServerConfig::class.java)
    }

    /**
     * Returns without waiting; within this class the outcome is learned only through the receiver.
     */
    override fun connect() {
        V2RayServiceManager.startV2Ray(context)
    }

    override fun disconnect() {
        Utils.stopVService(context)
    }

    /**
     * Clears every server stored in MMKV, the same store the subscription import reads back from.
     */
    override fun clearLine() {
        MmkvManager.clearServers()
    }

    /**
     * Sets the line on ConnectManagerProxy again only when it equals the current one under Line's
     * equality, so an equal but newer object replaces the instance held there.
     */
    private fun updateLine(line: Line) {
        if (ConnectManagerProxy.getLine() == line) {

            ConnectManagerProxy.setLine(line)
        }
    }
}
