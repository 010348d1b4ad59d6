/*
 * Downloads an app update through the appupdate library's DownloadManager when ConfigManager
 * reports a newest version. It builds an UpdateConfiguration from the app's primary colour. It
 * copies the version's name, code, URL, MD5 and description onto the shared manager, starts the
 * download and then records the prompt in ConfigManager.
 */
package com.ralvovio.demo.utils

import android.content.Context
import android.graphics.Color
import com.azhon.appupdate.config.UpdateConfiguration
import com.azhon.appupdate.manager.DownloadManager
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.ui.R

object UpdateManager {
    fun checkUpdate(context: Context) {
        // Without a known newest version nothing is configured, downloaded or recorded.
        if (ConfigManager.getInstance().getNewestVersion() == null)
            return
        val version = ConfigManager.getInstance().getVersion()
        val updateConfiguration = UpdateConfiguration()
        updateConfiguration.enableLog = false
        updateConfiguration.jumpInstallPage = true
        updateConfiguration.dialogButtonColor = context.resources.getColor(R.color.colorPrimary)
        updateConfiguration.dialogButtonTextColor = Color.WHITE
        updateConfiguration.dialogProgressBarColor =
            context.resources.getColor(R.color.colorPrimary)
        updateConfiguration.showNotification = true
        updateConfiguration.showBgdToast = true
        // The version's isForceUpload flag is passed through as the forced-upgrade setting.
        updateConfiguration.forcedUpgrade = version.isForceUpload
        val manager = DownloadManager.getInstance(context)
        // The timestamp keeps each file name distinct, e.g. name "2.1" at millis 123 gives
        // "Whales.2.1.123.apk".
        manager.setApkName("Whales." + version.name + "." + System.currentTimeMillis() + ".apk")
        manager.setApkMD5(version.md5)
        manager.setApkUrl(version.url)
        manager.setApkVersionName(version.name)
        manager.setApkVersionCode(version.code)
        manager.setApkDescription(version.content)
        manager.setShowNewerToast(true)
        // Every setting, this configuration included, is applied before download() is called.
        manager.configuration = updateConfiguration
        manager.setSmallIcon(R.drawable.ic_logo_notification)
        manager.download()
        // Records today's prompt once the download has been requested.
        ConfigManager.getInstance().setUpdateNotification()
    }
}
