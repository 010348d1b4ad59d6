/*
 * String tags that identify app events, plus enums describing sign-in status and drawer open or
 * close state. Several values differ from their constant names, for example "ads_click".
 */
package com.ralvovio.presentation

object RxTag {
	const val ADS_CLICKED_CONFIRM: String = "ads_click"
	const val USER_INFO_UPDATED: String = "user_info_updated"
	const val HOST_CHANGED: String = "host_changed"
	const val LINE_CHANGED: String = "line_changed"
	const val LINE_CONNECT: String = "line_connect"
	const val MAIN_TOGGLE_DRAWER: String = "toggle_drawer"
	const val REMOTE_CONFIG_CHANGED: String = "remote_config_changed"
	const val NOTIFICATION: String = "notification"
	const val SIGN_IN_REQUEST: String = "sign_in_request"
	const val SIGN_IN_STATE_CHANGED: String = "sign_in_status_changed"

	/**
	 * None, Error and User distinguish no sign-in, a failed one and a signed-in user.
	 */
	enum class SignInStatus {
		Error, None, User
	}

	enum class MainDrawer {
		Open, Close
	}
}
