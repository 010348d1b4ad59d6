package com.ralvovio.demo.utils

import android.Manifest
import android.app.Activity
import com.tbruyelle.rxpermissions.RxPermissions
import rx.Observable

object PermissionHelper {
    /**
     * Asks for storage access (crash logs, update downloads) and emits once when every request
     * has been answered: true only if all were granted.
     */
    fun checkPermission(activity: Activity): Observable<Boolean> =
        RxPermissions(activity).requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .toList().map { list -> list.all { it.granted } }
}
