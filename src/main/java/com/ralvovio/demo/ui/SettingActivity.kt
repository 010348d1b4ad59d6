/*
 * Hosts a preference screen that mirrors connection and display settings held in
 * ConnectManagerProxy and ConfigManager. In onCreate each preference is loaded from its store and
 * gets a listener that writes the new value back. The per-app proxy value is instead synced
 * through a shared-preferences listener that is registered only between onStart and onStop.
 * Tapping the version entry asks RemoteVersionViewModel for the remote version, and its observer
 * either starts an update check or reports that the app is current.
 */
package com.ralvovio.demo.ui

import android.content.SharedPreferences
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceFragment
import android.preference.PreferenceManager
import android.preference.SwitchPreference
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.connect.ConnectManagerProxy
import com.ralvovio.connect.Route
import com.ralvovio.demo.utils.UpdateManager
import com.ralvovio.presentation.remote.RemoteVersionViewModel
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.presentation.vm.Resource
import com.ralvovio.ui.R
import com.belvetec.ang.AngApplication
import com.belvetec.ang.util.Utils
import org.jetbrains.anko.startActivity

class SettingActivity : ParentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
    }

    class SettingsFragment : PreferenceFragment(), SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Looked up on first use, so they can be read only after addPreferencesFromResource has
         * run in onCreate.
         */
        val dayNightMode by lazy { findPreference("pref_day_night") as SwitchPreference }
        val perAppProxy by lazy { findPreference("pref_per_app_proxy") }
        val routingMode by lazy { findPreference("pref_routing_mode") as ListPreference }
        val forwardIpv6 by lazy { findPreference("pref_forward_ipv6") as CheckBoxPreference }
        val forwardUDP by lazy { findPreference("pref_forward_udp") as CheckBoxPreference }
        val version by lazy { findPreference("pref_version") }
        private lateinit var versionViewModel: RemoteVersionViewModel
        /**
         * Read afresh on every access rather than cached.
         */
        private val isRunning get() = ConnectManagerProxy.isConnected()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.pref_settings_)
            val proxyApp = activity.application as AngApplication

            perAppProxy.setOnPreferenceClickListener {
                // A running service is stopped before the app list opens.
                if (isRunning) {
                    Utils.stopVService(activity)
                }
                startActivity<ProxyAppActivity>()
                true
            }

            dayNightMode.setSummaryOn(R.string.setting_day_night_enable)
            dayNightMode.setSummaryOff(R.string.setting_day_night_disabled)
            dayNightMode.isChecked = (ConfigManager.getInstance().dayNightMode == AppCompatDelegate.MODE_NIGHT_YES)
            // By the time this listener runs the switch has already toggled, so isChecked holds
            // the new state.
            dayNightMode.setOnPreferenceClickListener {
                // save dayNightMode to storage
                ConfigManager.getInstance().dayNightMode = if (dayNightMode.isChecked) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
                true
            }
            // The array's order maps routes to list positions, and the same order decodes the
            // chosen value below.
            routingMode.setValueIndex(arrayOf(Route.ALL, Route.BYPASS_LAN, Route.BYPASS_CHN, Route.BYPASS_LAN_CHN).indexOf(ConnectManagerProxy.route))
            // The new value is parsed as an index into that array, so the list's entry values must
            // be position numbers; for example "2" selects Route.BYPASS_CHN.
            routingMode.setOnPreferenceChangeListener { _, newValue ->
                ConnectManagerProxy.route = arrayOf(Route.ALL, Route.BYPASS_LAN, Route.BYPASS_CHN, Route.BYPASS_LAN_CHN).get(newValue.toString().toInt())
                true
            }
            forwardIpv6.isChecked = ConnectManagerProxy.IPV6
            // As with the day/night switch, isChecked here is already the new state.
            forwardIpv6.setOnPreferenceClickListener {
                ConnectManagerProxy.IPV6 = forwardIpv6.isChecked
                true
            }
            forwardUDP.isChecked = ConnectManagerProxy.UDP
            forwardUDP.setOnPreferenceClickListener {
                ConnectManagerProxy.UDP = forwardUDP.isChecked
                true
            }
            version.summary = DeviceHelper.getVersionName()
            version.setOnPreferenceClickListener {
                versionViewModel.get()
                true
            }
            val context = activity as ParentActivity
            // The view model is scoped to the hosting activity, which also receives its view
            // callbacks and observer.
            versionViewModel = ViewModelProviders.of(context).get(RemoteVersionViewModel::class.java)
            versionViewModel.view = context
            versionViewModel.observerData(context, Observer {
                when (it) {
                    is Resource.Success -> {
                        it.data?.let {
                            // A newer remote version code starts the update check, and an equal or
                            // older one only shows a message. Non-success results and empty data
                            // are ignored.
                            if (it.code > DeviceHelper.getVersionCode()) {
                                UpdateManager.checkUpdate(context)
                            } else {
                                context.showMessage(R.string.version_newest)
                            }
                        }
                    }
                    else -> {}
                }
            })
        }

        override fun onStart() {
            super.onStart()
            // Registration is paired with onStop, so changes are followed only while the fragment
            // is started.
            PreferenceManager.getDefaultSharedPreferences(activity)
                    .registerOnSharedPreferenceChangeListener(this)
        }

        override fun onStop() {
            super.onStop()
            PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this)
        }

        override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
            // Only the per-app proxy key is mirrored into ConnectManagerProxy, and other keys fall
            // through.
            when (key) {
                "pref_per_app_proxy" -> ConnectManagerProxy.proxyApp = prefs.getBoolean(key, false)
            }
        }
    }
}
