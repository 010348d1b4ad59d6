/*
 * Combines two connection back ends behind one provider: the inner ShadowsocksR subclass handles
 * SSR lines, and the inner V2ray subclass handles SS, V2Ray, VLESS and Trojan lines, each
 * including its loginless variant. Requests are dispatched by line or subscription type, while
 * lifecycle and notification setup are forwarded to both. updateConnectConfig picks
 * currentProvider, and later connect and disconnect calls go to that provider. Both inner classes
 * route their state changes back through this class, so only the selected provider's state is
 * reported. Until initService runs, both providers are null.
 */
package com.ralvovio.demo

import android.app.Application
import android.content.Context
import android.util.SparseArray
import com.ralvovio.connect.ConnectProviderBase
import com.ralvovio.connect.IConnectProvider
import com.ralvovio.connect.IServiceNotificationResourceProvider
import com.ralvovio.connect.Line
import com.ralvovio.connect.Line.Companion.TYPE_LOGINLESS_SS
import com.ralvovio.connect.Line.Companion.TYPE_LOGINLESS_SSR
import com.ralvovio.connect.Line.Companion.TYPE_LOGINLESS_TROJAN
import com.ralvovio.connect.Line.Companion.TYPE_LOGINLESS_V2RAY
import com.ralvovio.connect.Line.Companion.TYPE_LOGINLESS_VLESS
import com.ralvovio.connect.Line.Companion.TYPE_SS
import com.ralvovio.connect.Line.Companion.TYPE_SSR
import com.ralvovio.connect.Line.Companion.TYPE_TROJAN
import com.ralvovio.connect.Line.Companion.TYPE_V2RAY
import com.ralvovio.connect.Line.Companion.TYPE_VLESS
import com.ralvovio.connect.State
import com.ralvovio.connect.Sub
import com.ralvovio.connect.ssr.ConnectProviderShadowsocksRImpl
import com.ralvovio.connect.v2.ConnectProviderV2rayImpl
import kotlin.reflect.KClass
import rx.Observable

class ConnectProviderMergeImpl : ConnectProviderBase() {

    /**
     * Created by initService and null before that.
     */
    private var shadowsocksRProvider: ShadowsocksR? = null
    private var v2rayProvider: V2ray? = null
    /**
     * Chosen by updateConnectConfig or adopted on the first Connected state; cleared by onDestroy,
     * and while it is null, disconnect goes to both providers.
     */
    private var currentProvider: IConnectProvider? = null

    fun initService(context: Application, kClass: KClass<*>) {
        shadowsocksRProvider = ShadowsocksR()
        shadowsocksRProvider?.initService(context)
        v2rayProvider = V2ray()
        v2rayProvider?.initService(context)
    }

    override fun setServiceNotificationResourceProvider(provider: IServiceNotificationResourceProvider) {
        shadowsocksRProvider?.setServiceNotificationResourceProvider(provider)
        v2rayProvider?.setServiceNotificationResourceProvider(provider)
    }

    /**
     * A null line or an unknown type yields a single -1 delay without asking either provider.
     */
    override fun measureDelay(line: Line?): Observable<Long> {
        return when (line?.type) {
            TYPE_SSR, TYPE_LOGINLESS_SSR -> shadowsocksRProvider?.measureDelay(line)!!
            TYPE_SS, TYPE_LOGINLESS_SS, TYPE_V2RAY, TYPE_LOGINLESS_V2RAY, TYPE_VLESS, TYPE_LOGINLESS_VLESS, TYPE_TROJAN, TYPE_LOGINLESS_TROJAN -> v2rayProvider?.measureDelay(line)!!
            else -> Observable.just(-1L)
        }
    }

    override fun onCreate(context: Context, vararg params: Any?) {
        shadowsocksRProvider?.onCreate(context, *params)
        v2rayProvider?.onCreate(context, *params)
    }

    override fun onDestroy() {
        shadowsocksRProvider?.onDestroy()
        v2rayProvider?.onDestroy()
        currentProvider = null
    }

    /**
     * Reads the current line from the base class, then refreshes that provider's config and
     * records it as currentProvider, so a following connect() reaches that back end. For example,
     * a TYPE_LOGINLESS_VLESS line selects the V2ray provider. An unknown type emits false and
     * leaves currentProvider unchanged.
     */
    override fun updateConnectConfig(): Observable<Boolean>? {
        val line = line()
        return when (line?.type) {
            TYPE_SSR, TYPE_LOGINLESS_SSR -> {
                val observable = shadowsocksRProvider?.updateConnectConfig()
                currentProvider = shadowsocksRProvider
                observable
            }
            TYPE_SS, TYPE_LOGINLESS_SS, TYPE_V2RAY, TYPE_LOGINLESS_V2RAY, TYPE_VLESS, TYPE_LOGINLESS_VLESS, TYPE_TROJAN, TYPE_LOGINLESS_TROJAN -> {
                val observable = v2rayProvider?.updateConnectConfig()
                currentProvider = v2rayProvider
                observable
            }
            else -> Observable.just(false)
        }
    }

