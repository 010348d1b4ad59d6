// Stand-in for the app-update library's UpdateConfiguration: the options UpdateManager sets on the update dialog and
// its download.
package com.azhon.appupdate.config

class UpdateConfiguration {
    var enableLog = true
    var jumpInstallPage = true
    var dialogButtonColor = -1
    var dialogButtonTextColor = -1
    var dialogProgressBarColor = -1
    var showNotification = true
    var showBgdToast = true
    var forcedUpgrade = false
}
