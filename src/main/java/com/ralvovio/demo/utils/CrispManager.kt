/*
 * Configures the Crisp chat client with the remote-config key when remote config enables Crisp,
 * and opens Crisp's chat screen after configuring again.
 */
package com.ralvovio.demo.utils

import android.content.Context
import android.content.Intent

import com.ralvovio.presentation.remote.RemoteConfigManager

import im.crisp.client.ChatActivity
import im.crisp.client.Crisp

object CrispManager {

    fun init(context: Context) {
        if (RemoteConfigManager.crispEnable()) {
            Crisp.configure(RemoteConfigManager.crispKey())
        }
    }

    fun start(context: Context?) {
        // The key may have arrived after init ran at process start.
        context?.let { init(it) }
        // A null context returns here, with no configure call and without opening the chat.
        val intent = Intent(context ?: return, ChatActivity::class.java)
        context.startActivity(intent)
    }

    fun reset(context: Context) {
    }
}
