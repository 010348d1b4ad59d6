/*
 * Builds Intents for every screen and external destination and starts them from the caller's
 * Context. The main screen class follows the ui module's build-time UI_STYLE and defaults to
 * MainNewActivity. Web pages go to one of two web activities chosen by a pay flag, and they
 * receive the extras title, url, data and header, which those activities must read by the same
 * keys. Store and Telegram launches try specific packages first, then fall back to generic VIEW
 * intents, and swallow launch failures.
 */
package com.ralvovio.demo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.ralvovio.common.utils.DeviceHelper
import com.ralvovio.common.utils.Logs
import com.ralvovio.demo.ui.ForgetActivity
import com.ralvovio.demo.ui.MainBaseActivity
import com.ralvovio.demo.ui.MainDrawerActivity
import com.ralvovio.demo.ui.MainNewActivity
import com.ralvovio.demo.ui.ParentActivity
import com.ralvovio.demo.ui.ParentPlusWebActivity
import com.ralvovio.demo.ui.ParentPlusWebPayActivity
import com.ralvovio.demo.ui.SignInActivity
import com.ralvovio.demo.ui.SignUpActivity
import com.ralvovio.demo.ui.UserInfoActivity
import com.ralvovio.presentation.remote.RemoteConfigManager
import com.ralvovio.presentation.utils.ConfigManager
import com.ralvovio.ui.BuildConfig as BuildConfig_ui
import com.ralvovio.ui.R

/**
 * 统一跳转页面路由
 *
 */
@SuppressLint("QueryPermissionsNeeded")
object PageRouter {

  /**
   * 主页
   */
  fun mainClass(): Class<out MainBaseActivity> = when (BuildConfig_ui.UI_STYLE) {
    // A left-style build opens the drawer screen; the bottom style and any unknown value both open
    // MainNewActivity.
    BuildConfig_ui.UI_STYLE_LEFT -> {
      MainDrawerActivity::class.java
    }

    BuildConfig_ui.UI_STYLE_BOTTOM -> {
      MainNewActivity::class.java
    }

    else -> {
      MainNewActivity::class.java
    }
  }


  /**
   * Without animation, only a ParentActivity can launch, through startActivityWithNoAnim, and any
   * other Context returns without navigating. Both branches pick the class the same way mainClass
   * does.
   */
  fun startMain(context: Context, anim: Boolean = true) {
    if (!anim) {
      if (context !is ParentActivity) return
      context.startActivityWithNoAnim(
        Intent(
          context, when (BuildConfig_ui.UI_STYLE) {
            BuildConfig_ui.UI_STYLE_LEFT -> {
              MainDrawerActivity::class.java
            }

            BuildConfig_ui.UI_STYLE_BOTTOM -> {
              MainNewActivity::class.java
            }

            else -> {
              MainNewActivity::class.java
            }
          }
        )
      )
    } else {
      context.startActivity(
        Intent(
          context, when (BuildConfig_ui.UI_STYLE) {
            BuildConfig_ui.UI_STYLE_LEFT -> {
              MainDrawerActivity::class.java
            }

            BuildConfig_ui.UI_STYLE_BOTTOM -> {
              MainNewActivity::class.java
            }

            else -> {
              MainNewActivity::class.java
            }
          }
        )
      )
    }
  }

  /**
   * 去登录
   */
  fun startSignIn(context: Context) = start(context, SignInActivity::class.java)

  fun startSignUp(context: Context) = start(context, SignUpActivity::class.java)

  /**
   * The result comes back to this activity's onActivityResult under the given request code.
   */
  fun startSignUpForResult(context: Activity, code: Int) =
    context.startActivityForResult(Intent(context, SignUpActivity::class.java), code)

  /**
   * 用户信息
   */
  fun startUserInfo(context: Context) = start(context, UserInfoActivity::class.java)

  /**
   * 忘记密码
   */
  fun startUserForget(context: Context) = start(context, ForgetActivity::class.java)

