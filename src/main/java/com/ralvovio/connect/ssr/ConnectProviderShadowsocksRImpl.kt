/*
 * Adapts the ShadowsocksR library to the ConnectProviderBase contract. It turns the current Line
 * and the base-class settings into a library Profile, saves that profile, and asks the bound
 * background service to use its id. onCreate must run first, because it builds the
 * ServiceBoundContext that connect, disconnect and onDestroy go through, and that context reports
 * service state back through the base class's onStateChanged. Latency checks ping a throwaway
 * Profile built the same way. Subscription updates download SSR links and turn each parsed profile
 * into a Line whose extra field packs the protocol and obfs settings with "::", so that both
 * profile builders can split them again.
 */
package com.ralvovio.connect.ssr

import android.app.Application
import android.app.Service
import android.content.Context
import android.os.RemoteException
import androidx.core.app.NotificationCompat
import com.bige0.shadowsocksr.Extension
import com.bige0.shadowsocksr.ServiceBoundContext
import com.bige0.shadowsocksr.ServiceNotificationProvider
import com.bige0.shadowsocksr.ShadowsocksApplication
import com.bige0.shadowsocksr.aidl.IShadowsocksServiceCallback
import com.bige0.shadowsocksr.database.Profile
import com.bige0.shadowsocksr.network.ping.PingCallback
import com.bige0.shadowsocksr.network.ping.PingHelper
import com.bige0.shadowsocksr.utils.Base64
import com.bige0.shadowsocksr.utils.Parser
import com.ralvovio.common.utils.FieldUtils
import com.ralvovio.common.utils.Logs
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.ConnectProviderBase
import com.ralvovio.connect.IServiceNotificationResourceProvider
import com.ralvovio.connect.Line
import com.ralvovio.connect.ServiceNotificationProviderWrapper
import com.ralvovio.connect.State
import com.ralvovio.connect.Sub
import com.ralvovio.connect.TrafficStats
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import java.net.URL

/**
 * Holds one piece of state, the service binding made in onCreate; every other setting is read from
 * the base class each time a Profile is built.
 */
open class ConnectProviderShadowsocksRImpl : ConnectProviderBase() {

    /**
     * Assigned only in onCreate. disconnect checks isInitialized before touching it, while connect
     * and onDestroy rely on their catch blocks if it was never set.
     */
    private lateinit var mServiceBoundContext: ServiceBoundContext