    override fun onRequestUpdateSub(subList: List<Sub>?): Observable<List<Line>> {
        // Receives an already normalised type (TYPE_SSR or TYPE_V2RAY, from the grouping below)
        // and falls back to an empty list when the provider is null.
        fun requestUpdate(list: MutableList<Sub>?, type: Int): Observable<List<Line>> {
            return when (type) {
                TYPE_SSR, TYPE_LOGINLESS_SSR -> shadowsocksRProvider?.onRequestUpdateSub(list) ?: Observable.just(ArrayList())
                TYPE_SS, TYPE_V2RAY, TYPE_LOGINLESS_SS, TYPE_LOGINLESS_V2RAY -> v2rayProvider?.onRequestUpdateSub(list) ?: Observable.just(ArrayList())
                else -> Observable.just(ArrayList())
            }
        }

        // Keyed by TYPE_SSR or TYPE_V2RAY, so each provider gets one request carrying all of its
        // subscriptions; subscriptions of any other type are dropped.
        val subsMap = SparseArray<MutableList<Sub>>()

        // group the subscriptions by the provider that handles them
        subList?.forEach {
            val type: Int = when (it.type) {
                TYPE_SSR, TYPE_LOGINLESS_SSR -> TYPE_SSR
                TYPE_SS, TYPE_V2RAY, TYPE_LOGINLESS_SS, TYPE_LOGINLESS_V2RAY, TYPE_VLESS, TYPE_LOGINLESS_VLESS, TYPE_TROJAN, TYPE_LOGINLESS_TROJAN -> TYPE_V2RAY
                else -> return@forEach
            }

            var list = subsMap.get(type)
            if (list == null) {
                list = mutableListOf()
                subsMap.put(type, list)
            }
            list.add(it)
        }

        val observables = mutableListOf<Observable<List<Line>>>()

        for (index in 0 until subsMap.size()) {
            observables.add(requestUpdate(subsMap.get(subsMap.keyAt(index)), subsMap.keyAt(index)))
        }
        // merge runs the per-provider requests together, toList waits for all of them to complete,
        // and map flattens the list of line lists into one. For example, two SSR subs and one
        // VLESS sub give two requests whose lines end up in one list. With no matching
        // subscriptions, the merge completes at once and yields an empty list.
        return Observable.merge(observables).toList().map {
            val lines = mutableListOf<Line>()
            it?.forEach { providerLines -> lines.addAll(providerLines) }
            lines
        }
    }

    /**
     * Does nothing until updateConnectConfig or a Connected state has selected a provider.
     */
    override fun connect() {
        currentProvider?.connect()
    }

    /**
     * With no selected provider, both providers are told to disconnect.
     */
    override fun disconnect() {
        if (currentProvider != null) {
            currentProvider?.disconnect()
        } else {
            shadowsocksRProvider?.disconnect()
            v2rayProvider?.disconnect()
        }
    }

    override fun clearLine() {
        shadowsocksRProvider?.clearLine()
        v2rayProvider?.clearLine()
    }

    /**
     * Only states from currentProvider are forwarded to the base class. When none is selected, the
     * first provider to report Connected becomes current and its state is forwarded. All other
     * states from unselected providers are dropped.
     */
    private fun onStateChanged(provider: IConnectProvider, state: State, message: String) {
        if (provider == currentProvider) {
            onStateChanged(state, message)
        } else if (currentProvider == null) {
            // with no provider selected, adopt the first one that connects
            if (state == State.Connected) {
                currentProvider = provider
                onStateChanged(state, message)
            }
        }
    }

    /**
     * Passes its state changes to the outer filter with itself as the source, which is compared
     * against currentProvider.
     */
    inner class ShadowsocksR : ConnectProviderShadowsocksRImpl() {

        override fun onStateChanged(state: State, message: String) {
            this@ConnectProviderMergeImpl.onStateChanged(this, state, message)
        }
    }

    /**
     * Same routing as ShadowsocksR, for the V2Ray-family line types.
     */
    inner class V2ray : ConnectProviderV2rayImpl() {

        override fun onStateChanged(state: State, message: String) {
            this@ConnectProviderMergeImpl.onStateChanged(this, state, message)
        }
    }
}
