/*
 * Hook extensions for the main activities and the connect fragment; all have empty bodies, so
 * calling them has no effect.
 */
package com.ralvovio.demo.extension

import com.ralvovio.demo.ui.MainBaseActivity
import com.ralvovio.demo.ui.MainBaseConnectFragment
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.presentation.utils.UserControl

fun MainDrawerActivity.doOnUpdateNavigate() {

}

fun MainBaseActivity.doOnMainCreate() {

}

/**
 * Turns an id, by default UserControl's vip value, into its decimal string; for example, 3 gives
 * "3".
 */
fun className(classId: Int = UserControl.getInstance().getVip()) = classId.toString()

fun MainBaseConnectFragment.doOnConnected() {

}

fun MainBaseConnectFragment.doOnDisplay() {

}

fun MainBaseConnectFragment.doOnResume() {
}