  fun startWebView(
    context: Context,
    title: String,
    url: String,
    header: Map<String, String>? = null,
    pay: Boolean? = false,
  ) {
    // pay is nullable, and only an explicit true selects the pay web activity; null and false both
    // pick ParentPlusWebActivity.
    val i =
      Intent(context, if (pay == true) ParentPlusWebPayActivity::class.java else ParentPlusWebActivity::class.java)
        .putExtra("title", title)
        .putExtra("url", url)
    // Headers become a string Bundle under "header" only for a non-empty map. For example,
    // mapOf("a" to "1") yields a Bundle with key a, while emptyMap() adds no extra at all.
    header?.takeIf { it.isNotEmpty() }?.let { data ->
      i.putExtra("header", Bundle().apply {
        data.keys.forEach { putString(it, data[it]) }
      })
    }
    context.startActivity(i)
  }

  /**
   * Raw content is passed under "data" instead of "url", and a null value is still put as an
   * extra.
   */
  fun startWebView(
    context: Context,
    title: String,
    data: String?,
    pay: Boolean? = false,
  ) {
    val i =
      Intent(context, if (pay == true) ParentPlusWebPayActivity::class.java else ParentPlusWebActivity::class.java)
        .putExtra("title", title)
        .putExtra("data", data)
    context.startActivity(i)
  }

  /**
   * 跳转 GooglePlay
   */
  fun startGooglePlay(context: Context, packageName: String) {
    // Only ActivityNotFoundException is caught, and it is printed before the call returns
    // normally, so callers cannot tell whether a store page opened.
    try {
      var intent = Intent(Intent.ACTION_VIEW)
      intent.data = Uri.parse("market://details?id=$packageName")
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      intent.setPackage("com.android.vending")
      // resolveActivity returns null when no app in the store package handles the market URI,
      // which leads to the https fallback.
      if (intent.resolveActivity(context.packageManager) != null) {
        context.startActivity(intent)
      } else {
        val intentWeb = Intent(Intent.ACTION_VIEW)
        intentWeb.data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
        if (intentWeb.resolveActivity(context.packageManager) != null) {
          intentWeb.setPackage("com.android.vending")
          context.startActivity(intentWeb)
        } else {
          // When nothing resolves, the web intent is started anyway, and the catch below handles
          // the resulting ActivityNotFoundException.
          intent = intentWeb
          context.startActivity(intent)
          Logs._d("do nothing~")
        }
      }
    } catch (e: ActivityNotFoundException) {
      e.printStackTrace()
    }
  }

  /**
   * 去隐私状态
   */
  fun startPrivacy(context: Context) =
    startWebView(context, context.getString(R.string.about_privacy), BuildConfig_ui.URL_PRIVACY)

  /**
   * 去google 评价
   */
  fun startGooglePlayRate(context: Context) {
    // The rate dialog is disabled after this call whatever the outcome, because startGooglePlay
    // reports no failure.
    startGooglePlay(context, context.packageName)

    ConfigManager.getInstance().disableRateDialog()
  }

  /**
   * 去 Telegram
   */
  fun startTelegram(context: Context?) {
    val telegramInfo = RemoteConfigManager.getTelegram()

    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramInfo))
    val isInstallTelegram =
      DeviceHelper.isAppInstalled(context, "org.telegram.messenger")
    // Packages are tried in order: org.telegram.messenger, then org.thunderdog.challegram, then
    // any app that handles the VIEW intent. A null context skips the launch silently, and the
    // error message appears only when the context is a ParentActivity.
    if (isInstallTelegram) {
      try {
        intent.setPackage("org.telegram.messenger")
        context?.startActivity(intent)
      } catch (e: Exception) {
        e.printStackTrace()
        if (context is ParentActivity) context.showMessage(R.string.error_telegram_group)
      }
    } else if (DeviceHelper.isAppInstalled(context, "org.thunderdog.challegram")) {
      try {
        intent.setPackage("org.thunderdog.challegram")
        context?.startActivity(intent)
      } catch (e: Exception) {
        e.printStackTrace()
        if (context is ParentActivity) context.showMessage(R.string.error_telegram_group)
      }
    } else {
      try {
        context?.startActivity(
          Intent(
            Intent.ACTION_VIEW,
            Uri.parse(telegramInfo)
          ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
      } catch (e: Exception) {
        e.printStackTrace()
        if (context is ParentActivity) context.showMessage(R.string.error_telegram_group)
      }
    }
  }

  private fun start(context: Context, clazz: Class<out Activity>) {
    context.startActivity(Intent(context, clazz))
  }

}
