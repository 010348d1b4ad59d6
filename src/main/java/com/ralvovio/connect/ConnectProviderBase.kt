/*
 * Gives IConnectProvider implementations read access to the shared connection settings in
 * ConnectConfig and to the current line and state in ConnectKeeper, so subclasses keep no copies
 * of their own. State changes passed to onStateChanged go on to ConnectKeeper along with the
 * application context taken from AppKeeper.
 */
package com.ralvovio.connect

import android.content.Context
import com.ralvovio.common.AppKeeper

abstract class ConnectProviderBase : IConnectProvider {

    fun route(): Route {
        return ConnectConfig.route
    }

    fun isIPV6(): Boolean {
        return ConnectConfig.IPV6
    }

    fun isUDP(): Boolean {
        return ConnectConfig.UDP
    }

    fun isProxyApp(): Boolean {
        return ConnectConfig.proxyApp
    }

    fun proxyAppList(): String {
        return ConnectConfig.proxyAppList
    }

    override fun isConnected(): Boolean {
        return ConnectKeeper.state === State.Connected
    }

    protected fun routingDirect(): Array<String>? {
        return ConnectConfig.routingDirect
    }

    protected fun line(): Line? {
        return ConnectKeeper.line
    }

    protected fun state(): State {
        return ConnectKeeper.state
    }

    open fun onStateChanged(state: State, message: String) {
        ConnectKeeper.onStateChanged(context, state, message)
    }

    /**
     * The wrapper is abstract and its constructor is protected, so an empty anonymous subclass is
     * how an instance is made here.
     */
    protected fun generateServiceNotificationProvider(
        context: Context,
        provider: IServiceNotificationResourceProvider
    ): ServiceNotificationProviderWrapper {
        return object : ServiceNotificationProviderWrapper(context, provider) {}
    }

    val context: Context get() = AppKeeper.getInstance().getContext()
}