    override fun setServiceNotificationResourceProvider(provider: IServiceNotificationResourceProvider?) {
        // A null provider skips registration entirely; otherwise the wrapper built from it
        // receives each notification callback listed below.
        provider?.let {
            val wrapper = generateServiceNotificationProvider(context, it)
            Extension.setServiceNotification(object : ServiceNotificationProvider() {
                override fun onCreate(service: Service, profileName: String) {
                    super.onCreate(service, profileName)
                    wrapper.onCreate(service, FieldUtils.noEmpty(profileName, profileName))
                }

                override fun onDestroy() {
                    super.onDestroy()
                    wrapper.onDestroy()
                }

                // Copies the four counters into a TrafficStats and passes it on with index 0.
                override fun onTrafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
                    val stats = TrafficStats()
                    stats.rxRate = rxRate
                    stats.rxTotal = rxTotal
                    stats.txRate = txRate
                    stats.txTotal = txTotal
                    wrapper.onTrafficUpdated(0, stats)
                }

                override fun getBuilder(): NotificationCompat.Builder {
                    return wrapper.builder
                }

                override fun requestDisplay(service: Service) {
                    wrapper.requestDisplay(service)
                }

                // The library reports state as an Int, so it goes through mapperState before it
                // reaches the wrapper.
                override fun onStateChanged(state: Int, profileName: String, msg: String) {
                    wrapper.onStateChanged(mapperState(state), profileName, msg)
                }
            })
        }
    }

    /**
     * Builds the Profile from the given line rather than from line(), so a delay can be measured
     * for any line without storing it; results are delivered on the main thread.
     */
    override fun measureDelay(line: Line?): Observable<Long> {
        return Observable.just(line).flatMap {
            val profile = Profile()
            profile.route = route().value
            profile.proxyApps = isProxyApp()
            profile.bypass = false
            profile.ipv6 = isIPV6()
            profile.udpdns = isUDP()
            profile.individual = proxyAppList()
            profile.url_group = "pluto"
            profile.name = it?.name ?: "pluto"
            // With a null line, the safe call yields null and toString turns it into the text
            // "null".
            profile.host = it?.host.toString()
            profile.remotePort = it?.port ?: 1080
            profile.localPort = 10099
            profile.password = it?.password ?: ""
            profile.method = it?.encrypt ?: ""
            try {
                it?.extra?.let {
                    // extra holds "protocol::protocol_param::obfs::obfs_param"
                    val parts = it.split("::")
                    // Four fields are read by index, so an extra with fewer than four "::" parts
                    // throws IndexOutOfBoundsException, and that becomes an error Observable
                    // instead of a partly filled profile.
                    profile.protocol = parts[0]
                    profile.protocol_param = parts[1]
                    profile.obfs = parts[2]
                    profile.obfs_param = parts[3]
                }
            } catch (e: Exception) {
                return@flatMap Observable.error<Long>(e)
            }

            // This is a factory, not a value: each call creates a new Observable, so the two zip
            // sources below run two separate pings. A failed ping is signalled as a
            // NullPointerException error.
            val ping = {
                Observable.create<Long> { subscriber ->
                    PingHelper.instance().ping(context, profile, object : PingCallback() {
                        override fun onSuccess(profile: Profile, elapsed: Long) {
                            Logs._d(profile.host + " " + elapsed)
                            subscriber.onNext(elapsed)
                            subscriber.onCompleted()
                        }

                        override fun onFailed(profile: Profile) = NullPointerException().let {
                            subscriber.onError(it)
                        }
                    })
                }
            }

            // ping twice and keep the better of both results
            return@flatMap Observable.zip(ping(), ping(), { p1, p2 ->
                when {
                    // Example: -1 and -1 give -1; 80 and 120 give 80; -1 and 120 fall through to
                    // the last branch and give 120.
                    p1 == p2 && p1 <= -1 -> -1
                    p1 > -1 && p2 > -1 -> Math.min(p1, p2)
                    else -> p1.coerceAtLeast(p2)
                }
            })
        }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Initialises the library with the application and passes it the ACL URL held by
     * ConnectManagerProxy.
     */
    fun initService(context: Application) {
        ShadowsocksApplication.init(context)
        Extension.setAclUrl(ConnectManagerProxy.aclUrl)
    }

    /**
     * Example: 2 becomes Connected, while 0, 5 or any other unlisted value becomes Idle.
     */
    fun mapperState(state: Int): State {
        return when (state) {
            1 -> State.Connecting
            2 -> State.Connected
            3 -> State.Stopping
            4 -> State.Stopped
            else -> State.Idle
        }
    }

    /**
     * Lazy, so one Stub instance is shared by the first attach in onCreate and by any reattach
     * after binderDied. profileName is dropped, and a null msg is sent as an empty string.
     */
    private val callback: IShadowsocksServiceCallback.Stub by lazy {
        object : IShadowsocksServiceCallback.Stub() {
            override fun stateChanged(state: Int, profileName: String?, msg: String?) {
                onStateChanged(mapperState(state), msg ?: "")
            }

            override fun trafficUpdated(txRate: Long, rxRate: Long, txTotal: Long, rxTotal: Long) {
            }
        }
    }

    override fun onCreate(context: Context?, vararg obj: Any?) {
        // context!! throws on a null context.
        mServiceBoundContext = object : ServiceBoundContext(context!!) {
            protected override fun onServiceConnected() {
                // On connection the current service state is read at once; a missing bgService
                // counts as 0, which maps to Idle.
                onStateChanged(mapperState(mServiceBoundContext.bgService?.state ?: 0), "")
            }

            protected override fun onServiceDisconnected() {
                onStateChanged(State.Idle, "")
            }

            // When the remote process dies, the binding is dropped, the library runs crash
            // recovery, and the same callback is attached again.
            override fun binderDied() {
                detachService()
                ShadowsocksApplication.app.crashRecovery()
                attachService(callback)
            }
        }

        ShadowsocksApplication.app.refreshContainerHolder()
        mServiceBoundContext.attachService(callback)
        mServiceBoundContext.registerCallback()
    }

    override fun onDestroy() {
        try {
            // Unregistering comes before detaching. Any exception, including one from a binding
            // that was never initialised, is swallowed, so teardown does not throw.
            mServiceBoundContext.unregisterCallback()
            mServiceBoundContext.detachService()
        } catch (e: Exception) {
        }
    }

    override fun updateConnectConfig(): Observable<Boolean> {
        try {
            // Removes the profile saved by the previous call, so that only the current line's
            // profile remains; a failure here is ignored.
            ShadowsocksApplication.app.profileManager.delProfile(ShadowsocksApplication.app.profileId())
        } catch (e: Exception) {
        }

        // Sets the same fields as measureDelay, but reads them from the base class's current
        // line().
        val profile = Profile()
        profile.route = route().value
        profile.proxyApps = isProxyApp()
        profile.bypass = false
        profile.ipv6 = isIPV6()
        profile.udpdns = isUDP()
        profile.individual = proxyAppList()
        profile.url_group = "pluto"
        profile.name = line()?.name ?: "pluto"
        profile.host = line()?.host.toString()
        profile.remotePort = line()?.port ?: 1080
        profile.localPort = 10099
        profile.password = line()?.password ?: ""
        profile.method = line()?.encrypt ?: ""

        try {
            line()?.extra?.let {
                val parts = it.split("::")
                profile.protocol = parts[0]
                profile.protocol_param = parts[1]
                profile.obfs = parts[2]
                profile.obfs_param = parts[3]
            }
        } catch (e: Exception) {
            // A malformed extra aborts the update before anything is saved.
            return Observable.error<Boolean>(e)
        }

        val saved = ShadowsocksApplication.app.profileManager.createProfile(profile)
        // The new profile's id becomes the current id, which connect later passes to the service.
        ShadowsocksApplication.app.profileId(saved.id)
        return Observable.just(true)
    }

    override fun onRequestUpdateSub(subList: List<Sub>?): Observable<List<Line>> {
        // A null list completes with no emission at all, while an empty list emits one empty list.
        if (subList == null) {
            return Observable.empty()
        } else {
            // concatMap processes the subscriptions one at a time and keeps their order in the
            // merged result.
            return Observable.from(subList).concatMap { sub ->
                when (sub.type) {
                    Line.TYPE_SSR, Line.TYPE_LOGINLESS_SSR -> {
                        Observable.create<List<Line>> { subscriber ->
                            doAsync {
                                try {
                                    // The body is fetched on a background thread through doAsync,
                                    // decoded as URL-safe Base64, and scanned for SSR links.
                                    val body = URL(sub.url).readText()
                                    val lines = Parser.findAllSsr(Base64.decodeUrlSafe(body)).map { p ->
                                            Line().apply {
                                                this.type = sub.type
                                                this.name = p.name
                                                this.host = p.host
                                                this.port = p.remotePort
                                                this.password = p.password
                                                this.encrypt = p.method
                                                // Packs the four settings in the order in which
                                                // measureDelay and updateConnectConfig split them
                                                // back out.
                                                this.extra = arrayOf(p.protocol, p.protocol_param, p.obfs, p.obfs_param).joinToString("::")
                                            }
                                        }
                                    uiThread {
                                        subscriber.onNext(lines)
                                        subscriber.onCompleted()
                                    }
                                } catch (e: Exception) {
                                    // A failed download or parse gives an empty list, so one
                                    // bad subscription does not fail the whole update.
                                    subscriber.onNext(ArrayList<Line>())
                                    subscriber.onCompleted()
                                }
                            }
                        }
                    }
                    else -> {
                        // Other subscription types contribute nothing to the result.
                        Observable.just(ArrayList<Line>())
                    }
                }
            }.toList().map { lists ->
                ArrayList<Line>().apply {
                    // Flattens the per-subscription lists into one; for example, [a, b] and [c]
                    // become [a, b, c].
                    lists.forEach {
                        addAll(it)
                    }
                }
            }
        }
    }

    override fun connect() {
        try {
            // Tells the service to start with the id stored by updateConnectConfig. Errors,
            // including access before onCreate has run, are printed and not rethrown.
            mServiceBoundContext.bgService?.use(ShadowsocksApplication.app.profileId())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun disconnect() {
        try {
            if (this::mServiceBoundContext.isInitialized) {
                // disconnect passes -1 where connect passes a profile id.
                mServiceBoundContext.bgService?.use(-1)
            }
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun clearLine() {
    }
}
